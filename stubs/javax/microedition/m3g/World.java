/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** The root of a scene: a group with an active camera and a background. */
public class World extends Group {

    private Camera activeCamera;
    private Background background;

    public World() {
    }

    /**
     * Null is stored here; JSR 184 throws NullPointerException instead.
     */
    public void setActiveCamera(Camera camera) {
        activeCamera = camera;
    }

    public Camera getActiveCamera() {
        return activeCamera;
    }

    public void setBackground(Background background) {
        this.background = background;
    }

    public Background getBackground() {
        return background;
    }

    /** Camera and background references are kept as they are. */
    Object3D duplicateObject() {
        World copy = new World();
        copy.copyGroup(this);
        copy.activeCamera = activeCamera;
        copy.background = background;
        return copy;
    }
}
