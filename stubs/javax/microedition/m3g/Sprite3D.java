/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

/** A sprite node: keeps its image, appearance and crop rectangle. */
public class Sprite3D extends Node {

    private final boolean scaled;
    private final Image2D image;
    private final Appearance appearance;
    private int cropX, cropY, cropWidth, cropHeight;

    public Sprite3D(boolean scaled, Image2D image, Appearance appearance) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.scaled = scaled;
        this.image = image;
        this.appearance = appearance;
        cropWidth = image.getWidth();
        cropHeight = image.getHeight();
    }

    /**
     * Unlike JSR 184, sizes above the implementation maximum are not rejected.
     */
    public void setCrop(int x, int y, int width, int height) {
        cropX = x;
        cropY = y;
        cropWidth = width;
        cropHeight = height;
    }

    Object3D duplicateObject() {
        Sprite3D copy = new Sprite3D(scaled, image, appearance);
        copy.copyNode(this);
        copy.setCrop(cropX, cropY, cropWidth, cropHeight);
        return copy;
    }
}
