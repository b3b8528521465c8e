/*
 * Calls Game's helpers directly in a running level 1 to pin down the rules that movement and play
 * rely on. These cover reading the resource pack, tile lookup and tile classes, box overlap,
 * snapping to tiles and 176-pixel screens, handleEvent's ranges, and the colour of the rank on the
 * results screen. Calls that touch shared state run inside Phone.between, so the loop draws
 * nothing meanwhile. Tests that change screenState set it back to 0 so play goes on.
 */
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules that play rests on: the pack readers, tiles, boxes and handleEvent's ranges. */
public class RulesTest {

    @BeforeClass
    public static void start() {
        Phone.start();
        Phone.play(1);
    }

    @Test
    public void packReadersGiveEntriesAndSizes() {
        Phone.between(() -> {
            assertTrue(Game.loadResourceFile("/s", false));
            // The pack /s holds nine entries, 0..8, and the last one is empty. Any index outside
            // that range gives null, and each entry's length matches resourceSizes.
            assertEquals(9, Game.resourceCount);
            assertEquals("the end entry", 0, Game.readResource(8).length);
            assertNull(Game.readResource(9));
            assertNull(Game.readResource(-1));
            assertEquals(Game.resourceSizes[3], Game.readResource(3).length);
            assertFalse(Game.loadResourceFile("/missing", true));
            // /l stays open with its data for the level code
            assertTrue(Game.loadResourceFile("/l", true));
        });
        // an image ends with its width and height
        short[] meter = Game.loadSprite(0);
        // Sprite 0 is 30 by 38 pixels, so its array holds 1140 pixels plus the two size entries,
        // 1142 in all.
        assertEquals(30, meter[meter.length - 2]);
        assertEquals(38, meter[meter.length - 1]);
        assertEquals(30 * 38 + 2, meter.length);
    }

    @Test
    public void tileAtReadsTheMapAndItsEdges() {
        // Positions are in 1/256 pixel, so 2816 is one 11-pixel tile. Reading left of, right of or
        // above the map gives 4095, and reading below it gives -1.
        assertEquals("left of the map", 4095, Game.tileAt(-2816 * 2, 2816));
        assertEquals("right of the map", 4095, Game.tileAt(Game.mapWidth * 2816, 2816));
        assertEquals("above the map", 4095, Game.tileAt(2816, -2816 * 2));
        assertEquals("below the map", -1, Game.tileAt(2816, Game.mapHeight * 2816));
        // -2815 is less than one tile left of 0, unlike the two tiles in the first check.
        assertEquals("x just left of 0 still reads column 0", Game.tileAt(0, 2816), Game.tileAt(-2815, 2816));
        // Reads column 3, row 5, 100 units inside the tile: a negative map cell reads 0, and any
        // other cell reads its tileFlags entry.
        int cell = Game.mapCells[3 + 5 * Game.mapWidth];
        assertEquals(cell < 0 ? 0 : Game.tileFlags[cell], Game.tileAt(3 * 2816 + 100, 5 * 2816 + 100));
    }

    @Test
    public void tilesBlockWalkingBeamsAndClimbingAsTheMovementExpects() {
        // a drop-through floor stops beams but not feet; map edges stop everything
        assertTrue(Game.isBlockingTile(872));
        assertFalse(Game.isBlockedTile(872));
        assertTrue(Game.isBlockedTile(4095) && Game.isSolidTile(4095) && Game.isObstacleTile(4095));
        // ledge ends are walls to walk into and floors to stand on; a ladder top is floor only
        assertTrue(Game.isSolidTile(680) && Game.isBlockedTile(680));
        assertTrue(Game.isBlockedTile(1000));
        assertFalse(Game.isSolidTile(1000));
        // Tiles 40, 424 and 936 let the player walk through, and 744 is one the player can grab.
        assertFalse(Game.isBlockedTile(40) || Game.isBlockedTile(424) || Game.isBlockedTile(936));
        assertTrue(Game.isGrabTile(744));
    }

    @Test
    public void boxesOverlapOnlyWhenTheyShareArea() {
        // Boxes are {left, top, right, bottom}. Overlap holds either way round, while a shared
        // edge at x 10 or a gap between bottom 10 and top 11 gives false.
        assertTrue(Game.rectOverlaps(new int[] {0, 0, 10, 10}, new int[] {8, 8, 12, 12}));
        assertTrue(Game.rectOverlaps(new int[] {8, 8, 12, 12}, new int[] {0, 0, 10, 10}));
        assertFalse("touching edges", Game.rectOverlaps(new int[] {0, 0, 10, 10}, new int[] {10, 0, 20, 10}));
        assertFalse(Game.rectOverlaps(new int[] {0, 0, 10, 10}, new int[] {0, 11, 10, 20}));
    }

    @Test
    public void positionsSnapToTilesAndScreens() {
        // 9152 / 2816 is 3.25, so it snaps down to tile 3's start, 3 * 2816 = 8448. A screen is
        // 45056, or 176 pixels, so 50000 snaps to 45056, and negatives snap to 0.
        assertEquals(8448, Game.snapToTile(9152));
        assertEquals(45056, Game.snapToSection(50000));
        assertEquals(0, Game.snapToSection(-100));
        assertArrayEquals(new int[] {0, 45056}, new int[] {Game.snapToSection(45055), Game.snapToSection(45056)});
    }

    @Test
    public void eventsActByRange() {
        Phone.between(() -> {
            Game.taskFlags[0] = false;
            Game.taskFlags[1] = false;
            Game.taskFlags[2] = false;
            short alarms = Game.playerStats[3];
            // Event 400 raises the alert to 155 and counts one more alarm in playerStats[3].
            Game.handleEvent(400);
            assertEquals(155, Game.alertLevel);
            assertEquals(alarms + 1, Game.playerStats[3]);
            Game.handleEvent(500);
            // With no task done, 500 leaves play running. 503 and 502 then set taskFlags[2] and
            // [1], so events 501..503 stand for taskFlags[0..2].
            assertEquals("the exit waits for the tasks", 0, Game.screenState);
            Game.handleEvent(503);
            Game.handleEvent(502);
            assertTrue(Game.taskFlags[1] && Game.taskFlags[2] && !Game.taskFlags[0]);
            // A task event can open its page (screen 8), so screenState is put back to 0 before
            // the next event.
            Game.screenState = 0;
            Game.handleEvent(199);
            assertNull("no actor carries 199", Game.targetNpc);
            Game.handleEvent(501);
            Game.screenState = 0;
            Game.handleEvent(500);
            // Once task 0 is done too, 500 opens the results (10) and sets nextLevel to the level
            // after this one.
            assertEquals(10, Game.screenState);
            assertEquals(Game.levelNumber + 1, Game.nextLevel);
            Game.screenState = 0;
        });
    }

    /** Draws the results' statistics frame and tells whether the rank line has that colour. */
    static boolean rankDrawnIn(int colour, int alarms, int shots, int kills, int deaths) {
        // A one-element array lets the lambda set the result. The stats are set, the results are
        // drawn at step 41 into a 176 by 208 image, and rows 122 to 141 are searched for the
        // colour with alpha masked off.
        boolean[] found = {false};
        Phone.between(() -> {
            Game.playerStats[3] = (short) alarms;
            Game.playerStats[0] = (short) shots;
            Game.playerStats[1] = (short) kills;
            Game.playerStats[4] = (short) deaths;
            Game.screenState = 10;
            Game.stepInState = 41;
            Image screen = Image.createImage(176, 208);
            Game.renderFrame(screen.getGraphics());
            int[] rank = new int[176 * 20];
            screen.getRGB(rank, 0, 176, 0, 122, 176, 20);
            for (int p : rank) {
                found[0] |= (p & 0xffffff) == colour;
            }
            Game.screenState = 0;
        });
        return found[0];
    }

    @Test
    public void rankFollowsTheSumOfAlarmsShotsKillsAndDeaths() {
        // Sums of 3 give 0xffff80 and sums of 4 or 8 give 0x808080. Nine shots alone give 0xc08080
        // and not 0xffff80.
        assertTrue(rankDrawnIn(0xffff80, 1, 1, 1, 0));
        assertTrue(rankDrawnIn(0x808080, 1, 1, 1, 1));
        assertTrue(rankDrawnIn(0x808080, 2, 2, 2, 2));
        assertTrue(rankDrawnIn(0xc08080, 0, 9, 0, 0));
        assertFalse(rankDrawnIn(0xffff80, 0, 9, 0, 0));
    }
}
