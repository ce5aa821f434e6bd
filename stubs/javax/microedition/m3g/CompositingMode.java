/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** Stores a blending mode. */
public class CompositingMode extends Object3D {

    private int blending;

    public CompositingMode() {
    }

    /**
     * An unknown mode is stored here, while JSR 184 rejects it.
     */
    public void setBlending(int mode) {
        blending = mode;
    }

    Object3D duplicateObject() {
        CompositingMode copy = new CompositingMode();
        copy.blending = blending;
        return copy;
    }
}
