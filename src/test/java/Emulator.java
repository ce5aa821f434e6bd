import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.Assert;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless host with record stores in memory starts the suite as a
 * phone does, then the tests run the game's own frames one at a time and press keys with the
 * codes a phone sends.
 */
final class Emulator {
    static final int FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    static GameCanvas canvas;
    static Graphics graphics;
    /** The screen that loading reached by itself. */
    static int loadedScreen;
    /** What the host was asked to tell the user, such as the URL of a platform request. */
    static final Vector messages = new Vector();

    static synchronized void start() throws Exception {
        // One host serves every test in the JVM; later calls reuse it.
        if (canvas != null) {
            return;
        }
        // The host object is private in Headless and is read by reflection.
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common host = (Common) field.get(new Headless());
        // The suite's properties, with SiteURL.
        String jad = new File(Emulator.class.getResource("/car.jad").toURI()).getPath();
        // With --rms memory, record stores start empty on every run and nothing touches the disk.
        List args = new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--usesystemclassloader", "Car", "--propertiesjad", jad}));
        host.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), Phone.class);
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
        // Car.startApp shows the canvas, and the host paints it until loading has reached a menu;
        // music is left off at the start prompt.
        host.initMIDlet(true);
        canvas = GameCanvas.instance;
        // The key is held through loading, so the start prompt is answered as soon as it shows.
        canvas.keyPressed(RIGHT_SOFT);
        // Waits up to 30 s for screen 1; whatever was reached is kept, so a test can check it.
        for (long end = System.currentTimeMillis() + 30000L; MenuScreens.currentState != 1 && System.currentTimeMillis() < end;) {
            Thread.sleep(20L);
        }
        loadedScreen = MenuScreens.currentState;
        canvas.keyReleased(RIGHT_SOFT);
        // A blank screen takes the display, as a call would, and the game is shown again; from then
        // on the tests run its frames.
        Display.getDisplay(Car.self).setCurrent(new Canvas() {
            protected void paint(Graphics g) {
            }
        });
        // Gives the host time to hide the game before it is shown again by hand.
        Thread.sleep(300L);
        canvas.showNotify();
        // Frames are painted into an off-screen image, so they run without the host's painting.
        graphics = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    /** Presses and releases a key, then lets two frames run. */
    static void press(int key) {
        canvas.keyPressed(key);
        frames(1);
        canvas.keyReleased(key);
        frames(2);
    }

    /** Holds a key down for some frames. */
    static void hold(int key, int n) {
        canvas.keyPressed(key);
        frames(n);
        canvas.keyReleased(key);
    }

    /** Back to the carousel over the demo race of level 0, as quitting a race does. */
    static void toCarousel() {
        // Keys still held from a test would otherwise carry into the next one.
        Arrays.fill(GameCanvas.keyStates, false);
        GameCanvas.clearScene();
        MenuScreens.confirmPending = false;
        MenuScreens.pendingResult = 1;
        MenuScreens.state = 16;
        GameCanvas.currentLevel = 0;
        frames(12);
    }

    /** From the carousel, career (entry 0) or free play (entry 1) on easy, to the race on the first level and kart. */
    static void startRace(boolean freePlay) {
        toCarousel();
        // A career is started anew, as when there is none yet.
        MathUtil.careerDifficulty = 3;
        MenuScreens.cursor = (byte) (freePlay ? 1 : 0);
        press(FIRE);
        if (!freePlay) {
            // The career entry takes one more confirm than free play.
            press(FIRE);
        }
        // Option 0 is easy.
        MenuScreens.optionCursor = 0;
        press(FIRE);
        press(FIRE);
        press(FIRE);
        frames(12);
    }

    /** A career race cut down to the player and the first computer kart, with no pickups: every group is at its count. */
    static void duel() {
        startRace(false);
        // Removing at index 2 keeps the player and the first computer kart.
        while (MathUtil.racers.size() > 2) {
            MathUtil.racers.removeElementAt(2);
        }
        MathUtil.obstacles.removeAllElements();
        ShipPlacer.firstGroupCount = 2;
        ShipPlacer.secondGroupCount = ShipPlacer.thirdGroupCount = 1;
    }

    /** The one record the game keeps its progress in. */
    static byte[] progressRecord() throws Exception {
        RecordEnumeration records = RecordStore.openRecordStore("Gena", false).enumerateRecords(null, null, false);
        // Fails the test unless there is exactly one record.
        Assert.assertEquals(1, records.numRecords());
        return records.nextRecord();
    }

    /** Puts a kart on the ground at x, z, facing +x. */
    static void place(Racer racer, float x, float z) {
        // Zero degrees about y leaves the kart in its model orientation, facing +x.
        racer.kartGroup.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
        racer.heading[1] = 0.0F;
        racer.kartGroup.setTranslation(x, racer.groundHeight, z);
    }

    /** The host's device, which notes the vibrations it is asked for. */
    public static class Phone extends J2SEDevice {
        static final Vector vibrations = new Vector();

        public boolean vibrate(int duration) {
            // Only recorded, never passed on to the host; reporting true tells the game it worked.
            vibrations.addElement(Integer.valueOf(duration));
            return true;
        }
    }

    static Racer racer(int index) {
        return (Racer) MathUtil.racers.elementAt(index);
    }
}
