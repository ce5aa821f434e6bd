/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** Base class of all scene objects. */
public abstract class Object3D {

    int userID;

    Object3D() {
    }

    public void setUserID(int userID) {
        this.userID = userID;
    }

    /** Returns this object if its user ID matches; Group also searches its subtree. */
    public Object3D find(int userID) {
        return this.userID == userID ? this : null;
    }

    /** Returns a copy of this object (see each subclass for what is copied). */
    public final Object3D duplicate() {
        Object3D copy = duplicateObject();
        copy.userID = userID;
        return copy;
    }

    /** Does nothing: there are no animation tracks in this stand-in. */
    public int animate(int worldTime) {
        return 0;
    }

    /** Creates the copy; subclasses fill in their own state. */
    abstract Object3D duplicateObject();
}
