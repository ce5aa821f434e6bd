/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

import java.util.Vector;

/** A node holding an ordered list of child nodes. */
public class Group extends Node {

    final Vector<Node> children = new Vector<Node>();

    public Group() {
    }

    public void addChild(Node child) {
        if (child == null) {
            throw new NullPointerException();
        }
        // Adding a child of this group again just returns here, while JSR 184 throws
        // IllegalArgumentException because the child already has a parent.
        if (child.parent == this) {
            return;
        }
        if (child instanceof World || child == this || child.parent != null) {
            throw new IllegalArgumentException();
        }
        for (Node n = parent; n != null; n = n.parent) {
            if (n == child) {
                throw new IllegalArgumentException("child is an ancestor of this group");
            }
        }
        children.addElement(child);
        child.parent = this;
    }

    public void removeChild(Node child) {
        if (child == null || child.parent != this) {
            return;
        }
        children.removeElement(child);
        child.parent = null;
    }

    /** Depth-first search of this group and its whole subtree. */
    public Object3D find(int userID) {
        if (this.userID == userID) {
            return this;
        }
        for (int i = 0; i < children.size(); i++) {
            Object3D found = children.elementAt(i).find(userID);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    Object3D duplicateObject() {
        Group copy = new Group();
        copy.copyGroup(this);
        return copy;
    }

    /** Copies node state and duplicates every child into this group. */
    void copyGroup(Group from) {
        copyNode(from);
        for (int i = 0; i < from.children.size(); i++) {
            Node child = (Node) from.children.elementAt(i).duplicate();
            children.addElement(child);
            child.parent = this;
        }
    }
}
