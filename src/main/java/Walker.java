/*
 * Moves a launched item through the world in fixed steps and stops it on terrain or on a racer.
 * launch positions the node, stores the unit direction in axis and registers the walker in
 * MathUtil.walkers. advance reads the node's world position into the static origin, sets the
 * static step vector normal from axis and calls walk. walk calls tryStep repeatedly, which moves
 * the static probe and tests it against heightAt and the live racers. The static origin, probe,
 * direction and normal are shared by every walker, so one walker's advance must finish before
 * another's starts.
 */
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

public class Walker {
    private int kind;
    public static World world;
    public static float[] origin = new float[3];
    public static float[] probe = new float[3];
    public static float[] direction = new float[3];
    public static float[] normal = new float[3];
    public float[] axis = new float[3];
    public Node node;
    public float distance;
    private int owner;
    public float speed;
    private static float[] matrixBuf = new float[16];
    private static Transform tempTransform = new Transform();
    public boolean strong;

    public Walker() {
    }

    public Walker(int itemType, Node item) {
        this.kind = itemType;
        this.speed = MathUtil.speedForKind(itemType);
        this.node = item;
    }

    public final void launch(float[] direction, float[] origin, boolean strong, int owner) {
        // Only a parentless node is added, so relaunching one still in the world skips addChild,
        // which M3G rejects for a node that already has a parent.
        if (this.node.getParent() == null) {
            world.addChild(this.node);
            this.node.setUserID(103);
        }
        this.node.setTranslation(origin[0], origin[1], origin[2]);
        VectorMath.normalize(direction);
        System.arraycopy(VectorMath.result, 0, this.axis, 0, 3);
        this.strong = strong;
        MathUtil.walkers.addElement(this);
        // The scaled axis goes into the static normal, the step vector tryStep uses; advance
        // sets it again from each walker's own axis before it walks.
        VectorMath.scale(MathUtil.stepLength, this.axis);
        System.arraycopy(VectorMath.result, 0, normal, 0, 3);
        this.owner = owner;
    }

    public boolean advance() {
        getNodePosition(this.node, origin);
        this.distance = MathUtil.speedScale * this.speed;
        VectorMath.scale(MathUtil.stepLength, this.axis);
        System.arraycopy(VectorMath.result, 0, normal, 0, 3);
        return walk();
    }

    /**
     * Turns the static direction into a step vector of length stepLength in normal; a zero
     * direction gives NaN.
     */
    public static void alignNormal() {
        VectorMath.normalize(direction);
        System.arraycopy(VectorMath.result, 0, Walker.normal, 0, 3);
        VectorMath.scale(MathUtil.stepLength, Walker.normal);
        System.arraycopy(VectorMath.result, 0, Walker.normal, 0, 3);
    }

    // Steps the probe forward in fixed increments until it hits ground or a racer.
    public final boolean walk() {
        // Truncation drops any remainder: a distance of 2.5 step lengths probes 2 steps, and a
        // distance under one step length probes none and returns false.
        int steps = (int) (this.distance / MathUtil.stepLength);
        System.arraycopy(origin, 0, probe, 0, 3);
        for (int i = 1; i <= steps; i++) {
            if (tryStep()) {
                return true;
            }
        }
        return false;
    }

    public final boolean tryStep() {
        VectorMath.add(probe, normal);
        System.arraycopy(VectorMath.result, 0, probe, 0, 3);
        // Terrain is tested first; racers are tested only when the probe is above ground.
        boolean stopped = isGrounded();
        if (!stopped) {
            stopped = hitsObject();
        }
        if (stopped) {
            // For kinds 33, 35, 36 and 37 a stop calls MathUtil.moveTowards with the probe and a
            // kind-specific point and removes the node; 33, 35 and 37 also hit each racer within
            // their range. Other kinds stop without either.
            switch (kind) {
                case 33: {
                    MathUtil.moveTowards(probe, MathUtil.coinPoint, 0f, 43);
                    notifyRange(MathUtil.coinRange);
                    world.removeChild(node);
                    break;
                }
                case 35: {
                    MathUtil.moveTowards(probe, MathUtil.gemPoint, 0f, 45);
                    notifyRange(MathUtil.gemRange);
                    world.removeChild(node);
                    break;
                }
                case 36: {
                    MathUtil.moveTowards(probe, MathUtil.wallPoint, 0f, 42);
                    world.removeChild(node);
                    break;
                }
                case 37: {
                    MathUtil.moveTowards(probe, MathUtil.wheelPoint, 0f, 44);
                    notifyRange(MathUtil.wheelRange);
                    world.removeChild(node);
                    break;
                }
            }
        }
        return stopped;
    }

    /**
     * Both terrain indices come from cellOf, applied to z for the row and x for the column.
     * Outside the grid heightAt returns 100, which counts as grounded at probe heights below 100.
     */
    private static boolean isGrounded() {
        int row = VectorMath.cellOf(probe[2]);
        int col = VectorMath.cellOf(probe[0]);
        float groundAt = VectorMath.heightAt(probe, row, col);
        if (groundAt >= probe[1]) {
            return true;
        }
        return false;
    }

    private boolean hitsObject() {
        boolean hit = false;
        for (int i = 0; i < GameCanvas.liveCount; i++) {
            Racer driver = (Racer) MathUtil.racers.elementAt(i);
            // Skips the racer whose racerIndex equals owner, so a walker never hits the racer it was
            // set up with.
            if (driver.racerIndex != owner) {
                if (VectorMath.withinRadius(driver.bodyRadius, probe, driver.sensorPoints[5])) {
                    // Kind 36 hits the first racer touched and ends the search; other kinds only
                    // report contact, and notifyRange in tryStep applies their hits.
                    if (kind == 36) {
                        driver.hit(kind, strong);
                        return true;
                    }
                    hit = true;
                }
            }
        }
        return hit;
    }

    private void notifyRange(float range) {
        for (int i = 0; i < GameCanvas.liveCount; i++) {
            Racer driver = (Racer) MathUtil.racers.elementAt(i);
            // A racer counts when its sensor point lies within bodyRadius plus range of the probe.
            if (VectorMath.withinDistance(driver.bodyRadius, range, probe, driver.sensorPoints[5])) {
                driver.hit(kind, strong);
            }
        }
    }

    public final void moveNode() {
        // Kind 35 moves by the static direction; other kinds move the whole distance along axis in
        // one translation.
        if (kind == 35) {
            node.translate(direction[0], direction[1], direction[2]);
        } else {
            node.translate(axis[0] * distance, axis[1] * distance, axis[2] * distance);
        }
    }

    public static void getNodePosition(Node node, float[] worldPos) {
        node.getTransformTo(world, tempTransform);
        // Transform.get fills the matrix in row-major order, so elements 3, 7 and 11 hold the
        // translation.
        tempTransform.get(matrixBuf);
        worldPos[0] = matrixBuf[3];
        worldPos[1] = matrixBuf[7];
        worldPos[2] = matrixBuf[11];
    }
}
