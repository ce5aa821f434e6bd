import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest {
    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    @Test
    public void loadingEndsOnTheCarouselOverARaceOfThreeComputerKarts() {
        assertEquals(1, MenuScreens.levelIndex);
        assertEquals(4, MathUtil.racers.size());
        int[][] cells = new int[4][];
        for (int i = 0; i < 4; i++) {
            Racer racer = (Racer) MathUtil.racers.elementAt(i);
            assertTrue(racer.isPlayer != 0 || i == 0);
            cells[i] = (int[]) racer.currentCell.clone();
        }
        Emulator.frames(300);
        boolean moved = false;
        for (int i = 0; i < 4; i++) {
            Racer racer = (Racer) MathUtil.racers.elementAt(i);
            System.out.println("racer " + i + " " + cells[i][0] + "," + cells[i][1] + " -> " + racer.currentCell[0] + "," + racer.currentCell[1] + " speed " + racer.speed + " health " + racer.health);
            moved |= racer.currentCell[0] != cells[i][0] || racer.currentCell[1] != cells[i][1];
        }
        assertTrue(moved);
    }
}
