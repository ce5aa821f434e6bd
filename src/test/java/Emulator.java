import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Test helper: MicroEmulator's headless context with record stores in memory, the game loaded
 * once through GameCanvas as the MIDlet starts it, and key presses and frames as a player gives them.
 */
final class Emulator {
    static final int FIRE = 0, UP = 1, DOWN = 2, LEFT = 3, RIGHT = 4, LEFT_SOFT = 6, RIGHT_SOFT = 7;
    static Car midlet;
    static GameCanvas canvas;
    static Graphics graphics;

    static synchronized void start() throws Exception {
        if (canvas != null) {
            return;
        }
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        Common common = (Common) field.get(new Headless());
        List args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        common.initParams(args, new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        midlet = new Car();
        canvas = new GameCanvas();
        graphics = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight).getGraphics();
        // Music off at the start prompt, then frames until the carousel shows.
        GameCanvas.keyStates[RIGHT_SOFT] = true;
        long end = System.currentTimeMillis() + 30000L;
        while (MenuScreens.levelIndex != 1 && System.currentTimeMillis() < end) {
            canvas.paint(graphics);
        }
        GameCanvas.keyStates[RIGHT_SOFT] = false;
    }

    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }

    /** Presses and releases a key, then lets two frames run. */
    static void press(int key) {
        GameCanvas.keyStates[key] = true;
        frames(1);
        GameCanvas.keyStates[key] = false;
        frames(2);
    }

    /** Back to the carousel over the demo race of level 0, as quitting a race does. */
    static void toCarousel() {
        for (int i = 0; i < GameCanvas.keyStates.length; i++) {
            GameCanvas.keyStates[i] = false;
        }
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
        MathUtil.currentRow = 3;
        MenuScreens.cursor = (byte) (freePlay ? 1 : 0);
        press(FIRE);
        if (!freePlay) {
            press(FIRE);
        }
        MenuScreens.optionCursor = 0;
        press(FIRE);
        press(FIRE);
        press(FIRE);
        frames(12);
    }

    /** A career race cut down to the player and the first computer kart, at 80 ms frames. */
    static void duel() {
        startRace(false);
        MathUtil.speedScale = 1.0F;
        while (MathUtil.racers.size() > 2) {
            MathUtil.racers.removeElementAt(2);
        }
        GameCanvas.liveCount = 2;
    }

    /** Runs the racers' frames as GameCanvas.updateGame does, without the frame's sleep. */
    static void drive(int frames) {
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < GameCanvas.liveCount; i++) {
                racer(i).update();
                racer(i).updateTransform();
            }
        }
    }

    static Racer racer(int index) {
        return (Racer) MathUtil.racers.elementAt(index);
    }
}
