/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A scene graph node: has a parent, a rendering flag and a transform. */
public abstract class Node extends Transformable {

    Node parent;
    boolean renderingEnabled = true;

    Node() {
    }

    public Node getParent() {
        return parent;
    }

    public void setRenderingEnable(boolean enable) {
        renderingEnabled = enable;
    }

    /**
     * Fills out with inverse(world(target)) * world(this), mapping this node's
     * local coordinates into target's. Returns false, leaving out untouched,
     * if the two nodes have no common root.
     */
    public boolean getTransformTo(Node target, Transform out) {
        if (target == null || out == null) {
            throw new NullPointerException();
        }
        if (root(this) != root(target)) {
            return false;
        }
        float[] targetWorld = worldMatrix(target);
        Transform.invert(targetWorld, targetWorld);
        Transform.multiply(targetWorld, worldMatrix(this), out.m);
        return true;
    }

    void copyNode(Node from) {
        copyTransformable(from);
        renderingEnabled = from.renderingEnabled;
    }

    private static Node root(Node n) {
        while (n.parent != null) {
            n = n.parent;
        }
        return n;
    }

    /** world(n) = world(parent) * composite(n); world(root) = composite(root). */
    private static float[] worldMatrix(Node n) {
        float[] world = new float[16];
        n.compositeMatrix(world);
        float[] local = new float[16];
        for (Node p = n.parent; p != null; p = p.parent) {
            p.compositeMatrix(local);
            Transform.multiply(local, world, world);
        }
        return world;
    }
}
