import java.util.Arrays;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 8, 9, 17, 18 and 19: briefing, cutscene, mission complete, the ending and the record store. */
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
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("level select", () -> Game.screenState == 5 && Game.stepInState == 0);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the briefing", () -> Game.screenState == 8);
        // line 0 types one character a frame, then holds 25 frames before line 1
        Phone.await("the second line", () -> Game.stepInState / 1000 == 1);
        Phone.tap(Phone.FIRE);
        assertTrue(Game.stepInState <= -2);
        Phone.tap(Phone.FIRE);
        Phone.await("the cutscene", () -> Game.screenState == 9);
    }

    @Test
    public void cutsceneRunsUntilAKeySkipsItIntoPlay() {
        Phone.tap(Phone.SOFT_LEFT);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("level select", () -> Game.screenState == 5 && Game.stepInState == 0);
        Phone.tap(Phone.SOFT_LEFT);
        Phone.await("the briefing", () -> Game.screenState == 8);
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.await("the cutscene", () -> Game.screenState == 9);
        Phone.await("the actor to walk in", () -> Game.stepInState > 10);
        int x = Game.scriptActors[0].posX;
        Phone.frames(2);
        assertTrue(Game.scriptActors[0].posX > x);
        Phone.tap(Phone.FIRE);
        Phone.await("play", () -> Game.screenState == 0);
        assertTrue(Game.missionStartSeconds > 0);
    }

    @Test
    public void missionCompleteCountsSavesAndOpensTheNextLevel() {
        Phone.play(1);
        Phone.between(() -> Game.playerStats[0] = 2);
        Phone.finishLevel();
        assertEquals(2, Game.currentAction);
        Phone.await("the statistics", () -> Game.stepInState > 41);
        assertEquals(2, Game.playerStats[0]);
        Phone.tap(Phone.FIRE);
        Phone.await("the briefing of level 2", () -> Game.screenState == 8);
        assertEquals(2, Game.mapId);
        assertEquals(0, Game.playerStats[0]);
        assertEquals(Game.difficulty + 1, Game.saveData[0]);
    }

    @Test
    public void progressIsKeptInTheRecordStoreAcrossRuns() {
        Phone.play(1);
        Phone.finishLevel();
        Phone.tap(Phone.FIRE);
        Phone.tap(Phone.FIRE);
        Phone.await("the next level", () -> Game.screenState == 8);
        // a new run starts from zeros and reads the record
        Phone.between(() -> {
            Arrays.fill(Game.saveData, (byte) 0);
            Game.loadSaveData();
        });
        assertEquals(Game.difficulty + 1, Game.saveData[0]);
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
            Game.transitionPhase = 6;
            Game.transitionStep = 43;
            Game.transitionCounter = 50;
        });
        Phone.await("the main menu", () -> Game.screenState == 4);
    }
}
