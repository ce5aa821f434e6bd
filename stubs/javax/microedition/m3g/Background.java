/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** Background colour used by Graphics3D.render to clear the viewport. */
public class Background extends Object3D {

    private boolean colorClear = true;
    private int color;

    public Background() {
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    boolean isColorClearEnabled() {
        return colorClear;
    }

    public void setColor(int argb) {
        color = argb;
    }

    int getColor() {
        return color;
    }

    Object3D duplicateObject() {
        Background copy = new Background();
        copy.colorClear = colorClear;
        copy.color = color;
        return copy;
    }
}
