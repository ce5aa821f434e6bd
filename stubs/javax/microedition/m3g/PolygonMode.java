/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** Stores the perspective correction flag. */
public class PolygonMode extends Object3D {

    private boolean perspectiveCorrection;

    public PolygonMode() {
    }

    public void setPerspectiveCorrectionEnable(boolean enable) {
        perspectiveCorrection = enable;
    }

    Object3D duplicateObject() {
        PolygonMode copy = new PolygonMode();
        copy.perspectiveCorrection = perspectiveCorrection;
        return copy;
    }
}
