/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A mesh node with one appearance slot and no vertex data. */
public class Mesh extends Node {

    private final Appearance[] appearances = new Appearance[1];

    /** Not in JSR 184; used by Loader, since this stand-in has no vertex buffers. */
    Mesh() {
    }

    /**
     * Only index 0 exists here, while JSR 184 has one per submesh.
     */
    public void setAppearance(int index, Appearance appearance) {
        appearances[index] = appearance;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }

    /** The copy shares the same Appearance. */
    Object3D duplicateObject() {
        Mesh copy = new Mesh();
        copy.copyNode(this);
        copy.appearances[0] = appearances[0];
        return copy;
    }
}
