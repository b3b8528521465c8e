/*
 * Walks the menus from the main menu, which Phone.menu reaches before each test, pressing keys and
 * waiting on Game.screenState: 4 main menu, 6 options, 7 credits, 12 difficulty, 13 help, 5 level
 * select, 8 briefing. The tests share the save data in Game.saveData, so several set the fields
 * they depend on first. The methods run in name order so that zz_exit, which ends the game loop,
 * runs last.
 */
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The start, the main menu, help, options, credits, difficulty and level select. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void mainMenu() {
        Phone.menu();
    }

    @Test
    public void startShowsSplashPublisherLogoThenMenu() {
        // state 17 counts splashStep up to 12, state 18 counts it back past 0, state 1 raises the logo
        assertEquals(-1, Game.splashStep);
        assertTrue(Game.logoSprite != null);
        assertEquals(4, Game.screenState);
    }

    @Test
    public void mainMenuWrapsAndOpensStartHelpOptions() {
        Phone.tap(Phone.UP);
        // The main menu has three entries: 0 start, 1 help, 2 options. One UP from start wraps
        // round to options.
        assertEquals(2, Game.menuIndex);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("options", () -> Game.screenState == 6);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("the main menu", () -> Game.screenState == 4);
        // Coming back from options puts the cursor on start again, since this press opens the
        // difficulty menu.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the difficulty menu", () -> Game.screenState == 12);
    }

    @Test
    public void helpPagesTurnAndLeadBack() {
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("help", () -> Game.screenState == 13);
        Phone.frames(1);
        assertEquals(0, Game.stepInState);
        // stepInState counts help pages. Three SOFT_LEFT presses go from page 0 to 3 and
        // SOFT_RIGHT steps back to 2. The two presses after that pass page 3, the last, and leave
        // for the main menu.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(3, Game.stepInState);
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(2, Game.stepInState);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the main menu", () -> Game.screenState == 4);
    }

    @Test
    public void optionsToggleSoundAndResetProgressInTheRecordStore() {
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("options", () -> Game.screenState == 6);
        // saveData[11] is the sound setting, which the first options row toggles, and saveData[0]
        // holds progress.
        byte sound = Game.saveData[11];
        Phone.between(() -> Game.saveData[0] = 3);
        Phone.tap(Phone.SOFT_LEFT);
        assertEquals(1 - sound, Game.saveData[11]);
        // Wiping both values in memory and reading the record back shows that the toggle saved the
        // whole record, including the progress of 3.
        Phone.between(() -> {
            Game.saveData[0] = 0;
            Game.saveData[11] = sound;
            Game.loadSaveData();
        });
        assertEquals(1 - sound, Game.saveData[11]);
        assertEquals(3, Game.saveData[0]);
        // the reset row is the second of the three shown
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the main menu", () -> Game.screenState == 4);
        // Reading the record again after the reset gives progress 0, while the sound setting
        // survives.
        Phone.between(() -> {
            Game.saveData[0] = 3;
            Game.loadSaveData();
        });
        assertEquals(0, Game.saveData[0]);
        assertEquals(1 - sound, Game.saveData[11]);
    }

    @Test
    public void creditsRevealThenPagesAndAKeyLeaves() {
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("options", () -> Game.screenState == 6);
        // UP from the first options row wraps to the third, credits.
        Phone.tap(Phone.UP);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("credits", () -> Game.screenState == 7);
        // The credit pages run in transitionPhase 6. transitionStep is 6 on the first page and
        // reaches 10 on the second.
        Phone.await("the credit pages", () -> Game.transitionPhase == 6);
        assertEquals(6, Game.transitionStep);
        Phone.await("the second page", () -> Game.transitionStep == 10);
        Phone.tap(Phone.FIRE);
        Phone.await("the main menu", () -> Game.screenState == 4);
    }

    @Test
    public void difficultyChoiceIsKept() {
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the difficulty menu", () -> Game.screenState == 12);
        Phone.frames(1);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("level select", () -> Game.screenState == 5);
        // The third row picks difficulty 2, which is stored in saveData[10]. Going back shows the
        // cursor still on that row.
        assertEquals(2, Game.difficulty);
        assertEquals(2, Game.saveData[10]);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.await("the difficulty menu", () -> Game.screenState == 12);
        Phone.frames(1);
        assertEquals(2, Game.menuIndex);
    }

    @Test
    public void levelSelectOpensOnlyUnlockedLevels() {
        Phone.between(() -> {
            // Progress 0 at difficulty 0 leaves only level 1 open. Progress 1, set below, is the
            // value that finishing level 1 at difficulty 0 writes (difficulty + 1 in MissionTest),
            // and it opens level 2.
            Game.saveData[0] = 0;
            Game.saveData[10] = 0;
        });
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the difficulty menu", () -> Game.screenState == 12);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("level select", () -> Game.screenState == 5 && Game.stepInState == 0);
        // the middle row is level 1; down slides level 2 into it
        assertEquals(3, Game.menuIndex);
        Phone.tap(Phone.DOWN);
        Phone.await("the slide", () -> Game.menuIndex == 4 && Game.stepInState == 0);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.frames(2);
        assertEquals("level 2 is locked", 5, Game.screenState);
        Phone.between(() -> Game.saveData[0] = 1);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the briefing of level 2", () -> Game.screenState == 8);
        assertEquals(2, Game.levelNumber);
    }

    @Test
    public void zz_exitFromTheMainMenuEndsTheGame() {
        cMIDlet.game.keyPressed(Phone.SOFT_RIGHT);
        Phone.await("the end of the game loop", () -> Game.imageBytes == null);
        assertEquals(-1, Game.screenState);
    }
}
