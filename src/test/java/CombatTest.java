/*
 * Drives level 1 through the Phone harness and checks how guards, the camera, the searchlight, the
 * trap, the falling part and the spawner react to the player. start plays level 1 once for the
 * class, and freshLevel reloads it before each test and looks up the shelf guard and the camera
 * again. The tests read those two fields. Each test places the player with Phone.put, feeds keys
 * or frames, and waits on game state with Phone.await.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** In level 1: shooting, knocking out, landing on a guard; guards and the other watchers. */
public class CombatTest {

    /**
     * The guard standing at x 436 in level 1. From 46 px away (x 390) a shot kills it, and from 13
     * px (x 423) fire knocks it out, as the two shooting tests expect.
     */
    static Actor shelfGuard;
    static Enemy camera;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.play(1);
    }

    @Before
    public void freshLevel() {
        Phone.between(() -> {
            Game.screenState = 0;
            // a new level also clears the statistics
            Game.loadLevel(1);
            Game.taskFlags[0] = Game.taskFlags[1] = Game.taskFlags[2] = true;
            for (GameObject o : Game.entities) {
                // posX holds pixels shifted left by 8, which is how the guard compares it with its
                // patrol ends, so >> 8 gives pixels.
                if (o instanceof Actor && o.posX >> 8 == 436) {
                    shelfGuard = (Actor) o;
                }
                if (o instanceof Enemy && ((Enemy) o).type == 7) {
                    camera = (Enemy) o;
                }
            }
        });
    }

    static void fire() {
        Phone.tap(Phone.FIRE);
        // Returns once the player's layer is back to 0, which the tests treat as the end of the
        // shot.
        Phone.await("the shot", () -> Game.player.layer == 0);
    }

    @Test
    public void aShotKillsTheGuard() {
        Phone.put(390, 109, false);
        fire();
        // Actor.trigger sets lane to -1 once life drops below zero, so a negative lane marks a
        // dead guard. It also counts the kill in playerStats[1] and shows frame 3.
        Phone.await("the beam", () -> shelfGuard.lane < 0);
        assertEquals(1, Game.playerStats[0]);
        assertEquals(1, Game.playerStats[1]);
        assertTrue(shelfGuard.life < 0);
        assertTrue(shelfGuard.isFrame(3));
    }

    @Test
    public void fireAtCloseRangeKnocksTheGuardOutUntilItsTimeComes() {
        Phone.put(423, 109, false);
        fire();
        // A knocked-out guard goes through setLane, which gives layer 20 and frame 9 but leaves
        // lane non-negative, unlike a kill.
        assertEquals(20, shelfGuard.layer);
        assertTrue(shelfGuard.isFrame(9));
        assertEquals(1, Game.playerStats[2]);
        assertEquals(0, Game.playerStats[1]);
        Phone.frames(3);
        assertEquals("still out", 20, shelfGuard.layer);
        // Slot 2 holds the wake time in seconds. Writing the current second lets the next update
        // pass the time check, show frame 0 and return to watching on layer 17.
        Phone.between(() -> shelfGuard.writeInt(2, (int) (System.currentTimeMillis() / 1000L)));
        Phone.frames(2);
        assertEquals("awake", 17, shelfGuard.layer);
        assertTrue(shelfGuard.lane >= 0);
    }

    @Test
    public void droppingOntoTheGuardPutsItDownAtNoCost() {
        Phone.put(445, 65, true);
        Phone.hold(Phone.LEFT, 8);
        Phone.await("the landing", () -> shelfGuard.lane < 0);
        assertEquals(1, Game.playerStats[2]);
        assertEquals(3, Game.remainingLives);
        // The guard's update breaks at once while lane is negative, so it can no longer shoot, and
        // the three lives must hold.
        Phone.frames(3);
        assertEquals(3, Game.remainingLives);
    }

    @Test
    public void aGuardWalksToEachEndWaitsAndTurns() {
        Actor[] guard = new Actor[1];
        Phone.put(236, 153, false);
        // Ends 198 and 242, a wait of 4 updates, flag false: the guard starts walking right at 352
        // units (1.375 px) per update. It stands at y 66 and the player at y 153, 87 px apart, so
        // it never sees the player, because sight needs a vertical gap under 2816 units (11 px).
        Phone.between(() -> guard[0] = new Actor(2, 11, Game.camera, 220, 66, (byte) 17, 198, 242, 4, false));
        Phone.await("the right end", () -> guard[0].posX >> 8 == 242);
        assertEquals(0, guard[0].flags & 1);
        // At the right end the wait counter must reach 4 before the state turns to 0 and the guard
        // walks left, so after three frames it has not moved.
        Phone.frames(3);
        assertEquals("waiting", 242, guard[0].posX >> 8);
        Phone.await("the walk back", () -> guard[0].posX >> 8 < 240);
        assertEquals(1, guard[0].flags & 1);
        Phone.await("the left end", () -> guard[0].posX >> 8 == 198);
    }

    @Test
    public void aGuardSeesTheVisiblePlayerRaisesTheAlertOnceAndShoots() {
        Actor[] guard = new Actor[1];
        Phone.put(203, 153, true);
        // Both ends are at 181 with a wait of 10, so the guard only turns in place. While it faces
        // right it sees up to 8 * 2816 units (88 px). The player at 203 is 22 px off but hidden,
        // and at 258 it is 77 px off and visible.
        Phone.between(() -> guard[0] = new Actor(2, 11, Game.camera, 181, 154, (byte) 17, 181, 181, 10, false));
        Phone.frames(4);
        assertEquals("hidden in the shadow", 0, Game.playerStats[3]);
        assertEquals(17, guard[0].layer);
        Phone.put(258, 153, true);
        Phone.await("the sighting", () -> Game.playerStats[3] == 1);
        assertTrue("the alert meter fills", Game.alertLevel > 150);
        Phone.await("the shots", () -> Game.remainingLives < 3);
        // Byte 14 stays set while the player stays in sight, so the shots and the sightings that
        // follow raise no second alert.
        assertEquals("one sighting, one alert", 1, Game.playerStats[3]);
    }

    @Test
    public void cameraAndSearchlightRaiseTheAlert() {
        Phone.put(489, 65, false);
        Phone.await("the camera's alert", () -> Game.playerStats[3] == 1);
        Phone.await("its shots", () -> Game.remainingLives < 3);
        Phone.between(() -> Game.spawnLevelEntities(0));
        Phone.put(82, 65, false);
        Phone.await("the searchlight's alert", () -> Game.playerStats[3] == 2);
        assertEquals(3, Game.remainingLives);
    }

    @Test
    public void theCameraFiresAFullBurstAtEachNewSighting() {
        // Each pass must start a burst (layer 35) and add one sighting, so the second pass shows
        // that the camera fires again at a fresh sighting once it is back on layer 31.
        for (int sighting = 1; sighting <= 2; sighting++) {
            Phone.put(489, 65, false);
            Phone.await("the burst", () -> camera.layer == 35);
            Phone.frames(2);
            assertEquals("still firing", 35, camera.layer);
            assertEquals(sighting, Game.playerStats[3]);
            // behind the camera, out of its beam
            Phone.put(445, 65, false);
            Phone.await("the end of the burst", () -> camera.layer == 31);
            // Lives are put back so that the second pass starts with all three.
            Phone.between(() -> Game.remainingLives = 3);
        }
    }

    @Test
    public void trapAndFallingPartHurt() {
        Phone.put(600, 65, false);
        Phone.hold(Phone.RIGHT, 10);
        Phone.await("the trap", () -> Game.remainingLives == 1);
        Phone.between(() -> Game.spawnLevelEntities(0));
        Phone.put(555, 65, false);
        Phone.await("the falling part", () -> Game.remainingLives == 1);
    }

    @Test
    public void walkingOntoTheSpawnersScreenRaisesTheAlertAndItSendsAGuard() {
        Phone.put(515, 65, false);
        Phone.hold(Phone.RIGHT, 6);
        Phone.await("a guard from the spawner", () -> {
            for (Actor a : Game.combatants) {
                if (a != null && a.posX >> 8 == 665) {
                    return true;
                }
            }
            return false;
        });
        int level = Game.alertLevel;
        Phone.frames(5);
        // Five frames must bring the alert level down by at least 5, so at least one per frame on
        // average.
        assertTrue(Game.alertLevel <= level - 5);
    }
}
