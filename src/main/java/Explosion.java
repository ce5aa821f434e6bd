import javax.microedition.m3g.Sprite3D;

/**
 * Short impact or hit effect in the level world; its sprite steps through four atlas frames and
 * is taken out again after its lifetime.
 */
public final class Explosion extends Obstacle {
    private static final int LIFETIME = 400;

    public Explosion(Sprite3D sprite) {
        super(sprite);
    }

    public final void start(float[] point, int type) {
        this.type = type;
        place(point, 0.0F, LIFETIME);
        // Updated at once, so the first crop is set before the sprite is first drawn.
        update(GameCanvas.elapsedTime);
    }

    public final boolean update(long now) {
        if (now > this.deadline) {
            detach(this.sprite);
            return true;
        }
        // Dividing by LIFETIME + 1 keeps the frame within 0 to 3: at 400 ms, 400 * 4 / 401 = 3,
        // and later times remove the sprite above.
        int frame = (int) ((now - this.startTime) * 4 / (LIFETIME + 1));
        ((Sprite3D) this.sprite).setCrop(frame * 32, (this.type & 3) * 32, 32, 32);
        return false;
    }
}
