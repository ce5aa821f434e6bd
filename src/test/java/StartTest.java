/*
 * Checks the start-up path: the loading screen ends on the carousel with level 0's computer karts
 * driving. SceneLoader rereads a level's data only when another level is selected. VectorMath's
 * height lookup reads grid centre points, and the help text is split into lines at spaces and
 * break codes. Private MenuScreens fields are read by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/** The start: loading, the scene setup of level 0 and the carousel, and the data they read. */
public class StartTest {
    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    @Test
    public void loadingEndsOnTheCarouselOverARaceOfComputerKartsThatDrive() {
        assertEquals(1, Emulator.loadedScreen);
        Emulator.toCarousel();
        assertSame(SceneLoader.levelWorlds[0], GameCanvas.world);
        assertEquals(4, MathUtil.racers.size());
        // The position is cloned because sensorPoints[4] keeps changing as the racer drives; after
        // 300 frames, the kart must be more than 0.2 away.
        float[] kart = Emulator.racer(1).sensorPoints[4].clone();
        Emulator.frames(300);
        assertFalse(VectorMath.withinRadius(0.2F, kart, Emulator.racer(1).sensorPoints[4]));
    }

    @Test
    public void levelDataIsReadOnlyWhenAnotherLevelIsSelected() throws Exception {
        // Loading level 1 with true reads its data: 15 * 4 * 3 normal floats, with every cell flag
        // set.
        SceneLoader.loadLevel(1, true);
        assertEquals(15 * 4 * 3, MathUtil.normals.length);
        assertEquals(1.0F, MathUtil.normals[1], 0.0F);
        for (int i = 0; i < Grid.cellFlags.length; i++) {
            assertTrue(Grid.cellFlags[i]);
        }
        assertSame(SceneLoader.levelWorlds[1], GameCanvas.world);
        float[] read = MathUtil.normals;
        // Reloading the same level, or loading with false, keeps the old array; loading level 0
        // with false switches the world but leaves level 1's data in place.
        SceneLoader.loadLevel(1, true);
        assertSame(read, MathUtil.normals);
        SceneLoader.loadLevel(0, false);
        assertSame(read, MathUtil.normals);
        assertSame(SceneLoader.levelWorlds[0], GameCanvas.world);
        SceneLoader.loadLevel(0, true);
        assertEquals(29 * 4 * 3, MathUtil.normals.length);
    }

    @Test
    public void heightAtFollowsTheCellCentreAndIsHighOutsideTheGrid() throws Exception {
        SceneLoader.loadLevel(2, true);
        // The point lies in column 3 and row 6, offset 0.1 from that cell's centre, where level
        // 2's height is 0.
        float[] point = {VectorMath.cellCenter(3) + 0.1F, 1.0F, VectorMath.cellCenter(6) - 0.1F};
        assertEquals(0.0F, VectorMath.heightAt(point, 6, 3), 1e-6F);
        // Centre points are indexed row * 10 + column, so raising entry 63 to 20 gives a height of
        // 20 * 0.02539856.
        MathUtil.cenPoints[6 * 10 + 3] = 20.0F;
        try {
            assertEquals(20.0F * 0.02539856F, VectorMath.heightAt(point, VectorMath.cellOf(point[2]), VectorMath.cellOf(point[0])), 1e-6F);
        } finally {
            MathUtil.cenPoints[6 * 10 + 3] = 0.0F;
        }
        // Row 10 lies outside the 10-wide grid, so the lookup answers 100.
        assertEquals(100.0F, VectorMath.heightAt(point, 10, 3), 0.0F);
        SceneLoader.loadLevel(0, true);
    }

    @Test
    public void layoutTextWrapsAtSpacesAndBreaksAtBreakCodes() throws Exception {
        // Help text: 5 paragraphs of 12 two-digit words; five words fit in a line.
        MenuScreens.layoutText(6);
        short[] starts = (short[]) field("lineStarts").get(null);
        assertEquals(15, ((Short) field("lineCount").get(null)).intValue());
        short[] offsets = (short[]) field("textOffsets").get(null);
        assertEquals(offsets[6], starts[0]);
        assertEquals(offsets[6] + 15, starts[1]);
        assertEquals(offsets[6] + 36, starts[3]);
        assertEquals(offsets[7], starts[15]);
    }

    private static Field field(String name) throws Exception {
        // setAccessible lets the test read private static fields of MenuScreens.
        Field field = MenuScreens.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
