/*
 * Moves a homing projectile: each advance reads the node's position into origin, sets distance
 * from speedScale times speed, aims the shared direction at the target's sensor point 5 or along
 * axis, then sizes it to distance before walk moves the node.
 */
import javax.microedition.m3g.Node;

/**
 * Homing projectile (kind 35): every frame it turns toward its target, if it has one, and moves
 * by the static Walker.direction.
 */
public final class Satellite extends Walker {
    private Racer target;

    public Satellite(int kind, Node node) {
        super(kind, node);
    }

    /**
     * A null target leaves the projectile flying along axis.
     */
    public final void launch(float[] direction, float[] origin, boolean strong, int owner, Racer target) {
        launch(direction, origin, strong, owner);
        this.target = target;
    }

    public boolean advance() {
        getNodePosition(this.node, origin);
        this.distance = MathUtil.speedScale * this.speed;
        if (this.target != null) {
            // Re-aimed every frame, so it follows a moving target.
            VectorMath.subtract(this.target.sensorPoints[5], origin);
            System.arraycopy(VectorMath.result, 0, direction, 0, 3);
        } else {
            System.arraycopy(this.axis, 0, direction, 0, 3);
        }
        alignNormal();
        // Normalizing before scaling keeps the step at distance however far away the target is.
        VectorMath.normalize(direction);
        VectorMath.scale(this.distance, VectorMath.result);
        System.arraycopy(VectorMath.result, 0, direction, 0, 3);
        return walk();
    }
}
