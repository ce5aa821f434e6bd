/*
 * Simulates one kart per instance, for the player (racerIndex 0) and for computer racers. The
 * constructor builds kartGroup from a loaded model, and reset restores race-start values. update
 * runs one frame: input or route planning, speed, yaw, world positions of wheels and body, ground
 * heights ahead, slope and wall checks, then tilt, pitch, heightVelocity and displacement, which
 * it zeroes first. updateTransform then applies these to kartGroup and the camera, so it must
 * follow update. Computer racers plan over grid cells through Grid and RouteHelper, read the
 * player's cell from the static lastCell, and use pickUpItem, fireItem and hit as the player does.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.Sprite3D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.World;

/**
 * One kart's state for both the player (racerIndex == 0) and computer racers (racerIndex != 0).
 * Several fields are static, so every Racer instance shares them and each reset or input toggle
 * affects all karts at once.
 */
public final class Racer {
    /**
     * Scratch axis-angle buffer shared by all karts: updateTransform fills it from
     * kartGroup.getOrientation while rendering is off and copies it into the camera.
     */
    public static float[] orientation = new float[4];
    /**
     * Toggled by the player's input, which also shows or hides kartGroup. updateTransform picks
     * the camera view from it: a chase view when true, and a close view that takes the kart's own
     * orientation when false.
     */
    public static boolean renderingEnabled = true;
    public long respawnTime;
    /**
     * The player's grid cell, written by moveToCell only for racerIndex 0. Computer racers measure
     * their distance to it in chooseTargetCell and may choose it as their next cell.
     */
    public static int[] lastCell = new int[2];
    /**
     * Two candidate cells; chooseTargetCell sends a computer racer to whichever is nearer by
     * Manhattan distance, the first one on a tie.
     */
    public static int[][] nearestCells = new int[2][2];
    /**
     * Cell chosen by chooseTargetCell at stage 14 with low health, or when it lies within three
     * cells while a carried item still has more than a quarter of its uses.
     */
    public static int[] backupCell = new int[2];
    /**
     * Cell chosen by chooseTargetCell when the racer has no ammo and the cell lies within three
     * cells of it.
     */
    public static int[] secondCell = new int[2];
    /**
     * Compared with 14 in chooseTargetCell; reset sets it to 0.
     */
    public static int stage;
    /**
     * Time of the last shot, from GameCanvas.elapsedTime. deadline is that time plus the weapon's
     * delay, and updateCooldown sets ready again only once its argument passes deadline.
     */
    public long lastHitTime;
    public long deadline;
    /**
     * Set by isAimedAtRival (cosine above 0.966) and by findRivalAhead (cosine above 0.99).
     */
    public boolean aimed;
    public boolean rivalAhead;
    public boolean rivalBehind;
    /**
     * False from a shot until updateCooldown passes deadline; both the player's fire key and the
     * computer's frame-8 check need it to be true.
     */
    public boolean ready = true;
    /**
     * Cleared by pickup 21 and set back by reset; while false neither the fire key nor the
     * computer's frame-8 check reaches fireItem.
     */
    public boolean canUseItem = true;
    /**
     * Speed that accelerate and decelerate work toward: maxSpeed times (1 + boostFactor) while
     * boosting, otherwise maxSpeed.
     */
    public float speedTarget = 0.0F;
    /**
     * Start X and Y from MathUtil with Z 0. The constructor offsets every part by it, and pickups
     * pass it as the position argument of MathUtil.applyEffect.
     */
    private float[] spawnPosition;
    public boolean armoured = false;
    public boolean strongHits = false;
    public boolean invincible = false;
    public boolean boosting = false;
    /**
     * Fraction added to maxSpeed while boosting. Pickup 17 sets 0.35 for the player and 0.2 for
     * computer racers, so a maxSpeed of 0.1 gives targets of 0.135 or 0.12; pickup 20 sets -1,
     * which makes the target 0.
     */
    public float boostFactor = 0.0F;
    public int ammo = 0;
    public int itemUses = 0;
    /**
     * Effect kind passed to MathUtil.moveTowards when ammo fires. Pickups 11 to 13 set it to the
     * pickup value plus 8, giving 19 to 21.
     */
    public int itemType = 0;
    /**
     * 0 is the default weapon, 5 to 10 a carried item whose node hangs on kartGroup, and -1 means
     * nothing to fire, which the heldItem >= 0 checks block.
     */
    public int heldItem = 0;
    /**
     * Remaining default-weapon shots. Each shot with heldItem 0 takes one, and at 0 heldItem
     * becomes -1; when a carried item runs out, the kart returns to heldItem 0 only while this is
     * above 0. Starting at 150 gives 150 default shots.
     */
    public int cooldown = 150;
    /**
     * Local position inside kartGroup at which a carried item's node is placed.
     */
    private float[] startPosition;
    /**
     * Per-vehicle, per-item point passed to MathUtil.applyEffect when a carried item fires.
     */
    private float[] itemOffset;
    private float[] targetPosition;
    /**
     * Scratch point. The constructor reads marker positions through it; later it holds the world
     * position of the carried item's node, the launch point for projectiles.
     */
    private float[] position;
    /**
     * Direction of a shot. For the player, findRivalAhead aims it at the chosen rival, or fireItem
     * copies upAxis into it; for computer racers, isAimedAtRival points it at the rival's body.
     */
    public float[] moveDirection;
    /**
     * Reused scratch vector: the step vector of the ground march in canReachTarget and pathClear,
     * this kart's contact point in applyCollision, and the offset to each racer in findRivalAhead.
     */
    private float[] trailPoint;
    /**
     * Reused scratch point: the march cursor in sampleBlocked, which is left at the first blocked
     * sample, and the other kart's contact point in applyCollision.
     */
    private float[] targetPoint;
    private float collisionRadius;
    public Racer rival;
    /**
     * Sample count of the last ground march. A default or item-6 shot hits only when
     * nextRandom(100) exceeds 0.4 × steps, so with 50 steps the draw must beat 20.
     */
    public int steps;
    /**
     * Read by update together with the sign of lastSpeed to restart a stopped computer racer
     * forward or backward; applyCollision clears them when it turns the racer around.
     */
    public boolean hitLeft;
    public boolean hitRight;
    public boolean collided;
    public int health;
    /**
     * Ring index 0 to 3 into pathCellPairs for the next cell added to pathCells.
     */
    public int pathIndex = 0;
    /**
     * Per-vehicle height offsets. outerOffset and innerOffset feed leftThreshold and
     * rightThreshold, and together with outerMargin they are the height steps that
     * updateSpeedFromSlope subtracts.
     */
    private float outerOffset;
    private float innerOffset;
    private float outerMargin;
    private float leftThreshold;
    private float rightThreshold;
    /**
     * Thresholds for updateHeight, built like the tilt thresholds but from the vehicle's left and
     * right widths; the half widths below are the height steps used there.
     */
    private float leftEdge;
    private float rightEdge;
    public float halfLeftWidth;
    private float halfRightWidth;
    private float halfBackWidth;
    public int vehicle;
    private boolean rearBlocked = false;
    private boolean frontSideBlocked = false;
    public int lapFrame = 0;
    /**
     * Cell from Grid.foundDir after a successful search; reaching it triggers the findPathVia
     * re-plan in moveToCell.
     */
    public int[] lastSafeCell;
    private int[] prevSafeCell;
    public float[] pathDirection;
    /**
     * Cell from Grid.foundCell after a successful search; reaching it triggers a fresh findPath in
     * moveToCell.
     */
    public int[] goalCell;
    /**
     * savedGoalCell, prevSafeCell and savedPreviousCell snapshot goalCell, lastSafeCell and
     * previousCell before a direction flip, so a failed search can be undone.
     */
    private int[] savedGoalCell;
    /**
     * The cell occupied before previousCell, shifted in each time moveToCell sees a new cell.
     */
    public int[] altCell;
    /**
     * Grid cells as [row, column], the row from Z and the column from X through VectorMath.cellOf.
     */
    public int[] currentCell = new int[2];
    public int[] previousCell = new int[2];
    public int[] savedPreviousCell = new int[2];
    /**
     * Degrees: [1] turns about Y and starts at 90, [2] rolls about Z, and [0] pitches about X.
     * updateTransform rebuilds the orientation from them in that order.
     */
    public float[] heading;
    /**
     * Shared transform and 16-float buffer for reading node transforms. Transform.get fills
     * row-major order, so elements 3, 7 and 11 are the translation.
     */
    public Transform scratchTransform = new Transform();
    public float[] matrix = new float[16];
    /**
     * 0 for the player. Branches in reset, update and the collision code depend on it, so it must
     * be set before reset runs.
     */
    public int racerIndex;
    /**
     * Horizontal part (Y zeroed) of this frame's move, or of the longer look-ahead in checkSlope.
     */
    public float[] slopeDirection;
    /**
     * Lowest gap in each wheel pair, filled by computeEdges: wheels 0 and 3, 1 and 2, 0 and 1,
     * then 2 and 3.
     */
    public float minLeftHeight;
    public float minRightHeight;
    public float minDiagHeight;
    public float minDiagHeight2;
    /**
     * Ground heights under the five pathSamples, filled by computeRayHeights.
     */
    private float[] rayHeights = new float[5];
    private float[] sideHeights = new float[2];
    /**
     * Results of checkSlope, player only. slopeAhead makes applyHeading force a turn, and
     * slopeLeftDown and slopeRightDown also trigger the pushes in resolveWallContact.
     */
    private boolean slopeAhead = false;
    private boolean slopeLeftUp = false;
    private boolean slopeRightUp = false;
    private boolean slopeRightDown = false;
    private boolean slopeLeftDown = false;
    /**
     * Sphere radii for collisions. bodyRadius surrounds the body point in the first test; the
     * other three surround the body point and the left and right sensor sprites.
     */
    public float bodyRadius;
    public float leftRadius;
    public float frontRadius;
    public float rightRadius;
    /**
     * upAxis is the difference between wheel points 0 and 1, and the kart moves and aims along it.
     * leftAxis is its reverse, forwardAxis the difference of wheel points 1 and 2, sideAxis the
     * normalized upAxis, and offsetAxis a scaled scratch copy.
     */
    public float[] leftAxis = new float[3];
    private float[] forwardAxis = new float[3];
    public float[] upAxis = new float[3];
    public float[] sideAxis = new float[3];
    public float[] offsetAxis = new float[3];
    /**
     * Height of wheel points 0 to 3 above the ground under their predicted samples, from
     * updateWheelOffsets.
     */
    private float distLeft;
    private float distRight;
    private float distFrontLeft;
    private float distFrontRight;
    /**
     * turnAngle is reused while steerAngle and speed still equal lastMoveIndex and lastTurnAngle,
     * which hold the values it was last computed from.
     */
    private float turnAngle;
    /**
     * Per-frame accumulators cleared in update and applied in updateTransform: tilt rolls about Z
     * and pitch turns about X.
     */
    private float tilt;
    private float pitch;
    private float lastTurnAngle;
    private int lastMoveIndex;
    /**
     * Steering limit from MathUtil.maxMove, loaded by the player's reset and shared by all
     * instances.
     */
    private static int maxMove;
    /**
     * Support flags from updateFlags. Each is true when either wheel of its pair is within
     * groundHeight + 0.001 of the ground, and a true flag skips that pair's settling step.
     */
    private boolean noLeftSupport;
    private boolean noRightSupport;
    private boolean noFrontSupport;
    private boolean canSteer;
    private boolean noBackSupport;
    /**
     * True when all four wheels are at least groundHeight + 0.001 above the ground; update then
     * takes the falling branch instead of the settling steps.
     */
    public boolean airborne;
    private float[] tempAxis = new float[3];
    /**
     * X and Z move for this frame, zeroed in update and added to by the wall and slope pushes.
     * updateTransform translates by its X and Z, with heightVelocity as Y.
     */
    private float[] displacement = new float[]{0.0F, 0.0F, 0.0F};
    private float[] deltaDisplacement = new float[]{0.0F, 0.0F, 0.0F};
    /**
     * verticalSpeed keeps last frame's heightVelocity, so the airborne branch of update
     * accumulates MathUtil.gravity frame after frame.
     */
    private float verticalSpeed = 0.0F;
    private float heightVelocity = 0.0F;
    /**
     * True when that wheel's gap is at least groundHeight + 0.001; hasLeftGround to
     * hasFrontLeftGround cover wheel points 0 to 3 in order.
     */
    private boolean hasLeftGround = false;
    private boolean hasRightGround = false;
    private boolean hasFrontGround = false;
    private boolean hasFrontLeftGround = false;
    /**
     * Set when the kartGroup point's gap is below 0.0001 or above 0.05.
     */
    private boolean steepSlope = false;
    /**
     * Child nodes of kartGroup taken from the model; their world positions become sensorPoints 0
     * to 3 and 5.
     */
    public Node wheelFrontLeft;
    public Node wheelFrontRight;
    public Node wheelRearLeft;
    public Node wheelRearRight;
    public Node bodyNode;
    /**
     * Invisible sprites placed where the two marker nodes were; their world positions become
     * sensorPoints 6 and 7.
     */
    public Node leftSensor;
    public Node rightSensor;
    /**
     * World positions: 0 to 3 wheel nodes, 4 kartGroup, 5 body, 6 and 7 the side sensors. Points 0
     * to 5 are refreshed by each update; 6 and 7 are read only during collision tests.
     */
    public float[][] sensorPoints = new float[8][3];
    /**
     * The first five sensor points moved by this frame's horizontal step; the ground is sampled
     * under these.
     */
    public float[][] pathSamples = new float[5][3];
    /**
     * The two leading or trailing wheel points moved by the look-ahead in checkSlope.
     */
    public float[][] sideSamples = new float[2][3];
    /**
     * Per-vehicle lever arms: forwardDistance for tilt and turning, sideDistance for pitch.
     */
    public float forwardDistance;
    private float sideDistance;
    /**
     * Clearance the wheels keep above the ground; most height tests compare a gap with it plus a
     * small margin.
     */
    public float groundHeight;
    /**
     * Extra look-ahead distances for the player's slope check, forward and backward.
     */
    private float frontLookAhead;
    private float rearLookAhead;
    /**
     * For the player it moves by 2 a frame up to about plus or minus maxMove; for computer racers
     * it comes from RouteHelper.steerFor.
     */
    public int steerAngle = 0;
    /**
     * Signed: positive moves along upAxis, negative backward.
     */
    public float speed = 0.0F;
    public float lastSpeed;
    public Group kartGroup;
    /**
     * Shared scene and camera. world must be set before update, since every world-position read
     * converts to it.
     */
    public static World world;
    public static Camera camera;
    /**
     * accelerate runs while forward is set and decelerate while reverse is set; each clears its
     * own flag once its target is reached.
     */
    public boolean forward = true;
    public boolean reverse = false;
    /**
     * Cells copied onto Grid.pathStack before each searchPath run; searchPath adds a cell here
     * when the route through it turns too sharply.
     */
    public Vector pathCells;
    /**
     * Four reusable cell arrays for pathCells entries, chosen by pathIndex.
     */
    public int[][] pathCellPairs;
    public Vector pathVectors;
    /**
     * wheelSpan is an angle in degrees; the chord it sweeps over a lever arm sets the largest
     * settling step.
     */
    public float maxSpeed;
    public float wheelSpan;

    /**
     * Loads the vehicle's model, takes out the kart parts found by user ID and regroups them under
     * kartGroup. The two marker nodes are replaced by invisible sprites at the same local spot, so
     * their world positions can be read each frame. Throws IOException when the resource cannot be
     * loaded.
     */
    public Racer(int vehicle) throws IOException {
        this.spawnPosition = new float[3];
        this.startPosition = new float[3];
        this.itemOffset = new float[3];
        this.targetPosition = new float[3];
        this.position = new float[3];
        this.moveDirection = new float[3];
        this.heading = new float[]{0.0F, 90.0F, 0.0F};
        this.slopeDirection = new float[3];
        this.vehicle = vehicle;
        int index = 0;

        // The loaded array can hold many objects, and the scan takes the first World. If there is
        // none, the index runs past the end and an ArrayIndexOutOfBoundsException ends
        // construction.
        Object3D[] loaded = Loader.load(MathUtil.vehicleResource(this.vehicle));

        while(!(loaded[index] instanceof World)) {
            ++index;
        }

        World loadedWorld = (World)loaded[index];
        this.wheelFrontLeft = (Node)loadedWorld.find(11);
        this.wheelFrontRight = (Node)loadedWorld.find(12);
        this.wheelRearLeft = (Node)loadedWorld.find(13);
        this.wheelRearRight = (Node)loadedWorld.find(14);
        this.bodyNode = (Node)loadedWorld.find(1);
        Node leftMarker = (Node)loadedWorld.find(3);
        Node rightMarker = (Node)loadedWorld.find(4);
        Node shadowMesh = (Node)loadedWorld.find(5);
        // An M3G node has at most one parent, so each part is removed from the loaded world before
        // it is added to kartGroup.
        loadedWorld.removeChild(this.wheelFrontLeft);
        loadedWorld.removeChild(this.wheelFrontRight);
        loadedWorld.removeChild(this.wheelRearLeft);
        loadedWorld.removeChild(this.wheelRearRight);
        loadedWorld.removeChild(this.bodyNode);
        loadedWorld.removeChild(leftMarker);
        loadedWorld.removeChild(rightMarker);
        loadedWorld.removeChild(shadowMesh);
        shadowMesh.setUserID(100);
        ((Mesh)shadowMesh).setAppearance(0, SceneLoader.appearances[5]);
        this.kartGroup = new Group();
        this.kartGroup.addChild(this.wheelFrontLeft);
        this.kartGroup.addChild(this.wheelFrontRight);
        this.kartGroup.addChild(this.wheelRearLeft);
        this.kartGroup.addChild(this.wheelRearRight);
        this.kartGroup.addChild(this.bodyNode);
        this.kartGroup.addChild(leftMarker);
        this.kartGroup.addChild(rightMarker);
        this.kartGroup.addChild(shadowMesh);
        // The marker's position in kartGroup space is the translation column of its transform,
        // copied into position for the sprite that replaces it.
        leftMarker.getTransformTo(this.kartGroup, this.scratchTransform);
        this.scratchTransform.get(this.matrix);
        this.position[0] = this.matrix[3];
        this.position[1] = this.matrix[7];
        this.position[2] = this.matrix[11];
        this.leftSensor = new Sprite3D(false, SceneLoader.nullImage, null);
        this.kartGroup.addChild(this.leftSensor);
        this.leftSensor.setTranslation(this.position[0], this.position[1], this.position[2]);
        this.kartGroup.removeChild(leftMarker);
        rightMarker.getTransformTo(this.kartGroup, this.scratchTransform);
        this.scratchTransform.get(this.matrix);
        this.position[0] = this.matrix[3];
        this.position[1] = this.matrix[7];
        this.position[2] = this.matrix[11];
        this.rightSensor = new Sprite3D(false, SceneLoader.nullImage, null);
        this.kartGroup.addChild(this.rightSensor);
        this.rightSensor.setTranslation(this.position[0], this.position[1], this.position[2]);
        this.kartGroup.removeChild(rightMarker);
        float x = MathUtil.startX(this.vehicle);
        float y = MathUtil.startY(this.vehicle);
        this.spawnPosition[0] = x;
        this.spawnPosition[1] = y;
        this.spawnPosition[2] = 0.0F;
        // Every part, both sensors and the shadow are offset by the same start X and Y, while
        // kartGroup stays at its origin. Later rotations of kartGroup turn about that origin, and
        // its translations move the whole kart.
        this.wheelFrontLeft.translate(x, y, 0.0F);
        this.wheelFrontRight.translate(x, y, 0.0F);
        this.wheelRearLeft.translate(x, y, 0.0F);
        this.wheelRearRight.translate(x, y, 0.0F);
        this.bodyNode.translate(x, y, 0.0F);
        this.leftSensor.translate(x, y, 0.0F);
        this.rightSensor.translate(x, y, 0.0F);
        shadowMesh.translate(x, y, 0.0F);
        this.targetPoint = new float[3];
        this.trailPoint = new float[3];
        this.startPosition[0] = MathUtil.startCoord(this.vehicle, 0);
        this.startPosition[1] = MathUtil.startCoord(this.vehicle, 1);
        this.startPosition[2] = 0.0F;
        this.targetPosition[0] = MathUtil.targetCoord(this.vehicle, 0);
        this.targetPosition[1] = MathUtil.targetCoord(this.vehicle, 1);
        this.targetPosition[2] = 0.0F;
        this.forwardDistance = MathUtil.forwardDist(this.vehicle);
        this.sideDistance = MathUtil.sideDist(this.vehicle);
        this.groundHeight = MathUtil.groundLevel(this.vehicle);
        this.health = MathUtil.maxHealth(this.vehicle);
        this.maxSpeed = MathUtil.topSpeed(this.vehicle);
        this.outerOffset = MathUtil.outerOff(this.vehicle);
        this.innerOffset = MathUtil.innerOff(this.vehicle);
        this.outerMargin = MathUtil.outerMargin(this.vehicle);
        // Each threshold is groundHeight plus an offset plus 0.001; with groundHeight 0.02 and
        // outerOffset 0.01, leftThreshold is 0.031.
        this.leftThreshold = this.groundHeight + this.outerOffset + 0.001F;
        this.rightThreshold = this.groundHeight + this.innerOffset + 0.001F;
        this.leftEdge = MathUtil.leftWidth(this.vehicle) + this.groundHeight + 0.001F;
        this.rightEdge = MathUtil.rightWidth(this.vehicle) + this.groundHeight + 0.001F;
        // The half widths are the height steps that updateHeight subtracts in its smaller cases.
        this.halfLeftWidth = MathUtil.leftWidth(this.vehicle) / 2.0F;
        this.halfRightWidth = MathUtil.rightWidth(this.vehicle) / 2.0F;
        this.halfBackWidth = MathUtil.backWidth(this.vehicle) / 2.0F;
        this.bodyRadius = MathUtil.bodyRadius(this.vehicle);
        this.leftRadius = MathUtil.leftRadius(this.vehicle);
        this.frontRadius = MathUtil.frontRadius(this.vehicle);
        this.rightRadius = MathUtil.rightRadius(this.vehicle);
    }

    /**
     * Restores race-start values but leaves kartGroup where it is. The branch reads racerIndex, so
     * it must be set beforehand. Computer racers get fresh planning buffers and cleared or new
     * vectors; the player reloads its look-ahead distances and the shared maxMove.
     */
    public final void reset() {
        if (this.racerIndex != 0) {
            this.pathDirection = new float[3];
            if (this.pathVectors == null) {
                this.pathVectors = new Vector();
            } else {
                this.pathVectors.removeAllElements();
            }

            this.lapFrame = MathUtil.startLap(this.vehicle);
            // Computer racers first aim at element 0 of MathUtil.racers. findRivalAhead and
            // checkCollisions start from index 1, which treats element 0 as a separate entry.
            this.rival = (Racer)MathUtil.racers.elementAt(0);
            if (this.pathCells == null) {
                this.pathCells = new Vector();
            } else {
                this.pathCells.removeAllElements();
            }

            this.savedGoalCell = new int[2];
            this.goalCell = new int[2];
            this.lastSafeCell = new int[2];
            this.prevSafeCell = new int[2];
            this.altCell = new int[2];
            this.pathCellPairs = new int[4][2];
            // Computer racers start with forward set, so update accelerates them at once.
            this.forward = true;
        } else {
            this.frontLookAhead = MathUtil.frontLookAhead(this.vehicle);
            this.rearLookAhead = MathUtil.rearLookAhead(this.vehicle);
            maxMove = MathUtil.maxMove(this.vehicle);
            // The player starts with forward clear and waits for a direction key.
            this.forward = false;
        }

        orientation[0] = 0.0F;
        orientation[1] = 0.0F;
        orientation[2] = 0.0F;
        orientation[3] = 0.0F;
        renderingEnabled = true;
        this.respawnTime = 0L;
        stage = 0;
        this.lastHitTime = 0L;
        this.deadline = 0L;
        this.aimed = false;
        this.rivalAhead = false;
        this.rivalBehind = false;
        this.ready = true;
        this.canUseItem = true;
        this.speedTarget = 0.0F;
        this.armoured = false;
        this.strongHits = false;
        this.invincible = false;
        this.boosting = false;
        this.boostFactor = 0.0F;
        this.ammo = 0;
        this.itemUses = 0;
        this.itemType = 0;
        this.heldItem = 0;
        this.cooldown = 150;
        this.collided = false;
        this.health = MathUtil.maxHealth(this.vehicle);
        this.pathIndex = 0;
        this.rearBlocked = false;
        this.frontSideBlocked = false;
        // Computer racers keep the startLap value set above, so they plan and fire on different
        // frames; the player begins at lapFrame 0.
        if (this.racerIndex == 0) {
            this.lapFrame = 0;
        }
        this.heading[0] = 0.0F;
        this.heading[1] = 90.0F;
        this.heading[2] = 0.0F;
        this.slopeAhead = false;
        this.slopeLeftUp = false;
        this.slopeRightUp = false;
        this.slopeRightDown = false;
        this.slopeLeftDown = false;
        this.turnAngle = 0.0F;
        this.tilt = 0.0F;
        this.pitch = 0.0F;
        this.lastTurnAngle = 0.0F;
        this.lastMoveIndex = 0;
        this.noLeftSupport = false;
        this.noRightSupport = false;
        this.noFrontSupport = false;
        this.canSteer = false;
        this.noBackSupport = false;
        this.airborne = false;
        this.verticalSpeed = 0.0F;
        this.heightVelocity = 0.0F;
        this.hasLeftGround = false;
        this.hasRightGround = false;
        this.hasFrontGround = false;
        this.hasFrontLeftGround = false;
        this.steepSlope = false;
        this.steerAngle = 0;
        this.speed = 0.0F;
        this.reverse = false;
    }

    /**
     * Reads the world positions of the four wheels, kartGroup and the body into sensorPoints 0 to
     * 5. update calls it after applyHeading, so the points include this frame's yaw but not the
     * translation applied later in updateTransform.
     */
    private void updateWheelNodes() {
        this.storeNodeMatrix(this.wheelFrontLeft, 0);
        this.storeNodeMatrix(this.wheelFrontRight, 1);
        this.storeNodeMatrix(this.wheelRearLeft, 2);
        this.storeNodeMatrix(this.wheelRearRight, 3);
        this.storeNodeMatrix(this.kartGroup, 4);
        this.storeNodeMatrix(this.bodyNode, 5);
    }

    /**
     * Subtracts point to from point from and copies the difference into upAxis (1), leftAxis (2)
     * or forwardAxis (3); any other target leaves the axes unchanged.
     */
    private void updateAxis(int from, int to, int target) {
        VectorMath.subtract(this.sensorPoints[from], this.sensorPoints[to]);
        switch(target) {
        case 1:
            System.arraycopy(VectorMath.result, 0, this.upAxis, 0, 3);
            return;
        case 2:
            System.arraycopy(VectorMath.result, 0, this.leftAxis, 0, 3);
            return;
        case 3:
            System.arraycopy(VectorMath.result, 0, this.forwardAxis, 0, 3);
        default:
        }
    }

    /**
     * Derives support flags from the ground flags of updateWheelOffsets. airborne needs all four
     * wheels above clearance. Each no...Support flag is true when either of its two wheels is
     * within clearance: front uses wheels 1 and 2, back 0 and 3, left 0 and 1, right 2 and 3.
     * Computer racers can always steer; the player can steer only while wheel 0 is within
     * groundHeight + 0.03.
     */
    private void updateFlags() {
        this.airborne = this.hasLeftGround && this.hasRightGround && this.hasFrontGround && this.hasFrontLeftGround;
        this.noFrontSupport = !this.hasFrontGround || !this.hasRightGround;
        this.canSteer = !(this.distLeft > this.groundHeight + 0.03F) || this.racerIndex != 0;
        this.noBackSupport = !this.hasFrontLeftGround || !this.hasLeftGround;
        this.noLeftSupport = !this.hasLeftGround || !this.hasRightGround;
        this.noRightSupport = !this.hasFrontGround || !this.hasFrontLeftGround;
    }

    /**
     * Takes the lower gap of each wheel pair, the same pairs as updateFlags, so each settling step
     * follows whichever wheel of its pair is nearer the ground.
     */
    private void computeEdges() {
        this.minLeftHeight = Math.min(this.distLeft, this.distFrontRight);
        this.minRightHeight = Math.min(this.distRight, this.distFrontLeft);
        this.minDiagHeight = Math.min(this.distLeft, this.distRight);
        this.minDiagHeight2 = Math.min(this.distFrontLeft, this.distFrontRight);
    }

    /**
     * Reads the shared key states for the player. Steering moves by 2 a frame toward the held side
     * and back toward 0 when neither side is held. Since steerAngle starts at 0 it stays even, so
     * centering ends exactly on 0; with an odd maxMove of 5, the angle goes from 4 to 6, one past
     * the limit.
     */
    private void handleInput() {
        if (GameCanvas.keyStates[3] && this.steerAngle < maxMove) {
            this.steerAngle += 2;
        }

        if (GameCanvas.keyStates[4] && this.steerAngle > maxMove * -1) {
            this.steerAngle -= 2;
        }

        if (!GameCanvas.keyStates[3] && !GameCanvas.keyStates[4]) {
            if (this.steerAngle < 0) {
                this.steerAngle += 2;
            } else if (this.steerAngle > 0) {
                this.steerAngle -= 2;
            }
        }

        // The fire key is not cleared, so holding it fires again each time updateCooldown sets
        // ready. heldItem -1 or canUseItem false stops it.
        if (GameCanvas.keyStates[0] && this.ready && this.heldItem >= 0 && this.canUseItem) {
            this.fireItem();
        }

        // Both ammo keys are cleared after use, so one press fires one round.
        if (GameCanvas.keyStates[5] || GameCanvas.keyStates[8]) {
            this.fireAmmo();
            GameCanvas.keyStates[5] = false;
            GameCanvas.keyStates[8] = false;
        }

        // Cleared on use, so one press toggles once; the shared flag also selects the camera view
        // in updateTransform.
        if (GameCanvas.keyStates[6]) {
            GameCanvas.keyStates[6] = false;
            renderingEnabled = !renderingEnabled;
            this.kartGroup.setRenderingEnable(renderingEnabled);
        }

        if (GameCanvas.keyStates[9]) {
            MenuScreens.showHud = !MenuScreens.showHud;
            GameCanvas.keyStates[9] = false;
        }

        // Direction keys take effect only while wheel 1 or wheel 2 is within clearance of the
        // ground; with both of those wheels clear of it, the keys are ignored.
        if (this.noFrontSupport) {
            if (GameCanvas.keyStates[1]) {
                this.reverse = false;
                this.forward = true;
                return;
            }

            if (GameCanvas.keyStates[2]) {
                this.forward = false;
                this.reverse = true;
                return;
            }
        }

    }

    /**
     * Turns the kart about Y. On a slope found by checkSlope, steering is forced to 34 or -34,
     * with the sign chosen by the blocked side, and the rate is three times the absolute speed;
     * otherwise the player's steerAngle and speed are used. VectorMath.slopeAngle is called again
     * only when steerAngle or speed has changed since the last call, and canSteer false skips
     * turning entirely.
     */
    private void applyHeading() {
        int steer;
        float rate;
        if (this.slopeAhead) {
            rate = Math.abs(this.speed) * 3.0F;
            if (this.slopeLeftUp) {
                steer = 34;
            } else if (this.slopeRightUp) {
                steer = -34;
            } else if (this.slopeLeftDown) {
                steer = -34;
            } else {
                steer = 34;
            }
        } else {
            rate = this.speed;
            steer = this.steerAngle;
        }

        if (this.canSteer && Math.abs(steer) > 0) {
            if (this.steerAngle != this.lastMoveIndex || this.speed != this.lastTurnAngle) {
                this.lastMoveIndex = this.steerAngle;
                if (!this.slopeAhead) {
                    rate = this.speed;
                }

                this.lastTurnAngle = this.speed;
                this.turnAngle = VectorMath.slopeAngle(steer, this.forwardDistance, rate);
            }

            // preRotate applies the turn in the parent's frame, and heading[1] keeps the same sum
            // so updateTransform can rebuild the orientation from heading.
            this.kartGroup.preRotate(this.turnAngle, 0.0F, 1.0F, 0.0F);
            this.heading[1] += this.turnAngle;
        }
    }

    /**
     * Builds this frame's move: sideAxis is upAxis normalized, and displacement is sideAxis scaled
     * by speed. Its horizontal part shifts the first five sensor points into pathSamples, where
     * the ground is sampled next. A stopped kart samples under its current points, and
     * displacement stays at the zero that update set.
     */
    private void computeWheelPaths() {
        VectorMath.normalize(this.upAxis);
        System.arraycopy(VectorMath.result, 0, this.sideAxis, 0, 3);
        int i;
        if (Math.abs(this.speed) > 0.0F) {
            VectorMath.scaleSigned(this.speed, this.sideAxis);
            System.arraycopy(VectorMath.result, 0, this.displacement, 0, 3);
            this.slopeDirection[0] = this.displacement[0];
            this.slopeDirection[1] = 0.0F;
            this.slopeDirection[2] = this.displacement[2];

            for(i = 0; i < 5; ++i) {
                VectorMath.add(this.sensorPoints[i], this.slopeDirection);
                System.arraycopy(VectorMath.result, 0, this.pathSamples[i], 0, 3);
            }
        } else {
            for(i = 0; i < 5; ++i) {
                System.arraycopy(this.sensorPoints[i], 0, this.pathSamples[i], 0, 3);
            }
        }

    }

    /**
     * Samples the ground under each predicted point, taking the row from Z and the column from X.
     * A computer racer with any sample outside rows and columns 0 to 9 has its health set to -1.
     */
    private void computeRayHeights() {
        int row;
        for(int i = 0; i < this.rayHeights.length; ++i) {
            row = VectorMath.cellOf(this.pathSamples[i][2]);
            int col = VectorMath.cellOf(this.pathSamples[i][0]);
            if (this.racerIndex != 0 && (row > 9 || col > 9 || row < 0 || col < 0)) {
                this.health = -1;
            }

            this.rayHeights[i] = VectorMath.heightAt(this.pathSamples[i], row, col);
        }

        if (this.speed != 0.0F) {
            // The body point decides the cell, and only a moving kart updates its cell here.
            row = VectorMath.cellOf(this.sensorPoints[5][2]);
            int col = VectorMath.cellOf(this.sensorPoints[5][0]);
            this.moveToCell(row, col, false);
        }

    }

    /**
     * Tracks the grid cell the body is in. For the player it only records the cell, also into the
     * shared lastCell. For a computer racer, a new cell or a forced call shifts the cell history,
     * marks Grid.cellFree, calls chooseTargetCell, and re-plans only on reaching goalCell
     * (findPath) or lastSafeCell (findPathVia through goalCell). A success while not reversing
     * sets route and steering. Failures, or reversing, save the cells, flip direction with a tiny
     * speed and call searchPath; if that fails too, the saved cells return and the racer stops.
     */
    private void moveToCell(int newRow, int newCol, boolean forceRecompute) {
        if (this.racerIndex != 0) {
            boolean cellChanged = newRow != this.currentCell[0] || newCol != this.currentCell[1];
            if (cellChanged || forceRecompute) {
                boolean foundPath;
                if (cellChanged) {
                    // altCell keeps the cell before previousCell; later it decides which cell to
                    // block when backing out.
                    System.arraycopy(this.previousCell, 0, this.altCell, 0, 2);
                    this.previousCell[0] = this.currentCell[0];
                    this.previousCell[1] = this.currentCell[1];
                    this.currentCell[0] = newRow;
                    this.currentCell[1] = newCol;
                    // Occupancy moves with the racer: the new cell is marked taken and the one
                    // just left is freed.
                    Grid.cellFree[this.currentCell[0]][this.currentCell[1]] = false;
                    Grid.cellFree[this.previousCell[0]][this.previousCell[1]] = true;
                }

                this.chooseTargetCell();
                if (this.currentCell[0] == this.goalCell[0] && this.currentCell[1] == this.goalCell[1]) {
                    Grid.pathStack.removeAllElements();
                    Grid.pathSize = 0;
                    foundPath = Grid.findPath(this.currentCell[0], this.currentCell[1], this.previousCell[0], this.previousCell[1], true);
                    if (foundPath) {
                        System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                        System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                        // lastSpeed keeps the last nonzero speed; its sign later tells update
                        // which way to restart a stopped racer.
                        if (this.speed != 0.0F) {
                            this.lastSpeed = this.speed;
                        }

                        if (this.speed >= 0.0F) {
                            RouteHelper.applyRoute(this);
                            this.steerAngle = RouteHelper.steerFor(this);
                        } else {
                            // Route found while reversing: block the cell just left, then search
                            // with a tiny forward speed so the racer turns forward. If that fails,
                            // the saved cells and the old speed come back and the old route is
                            // applied again.
                            System.arraycopy(this.goalCell, 0, this.savedGoalCell, 0, 2);
                            System.arraycopy(this.lastSafeCell, 0, this.prevSafeCell, 0, 2);
                            System.arraycopy(this.previousCell, 0, this.savedPreviousCell, 0, 2);
                            this.pathCells.removeAllElements();
                            this.pathIndex = 0;
                            System.arraycopy(this.savedPreviousCell, 0, this.pathCellPairs[this.pathIndex], 0, 2);
                            this.pathCells.addElement(this.pathCellPairs[this.pathIndex]);
                            ++this.pathIndex;
                            this.pathIndex %= 4;
                            this.speed = 0.0001F;
                            foundPath = this.searchPath(true, true);
                            if (foundPath) {
                                System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                                this.speed = 0.0001F;
                                this.forward = true;
                                this.reverse = false;
                                this.pathCells.removeAllElements();
                                this.pathIndex = 0;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            } else {
                                System.arraycopy(this.savedGoalCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(this.prevSafeCell, 0, this.lastSafeCell, 0, 2);
                                System.arraycopy(this.savedPreviousCell, 0, this.previousCell, 0, 2);
                                this.speed = this.lastSpeed;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            }
                        }
                    } else {
                        // No route onward from the goal cell, so the direction flips. For example,
                        // speed 0.05 becomes -0.00001 with reverse set; if searchPath also fails,
                        // the racer stops with speed 0 and lastSpeed 0.00001, so update can
                        // restart it forward on a planning frame when hitLeft is set.
                        System.arraycopy(this.goalCell, 0, this.savedGoalCell, 0, 2);
                        System.arraycopy(this.lastSafeCell, 0, this.prevSafeCell, 0, 2);
                        System.arraycopy(this.previousCell, 0, this.savedPreviousCell, 0, 2);
                        if (this.speed != 0.0F) {
                            this.lastSpeed = this.speed;
                        }

                        if (this.speed > 0.0F) {
                            this.forward = false;
                            this.reverse = true;
                            this.speed = -1.0E-5F;
                            this.pathCells.removeAllElements();
                            this.pathIndex = 0;
                            foundPath = this.searchPath(true, true);
                            if (foundPath) {
                                System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                                this.speed = -1.0E-5F;
                                this.forward = false;
                                this.reverse = true;
                                this.pathCells.removeAllElements();
                                this.pathIndex = 0;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            } else {
                                this.forward = false;
                                this.reverse = false;
                                System.arraycopy(this.savedGoalCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(this.prevSafeCell, 0, this.lastSafeCell, 0, 2);
                                System.arraycopy(this.savedPreviousCell, 0, this.previousCell, 0, 2);
                                this.speed = 0.0F;
                                this.lastSpeed = 1.0E-5F;
                            }
                        } else if (this.speed < 0.0F) {
                            this.forward = true;
                            this.reverse = false;
                            this.speed = 1.0E-5F;
                            this.pathCells.removeAllElements();
                            this.pathIndex = 0;
                            foundPath = this.searchPath(true, true);
                            if (foundPath) {
                                System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                                this.speed = 1.0E-5F;
                                this.forward = true;
                                this.reverse = false;
                                this.pathCells.removeAllElements();
                                this.pathIndex = 0;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            } else {
                                this.forward = false;
                                this.reverse = false;
                                System.arraycopy(this.savedGoalCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(this.prevSafeCell, 0, this.lastSafeCell, 0, 2);
                                System.arraycopy(this.savedPreviousCell, 0, this.previousCell, 0, 2);
                                this.speed = 0.0F;
                                this.lastSpeed = -1.0E-5F;
                            }
                        }
                    }
                } else if (this.currentCell[0] == this.lastSafeCell[0] && this.currentCell[1] == this.lastSafeCell[1]) {
                    // Reached the intermediate cell: search again through the stored goal.
                    Grid.pathStack.removeAllElements();
                    Grid.pathSize = 0;
                    foundPath = Grid.findPathVia(this.currentCell[0], this.currentCell[1], this.previousCell[0], this.previousCell[1], this.goalCell[0], this.goalCell[1], true);
                    if (!foundPath) {
                        System.arraycopy(this.goalCell, 0, this.savedGoalCell, 0, 2);
                        System.arraycopy(this.lastSafeCell, 0, this.prevSafeCell, 0, 2);
                        System.arraycopy(this.previousCell, 0, this.savedPreviousCell, 0, 2);
                        if (this.speed != 0.0F) {
                            this.lastSpeed = this.speed;
                        }

                        // Grid.foundAlt becomes lastSafeCell; searchPath(true, false) then copies
                        // it into previousCell and searches toward savedPreviousCell.
                        System.arraycopy(Grid.foundAlt, 0, this.lastSafeCell, 0, 2);
                        if (this.speed > 0.0F) {
                            this.forward = false;
                            this.reverse = true;
                            this.speed = -1.0E-5F;
                            this.pathCells.removeAllElements();
                            this.pathIndex = 0;
                            foundPath = this.searchPath(true, false);
                            if (foundPath) {
                                System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                                this.speed = -1.0E-5F;
                                this.forward = false;
                                this.reverse = true;
                                this.pathCells.removeAllElements();
                                this.pathIndex = 0;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            } else {
                                this.forward = false;
                                this.reverse = false;
                                System.arraycopy(this.savedGoalCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(this.prevSafeCell, 0, this.lastSafeCell, 0, 2);
                                System.arraycopy(this.savedPreviousCell, 0, this.previousCell, 0, 2);
                                this.speed = 0.0F;
                                this.lastSpeed = 1.0E-5F;
                            }
                        } else if (this.speed < 0.0F) {
                            this.forward = true;
                            this.reverse = false;
                            this.speed = 1.0E-5F;
                            this.pathCells.removeAllElements();
                            this.pathIndex = 0;
                            foundPath = this.searchPath(true, false);
                            if (foundPath) {
                                System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                                this.speed = 0.0001F;
                                this.forward = true;
                                this.reverse = false;
                                this.pathCells.removeAllElements();
                                this.pathIndex = 0;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            } else {
                                this.forward = false;
                                this.reverse = false;
                                System.arraycopy(this.savedGoalCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(this.prevSafeCell, 0, this.lastSafeCell, 0, 2);
                                System.arraycopy(this.savedPreviousCell, 0, this.previousCell, 0, 2);
                                this.speed = 0.0F;
                                this.lastSpeed = -1.0E-6F;
                            }
                        }
                    } else {
                        System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                        System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                        if (this.speed != 0.0F) {
                            this.lastSpeed = this.speed;
                        }

                        if (this.speed >= 0.0F) {
                            RouteHelper.applyRoute(this);
                            this.steerAngle = RouteHelper.steerFor(this);
                        } else {
                            System.arraycopy(this.goalCell, 0, this.savedGoalCell, 0, 2);
                            System.arraycopy(this.lastSafeCell, 0, this.prevSafeCell, 0, 2);
                            System.arraycopy(this.previousCell, 0, this.savedPreviousCell, 0, 2);
                            this.pathCells.removeAllElements();
                            this.pathIndex = 0;
                            // Blocks savedPreviousCell when altCell is adjacent to the current
                            // cell, otherwise altCell itself, before searching forward.
                            if (RouteHelper.isAdjacent(this.currentCell[0], this.currentCell[1], this.altCell[0], this.altCell[1])) {
                                System.arraycopy(this.savedPreviousCell, 0, this.pathCellPairs[this.pathIndex], 0, 2);
                            } else {
                                System.arraycopy(this.altCell, 0, this.pathCellPairs[this.pathIndex], 0, 2);
                            }

                            this.pathCells.addElement(this.pathCellPairs[this.pathIndex]);
                            ++this.pathIndex;
                            this.pathIndex %= 4;
                            this.speed = 1.0E-5F;
                            foundPath = this.searchPath(true, false);
                            if (foundPath) {
                                System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
                                this.speed = 0.0001F;
                                this.forward = true;
                                this.reverse = false;
                                this.pathCells.removeAllElements();
                                this.pathIndex = 0;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            } else {
                                System.arraycopy(this.savedGoalCell, 0, this.goalCell, 0, 2);
                                System.arraycopy(this.prevSafeCell, 0, this.lastSafeCell, 0, 2);
                                System.arraycopy(this.savedPreviousCell, 0, this.previousCell, 0, 2);
                                this.speed = this.lastSpeed;
                                RouteHelper.applyRoute(this);
                                this.steerAngle = RouteHelper.steerFor(this);
                            }
                        }
                    }
                }
            }

        } else {
            if (newRow != this.currentCell[0] || newCol != this.currentCell[1]) {
                this.previousCell[0] = this.currentCell[0];
                this.previousCell[1] = this.currentCell[1];
                this.currentCell[0] = newRow;
                this.currentCell[1] = newCol;
                lastCell[0] = newRow;
                lastCell[1] = newCol;
            }

        }
    }

    /**
     * Sets Grid.nextCell and Grid.headAway for the coming search. distance is 10 times the
     * Manhattan cell distance to the player's cell: from (2,3) to (4,6) it is 20 + 30 = 50. Below
     * 50, a rival ahead sets nextCell to lastCell if this racer holds a carried item or the rival
     * is weak, and a rival behind sets headAway; every other case falls through to the far rules
     * below.
     */
    private void chooseTargetCell() {
        int distance = Math.abs((this.currentCell[0] - lastCell[0]) * 10) + Math.abs((this.currentCell[1] - lastCell[1]) * 10);
        if (distance < 50) {
            if (this.rivalAhead) {
                // A rival down to a quarter of its maximum health or less, zero included.
                if (this.heldItem > 0 || MathUtil.maxHealth(this.rival.vehicle) >= 4 * this.rival.health) {
                    System.arraycopy(lastCell, 0, Grid.nextCell, 0, 2);
                    Grid.headAway = false;
                    return;
                }
            } else if (this.rivalBehind) {
                System.arraycopy(lastCell, 0, Grid.nextCell, 0, 2);
                Grid.headAway = true;
                return;
            }

            distance = 50;
        }

        if (distance >= 50) {
            Grid.headAway = false;
            // Health at a quarter of the maximum or less, zero included, goes for the health
            // pickup; a weapon with a quarter of its uses or less left, none included, for pickups.
            if (stage == 14 && MathUtil.maxHealth(this.vehicle) >= 4 * this.health) {
                System.arraycopy(backupCell, 0, Grid.nextCell, 0, 2);
            } else if (this.heldItem < 5 || MathUtil.itemCount(this.heldItem - 5) >= 4 * this.itemUses) {
                // The nearer of the two shared cells wins, compared by the same
                // ten-times-Manhattan measure; a tie picks nearestCells[0].
                if (Math.abs((this.currentCell[0] - nearestCells[0][0]) * 10) + Math.abs((this.currentCell[1] - nearestCells[0][1]) * 10) <= Math.abs((this.currentCell[0] - nearestCells[1][0]) * 10) + Math.abs((this.currentCell[1] - nearestCells[1][1]) * 10)) {
                    System.arraycopy(nearestCells[0], 0, Grid.nextCell, 0, 2);
                } else {
                    System.arraycopy(nearestCells[1], 0, Grid.nextCell, 0, 2);
                }

            } else {
                // Distances under 40 mean within three cells, so a farther pickup cell is passed
                // over and the player's cell is chosen instead.
                if (this.ammo == 0 && Math.abs((this.currentCell[0] - secondCell[0]) * 10) + Math.abs((this.currentCell[1] - secondCell[1]) * 10) < 40) {
                    System.arraycopy(secondCell, 0, Grid.nextCell, 0, 2);
                } else if (Math.abs((this.currentCell[0] - backupCell[0]) * 10) + Math.abs((this.currentCell[1] - backupCell[1]) * 10) < 40) {
                    System.arraycopy(backupCell, 0, Grid.nextCell, 0, 2);
                } else {
                    System.arraycopy(lastCell, 0, Grid.nextCell, 0, 2);
                }

            }
        }
    }

    /**
     * Runs one route search from currentCell, excluding the cells in pathCells through
     * Grid.pathStack. restorePrevious first sets previousCell to lastSafeCell. direct uses
     * findPath; otherwise goalCell becomes savedPreviousCell and findPathVia routes through it. A
     * found route goes to RouteHelper, and a steer above 35 adds the goal to pathCells and repeats
     * without resetting previousCell, until a search fails or the turn is gentle enough. Callers
     * snapshot the cells first, because a failure leaves goalCell and previousCell changed.
     */
    private boolean searchPath(boolean restorePrevious, boolean direct) {
        this.chooseTargetCell();
        Grid.pathStack.removeAllElements();
        Grid.pathSize = 0;
        int size = this.pathCells.size();

        for(int i = 0; i < size; ++i) {
            Grid.pathStack.addElement(this.pathCells.elementAt(i));
        }

        boolean found;
        if (restorePrevious) {
            System.arraycopy(this.lastSafeCell, 0, this.previousCell, 0, 2);
        }

        if (direct) {
            found = Grid.findPath(this.currentCell[0], this.currentCell[1], this.previousCell[0], this.previousCell[1], true);
        } else {
            System.arraycopy(this.savedPreviousCell, 0, this.goalCell, 0, 2);
            found = Grid.findPathVia(this.currentCell[0], this.currentCell[1], this.previousCell[0], this.previousCell[1], this.goalCell[0], this.goalCell[1], true);
        }

        if (found) {
            System.arraycopy(Grid.foundCell, 0, this.goalCell, 0, 2);
            System.arraycopy(Grid.foundDir, 0, this.lastSafeCell, 0, 2);
            RouteHelper.applyRoute(this);
            int steer = RouteHelper.steerFor(this);
            // too sharp a turn: block this cell and search again
            if (steer > 35) {
                System.arraycopy(this.goalCell, 0, this.pathCellPairs[this.pathIndex], 0, 2);
                this.pathCells.addElement(this.pathCellPairs[this.pathIndex]);
                ++this.pathIndex;
                this.pathIndex %= 4;
                return this.searchPath(false, direct);
            } else {
                return true;
            }
        } else {
            return false;
        }
    }

    /**
     * Player only. A wheel more than 0.02 + groundHeight below the ground counts as sunk: wheel 0
     * or 1 sets rearBlocked, wheel 2 or 3 sets frontSideBlocked. Each case, or the matching
     * backward slope from checkSlope, stops the kart and adds 0.001 to this frame's displacement
     * along the wheel 1 to 2 line, from wheel 2 toward wheel 1 in the first case and the reverse
     * in the second.
     */
    private void resolveWallContact() {
        this.rearBlocked = this.distLeft < -0.02F - this.groundHeight || this.distRight < -0.02F - this.groundHeight;
        this.frontSideBlocked = this.distFrontLeft < -0.02F - this.groundHeight || this.distFrontRight < -0.02F - this.groundHeight;
        if (this.frontSideBlocked || this.slopeRightDown) {
            this.updateAxis(1, 2, 3);
            VectorMath.normalize(this.forwardAxis);
            System.arraycopy(VectorMath.result, 0, this.offsetAxis, 0, 3);
            VectorMath.scaleSigned(0.001F, this.offsetAxis);
            System.arraycopy(VectorMath.result, 0, this.deltaDisplacement, 0, 3);
            this.displacement[0] += this.deltaDisplacement[0];
            this.displacement[2] += this.deltaDisplacement[2];
            this.speed = 0.0F;
            rumble();
        }

        if (this.rearBlocked || this.slopeLeftDown) {
            this.updateAxis(2, 1, 3);
            VectorMath.normalize(this.forwardAxis);
            System.arraycopy(VectorMath.result, 0, this.offsetAxis, 0, 3);
            VectorMath.scaleSigned(0.001F, this.offsetAxis);
            System.arraycopy(VectorMath.result, 0, this.deltaDisplacement, 0, 3);
            this.displacement[0] += this.deltaDisplacement[0];
            this.displacement[2] += this.deltaDisplacement[2];
            this.speed = 0.0F;
            rumble();
        }

    }

    /**
     * Player only. Looks ahead along the travel direction by speed plus a margin (frontLookAhead
     * forward, rearLookAhead backward) from the two leading or trailing wheels. Ground more than
     * groundHeight + 0.02 above a wheel counts as a slope it cannot climb, and it changes the
     * speed.
     */
    private boolean checkSlope() {
        if (this.speed > 0.0F) {
            VectorMath.scaleSigned(this.speed + this.frontLookAhead, this.sideAxis);
            System.arraycopy(VectorMath.result, 0, this.tempAxis, 0, 3);
            this.slopeDirection[0] = this.tempAxis[0];
            this.slopeDirection[1] = 0.0F;
            this.slopeDirection[2] = this.tempAxis[2];
            VectorMath.add(this.sensorPoints[0], this.slopeDirection);
            System.arraycopy(VectorMath.result, 0, this.sideSamples[0], 0, 3);
            VectorMath.add(this.sensorPoints[3], this.slopeDirection);
            System.arraycopy(VectorMath.result, 0, this.sideSamples[1], 0, 3);

            for(int i = 0; i < this.sideHeights.length; ++i) {
                int row = VectorMath.cellOf(this.sideSamples[i][2]);
                int col = VectorMath.cellOf(this.sideSamples[i][0]);
                this.sideHeights[i] = VectorMath.heightAt(this.sideSamples[i], row, col);
            }

            // A rise of more than groundHeight + 0.02 between a wheel and the ground ahead of it
            // counts; groundHeight 0.02 gives a limit of 0.04.
            this.slopeLeftUp = this.sideHeights[0] - this.sensorPoints[0][1] > this.groundHeight + 0.02F;
            this.slopeRightUp = this.sideHeights[1] - this.sensorPoints[3][1] > this.groundHeight + 0.02F;
            if (!this.slopeLeftUp && !this.slopeRightUp) {
                this.slopeAhead = false;
                this.slopeLeftUp = false;
                this.slopeRightUp = false;
                this.slopeLeftDown = false;
                this.slopeRightDown = false;
            } else {
                this.slopeAhead = true;
                // At or near top speed the kart bounces back at a tenth of maxSpeed in reverse:
                // with maxSpeed 0.1 and slopeSpeedFactor 1, a speed of 0.09 or more becomes -0.01,
                // while a slower kart simply stops.
                if (this.speed >= this.maxSpeed - 0.01F * MathUtil.slopeSpeedFactor) {
                    this.speed = this.maxSpeed * -0.1F;
                } else {
                    this.speed = 0.0F;
                }

                rumble();
            }
        } else if (this.speed < 0.0F) {
            VectorMath.scaleSigned(this.speed - this.rearLookAhead, this.sideAxis);
            System.arraycopy(VectorMath.result, 0, this.tempAxis, 0, 3);
            this.slopeDirection[0] = this.tempAxis[0];
            this.slopeDirection[1] = 0.0F;
            this.slopeDirection[2] = this.tempAxis[2];
            VectorMath.add(this.sensorPoints[1], this.slopeDirection);
            System.arraycopy(VectorMath.result, 0, this.sideSamples[0], 0, 3);
            VectorMath.add(this.sensorPoints[2], this.slopeDirection);
            System.arraycopy(VectorMath.result, 0, this.sideSamples[1], 0, 3);

            for(int i = 0; i < this.sideHeights.length; ++i) {
                int row = VectorMath.cellOf(this.sideSamples[i][2]);
                int col = VectorMath.cellOf(this.sideSamples[i][0]);
                this.sideHeights[i] = VectorMath.heightAt(this.sideSamples[i], row, col);
            }

            this.slopeLeftDown = this.sideHeights[0] - this.sensorPoints[1][1] > this.groundHeight + 0.02F;
            this.slopeRightDown = this.sideHeights[1] - this.sensorPoints[2][1] > this.groundHeight + 0.02F;
            if (!this.slopeLeftDown && !this.slopeRightDown) {
                this.slopeAhead = false;
                this.slopeLeftDown = false;
                this.slopeRightDown = false;
                this.slopeLeftUp = false;
                this.slopeRightUp = false;
            } else {
                this.slopeAhead = true;
                // Backing into a rise sets a small forward speed, which moves the kart off it.
                this.speed = 0.002F;
                rumble();
            }
        } else {
            this.slopeAhead = false;
            this.slopeLeftDown = false;
            this.slopeRightDown = false;
            this.slopeLeftUp = false;
            this.slopeRightUp = false;
        }

        return this.slopeAhead;
    }

    private static void rumble() {
        SoundManager.playEffect(20);
    }

    /**
     * Measures the gap of each wheel point, and of the kartGroup point, above the ground sampled
     * under its predicted position. A wheel counts as clear of the ground at groundHeight + 0.001
     * or more.
     */
    private void updateWheelOffsets() {
        this.distLeft = this.sensorPoints[0][1] - this.rayHeights[0];
        this.distRight = this.sensorPoints[1][1] - this.rayHeights[1];
        this.distFrontLeft = this.sensorPoints[2][1] - this.rayHeights[2];
        this.distFrontRight = this.sensorPoints[3][1] - this.rayHeights[3];
        float centerGap = this.sensorPoints[4][1] - this.rayHeights[4];
        this.hasLeftGround = this.distLeft >= this.groundHeight + 0.001F;
        this.hasRightGround = this.distRight >= this.groundHeight + 0.001F;
        this.hasFrontGround = this.distFrontLeft >= this.groundHeight + 0.001F;
        this.hasFrontLeftGround = this.distFrontRight >= this.groundHeight + 0.001F;
        this.steepSlope = centerGap < 1.0E-4F || centerGap > 0.05D;
    }

    /**
     * When wheel 1 or 2 dips below clearance, the deficit lifts the kart: with groundHeight 0.02
     * and minRightHeight 0.015, rise is 0.005 and heightVelocity gains that much, unless a wheel
     * is sunk. Any deficit of wheels 0 or 3 beyond that lift becomes tilt, through
     * MathUtil.angleForRatio of the deficit over forwardDistance.
     */
    private void updateDistance() {
        float rise;
        if ((rise = (this.minRightHeight - this.groundHeight) * -1.0F) > 1.5E-5F && !this.frontSideBlocked && !this.rearBlocked) {
            this.heightVelocity += rise;
        }

        float drop = (this.minLeftHeight - this.groundHeight) * -1.0F;
        if (rise > 1.5E-5F) {
            drop -= rise;
        }

        float angle;
        if (drop > 1.5E-5F) {
            angle = drop / this.forwardDistance;
            angle = MathUtil.angleForRatio(angle);
            if (angle > 0.0F) {
                this.tilt += angle;
            }
        }

    }

    /**
     * Settles tilt and height while a wheel pair is clear of the ground, with steps that shrink as
     * the pair's lowest gap shrinks, tested largest first. The first limit, 2 × forwardDistance ×
     * sin(wheelSpan / 2) above clearance, is how far a point at forwardDistance moves when turned
     * by wheelSpan degrees: wheelSpan 10 and forwardDistance 0.1 give about 0.017. Wheels 0 and 3
     * tilt one way; wheels 1 and 2 tilt the other way and also lower the kart.
     */
    private void updateSpeedFromSlope() {
        if (!this.noBackSupport) {
            if (this.minLeftHeight > this.groundHeight + 0.001F + Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.forwardDistance * 2.0D) {
                this.tilt -= this.wheelSpan;
            } else if (this.minLeftHeight > this.leftThreshold) {
                this.tilt -= 3.0F;
            } else if (this.minLeftHeight > this.rightThreshold) {
                --this.tilt;
            } else {
                this.tilt -= 0.5F;
            }
        }

        if (!this.noFrontSupport) {
            if (this.minRightHeight > this.groundHeight + 0.001F + Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.forwardDistance * 2.0D) {
                this.tilt += this.wheelSpan;
                this.heightVelocity = (float)(this.heightVelocity - Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.forwardDistance * 2.0D);
            } else if (this.minRightHeight > this.leftThreshold) {
                this.tilt += 3.0F;
                this.heightVelocity -= this.outerOffset;
            } else if (this.minRightHeight > this.rightThreshold) {
                ++this.tilt;
                this.heightVelocity -= this.innerOffset;
            } else {
                this.tilt += 0.125F;
                this.heightVelocity -= this.outerMargin;
            }
        }

    }

    /**
     * Same settling for pitch over the side pairs: wheels 0 and 1 raise pitch, and wheels 2 and 3
     * lower it. sideDistance is the lever arm and leftEdge and rightEdge are the middle limits;
     * every case also lowers the kart.
     */
    private void updateHeight() {
        if (!this.noLeftSupport) {
            if (this.minDiagHeight > this.groundHeight + 0.001F + Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.sideDistance * 2.0D) {
                this.pitch += this.wheelSpan;
                this.heightVelocity = (float)(this.heightVelocity - Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.sideDistance);
            } else if (this.minDiagHeight > this.leftEdge) {
                this.pitch += 3.0F;
                this.heightVelocity -= this.halfLeftWidth;
            } else if (this.minDiagHeight > this.rightEdge) {
                ++this.pitch;
                this.heightVelocity -= this.halfRightWidth;
            } else {
                this.pitch += 0.5F;
                this.heightVelocity -= this.halfBackWidth;
            }

            // For the player, a steep center reading also pushes the kart 0.02 along the wheel 1
            // to 2 line; the opposite pair below pushes the other way.
            if (this.steepSlope && this.racerIndex == 0) {
                this.updateAxis(1, 2, 3);
                VectorMath.normalize(this.forwardAxis);
                System.arraycopy(VectorMath.result, 0, this.offsetAxis, 0, 3);
                VectorMath.scaleSigned(0.02F, this.offsetAxis);
                System.arraycopy(VectorMath.result, 0, this.deltaDisplacement, 0, 3);
                this.displacement[0] += this.deltaDisplacement[0];
                this.displacement[2] += this.deltaDisplacement[2];
            }
        }

        if (!this.noRightSupport) {
            if (this.minDiagHeight2 > this.groundHeight + 0.001F + Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.sideDistance * 2.0D) {
                this.pitch -= this.wheelSpan;
                this.heightVelocity = (float)(this.heightVelocity - Math.sin(Math.toRadians(this.wheelSpan / 2.0F)) * this.sideDistance);
            } else if (this.minDiagHeight2 > this.leftEdge) {
                this.pitch -= 3.0F;
                this.heightVelocity -= this.halfLeftWidth;
            } else if (this.minDiagHeight2 > this.rightEdge) {
                --this.pitch;
                this.heightVelocity -= this.halfRightWidth;
            } else {
                this.pitch -= 0.5F;
                this.heightVelocity -= this.halfBackWidth;
            }

            if (this.steepSlope && this.racerIndex == 0) {
                this.updateAxis(2, 1, 3);
                VectorMath.normalize(this.forwardAxis);
                System.arraycopy(VectorMath.result, 0, this.offsetAxis, 0, 3);
                VectorMath.scaleSigned(0.02F, this.offsetAxis);
                System.arraycopy(VectorMath.result, 0, this.deltaDisplacement, 0, 3);
                this.displacement[0] += this.deltaDisplacement[0];
                this.displacement[2] += this.deltaDisplacement[2];
            }
        }

    }

    /**
     * Player only. For each racer from index 1 below GameCanvas.liveCount, a body-sphere test
     * comes first. Then the player's body, left sensor and right sensor are tried in turn against
     * the other kart's three contact points; the first contact applies the collision, sets the
     * player's speed to a small signed value and returns, so one contact counts per frame.
     * collided stays set while contact persists, so applyCollision deals damage only on the first
     * frame.
     */
    private void checkCollisions() {
        for(int i = 1; i < GameCanvas.liveCount; ++i) {
            Racer other = (Racer)MathUtil.racers.elementAt(i);
            if (VectorMath.withinDistance(this.bodyRadius, other.bodyRadius, this.sensorPoints[5], other.sensorPoints[5])) {
                // The other kart's update reads only points 0 to 5, so its side sensors are read
                // here before they are tested.
                other.storeNodeMatrix(other.leftSensor, 6);
                other.storeNodeMatrix(other.rightSensor, 7);
                int side;
                if ((side = findContactSide(this.frontRadius, this.sensorPoints[5], other)) > 0) {
                    this.applyCollision(2, side, other);
                    if (this.speed >= 0.0F) {
                        this.speed = 0.001F;
                        this.verticalSpeed = 0.0F;
                    } else {
                        this.speed = -0.001F;
                        this.verticalSpeed = 0.0F;
                    }

                    this.collided = true;
                    return;
                }

                this.storeNodeMatrix(this.leftSensor, 6);
                if ((side = findContactSide(this.leftRadius, this.sensorPoints[6], other)) > 0) {
                    this.applyCollision(1, side, other);
                    this.speed = -0.001F;
                    this.verticalSpeed = 0.0F;
                    this.collided = true;
                    return;
                }

                this.storeNodeMatrix(this.rightSensor, 7);
                if ((side = findContactSide(this.rightRadius, this.sensorPoints[7], other)) > 0) {
                    this.applyCollision(3, side, other);
                    this.speed = 0.001F;
                    this.verticalSpeed = 0.0F;
                    this.collided = true;
                    return;
                }
            }
        }

        this.collided = false;
    }

    /**
     * Returns which of the other kart's points is within reach of the given point: 2 for the body,
     * 1 for the left sensor, 3 for the right sensor, tested in that order, or 0 for none.
     */
    private static int findContactSide(float radius, float[] point, Racer other) {
        if (VectorMath.withinDistance(radius, other.frontRadius, point, other.sensorPoints[5])) {
            return 2;
        } else if (VectorMath.withinDistance(radius, other.leftRadius, point, other.sensorPoints[6])) {
            return 1;
        } else {
            return VectorMath.withinDistance(radius, other.rightRadius, point, other.sensorPoints[7]) ? 3 : 0;
        }
    }

    /**
     * On the first contact frame, each kart loses health scaled by the sum of both speeds and the
     * other kart's weight: speeds 0.05 and 0.03 with weight 5 give (int)(0.08 × 3.3 × 5) = 1.
     * Speeds of opposite sign cancel in the sum. The other racer then snapshots its cells while
     * moving. A contact on its left sensor while it drives forward, or on its right sensor while
     * it reverses, makes it flip direction and re-plan as moveToCell does.
     */
    private void applyCollision(int side1, int side2, Racer other) {
        if (!this.collided) {
            int ownWeight = MathUtil.weightOf(this.vehicle);
            int otherWeight = MathUtil.weightOf(other.vehicle);
            int ownDamage = (int)(Math.abs(this.speed + other.speed) * 3.3F * otherWeight);
            int otherDamage = (int)(Math.abs(this.speed + other.speed) * 3.3F * ownWeight);
            this.health -= ownDamage;
            other.health -= otherDamage;
            if (other.health < 0) {
                MathUtil.score += 100;
            }

            SoundManager.playEffect(ownDamage);
            switch(side1) {
            case 1:
                System.arraycopy(this.sensorPoints[6], 0, this.trailPoint, 0, 3);
                this.collisionRadius = this.leftRadius;
                break;
            case 2:
                System.arraycopy(this.sensorPoints[5], 0, this.trailPoint, 0, 3);
                this.collisionRadius = this.frontRadius;
                break;
            case 3:
                System.arraycopy(this.sensorPoints[7], 0, this.trailPoint, 0, 3);
                this.collisionRadius = this.rightRadius;
            }

            switch(side2) {
            case 1:
                System.arraycopy(other.sensorPoints[6], 0, this.targetPoint, 0, 3);
                break;
            case 2:
                System.arraycopy(other.sensorPoints[5], 0, this.targetPoint, 0, 3);
                break;
            case 3:
                System.arraycopy(other.sensorPoints[7], 0, this.targetPoint, 0, 3);
            }

            MathUtil.moveTowards(this.trailPoint, this.targetPoint, this.collisionRadius, 4);
        }

        if (other.speed != 0.0F) {
            System.arraycopy(other.goalCell, 0, other.savedGoalCell, 0, 2);
            System.arraycopy(other.lastSafeCell, 0, other.prevSafeCell, 0, 2);
            System.arraycopy(other.previousCell, 0, other.savedPreviousCell, 0, 2);
            other.lastSpeed = other.speed;
        }

        // adjacent picks findPath or findPathVia for the other racer's re-plan.
        boolean adjacent = RouteHelper.isAdjacent(other.savedPreviousCell[0], other.savedPreviousCell[1], other.prevSafeCell[0], other.prevSafeCell[1]);
        if (side2 != 2) {
            if (side2 == 1 && other.speed > 0.0F || side2 == 3 && other.speed < 0.0F) {
                if (other.speed > 0.0F) {
                    other.hitLeft = false;
                    other.forward = false;
                    other.reverse = true;
                    other.speed = -1.0E-5F;
                    other.pathCells.removeAllElements();
                    other.pathIndex = 0;
                    boolean found = other.searchPath(true, adjacent);
                    if (found) {
                        System.arraycopy(Grid.foundCell, 0, other.goalCell, 0, 2);
                        System.arraycopy(Grid.foundDir, 0, other.lastSafeCell, 0, 2);
                        other.speed = -1.0E-5F;
                        other.heightVelocity = 0.0F;
                        other.verticalSpeed = 0.0F;
                        other.forward = false;
                        other.reverse = true;
                        other.pathCells.removeAllElements();
                        other.pathIndex = 0;
                        RouteHelper.applyRoute(other);
                        other.steerAngle = RouteHelper.steerFor(other);
                    } else {
                        other.forward = false;
                        other.reverse = false;
                        System.arraycopy(other.savedGoalCell, 0, other.goalCell, 0, 2);
                        System.arraycopy(other.prevSafeCell, 0, other.lastSafeCell, 0, 2);
                        System.arraycopy(other.savedPreviousCell, 0, other.previousCell, 0, 2);
                        other.speed = 0.0F;
                        other.lastSpeed = 1.0E-5F;
                        other.heightVelocity = 0.0F;
                    }
                } else if (other.speed < 0.0F) {
                    other.hitRight = false;
                    other.forward = true;
                    other.reverse = false;
                    other.speed = 1.0E-5F;
                    other.heightVelocity = 0.0F;
                    other.verticalSpeed = 0.0F;
                    other.pathCells.removeAllElements();
                    other.pathIndex = 0;
                    boolean found = other.searchPath(true, adjacent);
                    if (found) {
                        System.arraycopy(Grid.foundCell, 0, other.goalCell, 0, 2);
                        System.arraycopy(Grid.foundDir, 0, other.lastSafeCell, 0, 2);
                        other.speed = 1.0E-5F;
                        other.heightVelocity = 0.0F;
                        other.forward = true;
                        other.reverse = false;
                        other.pathCells.removeAllElements();
                        other.pathIndex = 0;
                        RouteHelper.applyRoute(other);
                        other.steerAngle = RouteHelper.steerFor(other);
                    } else {
                        other.forward = false;
                        other.reverse = false;
                        System.arraycopy(other.savedGoalCell, 0, other.goalCell, 0, 2);
                        System.arraycopy(other.prevSafeCell, 0, other.lastSafeCell, 0, 2);
                        System.arraycopy(other.savedPreviousCell, 0, other.previousCell, 0, 2);
                        other.speed = 0.0F;
                        other.lastSpeed = -1.0E-5F;
                        other.heightVelocity = 0.0F;
                        other.verticalSpeed = 0.0F;
                    }
                }
            }
        }
    }

    /**
     * Applies this frame's accumulators. If the new roll would pass 45 degrees either way, the
     * tilt is dropped, and for the player displacement is replaced by a 0.02 push along sideAxis.
     * Pitch beyond 30 degrees is dropped in the same way, with a push along the wheel 1 to 2 line.
     * Then the kart is translated, and the camera follows the chosen kart.
     */
    public final void updateTransform() {
        for(int i = 3; i < this.heading.length; ++i) {
            this.heading[i] %= 360.0F;
        }

        // For example, roll 40 with tilt 7 gives 47, so tilt becomes 0 and the roll stays at 40.
        float roll = this.heading[2] + this.tilt;
        if (this.tilt != 0.0F) {
            if (roll < -45.0F) {
                this.tilt = 0.0F;
                if (this.racerIndex == 0) {
                    VectorMath.scaleSigned(0.02F, this.sideAxis);
                    System.arraycopy(VectorMath.result, 0, this.displacement, 0, 3);
                }
            }

            if (roll > 45.0F) {
                this.tilt = 0.0F;
                if (this.racerIndex == 0) {
                    VectorMath.scaleSigned(-0.02F, this.sideAxis);
                    System.arraycopy(VectorMath.result, 0, this.displacement, 0, 3);
                }
            }
        }

        if (this.racerIndex == 0 && this.steepSlope && !this.airborne) {
            this.heightVelocity += 0.001F;
        }

        // A roll change rebuilds the orientation from heading: yaw about Y, then roll about Z,
        // then pitch about X. Later pitch changes are post-multiplied, which keeps that order.
        if (this.tilt != 0.0F) {
            this.heading[2] += this.tilt;
            this.kartGroup.setOrientation(this.heading[1], 0.0F, 1.0F, 0.0F);
            this.kartGroup.postRotate(this.heading[2], 0.0F, 0.0F, 1.0F);
            this.kartGroup.postRotate(this.heading[0], 1.0F, 0.0F, 0.0F);
        }

        if (this.pitch != 0.0F) {
            if (this.heading[0] + this.pitch < -30.0F) {
                this.pitch = 0.0F;
                if (this.racerIndex == 0) {
                    this.updateAxis(2, 1, 3);
                    VectorMath.normalize(this.forwardAxis);
                    System.arraycopy(VectorMath.result, 0, this.offsetAxis, 0, 3);
                    VectorMath.scaleSigned(0.02F, this.offsetAxis);
                    System.arraycopy(VectorMath.result, 0, this.deltaDisplacement, 0, 3);
                    this.displacement[0] += this.deltaDisplacement[0];
                    this.displacement[2] += this.deltaDisplacement[2];
                }
            }

            if (this.heading[0] + this.pitch > 30.0F) {
                this.pitch = 0.0F;
                if (this.racerIndex == 0) {
                    this.updateAxis(1, 2, 3);
                    VectorMath.normalize(this.forwardAxis);
                    System.arraycopy(VectorMath.result, 0, this.offsetAxis, 0, 3);
                    VectorMath.scaleSigned(0.02F, this.offsetAxis);
                    System.arraycopy(VectorMath.result, 0, this.deltaDisplacement, 0, 3);
                    this.displacement[0] += this.deltaDisplacement[0];
                    this.displacement[2] += this.deltaDisplacement[2];
                }
            }

            if (this.pitch != 0.0F) {
                this.kartGroup.postRotate(this.pitch, 1.0F, 0.0F, 0.0F);
                this.heading[0] += this.pitch;
            }
        }

        try {
            // One translation a frame moves the whole kart: X and Z from displacement, Y from
            // heightVelocity.
            this.kartGroup.translate(this.displacement[0], this.heightVelocity, this.displacement[2]);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Follows the player (racerIndex 0) while racing, and the first computer racer behind the
        // menus.
        if ((!MenuScreens.racing ? 1 : 0) == this.racerIndex) {
            if (renderingEnabled) {
                // The chase camera sits 0.2 behind the kartGroup point along sideAxis and 0.15
                // above it. Reversing faster than a tenth of maxSpeed moves it further back: with
                // maxSpeed 0.1 and speed -0.05, the distance is 0.2 - (-0.04 / 0.1) × 0.1 = 0.24.
                if (this.speed >= this.maxSpeed * -0.1F) {
                    camera.setTranslation(this.sensorPoints[4][0] - this.sideAxis[0] * 0.2F, this.sensorPoints[4][1] + 0.15F, this.sensorPoints[4][2] - this.sideAxis[2] * 0.2F);
                } else {
                    camera.setTranslation(this.sensorPoints[4][0] - this.sideAxis[0] * (0.2F - (this.speed + this.maxSpeed * 0.1F) / this.maxSpeed * 0.1F), this.sensorPoints[4][1] + 0.15F, this.sensorPoints[4][2] - this.sideAxis[2] * (0.2F - (this.speed + this.maxSpeed * 0.1F) / this.maxSpeed * 0.1F));
                }

                camera.setOrientation(-20.0F, 1.0F, 0.0F, 0.0F);
                // The -90 cancels heading[1]'s start value of 90, so a kart at its start yaw
                // leaves the camera yaw at 0, with the -20 degree tilt about X pointing the view
                // downward.
                camera.preRotate(this.heading[1] - 90.0F, 0.0F, 1.0F, 0.0F);
            } else {
                // With the kart hidden, the camera sits 0.02 along sideAxis from the kartGroup
                // point and copies the kart's own orientation, turned -90 about Y.
                camera.setTranslation(this.sensorPoints[4][0] + this.sideAxis[0] * 0.02F, this.sensorPoints[4][1] + 0.05F, this.sensorPoints[4][2] + this.sideAxis[2] * 0.02F);
                this.kartGroup.getOrientation(orientation);
                camera.setOrientation(orientation[0], orientation[1], orientation[2], orientation[3]);
                camera.postRotate(-90.0F, 0.0F, 1.0F, 0.0F);
            }
        }

        if (this.vehicle == 1) {
            this.spinWheels();
        }

    }

    /**
     * Rolls each wheel by -400 degrees per unit of speed each frame: speed 0.05 turns them -20
     * degrees about Z.
     */
    private void spinWheels() {
        float angle = this.speed * -400.0F;
        this.wheelFrontLeft.preRotate(angle, 0.0F, 0.0F, 1.0F);
        this.wheelFrontRight.preRotate(angle, 0.0F, 0.0F, 1.0F);
        this.wheelRearLeft.preRotate(angle, 0.0F, 0.0F, 1.0F);
        this.wheelRearRight.preRotate(angle, 0.0F, 0.0F, 1.0F);
    }

    /**
     * Runs one simulation frame, whose results updateTransform applies afterwards. lapFrame wraps
     * to 0 to 9, and computer racers step it once a frame, so each re-plans on frames 4 and 9 and
     * may fire on frame 8, offset by its startLap value. The accumulators are cleared first
     * because every later step adds to them.
     */
    public final void update() {
        this.lapFrame %= 10;
        this.tilt = 0.0F;
        this.pitch = 0.0F;
        this.heightVelocity = 0.0F;
        this.displacement[0] = 0.0F;
        this.displacement[2] = 0.0F;
        this.deltaDisplacement[0] = 0.0F;
        this.deltaDisplacement[2] = 0.0F;
        // The player takes key input only when racing is set.
        if (this.racerIndex == 0 && MenuScreens.racing) {
            this.handleInput();
        }

        if (this.forward) {
            this.accelerate();
        }

        if (this.reverse) {
            this.decelerate();
        }

        this.applyHeading();
        // Positions are read after the turn so the axes built below include it.
        this.updateWheelNodes();
        if (this.racerIndex == 0) {
            this.checkCollisions();
        }

        // upAxis gives the travel direction and leftAxis its reverse; both must be set before
        // computeWheelPaths.
        this.updateAxis(0, 1, 1);
        this.updateAxis(1, 0, 2);
        this.computeWheelPaths();
        this.computeRayHeights();
        if (this.racerIndex != 0) {
            // computer racers re-plan their steering on two frames out of ten
            if (this.lapFrame == 9 || this.lapFrame == 4) {
                // A stopped racer restarts on a planning frame in the direction whose sign
                // lastSpeed keeps, provided the matching hit flag is set, with a forced re-plan
                // from its current cell.
                if (this.speed == 0.0F) {
                    this.pathCells.removeAllElements();
                    this.pathIndex = 0;
                    if (this.lastSpeed > 0.0F && this.hitLeft) {
                        this.speed = 1.0E-5F;
                        this.forward = true;
                        this.reverse = false;
                        this.moveToCell(this.currentCell[0], this.currentCell[1], true);
                    } else if (this.lastSpeed < 0.0F && this.hitRight) {
                        this.speed = -1.0E-5F;
                        this.forward = false;
                        this.reverse = true;
                        this.moveToCell(this.currentCell[0], this.currentCell[1], true);
                    }
                }

                if (Math.abs(this.speed) > 0.0F) {
                    int steer = RouteHelper.steerFor(this);
                    // A steer above 34 stops the racer, keeping the sign of its motion in
                    // lastSpeed for the restart check.
                    if (steer > 34) {
                        if (this.speed > 0.0F) {
                            this.speed = 0.0F;
                            this.lastSpeed = 1.0E-5F;
                        } else {
                            this.speed = 0.0F;
                            this.lastSpeed = -1.0E-5F;
                        }
                    } else {
                        this.steerAngle = steer;
                    }
                }
            }

            // isAimedAtRival comes first in the condition, so rivalAhead and rivalBehind refresh
            // on frame 8 even when the racer cannot fire. canReachTarget runs last and also sets
            // steps for the hit roll.
            if (this.lapFrame == 8 && this.isAimedAtRival() && this.ready && this.canUseItem && this.heldItem >= 0 && this.canReachTarget()) {
                this.fireItem();
            }

            // The player's lapFrame is not advanced here, so it stays 0 after reset.
            ++this.lapFrame;
        }

        // Gaps are measured before the player's slope and wall checks, and the flags are derived
        // after them.
        this.updateWheelOffsets();
        if (this.racerIndex == 0) {
            this.checkSlope();
            this.resolveWallContact();
        }

        this.updateFlags();
        float lowest;
        if (!this.airborne) {
            this.computeEdges();
            this.updateSpeedFromSlope();
            this.updateDistance();
            this.updateHeight();
        } else {
            // Airborne: with the lower of wheels 0 and 2 above 0.1, the kart falls by last frame's
            // vertical speed plus MathUtil.gravity, so the fall builds up. Between groundHeight +
            // 0.05 and 0.1 it drops 0.05. Closer still it moves straight to clearance: a gap of
            // 0.03 with groundHeight 0.02 moves -0.01.
            if ((lowest = Math.min(this.distLeft, this.distFrontLeft)) > 0.1D) {
                this.heightVelocity = this.verticalSpeed + MathUtil.gravity;
            } else if (lowest < 0.1F && lowest > this.groundHeight + 0.05F) {
                this.heightVelocity = -0.05F;
            } else {
                this.heightVelocity = -(lowest - this.groundHeight);
            }
        }

        // Carried into the next frame's airborne branch.
        this.verticalSpeed = this.heightVelocity;
    }

    /**
     * Converts a node's transform to world space and stores its translation column in
     * sensorPoints[index]; world must already be set.
     */
    private void storeNodeMatrix(Node node, int index) {
        node.getTransformTo(world, this.scratchTransform);
        this.scratchTransform.get(this.matrix);
        this.sensorPoints[index][0] = this.matrix[3];
        this.sensorPoints[index][1] = this.matrix[7];
        this.sensorPoints[index][2] = this.matrix[11];
    }

    /**
     * Adds a twentieth of the target each frame until the speed reaches it, then clears forward so
     * the speed is held. With maxSpeed 0.1 and no boost that is 0.005 a frame, 20 frames from
     * rest. The last step can overshoot the target by less than one step.
     */
    private void accelerate() {
        if (this.boosting) {
            this.speedTarget = this.maxSpeed + this.maxSpeed * this.boostFactor;
        } else {
            this.speedTarget = this.maxSpeed;
        }

        if (this.speed < this.speedTarget) {
            this.speed += this.speedTarget / 20.0F;
        } else {
            this.forward = false;
        }

    }

    /**
     * The player moving forward brakes by a tenth of the target each frame; once a step passes
     * below 0, speed is clamped to 0 and reverse is cleared, so backing up needs the key again.
     * Otherwise speed falls by a tenth of the target while it is above minus half the target: with
     * target 0.1 it steps by 0.01 to about -0.05, and the next call clears reverse.
     */
    private void decelerate() {
        if (this.boosting) {
            this.speedTarget = this.maxSpeed + this.maxSpeed * this.boostFactor;
        } else {
            this.speedTarget = this.maxSpeed;
        }

        if (this.racerIndex == 0 && this.speed > 0.0F) {
            this.speed -= this.speedTarget / 10.0F;
            if (this.speed < 0.0F) {
                this.speed = 0.0F;
                this.reverse = false;
                return;
            }
        } else {
            if (this.speed > -(this.speedTarget / 2.0F)) {
                this.speed -= this.speedTarget / 10.0F;
                return;
            }

            this.reverse = false;
        }

    }

    /**
     * Damage by hit kind, with some kinds also cutting speed. A strong hit adds half. armoured
     * halves it. For the player, difficulty 0 keeps about a third and difficulty 2 adds a third,
     * using integer steps. For example, 40 becomes 40 - 26 = 14 on easy and 53 on hard.
     */
    public final void hit(int kind, boolean strong) {
        int damage = 0;
        switch(kind) {
        case 33:
            damage = 40;
            this.speed += this.speed / -4.0F;
            break;
        case 34:
            damage = 10;
            break;
        case 35:
            damage = 40;
            this.speed += this.speed / -3.0F;
            break;
        case 36:
            damage = 20;
            break;
        case 37:
            damage = 30;
            this.speed += this.speed / -4.0F;
            break;
        case 39:
            damage = 6;
            break;
        default:
            break;
        }

        // For computer racers, a slowed kart gets its forward or reverse flag back, so accelerate
        // or decelerate bring it up to speed again.
        if ((!this.forward || !this.reverse) && this.racerIndex != 0) {
            if (this.speed > 0.0F) {
                this.forward = true;
            }

            if (this.speed < 0.0F) {
                this.reverse = true;
            }
        }

        if (strong) {
            damage += damage / 2;
        }

        if (this.armoured) {
            damage /= 2;
        }

        if (this.racerIndex == 0) {
            switch(MathUtil.difficulty) {
            case 0:
                damage -= damage / 3 * 2;
                break;
            case 2:
                damage += damage / 3;
                break;
            default:
                break;
            }

            SoundManager.playEffect(damage);
        }

        this.health -= damage;
    }

    /**
     * Values 5-10 are carried items, each with a platform node attached to the kart. Values 11-13
     * give 3 ammo. Values 14-18 are pickups for health, armour, strong hits or boost. Values
     * 19-21 are harmful effects. Any other value is ignored.
     */
    public final void pickUpItem(int heldItem) {
        if (heldItem >= 5 && heldItem <= 10) {
            // Swapping items detaches the old node and frees its slot in ShipPlacer.firstGroupFree
            // before the new node is attached.
            if (this.heldItem > 0) {
                this.kartGroup.removeChild(SceneLoader.platformNodes[this.heldItem - 5]);
                ShipPlacer.firstGroupFree[this.heldItem - 5] = true;
            }

            this.kartGroup.addChild(SceneLoader.platformNodes[heldItem - 5]);
            SceneLoader.platformNodes[heldItem - 5].setUserID(102);
            ShipPlacer.firstGroupFree[heldItem - 5] = false;
            SceneLoader.platformNodes[heldItem - 5].setTranslation(this.startPosition[0], this.startPosition[1], this.startPosition[2]);
            this.heldItem = heldItem;
            this.itemOffset[0] = MathUtil.itemOffsetCoord(this.vehicle, this.heldItem - 5, 0);
            this.itemOffset[1] = MathUtil.itemOffsetCoord(this.vehicle, this.heldItem - 5, 1);
            this.itemOffset[2] = 0.0F;
            this.ready = true;
            switch(heldItem) {
            case 5:
                this.itemUses = MathUtil.itemCount(heldItem - 5);
                break;
            case 6:
                this.itemUses = MathUtil.itemCount(heldItem - 5);
                break;
            case 7:
                this.itemUses = MathUtil.itemCount(heldItem - 5);
                break;
            case 8:
                this.itemUses = MathUtil.itemCount(heldItem - 5);
                break;
            case 9:
                this.itemUses = MathUtil.itemCount(heldItem - 5);
                break;
            default:
                break;
            }

            if (this.racerIndex == 0) {
                MathUtil.score += 10;
                SoundManager.playEffect(20);
            }
        } else if (heldItem >= 11 && heldItem <= 13) {
            // Ammo pickups 11, 12 and 13 set itemType 19, 20 and 21, each with 3 rounds, replacing
            // any rounds left.
            this.itemType = heldItem + 8;
            this.ammo = 3;
            if (this.racerIndex == 0) {
                MathUtil.score += 10;
                SoundManager.playEffect(20);
            }
        } else if (heldItem >= 14 && heldItem <= 18) {
            ShipPlacer.secondGroupFree[heldItem - 14] = false;
            switch(heldItem) {
            case 14:
                // Health pickup: ShipPlacer.timer is set to 30000 past GameCanvas.elapsedTime, and
                // health rises by 100, so 80 of a maximum of 150 becomes 150.
                ShipPlacer.timer = GameCanvas.elapsedTime + 30000L;
                this.health += 100;
                // Health is capped at the vehicle's maximum after the +100.
                this.health = Math.min(MathUtil.maxHealth(this.vehicle), this.health);
                break;
            case 15:
                // Each lasting effect is applied once; a second pickup of the same kind leaves the
                // effect as it is.
                if (!this.armoured) {
                    this.armoured = true;
                    MathUtil.applyEffect(this, this.spawnPosition, 29);
                }
                break;
            case 16:
                if (!this.strongHits) {
                    this.strongHits = true;
                    MathUtil.applyEffect(this, this.spawnPosition, 30);
                }
                break;
            case 17:
                if (!this.boosting) {
                    this.boosting = true;
                    if (this.racerIndex == 0) {
                        this.boostFactor = 0.35F;
                    } else {
                        this.boostFactor = 0.2F;
                    }

                    // accelerate clears forward at the old target, so the flag is set again and
                    // the speed climbs to the boosted one.
                    if (!this.forward || !this.reverse) {
                        if (this.speed > 0.0F) {
                            this.forward = true;
                        }

                        if (this.speed < 0.0F) {
                            this.reverse = true;
                        }
                    }

                    MathUtil.applyEffect(this, this.spawnPosition, 31);
                }
                break;
            default:
                break;
            }

            if (this.racerIndex == 0) {
                MathUtil.score += 10;
                SoundManager.playEffect(20);
            }
        } else if (heldItem >= 19 && heldItem <= 21) {
            switch(heldItem) {
            case 19:
                if (!this.armoured) {
                    this.health -= 40;
                } else {
                    this.health -= 20;
                }

                // Halving the speed and restoring the flags lets a computer racer speed up again;
                // a computer racer pushed below zero health adds 50 to MathUtil.score.
                this.speed /= 2.0F;
                if ((!this.forward || !this.reverse) && this.racerIndex != 0) {
                    if (this.speed > 0.0F) {
                        this.forward = true;
                    }

                    if (this.speed < 0.0F) {
                        this.reverse = true;
                    }
                }

                if (this.health < 0 && this.racerIndex != 0) {
                    MathUtil.score += 50;
                }

                if (this.racerIndex == 0) {
                    SoundManager.playEffect(20);
                }
                break;
            case 20:
                if (!this.invincible) {
                    this.invincible = true;
                    // With boostFactor -1 the target speed becomes 0, so accelerate and decelerate
                    // stop changing the speed and the kart keeps its tiny remaining speed.
                    this.boosting = true;
                    this.boostFactor = -1.0F;
                    if (this.speed > 0.0F) {
                        this.speed = 1.0E-5F;
                    }

                    if (this.speed < 0.0F) {
                        this.speed = -1.0E-5F;
                    }

                    this.health -= 10;
                    MathUtil.applyEffect(this, this.spawnPosition, 28);
                }

                if (this.health < 0 && this.racerIndex != 0) {
                    MathUtil.score += 50;
                }

                if (this.racerIndex == 0) {
                    SoundManager.playEffect(20);
                }
                break;
            case 21:
                // Stops both the player's fire key and the computer's frame-8 shot; reset sets it
                // back.
                this.canUseItem = false;
                MathUtil.applyEffect(this, this.spawnPosition, 40);
                break;
            default:
                break;
            }
        }

    }

    /**
     * Fires the current weapon. The player picks a rival ahead first and falls back to upAxis as
     * the direction if none is close enough; computer racers use the direction set by
     * isAimedAtRival. Each weapon sets ready to false and a deadline for updateCooldown, then the
     * carried item's uses or the default weapon's cooldown count down.
     */
    private void fireItem() {
        boolean hasTarget = true;
        if (this.racerIndex == 0 && !(hasTarget = this.findRivalAhead())) {
            System.arraycopy(this.upAxis, 0, this.moveDirection, 0, 3);
        }

        // Projectiles leave from the carried item's node.
        if (this.heldItem > 0) {
            this.storeSensorPosition(SceneLoader.platformNodes[this.heldItem - 5]);
        }

        switch(this.heldItem) {
        case 0:
            this.ready = false;
            this.lastHitTime = GameCanvas.elapsedTime;
            this.deadline = this.lastHitTime + MathUtil.delay0;
            MathUtil.applyEffect(this, this.targetPosition, 26);
            if (this.racerIndex == 0) {
                if (hasTarget && this.canReachTarget()) {
                    // Hit roll: more steps make a hit less likely, so a target 25 steps away needs
                    // a draw above 10.
                    if (VectorMath.nextRandom(100) > 0.4 * this.steps) {
                        this.rival.hit(39, this.strongHits);
                        MathUtil.moveTowards(this.targetPoint, MathUtil.spawnVector, 0.0F, 27);
                    }
                } else {
                    System.arraycopy(this.upAxis, 0, this.moveDirection, 0, 3);
                    // Without a target, the shot marches 100 steps along the travel direction, and
                    // a blocked march puts the effect at the first blocked sample.
                    if (!this.pathClear()) {
                        MathUtil.moveTowards(this.targetPoint, MathUtil.spawnVector, 0.0F, 27);
                    }
                }
            } else if (VectorMath.nextRandom(100) > 0.4 * this.steps) {
                this.rival.hit(39, this.strongHits);
                MathUtil.moveTowards(this.targetPoint, MathUtil.spawnVector, 0.0F, 27);
            }

            --this.cooldown;
            break;
        case 5:
            this.ready = false;
            this.lastHitTime = GameCanvas.elapsedTime;
            this.deadline = this.lastHitTime + MathUtil.delay5;
            // Whatever MathUtil.applyEffect returns is passed to pickUpItem, which ignores values
            // outside its ranges.
            this.pickUpItem(MathUtil.applyEffect(this, this.itemOffset, 25));
            SceneLoader.coinSprite.launch(this.moveDirection, this.position, this.strongHits, this.racerIndex);
            --this.itemUses;
            break;
        case 6:
            this.ready = false;
            this.lastHitTime = GameCanvas.elapsedTime;
            this.deadline = this.lastHitTime + MathUtil.delay6;
            MathUtil.applyEffect(this, this.itemOffset, 26);
            if (this.racerIndex == 0) {
                if (hasTarget && this.canReachTarget()) {
                    if (VectorMath.nextRandom(100) > 0.4 * this.steps) {
                        this.rival.hit(34, this.strongHits);
                        MathUtil.moveTowards(this.targetPoint, MathUtil.dropVector, 0.0F, 41);
                    }
                } else {
                    System.arraycopy(this.upAxis, 0, this.moveDirection, 0, 3);
                    if (!this.pathClear()) {
                        MathUtil.moveTowards(this.targetPoint, MathUtil.dropVector, 0.0F, 41);
                    }
                }
            } else if (VectorMath.nextRandom(100) > 0.4 * this.steps) {
                this.rival.hit(34, this.strongHits);
                MathUtil.moveTowards(this.targetPoint, MathUtil.dropVector, 0.0F, 41);
            }

            --this.itemUses;
            break;
        case 7:
            this.ready = false;
            this.lastHitTime = GameCanvas.elapsedTime;
            this.deadline = this.lastHitTime + MathUtil.delay7;
            this.pickUpItem(MathUtil.applyEffect(this, this.itemOffset, 27));
            // The satellite gets the rival as its target only when the shot had a reachable
            // target; otherwise it is given null.
            if (this.racerIndex != 0 || hasTarget && this.canReachTarget()) {
                SceneLoader.satellite.launch(this.moveDirection, this.position, this.strongHits, this.racerIndex, this.rival);
            } else {
                SceneLoader.satellite.launch(this.moveDirection, this.position, this.strongHits, this.racerIndex, null);
            }

            // The projectile takes the kart's orientation, built in the same yaw, roll, pitch
            // order as updateTransform.
            SceneLoader.satellite.node.setOrientation(this.heading[1], 0.0F, 1.0F, 0.0F);
            SceneLoader.satellite.node.postRotate(this.heading[2], 0.0F, 0.0F, 1.0F);
            SceneLoader.satellite.node.postRotate(this.heading[0], 1.0F, 0.0F, 0.0F);
            --this.itemUses;
            break;
        case 8:
            this.ready = false;
            this.lastHitTime = GameCanvas.elapsedTime;
            this.deadline = this.lastHitTime + MathUtil.delay8;
            this.pickUpItem(MathUtil.applyEffect(this, this.itemOffset, 41));
            SceneLoader.gemSprite.launch(this.moveDirection, this.position, this.strongHits, this.racerIndex);
            --this.itemUses;
            break;
        case 9:
            this.ready = false;
            this.lastHitTime = GameCanvas.elapsedTime;
            this.deadline = this.lastHitTime + MathUtil.delay9;
            this.pickUpItem(MathUtil.applyEffect(this, this.itemOffset, 27));
            SceneLoader.rocket.launch(this.moveDirection, this.position, this.strongHits, this.racerIndex);
            SceneLoader.rocket.node.setOrientation(this.heading[1], 0.0F, 1.0F, 0.0F);
            SceneLoader.rocket.node.postRotate(this.heading[2], 0.0F, 0.0F, 1.0F);
            SceneLoader.rocket.node.postRotate(this.heading[0], 1.0F, 0.0F, 0.0F);
            --this.itemUses;
            break;
        default:
            break;
        }

        // A used-up carried item is detached and its slot freed. The kart falls back to the
        // default weapon while cooldown is above 0, otherwise to -1; the default weapon itself
        // turns to -1 once cooldown reaches 0.
        if (this.heldItem != 0) {
            if (this.itemUses != 0) {
                return;
            }

            this.kartGroup.removeChild(SceneLoader.platformNodes[this.heldItem - 5]);
            ShipPlacer.firstGroupFree[this.heldItem - 5] = true;
            if (this.cooldown > 0) {
                this.heldItem = 0;
                return;
            }

            this.heldItem = -1;
        } else if (this.cooldown == 0) {
            this.heldItem = -1;
        }

    }

    /**
     * Aims moveDirection at the rival's body and compares it with upAxis. A cosine above 0.966
     * (within about 15°) counts as aimed. Nearly opposite and closer than 1 can fire ammo
     * backwards at random. The ±0.866 (30°) band sets rivalAhead and rivalBehind, which
     * chooseTargetCell reads.
     */
    private boolean isAimedAtRival() {
        VectorMath.subtract(this.rival.sensorPoints[5], this.sensorPoints[4]);
        System.arraycopy(VectorMath.result, 0, this.moveDirection, 0, 3);
        float cosine;
        if ((cosine = VectorMath.cosBetween(this.upAxis, this.moveDirection)) > 0.966F) {
            this.aimed = true;
        } else {
            if (cosine < -0.98F && VectorMath.length(this.moveDirection) < 1.0F && VectorMath.nextRandom(5) > 3) {
                this.fireAmmo();
            }

            this.aimed = false;
        }

        if (cosine > 0.866D) {
            this.rivalAhead = true;
            this.rivalBehind = false;
        } else if (cosine < -0.866F) {
            this.rivalBehind = true;
            this.rivalAhead = false;
        } else {
            this.rivalAhead = false;
            this.rivalBehind = false;
        }

        return this.aimed;
    }

    /**
     * Marches from the body point toward the target in steps of MathUtil.stepLength and fails at
     * the first sample at or below the ground. steps is the whole number of steps in the distance,
     * so 1.0 with stepLength 0.05 gives 20, and a target nearer than one step counts as reached
     * without any sample.
     */
    private boolean canReachTarget() {
        VectorMath.normalize(this.moveDirection);
        System.arraycopy(VectorMath.result, 0, this.trailPoint, 0, 3);
        VectorMath.scale(MathUtil.stepLength, this.trailPoint);
        System.arraycopy(VectorMath.result, 0, this.trailPoint, 0, 3);
        float distance = VectorMath.length(this.moveDirection);
        this.steps = (int)(distance / MathUtil.stepLength);
        System.arraycopy(this.sensorPoints[5], 0, this.targetPoint, 0, 3);

        for(int i = 1; i <= this.steps; ++i) {
            if (this.sampleBlocked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Marches a fixed 100 steps along the travel direction from the body point, leaving
     * targetPoint at the first blocked sample.
     */
    private boolean pathClear() {
        VectorMath.scale(MathUtil.stepLength, this.sideAxis);
        System.arraycopy(VectorMath.result, 0, this.trailPoint, 0, 3);
        this.steps = 100;
        System.arraycopy(this.sensorPoints[5], 0, this.targetPoint, 0, 3);

        for(int i = 1; i <= this.steps; ++i) {
            if (this.sampleBlocked()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Advances the cursor by one step and reports it blocked when the ground there is at or above
     * it.
     */
    private boolean sampleBlocked() {
        VectorMath.add(this.targetPoint, this.trailPoint);
        System.arraycopy(VectorMath.result, 0, this.targetPoint, 0, 3);
        int row = VectorMath.cellOf(this.targetPoint[2]);
        int col = VectorMath.cellOf(this.targetPoint[0]);
        float ground = VectorMath.heightAt(this.targetPoint, row, col);
        return ground >= this.targetPoint[1];
    }

    /**
     * Among racers from index 1, chooses the one with the largest positive cosine to upAxis,
     * storing it as rival and its offset as moveDirection; with no positive cosine, both keep
     * their old values. aimed needs a cosine above 0.99, within about 8 degrees.
     */
    private boolean findRivalAhead() {
        float best = 0.0F;
        int size = MathUtil.racers.size();

        for(int i = 1; i < size; ++i) {
            Racer other = (Racer)MathUtil.racers.elementAt(i);
            VectorMath.subtract(other.sensorPoints[5], this.sensorPoints[4]);
            System.arraycopy(VectorMath.result, 0, this.trailPoint, 0, 3);
            float cosine;
            if ((cosine = VectorMath.cosBetween(this.upAxis, this.trailPoint)) > best) {
                best = cosine;
                System.arraycopy(this.trailPoint, 0, this.moveDirection, 0, 3);
                this.rival = other;
            }
        }

        this.aimed = best > 0.99F;
        return this.aimed;
    }

    /**
     * Fires one round of itemType from the kartGroup point; an ammo pickup gives three rounds.
     */
    private void fireAmmo() {
        if (this.ammo > 0) {
            MathUtil.moveTowards(this.sensorPoints[4], null, 0.015F, this.itemType);
            --this.ammo;
        }

    }

    /**
     * Called with the current time; ready returns only once now is strictly past deadline.
     */
    public final void updateCooldown(long now) {
        if (!this.ready && now > this.deadline) {
            this.ready = true;
        }

    }

    /**
     * Stores a node's world position in position, the launch point handed to the projectiles.
     */
    private void storeSensorPosition(Node node) {
        node.getTransformTo(world, this.scratchTransform);
        this.scratchTransform.get(this.matrix);
        this.position[0] = this.matrix[3];
        this.position[1] = this.matrix[7];
        this.position[2] = this.matrix[11];
    }
}
