/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A texture referring to an Image2D; wrapping modes are only stored. */
public class Texture2D extends Transformable {

    private final Image2D image;
    private int wrapS, wrapT;

    public Texture2D(Image2D image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.image = image;
    }

    /**
     * Unlike JSR 184, any mode value is accepted.
     */
    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    Object3D duplicateObject() {
        Texture2D copy = new Texture2D(image);
        copy.copyTransformable(this);
        copy.setWrapping(wrapS, wrapT);
        return copy;
    }
}
