/*
 * Checks music and vibration against the effects and music settings. It reads the clip calls that
 * SoundDevice records and the vibrations the emulator's phone keeps. Each test sets both flags
 * itself before it drives the carousel, a race or the settings screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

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
        // The list is cleared after the carousel appears, so only calls made by the following
        // frames are counted.
        SoundDevice.calls.removeAllElements();
        Emulator.frames(2);
        assertFalse(SoundDevice.calls.contains("start"));
        MathUtil.musicEnabled = true;
        Emulator.frames(2);
        // With music on, the next frames open the track, loop it, add a listener and start it, in
        // that order.
        assertEquals("[open, loop, addLineListener, start]", SoundDevice.calls.toString());
        // Hiding the canvas stops the clip and turns musicEnabled off; showing it again turns the
        // setting back on.
        Emulator.canvas.hideNotify();
        assertEquals("stop", SoundDevice.calls.lastElement());
        assertFalse(MathUtil.musicEnabled);
        Emulator.canvas.showNotify();
        assertTrue(MathUtil.musicEnabled);
    }

    @Test
    public void hitsAndPickupsVibrateOnlyWithEffectsOn() {
        Emulator.startRace(false);
        Racer player = Emulator.racer(0);
        Emulator.Phone.vibrations.removeAllElements();
        // With effects off, neither the hit nor the pickup vibrates; with effects on, they give 8
        // and 20 in that order.
        MathUtil.fxEnabled = false;
        player.hit(36, false);
        player.pickUpItem(14);
        MathUtil.fxEnabled = true;
        player.hit(36, false);
        player.pickUpItem(14);
        assertEquals("[8, 20]", Emulator.Phone.vibrations.toString());
    }

    @Test
    public void theSettingsLinesTurnEffectsAndMusicOnAndOff() throws Exception {
        MathUtil.fxEnabled = true;
        MathUtil.musicEnabled = true;
        Thread.sleep(350L);
        Emulator.toCarousel();
        MenuScreens.cursor = 2;
        // The first fire opens settings, and the second toggles effects on its first line.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertFalse(MathUtil.fxEnabled);
        Emulator.press(Emulator.FIRE);
        assertTrue(MathUtil.fxEnabled);
        // DOWN moves to the music line, where turning music off must stop the clip.
        Emulator.press(Emulator.DOWN);
        SoundDevice.calls.removeAllElements();
        Emulator.press(Emulator.FIRE);
        assertFalse(MathUtil.musicEnabled);
        assertTrue(SoundDevice.calls.contains("stop"));
        Emulator.press(Emulator.FIRE);
        assertTrue(MathUtil.musicEnabled);
        Emulator.press(Emulator.RIGHT_SOFT);
        // After going back to the carousel with music on, the next frames must start the track
        // again.
        Thread.sleep(350L);
        SoundDevice.calls.removeAllElements();
        Emulator.frames(2);
        assertTrue(SoundDevice.calls.contains("start"));
    }
}
