/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A camera node; its projection parameters are only stored. */
public class Camera extends Node {

    private float fovy, aspect, near, far;

    public Camera() {
    }

    /**
     * Unlike JSR 184, this accepts any values without throwing IllegalArgumentException.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspect = aspectRatio;
        this.near = near;
        this.far = far;
    }

    Object3D duplicateObject() {
        Camera copy = new Camera();
        copy.copyNode(this);
        copy.setPerspective(fovy, aspect, near, far);
        return copy;
    }
}
