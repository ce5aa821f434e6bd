import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Pickups, weapons, mines and effects, with the player facing one computer kart 0.6 ahead. */
public class WeaponsTest {
    private Racer player;
    private Racer computer;

    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    @Before
    public void duel() {
        Emulator.duel();
        player = Emulator.racer(0);
        computer = Emulator.racer(1);
        Emulator.drive(60);
        place(player, 0.254F);
        place(computer, 0.854F);
        Emulator.drive(1);
        computer.speed = 0.0F;
        computer.health = 200;
        player.health = 200;
        MathUtil.obstacles.removeAllElements();
        MathUtil.walkers.removeAllElements();
        // Every hit roll succeeds.
        VectorMath.random = new Random() {
            public int nextInt() {
                return 99;
            }
        };
    }

    private static void place(Racer racer, float x) {
        racer.kartGroup.setOrientation(0.0F, 0.0F, 1.0F, 0.0F);
        racer.heading[1] = 0.0F;
        racer.kartGroup.setTranslation(x, racer.groundHeight, 0.254F);
    }

    /** The player's frame with fire held, after its last shot's delay. */
    private void fire() {
        player.updateCooldown(GameCanvas.elapsedTime + 100000L);
        GameCanvas.keyStates[Emulator.FIRE] = true;
        player.update();
        GameCanvas.keyStates[Emulator.FIRE] = false;
    }

    /** Walker frames as GameCanvas runs them. */
    private static void fly(int frames) {
        for (int f = 0; f < frames; f++) {
            for (int i = 0; i < MathUtil.walkers.size(); i++) {
                Walker walker = (Walker) MathUtil.walkers.elementAt(i);
                if (walker.advance()) {
                    MathUtil.walkers.removeElementAt(i--);
                } else {
                    walker.moveNode();
                }
            }
        }
    }

    @Test
    public void aPickupInRangeIsTakenAndItsCellAndSlotAreFreedAgain() {
        ShipPlacer.freeCells[3][4] = false;
        ShipPlacer.slotFree[1] = false;
        ShipPlacer.firstGroupCount = 1;
        GridTracker pickup = ShipPlacer.sprites[1];
        pickup.start(30000L, computer.sensorPoints[5], new int[] {3, 4}, 0.02F);
        assertSame(GameCanvas.world, pickup.sprite.getParent());
        assertTrue(pickup.update(GameCanvas.elapsedTime));
        assertSame(computer, pickup.target);
        assertEquals(6, computer.heldItem);
        assertEquals(MathUtil.itemCount(1), computer.itemUses);
        assertSame(computer.kartGroup, SceneLoader.platformNodes[1].getParent());
        assertNull(pickup.sprite.getParent());
        assertTrue(ShipPlacer.freeCells[3][4] && ShipPlacer.slotFree[1]);
        assertEquals(0, ShipPlacer.firstGroupCount);
        // A second weapon replaces the first.
        computer.pickUpItem(9);
        assertNull(SceneLoader.platformNodes[1].getParent());
        assertTrue(ShipPlacer.firstGroupFree[1]);
        // Ammo, health, shield and boost.
        computer.pickUpItem(12);
        assertEquals(3, computer.ammo);
        assertEquals(20, computer.itemType);
        computer.health = MathUtil.maxHealth(computer.levelIndex) - 30;
        computer.pickUpItem(14);
        assertEquals(MathUtil.maxHealth(computer.levelIndex), computer.health);
        computer.pickUpItem(16);
        assertTrue(computer.shielded);
        computer.pickUpItem(17);
        assertTrue(computer.boosting);
        assertEquals(0.2F, computer.boostFactor, 0.0F);
    }

    @Test
    public void placedPickupsLeaveAfterTheirLifetimeAndFreeTheirCellsAndCounts() {
        MathUtil.clear(ShipPlacer.freeCells);
        MathUtil.clear(ShipPlacer.slotFree);
        MathUtil.clear(ShipPlacer.firstGroupFree);
        MathUtil.clear(ShipPlacer.secondGroupFree);
        ShipPlacer.firstGroupCount = ShipPlacer.secondGroupCount = ShipPlacer.thirdGroupCount = 0;
        VectorMath.random = new Random(7L);
        for (int i = 0; i < 4; i++) {
            ShipPlacer.placeShips();
        }
        assertEquals(2, ShipPlacer.firstGroupCount);
        assertEquals(1, ShipPlacer.thirdGroupCount);
        assertEquals(1, ShipPlacer.secondGroupCount);
        assertEquals(4, MathUtil.obstacles.size());
        int taken = 0;
        for (int r = 0; r < 10; r++) {
            for (int c = 0; c < 10; c++) {
                taken += ShipPlacer.freeCells[r][c] ? 0 : 1;
            }
        }
        assertEquals(4, taken);
        // Still there just before the 30 s lifetime ends, gone after it.
        computer.kartGroup.setTranslation(100.0F, 0.0F, 100.0F);
        player.kartGroup.setTranslation(-100.0F, 0.0F, -100.0F);
        Emulator.drive(1);
        Obstacle pickup = (Obstacle) MathUtil.obstacles.elementAt(0);
        assertFalse(pickup.update(pickup.startTime + 30000L));
        for (int i = 0; i < 4; i++) {
            pickup = (Obstacle) MathUtil.obstacles.elementAt(i);
            assertTrue(pickup.update(pickup.startTime + 30001L));
        }
        assertEquals(0, ShipPlacer.firstGroupCount + ShipPlacer.secondGroupCount + ShipPlacer.thirdGroupCount);
        for (int i = 0; i < ShipPlacer.slotFree.length; i++) {
            assertTrue(ShipPlacer.slotFree[i]);
        }
        // Health, the one second-group pickup left, is placed while the third mine pickup is out.
        ShipPlacer.firstGroupCount = 2;
        ShipPlacer.thirdGroupCount = 1;
        ShipPlacer.slotFree[8] = false;
        ShipPlacer.secondGroupFree[1] = ShipPlacer.secondGroupFree[2] = ShipPlacer.secondGroupFree[3] = false;
        ShipPlacer.placeShips();
        assertEquals(1, ShipPlacer.secondGroupCount);
        assertFalse(ShipPlacer.slotFree[9]);
    }

    @Test
    public void everyWeaponHitsTheKartInItsPath() {
        int[] items = {0, 6, 5, 7, 8, 9};
        int[] damage = {6, 10, 40, 40, 20, 30};
        for (int i = 0; i < items.length; i++) {
            computer.health = 200;
            if (items[i] != 0) {
                player.pickUpItem(items[i]);
            }
            fire();
            fly(20);
            assertEquals("item " + items[i], 200 - damage[i], computer.health);
            assertEquals(200, player.health);
            assertTrue(MathUtil.walkers.isEmpty());
        }
    }

    @Test
    public void theLastUseTakesTheWeaponOffAndTheGunStopsWhenItsCountIsOut() {
        player.pickUpItem(9);
        fire();
        assertEquals(9, player.heldItem);
        fire();
        assertEquals(0, player.heldItem);
        assertNull(SceneLoader.platformNodes[4].getParent());
        assertTrue(ShipPlacer.firstGroupFree[4]);
        // A shot is not fired again before its delay has passed.
        player.cooldown = 2;
        fire();
        GameCanvas.keyStates[Emulator.FIRE] = true;
        player.update();
        GameCanvas.keyStates[Emulator.FIRE] = false;
        assertEquals(1, player.cooldown);
        fire();
        assertEquals(0, player.cooldown);
        assertEquals(-1, player.heldItem);
        computer.health = 200;
        fire();
        assertEquals(200, computer.health);
    }

    @Test
    public void aDroppedMineHurtsTheKartThatDrivesOverIt() {
        player.pickUpItem(11);
        GameCanvas.keyStates[5] = true;
        player.update();
        assertFalse(GameCanvas.keyStates[5]);
        assertEquals(2, player.ammo);
        Obstacle mine = (Obstacle) MathUtil.obstacles.lastElement();
        assertSame(GameCanvas.world, mine.sprite.getParent());
        // The kart that dropped it is still on it, so it is not armed yet.
        assertFalse(mine.update(GameCanvas.elapsedTime));
        float[] spot = player.sensorPoints[4].clone();
        player.kartGroup.translate(0.0F, 0.0F, 1.0F);
        player.update();
        assertFalse(mine.update(GameCanvas.elapsedTime));
        assertEquals(200, player.health);
        computer.kartGroup.setTranslation(spot[0], spot[1], spot[2]);
        computer.speed = 0.01F;
        computer.update();
        assertTrue(mine.update(GameCanvas.elapsedTime));
        assertEquals(160, computer.health);
        assertEquals(0.005F, computer.speed, 1e-6F);
        assertNull(mine.sprite.getParent());
    }

    @Test
    public void timedEffectsUndoWhatTheySetWhenTheyRunOut() {
        player.pickUpItem(20);
        AnimatedEffect held = (AnimatedEffect) MathUtil.obstacles.lastElement();
        assertTrue(player.invincible && player.boosting);
        assertEquals(-1.0F, player.boostFactor, 0.0F);
        player.pickUpItem(21);
        AnimatedEffect noItems = (AnimatedEffect) MathUtil.obstacles.lastElement();
        assertFalse(player.canUseItem);
        player.pickUpItem(15);
        AnimatedEffect speedUp = (AnimatedEffect) MathUtil.obstacles.lastElement();
        assertTrue(player.speedUp);
        assertSame(player.kartGroup, speedUp.sprite.getParent());
        assertFalse(held.update(held.deadline));
        assertTrue(held.update(held.deadline + 1));
        assertFalse(player.invincible || player.boosting);
        assertEquals(0.0F, player.boostFactor, 0.0F);
        assertTrue(noItems.update(noItems.deadline + 1));
        assertTrue(player.canUseItem);
        assertTrue(speedUp.update(speedUp.deadline + 1));
        assertFalse(player.speedUp);
        assertTrue(ShipPlacer.secondGroupFree[1]);
        assertNull(speedUp.sprite.getParent());
    }

    @Test
    public void projectilesStopAtTheGroundAndTheirBlastReachesTheirOwner() {
        SceneLoader.gemSprite.launch(new float[] {0.0F, -1.0F, 0.0F}, new float[] {-1.0F, 0.1F, -1.0F}, false, 0);
        fly(1);
        assertTrue(MathUtil.walkers.isEmpty());
        assertNull(SceneLoader.gemSprite.node.getParent());
        // A coin shot into the ground at the computer's feet hurts the computer that fired it.
        SceneLoader.coinSprite.launch(new float[] {0.0F, -1.0F, 0.0F}, computer.sensorPoints[5], false, computer.isPlayer);
        fly(2);
        assertEquals(160, computer.health);
        assertEquals(200, player.health);
    }

    @Test
    public void aDeadKartExplodesAndFreesItsItem() {
        computer.pickUpItem(6);
        computer.pickUpItem(16);
        assertSame(computer.kartGroup, SceneLoader.timerSprite.sprite.getParent());
        computer.health = -1;
        Emulator.frames(2);
        assertFalse(MathUtil.racers.contains(computer));
        assertNull(SceneLoader.platformNodes[1].getParent());
        assertNull(SceneLoader.timerSprite.sprite.getParent());
        assertTrue(ShipPlacer.firstGroupFree[1]);
        boolean wreck = false;
        for (int i = 0; i < SceneLoader.exNodes.length; i++) {
            wreck |= SceneLoader.exNodes[i].getParent() == GameCanvas.world;
        }
        assertTrue(wreck);
    }
}
