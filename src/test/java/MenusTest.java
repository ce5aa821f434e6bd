/*
 * Drives the game's menus through the emulator by key presses and checks the state number,
 * selections and stored records each press leaves behind. The emulator is started once for the
 * class, and every test shares its static game state. The open helper returns to the carousel,
 * sets its cursor and presses fire, so each check starts from a known entry. Some tests overwrite
 * values such as the difficulty or the MIDlet afterwards, because later tests read the same
 * statics. As these tests read the state numbers, 0 is racing, 1 the carousel, 3 the level screen,
 * 13 the difficulty choice and 15 a race's end.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The menus from the carousel, by keys, and the records they keep. */
public class MenusTest {
    @BeforeClass
    public static void load() throws Exception {
        // Runs once before every test in the class, so all tests share one emulator and its game
        // state.
        Emulator.start();
    }

    /** The carousel's entry, entered with fire. */
    private static void open(int entry) {
        Emulator.toCarousel();
        // The cursor is set only after toCarousel, so it lands on the carousel rather than on
        // whatever screen was showing.
        MenuScreens.cursor = (byte) entry;
        Emulator.press(Emulator.FIRE);
    }

    /** Wins a career race on the level screen's current level. */
    private static void winCareerRace() {
        // The two fire presses carry the caller's screen on into the race, and the 12 frames let
        // it get under way.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.frames(12);
        // Index 0 is the player, so only the computer racers are set below zero health, which
        // leaves the player the winner.
        for (int i = 1; i < MathUtil.racers.size(); i++) {
            Emulator.racer(i).health = -1;
        }
        Emulator.frames(5);
        assertEquals(15, MenuScreens.currentState);
        // The end message time is zeroed before the fire press that is meant to leave the end
        // screen.
        MathUtil.endMessageTime = 0L;
        Emulator.press(Emulator.FIRE);
    }

    /** Waits out the 400 ms slide after Left or Right, which holds the other keys back. */
    private static void slide() throws InterruptedException {
        // This waits 450 ms, 50 ms over the slide, so the next key press is not held back.
        Thread.sleep(450L);
    }

    @Test
    public void theCareerMenuStartsAnewOrContinuesAtTheFirstFreeLevel() throws Exception {
        // The value 3 is set only so that the difficulty choice below has something to overwrite;
        // picking option 1 must leave both difficulties at 1.
        MathUtil.careerDifficulty = 3;
        open(0);
        assertEquals(2, MenuScreens.currentState);
        Emulator.press(Emulator.FIRE);
        assertEquals(13, MenuScreens.currentState);
        MenuScreens.optionCursor = 1;
        Emulator.press(Emulator.FIRE);
        assertEquals(3, MenuScreens.currentState);
        assertEquals(1, MathUtil.careerDifficulty);
        assertEquals(1, MathUtil.difficulty);
        // Career mode is checked by identity: the level screen must list the career names array
        // itself.
        assertSame(MenuScreens.careerLevelNames, MenuScreens.levelNames);
        winCareerRace();
        // Continue starts at the first level not yet won; anew asks first and then clears it.
        open(0);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, MenuScreens.currentState);
        // After level 0 is won, Continue opens at the first free slot, which must therefore be
        // past 0.
        assertEquals(SlotTable.findFreeSlot(), MenuScreens.selectedIndex);
        assertTrue(MenuScreens.selectedIndex > 0);
        open(0);
        // DOWN moves to the second entry, which starts anew; it first asks for confirmation (state
        // 7) before clearing anything.
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, MenuScreens.currentState);
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(13, MenuScreens.currentState);
        // Accepting clears the career: the free slot is back to 0, the score is 0 and the first
        // progress byte is -1.
        assertEquals(0, SlotTable.findFreeSlot());
        assertEquals(0, SlotTable.careerScores[0][1]);
        assertEquals(-1, Emulator.progressRecord()[0]);
    }

    @Test
    public void freePlayAsksTheDifficultyThenTheLevelAndVehicleScreensPreviewEachChoice() throws Exception {
        // Free play opens straight onto the difficulty choice (13), with no continue or anew
        // entries.
        open(1);
        assertEquals(13, MenuScreens.currentState);
        MenuScreens.optionCursor = 2;
        Emulator.press(Emulator.FIRE);
        assertEquals(3, MenuScreens.currentState);
        assertTrue(MathUtil.freePlay);
        assertEquals(2, MathUtil.freePlayDifficulty);
        assertEquals(2, MathUtil.difficulty);
        assertSame(MenuScreens.freePlayLevelNames, MenuScreens.levelNames);
        // RIGHT moves the level from 0 to 1 and, in the same press, swaps the shown world to that
        // level's preview.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, MenuScreens.selectedIndex);
        assertSame(SceneLoader.levelWorlds[1], GameCanvas.world);
        slide();
        // Back to the menu it came from.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.frames(12);
        assertEquals(1, MenuScreens.currentState);
        open(1);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, MenuScreens.currentState);
        // The preview is the racer in the slot of the first free-play vehicle, and its kart group
        // must hang under the scene world.
        Racer preview = SceneLoader.slots[SlotTable.freePlayVehicles[0]];
        assertSame(SceneLoader.world, GameCanvas.world);
        assertSame(SceneLoader.world, preview.kartGroup.getParent());
        // RIGHT detaches the previous kart from the world and attaches the next one, so only one
        // preview is ever shown.
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, MenuScreens.slotIndex);
        assertSame(SceneLoader.world, SceneLoader.slots[SlotTable.freePlayVehicles[1]].kartGroup.getParent());
        assertFalse(preview.kartGroup.getParent() == SceneLoader.world);
        slide();
        Emulator.press(Emulator.LEFT_SOFT);
        assertEquals(3, MenuScreens.currentState);
        Emulator.press(Emulator.FIRE);
        slide();
        // The right soft key on the vehicle screen starts the race; afterward, racer 0 must be the
        // kart at the chosen slot index.
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.frames(12);
        assertEquals(0, MenuScreens.currentState);
        assertTrue(MenuScreens.racing);
        assertEquals(4, MathUtil.racers.size());
        assertSame(SceneLoader.slots[SlotTable.freePlayVehicles[MenuScreens.slotIndex]], Emulator.racer(0));
    }

    @Test
    public void careerWinsUnlockLevelsAndKartsAndTheModeScreenAnnouncesThem() throws Exception {
        MathUtil.careerDifficulty = 3;
        open(0);
        Emulator.press(Emulator.FIRE);
        // Option 0 picks easy, which the 550 score check below depends on.
        MenuScreens.optionCursor = 0;
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        // The records are cleared only after the menus have been passed, so the score read below
        // comes from this win alone.
        SlotTable.resetRecords();
        winCareerRace();
        assertTrue(MathUtil.won);
        // 50 a kart, and 400 for finishing above 90 % health, on easy.
        assertEquals(550, SlotTable.careerScores[0][1]);
        assertEquals(3, MenuScreens.currentState);
        MenuScreens.selectedIndex = 1;
        // Level 1 is selected and loaded directly, which skips the level screen's keys before the
        // second win.
        SceneLoader.loadLevel(1);
        winCareerRace();
        // The second win opens the announcement screen (17), which counts two new levels and two
        // new karts.
        assertEquals(17, MenuScreens.currentState);
        assertEquals(2, SlotTable.newLevelCount);
        assertEquals(2, SlotTable.newVehicleCount);
        // One fire press per announcement step leads back to the level screen, and the new counts
        // then add up to 0.
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, MenuScreens.currentState);
        assertEquals(0, SlotTable.newLevelCount + SlotTable.newVehicleCount);
        assertEquals(4, MenuScreens.levelNames.length);
        assertEquals(4, MenuScreens.freePlayLevelNames.length);
        byte[] record = Emulator.progressRecord();
        // The first five progress bytes read 0, 1, -1, -1, -1 after levels 0 and 1 are won; bytes
        // 10 and 11 both read 4.
        assertArrayEquals(new byte[] {0, 1, -1, -1, -1}, new byte[] {record[0], record[1], record[2], record[3], record[4]});
        assertEquals(4, record[10]);
        assertEquals(4, record[11]);
    }

    @Test
    public void pauseOpensOnTheRightSoftKeyOrWhenHiddenAndQuitGoesBackToTheCarousel() {
        Emulator.startRace(true);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(14, MenuScreens.currentState);
        // Game time is frozen while paused: five frames later, elapsedTime has not moved.
        long paused = GameCanvas.elapsedTime;
        Emulator.frames(5);
        assertEquals(paused, GameCanvas.elapsedTime);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, MenuScreens.currentState);
        // Hiding the canvas pauses the game on the next frame, with no key pressed.
        Emulator.canvas.hideNotify();
        Emulator.frames(1);
        assertEquals(14, MenuScreens.currentState);
        Emulator.canvas.showNotify();
        // Sub-cursor 3 is the quit line; fire asks for confirmation (7), and the right soft key
        // declines back to the pause menu.
        MenuScreens.subCursor = 3;
        Emulator.press(Emulator.FIRE);
        assertEquals(7, MenuScreens.currentState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(14, MenuScreens.currentState);
        MenuScreens.subCursor = 3;
        Emulator.press(Emulator.FIRE);
        // The left soft key accepts the quit, and 12 frames later the carousel is up and racing is
        // off.
        Emulator.press(Emulator.LEFT_SOFT);
        Emulator.frames(12);
        assertEquals(1, MenuScreens.currentState);
        assertFalse(MenuScreens.racing);
    }

    @Test
    public void settingsHelpAboutWebsiteAndExit() throws Exception {
        open(2);
        assertEquals(11, MenuScreens.currentState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, MenuScreens.currentState);
        // Help scrolls down while lines are hidden below, and back up.
        open(3);
        assertEquals(9, MenuScreens.currentState);
        // Holding DOWN for 40 frames runs the help text to its bottom, where the cursor stops
        // short of the line count of 15.
        Emulator.hold(Emulator.DOWN, 40);
        int bottom = MenuScreens.cursor;
        assertTrue(bottom > 0 && bottom < 15);
        Emulator.hold(Emulator.UP, 40);
        assertEquals(0, MenuScreens.cursor);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, MenuScreens.currentState);
        open(4);
        assertEquals(10, MenuScreens.currentState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(1, MenuScreens.currentState);
        try {
            // The website entry hands the suite's SiteURL to the platform, then ends the MIDlet.
            open(5);
            // The 200 ms wait gives the platform request and the MIDlet's end time to run before
            // the message is read.
            Thread.sleep(200L);
            assertTrue(Emulator.messages.lastElement().toString().endsWith(": http://localhost/"));
            assertTrue(Car.saved);
            // A new MIDlet replaces the one the website entry ended, and saved is reset so the
            // exit checks start from false.
            new Car();
            Car.saved = false;
            // Exit asks first; accepting saves the settings and ends the MIDlet.
            open(6);
            assertEquals(12, MenuScreens.currentState);
            // Declining the exit returns to the carousel without saving the settings.
            Emulator.press(Emulator.RIGHT_SOFT);
            assertEquals(1, MenuScreens.currentState);
            assertFalse(Car.saved);
            // The settings are set to values that differ from those restored after the finally
            // block, so that loadSettings can only bring them back from the store.
            MathUtil.fxEnabled = false;
            MathUtil.musicEnabled = true;
            open(6);
            Emulator.press(Emulator.LEFT_SOFT);
            assertTrue(Car.saved);
        } finally {
            // A new MIDlet for the tests that follow.
            new Car();
            Car.saved = false;
        }
        MathUtil.fxEnabled = true;
        MathUtil.musicEnabled = false;
        // The settings saved on exit (effects off, music on) overwrite the opposite values set
        // just above.
        SlotTable.loadSettings();
        assertFalse(MathUtil.fxEnabled);
        assertTrue(MathUtil.musicEnabled);
    }
}
