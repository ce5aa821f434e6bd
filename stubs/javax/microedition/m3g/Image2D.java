/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** Wraps an lcdui Image; only its format and size are kept. */
public class Image2D extends Object3D {

    private final int format;
    private final Image image;
    private final int width;
    private final int height;

    /**
     * An invalid format is not rejected, as it is in JSR 184.
     */
    public Image2D(int format, Object image) {
        if (image == null) {
            throw new NullPointerException();
        }
        if (!(image instanceof Image)) {
            throw new IllegalArgumentException("image is not an Image");
        }
        this.format = format;
        this.image = (Image) image;
        this.width = this.image.getWidth();
        this.height = this.image.getHeight();
    }

    int getWidth() {
        return width;
    }

    int getHeight() {
        return height;
    }

    Object3D duplicateObject() {
        return new Image2D(format, image);
    }
}
