/*
 * Checks level 1's world objects end to end: computers that call the lift or open the door,
 * pickups and trigger areas that do tasks, and the checkpoint's restore on respawn. Before each
 * test, Game.loadLevel(1) rebuilds the level, and the lift and door are found again by kind into
 * shared statics. That way a moved lift, open door or done task doesn't carry into the next test.
 * Tests move the player with Phone.put and Phone.reach and wait on screenState and readInt fields.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** In level 1: lifts, computers, the type-0 actor, pickups, trigger areas and checkpoints. */
public class WorldTest {

    /**
     * Set by freshLevel from the object of kind 33554432; if several match, the last one in
     * entities wins.
     */
    static Enemy lift;
    static Actor door;

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.play(1);
    }

    @Before
    public void freshLevel() {
        Phone.between(() -> {
            // pickupsAndAreasDoTheTasksOnce ends on a task page (8), so play is restored before
            // the reload.
            Game.screenState = 0;
            Game.loadLevel(1);
            for (GameObject o : Game.entities) {
                if (o != null && o.kind == 33554432) {
                    lift = (Enemy) o;
                }
                if (o != null && o.kind == 16777217) {
                    door = (Actor) o;
                }
            }
        });
    }

    /** The farthest x, in pixels, that the player's next shot reaches. */
    static int shotReach() {
        // Holds FIRE until shots, seen as type-2 Walkers, have appeared and then all gone, keeping
        // the largest x in pixels. Requiring reach above 0 stops the wait from ending before the
        // shot spawns.
        int[] reach = {0};
        cMIDlet.game.keyPressed(Phone.FIRE);
        Phone.await("the end of the beam", () -> {
            boolean flying = false;
            for (GameObject o : Game.entities) {
                if (o instanceof Walker && ((Walker) o).type == 2) {
                    reach[0] = Math.max(reach[0], o.posX >> 8);
                    flying = true;
                }
            }
            return !flying && reach[0] > 0;
        });
        cMIDlet.game.keyReleased(Phone.FIRE);
        // Releasing FIRE and waiting for state 0 leaves the player ready for the next put or shot.
        Phone.await("the end of the shot", () -> Game.player.layer == 0);
        return reach[0];
    }

    @Test
    public void computerCallsTheLiftWhichCarriesThePlayerUp() {
        // Column 5 (55..65) is at the computer. FIRE shows the lift (screen 14) until it stops at
        // the floor top, 154, with field 3 at 3.
        Phone.put(60, 153, false);
        Phone.tap(Phone.FIRE);
        Phone.await("the view of the lift", () -> Game.screenState == 14);
        Phone.await("the lift at the bottom", () -> Game.screenState == 0);
        assertEquals(3, lift.readInt(3));
        assertEquals(154, lift.posY >> 8);
        // Column 2 (22..32) is on the lift. Field 3 reaching 5 marks the end of the ride, with the
        // player's feet at 66.
        Phone.put(27, 153, false);
        Phone.await("the ride up", () -> lift.readInt(3) == 5);
        assertEquals(66, Game.player.posY >> 8);
        assertEquals(0, Game.player.layer);
    }

    @Test
    public void computerOpensTheDoorWhichThenLetsShotsThrough() {
        Phone.put(104, 153, false);
        // From column 9, the beam stops short of 148 while the door is closed. It passes 160 once
        // the computer in column 10 has opened the door (field 3 is 1 and frame 1 has played to
        // its end).
        assertTrue("the closed door stops the shot", shotReach() < 148);
        Phone.put(115, 153, false);
        Phone.tap(Phone.FIRE);
        Phone.await("the view of the door", () -> Game.screenState == 14);
        assertEquals(1, door.readInt(3));
        Phone.await("play again", () -> Game.screenState == 0);
        assertTrue(door.isFrame(1) && door.isFrameEnd());
        Phone.put(104, 153, false);
        assertTrue("the open door lets it pass", shotReach() > 160);
    }

    @Test
    public void pickupsAndAreasDoTheTasksOnce() {
        Phone.reach(501);
        Phone.await("the task's page", () -> Game.screenState == 8);
        assertTrue(Game.taskFlags[0]);
        Phone.tap(Phone.FIRE);
        Phone.await("play", () -> Game.screenState == 0);
        // Two more frames on the same spot leave play running, so the pickup doesn't fire a second
        // time.
        Phone.frames(2);
        assertEquals("the pickup is gone", 0, Game.screenState);
        Phone.reach(502);
        Phone.await("the task's page", () -> Game.screenState == 8);
        assertTrue(Game.taskFlags[1]);
        assertFalse(Game.taskFlags[2]);
    }

    @Test
    public void checkpointBringsBackPlaceTasksAndTheOpenDoorOnRespawn() {
        Phone.between(() -> {
            Game.taskFlags[0] = true;
            Game.handleEvent(100);
            Game.targetNpc = null;
        });
        Phone.put(363, 153, false);
        // Walking to pixel 363 sets spawnX to 357 pixels, the place the respawn uses.
        assertEquals(357 << 8, Game.spawnX);
        Phone.between(() -> {
            // Four alarms and a 3-point hit kill the player. After the respawn, alarms are 0, task
            // 0 is still done and the player stands at 357.
            Game.playerStats[3] = 4;
            Game.damagePlayer(3, false);
        });
        Phone.await("the respawn", () -> Game.playerStats[4] == 1 && Game.screenState == 0);
        assertEquals(357, Game.player.posX >> 8);
        assertTrue(Game.taskFlags[0]);
        assertEquals(0, Game.playerStats[3]);
        Phone.between(() -> {
            for (GameObject o : Game.entities) {
                if (o != null && o.kind == 16777217) {
                    assertEquals("the door is open again", 1, ((Actor) o).readInt(3));
                }
            }
            // a new level starts from its own spawn with none of these
            Game.loadLevel(2);
            // Level 2 stays loaded here, and freshLevel loads level 1 again before the next test.
            Game.spawnLevelEntities(0);
            assertFalse(Game.taskFlags[0]);
        });
    }
}
