/*
 * Drives level 1's player with key presses and checks where it ends up. Class setup starts the
 * emulator and the level once. Before each test, Phone.put stands the player on the lower floor,
 * facing right with three lives, so each test starts from the same spot whatever the last one
 * left. Each test then taps or holds keys frame by frame and waits on the player's layer,
 * position, flags, visibility and lives as Game's loop changes them.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Moving, in level 1: column c spans x 11c..11c+10, the lower floor's top is y 154. */
public class MoveTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.play(1);
        // the tasks are done, so walking over a pickup shows no mission page
        Phone.between(() -> Game.taskFlags[0] = Game.taskFlags[1] = Game.taskFlags[2] = true);
    }

    @Before
    public void standOnTheLowerFloor() {
        // Pixel 93 lies in column 8 (88..98), and feet at 153 sit just above the floor's top at
        // 154.
        Phone.put(93, 153, false);
        Game.remainingLives = 3;
    }

    @Test
    public void walkTurnAndRun() {
        int x = Game.player.posX;
        Phone.hold(Phone.RIGHT, 6);
        assertTrue("walked right", Game.player.posX > x);
        Phone.await("the end of the step", () -> Game.player.layer == 0);
        x = Game.player.posX;
        Phone.tap(Phone.LEFT);
        assertEquals("left while facing right only turns", 1, Game.player.flags & 1);
        // Turning keeps the player in the same 11-pixel column: snapToTile rounds both positions
        // down to that tile's start.
        assertEquals(Game.snapToTile(x), Game.snapToTile(Game.player.posX));
        Phone.frames(4);
        cMIDlet.game.keyPressed(Phone.LEFT);
        // The key stays down with no release until the run shows. 1408 is in the same 1/256-pixel
        // units as posX, compared by absolute value because moving left makes velX negative.
        Phone.await("a run", () -> Game.player.layer == 2 && Math.abs(Game.player.velX) == 1408);
        cMIDlet.game.keyReleased(Phone.LEFT);
        assertTrue("walked, then ran, left", Game.player.posX < x);
    }

    @Test
    public void crouchJumpAndFallDamage() {
        Phone.hold(Phone.DOWN, 2);
        // Two frames of DOWN set bit 0 of playerFlags. The first UP only clears it, and only the
        // second UP starts the jump.
        assertEquals(1, Game.playerFlags & 1);
        Phone.tap(Phone.UP);
        Phone.frames(2);
        assertEquals(0, Game.playerFlags & 1);
        Phone.tap(Phone.UP);
        assertEquals("a jump", 9, Game.player.layer);
        int y = Game.player.posY;
        // y falls as the player rises, so the rise is seen before the landing back at 153 is
        // awaited.
        Phone.await("the rise", () -> Game.player.posY < y);
        Phone.await("the landing", () -> Game.player.layer == 0);
        assertEquals(153, Game.player.posY >> 8);
        assertEquals(3, Game.remainingLives);
        // nine tiles down the gap above the shelf cost a life
        Phone.put(390, 12, false);
        // From feet at 12 down to the shelf at 109 is 97 pixels, close to nine 11-pixel tiles.
        Phone.await("the landing on the shelf", () -> Game.player.posY >> 8 == 109);
        assertEquals(2, Game.remainingLives);
    }

    @Test
    public void ladderUpToTheWalkway() {
        // Column 15 (165..175). UP there gives state 13, and 40 frames of UP climb to 65, which is
        // 88 pixels or eight tiles above 153.
        Phone.put(170, 153, false);
        Phone.tap(Phone.UP);
        assertEquals(13, Game.player.layer);
        Phone.hold(Phone.UP, 40);
        Phone.await("the climb off the top", () -> Game.player.layer == 0);
        assertEquals(65, Game.player.posY >> 8);
    }

    @Test
    public void ledgeClimbOntoTheShelf() {
        // Column 33 (363..373). The shelf top at 109 is 44 pixels, four tiles, above the floor.
        Phone.put(368, 153, false);
        Phone.tap(Phone.UP);
        Phone.await("the hang", () -> Game.player.layer == 71);
        Phone.tap(Phone.UP);
        Phone.await("standing on the shelf", () -> Game.player.layer == 0 && Game.player.posY >> 8 == 109);
    }

    @Test
    public void barsAndPipesCarryTheHangingPlayer() {
        Phone.put(456, 153, false);
        Phone.tap(Phone.UP);
        // Bit 2 (value 4) of playerFlags is set once the player hangs. The hold then checks that
        // moving right works while hanging.
        Phone.await("hanging from the pipe", () -> (Game.playerFlags & 4) != 0);
        int x = Game.player.posX;
        Phone.hold(Phone.RIGHT, 10);
        assertTrue(Game.player.posX > x);
    }

    @Test
    public void shadowAndHidingPlaceHideThePlayer() {
        // Visibility is 8 at the setup spot and 0 in column 17 (187..197).
        assertEquals(8, Game.playerVisibility);
        Phone.put(192, 153, false);
        assertEquals("in the shadow", 0, Game.playerVisibility);
        Phone.put(236, 153, false);
        Phone.tap(Phone.UP);
        // In column 21, UP enters state 12. Visibility drops one frame later, and a tap of RIGHT
        // leaves the place.
        assertEquals(12, Game.player.layer);
        Phone.frames(1);
        assertEquals("in the hiding place", 0, Game.playerVisibility);
        Phone.tap(Phone.RIGHT);
        assertEquals(0, Game.player.layer);
    }

    @Test
    public void dropThroughTheFloorAndDownOverALedge() {
        Phone.put(302, 153, false);
        // Column 27 (297..307) lets the player fall through to 164, one tile below 153.
        Phone.await("the drop into the pit", () -> Game.player.posY >> 8 == 164);
        Phone.put(379, 109, false);
        Phone.hold(Phone.DOWN, 2);
        Phone.tap(Phone.DOWN);
        assertEquals("down over the ledge", 11, Game.player.layer);
        Phone.await("back on the floor", () -> Game.player.layer == 0 && Game.player.posY >> 8 == 153);
        // The 44-pixel drop from the shelf costs no life, unlike the 97-pixel fall in the jump
        // test.
        assertEquals(3, Game.remainingLives);
    }
}
