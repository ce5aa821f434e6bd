import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/** What SlotTable keeps in RMS, read back as after a restart. */
public class RecordsTest {
    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    /** Reads the store again, as the start does. */
    private static void restart() {
        SlotTable.scoresA = new int[10][2];
        SlotTable.scoresB = new int[10][2];
        SlotTable.openStore();
        SlotTable.loadSettings();
        SlotTable.loadRecords();
        SlotTable.decodeScores();
        SlotTable.updateTables();
        SlotTable.updateRowTables();
    }

    @Test
    public void careerSlotsUnlockLevelsAndKartsAndKeepTheBestScore() {
        SlotTable.resetRecords();
        MathUtil.score = 300;
        SlotTable.claimSlot(0);
        assertEquals(0, SlotTable.firstCount + SlotTable.secondCount);
        MathUtil.score = 200;
        SlotTable.claimSlot(0);
        assertEquals(300, SlotTable.scoresA[0][1]);
        SlotTable.claimSlot(1);
        assertEquals(2, SlotTable.firstCount);
        assertEquals(2, SlotTable.secondCount);
        assertEquals(2, SlotTable.findFreeSlot());
        restart();
        assertEquals(300, SlotTable.scoresA[0][1]);
        assertEquals(2, SlotTable.findFreeSlot());
        assertEquals(4, MenuScreens.itemsSecondary.length);
        assertEquals(4, MenuScreens.itemsPrimary.length);
    }

    @Test
    public void freePlayKeepsOnlyAHigherScoreAndAnewKeepsIt() {
        MathUtil.score = 500;
        SlotTable.updateScore(2);
        int seconds = SlotTable.scoresB[2][0];
        MathUtil.score = 500;
        GameCanvas.nowMillis += 60000L;
        SlotTable.updateScore(2);
        assertEquals(seconds, SlotTable.scoresB[2][0]);
        MathUtil.score = 400;
        SlotTable.updateScore(2);
        assertEquals(500, SlotTable.scoresB[2][1]);
        MathUtil.score = 300;
        SlotTable.claimSlot(3);
        SlotTable.resetRecords();
        restart();
        assertEquals(500, SlotTable.scoresB[2][1]);
        assertEquals(0, SlotTable.scoresA[3][1]);
        assertEquals(0, SlotTable.findFreeSlot());
    }

    @Test
    public void scoresAndTimesRoundTripThroughTheirDigits() {
        long start = GameCanvas.levelStartTime + GameCanvas.splashStartTime;
        GameCanvas.nowMillis = start + 754000L;
        MathUtil.score = 12345;
        SlotTable.updateScore(9);
        MathUtil.score = 4567;
        SlotTable.updateScore(8);
        restart();
        assertEquals(754, SlotTable.scoresB[9][0]);
        assertEquals(12345, SlotTable.scoresB[9][1]);
        assertEquals(4567, SlotTable.scoresB[8][1]);
    }

    @Test
    public void settingsHaveAStoreOfTheirOwn() throws Exception {
        SlotTable.saveSettings(false, true);
        SlotTable.saveSettings(true, false);
        MathUtil.fxEnabled = false;
        MathUtil.musicEnabled = true;
        restart();
        assertTrue(MathUtil.fxEnabled);
        assertFalse(MathUtil.musicEnabled);
        RecordStore store = RecordStore.openRecordStore("Gena", false);
        RecordEnumeration records = store.enumerateRecords(null, null, false);
        assertEquals(1, records.numRecords());
        assertEquals(176, records.nextRecord().length);
    }
}
