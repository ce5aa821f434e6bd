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
 * Test helper: MicroEmulator's headless context with record stores in memory, and the game
 * loaded once through GameCanvas as the MIDlet starts it.
 */
final class Emulator {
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
        GameCanvas.keyStates[7] = true;
        long end = System.currentTimeMillis() + 30000L;
        while (MenuScreens.levelIndex != 1 && System.currentTimeMillis() < end) {
            canvas.paint(graphics);
        }
        GameCanvas.keyStates[7] = false;
    }

    /** Runs n frames. */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            canvas.paint(graphics);
        }
    }
}
