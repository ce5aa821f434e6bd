/*
 * Checks that SlotTable's records and settings survive a restart: each test writes scores or
 * settings, rereads the store as a new start would, then compares. The restart helper empties both
 * score tables and paints a fresh GameCanvas until loading reaches its logo. It then puts back the
 * emulator's canvas and images, so later tests keep running on them. The tests share the store
 * with one another and with the other test classes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** What SlotTable keeps in RMS, read back as after a restart. */
public class RecordsTest {
    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    /** Reads the store again through the loading steps of a new start, up to its logo. */
    private static void restart() throws Exception {
        // The tables are emptied first, so any score seen after the restart must have come from
        // the store.
        SlotTable.careerScores = new int[10][2];
        SlotTable.freePlayScores = new int[10][2];
        Image[] images = MenuScreens.images;
        GameCanvas start = new GameCanvas();
        long shown = MenuScreens.lastTick;
        // The paint loop ends when lastTick changes, which marks the logo's appearance, or after
        // 10 seconds.
        for (long end = System.currentTimeMillis() + 10000L; MenuScreens.lastTick == shown && System.currentTimeMillis() < end;) {
            start.paint(Emulator.graphics);
            Thread.sleep(10L);
        }
        // The shared images and canvas are restored because the new start replaced them.
        MenuScreens.images = images;
        GameCanvas.instance = Emulator.canvas;
    }

    @Test
    public void careerSlotsAreClaimedAndKeepTheBestScore() throws Exception {
        SlotTable.resetRecords();
        MathUtil.score = 300;
        SlotTable.claimSlot(0);
        MathUtil.score = 200;
        // A lower score does not replace a better one: 300 followed by 200 leaves 300, and
        // claiming slot 1 leaves slot 2 as the first free slot.
        SlotTable.claimSlot(0);
        assertEquals(300, SlotTable.careerScores[0][1]);
        SlotTable.claimSlot(1);
        assertEquals(2, SlotTable.findFreeSlot());
        restart();
        // No career has been completed yet.
        assertFalse(MathUtil.complete);
        assertEquals(300, SlotTable.careerScores[0][1]);
        assertEquals(2, SlotTable.findFreeSlot());
    }

    @Test
    public void freePlayKeepsOnlyAHigherScoreAndAnewKeepsIt() throws Exception {
        MathUtil.score = 500;
        SlotTable.updateScore(2);
        int seconds = SlotTable.freePlayScores[2][0];
        // An equal score a minute later keeps the old time, since only a higher score is written.
        MathUtil.score = 500;
        GameCanvas.nowMillis += 60000L;
        SlotTable.updateScore(2);
        assertEquals(seconds, SlotTable.freePlayScores[2][0]);
        MathUtil.score = 300;
        SlotTable.claimSlot(3);
        // Clearing the records empties career slot 3 and resets the free slot to 0, but free-play
        // scores survive it.
        SlotTable.resetRecords();
        restart();
        assertEquals(500, SlotTable.freePlayScores[2][1]);
        assertEquals(0, SlotTable.careerScores[3][1]);
        assertEquals(0, SlotTable.findFreeSlot());
    }

    @Test
    public void scoresAndTimesRoundTripThroughTheirDigits() throws Exception {
        long start = GameCanvas.levelStartTime + GameCanvas.splashStartTime;
        // The clock is set 754,000 ms past the level and splash starts, so 754 seconds and a score
        // of 12345 are stored.
        GameCanvas.nowMillis = start + 754000L;
        MathUtil.score = 12345;
        SlotTable.updateScore(9);
        restart();
        assertEquals(754, SlotTable.freePlayScores[9][0]);
        assertEquals(12345, SlotTable.freePlayScores[9][1]);
    }

    @Test
    public void settingsHaveAStoreOfTheirOwn() throws Exception {
        SlotTable.saveSettings(false, true);
        // The second save replaces the first, so true and false must be read back after the
        // restart.
        SlotTable.saveSettings(true, false);
        MathUtil.fxEnabled = false;
        MathUtil.musicEnabled = true;
        restart();
        assertTrue(MathUtil.fxEnabled);
        assertFalse(MathUtil.musicEnabled);
        // The progress record keeps its 176 bytes because the settings live in a store of their
        // own.
        assertEquals(176, Emulator.progressRecord().length);
    }
}
