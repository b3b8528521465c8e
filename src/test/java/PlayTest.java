/*
 * Checks play's menus, death and the host life cycle in level 1. Before each test, Phone.menu
 * forces the main menu and Phone.play starts the level again. Tests run in name order, a to f,
 * because they share Game's statics in one JVM. f ends the game loop and clears its data, so it
 * has to run last. d sets the difficulty back to 0 for the tests after it.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The mission view, the pause menu, death and the host's pause, resume and destroy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void level1() {
        Phone.menu();
        Phone.play(1);
    }

    @Test
    public void a_rightSoftKeyShowsTheMissionAndAKeyReturns() {
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("the mission view", () -> Game.screenState == 8);
        Phone.frames(2);
        // stepInState at -2 or below marks the page fully shown rather than still being typed out;
        // e checks the same after a host pause.
        assertTrue("the full page, not the typing", Game.stepInState <= -2);
        Phone.tap(Phone.FIRE);
        Phone.await("play", () -> Game.screenState == 0);
    }

    @Test
    public void b_pauseMenuGoesBackOrToTheMainMenu() {
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the pause menu", () -> Game.screenState == 16);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("play", () -> Game.screenState == 0);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the pause menu", () -> Game.screenState == 16);
        // In the pause menu, DOWN selects the entry leading to the main menu, while f uses UP to
        // reach the exit.
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the main menu", () -> Game.screenState == 4);
    }

    @Test
    public void c_deathRespawnsWithThreeLives() {
        int x = Game.player.posX;
        Phone.between(() -> {
            // damagePlayer returns true while the player lives. The second call falls inside the
            // 5-frame cooldown and lives stay at 2, so hitCooldown is cleared before the 2-point
            // hit that takes the last two.
            assertTrue(Game.damagePlayer(1, false));
            assertTrue("a second hit within 5 frames costs nothing", Game.damagePlayer(1, false));
            assertEquals(2, Game.remainingLives);
            Game.hitCooldown = 0;
            assertFalse("the last lives go", Game.damagePlayer(2, false));
        });
        assertEquals(16, Game.player.layer);
        // playerStats[4] counts deaths. The respawn brings lives back to 3 and puts the player at
        // the same pixel column.
        Phone.await("the respawn", () -> Game.playerStats[4] == 1 && Game.screenState == 0);
        assertEquals(3, Game.remainingLives);
        assertEquals(0, Game.player.layer);
        assertEquals(x >> 8, Game.player.posX >> 8);
    }

    @Test
    public void d_thirdDeathOnTheHardestDifficultyEndsTheGame() {
        Phone.between(() -> {
            Game.difficulty = 2;
            // With two deaths already counted, this third one on difficulty 2 leads to screen 11
            // instead of a respawn.
            Game.playerStats[4] = 2;
            Game.damagePlayer(3, false);
        });
        Phone.await("game over", () -> Game.screenState == 11 && Game.playerStats[4] == 3);
        // Three more frames check that the game-over screen stays until FIRE is pressed.
        Phone.frames(3);
        assertEquals(11, Game.screenState);
        Phone.tap(Phone.FIRE);
        Phone.await("the main menu", () -> Game.screenState == 4);
        Phone.between(() -> Game.difficulty = 0);
    }

    @Test
    public void e_hostPauseShowsTheMissionAndResumes() {
        cMIDlet.instance.pauseApp();
        // pauseApp pauses the loop and switches to the mission view (8). An unchanged stepInState
        // over three frames shows nothing advanced.
        assertTrue(Game.paused);
        assertEquals(8, Game.screenState);
        long frame = Game.frameCounter;
        int step = Game.stepInState;
        Phone.frames(3);
        assertEquals("nothing is drawn while paused", step, Game.stepInState);
        cMIDlet.instance.startApp();
        // MicroEmulator answers setCurrent of the shown canvas with showNotify and then a queued
        // hideNotify; the canvas is shown again as the window comes back
        Phone.frames(2);
        cMIDlet.game.showNotify();
        Phone.frames(2);
        assertEquals(8, Game.screenState);
        assertTrue(Game.stepInState <= -2);
        Phone.tap(Phone.FIRE);
        Phone.await("play", () -> Game.screenState == 0);
    }

    @Test
    public void f_exitFromThePauseMenuDestroysTheMidlet() {
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the pause menu", () -> Game.screenState == 16);
        Phone.tap(Phone.UP);
        // A bare keyPressed is used, not Phone.tap, because tap waits for frames that a stopped
        // loop no longer counts and would time out. imageBytes turning null marks the end of the
        // loop.
        cMIDlet.game.keyPressed(Phone.SOFT_LEFT);
        Phone.await("the end of the game loop", () -> Game.imageBytes == null);
        assertEquals(-1, Game.screenState);
        assertNull(Game.tilePixels);
    }
}
