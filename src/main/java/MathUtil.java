import java.util.Vector;

import javax.microedition.m3g.Node;
import javax.microedition.m3g.World;

/**
 * Shared game state, the level and vehicle tables, and the helpers that place effects, mines and
 * impacts. Vehicles are indexed 0 to 3 (the racer slots), levels 0 to 4.
 */
public final class MathUtil {
    /** Racers in the race, the player first. */
    public static Vector racers = new Vector(4);
    /** Pickups, mines, effects and impacts, each updated once a frame. */
    public static Vector obstacles = new Vector(16);
    /** Projectiles in flight. */
    public static Vector walkers = new Vector(4);
    public static World world;

    public static int score;
    /** 0 easy, 1 normal, 2 hard. */
    public static int difficulty;
    /** True for free play (respawns, per-level best scores), false for the career. */
    public static boolean freePlay;
    /** Set when the player won the race that just ended. */
    public static boolean won;
    /** Saved career difficulty; 3 means no career yet. */
    public static int careerDifficulty = 3;
    /** Saved free-play difficulty. */
    public static int freePlayDifficulty;
    public static boolean complete;
    public static boolean musicEnabled;
    public static boolean fxEnabled = true;
    /** Time after which the end-of-race message shows. */
    public static long endMessageTime;
    /** Set when the end-of-race jingle is still to be played. */
    public static boolean jinglePending;
    /** Average frame time against an 80 ms frame. */
    public static float speedScale = 1.0F;
    public static float tiltFactor;

    // Level data, read by SceneLoader.loadLevel: four normals per tile, and a centre height and a
    // tile index per cell (row * 10 + column).
    public static float[] normals = new float[0];
    public static float[] cenPoints = new float[100];
    public static byte[] tileData = new byte[100];
    private static float[] cellNormal = new float[3];

    /**
     * Indexed by level 0 to 4, then by variant 0 or 1; the values are 0xRRGGBB.
     */
    private static final int[][] backgroundColors = {{0x6C9FD8, 0x28385C}, {0x9CC4E4, 0x3A4A6A}, {0xD8A060, 0x583828}, {0x88B0C8, 0x303848}, {0xB0C8E0, 0x404860}};
    private static final int[][] lightColors = {{0xFFFFFF, 0x8080A0}, {0xFFFFF0, 0x9090B0}, {0xFFE0C0, 0xA07060}, {0xF0F0FF, 0x8088A0}, {0xFFFFFF, 0x9098B0}};

    // Vehicle tables.
    private static final float[] topSpeeds = {0.012F, 0.014F, 0.016F, 0.018F};
    private static final int[] maxHealths = {300, 250, 200, 350};
    private static final int[] weights = {160, 120, 80, 200};
    private static final int[] maxMoves = {20, 24, 28, 16};
    // Mount of the carried item and muzzle of the default gun, in kart coordinates (x, y).
    private static final float[] mount = {0.0F, 0.12F};
    private static final float[] muzzle = {0.25F, 0.06F};
    private static final float[] itemMuzzle = {0.25F, 0.12F};

    // Items and effects.
    private static final int[] itemCounts = {6, 20, 2, 4, 2, 1};
    public static int delay0 = 250;
    public static int delay5 = 800;
    public static int delay6 = 150;
    public static int delay7 = 2000;
    public static int delay8 = 700;
    public static int delay9 = 1500;
    public static float stepLength = 0.02F;
    public static float gravity = -0.01F;
    public static float slopeSpeedFactor = 0.1F;
    public static float[] offsetX = {0.05F, 0.0F, 0.0F};
    public static float[] offsetZ = {0.0F, 0.0F, 0.05F};
    public static float[] spawnVector = {0.0F, 0.03F, 0.0F};
    public static float[] dropVector = {0.0F, 0.02F, 0.0F};
    public static float[] coinPoint = {0.0F, 0.02F, 0.0F};
    public static float[] gemPoint = {0.0F, 0.02F, 0.0F};
    public static float[] wallPoint = {0.0F, 0.02F, 0.0F};
    public static float[] wheelPoint = {0.0F, 0.03F, 0.0F};
    public static float coinRange = 0.1F;
    public static float gemRange = 0.08F;
    public static float wheelRange = 0.15F;
    private static float[] effectPoint = new float[3];
    private static int shootIndex;
    private static int puffIndex;
    private static int explosionIndex;
    private static int[] mineIndex = new int[3];
    /** The mine that holds each of PlatformNodes' nodes, by kind. */
    private static Obstacle[][] mines = new Obstacle[3][6];

    public static String levelPath(int level) {
        return "/level" + level + ".m3g";
    }

    public static String vehicleResource(int vehicle) {
        return "/kart" + vehicle + ".m3g";
    }

    public static float cellHeightAt(int row, int col) {
        return cenPoints[row * 10 + col];
    }

    /** Normal of one of the four triangles of a cell; the array is reused by the next call. */
    public static float[] cellNormal(int row, int col, int quadrant) {
        // Each tile owns four triangles of three floats: tile 2, quadrant 1 starts at (2 * 4 + 1)
        // * 3 = 27.
        System.arraycopy(normals, (tileData[row * 10 + col] * 4 + quadrant) * 3, cellNormal, 0, 3);
        return cellNormal;
    }

    public static int backgroundColor(int level, int variant) {
        return backgroundColors[level][variant];
    }

    public static int lightColor(int level, int variant) {
        return lightColors[level][variant];
    }

    /** User ID of a light that belongs to a lighting variant: each level has one per variant. */
    public static int lightId(int level, int variant, int index) {
        // Only index 0 has an ID, 130 + variant, so variant 1 gives 131; any other index gives 0.
        return index == 0 ? 130 + variant : 0;
    }

    /**
     * Sets every flag to true; for cellFree this makes every cell free.
     */
    public static void clear(boolean[] flags) {
        for (int i = 0; i < flags.length; i++) {
            flags[i] = true;
        }
    }

    public static void clear(boolean[][] flags) {
        for (int i = 0; i < flags.length; i++) {
            clear(flags[i]);
        }
    }

    public static float startX(int vehicle) {
        return 0.0F;
    }

    public static float startY(int vehicle) {
        return 0.0F;
    }

    /**
     * Every kart shares the same mount and muzzle; axis 0 is x and 1 is y.
     */
    public static float startCoord(int vehicle, int axis) {
        return mount[axis];
    }

    public static float targetCoord(int vehicle, int axis) {
        return muzzle[axis];
    }

    public static float itemOffsetCoord(int vehicle, int item, int axis) {
        return itemMuzzle[axis];
    }

    /** Distance between the axles, in world units. */
    public static float forwardDist(int vehicle) {
        return 0.18F;
    }

    /** Distance between the left and right wheels. */
    public static float sideDist(int vehicle) {
        return 0.135F;
    }

    /** Ride height of the wheel centres above the ground. */
    public static float groundLevel(int vehicle) {
        return 0.02F;
    }

    public static int maxHealth(int vehicle) {
        return maxHealths[vehicle];
    }

    public static float topSpeed(int vehicle) {
        return topSpeeds[vehicle];
    }

    // Lift steps used while the kart rolls back onto its wheels.
    public static float outerOff(int vehicle) {
        return 0.004F;
    }

    public static float innerOff(int vehicle) {
        return 0.002F;
    }

    public static float outerMargin(int vehicle) {
        return 0.0005F;
    }

    public static float leftWidth(int vehicle) {
        return 0.004F;
    }

    public static float rightWidth(int vehicle) {
        return 0.002F;
    }

    public static float backWidth(int vehicle) {
        return 0.001F;
    }

    /** Radius of the whole kart, for the coarse contact checks. */
    public static float bodyRadius(int vehicle) {
        return 0.1F;
    }

    /** Radius of the left contact point. */
    public static float leftRadius(int vehicle) {
        return 0.05F;
    }

    /** Radius of the front contact point. */
    public static float frontRadius(int vehicle) {
        return 0.06F;
    }

    public static float rightRadius(int vehicle) {
        return 0.05F;
    }

    /** Look-ahead past the front wheels when driving forward. */
    public static float frontLookAhead(int vehicle) {
        return 0.05F;
    }

    /** Look-ahead past the rear wheels when reversing. */
    public static float rearLookAhead(int vehicle) {
        return 0.05F;
    }

    public static int maxMove(int vehicle) {
        return maxMoves[vehicle];
    }

    public static int startLap(int vehicle) {
        return vehicle;
    }

    public static int weightOf(int vehicle) {
        return weights[vehicle];
    }

    // Vehicle screen stats.
    public static float getValue(int vehicle) {
        return topSpeeds[vehicle];
    }

    public static int getStat(int vehicle) {
        return maxMoves[vehicle];
    }

    public static int getCapacity(int vehicle) {
        return weights[vehicle];
    }

    /** Uses of a carried item, by item - 5. */
    public static int itemCount(int item) {
        // The item must be 5 to 10: item 5 has 6 uses, item 10 one.
        return itemCounts[item];
    }

    /**
     * Distance a projectile kind flies in an 80 ms frame. Walker moves whole steps of stepLength
     * only, so each kind flies at least one step in the shortest frame, 25 ms.
     */
    public static float speedForKind(int kind) {
        // Example: kind 35 in a 25 ms frame flies 0.075 * 25 / 80 = 0.023, just above stepLength
        // 0.02. Unknown kinds give 0.
        switch (kind) {
            case 33:
                return 0.08F;
            case 35:
                return 0.075F;
            case 36:
                return 0.1F;
            case 37:
                return 0.12F;
            default:
                return 0.0F;
        }
    }

    public static float angleForRatio(float ratio) {
        // The ratio is a tangent and the result is in degrees: 1 gives 45.
        return (float) Math.toDegrees(Math.atan(ratio));
    }

    /**
     * Starts a timed effect on a racer's kart, placed at offset in kart coordinates: 26 the shot
     * flash, 25, 27 and 41 the launch puffs, 28 held still, 29 speed-up, 30 shield, 31 boost, 40
     * no items. Returns the item the kart picks up with it, 0 for none.
     */
    public static int applyEffect(Racer racer, float[] offset, int type) {
        AnimatedEffect effect;
        int duration;
        switch (type) {
            case 26:
                effect = SceneLoader.shootModels[shootIndex];
                // Shared models are handed out in turn, so a later call takes over the oldest one
                // even if it is still shown.
                shootIndex = (shootIndex + 1) % SceneLoader.shootModels.length;
                duration = 150;
                break;
            case 28:
                // Types 28 and 40 get a new effect on each call around a fresh node.
                effect = new AnimatedEffect(racer, SceneLoader.acquireNode(28), GameCanvas.elapsedTime, 28);
                duration = 3000;
                break;
            case 29:
                effect = SceneLoader.heartSprite;
                duration = 10000;
                break;
            case 30:
                effect = SceneLoader.timerSprite;
                duration = 10000;
                break;
            case 31:
                effect = SceneLoader.inputModel;
                duration = 5000;
                break;
            case 40:
                effect = new AnimatedEffect(racer, SceneLoader.acquireNode(40), GameCanvas.elapsedTime, 40);
                duration = 5000;
                break;
            default:
                effect = SceneLoader.puffModels[puffIndex];
                puffIndex = (puffIndex + 1) % SceneLoader.puffModels.length;
                duration = 200;
        }
        // An M3G node takes only one parent, so a model taken from another kart is detached before
        // start attaches it again.
        Obstacle.detach(effect.sprite);
        // Marked so that a dead kart or a cleared scene sheds it.
        effect.sprite.setUserID(101);
        effect.sprite.setTranslation(offset[0], offset[1], offset[2]);
        effect.start(racer, GameCanvas.elapsedTime, duration);
        // Always 0: no effect here gives the kart an item.
        return 0;
    }

    /**
     * Places an effect in the level world at point: moved radius toward other, or offset by other
     * when radius is 0, or at point itself when other is null. Types 19 to 21 drop a mine of that
     * kind, reachable within radius; 23 is the wreck's fire; the others are short impacts.
     */
    public static void moveTowards(float[] point, float[] other, float radius, int type) {
        if (other == null) {
            // Copied into effectPoint, so later VectorMath calls that overwrite result cannot move
            // the placed effect.
            System.arraycopy(point, 0, effectPoint, 0, 3);
        } else {
            if (radius > 0.0F) {
                VectorMath.offsetAlong(point, other, radius);
            } else {
                VectorMath.add(point, other);
            }
            System.arraycopy(VectorMath.result, 0, effectPoint, 0, 3);
        }
        switch (type) {
            case 19:
            case 20:
            case 21:
                // Each node belongs to one mine, so a seventh drop re-places the oldest.
                int kind = type - 19;
                int index = mineIndex[kind];
                Node node = PlatformNodes.nodes[kind][index];
                // Each kind's nodes are used in turn, wrapping after the last.
                mineIndex[kind] = (index + 1) % PlatformNodes.nodes[kind].length;
                // The mine object is made on first use of a node and reused for it later.
                if (mines[kind][index] == null) {
                    mines[kind][index] = new Obstacle(node, type);
                }
                // A dropped mine lasts 30000 ms.
                mines[kind][index].place(effectPoint, radius, 30000L);
                break;
            case 23:
                // The fire is not added to obstacles, so nothing here removes it; user ID 103
                // marks it like the placed pickups.
                node = SceneLoader.acquireNode(23);
                SceneLoader.sceneWorld.addChild(node);
                node.setUserID(103);
                node.setTranslation(effectPoint[0], effectPoint[1], effectPoint[2]);
                break;
            default:
                // Explosions are also taken in turn, so a new one re-places the oldest.
                SceneLoader.explosions[explosionIndex].start(effectPoint, type);
                explosionIndex = (explosionIndex + 1) % SceneLoader.explosions.length;
        }
    }
}
