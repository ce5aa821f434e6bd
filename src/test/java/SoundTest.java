import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

/** Menu music and vibration effects, and their two settings. */
public class SoundTest {
    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    @Test
    public void theMenuTrackStartsOnlyWithMusicOnAndStopsWhileHidden() throws Exception {
        MathUtil.fxEnabled = true;
        MathUtil.musicEnabled = false;
        SoundManager.stopAll();
        Thread.sleep(350L);
        Emulator.toCarousel();
        Emulator.frames(2);
        assertFalse(SoundManager.playing);
        MathUtil.musicEnabled = true;
        Emulator.frames(2);
        assertTrue(SoundManager.playing);
        Emulator.canvas.hideNotify();
        assertFalse(SoundManager.playing);
        assertFalse(MathUtil.musicEnabled);
        Emulator.canvas.showNotify();
        assertTrue(MathUtil.musicEnabled);
    }

    @Test
    public void hitsAndPickupsVibrateOnlyWithEffectsOn() {
        Emulator.startRace(false);
        Racer player = Emulator.racer(0);
        final Device device = DeviceFactory.getDevice();
        final Vector vibrations = new Vector();
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] {Device.class}, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getName().equals("vibrate")) {
                    vibrations.addElement(args[0]);
                }
                return method.invoke(device, args);
            }
        }));
        try {
            MathUtil.fxEnabled = true;
            player.hit(36, false);
            player.pickUpItem(14);
            assertEquals("[8, 20]", vibrations.toString());
            MathUtil.fxEnabled = false;
            player.hit(36, false);
            player.pickUpItem(14);
            assertEquals(2, vibrations.size());
        } finally {
            DeviceFactory.setDevice(device);
            MathUtil.fxEnabled = true;
        }
    }

    @Test
    public void theSettingsLinesTurnEffectsAndMusicOnAndOff() throws Exception {
        MathUtil.fxEnabled = true;
        MathUtil.musicEnabled = true;
        Emulator.toCarousel();
        MenuScreens.cursor = 2;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertFalse(MathUtil.fxEnabled);
        Emulator.press(Emulator.FIRE);
        assertTrue(MathUtil.fxEnabled);
        SoundManager.playing = true;
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertFalse(MathUtil.musicEnabled);
        assertFalse(SoundManager.playing);
        Emulator.press(Emulator.FIRE);
        assertTrue(MathUtil.musicEnabled);
        Emulator.press(Emulator.RIGHT_SOFT);
        Thread.sleep(350L);
        Emulator.frames(2);
        assertTrue(SoundManager.playing);
    }
}
