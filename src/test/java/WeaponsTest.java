/*
 * Runs a two-kart duel in the emulator and checks pickups, fired weapons, dropped mines, timed
 * effects, projectiles and kart death through the static state of the game classes. Each test
 * starts from the layout that duel() builds. Both karts have 200 health, the obstacle and walker
 * lists are empty, and the random source's nextInt() returns 99. restoreRandom() puts a fresh
 * Random back afterwards. Tests call game methods or press keys, advance time with
 * Emulator.frames, and then read fields and scene graph parents to see what changed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pickups, weapons, mines and effects, with the player facing one computer kart 0.6 ahead. */
public class WeaponsTest {
    private Racer player;
    private Racer computer;

    @BeforeClass
    public static void load() throws Exception {
        // Runs once for the whole class, so anything a test changes that duel() does not reset
        // carries into later tests.
        Emulator.start();
    }

    @Before
    public void duel() {
        Emulator.duel();
        player = Emulator.racer(0);
        computer = Emulator.racer(1);
        Emulator.frames(60);
        // Placing happens after sixty frames, and one more frame then runs with the karts at their
        // new spots before their speeds and health are overwritten.
        Emulator.place(player, 0.254F, 0.254F);
        Emulator.place(computer, 0.854F, 0.254F);
        Emulator.frames(1);
        // The computer kart stands still.
        computer.speed = computer.lastSpeed = 0.0F;
        computer.forward = computer.reverse = false;
        // A fixed base of 200 lets every damage check compare against a known number, e.g. a 40
        // point hit leaves 160.
        computer.health = 200;
        player.health = 200;
        // Emptying both lists drops anything added during the frames above, so size and isEmpty
        // checks count only what each test adds.
        MathUtil.obstacles.removeAllElements();
        MathUtil.walkers.removeAllElements();
        // Every hit roll succeeds.
        VectorMath.random = new Random() {
            public int nextInt() {
                return 99;
            }
        };
    }

    @After
    public void restoreRandom() {
        // VectorMath.random is static, so without this a test's fixed or seeded source would reach
        // the next test.
        VectorMath.random = new Random();
    }

    /** Fire, then frames for the shot to fly. */
    private static void fire() {
        Emulator.press(Emulator.FIRE);
        Emulator.frames(40);
    }

    @Test
    public void aPickupInRangeIsTakenAndItsCellAndSlotAreFreedAgain() {
        // Marking the cell and slot taken first lets the later check show that collecting the
        // pickup frees them again.
        ShipPlacer.freeCells[3][4] = false;
        ShipPlacer.slotFree[1] = false;
        GridTracker pickup = ShipPlacer.sprites[1];
        // Starting the pickup at the computer's sensor point puts it in range, so a single frame
        // is enough for it to be taken.
        pickup.start(30000L, computer.sensorPoints[5], new int[] {3, 4}, 0.02F);
        assertSame(GameCanvas.world, pickup.sprite.getParent());
        Emulator.frames(1);
        assertFalse(MathUtil.obstacles.contains(pickup));
        assertSame(computer, pickup.target);
        assertEquals(6, computer.heldItem);
        assertEquals(MathUtil.itemCount(1), computer.itemUses);
        // The node at the sprite's index in platformNodes is hung under the kart that took the
        // pickup.
        assertSame(computer.kartGroup, SceneLoader.platformNodes[1].getParent());
        assertNull(pickup.sprite.getParent());
        assertTrue(ShipPlacer.freeCells[3][4] && ShipPlacer.slotFree[1]);
        assertEquals(1, ShipPlacer.firstGroupCount);
        // A second weapon replaces the first.
        computer.pickUpItem(9);
        assertNull(SceneLoader.platformNodes[1].getParent());
        assertTrue(ShipPlacer.firstGroupFree[1]);
        // Ammo, health, shield and boost.
        computer.pickUpItem(12);
        assertEquals(3, computer.ammo);
        assertEquals(20, computer.itemType);
        // Health is set 30 below the vehicle's maximum, so the check after item 14 shows health
        // rises exactly to that cap.
        computer.health = MathUtil.maxHealth(computer.vehicle) - 30;
        computer.pickUpItem(14);
        assertEquals(MathUtil.maxHealth(computer.vehicle), computer.health);
        computer.pickUpItem(16);
        assertTrue(computer.strongHits);
        computer.pickUpItem(17);
        assertTrue(computer.boosting);
        assertEquals(0.2F, computer.boostFactor, 0.0F);
    }

    @Test
    public void pickupsArePlacedByGroupAndLeaveAfterTheirLifetime() {
        MathUtil.clear(ShipPlacer.freeCells);
        MathUtil.clear(ShipPlacer.slotFree);
        MathUtil.clear(ShipPlacer.firstGroupFree);
        MathUtil.clear(ShipPlacer.secondGroupFree);
        ShipPlacer.firstGroupCount = ShipPlacer.secondGroupCount = ShipPlacer.thirdGroupCount = 0;
        // A fixed seed makes each draw repeat from run to run, and the counts 2, 1 and 1 below
        // depend on it.
        VectorMath.random = new Random(7L);
        for (int i = 0; i < 4; i++) {
            ShipPlacer.placePickups();
        }
        assertEquals(2, ShipPlacer.firstGroupCount);
        assertEquals(1, ShipPlacer.thirdGroupCount);
        assertEquals(1, ShipPlacer.secondGroupCount);
        assertEquals(4, MathUtil.obstacles.size());
        int taken = 0;
        // Counts taken cells over the 10 by 10 grid; four placements must take four distinct
        // cells.
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                taken += ShipPlacer.freeCells[r][c] ? 0 : 1;
            }
        }
        assertEquals(4, taken);
        // The second-group pickup, placed last, leaves on the frame after its lifetime and frees
        // its cell, slot and count.
        computer.kartGroup.setTranslation(100.0F, 0.0F, 100.0F);
        player.kartGroup.setTranslation(-100.0F, 0.0F, -100.0F);
        GridTracker leaving = (GridTracker) MathUtil.obstacles.lastElement();
        // A deadline equal to the current elapsed time makes the lifetime end now.
        leaving.deadline = GameCanvas.elapsedTime;
        Emulator.frames(1);
        assertEquals(3, MathUtil.obstacles.size());
        assertNull(leaving.sprite.getParent());
        // The slot index is the pickup's type minus 5.
        assertTrue(ShipPlacer.slotFree[leaving.type - 5]);
        assertEquals(3, ShipPlacer.firstGroupCount + ShipPlacer.secondGroupCount + ShipPlacer.thirdGroupCount);
        // Health, the one second-group pickup left, is placed while the third mine pickup is out.
        ShipPlacer.firstGroupCount = 2;
        ShipPlacer.thirdGroupCount = 1;
        ShipPlacer.slotFree[8] = false;
        ShipPlacer.secondGroupFree[1] = ShipPlacer.secondGroupFree[2] = ShipPlacer.secondGroupFree[3] = false;
        ShipPlacer.placePickups();
        assertEquals(1, ShipPlacer.secondGroupCount);
        assertFalse(ShipPlacer.slotFree[9]);
    }

    @Test
    public void aDrawOfZeroPlacesAPickup() {
        MathUtil.clear(ShipPlacer.freeCells);
        MathUtil.clear(ShipPlacer.slotFree);
        MathUtil.clear(ShipPlacer.firstGroupFree);
        ShipPlacer.firstGroupCount = 0;
        // A draw of 0 must still give a placement; the check shows that it lands in slot 0.
        VectorMath.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
        ShipPlacer.placePickups();
        assertEquals(1, ShipPlacer.firstGroupCount);
        assertFalse(ShipPlacer.slotFree[0]);
    }

    @Test
    public void everyWeaponHitsTheKartInItsPath() {
        // These arrays run in parallel: damage[i] is what items[i] takes off the computer, e.g.
        // item 8 leaves 200 - 20 = 180. Item 0 fires without picking anything up first.
        int[] items = {0, 6, 5, 7, 8, 9};
        int[] damage = {6, 10, 40, 40, 20, 30};
        for (int i = 0; i < items.length; i++) {
            // Health is reset every round so each damage value is measured alone.
            computer.health = 200;
            if (items[i] != 0) {
                player.pickUpItem(items[i]);
            }
            fire();
            assertEquals("item " + items[i], 200 - damage[i], computer.health);
            assertEquals(200, player.health);
            // An empty walkers list shows that nothing from the shot is still in flight after
            // fire()'s 40 frames.
            assertTrue(MathUtil.walkers.isEmpty());
        }
    }

    @Test
    public void theLastUseTakesTheWeaponOffAndTheGunStopsWhenItsCountIsOut() {
        player.pickUpItem(9);
        fire();
        // The item is still held after one shot, so item 9 has more than one use.
        assertEquals(9, player.heldItem);
        // The rocket's delay is 1.5 s.
        Emulator.frames(40);
        fire();
        // The second shot is its last use: the held item becomes 0, and its node at
        // platformNodes[4] is detached and entry 4 freed.
        assertEquals(0, player.heldItem);
        assertNull(SceneLoader.platformNodes[4].getParent());
        assertTrue(ShipPlacer.firstGroupFree[4]);
        // Fire held shoots the gun once until its delay has passed.
        Emulator.frames(40);
        // Starting at 2 and holding fire for 5 frames leaves 1, so holding fire shoots only once.
        player.cooldown = 2;
        Emulator.hold(Emulator.FIRE, 5);
        assertEquals(1, player.cooldown);
        Emulator.frames(10);
        fire();
        assertEquals(0, player.cooldown);
        // Once the count reaches 0 the held item becomes -1, and a further shot leaves the
        // computer at 200.
        assertEquals(-1, player.heldItem);
        computer.health = 200;
        fire();
        assertEquals(200, computer.health);
    }

    @Test
    public void aDroppedMineHurtsTheKartThatDrivesOverIt() {
        player.pickUpItem(11);
        // Pressing key code 49 drops one mine, as the ammo falling to 2 shows.
        Emulator.press(49);
        assertEquals(2, player.ammo);
        Obstacle mine = (Obstacle) MathUtil.obstacles.lastElement();
        assertSame(GameCanvas.world, mine.sprite.getParent());
        // The kart that dropped it is still on it, and then drives off it.
        float[] spot = player.sensorPoints[4].clone();
        player.kartGroup.translate(0.0F, 0.0F, 1.0F);
        Emulator.frames(2);
        assertTrue(MathUtil.obstacles.contains(mine));
        assertEquals(200, player.health);
        computer.kartGroup.setTranslation(spot[0], spot[1], spot[2]);
        Emulator.frames(2);
        assertFalse(MathUtil.obstacles.contains(mine));
        // 200 - 40 = 160 is the mine's damage to the kart that drove onto it.
        assertEquals(160, computer.health);
        assertNull(mine.sprite.getParent());
    }

    @Test
    public void aSeventhMineOfAKindReplacesTheOldestWithItsTrigger() {
        float[][] spots = new float[7][];
        for (int i = 0; i < 7; i++) {
            // A pickup at i = 0, 3 and 6 refills ammo, so all seven drops have a mine.
            if (i % 3 == 0) {
                player.pickUpItem(11);
            }
            // Each drop is made 0.2 further along so the mines lie apart.
            player.kartGroup.translate(0.0F, 0.0F, 0.2F);
            Emulator.frames(1);
            spots[i] = player.sensorPoints[4].clone();
            Emulator.press(49);
        }
        player.kartGroup.translate(0.0F, 0.0F, 0.5F);
        Emulator.frames(2);
        // Seven drops leave six obstacles, so one mine was removed.
        assertEquals(6, MathUtil.obstacles.size());
        // Nothing is left where the first lay; the seventh goes off where it lies.
        for (int i = 0; i < 7; i += 6) {
            computer.kartGroup.setTranslation(spots[i][0], spots[i][1], spots[i][2]);
            Emulator.frames(2);
        }
        // Only one 40 point hit lands over both visits.
        assertEquals(160, computer.health);
    }

    @Test
    public void timedEffectsUndoWhatTheySetWhenTheyRunOut() {
        player.pickUpItem(20);
        // lastElement after each pickup gives the effect that pickup has just added.
        AnimatedEffect held = (AnimatedEffect) MathUtil.obstacles.lastElement();
        assertTrue(player.invincible && player.boosting);
        assertEquals(-1.0F, player.boostFactor, 0.0F);
        player.pickUpItem(21);
        AnimatedEffect noItems = (AnimatedEffect) MathUtil.obstacles.lastElement();
        player.pickUpItem(15);
        AnimatedEffect armour = (AnimatedEffect) MathUtil.obstacles.lastElement();
        assertSame(player.kartGroup, armour.sprite.getParent());
        Emulator.frames(2);
        assertTrue(player.invincible && player.armoured && !player.canUseItem);
        // Ending all three deadlines at once checks that each effect undoes only the flags it set.
        held.deadline = noItems.deadline = armour.deadline = GameCanvas.elapsedTime;
        Emulator.frames(2);
        assertFalse(player.invincible || player.boosting);
        assertEquals(0.0F, player.boostFactor, 0.0F);
        assertTrue(player.canUseItem);
        assertFalse(player.armoured);
        assertTrue(ShipPlacer.secondGroupFree[1]);
        assertNull(armour.sprite.getParent());
    }

    @Test
    public void projectilesStopAtTheGroundAndTheirBlastReachesTheirOwner() {
        // A rocket skimming the ground at the computer, then a shot down into the ground elsewhere:
        // each keeps its own path.
        float[] start = {0.454F, 0.01F, 0.254F};
        // The rocket starts 0.4 short of the computer along x, low at y 0.01, heading in +x; 200 -
        // 30 = 170.
        SceneLoader.rocket.launch(new float[] {1.0F, 0.0F, 0.0F}, start, false, player.racerIndex);
        // This shot goes straight down from (-1, 0.1, -1), away from both karts, and its node must
        // leave the scene.
        SceneLoader.gemSprite.launch(new float[] {0.0F, -1.0F, 0.0F}, new float[] {-1.0F, 0.1F, -1.0F}, false, 0);
        Emulator.frames(20);
        assertEquals(170, computer.health);
        assertTrue(MathUtil.walkers.isEmpty());
        assertNull(SceneLoader.gemSprite.node.getParent());
        computer.health = 200;
        // A coin shot into the ground at the computer's feet hurts the computer that fired it.
        SceneLoader.coinSprite.launch(new float[] {0.0F, -1.0F, 0.0F}, computer.sensorPoints[5], false, computer.racerIndex);
        Emulator.frames(6);
        assertEquals(160, computer.health);
        assertEquals(200, player.health);
    }

    @Test
    public void aDeadKartExplodesAndFreesItsItem() {
        computer.pickUpItem(6);
        computer.pickUpItem(16);
        assertSame(computer.kartGroup, SceneLoader.timerSprite.sprite.getParent());
        // Health just below zero is enough for the kart to be treated as dead within two frames.
        computer.health = -1;
        Emulator.frames(2);
        assertFalse(MathUtil.racers.contains(computer));
        assertNull(SceneLoader.platformNodes[1].getParent());
        assertNull(SceneLoader.timerSprite.sprite.getParent());
        assertTrue(ShipPlacer.firstGroupFree[1]);
        boolean wreck = false;
        // A wreck is shown if any explosion node hangs from the world.
        for (int i = 0; i < SceneLoader.exNodes.length; i++) {
            wreck |= SceneLoader.exNodes[i].getParent() == GameCanvas.world;
        }
        assertTrue(wreck);
    }
}
