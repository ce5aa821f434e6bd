import javax.microedition.m3g.Group;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Something placed in the scene for a limited time and updated every frame from
 * MathUtil.obstacles. On its own it is a dropped mine: it waits until no racer is on it, then the
 * first racer that drives over it takes its effect through pickUpItem(type).
 */
public class Obstacle {
    /** Level world, set by GameCanvas.loadLevel. */
    public static World world;
    /** Group the pickups' sprites are added to; the level world, so clearScene finds them. */
    public static Group group;
    public Node sprite;
    public int type;
    public long startTime;
    public long deadline;
    private float[] position = new float[3];
    private float radius;
    private boolean armed;

    public Obstacle(Node sprite, long startTime, int type) {
        this.sprite = sprite;
        this.startTime = startTime;
        this.type = type;
    }

    public Obstacle(Node sprite) {
        this.sprite = sprite;
    }

    public Obstacle(Node sprite, int type) {
        this.sprite = sprite;
        this.type = type;
    }

    /** Starts a lifetime counted from the current game time. */
    public void start(long lifetime) {
        // Lifetimes are cast to int; the longest used here is 30000 ms.
        start(GameCanvas.elapsedTime, (int) lifetime);
    }

    public void start(long now, int duration) {
        this.startTime = now;
        this.deadline = now + duration;
        // A restarted object stays in the list only once, so it is never updated twice in one
        // frame.
        if (!MathUtil.obstacles.contains(this)) {
            MathUtil.obstacles.addElement(this);
        }
    }

    /** Puts the sprite into the level world at point, reachable within radius, for lifetime ms. */
    public final void place(float[] point, float radius, long lifetime) {
        System.arraycopy(point, 0, this.position, 0, 3);
        this.radius = radius;
        // Cleared, so a re-placed mine again waits for a frame with nobody on it.
        this.armed = false;
        // The node may still hang in the world from its last use, and an M3G node takes only one
        // parent.
        detach(this.sprite);
        world.addChild(this.sprite);
        this.sprite.setUserID(103);
        this.sprite.setTranslation(point[0], point[1], point[2]);
        start(lifetime);
    }

    public boolean update(long now) {
        if (now > this.deadline) {
            detach(this.sprite);
            return true;
        }
        Racer target = null;
        // Only the first liveCount racers are checked, and when several are in range the earliest
        // in the list takes it.
        for (int i = 0; i < GameCanvas.liveCount && target == null; i++) {
            Racer racer = (Racer) MathUtil.racers.elementAt(i);
            if (VectorMath.withinDistance(this.radius, racer.bodyRadius, this.position, racer.sensorPoints[5])) {
                target = racer;
            }
        }
        // The racer that dropped it is still on it at first, so it arms once nobody is.
        if (target == null || !this.armed) {
            // Arming happens on a frame with nobody in range, so a mine is never taken on the
            // frame it arms.
            this.armed = target == null;
            return false;
        }
        detach(this.sprite);
        target.pickUpItem(this.type);
        return true;
    }

    static void detach(Node node) {
        Node parent = node.getParent();
        // The parent is taken to be a Group, as every parent used here is.
        if (parent != null) {
            ((Group) parent).removeChild(node);
        }
    }
}
