import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** A race: its start, driving, computer racers' routes, and how each kind of race ends. */
public class RaceTest {
    @BeforeClass
    public static void load() throws Exception {
        Emulator.start();
    }

    @Test
    public void upAcceleratesLeftTurnsAndTheKartStopsAtTheGridEdge() {
        Emulator.duel();
        Racer player = Emulator.racer(0);
        Emulator.frames(60);
        // Settled on its wheels: each wheel rides at groundHeight over the flat ground.
        assertEquals(player.groundHeight, player.sensorPoints[0][1], 1e-3F);
        // Placed at x 1.5, so the checks below measure the drive from there.
        Emulator.place(player, 1.5F, 0.25F);
        // Pressed but not released, so the throttle stays on for the rest of the test.
        Emulator.canvas.keyPressed(Emulator.UP);
        Emulator.frames(30);
        assertTrue(player.speed > 0.0F);
        // Driving forward moved the kart along +x past the 1.5 it started from.
        assertTrue(player.sensorPoints[4][0] > 1.55F);
        Emulator.hold(Emulator.LEFT, 10);
        assertTrue(player.heading[1] > 0.0F);
        // F1 switches to the in-kart view and back; 9 hides the HUD.
        Emulator.canvas.keyPressed(57);
        Emulator.press(Emulator.LEFT_SOFT);
        assertFalse(Racer.renderingEnabled);
        assertFalse(MenuScreens.showHud);
        Emulator.canvas.keyPressed(57);
        Emulator.press(Emulator.LEFT_SOFT);
        assertTrue(Racer.renderingEnabled);
        assertTrue(MenuScreens.showHud);
        // The left turn took the kart toward -z, below the 0.25 it started at.
        assertTrue(player.sensorPoints[4][2] < 0.25F);
        // 600 frames of throttle drive the kart to the grid edge.
        Emulator.frames(600);
        Emulator.canvas.keyReleased(Emulator.UP);
        // The throttle stays on after the key is let go, and the edge stops the kart again within
        // a few frames.
        for (int f = 0; f < 5 && player.speed != 0.0F; f++) {
            Emulator.frames(1);
        }
        assertEquals(0.0F, player.speed, 0.0F);
        assertTrue(player.sensorPoints[4][0] < 5 * 0.50797117F);
        // Stopping at the edge leaves the kart alive.
        assertTrue(player.health > 0);
    }

    @Test
    public void aComputerRacerFollowsItsRouteToTheCellItHeadsFor() {
        Emulator.duel();
        // Every target the racer may choose is the corner cell (0, 0).
        Racer.lastCell[0] = Racer.nearestCells[0][0] = Racer.nearestCells[1][0] = Racer.secondCell[0] = Racer.backupCell[0] = 0;
        Racer.lastCell[1] = Racer.nearestCells[0][1] = Racer.nearestCells[1][1] = Racer.secondCell[1] = Racer.backupCell[1] = 0;
        Racer racer = Emulator.racer(1);
        // At zero health, with the health pickup out, it still plans its route.
        Racer.stage = 14;
        racer.health = 0;
        // With cell indexes not negative, the sum is 0 only at (0, 0); 3000 frames bound the wait.
        for (int f = 0; f < 3000 && racer.currentCell[0] + racer.currentCell[1] > 0; f++) {
            Emulator.frames(1);
        }
        assertEquals(0, racer.currentCell[0] + racer.currentCell[1]);
        // The racer arrives still at 0: zero health does not take it out the way -1 does in the
        // other tests.
        assertEquals(0, racer.health);
    }

    @Test
    public void aComputerRacerFacingANearRivalAtZeroHealthHeadsForTheRivalsCell() {
        Emulator.duel();
        Racer player = Emulator.racer(0);
        Racer racer = Emulator.racer(1);
        // 60 frames let both karts settle before they are placed.
        Emulator.frames(60);
        // Facing the player ahead, whose last cell is taken to be the racer's own.
        Emulator.place(racer, 0.254F, 0.254F);
        // The player is 0.6 ahead along x.
        Emulator.place(player, 0.854F, 0.254F);
        // One frame updates the racer's current cell before it is copied into lastCell.
        Emulator.frames(1);
        player.health = 0;
        racer.rivalAhead = true;
        System.arraycopy(racer.currentCell, 0, Racer.lastCell, 0, 2);
        // Stopped with a forward direction pending and no weapon, it re-plans on its next planning frame.
        racer.speed = 0.0F;
        racer.lastSpeed = 1.0E-5F;
        racer.heldItem = -1;
        // Every other target is (9, 9), so nextCell becomes lastCell only if the racer plans
        // toward the rival.
        Racer.nearestCells[0][0] = Racer.nearestCells[1][0] = Grid.nextCell[0] = 9;
        Racer.nearestCells[0][1] = Racer.nearestCells[1][1] = Grid.nextCell[1] = 9;
        // 10 frames cover the next planning frame.
        Emulator.frames(10);
        assertEquals(Racer.lastCell[0] + "," + Racer.lastCell[1], Grid.nextCell[0] + "," + Grid.nextCell[1]);
    }

    @Test
    public void theCareerRaceIsLostWhenThePlayerDies() {
        Emulator.startRace(false);
        // Health below zero ends a career race; a few frames reach the end state.
        Emulator.racer(0).health = -1;
        Emulator.frames(3);
        assertEquals(15, MenuScreens.currentState);
        assertFalse(MathUtil.won);
    }

    @Test
    public void inFreePlayComputerKartsComeBackAndThePlayersDeathEndsTheRace() {
        Emulator.startRace(true);
        assertTrue(MathUtil.freePlay);
        Racer dead = Emulator.racer(2);
        // A computer kart below zero health leaves the racers and is parked.
        dead.health = -1;
        Emulator.frames(2);
        assertEquals(3, MathUtil.racers.size());
        assertTrue(GameCanvas.parkedObjects.contains(dead));
        // A respawn time of now brings it back within the next frames.
        dead.respawnTime = GameCanvas.elapsedTime;
        Emulator.frames(2);
        assertEquals(4, MathUtil.racers.size());
        assertTrue(MathUtil.racers.contains(dead));
        // The race goes on while only computer karts fall.
        assertEquals(0, MenuScreens.currentState);
        // A loss still records the free-play score for the level.
        MathUtil.score = 120;
        Emulator.racer(0).health = -1;
        Emulator.frames(2);
        assertEquals(15, MenuScreens.currentState);
        assertFalse(MathUtil.won);
        assertEquals(120, SlotTable.freePlayScores[MenuScreens.selectedIndex][1]);
    }

    @Test
    public void gridSearchAvoidsClosedBlockedAndPreviousCells() {
        // Fresh grid state, no route history, headAway off.
        MathUtil.clear(Grid.cellFree);
        MathUtil.clear(Grid.cellFlags);
        Grid.pathStack.removeAllElements();
        Grid.headAway = false;
        // The target is (5, 9), straight on from (5, 5) when coming from (5, 4).
        Grid.nextCell[0] = 5;
        Grid.nextCell[1] = 9;
        // Straight on toward the target.
        assertTrue(Grid.findPath(5, 5, 5, 4, true));
        assertEquals("5,6", Grid.foundDir[0] + "," + Grid.foundDir[1]);
        // foundDir is the next cell and foundCell the one beyond it.
        assertEquals("5,7", Grid.foundCell[0] + "," + Grid.foundCell[1]);
        // Never straight back: with the target behind, the route still leaves by a side.
        assertTrue(Grid.findPath(5, 5, 5, 6, true));
        // A second index of 5 means a cell beside (5, 5), not ahead or behind.
        assertTrue(Grid.foundDir[1] == 5);
        // A closed cell, a blocked cell and a cell taken by a racer are all gone round.
        Grid.cellFlags[5 * 10 + 6] = false;
        assertTrue(Grid.findPathVia(5, 5, 5, 4, 5, 7, true));
        assertTrue(Grid.foundDir[0] != 5);
        int side = Grid.foundDir[0];
        // The side taken is marked visited and the mirror side blocked: side 4 blocks 6 and side 6
        // blocks 4.
        Grid.pathStack.addElement(new int[] {side, 5});
        Grid.cellFree[10 - side][5] = false;
        assertFalse(Grid.findPathVia(5, 5, 5, 4, 5, 7, true));
        // With no route, foundAlt still names the closed cell ahead.
        assertEquals("5,6", Grid.foundAlt[0] + "," + Grid.foundAlt[1]);
        assertFalse(Grid.findPath(5, 5, 5, 4, true));
        // Only the last argument differs, and with it false a route is found.
        assertTrue(Grid.findPath(5, 5, 5, 4, false));
        // Away from the target with headAway.
        MathUtil.clear(Grid.cellFree);
        MathUtil.clear(Grid.cellFlags);
        Grid.pathStack.removeAllElements();
        Grid.headAway = true;
        assertTrue(Grid.findPath(5, 5, 5, 4, true));
        // With headAway the route does not step toward the target at 9.
        assertTrue(Grid.foundDir[1] <= 5);
        Grid.headAway = false;
    }

    @Test
    public void steerTurnsTowardTheWaypointAndAWaypointBehindIsTooSharp() {
        Emulator.startRace(false);
        Racer racer = Emulator.racer(1);
        // The racer sits at the centre of cell 5 on both x and z.
        racer.sensorPoints[4][0] = VectorMath.cellCenter(5);
        racer.sensorPoints[4][2] = VectorMath.cellCenter(5);
        // Travelling toward +x; -z is to the left.
        racer.upAxis[0] = 1.0F;
        racer.upAxis[1] = 0.0F;
        racer.upAxis[2] = 0.0F;
        racer.speed = 0.01F;
        racer.lastSafeCell[0] = 5;
        racer.lastSafeCell[1] = 6;
        // A waypoint straight ahead needs no steering.
        assertEquals(0, RouteHelper.steerFor(racer));
        racer.lastSafeCell[0] = 4;
        // A waypoint on the -z side steers left, with a positive value.
        int left = RouteHelper.steerFor(racer);
        assertEquals(34, left);
        // Moving the racer back 1 along x puts the waypoint further ahead, so the angle and the
        // steer shrink.
        racer.sensorPoints[4][0] -= 1.0F;
        int gentle = RouteHelper.steerFor(racer);
        assertTrue(gentle > 0 && gentle < 34);
        racer.lastSafeCell[0] = 6;
        // The mirror waypoint on +z gives the same steer with the sign flipped.
        assertEquals(-gentle, RouteHelper.steerFor(racer));
        racer.speed = -0.01F;
        // Reversing changes the result for the same waypoint.
        assertEquals(36, RouteHelper.steerFor(racer));
        // Reversing toward a waypoint behind and to the left of travel takes a right-hand steer.
        racer.lastSafeCell[1] = 2;
        assertEquals(-34, RouteHelper.steerFor(racer));
        // Cells sharing a side are adjacent; diagonal ones are not.
        assertTrue(RouteHelper.isAdjacent(4, 5, 5, 5));
        assertFalse(RouteHelper.isAdjacent(4, 4, 5, 5));
    }

    @Test
    public void hitDamageDependsOnKindDifficultyShieldAndSpeedUp() {
        Emulator.startRace(false);
        Racer player = Emulator.racer(0);
        Racer computer = Emulator.racer(1);
        // Damage from hit 35 on the player at difficulty 0, 1 and 2; it grows with difficulty.
        int[] expected = {14, 40, 53};
        for (int difficulty = 0; difficulty < 3; difficulty++) {
            MathUtil.difficulty = difficulty;
            player.health = 100;
            player.hit(35, false);
            assertEquals(100 - expected[difficulty], player.health);
        }
        computer.health = 100;
        computer.hit(36, true);
        assertEquals(70, computer.health);
        computer.armoured = true;
        computer.hit(37, false);
        assertEquals(55, computer.health);
        // Put back to 0 so later tests do not run at a harder difficulty.
        MathUtil.difficulty = 0;
    }

    @Test
    public void kartsThatCollideLoseHealthByTheOthersWeightOnTheFirstFrameOfAContact() {
        Emulator.duel();
        Racer player = Emulator.racer(0);
        Racer other = Emulator.racer(1);
        Emulator.frames(40);
        // Half a unit apart on x with the other kart at rest, so the player drives into it.
        Emulator.place(player, 0.254F, 0.254F);
        Emulator.place(other, 0.754F, 0.254F);
        other.speed = other.lastSpeed = 0.0F;
        other.forward = other.reverse = false;
        int playerHealth = player.health;
        int otherHealth = other.health;
        Emulator.canvas.keyPressed(Emulator.UP);
        // Stops at the first frame of contact, or after 300.
        for (int f = 0; f < 300 && !player.collided; f++) {
            Emulator.frames(1);
        }
        // The other kart weighs twice the player's.
        int playerLoss = playerHealth - player.health;
        assertTrue(playerLoss > otherHealth - other.health);
        // Three more frames of contact take no more health from the player.
        Emulator.frames(3);
        Emulator.canvas.keyReleased(Emulator.UP);
        assertEquals(playerHealth - playerLoss, player.health);
    }
}
