/*
 * Runs the whole game as one full-screen MIDP canvas. Each paint() call does one small step of
 * work and then calls repaint(), so startup loading, scene setup, menus and gameplay all advance
 * as step counters, one step per frame. Startup first shows a warning for three seconds, then
 * loads records, images and 3D resources. It ends by requesting state 16, which builds the scene
 * over several frames and then switches to the pending menu or race state. Menu screens post
 * requests in MenuScreens.state, which paint() turns into MenuScreens.currentState. The key
 * handlers write keyStates, which the per-frame screen code reads.
 */
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Group;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Node;
import javax.microedition.m3g.Object3D;
import javax.microedition.m3g.World;

public final class GameCanvas extends Canvas {
    // Warning shown before the logo and resource loading
    private static final String[] warningLines = {
        "If the application",
        "hangs, shut down",
        "internet browser and",
        "other application, then",
        "restart the game."
    };
    /** Warning screen phase - runs once at startup before resource loading */
    private static boolean splashPending = true;
    /** Warning screen sub-step */
    private static int splashStep = 0;
    /** Camera rotation angle around the vertical axis */
    private static float cameraAngle;
    /** Frame counter - triggers garbage collection every 30 frames */
    private static int paintCounter = 0;
    /** Set once the scene setup has completed at least once */
    private static boolean sceneReady = false;
    /** Music flag saved on hide and restored on show */
    public static boolean savedState = false;
    /** Music setting captured during loading */
    private static boolean musicEnabled;
    /** Timestamp at which the level was started */
    public static long levelStartTime;
    /** Warning screen start time; later the time offset accumulated while paused */
    public static long splashStartTime;
    /** Game time in milliseconds, excluding paused time */
    public static long elapsedTime;
    /** Number of currently active racers in the scene */
    public static int liveCount;
    /** Lighting/background variant chosen at random during scene setup */
    private static int variant;
    /** Scene setup step counter - drives the scene setup state machine */
    private static int setupStep = 0;
    /**
     * Queue of parked (hidden) racers waiting for respawn.
     */
    public static Vector parkedObjects = new Vector(4);
    /** Current level index */
    public static int currentLevel;
    /** Global GameCanvas singleton reference for static access from subsystems */
    public static GameCanvas instance;
    // Grid cell of each racer, stored as [x, z] pairs
    private int[][] slotPositions = new int[6][2];
    /** Canvas width in pixels (176) */
    public static int screenWidth;
    /** Half-width of canvas for center-screen UI positioning (width >> 1) */
    public static int centerX;
    /** Canvas height in pixels (208) */
    public static int screenHeight;
    /** Half-height of canvas for center-screen UI positioning (height >> 1) */
    public static int centerY;
    /** Ratio of current average frame time to previous average */
    private float speedRatio;
    /** 10-frame average frame time in milliseconds */
    private float avgFrameTime = 80.0f;
    /**
     * Frame counter modulo 10 - drives the batched updates done every 10 frames.
     */
    private int frameCounter = 1;
    /** Current frame's timestamp in milliseconds */
    public static long nowMillis;
    /** Time since last frame in milliseconds (capped at 200ms) */
    private long frameTime;
    /** Previous 10-frame average frame time */
    private float prevFrameTime = 80.0f;
    /** Timestamp of the previous frame */
    private long lastFrameMillis;
    /** Accumulated frame times for 10-frame averaging */
    private long accumulatedTime;
    /** Level 3D world scene graph */
    public static World world;
    /** True while the startup loading sequence is running */
    private boolean isLoading;
    /** Input state array, indexed by game key slot */
    public static boolean[] keyStates = new boolean[10];
    /** Current loading step (used in runLoading) */
    private int loadStep;
    /** Loading phase counter - tracks which major loading phase is active */
    private int loadPhase;
    /** Background of the 3D scene */
    public static Background background = null;
    /** Scene camera */
    public static Camera camera = null;
    /** 3D graphics engine instance for scene rendering */
    public static Graphics3D graphics3D = null;
    /** Graphics context of the current paint() call */
    public static Graphics screenGraphics;
    /** FPS timestamp - time of the last FPS update */
    public long fpsTimestamp;
    /** Current calculated FPS rate (frames per second) */
    public int fps;
    /** Frame counter for FPS calculation (reset every second) */
    public int frameCount;

    /**
     * Registers the singleton first so static helpers can reach the canvas. The size is fixed at
     * 176 by 208 rather than queried from the canvas, so centerX is 88 and centerY is 104.
     * loadStep and loadPhase both start at 1, so the first loading step after the warning screen
     * is case 1.
     */
    public GameCanvas() {
        this.fpsTimestamp = System.currentTimeMillis();
        this.fps = 30;
        this.frameCount = 0;
        instance = this;
        this.setFullScreenMode(true);
        screenWidth  = 176;
        screenHeight = 208;
        centerX = screenWidth  >> 1;
        centerY = screenHeight >> 1;
        this.isLoading = true;
        this.loadStep = this.loadPhase = 1;
        MenuScreens.images = new Image[24];
    }

    /**
     * Expects variant to be chosen already (setup step 0), because the clear colour depends on
     * both the level and the variant.
     */
    private static void createBackground() {
        background = new Background();
        background.setColorClearEnable(true);
        background.setColor(MathUtil.backgroundColor(currentLevel, variant));
    }

    /**
     * postRotate tilts the camera 20 degrees down about its own X axis. preRotate then applies the
     * yaw about the world's vertical axis, so the pitch stays local to the camera. The aspect
     * ratio is 176/208, about 0.85, and the depth range is 0.01 to 50. This method does not reset
     * the orientation, so it relies on the camera being fresh from the level file.
     */
    private static void setupCamera(int level, int mode) {
        camera = world.getActiveCamera();
        camera.setPerspective(60.0F,  (float) screenWidth / screenHeight, 0.01F, 50.0F);
        camera.postRotate(-20.0F, 1.0F, 0.0F, 0.0F);
        cameraAngle = SceneLoader.rotationAngle(level, mode) - 90.0F;
        camera.preRotate(cameraAngle, 0.0F, 1.0F, 0.0F);
        world.setActiveCamera(camera);
    }

    /**
     * Runs one scene-setup step per frame while currentState is 16. setupStep is reset to 0 when
     * state 16 is entered. Each call runs the case for the current step and then increments the
     * counter, so steps 0 to 8 take at least nine frames.
     */
    private static void runSetupStep() throws IOException {
        switch (setupStep) {
            case 0:
                // Drawn before the level loads, because the background colour (step 6) and the
                // light selection (step 8) both depend on it.
                variant = VectorMath.nextRandom(2);
                break;
            case 1:
                loadLevel(currentLevel);
                break;
            case 2:
                // On a repeat setup the camera already carries rotations from earlier setups.
                // setOrientation with a zero angle clears them so the pitch and yaw do not pile
                // up. Mode 0 is used when the pending state is 0, and mode 1 otherwise.
                if (sceneReady) {
                    camera = world.getActiveCamera();
                    camera.setOrientation(0.0F, 1.0F, 0.0F, 0.0F);
                    camera.setPerspective(60.0F, (float) screenWidth / screenHeight, 0.01F, 50.0F);
                    camera.postRotate(-20.0F, 1.0F, 0.0F, 0.0F);
                    cameraAngle = SceneLoader.rotationAngle(currentLevel, MenuScreens.pendingResult == 0 ? 0 : 1) - 90.0F;
                    camera.preRotate(cameraAngle, 0.0F, 1.0F, 0.0F);
                } else {
                    setupCamera(currentLevel, MenuScreens.pendingResult == 0 ? 0 : 1);
                }

                Racer.camera = camera;
                break;
            // Steps 3 and 4 have no case, so those two frames only advance setupStep.
            case 5:
                SceneLoader.placeSlots(currentLevel);
                break;
            case 6:
                // A level file may or may not bring its own background. An existing one is reused
                // and recoloured, and a new one is created and attached only when none exists.
                background = world.getBackground();
                if (background == null) {
                    createBackground();
                    world.setBackground(background);
                    background.setColorClearEnable(true);
                } else {
                    background.setColorClearEnable(true);
                    background.setColor(MathUtil.backgroundColor(currentLevel, variant));
                }
                break;
            case 7:
                // Resets every placement table, the item group counters and the score so that
                // nothing carries over from the previous race.
                graphics3D = Graphics3D.getInstance();
                graphics3D.setViewport(0, 0, screenWidth, screenHeight);
                MathUtil.clear(ShipPlacer.freeCells);
                MathUtil.clear(ShipPlacer.slotFree);
                MathUtil.clear(ShipPlacer.firstGroupFree);
                MathUtil.clear(ShipPlacer.secondGroupFree);
                MathUtil.clear(Grid.cellFree);
                ShipPlacer.firstGroupCount = 0;
                ShipPlacer.thirdGroupCount = 0;
                ShipPlacer.secondGroupCount = 0;
                // Zeroing splashStartTime makes elapsedTime equal wall-clock time minus any pause
                // time added from this point on. Respawn times are always relative to elapsedTime,
                // so this absolute base does not matter to them.
                splashStartTime = 0L;
                levelStartTime = nowMillis;
                MathUtil.score = 0;
                Racer.renderingEnabled = true;
                break;
            case 8:
                // The light with user ID 147 is found and hidden after the level lights are set.
                // Setting MenuScreens.state moves paint() away from state 16 on the next frame, so
                // the steps past 8 that fall through to default are not reached in practice.
                updateLights();
                SceneLoader.light = (Light) world.find(147);
                SceneLoader.light.setRenderingEnable(false);
                MenuScreens.state = MenuScreens.pendingResult;
                sceneReady = true;
            default:
                break;
        }

        // Increments after every step, including steps without a case, so setup never stalls on a
        // step number.
        ++setupStep;
    }

    /**
     * The main light (user ID 120) is recoloured for the level and variant. Then, for each of four
     * indices, the lights listed for the current variant are hidden and those listed for the other
     * variant are shown. An ID of 0 means there is no light at that index.
     */
    private static void updateLights() {
        Light mainLight = (Light) world.find(120);
        mainLight.setColor(MathUtil.lightColor(currentLevel, variant));

        for (int index = 0; index < 4; ++index) {
            int lightId;
            Light light;
            if ((lightId = MathUtil.lightId(currentLevel, variant, index)) != 0) {
                light = (Light) world.find(lightId);
                light.setRenderingEnable(false);
            }

            // With variant 0 this enables the lights listed for variant 1, and any other variant
            // enables those listed for variant 0.
            if ((lightId = MathUtil.lightId(currentLevel, variant == 0 ? 1 : 0, index)) != 0) {
                light = (Light) world.find(lightId);
                light.setRenderingEnable(true);
            }
        }
    }

    /**
     * Called once per paint while isLoading is true. Each call does one chunk of work so the
     * screen can repaint between chunks. Any exception is printed and swallowed, and the same step
     * is then retried on the next frame because loadStep is not reset.
     */
    private void runLoading() {
        try {
            // The warning screen is its own four-step machine. Steps 0 to 2 each return after one
            // step. Step 3 falls through so normal loading starts in the same call.
            if (splashPending) {
                switch (splashStep) {
                    case 0:
                        splashStartTime = System.currentTimeMillis();
                        Font font = Font.getFont(32, 0, 8);
                        System.gc();
                        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
                        // The screen is filled white and the text is drawn in black.
                        screenGraphics.setColor(16777215);
                        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
                        screenGraphics.setFont(font);
                        screenGraphics.setColor(0);
                        // Centres the block of lines vertically at 15 pixels per line. For five
                        // lines this is (208 - 75) / 2 = 66, so the lines sit at y = 66, 81, 96,
                        // 111 and 126, each centred horizontally on x = 88.
                        int top = (screenHeight - 15 * warningLines.length) / 2;

                        for (int line = 0; line < warningLines.length; ++line) {
                            screenGraphics.drawString(warningLines[line], centerX - font.stringWidth(warningLines[line]) / 2, top + 15 * line, 0);
                        }

                        ++splashStep;
                        return;
                    case 1:
                        // Keeps the warning up for three seconds, sleeping 50 ms per frame so the
                        // wait does not spin.
                        if (System.currentTimeMillis() < splashStartTime + 3000L) {
                            Thread.sleep(50L);
                            return;
                        }

                        // splashStartTime is reset to 0 because paint() later reuses it as the
                        // accumulated pause offset.
                        splashStartTime = 0L;
                        ++splashStep;
                        return;
                    case 2:
                        try {
                            SoundManager.init();
                            // Large allocation: quits the application if memory is short
                            Image.createImage(375, 375);
                        } catch (Throwable e) {
                            Car.self.destroyApp(true);
                        }

                        ++splashStep;
                        return;
                    case 3:
                        // Releases the sound resources opened in step 2 and collects garbage
                        // before the memory-heavy loading begins.
                        SoundManager.release();
                        System.gc();

                        try {
                            Thread.sleep(50L);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        splashPending = false;
                    default:
                        break;
                }
            }

            // Each numbered step runs once and then sets loadStep to 0. Step 0 then waits and
            // moves to the next phase, so phase N+1 runs only after phase N has finished and its
            // wait has passed.
            switch (loadStep) {
                // Waits until MenuScreens.lastTick has passed. Step 2 sets lastTick three seconds
                // ahead, which keeps the logo on screen for that long before phase 3 runs.
                case 0:
                    nowMillis = System.currentTimeMillis();

                    if (nowMillis > MenuScreens.lastTick) {
                        loadStep = ++loadPhase;
                    }

                    return;
                case 1:
                    SoundManager.setEnabled(false);
                    MenuScreens.loadResources();
                    break;
                // Phases 8 and 24 load nothing, but they still pass through the garbage collection
                // and the wait in step 0.
                case 8:
                case 24:
                    break;
                case 2:
                    // Opens the record store and loads settings and scores before any screen that
                    // shows them. The logo image is drawn once and its reference is dropped at
                    // once, because only the pixels on screen are needed.
                    SlotTable.openStore();
                    SlotTable.loadSettings();
                    SlotTable.loadRecords();
                    SlotTable.decodeScores();
                    SlotTable.updateTables();
                    SlotTable.updateRowTables();
                    MenuScreens.images[11] = Image.createImage("/logo.png");
                    screenGraphics.drawImage(MenuScreens.images[11], 0, 0, 0);
                    nowMillis = System.currentTimeMillis();
                    MenuScreens.lastTick = nowMillis + 3000L;
                    MenuScreens.images[11] = null;
                    break;
                case 3:
                    // Phase 3 repeats every frame until a soft key is pressed. The left soft key
                    // (slot 6) turns music on and adds 3 to defaultGap. Either key then returns to
                    // step 0 without running the shared garbage collection below.
                    MenuScreens.drawTitledScreen((byte)27);
                    if (!keyStates[6] && !keyStates[7]) {
                        return;
                    }

                    if (keyStates[6]) {
                        MenuScreens.defaultGap += 3;
                        MathUtil.musicEnabled = true;
                    }

                    loadStep = 0;
                    return;
                case 4:
                    // Records the music choice made in phase 3. paint() later needs both this and
                    // MathUtil.musicEnabled to be true before it starts menu music.
                    musicEnabled = MathUtil.musicEnabled;
                    MenuScreens.images[11] = Image.createImage("/logo1.png");
                    screenGraphics.drawImage(MenuScreens.images[11], 0, 0, 20);
                    MenuScreens.images[11] = null;
                    break;
                case 5:
                    // The drawText calls that are spread across the phases advance the on-screen
                    // progress text. Their x position grows by 3 pixels at each call, from centerX
                    // + 15 up to centerX + 33.
                    MenuScreens.drawText(0, 62, centerX - 15, screenHeight - 15, 5);
                    MenuScreens.images[11] = Image.createImage("/st.png");
                    break;
                case 6:
                    MenuScreens.images[0] = Image.createImage("/arrows_left.png");
                    break;
                case 7:
                    MenuScreens.images[1] = Image.createImage("/arrows_right.png");
                    break;
                case 9:
                    MenuScreens.drawText(0, 70, centerX + 15, screenHeight - 15, 5);
                    MenuScreens.images[4] = Image.createImage("/standart.png");
                    break;
                case 10:
                    MenuScreens.images[5] = Image.createImage("/zeus.png");
                    break;
                case 11:
                    MenuScreens.images[6] = Image.createImage("/volcano.png");
                    break;
                case 12:
                    MenuScreens.images[7] = Image.createImage("/dart.png");
                    break;
                case 13:
                    MenuScreens.drawText(0, 70, centerX + 18, screenHeight - 15, 5);
                    MenuScreens.images[8] = Image.createImage("/huricane.png");
                    break;
                case 14:
                    MenuScreens.images[9] = Image.createImage("/tomahavk.png");
                    break;
                case 15:
                    MenuScreens.images[10] = Image.createImage("/frame.png");
                    break;
                case 16:
                    MenuScreens.images[12] = Image.createImage("/mine_1.png");
                    break;
                case 17:
                    MenuScreens.drawText(0, 70, centerX + 21, screenHeight - 15, 5);
                    MenuScreens.images[13] = Image.createImage("/mine_2.png");
                    break;
                case 18:
                    MenuScreens.images[14] = Image.createImage("/mine_3.png");
                    break;
                case 19:
                    MenuScreens.images[15] = Image.createImage("/c0.png");
                    break;
                case 20:
                    MenuScreens.images[16] = Image.createImage("/c1.png");
                    break;
                case 21:
                    MenuScreens.drawText(0, 70, centerX + 24, screenHeight - 15, 5);
                    MenuScreens.images[17] = Image.createImage("/c2.png");
                    break;
                case 22:
                    MenuScreens.images[18] = Image.createImage("/c4.png");
                    break;
                case 23:
                    MenuScreens.images[19] = Image.createImage("/circle.png");
                    break;
                case 25:
                    MenuScreens.drawText(0, 70, centerX + 27, screenHeight - 15, 5);
                    break;
                case 26:
                    MenuScreens.images[22] = Image.createImage("/is.png");
                    break;
                case 27:
                    MenuScreens.images[23] = Image.createImage("/microb.png");
                    break;
                case 28:
                    MenuScreens.drawText(0, 70, centerX + 30, screenHeight - 15, 5);
                    // Seeds the shared random generator before any 3D content is built, because
                    // scene setup draws its variant from it.
                    VectorMath.random = new Random(System.currentTimeMillis());
                    SceneLoader.loadSprites();
                    SceneLoader.loadAppearances();
                    MenuScreens.drawText(0, 70, centerX + 33, screenHeight - 15, 5);
                    SceneLoader.loadPlatforms();
                    SceneLoader.loadRocketAndSatellite();
                    SceneLoader.initSlots();
                    SceneLoader.loadLevelWorlds();
                    SceneLoader.createWorld();
                    // Requests scene setup (state 16) for level 0, with the race-or-menu choice
                    // carried in pendingResult. Setup step 8 later copies that into
                    // MenuScreens.state.
                    MenuScreens.pendingResult = 1;
                    MenuScreens.state = 16;
                    currentLevel = 0;
                    break;
                default:
                    // Reached once loadPhase passes 28. Clearing isLoading sends the next paint to
                    // the normal state machine.
                    isLoading = false;
            }

            System.gc();
            loadStep = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateGame() {
        // Caps a single frame at 200 ms so a stall, such as the first frame after loading when
        // lastFrameMillis is still 0, cannot cause one huge movement step.
        if (frameTime > 200L) {
            frameTime = 200L;
        }

        // Sums ten frame times and averages them on the frame where frameCounter is 0. For
        // example, ten frames of 40 ms give a sum of 400 and an average of 40 ms.
        if (frameCounter != 0) {
            accumulatedTime += frameTime;
            ++frameCounter;
        } else {
            prevFrameTime = avgFrameTime;
            avgFrameTime = (float) accumulatedTime / 10.0f;
            // This frame is the first of the next ten.
            accumulatedTime = frameTime;
            ++frameCounter;
        }

        // This check runs before the modulo, so it fires exactly once per ten-frame cycle.
        if (frameCounter == 5) {
            ShipPlacer.placePickups();
        }

        frameCounter %= 10;
        boolean playerCollided = false;
        // On the frame after each new average, speeds are rescaled. An average of 40 ms gives
        // speedScale 0.5 and tiltFactor -0.005. Against a previous average of 80 ms, speedRatio is
        // 0.5, which halves each racer's current speed so that distance per second stays steady.
        if (frameCounter == 1) {
            MathUtil.speedScale = avgFrameTime / 80.0F;
            MathUtil.tiltFactor = MathUtil.speedScale * -0.01F;
            speedRatio = avgFrameTime / prevFrameTime;
        }

        // liveCount is kept in step with the list by hand below, because racers are removed during
        // the loop.
        liveCount = MathUtil.racers.size();
        Racer racer;
        // In the career, a race with fewer than two racers left is over; index 0 is taken as
        // the survivor. It gets a 400-point bonus when above 90% of its maximum health, then the
        // total is doubled or tripled by difficulty.
        if (MenuScreens.racing && !MathUtil.freePlay && liveCount < 2) {
            MenuScreens.state = 15;
            MathUtil.won = true;
            racer = (Racer) MathUtil.racers.elementAt(0);
            if (racer.health * 100 / MathUtil.maxHealth(racer.vehicle) > 90) {
                MathUtil.score += 400;
            }

            switch (MathUtil.difficulty) {
                case 1:
                    MathUtil.score *= 2;
                    break;
                case 2:
                    MathUtil.score *= 3;
            }

            MathUtil.racers.removeElementAt(0);
            --liveCount;
            SlotTable.claimSlot(MenuScreens.selectedIndex);
        }

        // playerCollided starts false on every frame. Racers listed before the player (racerIndex
        // 0) therefore always get both hit flags set, and racers after it get them only when the
        // player has not collided.
        for (int index = 0; index < liveCount; index++) {
            racer = (Racer) MathUtil.racers.elementAt(index);
            if (racer.racerIndex == 0) {
                playerCollided = racer.collided;
            } else if (!playerCollided) {
                racer.hitRight = true;
                racer.hitLeft  = true;
            }

            // A racer below zero health is retired: its appearance changes, its grid cell is
            // marked in Grid.cellFree, and any held item is detached and its slot freed. Since
            // retireRacer removes it from racers, the index is not stepped back here, and the
            // racer that moves into this slot is skipped for this frame.
            if (MenuScreens.racing && racer.health < 0) {
                MathUtil.moveTowards(racer.sensorPoints[5], MathUtil.offsetX, 0.0F, 43);
                MathUtil.moveTowards(racer.sensorPoints[5], MathUtil.offsetZ, 0.0F, 23);
                ((Mesh)racer.wheelFrontLeft).setAppearance(0, SceneLoader.appearances[8]);
                ((Mesh)racer.wheelFrontRight).setAppearance(0, SceneLoader.appearances[8]);
                ((Mesh)racer.wheelRearLeft).setAppearance(0, SceneLoader.appearances[8]);
                ((Mesh)racer.wheelRearRight).setAppearance(0, SceneLoader.appearances[8]);
                ((Mesh)racer.bodyNode).setAppearance(0, SceneLoader.appearances[8]);
                // Frees the dead racer's grid cell so placement code can use it again.
                Grid.cellFree[racer.currentCell[0]][racer.currentCell[1]] = true;
                // heldItem values above 0 index platformNodes and firstGroupFree from 5, so an
                // item of 5 maps to entry 0.
                if (racer.heldItem > 0) {
                    racer.kartGroup.removeChild(SceneLoader.platformNodes[racer.heldItem - 5]);
                    ShipPlacer.firstGroupFree[racer.heldItem - 5] = true;
                }

                Node marker;
                // Removes the marker child (user ID 101) from the kart so it does not stay
                // attached to the retired node.
                if ((marker = (Node)racer.kartGroup.find(101)) != null) {
                    racer.kartGroup.removeChild(marker);
                }

                // isFirst refers to the position in the list, not to racerIndex. Retiring any
                // racer other than the one at index 0 adds 50 points.
                boolean isFirst = index == 0;
                retireRacer(racer, isFirst);
                --liveCount;
                if (!isFirst) {
                    MathUtil.score += 50;
                }
            } else {
                // Applies the new speedScale once per ten frames. For example, a scale of 0.5
                // gives wheelSpan 2.5 and half the vehicle's top speed.
                if (frameCounter == 1) {
                    racer.maxSpeed = MathUtil.speedScale * MathUtil.topSpeed(racer.vehicle);
                    racer.wheelSpan = MathUtil.speedScale * 5.0F;
                    racer.speed = speedRatio * racer.speed;
                }

                // Saves each live racer's grid cell by list index. The table has six rows, so the
                // list must hold at most six racers.
                System.arraycopy(racer.currentCell, 0, slotPositions[index], 0, 2);
                // The cooldown is updated before movement, and the transform last, so the scene
                // node shows this frame's position.
                racer.updateCooldown(elapsedTime);
                racer.update();
                racer.updateTransform();
            }
        }

        int obstacleCount = MathUtil.obstacles.size();

        // An obstacle whose update returns true is dropped. The count is lowered so the loop stays
        // within the shrunken Vector.
        for (int index = 0; index < obstacleCount; index++) {
            if (((Obstacle) MathUtil.obstacles.elementAt(index)).update(elapsedTime)) {
                MathUtil.obstacles.removeElementAt(index);
                --obstacleCount;
            }
        }

        int walkerCount = MathUtil.walkers.size();

        // A walker whose advance returns true is removed. Otherwise its node is moved to the new
        // position.
        for (int index = 0; index < walkerCount; index++) {
            Walker walker = (Walker) MathUtil.walkers.elementAt(index);
            if (walker.advance()) {
                MathUtil.walkers.removeElementAt(index);
                --walkerCount;
            } else {
                walker.moveNode();
            }
        }

        Racer parked;
        // In free play, the oldest parked racer respawns after its 10000 ms wait: its node and
        // slot are freed and one new racer is loaded.
        if (MenuScreens.racing && MathUtil.freePlay
                && !parkedObjects.isEmpty()
                && (parked = (Racer) parkedObjects.elementAt(0)).respawnTime < elapsedTime) {
            // The parked kart's node is taken out of the world, and its vehicle slot is freed
            // before a replacement is placed, so placeSlot can reuse that slot.
            world.removeChild(parked.kartGroup);
            parkedObjects.removeElement(parked);
            SceneLoader.slotFree[parked.vehicle] = true;
            System.gc();

            try {
                // On a load failure the racer stays removed and liveCount is not raised.
                SceneLoader.placeSlot(currentLevel, 1, false);
                ++liveCount;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a dead racer out of play. The first racer ends the race (state 15), with its score
     * scaled and saved in free play. In free play other racers are queued in parkedObjects for a
     * respawn 10 s later; in the career they are simply removed.
     */
    private static void retireRacer(Racer racer, boolean isFirst) {
        if (!MathUtil.freePlay) {
            if (!isFirst) {
                MathUtil.racers.removeElement(racer);
            } else {
                MathUtil.racers.removeElement(racer);
                MenuScreens.state = 15;
                MathUtil.won = false;
                // The player's kart may have been hidden. Re-enabling it keeps it visible on the
                // race-end screen.
                if (!Racer.renderingEnabled) {
                    Racer.renderingEnabled = true;
                    racer.kartGroup.setRenderingEnable(true);
                }
            }
        } else if (isFirst) {
            MathUtil.racers.removeElement(racer);
            MenuScreens.state = 15;
            MathUtil.won = false;
            switch (MathUtil.difficulty) {
                case 1:
                    MathUtil.score *= 2;
                    break;
                case 2:
                    MathUtil.score *= 3;
            }

            // In free play the final score, after the difficulty multiplier, is written to the
            // table for the selected entry.
            SlotTable.updateScore(MenuScreens.selectedIndex);
            if (!Racer.renderingEnabled) {
                Racer.renderingEnabled = true;
                racer.kartGroup.setRenderingEnable(true);
            }
        } else {
            // The racer is parked before it leaves the racer list. Its respawn time is measured on
            // the pause-adjusted elapsedTime clock.
            parkedObjects.addElement(racer);
            MathUtil.racers.removeElement(racer);
            racer.respawnTime = elapsedTime + 10000L;
        }
    }

    /**
     * Prints the message, the exception and its stack trace, and lets the caller carry on.
     */
    private static void logException(Exception e) {
        System.out.println(e.getMessage());
        System.out.println(e);
        e.printStackTrace();
    }

    /**
     * Maps raw key codes and game actions onto keyStates. Soft keys (-6 and -7) and key 1 return
     * early; keys 3 and 9 set their flags only while racing is on. Game action 5 falls into
     * the break and does not set slot 2.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -5 || keyCode == 53) {
            keyStates[0] = true;
        }

        if (keyCode == -6) {
            keyStates[6] = true;
            return;
        }

        if (keyCode == -7) {
            keyStates[7] = true;
            return;
        }

        if (keyCode == 49) {
            keyStates[5] = true;
            return;
        }

        if (keyCode == 51 && MenuScreens.racing) {
            keyStates[8] = true;
        }

        if (keyCode == 57 && MenuScreens.racing) {
            keyStates[9] = true;
        }

        // Standard game actions map as follows: UP to slot 1, LEFT to slot 3, RIGHT to slot 4 and
        // DOWN to slot 2.
        switch (keyCode = this.getGameAction(keyCode)) {
            case 1:
                keyStates[1] = true;
                return;
            case 2:
                keyStates[3] = true;
                return;
            case 5:
                keyStates[4] = true;
            case 3:
            case 4:
            default:
                break;
            case 6:
                keyStates[2] = true;
        }
    }

    /**
     * Mirrors keyPressed, but clears only slots 0 to 4, 6 and 7. This method leaves slots 5, 8 and
     * 9 as they are. hideNotify and the race-end entry action clear every slot.
     */
    public final void keyReleased(int keyCode) {
        if (keyCode == -5 || keyCode == 53) {
            keyStates[0] = false;
        }

        if (keyCode == -6) {
            keyStates[6] = false;
            return;
        }

        if (keyCode == -7) {
            keyStates[7] = false;
            return;
        }

        switch (keyCode = this.getGameAction(keyCode)) {
            case 1:
                keyStates[1] = false;
                return;
            case 2:
                keyStates[3] = false;
                return;
            case 5:
                keyStates[4] = false;
            case 3:
            case 4:
            default:
                break;
            case 6:
                keyStates[2] = false;
        }
    }

    /**
     * Copies the shared world reference into every subsystem's static field, so they all find and
     * add nodes in the same scene graph. On an IOException it only prints, and the references are
     * left as they were.
     */
    private static void loadLevel(int level) {
        try {
            SceneLoader.loadLevel(level, true);
            SceneLoader.sceneWorld = world;
            MathUtil.world = world;
            Obstacle.world = world;
            Racer.world = world;
            Walker.world = world;
            Obstacle.group = world;
        } catch (IOException e) {
            System.out.println("Loading error: " + e);
        }
    }

    /**
     * updateFps counts every rendered frame. The 3D target is bound to the 2D graphics, and the
     * finally block releases it even when rendering throws, so later 2D drawing in the same paint
     * is not blocked.
     */
    private void renderScene(Graphics g) {
        this.updateFps();

        try {
            g.setClip(0, 0, screenWidth, screenHeight);
            graphics3D.bindTarget(g);

            try {
                graphics3D.render(world);
            } catch (IllegalStateException e) {
                System.out.println("" + e.getMessage());
                e.printStackTrace();
            }
        } catch (Exception e) {
            logException(e);
        } finally {
            graphics3D.releaseTarget();
        }
    }

    /**
     * Counts frames and recomputes the rate once more than a second has passed. For example, 25
     * frames over 1250 ms give 20 fps. A result of 0 is raised to 1. The count restarts at 1
     * because the current frame is included.
     */
    private void updateFps() {
        long now = System.currentTimeMillis();
        long interval;
        if ((interval = now - this.fpsTimestamp) > 1000L) {
            this.fps = (int)(this.frameCount * 1000L / interval);
            this.fps = this.fps == 0 ? 1 : this.fps;
            this.frameCount = 1;
            this.fpsTimestamp = now;
            return;
        }

        ++this.frameCount;
    }

    /**
     * Empties every runtime list and then strips all nodes with user ID 103 from the world.
     */
    public static void clearScene() {
        parkedObjects.removeAllElements();
        MathUtil.racers.removeAllElements();
        MathUtil.obstacles.removeAllElements();
        MathUtil.walkers.removeAllElements();

        // find returns one match at a time, so the loop repeats the search until no node with user
        // ID 103 is left.
        for (Object3D node = world.find(103); node != null;
                node = world.find(103)) {
            if (node instanceof Group) {
                removeGroupChildren((Group) node);
            }

            world.removeChild((Node) node);
        }

        // Collects garbage and pauses 50 ms so the freed scene memory can be reclaimed before the
        // next scene is built.
        System.gc();
        try {
            Thread.sleep(50L);
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Removes one child with user ID 102 and every child with user ID 101 before the group itself
     * is removed.
     */
    private static void removeGroupChildren(Group group) {
        Node marker;
        Node child;
        if ((child = (Node)group.find(102)) != null) {
            group.removeChild(child);
        }

        while ((marker = (Node)group.find(101)) != null) {
            group.removeChild(marker);
        }
    }

    /**
     * When the canvas is hidden, this stops music, clears all keys and saves the music flag.
     * During gameplay (racing) it opens the pause menu with state 14; otherwise it mutes music
     * until showNotify restores it. It does nothing when Car.saved is set.
     */
    public final void hideNotify() {
        if (!Car.saved) {
            if (MathUtil.musicEnabled) {
                SoundManager.stop();
            }

            for (int i = 0; i < keyStates.length; i++) {
                keyStates[i] = false;
            }
            // While racing, music is left enabled in the flag so it can resume from the pause
            // menu. Outside a race it is muted until showNotify restores savedState.
            if (MenuScreens.racing) {
                savedState = MathUtil.musicEnabled;
                MenuScreens.state = 14;
                MenuScreens.confirmPending = true;
                return;
            }

            savedState = MathUtil.musicEnabled;
            MathUtil.musicEnabled = false;
        }
    }

    /**
     * One frame of the main loop. It either runs a loading chunk or handles state changes and
     * draws the current screen, then schedules the next paint, so the loop runs for as long as the
     * canvas is shown.
     */
    public final void paint(Graphics g) {
        // Periodic garbage collection
        if (paintCounter == 0) {
            System.gc();
        }
        paintCounter++;
        paintCounter %= 30;
        // Stored so that the helpers and MenuScreens drawing code all draw on this frame's
        // Graphics.
        screenGraphics = g;
        if (isLoading) {
            runLoading();
            repaint();
            // Loading frames skip frame timing and the 25 ms sleep.
            return;
        }

        // Prepare frame timing values
        nowMillis = System.currentTimeMillis();
        frameTime = nowMillis - lastFrameMillis;
        lastFrameMillis = nowMillis;
        // While a confirm or pause screen is pending, frame time is added to the offset, which
        // freezes elapsedTime. For example, 5 s spent paused raises splashStartTime by about 5000,
        // so timers resume where they stopped.
        if (MenuScreens.confirmPending) {
            splashStartTime += frameTime;
        } else {
            elapsedTime = nowMillis - splashStartTime;
        }

        try {
            // A non-negative state is a one-shot request: its entry actions run once, it is copied
            // into MenuScreens.currentState, and it is reset to -1 so the per-frame switch below
            // keeps running that screen.
            if (MenuScreens.state >= 0) {
                switch (MenuScreens.state) {
                    case 0:
                        MenuScreens.racing = true;
                        MenuScreens.confirmPending = false;
                        break;
                    case 1:
                        // Menu music starts only if music is on now, was chosen during loading,
                        // and is not already playing.
                        if (MathUtil.musicEnabled && !SoundManager.playing && musicEnabled) {
                            SoundManager.play(2);
                        }
                        MenuScreens.lastCursor = MenuScreens.cursor;
                        MenuScreens.racing = false;
                        break;
                    case 2:
                    case 11:
                        MenuScreens.cursor = 0;
                        MenuScreens.racing = false;
                        break;
                    case 7:
                        if (MenuScreens.confirmPending) {
                            MenuScreens.layoutText(50);
                        } else {
                            MenuScreens.layoutText(24);
                        }
                        break;
                    case 9:
                        MenuScreens.cursor = 0;
                        MenuScreens.layoutText(6);
                        break;
                    case 10:
                        MenuScreens.layoutText(7);
                        break;
                    case 14:
                        MenuScreens.racing = false;
                        break;
                    // Clears all keys so a press held at race end does not act on the result
                    // screen. The closing message is timed to end three seconds later.
                    case 15:
                        for (int i = 0; i < keyStates.length; i++) {
                            keyStates[i] = false;
                        }
                        MenuScreens.racing = false;
                        MathUtil.jinglePending = true;
                        MathUtil.endMessageTime = nowMillis + 3000L;
                        break;
                    // Restarts the scene setup machine at step 0 on every entry to state 16.
                    case 16:
                        setupStep = 0;
                        break;
                    case 18:
                        MenuScreens.openWebsite();
                }
                MenuScreens.currentState = MenuScreens.state;
                MenuScreens.state = -1;
            }

            switch (MenuScreens.currentState) {
                case 0:// Gameplay rendering
                    updateGame();
                    renderScene(screenGraphics);
                    MenuScreens.drawHud();
                    // The right soft key opens the pause menu. The key is cleared so that the same
                    // press does not also act on the menu.
                    if (keyStates[7]) {
                        keyStates[7] = false;
                        MenuScreens.state = 14;
                        MenuScreens.confirmPending = true;
                    }
                    break;
                case 1:
                    updateGame();
                    renderScene(screenGraphics);
                    MenuScreens.drawCarousel();
                    break;
                case 2:
                    updateGame();
                    renderScene(screenGraphics);
                    MenuScreens.updateMainMenu();
                    break;
                case 3:
                    MenuScreens.drawLevelSelect();
                    // The 3D scene is drawn only when the screen did not post a new state this
                    // frame.
                    if (MenuScreens.state < 0)
                        renderScene(screenGraphics);
                    break;
                case 4:
                    MenuScreens.drawVehicleSelect();
                    if (MenuScreens.state < 0)
                        renderScene(screenGraphics);
                    break;
                case 7:
                    renderScene(screenGraphics);
                    // Gameplay is frozen while a confirmation is pending, but the scene is still
                    // drawn behind the screen.
                    if (!MenuScreens.confirmPending)
                        updateGame();
                    MenuScreens.updateConfirmScreen();
                    break;
                case 9:
                    renderScene(screenGraphics);
                    MenuScreens.updateScrollMenu();
                    break;
                case 10:
                    renderScene(screenGraphics);
                    MenuScreens.drawDialog();
                    break;
                case 11:
                    if (!MenuScreens.confirmPending)
                        updateGame();
                    renderScene(screenGraphics);
                    MenuScreens.updateSettingsMenu();
                    break;
                case 12:
                    updateGame();
                    renderScene(screenGraphics);
                    MenuScreens.updateExitConfirm();
                    break;
                case 13:
                    renderScene(screenGraphics);
                    updateGame();
                    MenuScreens.updateDifficultyMenu();
                    break;
                // The pause menu draws the scene without updating it, so racers stand still.
                case 14:
                    renderScene(screenGraphics);
                    MenuScreens.updatePauseMenu();
                    break;
                case 15:
                    updateGame();
                    renderScene(screenGraphics);
                    MenuScreens.updateRaceEnd();
                    break;
                case 16:// Scene setup, one step per frame
                    runSetupStep();
                    break;
                case 17:
                    MenuScreens.drawUnlockNotice();
            }
        } catch (Exception e) { logException(e); }

        // A 25 ms sleep per frame limits the frame rate and gives time to other threads.
        try {
            Thread.sleep(25L);
        } catch (Exception e) { e.printStackTrace(); }

        repaint();
    }

    /**
     * Restores the music flag saved by hideNotify and clears Car.saved, so the next hide is
     * handled again.
     */
    public final void showNotify() {
        MathUtil.musicEnabled = savedState;
        Car.saved = false;
    }
}
