/*
 * Part of a plain stand-in for the M3G renderer (JSR 184,
 * javax.microedition.m3g), which no package registry serves.
 * It keeps the scene graph and its transform math, but draws no geometry.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/**
 * The shared renderer. render() draws no geometry: it only fills the
 * viewport with the world's background colour when colour clear is enabled.
 */
public class Graphics3D {

    private static Graphics3D instance;

    private Graphics target;
    private int vx, vy, vw, vh;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    /**
     * Unlike JSR 184, a size of zero or less is not rejected.
     */
    public void setViewport(int x, int y, int width, int height) {
        vx = x;
        vy = y;
        vw = width;
        vh = height;
    }

    public void bindTarget(Object target) {
        if (this.target != null) {
            throw new IllegalStateException("a target is already bound");
        }
        if (target == null) {
            throw new NullPointerException();
        }
        // Image2D targets, which JSR 184 also accepts, are rejected here.
        if (!(target instanceof Graphics)) {
            throw new IllegalArgumentException("target is not a Graphics");
        }
        this.target = (Graphics) target;
    }

    public void releaseTarget() {
        target = null;
    }

    public void render(World world) {
        if (target == null) {
            throw new IllegalStateException("no target is bound");
        }
        if (world == null) {
            throw new NullPointerException();
        }
        Background background = world.getBackground();
        if (background != null && background.isColorClearEnabled()) {
            target.setColor(background.getColor() & 0x00FFFFFF);
            target.fillRect(vx, vy, vw, vh);
        }
    }
}
