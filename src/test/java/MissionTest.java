/*
 * Plays through the screens around a mission: the briefing (screen state 8), the cutscene (9),
 * play (0), the statistics after finishLevel, the ending (15) with its credits, and the progress
 * kept in the record store. Each test starts from the main menu and reaches its screen with
 * Phone's brief, play and finishLevel helpers.
 */
import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The briefing, cutscene, mission complete, the ending and the record store. */
public class MissionTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void mainMenu() {
        Phone.menu();
    }

    @Test
    public void briefingTypesLineByLineThenShowsTheWholePage() {
        Phone.brief(1);
        // line 0 types one character a frame, then holds 25 frames before line 1
        Phone.await("the second line", () -> Game.stepInState / 1000 == 1);
        // FIRE while the text types puts stepInState at -2 or below, where the whole page stays
        // up. A second FIRE moves on to the cutscene.
        Phone.tap(Phone.FIRE);
        assertTrue(Game.stepInState <= -2);
        Phone.tap(Phone.FIRE);
        Phone.await("the cutscene", () -> Game.screenState == 9);
    }

    @Test
    public void cutsceneRunsUntilAKeySkipsItIntoPlay() {
        Phone.brief(1);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.await("the cutscene", () -> Game.screenState == 9);
        Phone.await("the actor to walk in", () -> Game.stepInState > 10);
        int x = Game.scriptActors[0].posX;
        Phone.frames(2);
        // The first scripted actor must have moved right within two frames.
        assertTrue(Game.scriptActors[0].posX > x);
        Phone.tap(Phone.FIRE);
        Phone.await("play", () -> Game.screenState == 0);
        // Play sets missionStartSeconds when it begins.
        assertTrue(Game.missionStartSeconds > 0);
    }

    @Test
    public void missionCompleteCountsSavesAndOpensTheNextLevel() {
        Phone.play(1);
        // A value of 2 in playerStats[0] shows that the statistics screen keeps it and that the
        // briefing of the next level clears it to 0.
        Phone.between(() -> Game.playerStats[0] = 2);
        Phone.finishLevel();
        assertEquals(2, Game.nextLevel);
        Phone.await("the statistics", () -> Game.stepInState > 41);
        assertEquals(2, Game.playerStats[0]);
        Phone.tap(Phone.FIRE);
        Phone.await("the briefing of level 2", () -> Game.screenState == 8);
        assertEquals(2, Game.mapId);
        assertEquals(0, Game.playerStats[0]);
        // Finishing level 1 saves difficulty + 1 as progress in saveData[0].
        assertEquals(Game.difficulty + 1, Game.saveData[0]);
    }

    @Test
    public void progressIsKeptInTheRecordStoreAcrossRuns() {
        Phone.between(() -> {
            // an earlier run finished level 1 and saved
            Game.saveData[0] = (byte) (Game.saveData[10] + 1);
            Game.saveGameData();
            // this run starts from zeros and reads the record, as loadGame does
            Arrays.fill(Game.saveData, (byte) 0);
            Game.loadSaveData();
        });
        Phone.brief(2);
        assertEquals("level 2 is open", 2, Game.levelNumber);
    }

    @Test
    public void endingFollowsLevel6ThenCredits() {
        Phone.between(() -> Game.saveData[4] = 3);
        Phone.play(6);
        Phone.finishLevel();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.await("the ending", () -> Game.screenState == 15);
        Phone.await("the agent walking in", () -> Game.transitionPhase == 2);
        int x = Game.transitionActor.posX;
        Phone.frames(2);
        assertTrue(Game.transitionActor.posX > x);
        // the last credit page
        Phone.between(() -> {
            // With step 43 and counter 50 the test expects the credits to end and the main menu to
            // return.
            Game.transitionPhase = 6;
            Game.transitionStep = 43;
            Game.transitionCounter = 50;
        });
        Phone.await("the main menu", () -> Game.screenState == 4);
    }
}
