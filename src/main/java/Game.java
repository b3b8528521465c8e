/*
 * Runs a complete side-scrolling platform game with hiding, alarms, guards and mission tasks on a
 * 176x208 Nokia full-screen canvas, keeping all state in static fields of one class. The run
 * thread loads the resource packs (/p, /s, /sp, /l, /t), then loops: each frame it asks for a
 * repaint and waits out a per-state frame time. paint turns the single tracked key mask into held,
 * pressed and released edges and calls renderFrame, which dispatches on screenState to menus,
 * briefings, cutscenes, result screens or gameplay. During play, updateEntities and updatePlayer
 * move objects through tile-collision helpers built on tileAt, and scrollCamera redraws a
 * 16x16-tile back buffer that drawWorld blits under the entities and HUD. Level progress,
 * difficulty and the sound setting are kept in a 14-byte record in a record store.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Only one instance is expected: the constructor stores itself in instance, makes itself the
 * current Displayable and starts the thread that runs run(). Everything else is static, so helpers
 * call instance.repaint() when they need a frame drawn outside the loop.
 */
public class Game extends FullCanvas implements Runnable {

    /**
     * Set by the constructor; loadGame uses it to force repaints while loading runs on the game
     * thread.
     */
    public static Game instance = null;

    /**
     * Bold system fonts: medium for menus, small for briefing and credit text, large for titles;
     * the proportional face is used by the results and help screens.
     */
    static Font menuFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
    static Font textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    static Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
    static Font proportionalFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

    /**
     * Screen text, used only by index. 0-8 results labels and ranks, 9-12 the level-complete and
     * game-over captions, 13-60 eight briefing lines per mission (13 + 8 * mission + line), 61-105
     * ending and credit pages read as 61 + transitionStep, 106-115 the state 18 text screen,
     * 116-141 the help pages, 142-147 level-select labels, 148-151 soft-key labels, 152 the
     * loading caption, 153-165 the four menus and 166-167 transition captions.
     */
    private static String[] texts = {
        "\u89e6\u53d1\u8b66\u62a5\u6b21\u6570:",
        "\u5f00\u67aa\u5c04\u51fb\u6b21\u6570:",
        "\u5e72\u6389\u8b66\u536b\u4e2a\u6570:",
        "\u7279\u5de5\u6b7b\u4ea1\u6b21\u6570:",
        "\u6240\u7528\u65f6\u95f4:",
        "\u7b49\u7ea7\u8bc4\u4ef7:",
        "\u5e7d\u7075\u822c\u7684\u4eba",
        "\u673a\u654f\u7684\u6218\u58eb",
        "\u51b7\u8840\u7684\u6740\u624b",
        "\u4efb\u52a1",
        "\u5b8c\u6210",
        "\u6e38\u620f",
        "\u7ed3\u675f",
        "\u7f8e\u56fd \u51cc\u66682\u70b904\u5206",
        "\u90e8\u95e8\u5730\u4e0b\u5ba4",
        "[  ] \u4e0e\u8054\u7edc\u4eba\u63a5\u5934",
        "[  ] \u5230\u8fbe\u505c\u8f66\u573a",
        "",
        "\u8fd9\u4e2a\u4efb\u52a1\u771f\u662f ",
        "\u5c0f\u83dc\u4e00\u789f. ",
        "\u5b8c\u6bd5!",
        "\u7f8e\u56fd \u51cc\u66682\u70b922\u5206",
        "\u90e8\u95e8\u505c\u8f66\u573a",
        "[  ] \u7a83\u53d6\u4e00\u5f20\u901a\u884c\u8bc1",
        "[  ] \u8fdb\u5165\u8fd9\u5e62\u5efa\u7b51",
        "",
        "\u7b80\u76f4\u592a",
        "\u5bb9\u6613\u4e86!",
        "",
        "\u683c\u9c81\u5409\u4e9a \u508d\u665a6\u70b956\u5206",
        "\u91cc\u6d77\u70bc\u6cb9\u5382",
        "[  ] \u4e0e\u5a01\u5c14\u514b\u65af\u63a5\u5934",
        "[  ] \u5230\u8fbe\u5e73\u53f0",
        "",
        "\u8fd9\u6b21\u7684\u4efb\u52a1",
        "\u5f88\u68d8\u624b!",
        "",
        "\u683c\u9c81\u5409\u4e9a \u508d\u665a7\u70b924\u5206",
        "\u5e73\u53f0\u533a",
        "[  ] \u7834\u89e3\u8ba1\u7b97\u673a",
        "[  ] \u8131\u79bb",
        "",
        "\u5bf9\u8fd9\u6b21\u4efb\u52a1",
        "\u6211\u6709\u4e00\u79cd\u4e0d\u7965\u7684\u9884\u611f...",
        "",
        "\u897f\u4f2f\u5229\u4e9a \u4e0a\u53485:49\u5206",
        "\u897f\u7ef4\u8bfa\u5c3c\u514b\u5c14\u5de5\u5382",
        "[  ] \u6062\u590d\u8ba1\u7b97\u673a",
        "[  ] \u627e\u5230\u5b9e\u9a8c\u5ba4",
        "",
        "\u9501\u5b9a\u4e14 ",
        "\u8bfb\u53d6\u5b8c\u6bd5!",
        "",
        "\u897f\u4f2f\u5229\u4e9a \u4e0a\u53486\u70b922\u5206",
        "\u79d8\u5bc6\u5b9e\u9a8c\u5ba4",
        "[  ] \u91cd\u83b7\u624b\u63d0\u7bb1",
        "[  ] \u62f7\u8d1d\u786c\u76d8",
        "[  ] \u8131\u79bb",
        "\u5b50\u5f39\u548c\u9634\u5f71\u662f ",
        "\u6211\u6700\u597d\u7684\u5e2e\u624b!",
        "",
        "\u5e72\u5f97\u6f02\u4eae,\u8428\u59c6",
        "\u4f60\u5b8c\u6210\u4e86",
        "\u6240\u6709\u7684\u4efb\u52a1",
        "",
        "\u611f\u8c22\u60a8\u8d2d\u4e70",
        "Tom Clancy's",
        "\u79d8\u5bc6\u6f5c\u5165",
        "",
        "",
        "",
        "\u5236\u4f5c\u4eba\u5458",
        "",
        "",
        "",
        "\u6e38\u620f/\u5173\u5361 \u8bbe\u8ba1",
        "Adrien Moreau",
        "",
        "",
        "\u7a0b\u5e8f",
        "Julien Faure",
        "Mathieu Roux",
        "\u674e\u660e \u5f20\u4f1f",
        "\u7f8e\u672f",
        "Bastien Leroy",
        "Vincent Marchal",
        "\u5218\u6d0b",
        "\u6d4b\u8bd5",
        "Simon Tremblay",
        "Marc-Andre Dion",
        "Eric Pelletier",
        "",
        "\u9648\u6770",
        "\u8d75\u78ca",
        "",
        "\u5236\u4f5c\u4eba",
        "Adrien Moreau",
        "\u5b59\u4e3d",
        "",
        "\u79d8\u5bc6\u6f5c\u5165 Tm",
        "\u7248\u6743\u6240\u6709",
        "Northgate Studios Ltd",
        "\u4fdd\u7559\u6240\u6709\u6743\u5229",
        "",
        "\u66f4\u591a\u6e38\u620f\u4f53\u9a8c,\u5c3d\u5728",
        "www.games.example",
        "2002 Northgate Studios",
        "Northgate Studios Ltd",
        "\u4fdd\u7559\u6240\u6709\u6743\u5229.",
        "\u79d8\u5bc6\u6f5c\u5165, Northgate",
        "\u548cNorthgate\u4e4b\u56fe\u6848\u662f",
        "Northgate Studios",
        "\u5728\u7f8e\u56fd\u548c/\u6216",
        "\u5176\u4ed6\u56fd\u5bb6",
        "\u7684\u6ce8\u518c\u5546\u6807.",
        "2004 Bluepine Mobile Ltd.",
        "\u5e2e\u52a9",
        "\u6e38\u620f\u7b80\u4ecb\uff1a",
        "\u8428\u59c6\u662f\u7f8e\u56fd\u56fd\u5bb6\u5b89\u5168\u5c40\u7684\u7279\u5de5\uff0c",
        "\u80a9\u8d1f\u7740\u6700\u91cd\u8981\u7684\u79d8\u5bc6\u4f7f\u547d\u3002",
        "\u9762\u5bf9\u4f17\u591a\u654c\u4eba\u548c\u673a\u5173\uff0c",
        "\u9690\u79d8\u884c\u52a8\u65b9\u4e3a\u4e0a\u7b56\u3002",
        "\u8fc7\u5173\u6761\u4ef6\uff1a",
        "\u5b8c\u6210\u5173\u5361\u6307\u5b9a\u7684\u4efb\u52a1\u3002",
        "\u9690\u853d\uff1a",
        "\u5f53\u8428\u59c6\u7684\u5934\u50cf",
        "\u53d8\u9ed1\u65f6,\u4ed6\u662f\u9690\u853d\u7684\u3002",
        "\u5728\u9ed1\u6697\u7684\u89d2\u843d\u6309\u4e0a",
        "\u62162\u5c31\u53ef\u4ee5\u8eb2\u85cf\u8d77\u6765\u3002",
        "\u6280\u80fd\uff1a",
        "\u63095\u952e",
        "\u53ef\u4ee5\u5c04\u51fb\u6216\u64cd",
        "\u4f5c\u4e00\u53f0\u8ba1\u7b97\u673a\u3002",
        "\u6309\u4e0a\u62162\u53ef\u4ee5\u8df3\u8dc3\uff0c",
        "\u6309\u4e0b\u62168\u53ef\u4ee5\u8e72\u4e0b\u3002",
        "\u5176\u4ed6\uff1a",
        "\u6309\u53f3\u8f6f\u952e\u53ef\u4ee5\u67e5\u770b\u4efb\u52a1\uff0c",
        "\u6309\u5de6\u8f6f\u952e\u53ef\u4ee5\u8c03\u51fa\u83dc\u5355\u3002",
        "\u652f\u6301\u90ae\u4ef6:",
        "support@mail.example",
        "\u5ba2\u670d\u7535\u8bdd\uff1a",
        "010-00000000",
        "\u4efb\u52a1 1",
        "\u4efb\u52a1 2",
        "\u4efb\u52a1 3",
        "\u4efb\u52a1 4",
        "\u4efb\u52a1 5",
        "\u4efb\u52a1 6",
        "\u9009\u5b9a",
        "\u8fd4\u56de",
        "\u4e0b\u4e00\u9875",
        "\u9000\u51fa",
        "\u8bfb\u53d6\u4e2d...",
        "\u5f00 \u59cb",
        "\u5e2e \u52a9",
        "\u9009 \u9879",
        "\u65b0\u624b",
        "\u8001\u5175",
        "\u7cbe\u82f1",
        "\u58f0\u97f3\u5f00\u542f",
        "\u58f0\u97f3\u5173\u95ed",
        "\u91cd\u8bbe\u8fdb\u7a0b",
        "\u5236\u4f5c\u4eba\u5458",
        "\u56de\u5230\u6e38\u620f",
        "\u4e3b\u83dc\u5355",
        "\u9000\u51fa\u6e38\u620f",
        "\u76ee\u6807\u4e22\u5931",
        "\u672a\u5f00\u542f"
    };

    /**
     * Private copies of the /p pack tables. loadGame copies them because every later
     * loadResourceFile overwrites the shared resource fields, and loadSprite must keep reading /p
     * afterwards.
     */
    static byte[] imageBytes = null;
    static int[] imageOffsets = null;
    static int[] imageSizes = null;

    /**
     * Tables of the most recently opened pack, shared by loadResourceFile, readResource, loadLevel
     * and spawnLevelEntities. Offsets are relative to the first byte after the header, so stream
     * reads add headerSize.
     */
    static String resourcePath;
    static int resourceCount;
    static int[] resourceOffsets;
    /**
     * Pack header length in bytes: a 2-byte count plus 4 bytes per offset, e.g. 10 entries give
     * 42.
     */
    static int headerSize;
    static int[] resourceSizes;
    static byte[] resourceBytes;

    /**
     * Eight Sound objects built from the first eight /s entries; playSound indexes this array
     * directly.
     */
    static Sound[] sounds;
    /**
     * Nine flags but loadSounds reads only the first eight. Each one picks the format argument
     * passed to the Sound constructor: 5 when true, 1 when false.
     */
    static boolean[] soundLoops = {true, true, true, true, true, false, false, false, false};

    static Random random;

    /**
     * Level that state 3 should load next, 1 to 6; 0 means none, and 7 (set after level 6) sends
     * state 3 to the ending.
     */
    static int nextLevel;

    /**
     * Persisted 14-byte record. Bytes 0-5 hold, per level, the highest difficulty + 1 it was
     * completed at; byte 10 the chosen difficulty; byte 11 the sound switch, where 1 makes
     * playSound do nothing.
     */
    static byte[] saveData;
    /**
     * Difficulty index 0 to 2, chosen from the three-row difficulty menu. Script records whose
     * minimum difficulty is above it are skipped, and a level counts as cleared only when its
     * saveData byte reaches difficulty + 1.
     */
    static byte difficulty;
    /**
     * Cursor shared by the level-select carousel (0 to 5) and the menus (0 to 2).
     */
    static byte menuIndex;
    /**
     * Completion of the current level's three tasks, set by events 501-503; event 500 finishes the
     * level only when all three are true.
     */
    static boolean[] taskFlags;
    /**
     * True once play has been entered from state 2, so leaving the briefing goes back to play
     * instead of replaying the cutscene.
     */
    static boolean missionStarted;

    /**
     * Start time of the current frame; run waits until frameTime milliseconds have passed since
     * this value.
     */
    static long lastFrameTime = System.currentTimeMillis() - 100L;
    static long lastHitTime = 0L;
    static long lastShotTime = 0L;
    static long frameCounter = 0L;
    static long lastAlertTime = 0L;
    /**
     * frameCounter value at the last blink toggle. Menus flip blinkOn when more than 5 frames have
     * passed, so the highlight changes every 6 frames.
     */
    static long lastBlinkFrame = 0L;
    static boolean blinkOn = false;
    /**
     * Loading keeps the splash visible until at least 3000 ms after this time.
     */
    static long loadStartTime;

    /**
     * Holds the start time in seconds while a level is played; the results screen overwrites it
     * with the elapsed seconds on its frame 41.
     */
    static long missionStartSeconds;

    /**
     * Current level 1 to 6. The level-select screen reuses it as its scroll offset in pixels, so
     * it is only meaningful as a level number again once loadLevel sets it.
     */
    static int levelNumber;
    static int animTick;
    static int spinCount;
    /**
     * Per-state step counter. Its meaning changes with screenState: -1 usually means the state is
     * being entered, the briefing packs line * 1000 + character into it, and help pages are coded
     * as -(page + 1) while a redraw is due.
     */
    static int stepInState;

    /**
     * Decoded 4444 ARGB sprites from /p, in the loadSprite layout with width and height in the
     * last two entries.
     */
    static short[] titleSprite;
    static short[] logoSprite;
    static short[] textSprite;
    static short[] hudBar;
    static short[] creditsSprite;
    static short[] focusFrame;

    /**
     * Sprite whose four 4x4 quadrants are the corners drawDialogBox draws.
     */
    static short[] cornerTiles = null;

    /**
     * Reused off-screen image: the 120x160 spotlight for the menus, and after resetTransition the
     * 35x20 panel the transition fills pixel by pixel. Setting it to null makes drawSpotlight
     * rebuild the spotlight.
     */
    static Image blurImage;

    /**
     * Object the camera is focusing on in state 14, set by handleEvent. At most one of the two is
     * expected to be non-null at a time; gameplay switches to state 14 as soon as either is set.
     */
    static Actor targetNpc = null;
    static Enemy targetProp = null;

    static Image bboxImage;
    static Image monternetImage;
    static Image sloganImage;
    static Image gameloftImage;

    /**
     * Splash frame counter: state 17 counts it up to 12, then state 18 counts it back down to 0.
     */
    static int splashStep = 0;
    /**
     * Key bit masks produced by paint each frame: held is the mask seen at this paint, pressed the
     * bits newly set, released the bits newly cleared.
     */
    static int heldKeys = 0;
    static int pressedKeys = 0;
    static int releasedKeys = 0;

    /**
     * Mask of the single key currently tracked; keyPressed replaces it, so only one key is
     * followed at a time.
     */
    private static int keyMask = 0;
    /**
     * Bits of keys released before any paint saw them; paint clears keyMask after one rendered
     * frame so a quick tap is still reported once.
     */
    private static int pendingKeyClear = 0;

    static int touchFlag = 0;
    static int unusedFlag = 0;
    /**
     * States seen in renderFrame: -1 exit, 0 play, 1 logo slide, 2 resume play, 3 load level, 4
     * main menu, 5 level select, 6 options, 7 credits from options, 8 briefing, 9 cutscene, 10
     * results, 11 after death, 12 difficulty menu, 13 help, 14 camera focus, 15 ending, 16 pause
     * menu, 17 and 18 splash screens.
     */
    static int screenState = -1; // current game state

    /**
     * While true, paint only updates key edges and renderFrame is not called; run also stops
     * requesting repaints.
     */
    static boolean paused = false;

    /**
     * Transition and credits sequencer state: phase selects the scene, step the sub-stage, and
     * counter counts frames within it; spriteX and spriteY place the target marker.
     */
    static int transitionPhase;
    static int transitionStep;
    static int transitionCounter;
    static int spriteX;
    static int spriteY;
    static Sprite transitionActor;
    static Graphics transitionGraphics;

    /**
     * Thirty entries scaled by 65536 covering one full cycle, starting at the peak;
     * drawStaticNoise divides by 16384 to get offsets of -4 to 4 pixels.
     */
    static int[] sineTable = {65536, 64055, 59679, 52606, 43156, 31755, 18919, 5228, -8698, -22232, -34761, -45719, -54612, -61036, -64701, -65443, -63227, -58153, -50451, -40470, -28659, -15553, -1744, 12143, 25481, 37669, 48154, 56462, 62219, 65164};

    /**
     * Fixed 64-slot entity table, null where free. combatants is rebuilt by scrollCamera from
     * visible entities with kind bit 1 and must hold at most 8 of them.
     */
    static GameObject[] entities = null;
    static Actor[] combatants = null;
    /**
     * Parent of every placed object. Its posX and posY are the negative scroll offsets in 8-bit
     * fixed point, clamped by scrollCamera.
     */
    static GameObject camera = new GameObject();

    /**
     * Tile size in pixels, read from the first two bytes of each map. With 16 tiles filling the
     * 176-pixel buffer the code's world constants assume 11: one tile is 2816 = 11 << 8
     * fixed-point units.
     */
    static int tileWidth;
    static int tileHeight;
    static int tileTypeCount;
    /**
     * Flags per tile graphic from /t, normalized at load: values below 21 become 0 and the rest
     * keep their upper bits with the low six bits forced to 40, so every tile id tested elsewhere
     * (40, 296, 360 ... 1000) has the form n * 64 + 40.
     */
    static short[] tileFlags = null;
    static int mapWidth;
    static int mapHeight;
    static int scrollOffsetY;
    /**
     * Current map, row-major, one tile graphic number per cell; -1 marks an empty cell. loadLevel
     * requires mapWidth * mapHeight to be at most 4609, the size run allocates.
     */
    static short[] mapCells = null;
    /**
     * All tile graphics decoded to 16-bit colours, tileWidth * tileHeight pixels per tile stored
     * one tile after another, so tile n starts at n * tileWidth * tileHeight.
     */
    static short[] tilePixels = null;
    /**
     * Optional background sprite; when present scrollCamera paints it twice and draws tiles with
     * transparency on top.
     */
    static short[] backdropPixels = null;
    /**
     * 176x176 image holding the tiles of the current screen section; drawWorld and playCutscene
     * blit it under the objects.
     */
    static Image backBuffer = null;
    static Graphics backGraphics = null;
    static DirectGraphics backDirect = null;
    static int spawnBase;

    /**
     * First entry of /l, read at load only to get the tile size before the /t pixels are decoded;
     * unloadEntities clears it.
     */
    static byte[] levelData = null;
    /**
     * Pack entry index used by loadLevel: first the map entry (level - 1), then the entity script
     * entry (6 + level - 1) that spawnLevelEntities reads.
     */
    static int levelIndex;

    /**
     * Six per-level counters. In the shown code [0] counts shots, [2] takedowns and enemies landed
     * on, [3] alarms and [4] deaths; [1] is the value printed on the third results row.
     */
    static short[] playerStats = null;
    static int spawnFlags;
    static int spawnX;
    static int spawnY;
    /**
     * Checkpoint copies restored by spawnLevelEntities on a respawn: the first four statistics and
     * the three task flags. loadLevel zeroes them.
     */
    static short[] statBackup = null;
    /**
     * Twelve entries set to -1 at each level load.
     */
    static short[] liftStops = null;
    /**
     * Six (id, value) pairs; spawnLevelEntities gives a trigger with id 100-199 the finished state
     * stored under its id. An id of -1 marks a free pair.
     */
    static short[] eventStates = null;
    static boolean[] taskBackup = null;
    /**
     * Number of the loaded level, 1 to 6; selects the briefing texts and the cutscene script.
     */
    static byte mapId;

    /**
     * HUD sprites: livesIcons is a column of 11-pixel rows picked by remainingLives, alertMeter
     * two 19-pixel variants stacked vertically. hudScroll is the x of the 20-pixel window that
     * sweeps across the lives panel.
     */
    static short[] livesIcons = null;
    static short[] alertMeter = null;
    static byte hudScroll;
    /**
     * Up to five sprites for the current cutscene, created by playCutscene on its first step.
     */
    static Sprite[] scriptActors = null;

    /**
     * The player sprite; it sits in the entity table like other objects but is updated by
     * updatePlayer and drawn by drawPlayer.
     */
    static Sprite player;
    static int playerFlags;
    /**
     * 0 when drawPlayer found the player hidden on the last frame, 8 otherwise.
     */
    static int playerVisibility;
    /**
     * Frames left during which damagePlayer ignores further hits; counts down once per
     * updatePlayer.
     */
    static int hitCooldown;
    /**
     * Lives left, reset to 3 by resetPlayer; each value picks an 11-pixel row of livesIcons.
     */
    static int remainingLives;
    static int noiseTimer;
    /**
     * Alarm countdown in frames: event 400 sets it to 155 and drawWorld lowers it by one each
     * frame, drawing the meter while it is above 0.
     */
    static int alertLevel;
    /**
     * Height the current drop is measured from, in fixed point. applyGravity counts whole tiles
     * below it to decide fall damage; -1 marks a landing on an enemy.
     */
    static int fallBaseY;
    /**
     * HUD icon animation counter: positive counts frames spent hidden, negative cycles -1 to -12
     * while visible.
     */
    static byte iconBlink;
    static boolean animateFlag;
    static boolean holdFlag;
    static boolean pendingJump;
    static boolean wasHanging;

    static short[] playerIcon;
    static short[] weaponTable = {216, 87, 187, 136, 90, 238, 85, 28};
    /**
     * Colours for the difficulty menu rows; drawMenu reads entries 0, 3 and 6.
     */
    static int[] colorTable = {6349055, 1574912, 4243711, 4231408, 1772288, 2664703, 2113760, 2101248, 33023};
    /**
     * Baseline y of the first menu row: 150 for the full-screen menus, 75 for the pause menu drawn
     * over the game.
     */
    static int menuTop = 0;

    // the last two entries of the returned array hold the sprite's width and height
    static short[] loadSprite(int id) {
        // Each sprite has two /p entries: entry id holds width, height and palette, and entry id +
        // 13 holds one palette index byte per pixel, so /p must keep ids 0 to 12 and 13 to 25 in
        // step.
        int offset = imageOffsets[id];
        int indexStart = imageOffsets[id + 13];
        int pixelCount = imageSizes[id + 13];
        short[] sprite = new short[pixelCount + 2];
        // Width and height are little-endian 16-bit values; they go after the pixels so drawSprite
        // can find them from the array end.
        sprite[pixelCount] = (short) (((imageBytes[offset + 1] & 0xff) << 8) + (imageBytes[offset + 0] & 0xff));
        offset += 2;
        sprite[pixelCount + 1] = (short) (((imageBytes[offset + 1] & 0xff) << 8) + (imageBytes[offset + 0] & 0xff));
        offset += 2;
        // Palette length, then that many little-endian 16-bit colours in 4444 ARGB, the format
        // drawSprite passes to drawPixels.
        short[] palette = new short[((imageBytes[offset + 1] & 0xff) << 8) + (imageBytes[offset] & 0xff)];
        offset += 2;
        for (int i = 0; i < palette.length; i++) {
            palette[i] = (short) (((imageBytes[offset + 1] & 0xff) << 8) + (imageBytes[offset + 0] & 0xff));
            offset += 2;
        }
        // Each index byte is masked to 0-255 so palettes of up to 256 colours work despite Java's
        // signed bytes.
        for (int i = 0; i < pixelCount; i++) {
            sprite[i] = palette[imageBytes[i + indexStart] & 0xff];
        }
        return sprite;
    }

    /**
     * Draws a loadSprite array with per-pixel alpha. Any nonzero centerFlag ignores dstX and dstY
     * and centres the sprite on the 176x208 screen; callers pass Graphics.HCENTER | VCENTER as
     * that flag.
     */
    static void drawSprite(Graphics g, short[] data, int dstX, int dstY, int centerFlag) {
        short w = data[data.length - 2];
        short h = data[data.length - 1];
        if (centerFlag == 0) {
            DirectUtils.getDirectGraphics(g).drawPixels(data, true, 0, w, dstX, dstY, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        } else {
            // Example: a 120x90 sprite lands at (28, 59).
            DirectUtils.getDirectGraphics(g).drawPixels(data, true, 0, w, (176 - w) / 2, (208 - h) / 2, w, h, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
        }
    }

    /**
     * Opens a pack and parses its header into the shared fields. It returns false only when the
     * resource is missing; a read error is swallowed and still returns true, leaving whatever
     * tables were filled.
     */
    static boolean loadResourceFile(String res, boolean loadData) {
        // getClass() on a String gives String.class, so the name is resolved as an absolute
        // resource path.
        InputStream is = res.getClass().getResourceAsStream(res);
        resourcePath = res;
        // The previous pack's bytes are dropped and collected before the next allocation, since
        // only one pack's data is kept at a time.
        resourceBytes = null;
        System.gc();
        if (is == null) {
            return false;
        }
        try {
            // Count and offsets are little-endian; entry i's size is the gap to the next offset,
            // so the last offset acts as the end marker and the last entry's size stays 0.
            resourceCount = is.read();
            resourceCount += is.read() << 8;
            headerSize = 2 + 4 * resourceCount;
            resourceOffsets = new int[resourceCount];
            resourceSizes = new int[resourceCount];
            for (int i = 0; i < resourceCount; i++) {
                resourceOffsets[i] = is.read();
                resourceOffsets[i] += is.read() << 8;
                resourceOffsets[i] += is.read() << 16;
                resourceOffsets[i] += is.read() << 24;
                if (i != 0) {
                    resourceSizes[i - 1] = resourceOffsets[i] - resourceOffsets[i - 1];
                }
            }
            if (loadData) {
                // Reads everything up to the last offset, which is the whole data area after the
                // header; offsets then index resourceBytes directly.
                resourceBytes = new byte[resourceOffsets[resourceCount - 1]];
                new DataInputStream(is).readFully(resourceBytes);
            }
            is.close();
        } catch (Exception ex) {
        }
        System.gc();
        return true;
    }

    /**
     * Reads one entry straight from the pack stream without needing resourceBytes, so it also
     * works after a header-only load. Out-of-range indexes give null; a failing read returns
     * whatever array was made, possibly still null.
     */
    static byte[] readResource(int i) {
        if (i < 0 || i >= resourceCount) {
            return null;
        }
        byte[] bArr = null;
        try {
            InputStream is = resourcePath.getClass().getResourceAsStream(resourcePath);
            DataInputStream in = new DataInputStream(is);
            // Offsets count from the end of the header, hence the added headerSize.
            in.skipBytes(resourceOffsets[i] + headerSize);
            bArr = new byte[resourceSizes[i]];
            in.readFully(bArr);
            is.close();
        } catch (Exception e) {
        }
        return bArr;
    }

    /**
     * Builds the first eight sounds from /s; this replaces the current pack, so it must run before
     * the pack that later code needs is opened.
     */
    static void loadSounds() {
        loadResourceFile("/s", true);
        sounds = new Sound[8];
        for (int i = 0; i < 8; i++) {
            sounds[i] = new Sound(readResource(i), soundLoops[i] ? 5 : 1);
        }
    }

    /**
     * Plays sound i once unless saveData[11] is 1. It gives up when any sound reports state 0,
     * which the Nokia Sound class uses for playing, so sounds never overlap and a new one is
     * dropped rather than queued.
     */
    static void playSound(int i) {
        if (saveData[11] != 1) {
            for (int i2 = 0; i2 < sounds.length; i2++) {
                if (sounds[i2] != null && sounds[i2].getState() == 0) {
                    return;
                }
            }
            sounds[i].play(1);
        }
    }

    /**
     * Loading runs on the game thread before the frame loop. The pack order matters because each
     * load replaces the shared tables: /p is copied first, then /s, /sp, /l (header only), /t, and
     * finally /l with data, which stays current for loadLevel and spawnLevelEntities.
     */
    static void loadGame() {
        loadResourceFile("/p", true);
        imageBytes = new byte[resourceBytes.length];
        imageOffsets = new int[resourceOffsets.length];
        imageSizes = new int[resourceSizes.length];
        System.arraycopy(resourceBytes, 0, imageBytes, 0, imageBytes.length);
        System.arraycopy(resourceOffsets, 0, imageOffsets, 0, imageOffsets.length);
        System.arraycopy(resourceSizes, 0, imageSizes, 0, imageSizes.length);
        // Fourteen zero bytes are the defaults used when no saved record is found.
        saveData = new byte[14];
        // Shows the splash while loading; the repaint forced just below draws its first frame.
        screenState = 17;
        paused = false;
        missionStarted = false;
        nextLevel = 0;
        animTick = 0;
        spinCount = 0;
        // -1 keeps state 1 from sliding the logo until loading sets it to 0 at the end.
        stepInState = -1;
        menuIndex = 0;
        difficulty = 1;
        random = new Random();
        instance.repaint();
        instance.serviceRepaints();
        loadSounds();
        taskFlags = new boolean[3];
        for (int i = 0; i < 3; i++) {
            taskFlags[i] = false;
        }
        loadSaveData();
        loadStartTime = System.currentTimeMillis();
        loadResourceFile("/sp", true);
        // Called while /sp is the loaded pack.
        Sprite.setRange(0, 19);
        for (int i = 0; i < 20; i++) {
            Sprite.loadAnimation(i);
        }
        // Only the header and entry 0 of /l are needed here, to learn tileWidth and tileHeight for
        // decoding the tile pixels.
        loadResourceFile("/l", false);
        levelData = readResource(0);
        tileWidth = levelData[0] & 255;
        tileHeight = levelData[1] & 255;
        // Tile data survives as long as tileFlags is non-null, so /t is decoded only on the first
        // load or after releaseBuffers.
        if (tileFlags == null) {
            loadResourceFile("/t", false);
            byte[] flagBytes = readResource(0);
            // /t entry 0: a little-endian tile count, then one little-endian 16-bit flag word per
            // tile starting at byte 2.
            tileTypeCount = (flagBytes[0] & 255) + ((flagBytes[1] & 255) << 8);
            tileFlags = new short[tileTypeCount];
            for (int i = 0; i < tileTypeCount; i++) {
                tileFlags[i] = (short) ((flagBytes[i * 2 + 2] & 255) + ((flagBytes[i * 2 + 1 + 2] & 255) << 8));
            }
            System.gc();
            // Example: a flag of 0x0153 becomes 0x0140 | 0x28 = 0x0168 (360); a flag of 12 becomes
            // 0.
            for (int i = 0; i < tileTypeCount; i++) {
                if (tileFlags[i] < 21) {
                    tileFlags[i] = 0;
                } else {
                    tileFlags[i] &= 0xffc0;
                    tileFlags[i] |= 0x28;
                }
            }
            // /t entry 1 holds a tile count, a one-byte colour count, then 16-bit colours. Entry 2
            // holds one palette byte per pixel, tileWidth x tileHeight pixels per tile, stored
            // tile after tile.
            byte[] paletteBytes = readResource(1);
            int tileCount = (paletteBytes[0] & 255) + ((paletteBytes[1] & 255) << 8);
            int colorCount = paletteBytes[2] & 255;
            short[] palette = new short[colorCount];
            for (int i = 0; i < colorCount; i++) {
                palette[i] = (short) ((paletteBytes[i * 2 + 3] & 255) + ((paletteBytes[i * 2 + 1 + 3] & 255) << 8));
            }
            System.gc();
            byte[] pixelBytes = readResource(2);
            // Example: 300 tiles of 11x11 pixels need 36300 shorts.
            int pixelCount = tileCount * tileWidth * tileHeight;
            tilePixels = new short[pixelCount];
            for (int i = 0; i < pixelCount; i++) {
                tilePixels[i] = palette[pixelBytes[i] & 255];
            }
            System.gc();
        }
        // Dropped so the full /l load below can allocate without the /t tables still held.
        resourceBytes = null;
        resourceSizes = null;
        resourceOffsets = null;
        loadResourceFile("/l", true);
        initPlayer();
        // Keeps the splash up for at least three seconds in total however quickly loading ran.
        while (System.currentTimeMillis() - loadStartTime < 3000L) {
            Thread.yield();
        }
        // Frees the splash and text-screen sprites before decoding the logo used by the menus.
        logoSprite = null;
        titleSprite = null;
        textSprite = null;
        hudBar = null;
        creditsSprite = null;
        System.gc();
        logoSprite = loadSprite(8);
        instance.repaint();
        instance.serviceRepaints();
        stepInState = 0;
    }

    /**
     * Draws one frame for the current screenState and advances that state's logic; run's loop
     * calls it through paint once per frame. A plain break inside the switch falls into the
     * briefing code after it, while break gameplay skips the briefing and runs a gameplay frame.
     */
    static void renderFrame(Graphics gfx) {
        gfx.setClip(0, 0, 176, 208);
        gameplay: {
            switch (screenState) {
                case 0:
                    // 游戏进行中
                    break gameplay;
                case 1:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 208);
                    if (logoSprite != null) {
                        // The logo starts at y 61 and rises 4 pixels a frame; at step 10 it
                        // reaches y 21, where the menus draw it, and at 11 the main menu takes
                        // over.
                        drawSprite(gfx, logoSprite, 5, 61 - (4 * stepInState), 0);
                    }
                    if (stepInState != -1) {
                        stepInState++;
                        // Any key jumps to step 10 so the logo snaps to its final position before
                        // the menu appears.
                        if (pressedKeys != 0) {
                            stepInState = 10;
                        }
                    }
                    if (stepInState == 11) {
                        stepInState = -1;
                        screenState = 4;
                    }
                    return;
                case 2:
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 208);
                    // hudBar fills the 32 rows under the 176-pixel play area.
                    drawSprite(gfx, hudBar, 0, 176, 0);
                    System.gc();
                    // missionStarted marks the briefing as reopened from play, so leaving it later
                    // returns to play rather than the cutscene. break gameplay then runs the first
                    // gameplay frame in this same call.
                    missionStarted = true;
                    animTick = 0;
                    screenState = 0;
                    break gameplay;
                case 3:
                    // 出发前界面
                    if (stepInState == 0) {
                        missionStarted = false;
                        System.gc();
                        // Clears the previous level's objects before anything new is allocated.
                        unloadEntities();
                        System.gc();
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 208);
                        drawSprite(gfx, titleSprite, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                        gfx.setFont(largeFont);
                        gfx.drawString(texts[152], 88, 101, Graphics.HCENTER | Graphics.TOP);
                        gfx.setColor(16777215);
                        gfx.drawString(texts[152], 88, 100, Graphics.HCENTER | Graphics.TOP);
                        stepInState = 1;
                        return;
                    }
                    System.gc();
                    // nextLevel holds the level to start, 1 to 6. handleEvent(500) sets it to
                    // levelNumber + 1, so finishing level 6 gives 7, which leads to the ending
                    // sequence in state 15.
                    if (nextLevel <= 6 && nextLevel > 0) {
                        loadLevel(nextLevel);
                        levelNumber = nextLevel;
                        nextLevel = 0;
                        screenState = 8;
                        stepInState = 0;
                        break;
                    }
                    // No valid level left (7 after the last level, or 0): run the ending sequence.
                    resetTransition();
                    stepInState = -1;
                    screenState = 15;
                    return;
                case 4:
                    // Main menu: flickering spotlight, logo, then menu 0 with its own key
                    // handling.
                    drawSpotlight(gfx);
                    drawSprite(gfx, logoSprite, 5, 21, 0);
                    drawMenu(gfx, 0);
                    return;
                case 5:
                    gfx.setFont(menuFont);
                    if (stepInState == -1) {
                        System.gc();
                        // First frame: menuIndex 3 puts label 0 on the centre row, which selects
                        // level 1.
                        stepInState = 0;
                        levelNumber = 0;
                        menuIndex = 3;
                    }
                    gfx.setColor(0);
                    gfx.fillRect(0, 0, 176, 208);
                    // Toggles the centre-row blink every 6 frames.
                    if (frameCounter - lastBlinkFrame > 5L) {
                        lastBlinkFrame = frameCounter;
                        blinkOn = !blinkOn;
                    }
                    // Seven rows 15 pixels apart with the selected row at y 110 (i = 3). While
                    // scrolling, levelNumber shifts every row by up to 14 pixels.
                    for (int i = 0; i < 7; i++) {
                        int y = 65 + i * 15;
                        int shade = 0;
                        if (stepInState == 1) {
                            y += levelNumber;
                        }
                        if (stepInState == 2) {
                            y -= levelNumber;
                        }
                        // Brightness ramps from 0 at y 65 to 255 at y 110 and back to 0 at y 155.
                        // Example: y 80 gives 255 * 15 / 45 = 85, drawn as green 85 << 8.
                        if (y < 110) {
                            shade += 255 * (y - 65) / 45;
                        }
                        if (y > 110) {
                            shade += 255 - 255 * (y - 110) / 45;
                        }
                        if (shade > 255) {
                            shade = 255;
                        }
                        if (shade < 0) {
                            shade = 0;
                        }
                        if (y != 110) {
                            gfx.setColor(shade << 8);
                        } else {
                            gfx.setColor(7405424);
                        }
                        // A level is locked when it is not level 1 and the previous level's
                        // saveData byte is below difficulty + 1; locked rows are drawn in red
                        // instead of green.
                        if ((menuIndex + i) % 6 > 0 && saveData[(menuIndex + i - 1) % 6] < difficulty + 1) {
                            if (y != 110 && shade < 95) {
                                gfx.setColor(shade << 16);
                            } else {
                                gfx.setColor(6225920);
                            }
                        }
                        if (y == 110 && blinkOn) {
                            gfx.setColor(-1);
                        }
                        gfx.drawString(texts[142 + (menuIndex + i) % 6], 88, y + 40, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    if (stepInState == 0) {
                        // Mask 513 contains the mask keyToMask gives key 2 and code -1; mask 32770
                        // contains the one for key 8 and code -2.
                        if ((heldKeys & 513) != 0) {
                            playSound(6);
                            stepInState = 1;
                            levelNumber = 0;
                        } else if ((heldKeys & 32770) != 0) {
                            playSound(6);
                            stepInState = 2;
                            levelNumber = 0;
                        }
                        if ((pressedKeys & 32) != 0) {
                            playSound(7);
                            stepInState = -1;
                            screenState = 12;
                        }
                        // The centre row shows label (menuIndex + 3) % 6, i.e. level (menuIndex +
                        // 4) % 6 with 0 meaning 6. Example: menuIndex 3 gives label 0 and level 1.
                        // The same unlock rule as the drawing applies.
                        if ((pressedKeys & 16) != 0 && ((menuIndex + 4 - 1) % 6 == 0 || saveData[(menuIndex + 4 - 2) % 6] >= difficulty + 1)) {
                            playSound(7);
                            nextLevel = (menuIndex + 4) % 6;
                            if (nextLevel == 0) {
                                nextLevel = 6;
                            }
                            stepInState = 0;
                            screenState = 3;
                        }
                    }
                    // The scroll offset grows by 2 a frame, so a move ends after 7 frames at 14
                    // pixels, close to the 15-pixel row spacing, and only then is menuIndex
                    // changed.
                    if ((stepInState == 1 || stepInState == 2) && levelNumber >= 13) {
                        levelNumber = 0;
                        if (stepInState == 2) {
                            menuIndex++;
                            menuIndex %= 6;
                        }
                        if (stepInState == 1) {
                            menuIndex--;
                            // Java's % keeps the sign, so -1 % 6 is still -1 and is wrapped to 5
                            // by hand.
                            menuIndex %= 6;
                            if (menuIndex == -1) {
                                menuIndex = 5;
                            }
                        }
                        stepInState = 0;
                    }
                    gfx.setColor(12632256);
                    gfx.drawString(texts[148], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
                    gfx.drawString(texts[149], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
                    drawSprite(gfx, logoSprite, 5, 21, 0);
                    // Advances the scroll offset each frame; it is only read while stepInState is
                    // 1 or 2.
                    levelNumber += 2;
                    return;
                case 6:
                    drawSpotlight(gfx);
                    drawSprite(gfx, logoSprite, 5, 21, 0);
                    drawMenu(gfx, 2);
                    return;
                case 7:
                    // Credits opened from the options menu; any key ends them early.
                    if (pressedKeys != 0 || playTransition(gfx)) {
                        stepInState = -1;
                        screenState = 4;
                        // Dropping the transition image lets drawSpotlight rebuild its own image
                        // when the main menu returns.
                        blurImage = null;
                        System.gc();
                    }
                    return;
                case 8:
                    // Falls into the briefing code after the switch.
                    break;
                case 9:
                    // Runs one cutscene step per frame; when it finishes or a key skips it, the
                    // level timer starts and state 2 begins play.
                    if (playCutscene(gfx, stepInState)) {
                        stepInState = 0;
                        screenState = 2;
                        missionStartSeconds = System.currentTimeMillis() / 1000L;
                        playSound(4);
                        return;
                    }
                    stepInState++;
                    return;
                case 10:
                    // 显示评价界面
                    gfx.setClip(0, 0, 176, 208);
                    // Records the level as cleared at this difficulty; the check keeps a higher
                    // earlier result from being lowered.
                    if (saveData[levelNumber - 1] < difficulty + 1) {
                        saveData[levelNumber - 1] = (byte) (difficulty + 1);
                    }
                    // On entry the level's objects are dropped; the results screen only reads
                    // playerStats.
                    if (stepInState == 0) {
                        unloadEntities();
                        playSound(5);
                    }
                    // For 40 frames the two captions slide in from 40 pixels left and fade from
                    // black to white: at step 20 they are 20 pixels left of centre at grey 127.
                    if (stepInState <= 40) {
                        gfx.setColor(0);
                        gfx.setClip(0, 0, 176, 208);
                        gfx.fillRect(0, 0, 176, 208);
                        drawSprite(gfx, titleSprite, 88, 104, Graphics.HCENTER | Graphics.VCENTER);
                        gfx.setFont(largeFont);
                        gfx.setColor(0);
                        gfx.drawString(texts[9], 88 + stepInState + 1 - 40, 150, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawString(texts[10], 88 + stepInState + 1 - 40, 167, Graphics.HCENTER | Graphics.TOP);
                        int shade = 255 * stepInState / 40;
                        gfx.setColor(shade + (shade << 8) + (shade << 16));
                        gfx.drawString(texts[9], 88 + stepInState - 40, 149, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawString(texts[10], 88 + stepInState - 40, 166, Graphics.HCENTER | Graphics.TOP);
                    }
                    // The statistics are drawn once, on frame 41, and stay because nothing clears
                    // the screen afterwards. Every string is drawn twice, black and offset by one
                    // pixel, as a shadow.
                    if (stepInState == 41) {
                        gfx.setFont(proportionalFont);
                        int indent = 5;
                        gfx.setColor(0);
                        gfx.drawString(texts[0], 11 - indent, 33, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[1], 11 - indent, 48, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[2], 11 - indent, 63, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[3], 11 - indent, 78, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[4], 11 - indent, 93, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[5], 89, 108, Graphics.HCENTER | Graphics.TOP);
                        gfx.setColor(12632256);
                        gfx.drawString(texts[0], 10 - indent, 34, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[1], 10 - indent, 49, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[2], 10 - indent, 64, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[3], 10 - indent, 79, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[4], 10 - indent, 94, Graphics.LEFT | Graphics.TOP);
                        gfx.drawString(texts[5], 88, 109, Graphics.HCENTER | Graphics.TOP);
                        gfx.setFont(proportionalFont);
                        short alarms = playerStats[3];
                        String s = " " + alarms;
                        gfx.setColor(0);
                        gfx.drawString(s, 167 + indent, 33, Graphics.RIGHT | Graphics.TOP);
                        // Each count is green at 0, then yellow, orange and red above that count's
                        // own thresholds.
                        if (alarms == 0) {
                            gfx.setColor(65280);
                        } else if (alarms <= 2) {
                            gfx.setColor(16776960);
                        } else if (alarms <= 4) {
                            gfx.setColor(8453888);
                        } else {
                            gfx.setColor(16711680);
                        }
                        gfx.drawString(s, 166 + indent, 34, Graphics.RIGHT | Graphics.TOP);
                        short shots = playerStats[0];
                        // Alarms, shots, kills and deaths are summed for the rank: 3 or less gives
                        // texts[6], 4 to 8 texts[7], more texts[8]. Example: 1 alarm, 2 shots, 0
                        // kills and 1 death total 4, so texts[7].
                        int total = alarms + shots;
                        s = " " + shots;
                        gfx.setColor(0);
                        gfx.drawString(s, 167 + indent, 48, Graphics.RIGHT | Graphics.TOP);
                        if (shots == 0) {
                            gfx.setColor(65280);
                        } else if (shots <= 4) {
                            gfx.setColor(16776960);
                        } else if (shots <= 8) {
                            gfx.setColor(8453888);
                        } else {
                            gfx.setColor(16711680);
                        }
                        gfx.drawString(s, 166 + indent, 49, Graphics.RIGHT | Graphics.TOP);
                        short kills = playerStats[1];
                        total += kills;
                        s = " " + kills;
                        gfx.setColor(0);
                        gfx.drawString(s, 167 + indent, 63, Graphics.RIGHT | Graphics.TOP);
                        if (kills == 0) {
                            gfx.setColor(65280);
                        } else if (kills == 1) {
                            gfx.setColor(16776960);
                        } else if (kills <= 3) {
                            gfx.setColor(8453888);
                        } else {
                            gfx.setColor(16711680);
                        }
                        gfx.drawString(s, 166 + indent, 64, Graphics.RIGHT | Graphics.TOP);
                        short deaths = playerStats[4];
                        total += deaths;
                        s = " " + deaths;
                        gfx.setColor(0);
                        gfx.drawString(s, 167 + indent, 78, Graphics.RIGHT | Graphics.TOP);
                        if (deaths == 0) {
                            gfx.setColor(65280);
                        } else if (deaths <= 2) {
                            gfx.setColor(16776960);
                        } else if (deaths <= 3) {
                            gfx.setColor(8453888);
                        } else {
                            gfx.setColor(16711680);
                        }
                        gfx.drawString(s, 166 + indent, 79, Graphics.RIGHT | Graphics.TOP);
                        // Converts the stored start time into elapsed seconds; this relies on the
                        // block running only once.
                        missionStartSeconds = System.currentTimeMillis() / 1000L - missionStartSeconds;
                        int minutes = (int) missionStartSeconds / 60;
                        int seconds = (int) missionStartSeconds % 60;
                        // Prints mm:ss with two digits each; minutes wrap at 100. Example: 125
                        // seconds prints " 02:05".
                        s = " " + minutes / 10 % 10 + minutes % 10 + ":" + seconds / 10 % 10 + seconds % 10;
                        gfx.setColor(0);
                        gfx.drawString(s, 167 + indent, 93, Graphics.RIGHT | Graphics.TOP);
                        gfx.setColor(65280);
                        gfx.drawString(s, 166 + indent, 94, Graphics.RIGHT | Graphics.TOP);
                        int rankColor;
                        if (total <= 3) {
                            s = texts[6];
                            rankColor = 16777088;
                        } else if (total <= 8) {
                            s = texts[7];
                            rankColor = 8421504;
                        } else {
                            s = texts[8];
                            rankColor = 12615808;
                        }
                        gfx.setColor(0);
                        gfx.drawString(s, 89, 123, Graphics.HCENTER | Graphics.TOP);
                        gfx.setColor(rankColor);
                        gfx.drawString(s, 88, 124, Graphics.HCENTER | Graphics.TOP);
                    }
                    stepInState++;
                    // Before frame 10 a key only skips ahead to frame 10. After that it saves
                    // progress and goes to state 3, which loads nextLevel.
                    if (pressedKeys != 0) {
                        if (stepInState < 10) {
                            stepInState = 10;
                        } else {
                            saveGameData();
                            blurImage = null;
                            stepInState = 0;
                            screenState = 3;
                        }
                    }
                    // Small green down-pointing triangle in the bottom right, drawn every frame.
                    gfx.setColor(0, 128, 0);
                    for (int i = 0; i <= 5; i++) {
                        gfx.drawLine(155 + i, 198 + i, 165 - i, 198 + i);
                    }
                    return;
                case 11:
                    // On the highest difficulty a third death ends the game; any key then returns
                    // to the main menu.
                    if (difficulty == 2 && playerStats[4] >= 3) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 208);
                        gfx.setFont(largeFont);
                        gfx.setColor(16777215);
                        gfx.drawString(texts[11], 88, 102, Graphics.HCENTER | Graphics.BOTTOM);
                        gfx.drawString(texts[12], 88, 106, Graphics.HCENTER | Graphics.TOP);
                        if (pressedKeys != 0) {
                            System.gc();
                            stepInState = -1;
                            screenState = 4;
                        }
                        return;
                    }
                    System.gc();
                    // Otherwise the level is respawned from its script at the checkpoint and play
                    // resumes through state 2.
                    spawnLevelEntities(0);
                    screenState = 2;
                    return;
                case 12:
                    drawSpotlight(gfx);
                    drawSprite(gfx, logoSprite, 5, 21, 0);
                    drawMenu(gfx, 1);
                    return;
                case 13:
                    // stepInState below 0 means the page -(stepInState + 1) must be drawn; drawing
                    // turns it into the positive page number, and nothing is redrawn while it
                    // stays positive.
                    if (stepInState < 0) {
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 208);
                        gfx.setFont(largeFont);
                        gfx.setColor(0, 192, 0);
                        gfx.drawString(texts[116], 88, 10, Graphics.HCENTER | Graphics.TOP);
                        gfx.setFont(menuFont);
                        gfx.setColor(12632256);
                        // Soft-key labels change with the page: the first and last pages show
                        // different ones from the middle pages.
                        if (stepInState == -1) {
                            gfx.drawString(texts[150], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString(texts[151], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
                        } else if (stepInState == -4) {
                            gfx.drawString(texts[151], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString(texts[149], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
                        } else {
                            gfx.drawString(texts[150], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
                            gfx.drawString(texts[149], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
                        }
                        // Example: -3 becomes page 2.
                        stepInState = -(stepInState + 1);
                        gfx.setFont(proportionalFont);
                        gfx.setColor(0, 192, 0);
                        switch (stepInState) {
                            case 0:
                                gfx.drawString(texts[117], 88, 45, Graphics.HCENTER | Graphics.TOP);
                                gfx.setColor(16777215);
                                for (int i = 0; i < 6; i++) {
                                    gfx.drawString(texts[118 + i], 11, 70 + (i * 15), Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            case 1:
                                gfx.drawString(texts[124], 88, 45, Graphics.HCENTER | Graphics.TOP);
                                gfx.setColor(16777215);
                                for (int i = 0; i < 4; i++) {
                                    gfx.drawString(texts[125 + i], 11, 70 + (i * 15), Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            case 2:
                                gfx.drawString(texts[129], 88, 45, Graphics.HCENTER | Graphics.TOP);
                                gfx.setColor(16777215);
                                for (int i = 0; i < 5; i++) {
                                    gfx.drawString(texts[130 + i], 11, 70 + (i * 15), Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            case 3:
                                gfx.drawString(texts[135], 88, 45, Graphics.HCENTER | Graphics.TOP);
                                gfx.setColor(16777215);
                                for (int i = 0; i < 6; i++) {
                                    gfx.drawString(texts[136 + i], 11, 70 + (i * 15), Graphics.LEFT | Graphics.TOP);
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    // Mask 32 (code -7) goes back one page, or leaves from the first page; mask 16
                    // goes forward, or leaves from the last. Pages wrap through & 3 and are stored
                    // negative so the new page is drawn on the next frame.
                    if ((pressedKeys & 32) != 0) {
                        if (stepInState == 0) {
                            stepInState = -1;
                            screenState = 4;
                        } else {
                            stepInState = (stepInState - 1) & 3;
                            stepInState = -(stepInState + 1);
                        }
                    }
                    if ((pressedKeys & 16) != 0) {
                        if (stepInState == 3) {
                            stepInState = -1;
                            screenState = 4;
                            return;
                        }
                        stepInState = (stepInState + 1) & 3;
                        stepInState = -(stepInState + 1);
                    }
                    return;
                case 14:
                    // First frame of a focus: the screen section holding the target is drawn, so
                    // the camera jumps to it. For props, field 3 selects which of fields 1 or 0
                    // holds the pixel y, shifted left by 8 into fixed point.
                    if (stepInState == -1) {
                        if (targetNpc != null) {
                            scrollCamera(-snapToSection(targetNpc.posX), -snapToSection(targetNpc.posY));
                        } else {
                            switch (targetProp.readInt(3)) {
                                case 0:
                                case 1:
                                case 5:
                                    scrollCamera(-snapToSection(targetProp.posX), -snapToSection(targetProp.readInt(1) << 8));
                                    break;
                                case 2:
                                case 3:
                                case 4:
                                    scrollCamera(-snapToSection(targetProp.posX), -snapToSection(targetProp.readInt(0) << 8));
                                    break;
                                default:
                                    break;
                            }
                        }
                        focusFrame = loadSprite(10);
                    }
                    // The player is not updated in this state, so an animation that ends here is
                    // parked on the crouch or stand frame.
                    if (player.isFrameEnd()) {
                        if ((playerFlags & 1) != 0) {
                            player.setFrame(3);
                        } else {
                            player.setFrame(0);
                        }
                    }
                    if (targetNpc != null) {
                        // NPC focus lasts 20 frames. Clearing bit 32 stops the target from being
                        // updated and drawn off-screen, and updateCamera brings the view back to
                        // the player.
                        if (stepInState >= 20) {
                            screenState = 0;
                            targetNpc.flags &= ~0x20;
                            targetNpc = null;
                            updateCamera();
                        }
                    } else {
                        // Prop focus lasts until the prop's field 3 reads 0 or 3; handleEvent set
                        // it to 1 or 4, so the prop's own updates end the focus.
                        switch (targetProp.readInt(3)) {
                            case 0:
                            case 3:
                                screenState = 0;
                                targetProp.flags &= ~0x20;
                                targetProp = null;
                                updateCamera();
                                break;
                            default:
                                break;
                        }
                    }
                    updateEntities();
                    drawWorld(gfx);
                    // Each clip window shows one piece of focusFrame, offset so the wanted part
                    // falls inside: four corner brackets, a label, and an 11x11 piece that blinks
                    // every 4 frames.
                    if (focusFrame != null) {
                        gfx.setClip(2, 2, 9, 9);
                        drawSprite(gfx, focusFrame, -28, 2, 0);
                        gfx.setClip(165, 2, 9, 9);
                        drawSprite(gfx, focusFrame, 126, 2, 0);
                        gfx.setClip(2, 165, 9, 9);
                        drawSprite(gfx, focusFrame, -46, 165, 0);
                        gfx.setClip(165, 165, 9, 9);
                        drawSprite(gfx, focusFrame, 108, 165, 0);
                        gfx.setClip(140, 7, 19, 9);
                        drawSprite(gfx, focusFrame, 129, 7, 0);
                        if ((animTick & 4) == 0) {
                            gfx.setClip(125, 6, 11, 11);
                            drawSprite(gfx, focusFrame, 125, 6, 0);
                        }
                    }
                    // Counts focus frames; animTick drives the blinking piece.
                    stepInState++;
                    animTick++;
                    return;
                case 15:
                    // Ending sequence; it cannot be skipped and leads to the main menu.
                    if (playTransition(gfx)) {
                        stepInState = -1;
                        blurImage = null;
                        System.gc();
                        screenState = 4;
                    }
                    return;
                case 16:
                    // Pause menu drawn over the last game frame.
                    drawMenu(gfx, 3);
                    return;
                case 17:
                    // Show splash screen
                    gfx.setColor(255, 255, 255);
                    gfx.setClip(0, 0, 176, 208);
                    gfx.fillRect(0, 0, 176, 208);
                    gfx.setColor(255, 255, 255);
                    // For the first nine frames the images are revealed left to right through a
                    // clip 30 pixels wider each frame (0 to 240). The images are loaded again
                    // every frame.
                    if (splashStep <= 8) {
                        try {
                            monternetImage = Image.createImage("/monternet.png");
                            sloganImage = Image.createImage("/slogan.png");
                        } catch (Exception e) {
                            System.out.println("monternet error");
                        }
                        int width = splashStep * 30;
                        gfx.setClip(0, 0, width, 170);
                        gfx.clipRect(0, 0, width, 170);
                        gfx.drawImage(sloganImage, 90, 145, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawImage(monternetImage, 90, 40, Graphics.HCENTER | Graphics.TOP);
                    } else {
                        try {
                            bboxImage = Image.createImage("/bbox.png");
                            gameloftImage = Image.createImage("/gameloft.png");
                        } catch (Exception e) {
                            System.out.println("bbox error");
                        }
                        gfx.drawImage(bboxImage, 4, 5, Graphics.TOP | Graphics.LEFT);
                        gfx.setColor(241, 132, 21);
                        gfx.setFont(largeFont);
                        gfx.drawString("\u661f\u8fb0\u79fb\u52a8 \u4ee3\u7406\u53d1\u884c", 88, 100, Graphics.HCENTER | Graphics.TOP);
                        gfx.drawImage(gameloftImage, 85, 150, Graphics.HCENTER | Graphics.TOP);
                    }
                    splashStep++;
                    // After 12 splash frames the images are dropped and the text screen starts,
                    // counting splashStep back down.
                    if (splashStep >= 12) {
                        monternetImage = null;
                        sloganImage = null;
                        bboxImage = null;
                        gameloftImage = null;
                        screenState = 18;
                    }
                    return;
                case 18:
                    // Shows texts[106] to texts[115] with two sprites for as many frames as the
                    // splash lasted, then the logo slide of state 1. The sprites are decoded again
                    // every frame.
                    if (splashStep != 0) {
                        textSprite = loadSprite(2);
                        creditsSprite = loadSprite(12);
                        gfx.setColor(0);
                        gfx.fillRect(0, 0, 176, 208);
                        if (textSprite != null) {
                            drawSprite(gfx, textSprite, 44, 10, 0);
                        }
                        if (creditsSprite != null) {
                            drawSprite(gfx, creditsSprite, 50, 170, 0);
                        }
                        gfx.setColor(16777215);
                        gfx.setFont(textFont);
                        for (int i = 0; i < 10; i++) {
                            gfx.drawString(texts[106 + i], 88, 50 + (i * 12), Graphics.HCENTER | Graphics.TOP);
                        }
                    } else {
                        screenState = 1;
                    }
                    splashStep--;
                    return;
                default:
                    return;
            }
            // mission briefing, typed out one character per frame
            int mission = mapId - 1;
            gfx.setFont(textFont);
            int line = stepInState / 1000;
            int charPos = stepInState % 1000;
            int textX = 0;
            int textY = 0;
            int pause = 0;
            // A key during typing only jumps to the full page (-1). A key on the full page, or
            // once the last line has finished typing, leaves the briefing: to play if missionStarted
            // is set, otherwise to the cutscene.
            if (pressedKeys != 0) {
                if (stepInState < 0 || (line == 7 && (charPos - 1) >= texts[20 + (mission * 8)].length())) {
                    stepInState = 0;
                    if (missionStarted) {
                        screenState = 2;
                    } else {
                        screenState = 9;
                    }
                    return;
                }
                stepInState = -1;
            }
            // The frame is drawn on entry to typing (0) or to the full page (-1); later frames
            // only add characters.
            if (stepInState == 0 || stepInState == -1) {
                gfx.setColor(0);
                gfx.setClip(0, 0, 176, 208);
                gfx.fillRect(0, 0, 176, 208);
                drawDialogBox(gfx, 2, 2, 174, 206);
                drawDialogBox(gfx, 5, 5, 141, 37);
                drawDialogBox(gfx, 142, 5, 171, 37);
                drawDialogBox(gfx, 5, 38, 171, 145);
                drawDialogBox(gfx, 5, 178, 171, 203);
                drawDialogBox(gfx, 35, 146, 171, 203);
                drawDialogBox(gfx, 5, 146, 34, 177);
                gfx.setClip(0, 0, 176, 208);
                gfx.setColor(16777215);
                gfx.setColor(2829103);
                gfx.drawLine(25, 201, 50, 201);
                gfx.drawLine(25, 203, 50, 203);
                gfx.setColor(5790817);
                gfx.drawLine(25, 202, 50, 202);
                gfx.setColor(7306074);
                gfx.drawLine(25, 200, 50, 200);
                gfx.setColor(8622186);
                gfx.fillRect(30, 182, 40, 18);
                gfx.setClip(146, 9, 22, 25);
                // Each sprite is decoded again here and clipped to its box.
                drawSprite(gfx, loadSprite(1), 146, 9, 0);
                gfx.setClip(9, 150, 22, 25);
                drawSprite(gfx, loadSprite(5), 9, 150, 0);
                gfx.setClip(35, 178, 4, 4);
                drawSprite(gfx, loadSprite(4), 35, 178, 0);
                System.gc();
            }
            // Typing mode: each line has fixed coordinates and a pause, in frames, after its last
            // character.
            if (stepInState >= 0) {
                gfx.setClip(0, 0, 176, 208);
                switch (line) {
                    case 0:
                        textY = 16;
                        textX = 15;
                        pause = 25;
                        break;
                    case 1:
                        textY = 48;
                        // The second line is centred by measuring its width.
                        textX = 88 - (textFont.stringWidth(texts[14 + (mission * 8)]) / 2);
                        pause = 1;
                        break;
                    case 2:
                        textY = 80;
                        textX = 15;
                        pause = 1;
                        break;
                    case 3:
                        textY = 100;
                        textX = 15;
                        pause = 1;
                        break;
                    case 4:
                        textY = 120;
                        textX = 15;
                        pause = 25;
                        break;
                    case 5:
                        textY = 154;
                        textX = 45;
                        pause = 1;
                        break;
                    case 6:
                        textY = 170;
                        textX = 45;
                        pause = 1;
                        break;
                    case 7:
                        textY = 186;
                        textX = 15;
                        pause = 1;
                        break;
                    default:
                        break;
                }
                // Draws only the character at charPos - 1, placed by measuring the prefix; earlier
                // characters remain from previous frames. charPos 0 draws nothing.
                if (charPos - 1 < texts[13 + line + (mission * 8)].length()) {
                    if (charPos - 1 >= 0) {
                        if (charPos != 0) {
                            textX += textFont.substringWidth(texts[13 + line + (mission * 8)], 0, charPos - 1);
                        }
                        gfx.setColor(0);
                        gfx.drawChar(texts[13 + line + (mission * 8)].charAt(charPos - 1), textX, textY, Graphics.LEFT | Graphics.TOP);
                    }
                } else {
                    if (charPos - 1 >= texts[13 + line + (mission * 8)].length() + pause) {
                        if (line != 7) {
                            gfx.setColor(8622186);
                            stepInState = (line + 1) * 1000;
                        } else {
                            stepInState = 7036 - (line * 1000 + 36) % 6 + stepInState % 6;
                        }
                    }
                }
                stepInState++;
            } else {
                // Full-page mode: -1 drew the frame, then every text line is redrawn on each frame
                // of the -2 to -7 cycle.
                if (stepInState <= -2) {
                    gfx.setColor(0);
                    gfx.setClip(0, 0, 176, 208);
                    gfx.drawString(texts[13 + (mission * 8)], 15, 16, Graphics.LEFT | Graphics.TOP);
                    gfx.drawString(texts[14 + (mission * 8)], 88, 48, Graphics.HCENTER | Graphics.TOP);
                    gfx.drawString(texts[15 + (mission * 8)], 15, 80, Graphics.LEFT | Graphics.TOP);
                    gfx.drawString(texts[16 + (mission * 8)], 15, 100, Graphics.LEFT | Graphics.TOP);
                    gfx.drawString(texts[17 + (mission * 8)], 15, 120, Graphics.LEFT | Graphics.TOP);
                    gfx.drawString(texts[18 + (mission * 8)], 45, 154, Graphics.LEFT | Graphics.TOP);
                    gfx.drawString(texts[19 + (mission * 8)], 45, 170, Graphics.LEFT | Graphics.TOP);
                    gfx.drawString(texts[20 + (mission * 8)], 15, 186, Graphics.LEFT | Graphics.TOP);
                    // Lines 2 to 4 of each mission are the task lines. An X marks a task whose
                    // taskFlags entry is set, and empty lines get none. The X's y of 41 + 20*i
                    // matches the line positions 80, 100 and 120.
                    for (int i = 2; i <= 4; i++) {
                        if (texts[13 + i + (mission * 8)].length() > 0 && taskFlags[i - 2]) {
                            gfx.drawString("X", 20, 41 + (i * 20), Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                if (stepInState == -7) {
                    stepInState = -2;
                } else {
                    stepInState--;
                }
            }
            // Green triangle in the bottom right, as on the results screen.
            gfx.setColor(0, 128, 0);
            for (int i = 0; i <= 5; i++) {
                gfx.drawLine(155 + i, 198 + i, 165 - i, 198 + i);
            }
            return;
        }
        // Gameplay frame. Mask 0x2a00000 contains the masks for codes -50 and -10 and the one code
        // -6 gives during play; any of them opens the pause menu.
        if ((heldKeys & 0x2a00000) != 0) {
            stepInState = -1;
            screenState = 16;
        }
        // Updates first, then draws, so the frame shows this frame's positions.
        updateEntities();
        drawWorld(gfx);
        gfx.setClip(0, 0, 176, 208);
        // An event raised during the update switches to the camera focus on the next frame.
        if (targetNpc != null || targetProp != null) {
            stepInState = -1;
            screenState = 14;
        }
        animTick++;
        gfx.setColor(0, 128, 0);
        // Small green marker in the HUD.
        for (int i = 0; i <= 3; i++) {
            gfx.drawLine(18 + i, 173 + i, 24 - i, 173 + i);
        }
    }

    /**
     * Builds the menu backdrop once and keeps it in blurImage: two 80-row halves, each with three
     * green glows arranged as one disc above two discs 28 pixels left and right and 25 lower. Each
     * call shows one half, alternating with animTick, so the glow flickers.
     */
    static void drawSpotlight(Graphics gfx) {
        if (blurImage == null) {
            blurImage = Image.createImage(120, 160);
            Graphics g2 = blurImage.getGraphics();
            g2.setColor(0);
            g2.fillRect(0, 0, blurImage.getWidth(), blurImage.getHeight());
            int intensity = 160;
            int radius = 20;
            g2.setClip(0, 0, blurImage.getWidth(), blurImage.getHeight() / 2);
            // Discs are drawn from the largest to the smallest with rising brightness. Upper half
            // example: i = 40 gives green 160 * (20 - 20) / 20 = 0, i = 0 gives 160.
            for (int i = radius * 2; i >= 0; i--) {
                g2.setColor(intensity * (radius - i / 2) / radius << 8);
                g2.fillArc((blurImage.getWidth() - i - radius) / 2, radius / 2 - i / 2, i + radius, i + radius, 0, 359);
                g2.fillArc((blurImage.getWidth() - i - radius) / 2 - 28, radius / 2 + 25 - i / 2, i + radius, i + radius, 0, 359);
                g2.fillArc((blurImage.getWidth() - i - radius) / 2 + 28, radius / 2 + 25 - i / 2, i + radius, i + radius, 0, 359);
            }
            // The lower half uses radius 19, so the two halves differ slightly and alternating
            // them makes the flicker.
            int lowerRadius = 19;
            g2.setClip(0, blurImage.getHeight() / 2, blurImage.getWidth(), blurImage.getHeight() / 2);
            for (int i = lowerRadius * 2; i >= 0; i--) {
                g2.setColor(intensity * (lowerRadius - i / 2) / lowerRadius << 8);
                g2.fillArc((blurImage.getWidth() - i - lowerRadius) / 2, blurImage.getHeight() / 2 + lowerRadius / 2 - i / 2, i + lowerRadius, i + lowerRadius, 0, 359);
                g2.fillArc((blurImage.getWidth() - i - lowerRadius) / 2 - 28, blurImage.getHeight() / 2 + lowerRadius / 2 + 25 - i / 2, i + lowerRadius, i + lowerRadius, 0, 359);
                g2.fillArc((blurImage.getWidth() - i - lowerRadius) / 2 + 28, blurImage.getHeight() / 2 + lowerRadius / 2 + 25 - i / 2, i + lowerRadius, i + lowerRadius, 0, 359);
            }
        }
        gfx.setColor(0);
        // The clip shows 80 rows at y 60; drawing the image 80 rows higher on odd ticks shows its
        // lower half in the same window.
        gfx.setClip((176 - blurImage.getWidth()) / 2, 60, blurImage.getWidth(), blurImage.getHeight() / 2);
        if (animTick % 2 == 0) {
            gfx.drawImage(blurImage, (176 - blurImage.getWidth()) / 2, 60, 0);
        } else {
            gfx.drawImage(blurImage, (176 - blurImage.getWidth()) / 2, 60 - (blurImage.getHeight() / 2), 0);
        }
        // This also advances animTick, so the menus keep alternating halves.
        animTick++;
        gfx.setClip(0, 0, 176, 208);
    }

    /**
     * Draws a bevelled frame from (left, top) to (right, bottom). Each corner is one 4x4 quadrant
     * of cornerTiles picked by the clip: drawing at right-7 with the clip at right-3 shows the
     * sprite's right half.
     */
    static void drawDialogBox(Graphics gfx, int left, int top, int right, int bottom) {
        // Three outer lines of one colour and one of another per side, then a light and a shadow
        // line, make the bevel; the lines stop 4 pixels short of each corner, where the corner
        // sprite goes.
        gfx.setClip(0, 0, 176, 208);
        gfx.setColor(2829103);
        gfx.drawLine(left + 4, top, right - 4, top);
        gfx.drawLine(left + 4, top + 2, right - 4, top + 2);
        gfx.drawLine(left, top + 4, left, bottom - 4);
        gfx.drawLine(left + 2, top + 4, left + 2, bottom - 4);
        gfx.drawLine(right - 2, top + 4, right - 2, bottom - 4);
        gfx.drawLine(right, top + 4, right, bottom - 4);
        gfx.drawLine(left + 4, bottom - 2, right - 4, bottom - 2);
        gfx.drawLine(left + 4, bottom, right - 4, bottom);
        gfx.setColor(5790817);
        gfx.drawLine(left + 4, top + 1, right - 4, top + 1);
        gfx.drawLine(left + 1, top + 4, left + 1, bottom - 4);
        gfx.drawLine(right - 1, top + 4, right - 1, bottom - 4);
        gfx.drawLine(left + 4, bottom - 1, right - 4, bottom - 1);
        gfx.setColor(5989706);
        gfx.drawLine(left + 3, top + 4, left + 3, bottom - 4);
        gfx.drawLine(left + 4, top + 3, right - 4, top + 3);
        gfx.setColor(7306074);
        gfx.drawLine(right - 3, top + 4, right - 3, bottom - 4);
        gfx.drawLine(left + 4, bottom - 3, right - 4, bottom - 3);
        gfx.setColor(8622186);
        // Fills from left + 4 to right - 4 inclusive; example: left 2, right 174 gives 165 pixels
        // starting at x 6.
        gfx.fillRect(left + 4, top + 4, (right - left) - 7, (bottom - top) - 7);
        gfx.setClip(left, top, 4, 4);
        drawSprite(gfx, cornerTiles, left, top, 0);
        gfx.setClip(right - 3, top, 4, 4);
        drawSprite(gfx, cornerTiles, right - 7, top, 0);
        gfx.setClip(right - 3, bottom - 3, 4, 4);
        drawSprite(gfx, cornerTiles, right - 7, bottom - 7, 0);
        gfx.setClip(left, bottom - 3, 4, 4);
        drawSprite(gfx, cornerTiles, left, bottom - 7, 0);
    }

    /**
     * Boxes are {left, top, right, bottom}. Growing box left and up by other's size and testing
     * other's top-left corner gives the usual overlap test: other[0] in (box[0] - w, box[2]) and
     * the same for y. Example: box (0, 0, 10, 10), other (8, 8, 12, 12): w = h = 4, the rectangle
     * becomes (-4, -4, 10, 10), and 8 lies inside, so true.
     */
    static boolean rectOverlaps(int[] box, int[] other) {
        boolean z = false;
        int[] rect = new int[4];
        int w = other[2] - other[0];
        int h = other[3] - other[1];
        rect[0] = box[0] - w;
        rect[1] = box[1] - h;
        rect[2] = box[2];
        rect[3] = box[3];
        if (rect[0] <= other[0] && rect[2] > other[0]) {
            z = rect[1] <= other[1] && rect[3] > other[1];
        }
        return z;
    }

    /**
     * Tiles 552, 680 and 808.
     */
    static boolean isWallTile(int t) {
        if (t == 552) {
            return true;
        }
        if (t == 680) {
            return true;
        }
        if (t == 808) {
            return true;
        }
        return false;
    }

    /**
     * Wall tiles plus 4095, which tileAt returns left of, right of and above the map.
     */
    static boolean isSolidTile(int t) {
        if (isWallTile(t)) {
            return true;
        }
        if (t == 4095) {
            return true;
        }
        return false;
    }

    /**
     * Every isBlockedTile tile plus 872.
     */
    static boolean isBlockingTile(int t) {
        if (isBlockedTile(t)) {
            return true;
        }
        if (t == 872) {
            return true;
        }
        return false;
    }

    /**
     * Copies the first 14 bytes of record 1 into saveData when present; a missing, short or
     * unreadable record leaves the defaults. The store is closed before the copy on every path
     * that reads it.
     */
    static void loadSaveData() {
        try {
            RecordStore store = RecordStore.openRecordStore("SplinterCell", true);
            if (store.getNumRecords() != 0) {
                byte[] record = store.getRecord(1);
                store.closeRecordStore();
                if (record.length >= 14) {
                    for (int i = 0; i < 14; i++) {
                        saveData[i] = record[i];
                    }
                    return;
                }
            } else {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Writes saveData as record 1, adding it when the store is empty; errors are ignored, so a
     * failed save keeps nothing.
     */
    static void saveGameData() {
        try {
            RecordStore store = RecordStore.openRecordStore("SplinterCell", true);
            if (store.getNumRecords() != 0) {
                store.setRecord(1, saveData, 0, saveData.length);
            } else {
                store.addRecord(saveData, 0, saveData.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    Game() {
        instance = this;
        Display.getDisplay(cMIDlet.instance).setCurrent(this);
        new Thread(this).start();
    }

    /**
     * Only one key is tracked: a press replaces the mask. Clearing heldKeys makes the next paint
     * report it as pressed even when it is the same key as before.
     */
    protected void keyPressed(int key) {
        keyMask = 0;
        pendingKeyClear = 0;
        heldKeys = 0;
        keyMask = keyToMask(key);
    }

    /**
     * If a paint already saw the key, its bit is cleared now; otherwise the release is deferred so
     * the key still counts as held for one rendered frame.
     */
    protected void keyReleased(int key) {
        if ((heldKeys & keyToMask(key)) != 0) {
            keyMask &= ~keyToMask(key);
        } else {
            pendingKeyClear |= keyToMask(key);
        }
    }

    /**
     * Maps key codes to mask bits. Codes -1 to -4 give the same masks as keys 2, 8, 4 and 6; key 5
     * and code -5 give the mask tested for fire (0x1001000). Code -6 depends on the state at press
     * time: the pause mask during play, the confirm mask 16 elsewhere.
     */
    private static int keyToMask(int key) {
        switch (key) {
            case Canvas.KEY_NUM2 /*50*/:
                return 1;
            case Canvas.KEY_NUM8 /*56*/:
                return 2;
            case Canvas.KEY_NUM4 /*52*/:
                return 4;
            case Canvas.KEY_NUM6 /*54*/:
                return 8;
            case Canvas.KEY_NUM5 /*53*/:
                return 16781312;
            case -50:
                return 2097152;
            case -10:
                return 8388608;
            case -7:
                return 32;
            case -6:
                if (screenState == 0) {
                    return 2097152;
                }
                return 16;
            case -5:
                return 16781312;
            case -4:
                return 8;
            case -3:
                return 4;
            case -2:
                return 2;
            case -1:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Brings the canvas back as the current display only when it was suspended, then requests a
     * frame.
     */
    public void resumeGame() {
        if (paused) {
            paused = false;
            Display.getDisplay(cMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * During play or the briefing the game comes back to the full briefing page (state 8, step
     * -1), so play only resumes after a key.
     */
    public void suspendGame() {
        if (screenState == 0 || screenState == 8) {
            screenState = 8;
            stepInState = -1;
        }
        paused = true;
    }

    /**
     * Drops the /p copy and the tile data; loadGame decodes /t again because tileFlags is null.
     */
    public void releaseBuffers() {
        imageBytes = null;
        imageOffsets = null;
        imageSizes = null;
        tileFlags = null;
        tilePixels = null;
        System.gc();
    }

    /**
     * Loads everything, allocates the fixed tables and HUD sprites, then runs the frame loop until
     * screenState becomes -1, when the MIDlet is destroyed.
     */
    public void run() {
        int frameTime = 0;
        loadGame();
        backBuffer = Image.createImage(176, 176);
        backGraphics = backBuffer.getGraphics();
        backDirect = DirectUtils.getDirectGraphics(backGraphics);
        playerStats = new short[6];
        liftStops = new short[12];
        eventStates = new short[12];
        statBackup = new short[6];
        taskBackup = new boolean[3];
        entities = new GameObject[64];
        combatants = new Actor[8];
        // 4609 cells is the largest map loadLevel can fill.
        mapCells = new short[4609];
        alertMeter = loadSprite(0);
        livesIcons = loadSprite(6);
        backdropPixels = loadSprite(11);
        hudBar = loadSprite(9);
        titleSprite = loadSprite(7);
        cornerTiles = loadSprite(3);
        while (screenState != -1) {
            Thread.yield();
            // The frame start is taken before painting, so render time counts toward the frame
            // time.
            lastFrameTime = System.currentTimeMillis();
            frameCounter++;
            if (!paused) {
                // No paint is requested while paused.
                repaint();
                serviceRepaints();
            }
            frameTime = 0;
            // Minimum frame time in milliseconds per state: 70 for play and menus (about 14 frames
            // a second at most), 50 for the text and transition states, 20 for results, none for
            // the splash.
            switch (screenState) {
                case 0:
                case 4:
                case 6:
                case 9:
                case 12:
                case 14:
                case 16:
                    frameTime = 70;
                    break;
                case 5:
                case 7:
                case 8:
                case 11:
                case 13:
                case 15:
                    frameTime = 50;
                    break;
                case 10:
                    frameTime = 20;
                    break;
                case 17:
                    frameTime = 0;
                    break;
                case 18:
                    frameTime = 0;
                    break;
                default:
                    break;
            }
            // Busy-waits with yields until the frame time has passed.
            while (System.currentTimeMillis() - lastFrameTime < frameTime) {
                Thread.yield();
            }
        }
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Turns the tracked key into edges before rendering. Example: held 0 and keyMask 16 give
     * pressed 16; on the next paint held is 16, so pressed is 0.
     */
    public void paint(Graphics gfx) {
        pressedKeys = ~heldKeys & keyMask;
        releasedKeys = heldKeys & ~keyMask;
        heldKeys = keyMask;
        if (!paused) {
            renderFrame(gfx);
            // A key released before any paint saw it is cleared after this rendered frame.
            if (pendingKeyClear != 0) {
                keyMask = 0;
            }
            pendingKeyClear = 0;
        }
    }

    /**
     * Prepares playTransition from phase -1 and replaces blurImage with the 35x20 black panel used
     * in phase 4.
     */
    static void resetTransition() {
        transitionStep = 0;
        transitionPhase = -1;
        transitionCounter = 0;
        blurImage = Image.createImage(35, 20);
        transitionGraphics = blurImage.getGraphics();
        transitionGraphics.setColor(0);
        transitionGraphics.fillRect(0, 0, blurImage.getWidth(), blurImage.getHeight());
    }

    /**
     * Draws one frame of the credits or ending sequence and returns true on the frame its last
     * page finishes. Phases: 0 reveals the logo, 2 to 5 play the ending scene (state 15 only), 6
     * shows the credit pages.
     */
    static boolean playTransition(Graphics g) {
        g.setFont(menuFont);
        g.setColor(0);
        g.setClip(0, 0, 176, 208);
        g.fillRect(0, 0, 176, 208);
        switch (transitionPhase) {
            // First frame: the ending creates its actor, then falls through to phase 0 so this
            // frame already draws.
            case -1:
                System.gc();
                if (screenState == 15) {
                    transitionActor = new Sprite(0, null, 0, 151);
                    transitionActor.setFrame(2);
                }
                transitionCounter = 0;
                transitionStep = 0;
                transitionPhase = 0;
            case 0:
                // A clip growing 2 pixels a frame from the centre reveals the logo; after 88
                // frames the left edge reaches 0 and the sequence moves on.
                g.setClip((176 - transitionCounter * 2) / 2 + 5, 0, transitionCounter * 2, 208);
                drawSprite(g, logoSprite, 5, 21, 0);
                if ((176 - transitionCounter * 2) / 2 <= 0) {
                    if (screenState == 15) {
                        transitionStep = 0;
                        transitionCounter = 0;
                        transitionPhase = 2;
                    } else {
                        transitionStep = 6;
                        transitionCounter = 0;
                        transitionPhase = 6;
                    }
                }
                transitionCounter++;
                break;
            case 1:
                transitionStep = 0;
                transitionCounter = 0;
                transitionPhase = 2;
                break;
            case 2:
                // The actor walks right 704 (a quarter tile) per frame until posX reaches 21120,
                // 82.5 pixels in fixed point.
                transitionActor.posX += 704;
                transitionActor.paint(g);
                transitionCounter++;
                if (transitionActor.posX >= 21120) {
                    transitionStep = 0;
                    transitionCounter = 0;
                    transitionPhase = 3;
                }
                break;
            case 3:
                // Waits 10 frames, then a grey ellipse moves right 2 pixels a frame, returns, and
                // settles at x 71.
                if (transitionStep == 0 && transitionCounter >= 10) {
                    transitionStep = 1;
                    transitionCounter = 0;
                }
                if (transitionStep >= 1) {
                    g.setColor(4210752);
                    if (transitionCounter <= 47) {
                        g.fillArc(transitionCounter * 2 - 30 + 28, 148, 30, 10, 0, 360);
                    } else if (transitionCounter <= 51) {
                        g.fillArc(43 + (51 - transitionCounter) * 4 + 28, 148, 30, 10, 0, 360);
                    } else {
                        if (transitionCounter >= 60) {
                            // From frame 60 the screen fades from black to green over 20 frames:
                            // at k = 20 the colour is (16, 176, 16), which is 1093648.
                            drawStaticNoise(g, (16 * (transitionCounter - 60) / 20 << 16) + (176 * (transitionCounter - 60) / 20 << 8) + 16 * (transitionCounter - 60) / 20);
                        }
                        if (transitionCounter >= 80) {
                            transitionStep = 2;
                        }
                        g.setColor(4210752);
                        g.fillArc(71, 148, 30, 10, 0, 360);
                    }
                }
                // Step 2 lasts one frame, since the counter is already at least 80 when it is
                // reached.
                if (transitionStep >= 2) {
                    drawStaticNoise(g, 1093648);
                    if (transitionCounter >= 80) {
                        transitionStep = 0;
                        transitionCounter = 0;
                        transitionPhase = 4;
                    }
                }
                transitionActor.paint(g);
                transitionCounter++;
                break;
            case 4:
                if (transitionStep == 0) {
                    spriteX = -15;
                    spriteY = 115;
                    transitionStep++;
                    transitionCounter = 0;
                }
                // The marker moves right 2 pixels a frame until it stops at x 58; 50 frames later
                // the panel stage begins.
                if (transitionStep == 1) {
                    spriteX = transitionCounter * 2;
                    if (spriteX >= 58) {
                        spriteX = 58;
                        spriteY = 115;
                        if (transitionCounter >= 50) {
                            transitionStep = 2;
                            transitionCounter = 0;
                        }
                    }
                }
                drawStaticNoise(g, 1093648);
                g.setColor(4210752);
                g.fillArc(71, 148, 30, 10, 0, 360);
                transitionActor.paint(g);
                g.setClip(0, 0, 176, 208);
                if (transitionStep >= 2) {
                    transitionGraphics.setClip(0, 0, blurImage.getWidth(), blurImage.getHeight());
                    g.setColor(1093648);
                    g.drawLine(94, 130, 109, 130);
                    g.drawLine(109, 130, 116, 137);
                    // In each 96-frame cycle the first 17 frames clear the panel; the others light
                    // the pixel ((c % 96) % 16, (c % 96) / 16 * 2) about two times in three.
                    if (transitionCounter % 96 <= 16) {
                        transitionGraphics.setColor(0);
                        transitionGraphics.fillRect(0, 0, 35, 20);
                    } else {
                        transitionGraphics.setColor(1093648);
                        if ((random.nextInt() & 255) % 6 >= 2) {
                            transitionGraphics.fillRect((transitionCounter % 96) % 16, (transitionCounter % 96) / 16 * 2, 1, 1);
                        }
                    }
                    g.drawImage(blurImage, 118, 139, 0);
                    if (transitionCounter >= 96) {
                        transitionStep = 3;
                    }
                }
                drawTargetMarker(g);
                if (transitionStep >= 3) {
                    // Step 3 flashes a red dot and blinks texts[167] on 6 of every 11 frames for
                    // 150 frames. The red channel steps 255, 239, 223, 207, 191 through c % 5,
                    // since 1048576 is 16 << 16.
                    g.setColor(16711680 - 1048576 * (transitionCounter % 5));
                    if (random.nextInt() % 5 >= 2) {
                        g.fillRect(57 + (random.nextInt() % 3 - 1) + 29, 110 + (random.nextInt() % 3 - 1) + 24, 2, 2);
                    } else {
                        g.fillRect(86, 134, 2, 2);
                    }
                    if (transitionCounter % 11 <= 5) {
                        g.setColor(16711680);
                        g.drawString(texts[167], 4, 146, Graphics.LEFT | Graphics.BOTTOM);
                    }
                    if (transitionCounter >= 150) {
                        transitionStep = 0;
                        transitionCounter = 0;
                        transitionPhase = 5;
                    }
                }
                transitionCounter++;
                break;
            case 5:
                if (transitionStep == 0) {
                    transitionActor.setFrame(20);
                    transitionStep = 1;
                }
                // The actor walks back left at 1056 (three eighths of a tile) per frame while the
                // green fades out over frames 20 to 40.
                transitionActor.posX -= 1056;
                if (transitionStep == 1) {
                    if (transitionCounter <= 20) {
                        drawStaticNoise(g, 1093648);
                    } else {
                        drawStaticNoise(g, (16 * (40 - transitionCounter) / 20 << 16) + (176 * (40 - transitionCounter) / 20 << 8) + 16 * (40 - transitionCounter) / 20);
                    }
                    transitionActor.paint(g);
                    g.setClip(0, 0, 176, 208);
                    drawTargetMarker(g);
                    if (transitionCounter >= 40) {
                        transitionStep = 2;
                        transitionCounter = 0;
                    }
                }
                if (transitionStep <= 2) {
                    g.setColor(4210752);
                    g.fillArc(71, 148, 30, 10, 0, 360);
                }
                if (transitionStep == 2) {
                    g.setColor(16711680);
                    g.drawString(texts[166], 88, 134, Graphics.HCENTER | Graphics.BOTTOM);
                    if (transitionCounter >= 20) {
                        transitionStep = 3;
                        transitionCounter = 0;
                    }
                }
                if (transitionStep == 3) {
                    // Step 3 fades the ellipse and the red caption to black over 20 frames, then
                    // the credits start at page step 6.
                    g.setColor((64 * (20 - transitionCounter) / 20 << 16) + (64 * (20 - transitionCounter) / 20 << 8) + 64 * (20 - transitionCounter) / 20);
                    g.fillArc(71, 148, 30, 10, 0, 360);
                    g.setColor(255 * (20 - transitionCounter) / 20 << 16);
                    g.drawString(texts[166], 88, 134, Graphics.HCENTER | Graphics.BOTTOM);
                    if (transitionCounter >= 20) {
                        transitionStep = 6;
                        transitionCounter = 0;
                        transitionPhase = 6;
                    }
                }
                transitionCounter++;
                break;
            case 6:
                // Each page shows texts[61 + step] onward for 60 frames. Steps 6 to 34 show 4
                // lines (texts[67] to texts[98]); step 38 shows 5 lines (texts[99] to texts[103]);
                // the final page shows texts[104] and texts[105], and its 60th frame returns true.
                if (transitionStep < 38) {
                    for (int i = 0; i < 4; i++) {
                        drawCenteredText(g, texts[61 + transitionStep + i], 90 + 20 * i);
                    }
                    if (transitionCounter == 60) {
                        transitionStep += 4;
                        transitionCounter = 0;
                    }
                } else if (transitionStep == 38) {
                    for (int i = 0; i < 5; i++) {
                        drawCenteredText(g, texts[61 + transitionStep + i], 90 + i * 20);
                    }
                    if (transitionCounter == 60) {
                        transitionStep = 43;
                        transitionCounter = 0;
                    }
                } else {
                    drawCenteredText(g, texts[61 + transitionStep], 110);
                    drawCenteredText(g, texts[61 + transitionStep + 1], 130);
                    if (transitionCounter == 60) {
                        return true;
                    }
                }
                transitionCounter++;
                break;
            default:
                break;
        }
        g.setClip(0, 0, 176, 208);
        // Phase 0 draws its own clipped logo; the other phases draw the whole logo on top.
        if (transitionPhase != 0) {
            drawSprite(g, logoSprite, 5, 21, 0);
        }
        return false;
    }

    /**
     * Shifts y down 24 pixels and fades with transitionCounter: in over frames 0 to 10, out over
     * 50 to 60. Example: frame 5 gives grey 127, frame 55 grey 127 again.
     */
    static void drawCenteredText(Graphics g, String text, int y) {
        y += 24;
        int fade = transitionCounter;
        if (fade <= 10) {
            int level = 255 * fade / 10;
            g.setColor((level << 16) + (level << 8) + level);
        } else if (fade >= 50 && fade <= 60) {
            int level = 255 * (60 - fade) / 10;
            g.setColor((level << 16) + (level << 8) + level);
        } else {
            g.setColor(16777215);
        }
        g.drawString(text, 88, y, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Draws a crosshair centred at (spriteX + 28, spriteY + 20). In phase 4 it fades in with the
     * green over the first 20 frames, then pulses by adding (48, 16, 48) per step of c % 5
     * (3149872 is 0x301030), and turns red-based (176, 16, 16) from step 3. Outside phase 4 it
     * fades out over frames 20 to 40.
     */
    static void drawTargetMarker(Graphics g) {
        if (transitionPhase == 4) {
            if (transitionStep <= 2) {
                if (transitionCounter <= 20 && transitionStep == 1) {
                    g.setColor((16 * transitionCounter / 20 << 16) + (176 * transitionCounter / 20 << 8) + 16 * transitionCounter / 20);
                } else {
                    g.setColor(1093648 + 3149872 * (transitionCounter % 5));
                }
            } else {
                g.setColor(11538448 + 1060912 * (transitionCounter % 5));
            }
        } else if (transitionCounter >= 20 && transitionCounter <= 40 && transitionStep <= 1) {
            g.setColor((16 * (40 - transitionCounter) / 20 << 16) + (176 * (40 - transitionCounter) / 20 << 8) + 16 * (40 - transitionCounter) / 20);
        } else {
            g.setColor(1093648 + 3149872 * (transitionCounter % 5));
        }
        g.drawArc(spriteX - 10 + 28, spriteY - 10 + 20, 21, 21, 0, 359);
        g.drawLine(spriteX + 28, spriteY - 12 + 20, spriteX + 28, spriteY - 8 + 20);
        g.drawLine(spriteX + 28, spriteY + 12 + 20, spriteX + 28, spriteY + 8 + 20);
        g.drawLine(spriteX - 12 + 28, spriteY + 20, spriteX - 8 + 28, spriteY + 20);
        g.drawLine(spriteX + 12 + 28, spriteY + 20, spriteX + 8 + 28, spriteY + 20);
    }

    /**
     * Clears the screen and draws a fake instrument readout in one colour: random bars, a striped
     * gauge, random line heights, five blocks each lit half the time, two waves from sineTable,
     * and a random 5-digit number.
     */
    static void drawStaticNoise(Graphics g, int color) {
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(color);
        g.fillRect(24, 94, 4 + (Math.abs(random.nextInt()) % 32), 3);
        g.fillRect(24, 98, 4 + (Math.abs(random.nextInt()) % 32), 3);
        g.setColor(0);
        for (int i = 0; i < 35; i += 2) {
            g.fillRect(4 + i + 20, 94, 1, 7);
        }
        g.setColor(color);
        for (int i = 0; i < 22; i++) {
            g.drawLine(90 + 2 * i + 20, 102, 90 + 2 * i + 20, 98 + (random.nextInt() % 5));
        }
        g.setColor(color);
        if (random.nextInt() < 0) {
            g.fillRect(24, 172, 5, 8);
        }
        if (random.nextInt() < 0) {
            g.fillRect(30, 172, 5, 8);
        }
        if (random.nextInt() < 0) {
            g.fillRect(36, 172, 5, 8);
        }
        if (random.nextInt() < 0) {
            g.fillRect(42, 172, 5, 8);
        }
        if (random.nextInt() < 0) {
            g.fillRect(48, 172, 5, 8);
        }
        g.setColor(color);
        for (int i = 0; i < sineTable.length; i++) {
            // Offsets of -4 to 4 pixels; the second wave is 10 entries, a third of a cycle, ahead
            // and both scroll with transitionCounter.
            g.fillRect(46 + i + 20, 175 + (sineTable[(i + transitionCounter) % sineTable.length] / 16384), 1, 1);
            g.fillRect(46 + i + 20, 175 + (sineTable[(i + transitionCounter + 10) % sineTable.length] / 16384), 1, 1);
        }
        g.setColor(color);
        // % 90000 + 10000 keeps the number between 10000 and 99999 for a non-negative value.
        g.drawString("" + (Math.abs(random.nextLong()) % 90000L + 10000L), 106, 172, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rounds toward zero to a multiple of 45056, one 16-tile (176-pixel) screen in fixed point.
     * Example: 50704 gives 45056, the second screen.
     */
    static int snapToSection(int v) {
        return v - (v % 45056);
    }

    /**
     * Rounds toward zero to a multiple of 2816, one tile. Callers add 1408, half a tile, to centre
     * on it: snapToTile(48576) = 47872, plus 1408 gives 49280.
     */
    static int snapToTile(int v) {
        return v - (v % 2816);
    }

    /**
     * Takes negative screen offsets, clamps them to the map, redraws the 16x16 tiles of that
     * section into backBuffer, stores the offsets in camera and rebuilds combatants.
     */
    static void scrollCamera(int offsetX, int offsetY) {
        int drawFlags = DirectGraphics.TYPE_USHORT_444_RGB;
        boolean transparent = false;
        scrollOffsetY = 0;
        if (offsetX > 0) {
            offsetX = 0;
        }
        // Example: a 48-tile map of 11-pixel tiles is 528 pixels wide, so the offset cannot go
        // below -((528 - 176) << 8) = -90112.
        if (offsetX < -((mapWidth * tileWidth - 176) << 8)) {
            offsetX = -((mapWidth * tileWidth - 176) << 8);
        }
        if (offsetY > 0) {
            offsetY = 0;
        }
        if (offsetY < -((mapHeight * tileHeight - 176) << 8)) {
            offsetY = -((mapHeight * tileHeight - 176) << 8);
        }
        // After clamping, startCol + 16 stays within mapWidth, so the cell reads below stay inside
        // the row (with 11-pixel tiles).
        int startCol = -(offsetX / 2816);
        int startRow = -(offsetY / 2816);
        // With a backdrop, the buffer is first filled with two copies 88 pixels apart, and tiles
        // are then drawn with transparency as 4444. Without one, tiles are drawn opaque as 444.
        if (backdropPixels != null) {
            Graphics bufferGraphics = backBuffer.getGraphics();
            bufferGraphics.setClip(0, 0, 176, 176);
            drawSprite(bufferGraphics, backdropPixels, 0, 0, 0);
            drawSprite(bufferGraphics, backdropPixels, 88, 0, 0);
            drawFlags = DirectGraphics.TYPE_USHORT_4444_ARGB;
            transparent = true;
        }
        backGraphics.setClip(0, 0, 176, 176);
        int mapY = 0;
        int y1 = 0;
        while (mapY < 16) {
            int mapX = 0;
            int x1 = 0;
            while (mapX < 16) {
                // Cells of -1 are left undrawn, showing the backdrop or the previous contents.
                if (mapCells[startCol + mapX + (startRow + mapY) * mapWidth] != -1) {
                    backDirect.drawPixels(tilePixels, transparent, mapCells[startCol + mapX + (startRow + mapY) * mapWidth] * tileWidth * tileHeight, tileWidth, x1, y1, tileWidth, tileHeight, 0, drawFlags);
                }
                mapX++;
                x1 += tileWidth;
            }
            mapY++;
            y1 += tileHeight;
        }
        if (offsetX > 0) {
            offsetX = 0;
        }
        if (offsetX < -((mapWidth * tileWidth - 176) << 8)) {
            offsetX = -((mapWidth * tileWidth - 176) << 8);
        }
        camera.posX = offsetX;
        if (offsetY > 0) {
            offsetY = 0;
        }
        if (offsetY < -((mapHeight * tileHeight - 176) << 8)) {
            offsetY = -((mapHeight * tileHeight - 176) << 8);
        }
        camera.posY = offsetY;
        // combatants holds the visible objects with kind bit 1, in entity-table order; more than 8
        // of them would overflow the array.
        for (int i = 0; i < 8; i++) {
            combatants[i] = null;
        }
        int count = 0;
        for (int i = 0; i < 64; i++) {
            if (entities[i] != null && entities[i].isVisible() && (entities[i].kind & 1) != 0) {
                combatants[count++] = (Actor) entities[i];
            }
        }
    }

    /**
     * World position to tile flag. Left of, right of and above the map give 4095 (solid), below it
     * -1, and an empty cell 0. Division truncates toward zero, so x from -2815 to -1 still reads
     * column 0. Example: x 30000 is column 10.
     */
    static int tileAt(int worldX, int worldY) {
        int col = worldX / 2816;
        int row = worldY / 2816;
        if (col < 0 || col >= mapWidth || row < 0) {
            return 4095;
        }
        if (row >= mapHeight) {
            return -1;
        }
        short cell = mapCells[col + (row * mapWidth)];
        if (cell < 0) {
            return 0;
        }
        return tileFlags[cell];
    }

    /**
     * Puts an object in the first free slot from the front or from slot 63 down; returns false
     * when all 64 slots are taken.
     */
    static boolean addEntity(GameObject entity, boolean searchFromEnd) {
        int i = 0;
        if (searchFromEnd) {
            for (i = 63; i >= 0; i--) {
                if (entities[i] == null) {
                    entities[i] = entity;
                    return true;
                }
            }
        } else {
            for (i = 0; i < 64; i++) {
                if (entities[i] == null) {
                    entities[i] = entity;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Clears every slot holding the object, so a duplicate entry is also removed.
     */
    static void removeEntity(GameObject entity) {
        for (int i = 0; i < 64; i++) {
            if (entities[i] == entity) {
                entities[i] = null;
            }
        }
        System.gc();
    }

    /**
     * The map for level 1..6 is pack entry level-1 of /l. Its layout: tileWidth and tileHeight (1
     * byte each), mapWidth and mapHeight (2 bytes little-endian each), a catalog count, that many
     * 2-byte tile numbers, then one byte per cell indexing the catalog. The level's entity script
     * is entry 6 + level - 1.
     */
    static void loadLevel(int level) {
        // Requires /l to be the loaded pack with data, as loadGame leaves it.
        unloadEntities();
        camera.posX = 0;
        camera.posY = 0;
        tileWidth = 0;
        tileHeight = 0;
        scrollOffsetY = 0;
        tileTypeCount = 0;
        mapWidth = 0;
        mapHeight = 0;
        mapId = (byte) level;
        spawnX = -1;
        spawnY = -1;
        // Every liftStops entry starts at -1. eventStates is six (id, value) pairs, where id -1
        // means unused.
        for (int i = 0; i < 12; i++) {
            liftStops[i] = -1;
        }
        for (int i = 0; i < 6; i++) {
            eventStates[i * 2] = -1;
            eventStates[(i * 2) + 1] = 0;
        }
        hudScroll = 0;
        resetPlayer();
        scriptActors = null;
        levelIndex = level - 1;
        // Map size fields are little-endian. The catalog lets one byte per cell stand for up to
        // 255 different 16-bit tile numbers; a catalog value of 65535 becomes -1 when cast to
        // short and marks an empty cell.
        tileWidth = resourceBytes[resourceOffsets[levelIndex] + 0] & 255;
        tileHeight = resourceBytes[resourceOffsets[levelIndex] + 1] & 255;
        mapWidth = (resourceBytes[resourceOffsets[levelIndex] + 2] & 255) + ((resourceBytes[resourceOffsets[levelIndex] + 3] & 255) << 8);
        mapHeight = (resourceBytes[resourceOffsets[levelIndex] + 4] & 255) + ((resourceBytes[resourceOffsets[levelIndex] + 5] & 255) << 8);
        int mapCount = resourceBytes[resourceOffsets[levelIndex] + 6] & 255;
        int pos = 7;
        int cellCount = mapWidth * mapHeight;
        int[] mapCatalog = new int[mapCount];
        for (int i = 0; i < mapCount; i++) {
            mapCatalog[i] = resourceBytes[resourceOffsets[levelIndex] + pos++] & 255;
            mapCatalog[i] += (resourceBytes[resourceOffsets[levelIndex] + pos++] & 255) << 8;
        }
        for (int i = 0; i < cellCount; i++) {
            mapCells[i] = (short) mapCatalog[resourceBytes[resourceOffsets[levelIndex] + pos++] & 255];
        }
        // From here levelIndex points at the level's entity script for spawnLevelEntities.
        levelIndex = 6 + level - 1;
        System.gc();
        System.gc();
        // A new level clears the statistics and the checkpoint copies of them and of the tasks.
        for (int i = 0; i < 6; i++) {
            playerStats[i] = 0;
            statBackup[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            taskBackup[i] = false;
        }
        spawnLevelEntities(0);
        levelNumber = level;
    }

    /**
     * Calls tick() on each object before dropping it, then releases levelData.
     */
    static void unloadEntities() {
        if (entities != null) {
            for (int i = 0; i < entities.length; i++) {
                if (entities[i] != null) {
                    entities[i].tick();
                }
                entities[i] = null;
            }
        }
        levelData = null;
        System.gc();
    }

    /**
     * Blits the screen section, draws objects that are visible, have flag bit 32 or are the
     * player, then draws the alarm meter and lives HUD under the play area.
     */
    static void drawWorld(Graphics g) {
        g.setClip(0, 0, 176, 176);
        g.drawImage(backBuffer, 0, -scrollOffsetY, 0);
        for (int i = 0; i < 64; i++) {
            if (entities[i] != null && (entities[i].isVisible() || (entities[i].flags & 32) != 0 || entities[i] == player)) {
                if (entities[i] == player) {
                    drawPlayer(g);
                } else {
                    entities[i].paint(g);
                }
            }
        }
        // The alarm counts down one per drawn frame, from 155 after event 400.
        alertLevel--;
        if (alertLevel < 0) {
            alertLevel = 0;
        }
        g.setClip(0, 0, 176, 208);
        if (alertLevel == 0) {
            // No alarm: the meter shows its first 19-row variant. During an alarm the top part
            // blinks between variants on 3 of every 4 frames and the bar fills in proportion:
            // width alertLevel * 30 / 155 + 1, e.g. 155 gives 31, 78 gives 16.
            g.setClip(103, 182, 30, 19);
            drawSprite(g, alertMeter, 103, 182, 0);
        } else {
            g.setClip(103, 182, 30, 11);
            if ((animTick & 3) <= 2) {
                drawSprite(g, alertMeter, 103, 163, 0);
            } else {
                drawSprite(g, alertMeter, 103, 182, 0);
            }
            g.setClip(103, 194, 30, 7);
            drawSprite(g, alertMeter, 103, 182, 0);
            g.setClip(103, 194, alertLevel * 30 / 155 + 1, 7);
            drawSprite(g, alertMeter, 103, 163, 0);
        }
        g.setClip(14, 184, 70, 14);
        g.setColor(64, 80, 48);
        g.fillRect(14, 185, 70, 12);
        // A 20-pixel window sweeps 4 pixels a frame across the panel; the sprite row shown depends
        // on lives: 3 lives draws at y 186, so rows 0 to 10 show; 2 lives shows rows 11 to 21.
        g.clipRect(hudScroll, 186, 20, 10);
        drawSprite(g, livesIcons, 16, 153 + (remainingLives * 11), 0);
        hudScroll = (byte) (hudScroll + 4);
        // 84 exceeds 80 and wraps to 0, so the window stops at x 80.
        if (hudScroll > 80) {
            hudScroll = 0;
        }
    }

    /**
     * Clears and resets every object, then rebuilds the level from its script entry in
     * resourceBytes. A respawn keeps the checkpoint in spawnX and spawnY; after loadLevel they are
     * -1 and the script's player record sets them.
     */
    static void spawnLevelEntities(int base) {
        for (int i = 0; i < 64; i++) {
            if (entities[i] != null) {
                entities[i].reset();
                entities[i] = null;
            }
        }
        for (int i = 0; i < 8; i++) {
            if (combatants[i] != null) {
                combatants[i].reset();
                combatants[i] = null;
            }
        }
        resetPlayer();
        System.gc();
        int[] args = new int[16];
        int pos = 0;
        while (pos < resourceSizes[levelIndex]) {
            for (int i = 0; i < 16; i++) {
                args[i] = 0;
            }
            // Each record is a count byte followed by that many big-endian 16-bit values (unlike
            // the little-endian map). More than 16 values would overflow args.
            int argCount = resourceBytes[resourceOffsets[levelIndex] + pos++] & 255;
            for (int i = 0; i < argCount; i++) {
                args[i] = ((resourceBytes[resourceOffsets[levelIndex] + pos] & 255) << 8) + (resourceBytes[resourceOffsets[levelIndex] + pos + 1] & 255);
                pos += 2;
            }
            int entityType = args[0];
            int tileX = args[1];
            int tileY = args[2];
            int initState = args[3];
            int paramA = args[4];
            int paramB = args[5];
            int paramC = args[6];
            // args[7] is the lowest difficulty the record appears at; above the current difficulty
            // it becomes type -1, which spawns nothing.
            if (args[7] > difficulty) {
                entityType = -1;
            }
            // On a respawn the counters 0 to 3 and the task flags come back from the checkpoint
            // copies. Deaths ([4]) are not restored, so they keep counting across respawns.
            for (int i = 0; i < 3; i++) {
                taskFlags[i] = false;
            }
            if (spawnX != -1 || spawnY != -1) {
                for (int i = 0; i < 4; i++) {
                    playerStats[i] = statBackup[i];
                }
                for (int i = 0; i < 3; i++) {
                    taskFlags[i] = taskBackup[i];
                }
            }
            switch (entityType) {
                case 0:
                    // A player record at (0, 0) is ignored. Coordinates are pixels shifted into
                    // fixed point; the first record in a level sets the checkpoint, and later
                    // spawns reuse it.
                    if (tileX == 0 && tileY == 0) {
                        continue;
                    }
                    boolean levelStart = spawnX == -1 && spawnY == -1;
                    if (levelStart) {
                        spawnX = tileX << 8;
                        spawnY = tileY << 8;
                    }
                    player.posX = spawnX;
                    player.posY = spawnY;
                    fallBaseY = camera.posY;
                    addEntity(player, false);
                    // A nonzero state sets flag bit 1, which the movement code treats as facing
                    // left.
                    if (initState != 0) {
                        player.flags |= 1;
                    }
                    if (levelStart) {
                        continue;
                    }
                    // On a respawn the saved flags replace those set above.
                    player.flags = spawnFlags;
                    continue;
                case 1:
                    new Actor(2, 11, camera, tileX, tileY, (byte) 17, initState, paramA, paramB, paramC != 0);
                    continue;
                case 2:
                    new Actor(3, 13, camera, tileX, tileY, (byte) 31, initState, paramA, 0, true);
                    continue;
                case 3:
                    new Sprite(4, new Enemy(5, 4, camera, tileX, tileY, (byte) 31, initState, paramA, paramB, true), 0, 0, (byte) 31, true);
                    continue;
                case 4: {
                    Enemy trigger = new Enemy(6, 5, camera, tileX, tileY, (byte) 31, initState, 0, 0, true);
                    // Triggers with ids 100..199 take their finished state from the eventStates
                    // pair with the same id.
                    if (initState >= 100 && initState <= 199) {
                        for (int i = 0; i < eventStates.length / 2; i++) {
                            if (eventStates[(i * 2) + 0] == initState) {
                                trigger.finished = eventStates[(i * 2) + 1] != 0;
                            }
                        }
                    }
                    continue;
                }
                case 5:
                    new Enemy(7, 12, camera, tileX, tileY, (byte) 31, initState, paramA, paramB, paramC != 0);
                    continue;
                case 6:
                    new Enemy(2, 2, camera, tileX, tileY, (byte) 31, 0, 0, 0, true);
                    continue;
                case 7:
                    new Enemy(1, 1, camera, tileX, tileY, (byte) 31, 0, 0, 0, true);
                    continue;
                case 8:
                    new Enemy(4, 3, camera, tileX, tileY, (byte) 31, 0, 0, 0, true);
                    continue;
                case 9:
                    new Enemy(3, 7, camera, tileX, tileY, (byte) 31, 0, 0, 0, true);
                    continue;
                case 10:
                    new Walker(0, camera, player, tileX, tileY, initState, paramA, paramB, 1);
                    continue;
                case 13:
                    new Walker(1, camera, player, tileX, tileY, initState, paramA, paramB, paramC);
                    continue;
                case 14:
                    new Actor(1, 14, camera, tileX, tileY, (byte) 31, initState, 0, 0, true);
                    continue;
                case 15:
                    new Actor(0, 17, camera, tileX, tileY, (byte) 0, initState, paramA, paramB, false);
                    continue;
                case 16:
                    new Enemy(10, 15, camera, tileX, tileY, (byte) 31, initState, paramA, paramB, true);
                    continue;
                case 17:
                    new Enemy(9, 16, camera, tileX, tileY, (byte) 31, initState, paramA, 0, true);
                    continue;
                case 18:
                    new Sprite(18, camera, tileX, tileY, (byte) 31, false);
                    continue;
                case 19:
                    // Objects tied to task 0-2 (ids 501 to 503) are not recreated once their task
                    // is done.
                    if (paramA - 501 >= 0 && paramA - 501 < taskFlags.length && taskFlags[paramA - 501]) {
                        continue;
                    }
                    new Enemy(0, 19, camera, tileX, tileY, (byte) 31, initState, paramA, 0, true);
                    continue;
                default:
                    continue;
            }
        }
        spawnBase = base;
        // Jumps the camera to the section holding the player, measured half a tile ahead and two
        // tiles above the feet, as updateCamera does.
        scrollCamera(-snapToSection(player.posX + 704), -snapToSection(player.posY - 5632));
    }

    /**
     * Handles script events. 100-199 focus on the object with that id, 300-399 set a prop running
     * and focus on it, 400 raises the alarm, 500 exits the level and 501-503 complete tasks. Ids
     * 200-299 and all others do nothing.
     */
    static void handleEvent(int eventId) {
        if (eventId >= 100 && eventId <= 199) {
            for (int i = 0; i < 64; i++) {
                // The object with kind 16777217 and field 0 equal to the id gets field 3 set to 1;
                // bit 32 keeps it updated and drawn while off-screen during the focus. It is cast
                // to Actor, so only Actors may carry that kind.
                if (entities[i] != null && entities[i].kind == 16777217) {
                    Sprite sprite = (Sprite) entities[i];
                    if (sprite.readInt(0) == eventId) {
                        sprite.writeInt(3, 1);
                        targetNpc = (Actor) sprite;
                        sprite.flags |= 32;
                        return;
                    }
                }
            }
            return;
        }
        if (eventId >= 200 && eventId <= 299) {
            return;
        }
        if (eventId >= 300 && eventId <= 399) {
            playSound(7);
            for (int i = 0; i < 64; i++) {
                if (entities[i] != null && entities[i].kind == 33554432) {
                    Sprite prop = (Sprite) entities[i];
                    // Field 3 moves from 0 or 5 to 1 and from 2 or 3 to 4; a prop in any other
                    // state is still focused on but not changed.
                    if (prop.readInt(2) == eventId) {
                        targetProp = (Enemy) prop;
                        prop.flags |= 32;
                        switch (prop.readInt(3)) {
                            case 0:
                            case 5:
                                prop.writeInt(3, 1);
                                return;
                            case 2:
                            case 3:
                                prop.writeInt(3, 4);
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
            return;
        }
        if (eventId == 400) {
            alertLevel = 155;
            playerStats[3]++;
        } else if (eventId == 500) {
            // The level ends only when all three task flags are set; clearing the checkpoint makes
            // the next level start at its script's spawn point.
            if (taskFlags[0] && taskFlags[1] && taskFlags[2]) {
                nextLevel = levelNumber + 1;
                stepInState = 0;
                screenState = 10;
                spawnX = -1;
                spawnY = -1;
            }
        } else if (eventId == 501) {
            // The first time a task is done it is flagged; if its briefing line is empty nothing
            // else happens, otherwise the full briefing page is shown so the new X mark appears.
            if (taskFlags[0]) {
                return;
            }
            taskFlags[0] = true;
            if (texts[15 + ((levelNumber - 1) * 8)].length() == 0) {
                return;
            }
            stepInState = -1;
            screenState = 8;
            playSound(7);
        } else if (eventId == 502) {
            if (taskFlags[1]) {
                return;
            }
            taskFlags[1] = true;
            if (texts[16 + ((levelNumber - 1) * 8)].length() == 0) {
                return;
            }
            stepInState = -1;
            screenState = 8;
            playSound(7);
        } else if (eventId == 503) {
            if (taskFlags[2]) {
                return;
            }
            taskFlags[2] = true;
            if (texts[17 + ((levelNumber - 1) * 8)].length() == 0) {
                return;
            }
            stepInState = -1;
            screenState = 8;
            playSound(7);
        }
    }

    /**
     * Returns -352 for offsets 0 and 1 mod 4 and +352 for 2 and 3, so four calls sum to zero;
     * example: step 1 gives -352.
     */
    static int bobOffset(int offset) {
        if ((offset % 4) - 2 >= 0) {
            return 352;
        }
        return -352;
    }

    /**
     * Plays one step of the opening scene of the loaded map and returns true when it ends, when a
     * key skips it, or for a map without one. Each map has fixed step ranges that move
     * scriptActors and set their frames; all branches end in break or return, so cases never fall
     * through.
     */
    static boolean playCutscene(Graphics g, int step) {
        // Skipping leaves the same camera or facing that the script's end would set for maps 1 and
        // 3.
        if (pressedKeys != 0) {
            if (mapId == 1) {
                scrollCamera(-45056, -90112);
            }
            if (mapId == 3) {
                player.flags |= 1;
            }
            return true;
        }
        switch (mapId) {
            case 1:
                // Step 0 creates the actors and positions the camera; -90112 is two screens down.
                if (step <= 0) {
                    scriptActors = new Sprite[5];
                    scriptActors[0] = new Sprite(0, camera, -52, 131);
                    scriptActors[0].setFrame(4);
                    scrollCamera(0, -90112);
                    break;
                } else if (step <= 43) {
                    scriptActors[0].posX += 704;
                    break;
                } else if (step <= 49) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 52) {
                    scriptActors[0].flags |= 1;
                    scriptActors[0].setFrame(22);
                    break;
                } else if (step <= 57) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 60) {
                    scriptActors[0].flags = 0;
                    scriptActors[0].setFrame(22);
                    break;
                } else if (step <= 64) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 65) {
                    scriptActors[0].setFrame(28);
                    break;
                } else if (step <= 76) {
                    scriptActors[0].flags = 0;
                    scriptActors[0].setFrame(2);
                    scriptActors[0].posX += 1408;
                    if (scriptActors[0].posX >= 48576) {
                        scriptActors[0].posX = 48576;
                    }
                    break;
                } else if (step <= 86) {
                    if (step == 77) {
                        // Camera moves one screen right and the actor is placed again in the new
                        // view.
                        scrollCamera(-45056, -90112);
                        scriptActors[0].posX = 35200;
                    }
                    scriptActors[0].flags = 0;
                    scriptActors[0].setFrame(2);
                    scriptActors[0].posX += 1408;
                    break;
                } else if (step <= 92) {
                    scriptActors[0].setFrame(0);
                    // Centres the actor on its tile: 47872 + 1408 = 49280.
                    scriptActors[0].posX = snapToTile(48576);
                    scriptActors[0].posX += 1408;
                    scriptActors[0].posY = 33440;
                    break;
                } else {
                    return true;
                }
            case 2:
                if (step <= 0) {
                    scriptActors = new Sprite[5];
                    scriptActors[0] = new Sprite(0, camera, 28, 413);
                    scriptActors[0].setFrame(29);
                    scrollCamera(0, -90112);
                    break;
                } else if (step <= 18) {
                    scriptActors[0].posY -= 704;
                    break;
                } else if (step <= 27) {
                    scriptActors[0].posY = 84480;
                    scriptActors[0].setFrame(26);
                    break;
                } else if (step <= 31) {
                    scriptActors[0].posX += 704;
                    scriptActors[0].setFrame(35);
                    break;
                } else if (step <= 32) {
                    scriptActors[0].posX = snapToTile(9152);
                    scriptActors[0].posX += 1408;
                    scriptActors[0].setFrame(28);
                    break;
                } else if (step <= 51) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 55) {
                    scriptActors[0].setFrame(3);
                    break;
                } else if (step <= 56) {
                    scriptActors[0].setFrame(28);
                    break;
                } else if (step <= 83) {
                    scriptActors[0].setFrame(0);
                    break;
                } else {
                    return true;
                }
            case 3:
                if (step <= 0) {
                    scriptActors = new Sprite[5];
                    scriptActors[0] = new Sprite(0, camera, -66, 508);
                    scriptActors[1] = new Sprite(1, camera, -48, 512);
                    scriptActors[2] = new Sprite(2, camera, 126, 406);
                    scriptActors[3] = new Sprite(11, camera, 28, 406);
                    scrollCamera(0, -90112);
                    scriptActors[0].setFrame(3);
                    scriptActors[2].setFrame(1);
                    break;
                } else if (step <= 30) {
                    // Both actors bob up and down 352 on alternating pairs of steps while moving
                    // right.
                    scriptActors[0].posY += bobOffset(step);
                    scriptActors[1].posY += bobOffset(step);
                    scriptActors[0].posX += 704;
                    scriptActors[1].posX += 704;
                    scriptActors[0].flags = 8;
                    break;
                } else if (step <= 35) {
                    scriptActors[0].posY += bobOffset(step);
                    scriptActors[1].posY += bobOffset(step);
                    scriptActors[0].posX += 352;
                    scriptActors[1].posX += 352;
                    break;
                } else if (step <= 45) {
                    if (step == 44) {
                        scriptActors[0].setFrame(28);
                    }
                    scriptActors[0].posY += bobOffset(step);
                    scriptActors[1].posY += bobOffset(step);
                    scriptActors[0].posX += 176;
                    scriptActors[1].posX += 176;
                    break;
                } else if (step <= 47) {
                    scriptActors[0].flags = 0;
                    scriptActors[0].setFrame(35);
                    scriptActors[0].posX += 1408;
                    scriptActors[0].posY += bobOffset(step);
                    scriptActors[1].posY += bobOffset(step);
                    break;
                } else if (step <= 53) {
                    scriptActors[1].posY += bobOffset(step);
                    scriptActors[0].posX = 11968;
                    scriptActors[0].posY = 140448;
                    scriptActors[0].setFrame(11);
                    break;
                } else if (step <= 59) {
                    scriptActors[1].posY += bobOffset(step);
                    scriptActors[0].posX = snapToTile(12672);
                    scriptActors[0].posX += 1408;
                    scriptActors[0].posY = 126464;
                    scriptActors[0].setFrame(0);
                    break;
                } else {
                    return true;
                }
            case 4:
                if (step <= 0) {
                    scriptActors = new Sprite[5];
                    scriptActors[0] = new Sprite(0, camera, 599, 224);
                    scriptActors[0].setFrame(29);
                    scriptActors[1] = new Sprite(11, camera, 634, 87);
                    scriptActors[2] = new Sprite(2, camera, 632, 142);
                    scriptActors[2].setFrame(1);
                    scriptActors[3] = new Sprite(14, camera, 545, 144);
                    scriptActors[3].flags = 8;
                    scrollCamera(-135168, -90112);
                    break;
                } else if (step <= 18) {
                    scriptActors[0].posY -= 704;
                    break;
                } else if (step <= 27) {
                    scriptActors[0].posY = 36352;
                    scriptActors[0].setFrame(26);
                    break;
                } else if (step <= 28) {
                    scriptActors[0].posX = snapToTile(152064);
                    scriptActors[0].posX += 1408;
                    scriptActors[0].setFrame(28);
                    break;
                } else if (step <= 47) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 51) {
                    scriptActors[0].setFrame(3);
                    break;
                } else if (step <= 52) {
                    scriptActors[0].setFrame(28);
                    break;
                } else if (step <= 59) {
                    scriptActors[0].setFrame(0);
                    break;
                } else {
                    return true;
                }
            case 5:
                if (step <= 0) {
                    scriptActors = new Sprite[5];
                    scriptActors[0] = new Sprite(0, camera, 33, 307);
                    scriptActors[0].setFrame(18);
                    scriptActors[0].flags |= 1;
                    scrollCamera(0, -90112);
                    break;
                } else if (step <= 18) {
                    scriptActors[0].setFrame(15);
                    break;
                } else if (step <= 23) {
                    scriptActors[0].setFrame(13);
                    scriptActors[0].posY += 1056;
                    scriptActors[0].posX += 352;
                    break;
                } else if (step <= 28) {
                    scriptActors[0].setFrame(3);
                    scriptActors[0].posY = 84224;
                    break;
                } else if (step <= 31) {
                    scriptActors[0].setFrame(22);
                    scriptActors[0].flags &= ~1;
                    break;
                } else if (step <= 36) {
                    scriptActors[0].setFrame(3);
                    break;
                } else if (step <= 52) {
                    scriptActors[0].posX += 1408;
                    scriptActors[0].setFrame(2);
                    break;
                } else {
                    return true;
                }
            case 6:
                if (step <= 0) {
                    scriptActors = new Sprite[5];
                    scriptActors[0] = new Sprite(0, camera, -17, 340);
                    scriptActors[0].setFrame(2);
                    scriptActors[1] = new Sprite(5, camera, 23, 263);
                    scriptActors[1].flags = 8;
                    scriptActors[2] = new Sprite(15, camera, 154, 340);
                    scriptActors[2].flags = 8;
                    scriptActors[3] = new Sprite(16, camera, 83, 313);
                    scriptActors[3].flags = 8;
                    scrollCamera(0, -90112);
                    break;
                } else if (step <= 8) {
                    scriptActors[0].posX += 1408;
                    break;
                } else if (step <= 14) {
                    scriptActors[0].posX = snapToTile(5632);
                    scriptActors[0].posX += 1408;
                    scriptActors[0].posY = 87040;
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 17) {
                    scriptActors[0].flags |= 1;
                    scriptActors[0].setFrame(22);
                    break;
                } else if (step <= 23) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 26) {
                    scriptActors[0].flags = 0;
                    scriptActors[0].setFrame(22);
                    break;
                } else if (step <= 30) {
                    scriptActors[0].setFrame(7);
                    break;
                } else if (step <= 31) {
                    scriptActors[0].setFrame(28);
                    break;
                } else if (step <= 38) {
                    scriptActors[0].setFrame(0);
                    break;
                } else {
                    return true;
                }
            default:
                return true;
        }
        // Redraws the current section and the actors, then masks the top and bottom 32 rows black
        // as letterbox bars.
        g.setClip(0, 0, 176, 176);
        g.drawImage(backBuffer, 0, -scrollOffsetY, 0);
        for (int i = 0; i < 5; i++) {
            if (scriptActors[i] != null) {
                g.setClip(0, 0, 176, 208);
                scriptActors[i].paint(g);
            }
        }
        g.setClip(0, 0, 176, 208);
        g.setColor(0);
        g.fillRect(0, 0, 176, 32);
        g.fillRect(0, 176, 176, 32);
        return false;
    }

    /**
     * Updates the objects drawWorld draws, with the player handled by updatePlayer. Mask 32 (code
     * -7) during play opens the full briefing page.
     */
    static void updateEntities() {
        for (int i = 0; i < 64; i++) {
            if (entities[i] != null) {
                if (entities[i].isVisible() || (entities[i].flags & 32) != 0 || entities[i] == player) {
                    if (entities[i] == player) {
                        updatePlayer();
                    } else {
                        entities[i].update();
                    }
                }
            }
        }
        if ((pressedKeys & 32) != 0) {
            stepInState = -1;
            screenState = 8;
        }
    }

    /**
     * Creates the player once at load; it reuses the same object for every level.
     */
    static void initPlayer() {
        player = new Sprite();
        player.parent = camera;
        player.animIndex = Sprite.toIndex(0);
        playerIcon = loadSprite(5);
        resetPlayer();
    }

    /**
     * Puts the player back to standing: 3 lives, all state cleared. Flag bit 32 keeps the player
     * drawn and updated even when not visible.
     */
    static void resetPlayer() {
        player.flags = 32;
        remainingLives = 3;
        playerFlags = 0;
        wasHanging = false;
        noiseTimer = 0;
        alertLevel = 0;
        hitCooldown = 0;
        player.setFrame(0);
        player.layer = 0;
        iconBlink = 0;
        player.velX = 0;
        player.velY = 0;
    }

    /**
     * player.layer is the player's state number. Layers 0 to 4 dispatch to handleIdle, handleWalk,
     * handleRun, handleAim and handleShoot; the rest are handled inline. velX carries
     * horizontal speed and velY vertical speed, both in fixed point. playerFlags bits: 1
     * crouched, 2 set by handleAim, 4 hanging from overhead bar tiles, 8 skip gravity once, 16
     * falling.
     */
    static void updatePlayer() {
        // Per-frame countdowns floor at 0.
        animateFlag = false;
        holdFlag = false;
        noiseTimer--;
        if (noiseTimer < 0) {
            noiseTimer = 0;
        }
        hitCooldown--;
        if (hitCooldown < 0) {
            hitCooldown = 0;
        }
        // During a camera focus the player is frozen and the camera is not moved back.
        if (screenState == 14) {
            return;
        }
        switch (player.layer) {
            case 0:
                handleIdle();
                break;
            case 1:
                handleWalk();
                break;
            case 2:
                handleRun();
                break;
            case 3:
                handleAim();
                break;
            case 4:
                handleShoot();
                break;
            // Layer 5 reaches for a ledge. On each animation event, if the tile four tiles up in
            // front is not a grab tile but the one three up is, the player drops one tile; at the
            // end the hang of layer 6 starts.
            case 5:
                animateFlag = true;
                if (player.getEvent() != 255) {
                    int dx = (player.flags & 1) != 0 ? -1408 : 1408;
                    int upper = tileAt(player.posX + dx, player.posY - 11264);
                    int lower = tileAt(player.posX + dx, player.posY - 8448);
                    if (!isGrabTile(upper) && isGrabTile(lower)) {
                        player.posY += 2816;
                    }
                }
                if (player.isFrameEnd()) {
                    player.layer = 6;
                    break;
                }
                break;
            case 6:
                animateFlag = true;
                player.velX = 0;
                // Layer 6: hanging begins; after the animation or on frame 15 control goes to the
                // hang handling of layer 71.
                if (player.isFrameEnd() || player.isFrame(15)) {
                    player.layer = 71;
                    break;
                }
                break;
            case 7:
                animateFlag = true;
                // Layer 7 calls landOnEnemy on step 2 of its animation.
                if (player.step == 2) {
                    landOnEnemy();
                }
                if (player.isFrameEnd()) {
                    player.layer = 6;
                    break;
                }
                break;
            case 8:
                // Layer 8 finishes a climb: the player moves onto the ledge tile in the facing
                // direction, is centred on it and raised by 13824, then crouches if the tile two
                // up is blocked.
                if (player.isFrameEnd()) {
                    player.posX += (player.flags & 1) != 0 ? -2816 : 352;
                    player.posX = snapToTile(player.posX);
                    player.posX += 1408;
                    player.posY -= 13824;
                    if (isBlockedTile(tileAt(player.posX, player.posY - 5632))) {
                        playerFlags |= 1;
                        player.setFrame(3);
                    } else {
                        player.setFrame(0);
                    }
                    player.layer = 0;
                    break;
                }
                break;
            case 9: {
                animateFlag = true;
                // Animation events drive the jump. Event 255 means no event and 10 marks the
                // landing frame. It first tries to grab a ledge ahead, and findLedge may shift
                // posX by a tile while testing; on failure the old position is restored.
                if (player.getEvent() != 255 && player.getEvent() != 10) {
                    player.posX += player.velX;
                    int oldX = player.posX;
                    int oldY = player.posY;
                    player.posX = snapToTile(player.posX);
                    player.posY = snapToTile(player.posY);
                    player.posY -= 352;
                    if (findLedge(player.posX, player.posY + 5632)) {
                        int sideX = player.posX + ((player.flags & 1) == 0 ? -1408 : 4224);
                        if (!isBlockedTile(tileAt(sideX, player.posY)) && !isBlockedTile(tileAt(sideX, player.posY + 2816))) {
                            int above1 = tileAt(player.posX - 2816, player.posY - 2816);
                            int above2 = tileAt(player.posX, player.posY - 2816);
                            int above3 = tileAt(player.posX + 2816, player.posY - 2816);
                            if (!isObstacleTile(above1) && !isObstacleTile(above2) && !isObstacleTile(above3)) {
                                player.setFrame(34);
                                player.layer = 7;
                            } else {
                                player.setFrame(15);
                                wasHanging = true;
                                player.layer = 6;
                            }
                            player.posX += (player.flags & 1) != 0 ? 2816 : 0;
                            player.posY += 5632;
                        } else {
                            player.posX = oldX;
                            player.posY = oldY;
                        }
                    } else {
                        player.posX = oldX;
                        player.posY = oldY;
                    }
                }
                // Probes one half tile ahead at two and one tiles up; at or below the take-off
                // height ahead repeats the first probe, above it the probe is a full tile ahead at
                // foot level.
                int front = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY - 5632);
                int frontLow = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY - 2816);
                int ahead = fallBaseY <= player.posY ? front : tileAt(player.posX + ((player.flags & 1) != 0 ? -2816 : 2816), player.posY);
                if (!isObstacleTile(front) && !isObstacleTile(frontLow) && !isObstacleTile(ahead)) {
                    // Landing event: with ground below, the jump keeps going and stops moving
                    // forward if the tile ahead has no ground. Without ground the player starts
                    // falling: half speed, frame 13 and step 2.
                    if (player.getEvent() == 10) {
                        if (isBlockedTile(tileAt(player.posX, player.posY + 352))) {
                            if (!isBlockedTile(tileAt(player.posX + ((player.flags & 1) != 0 ? -2816 : 2816), player.posY + 352))) {
                                player.velX = 0;
                            }
                            break;
                        }
                        player.velX /= 2;
                        player.layer = 0;
                        player.setFrame(13);
                        player.step = 2;
                        if ((player.flags & 1) != 0) {
                            player.posX -= 1760;
                        }
                    } else if (player.getEvent() != 255) {
                        // Each event moves a full tile forward.
                        if ((player.flags & 1) != 0) {
                            player.velX = -2816;
                        } else {
                            player.velX = 2816;
                        }
                        // An overhead bar (744) four tiles up above the landing point is grabbed:
                        // the player moves down two tiles and hangs (playerFlags bit 4).
                        if (tileAt(player.posX, player.posY - 8448) == 744) {
                            player.posY += 5632;
                            playerFlags |= 4;
                            player.layer = 0;
                            break;
                        }
                        // The event value shapes the arc: 0 rises 1760, 1 rises 1056, 2 drops 1056
                        // and 3 drops 1760 (case 4 adds 704 and falls into case 3).
                        switch (player.getEvent() + 1) {
                            case 1:
                                player.posY -= 704;
                                player.posY -= 1056;
                                break;
                            case 2:
                                player.posY -= 1056;
                                break;
                            case 4:
                                player.posY += 704;
                            case 3: {
                                player.posY += 1056;
                                int ground = tileAt(player.posX, player.posY);
                                if (isBlockedTile(ground)) {
                                    // Landing inside ground pushes the player up in 352 steps
                                    // until clear, then ends the jump; the early return skips the
                                    // code at the end of updatePlayer, so it runs the same steps
                                    // itself.
                                    for (; isBlockedTile(ground); ground = tileAt(player.posX, player.posY)) {
                                        player.posY -= 352;
                                    }
                                    player.velX = 0;
                                    player.layer = 0;
                                    handleIdle();
                                    updateCamera();
                                    playerFlags &= ~8;
                                    pendingJump = false;
                                    return;
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    if (player.isFrameEnd()) {
                        player.layer = 0;
                    }
                    // From step 9 a held direction key (10252 combines the left and right masks)
                    // ends the jump so walking can continue.
                    if (player.step >= 9 && (heldKeys & 10252) != 0) {
                        player.layer = 0;
                    }
                    break;
                }
                // Blocked ahead: the player backs off in 352 steps against the travel direction
                // until all three probes are clear, then stands.
                do {
                    player.posX += player.velX > 0 ? -352 : 352;
                    front = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY - 5632);
                    frontLow = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY - 2816);
                    ahead = fallBaseY <= player.posY ? front : tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY);
                } while (isObstacleTile(front) || isObstacleTile(frontLow) || isObstacleTile(ahead));
                player.velX = 0;
                player.layer = 0;
                handleIdle();
                break;
            }
            case 10:
                handleRecover();
                break;
            case 11:
                // Layer 11 climbs down over an edge. On steps 4 and 5 a wall behind at the
                // climbing height cancels it and puts the player back on top; at the end a blocked
                // tile behind lets the player step back, otherwise the hang starts.
                if (player.step == 4 && isObstacleTile(tileAt(player.posX + ((player.flags & 1) != 0 ? 1408 : -1408), player.posY - 5632))) {
                    player.posX += (player.flags & 1) != 0 ? 1408 : -1408;
                    player.layer = 0;
                    player.posY -= 8448;
                    handleIdle();
                } else if (player.step == 5 && isObstacleTile(tileAt(player.posX + ((player.flags & 1) != 0 ? 1408 : -1408), player.posY - 2816))) {
                    player.posX += (player.flags & 1) != 0 ? 1408 : -1408;
                    player.layer = 0;
                    player.posY -= 5632;
                    handleIdle();
                } else {
                    animateFlag = true;
                    if (player.isFrameEnd()) {
                        int upper = tileAt(player.posX + ((player.flags & 1) != 0 ? 1408 : -1408), player.posY - 2816);
                        int lower = tileAt(player.posX + ((player.flags & 1) != 0 ? 1408 : -1408), player.posY);
                        if (isBlockedTile(upper) || isBlockedTile(lower)) {
                            player.posX += (player.flags & 1) != 0 ? 1408 : -1408;
                            player.layer = 0;
                            handleIdle();
                        } else {
                            player.setFrame(19);
                            player.layer = 6;
                        }
                    }
                }
                break;
            case 12:
                // Layer 12 hides in place; mask 43535 includes every direction mask, so any
                // direction key leaves.
                player.setFrame(20);
                if ((pressedKeys & 43535) != 0) {
                    player.layer = 0;
                }
                break;
            case 13:
                // Layer 13 is a ladder. Up needs the player below row 3; a top tile (296 or 1000)
                // two tiles up leads off the top three tiles higher, otherwise the player climbs
                // 704 a frame and steps the animation by hand, wrapping at the frame's step count
                // from Sprite.frameSteps.
                if ((heldKeys & 513) != 0) {
                    if ((player.posY / 2816) - 3 > 0) {
                        int above = tileAt(player.posX, player.posY - 5632);
                        if (above == 296 || above == 1000) {
                            if (!isBlockedTile(tileAt(player.posX, player.posY - 8448))) {
                                player.flags &= ~8;
                                player.posY -= 8448;
                                player.setFrame(26);
                                player.layer = 10;
                            }
                        } else {
                            animateFlag = true;
                            player.step++;
                            if (player.step >= Sprite.frameSteps[player.animIndex][player.frame * 2]) {
                                player.step = 0;
                            }
                            player.posY -= 704;
                        }
                    }
                } else if ((heldKeys & 32770) != 0) {
                    if (isBlockedTile(tileAt(player.posX, player.posY))) {
                        player.flags &= ~8;
                        player.layer = 0;
                    } else {
                        animateFlag = true;
                        player.step--;
                        if (player.step < 0) {
                            player.step = Sprite.frameSteps[player.animIndex][player.frame * 2] - 1;
                        }
                        player.posY += 704;
                    }
                }
                break;
            case 14:
                // Layer 14 starts down a ladder from its top: at the end the player moves 3.5
                // tiles (9856) down onto the ladder in layer 13.
                if (player.isFrameEnd()) {
                    player.posY += 9856;
                    player.setFrame(29);
                    player.flags |= 8;
                    player.layer = 13;
                    break;
                }
                break;
            case 15:
                // Layer 15 waits while frame 24 is still playing; returning early skips the camera
                // update and flag clearing below.
                if (player.isFrame(24) && !player.isFrameEnd()) {
                    return;
                }
                if ((playerFlags & 1) != 0) {
                    player.setFrame(3);
                    break;
                }
                player.setFrame(0);
                break;
            // Layer 16 is the death fall: gravity up to 2 tiles a frame and the same ceiling and
            // floor pushes as a fall, then after the animation a death is counted and state 11
            // decides what happens next.
            case 16: {
                boolean hitCeiling = false;
                player.flags &= ~8;
                player.velY += 1056;
                if (player.velY > 5632) {
                    player.velY = 5632;
                }
                player.posX += player.velX;
                player.posY += player.velY;
                if (player.velY > 2816) {
                    int upperLeft = tileAt(player.posX - 352, player.posY - 2816);
                    int upperRight = tileAt(player.posX, player.posY - 2816);
                    if (isBlockedTile(upperLeft) || isBlockedTile(upperRight)) {
                        hitCeiling = true;
                        player.posY -= 2816;
                    }
                }
                int left = tileAt(player.posX - 352, player.posY);
                int right = tileAt(player.posX, player.posY);
                if (isBlockedTile(left) || isBlockedTile(right) || hitCeiling) {
                    player.velY = 0;
                    do {
                        player.posY -= 352;
                        left = tileAt(player.posX - 352, player.posY);
                        right = tileAt(player.posX, player.posY);
                    } while (isBlockedTile(left) || isBlockedTile(right));
                    player.velX = 0;
                }
                if (player.isFrameEnd()) {
                    playerStats[4]++;
                    screenState = 11;
                    player.velX = 0;
                    player.velY = 0;
                    break;
                }
                break;
            }
            // Layer 71 hangs from a bar four tiles up. Down drops off; up climbs (layer 8) unless
            // a bar 744 lies ahead or the tile five up is blocked; left or right shuffles to the
            // next bar tile. A 744 bar alone (pipeOnly) moves the player along without a key in
            // the facing direction.
            case 71: {
                player.setFrame(15);
                wasHanging = true;
                int overhead = tileAt(player.posX, player.posY - 11264);
                boolean pipeOnly = overhead == 744;
                if ((heldKeys & 32770) != 0) {
                    player.posX += (player.flags & 1) != 0 ? 1760 : -352;
                    player.posY -= 2816;
                    player.velY = 0;
                    player.layer = 0;
                    player.setFrame(13);
                } else if ((heldKeys & 513) != 0 && !pipeOnly) {
                    int next;
                    if ((player.flags & 1) == 0) {
                        next = tileAt(player.posX + 2816, player.posY - 11264);
                    } else {
                        next = tileAt(player.posX - 5632, player.posY - 11264);
                    }
                    if (next == 744 || isBlockedTile(tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 704), player.posY - 14080))) {
                        break;
                    }
                    player.velY = 0;
                    player.setFrame(10);
                    player.layer = 8;
                } else if ((heldKeys & 2052) == 0 && !pipeOnly || (player.flags & 1) == 0) {
                    if (((heldKeys & 8200) != 0 || pipeOnly) && (player.flags & 1) == 0) {
                        int next = tileAt(player.posX + 2816, player.posY - 11264);
                        // A move between an 808 and a 680 tile is refused, as is one onto anything
                        // but 616, 744 or 808 (680 going left).
                        if (overhead == 808 && next == 680 || overhead == 680 && next == 808 || next != 616 && next != 744 && next != 808) {
                            break;
                        }
                        player.posX += next == 808 ? 0 : 2816;
                        player.posY += 352;
                        playerFlags &= ~1;
                        playerFlags |= 4;
                        player.setFrame(30);
                        player.layer = 10;
                    }
                } else {
                    int next = tileAt(player.posX - 5632, player.posY - 11264);
                    if (overhead == 808 && next == 680 || overhead == 680 && next == 808 || next != 616 && next != 744 && next != 680) {
                        break;
                    }
                    player.posX -= next == 680 ? 1408 : 4224;
                    player.posY += 352;
                    playerFlags &= ~1;
                    playerFlags |= 4;
                    player.setFrame(30);
                    player.layer = 10;
                }
                // Measures a drop from half a tile above the hands; paths that break out early
                // skip this.
                fallBaseY = player.posY - 1408;
                break;
            }
            default:
                break;
        }
        // Every path that reaches here keeps the camera on the player and clears the one-frame
        // flags.
        updateCamera();
        playerFlags &= ~8;
        pendingJump = false;
    }

    /**
     * The player counts as hidden when any of three probes, 512 apart around the body centre,
     * reads tile 40, 360 or 296, or while in layer 12. A hidden player is drawn with palette 1
     * (except frame 20) and the HUD icon changes. playerVisibility records 0 for hidden and 8 for
     * visible.
     */
    static void drawPlayer(Graphics g) {
        // The three probes sit at the box centre and 512 either side, e.g. centre x 10000 probes
        // 9488, 10000 and 10512.
        int visibility = 8;
        int[] bounds = player.getBounds();
        int probeX = ((bounds[0] + bounds[2]) / 2) - 512;
        int probeY = (bounds[1] + bounds[3]) / 2;
        for (int i = 0; i < 3; i++) {
            int tileId = tileAt(probeX, probeY);
            if (tileId == 40 || tileId == 360 || tileId == 296) {
                visibility = 0;
                break;
            }
            probeX += 512;
        }
        if (player.layer == 12) {
            visibility = 0;
        }
        playerVisibility = visibility;
        // The HUD icon strip has 22-pixel cells behind a fixed window at x 151: drawing at 151
        // shows cell 0, 129 cell 1, 107 cell 2 and 85 cell 3.
        g.setClip(151, 179, 22, 26);
        // Hidden: cell 1 for the first 6 frames, then cell 2. Visible: cell 0, switching to cell 3
        // on half of each 12-frame cycle while an alarm is on.
        if (visibility == 0) {
            if (iconBlink < 0) {
                iconBlink = 0;
            }
            if (iconBlink <= 5) {
                drawSprite(g, playerIcon, 129, 179, 0);
                iconBlink++;
            } else {
                drawSprite(g, playerIcon, 107, 179, 0);
            }
        } else {
            if (iconBlink > 0) {
                iconBlink = -1;
            }
            if (alertLevel > 0 && iconBlink < -5) {
                drawSprite(g, playerIcon, 85, 179, 0);
            } else {
                drawSprite(g, playerIcon, 151, 179, 0);
            }
            iconBlink--;
            if (iconBlink < -12) {
                iconBlink = -1;
            }
        }
        Sprite.paletteIndex = visibility == 0 && player.frame != 20 ? 1 : 0;
        player.paint(g);
    }

    /**
     * Looks for a grab tile four tiles above (x, y) in the facing direction: facing left accepts
     * 808, 872 or 744, and also 808, 872 or 744 one tile further left; facing right accepts 680,
     * 872 or 744, and 680 or 744 one tile right. A find in the neighbouring column moves
     * player.posX a tile, so callers restore the position when they give up.
     */
    static boolean findLedge(int x, int y) {
        int tile = tileAt(x, y - 11264);
        boolean found = false;
        if ((player.flags & 1) != 0) {
            if (tile != 808 && tile != 872 && tile != 744) {
                int next = tileAt(x - 2816, y - 11264);
                if (next == 808 || next == 872 || next == 744) {
                    player.posX -= 2816;
                    found = true;
                }
            } else {
                found = true;
            }
        } else if (tile != 680 && tile != 872 && tile != 744) {
            int next = tileAt(x + 2816, y - 11264);
            if (next == 680 || next == 744) {
                player.posX += 2816;
                found = true;
            }
        } else {
            found = true;
        }
        return found;
    }

    /**
     * Returns true when the player is airborne or the fall has just been resolved, telling the
     * caller to stop, and false when standing on ground. Bit 8 skips gravity for one frame; bit 16
     * marks falling.
     */
    static boolean applyGravity() {
        player.flags &= ~8;
        if ((playerFlags & 8) != 0) {
            return false;
        }
        // On the ground: move, push up one unit at a time out of any blocked tile, and take this
        // height as the new drop reference. No ground 352 below the feet starts a fall with frame
        // 13 and drops the aim bit.
        if ((playerFlags & 16) == 0) {
            player.posX += player.velX;
            int footLeft = tileAt(player.posX - 352, player.posY);
            int footRight = tileAt(player.posX, player.posY);
            if (isBlockedTile(footLeft) || isBlockedTile(footRight)) {
                do {
                    player.posY--;
                    footLeft = tileAt(player.posX - 352, player.posY);
                    footRight = tileAt(player.posX, player.posY);
                } while (isBlockedTile(footLeft) || isBlockedTile(footRight));
            }
            fallBaseY = player.posY;
            footLeft = tileAt(player.posX - 352, player.posY + 352);
            footRight = tileAt(player.posX, player.posY + 352);
            if (!isBlockedTile(footLeft) && !isBlockedTile(footRight)) {
                playerFlags |= 16;
                player.setFrame(13);
                playerFlags &= ~2;
                return true;
            }
            return false;
        }
        animateFlag = true;
        // Falling speed grows by 1056 a frame up to 5280, 1.875 tiles a frame.
        player.velY += 1056;
        if (player.velY > 5280) {
            player.velY = 5280;
        }
        player.posY += player.velY;
        // At more than one tile per frame a ceiling check one tile up pushes back 2464 (a tile
        // minus 352).
        if (player.velY > 2816) {
            int upperLeft = tileAt(player.posX - 352, player.posY - 2816);
            int upperRight = tileAt(player.posX, player.posY - 2816);
            if (isBlockedTile(upperLeft) || isBlockedTile(upperRight)) {
                player.posY -= 2464;
            }
        }
        int footLeft = tileAt(player.posX - 352, player.posY);
        int footRight = tileAt(player.posX, player.posY);
        // Landing: step up out of the floor one unit at a time, then judge the drop.
        if (isBlockedTile(footLeft) || isBlockedTile(footRight)) {
            player.velY = 0;
            do {
                player.posY--;
                footLeft = tileAt(player.posX - 352, player.posY);
                footRight = tileAt(player.posX, player.posY);
            } while (isBlockedTile(footLeft) || isBlockedTile(footRight));
            if ((playerFlags & 16) != 0) {
                player.velX = 0;
                playerFlags &= ~16;
                wasHanging = false;
                // Drop height is counted in whole tiles since fallBaseY. 8 or more tiles cost a
                // life through damagePlayer, and 12 or more kill. fallBaseY -1 marks a landing on an
                // enemy, set at the end of this method, and skips the damage.
                int fallTiles = (player.posY - fallBaseY) / 2816;
                if (fallBaseY == -1) {
                    player.setFrame(14);
                    player.layer = 10;
                    return true;
                }
                // The landing sound plays after 3 or more tiles, or 1 or more after hanging.
                if ((fallTiles >= 3 && !wasHanging) || (fallTiles >= 1 && wasHanging)) {
                    playSound(1);
                }
                // Example: fallBaseY at 10 tiles and landing at 20 tiles is 10 tiles: more than 7,
                // so damagePlayer takes a life.
                if (fallTiles > 11) {
                    player.setFrame(25);
                    player.layer = 16;
                    return true;
                }
                if (fallTiles > 7) {
                    if (damagePlayer(1, false)) {
                        player.setFrame(14);
                        player.layer = 10;
                    }
                    return true;
                }
                return true;
            }
        }
        // Horizontal move during a fall, only while above the map's bottom; a wall ahead pushes
        // back in 352 steps and stops the sideways speed.
        if (player.velX != 0 && (player.posY >> 8) < mapHeight * 16) {
            player.posX += player.velX;
            int front = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY);
            if (isObstacleTile(front)) {
                for (; isObstacleTile(front); front = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY)) {
                    player.posX += player.velX > 0 ? -352 : 352;
                }
                player.velX = 0;
            }
        }
        // In the first four steps of the fall the player can catch a ledge two or three tiles up,
        // using the same checks as the jump.
        if (player.step < 4) {
            int beforeX = player.posX;
            int beforeY = player.posY;
            player.posX += (player.flags & 1) != 0 ? 0 : 1056;
            player.posX = snapToTile(player.posX);
            player.posY = snapToTile(player.posY);
            player.posY -= 352;
            if (!findLedge(player.posX, player.posY + 5632) && !findLedge(player.posX, player.posY + 8448)) {
                player.posX = beforeX;
                player.posY = beforeY;
            } else {
                if (findLedge(player.posX, player.posY + 8448)) {
                    player.posY += 2816;
                }
                int sideX = player.posX + ((player.flags & 1) == 0 ? -1408 : 4224);
                if (!isBlockedTile(tileAt(sideX, player.posY)) && !isBlockedTile(tileAt(sideX, player.posY + 2816))) {
                    int above1 = tileAt(player.posX - 2816, player.posY - 2816);
                    int above2 = tileAt(player.posX, player.posY - 2816);
                    int above3 = tileAt(player.posX + 2816, player.posY - 2816);
                    if (!isObstacleTile(above1) && !isObstacleTile(above2) && !isObstacleTile(above3)) {
                        player.setFrame(34);
                        player.layer = 7;
                    } else {
                        player.setFrame(15);
                        wasHanging = true;
                        player.layer = 6;
                    }
                    player.posX += (player.flags & 1) != 0 ? 2816 : 0;
                    player.posY += 5632;
                    fallBaseY = player.posY;
                } else {
                    player.posX = beforeX;
                    player.posY = beforeY;
                }
            }
        }
        // A long enough drop onto an enemy (landOnEnemy) sets fallBaseY to -1 so the landing
        // costs nothing.
        int fallTiles = (player.posY - fallBaseY) / 2816;
        if (((fallTiles >= 3 && !wasHanging) || (fallTiles >= 1 && wasHanging)) && landOnEnemy()) {
            fallBaseY = -1;
        }
        return true;
    }

    /**
     * Returns true for the first enemy in combatants with kind bit 2, not in layer 20 and a lane
     * of at least 0 whose box the player overlaps from above (player bottom above the enemy's
     * bottom). The enemy's lane becomes -1; kind 50331651 also counts in playerStats[2].
     */
    static boolean landOnEnemy() {
        int[] playerBounds = player.getBounds();
        for (int i = 0; i < 8; i++) {
            if (combatants[i] != null && (combatants[i].kind & 2) != 0 && combatants[i].layer != 20) {
                int[] enemyBounds = combatants[i].getBounds();
                if (combatants[i].lane >= 0 && playerBounds[3] < enemyBounds[3] && rectOverlaps(playerBounds, enemyBounds)) {
                    playSound(1);
                    combatants[i].setLane(-1);
                    if (combatants[i].kind == 50331651) {
                        playerStats[2]++;
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Takes lifeLost lives unless a hit landed within the last 5 frames (hitCooldown). Returns
     * false when no lives remain and the death fall (layer 16) starts. With realign, the top of
     * the player's box is kept from moving down after the frame change.
     */
    static boolean damagePlayer(int lifeLost, boolean realign) {
        boolean alive = true;
        int[] bounds1;
        int[] bounds2;
        // Example: 1 life and lifeLost 1 leaves 0, so frame 25 and layer 16 start and false is
        // returned. With lives left, frame 24 plays and the player recovers in layer 10, or stays
        // in layer 15.
        if (hitCooldown == 0) {
            bounds1 = player.getBounds();
            hitCooldown = 5;
            remainingLives -= lifeLost;
            if (remainingLives <= 0) {
                player.setFrame(25);
                player.layer = 16;
                alive = false;
            } else {
                player.setFrame(24);
                if (player.layer != 15) {
                    player.layer = 10;
                }
                player.velX = 0;
                player.velY = 0;
            }
            if (realign) {
                bounds2 = player.getBounds();
                // Only a downward move of the box top is undone.
                if (bounds1[1] < bounds2[1]) {
                    player.posY += bounds1[1] - bounds2[1];
                }
            }
        }
        return alive;
    }

    /**
     * Standing state: applies gravity unless hanging, then handles crouching, climbing, ladders,
     * hiding, jumping, fire and walking from the keys. Each branch sets a frame and layer and
     * returns, so one action is started per frame.
     */
    static void handleIdle() {
        if ((playerFlags & 4) == 0) {
            if (applyGravity()) {
                return;
            }
            wasHanging = false;
        }
        // Standing still is centred on the tile.
        player.velX = 0;
        player.posX = snapToTile(player.posX);
        player.posX += 1408;
        // A blocked tile two up forces a crouch.
        if (isBlockedTile(tileAt(player.posX, player.posY - 5632))) {
            playerFlags |= 1;
        }
        if ((playerFlags & 1) != 0) {
            // Crouched: up stands, clearing the crouch and aim bits with frame 28.
            if ((heldKeys & 513) != 0) {
                playerFlags &= ~3;
                player.setFrame(28);
                return;
            }
            if ((pressedKeys & 32770) != 0) {
                // Crouched and down pressed: a ledge tile below (680, 872 or 808) lowers the
                // player over the edge, facing right for 680 and left for 808, unless a wall
                // blocks that side. The player moves 5 tiles (14080) down into layer 11.
                int tile1 = tileAt(player.posX - 2816, player.posY + 2816);
                int tile2 = tileAt(player.posX, player.posY + 2816);
                int tile3 = tileAt(player.posX + 2816, player.posY + 2816);
                if (tile2 == 680 || tile2 == 872 || tile2 == 808) {
                    if (tile2 == 680 && isObstacleTile(tile1) || tile2 == 808 && isObstacleTile(tile3)) {
                        return;
                    }
                    playerFlags &= ~3;
                    if (tile2 != 872) {
                        if (tile2 == 680) {
                            player.flags &= ~1;
                        } else {
                            player.flags |= 1;
                        }
                    }
                    player.setFrame(18);
                    player.posX = snapToTile(player.posX);
                    player.posX += (player.flags & 1) != 0 ? 2816 : 0;
                    player.posY += 14080;
                    player.layer = 11;
                    return;
                }
                // A ladder top below (1000 or 296) moves the player onto that ladder's column,
                // left, centre or right, and starts down it.
                if (tile1 == 1000 || tile2 == 1000 || tile3 == 1000 || tile1 == 296 || tile2 == 296 || tile3 == 296) {
                    playerFlags &= ~3;
                    player.setFrame(27);
                    if (tile1 != 1000 && tile1 != 296) {
                        if (tile2 != 1000 && tile2 != 296) {
                            player.posX += 2816;
                        } else {
                            player.posX += 0;
                        }
                    } else {
                        player.posX -= 2816;
                    }
                    player.layer = 14;
                    return;
                }
            }
        } else {
            if ((pressedKeys & 513) != 0) {
                // Hanging from a bar: up climbs only at a 616 tile four up with nothing five up;
                // otherwise up does nothing.
                if ((playerFlags & 4) != 0) {
                    int tile1 = tileAt(player.posX, player.posY - 11264);
                    int tileAbove1 = tileAt(player.posX, player.posY - 14080);
                    if (tile1 == 616 && tileAbove1 == 0) {
                        playerFlags &= ~4;
                        player.setFrame(10);
                        player.layer = 8;
                        return;
                    }
                    return;
                }
                // findLedge at posY + k tiles tests 4 - k tiles up, so ledge0 to ledge2 mean grab
                // tiles 4, 3 and 2 tiles up and the last call 1 up. These calls can move posX.
                boolean ledge0 = findLedge(player.posX, player.posY);
                boolean ledge1 = findLedge(player.posX, player.posY + 2816);
                boolean ledge2 = findLedge(player.posX, player.posY + 5632);
                boolean anyLedge = findLedge(player.posX, player.posY + 8448) || ledge2 || ledge1 || ledge0;
                int left = tileAt(player.posX - 2816, player.posY);
                int center = tileAt(player.posX, player.posY);
                int right = tileAt(player.posX + 2816, player.posY);
                // Tiles 936 or 360 at foot level are ladders; they are handled at the end of this
                // branch.
                if (left != 936 && center != 936 && right != 936 && left != 360 && center != 360 && right != 360) {
                    if (anyLedge) {
                        // Ledges 3 or 4 up are reached for (frame 9, layer 5). Lower ones are
                        // climbed directly in layer 8: 2 up moves 2 tiles down with frame 10, 1 up
                        // 3 tiles down with frame 11.
                        if (!ledge1 && !ledge0) {
                            if (ledge2) {
                                player.posY += 5632;
                                player.setFrame(10);
                            } else {
                                player.posY += 8448;
                                player.setFrame(11);
                            }
                        } else {
                            player.setFrame(9);
                        }
                        if (!ledge1 && !ledge0) {
                            if ((player.flags & 1) != 0) {
                                player.posX -= 704;
                            }
                            player.layer = 8;
                        } else {
                            player.layer = 5;
                        }
                        player.posX += (player.flags & 1) != 0 ? 2816 : 0;
                        player.posX = snapToTile(player.posX);
                        return;
                    }
                    // No ledge and no hiding tile (424): jump. A blocked head or wall ahead leaves
                    // a hop in place (frame 1, layer 10); a clear path starts the forward jump of
                    // layer 9.
                    if (left != 424 && center != 424) {
                        int head = tileAt(player.posX, player.posY - 8448);
                        if (isObstacleTile(head)) {
                            return;
                        }
                        player.setFrame(1);
                        player.layer = 10;
                        if ((player.flags & 1) != 0) {
                            if (isObstacleTile(left)) {
                                return;
                            }
                            if (isObstacleTile(tileAt(player.posX - 2816, player.posY - 2816))) {
                                return;
                            }
                            if (isObstacleTile(tileAt(player.posX - 2816, player.posY - 5632))) {
                                return;
                            }
                        } else {
                            if (isObstacleTile(right)) {
                                return;
                            }
                            if (isObstacleTile(tileAt(player.posX + 2816, player.posY - 2816))) {
                                return;
                            }
                            if (isObstacleTile(tileAt(player.posX + 2816, player.posY - 5632))) {
                                return;
                            }
                        }
                        player.layer = 9;
                        player.setFrame(12);
                        if (noiseTimer != 0) {
                            player.step = 2;
                        }
                        return;
                    }
                    // Up next to a 424 tile snaps into it and hides in layer 12.
                    if (left == 424) {
                        player.posX = snapToTile(player.posX);
                    } else {
                        player.posX = snapToTile(player.posX + 2816);
                    }
                    player.layer = 12;
                    return;
                }
                // Up at a ladder: the player is centred on the ladder column and starts climbing
                // in layer 13.
                player.setFrame(29);
                player.flags |= 8;
                if (left != 936 && left != 360) {
                    if (center != 936 && center != 360) {
                        player.posX = snapToTile(player.posX + 2816) + 1408;
                    } else {
                        player.posX = snapToTile(player.posX) + 1408;
                    }
                } else {
                    player.posX = snapToTile(player.posX - 2816) + 1408;
                }
                player.layer = 13;
                return;
            }
            if ((heldKeys & 32770) != 0) {
                // Down while hanging lets go and moves up one tile; otherwise down crouches.
                if ((playerFlags & 4) != 0) {
                    playerFlags &= ~4;
                    player.posY -= 2816;
                    return;
                }
                player.setFrame(28);
                playerFlags |= 1;
                playerFlags &= ~2;
                return;
            }
        }
        // Fire. A completed aim (bit 2) shoots at once; otherwise a guard in range is taken down
        // first.
        if ((heldKeys & 0x1001000) != 0 && (playerFlags & 4) == 0) {
            if (pendingJump) {
                return;
            }
            if ((playerFlags & 2) != 0) {
                player.layer = 4;
                player.step = 0;
                player.tick = 0;
                handleShoot();
                return;
            }
            for (int i = 0; i < 8; i++) {
                if (combatants[i] != null && combatants[i].kind == 50331651 && combatants[i].layer != 20 && combatants[i].lane >= 0) {
                    Actor target = combatants[i];
                    // In range means within 512 vertically and from half a tile behind to two
                    // tiles in front. The guard is pulled 2112 in front, turned to face the same
                    // way, and field 2 gets the current time in seconds plus 30.
                    if ((target.layer == 17 || target.layer == 18 || target.layer == 22) && target.posY - player.posY <= 512 && target.posY - player.posY >= -512
                            && ((player.flags & 1) != 0 ? target.posX <= player.posX + 1408 && target.posX >= player.posX - 5632 : target.posX >= player.posX - 1408 && target.posX <= player.posX + 5632)) {
                        if ((player.flags & 1) != 0) {
                            target.posX = player.posX - 2112;
                            target.flags |= 1;
                        } else {
                            target.posX = player.posX + 2112;
                            target.flags &= ~1;
                        }
                        playerStats[2]++;
                        playSound(2);
                        player.setFrame(36);
                        target.setFrame(9);
                        target.writeInt(2, (int) (System.currentTimeMillis() / 1000L) + 30);
                        player.layer = 10;
                        target.layer = 20;
                        return;
                    }
                }
            }
            // Otherwise a fresh fire press starts handleAim. pendingJump blocks this path for
            // the rest of the update.
            if ((pressedKeys & 0x1001000) != 0) {
                player.layer = 3;
                handleAim();
            }
        }
        // Left (mask 2052). Facing right first turns around with a turn animation, unless hanging;
        // otherwise a clear path moves at -704 crouched (layer 2), -352 hanging (layer 2) or -704
        // walking (layer 1).
        if ((heldKeys & 2052) != 0) {
            if ((player.flags & 1) == 0) {
                player.flags |= 1;
                if ((playerFlags & 4) != 0) {
                    return;
                }
                player.setFrame((playerFlags & 1) != 0 ? 22 : 21);
                player.layer = 10;
                return;
            }
            // Crouched probes one tile up (both at -3168); standing probes one and two tiles up.
            int upper = tileAt(player.posX - 1760, player.posY + ((playerFlags & 1) != 0 ? -3168 : -2816));
            int lower = tileAt(player.posX - 1760, player.posY + ((playerFlags & 1) != 0 ? -3168 : -5632));
            if (!isObstacleTile(upper) && !isObstacleTile(lower)) {
                playerFlags &= ~2;
                if ((playerFlags & 1) != 0) {
                    player.velX = -704;
                    player.layer = 2;
                    handleRun();
                } else if ((playerFlags & 4) != 0) {
                    player.velX = -352;
                    player.layer = 2;
                    handleRun();
                } else {
                    player.velX = -704;
                    player.layer = 1;
                    handleWalk();
                }
                return;
            }
            player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
            return;
        }
        // Right (mask 8200), mirroring the left case with probes half a tile ahead.
        if ((heldKeys & 8200) != 0) {
            if ((player.flags & 1) != 0) {
                player.flags &= ~1;
                if ((playerFlags & 4) != 0) {
                    return;
                }
                player.setFrame((playerFlags & 1) != 0 ? 22 : 21);
                player.layer = 10;
                return;
            }
            int upper = tileAt(player.posX + 1408, player.posY + ((playerFlags & 1) != 0 ? -3168 : -2816));
            int lower = tileAt(player.posX + 1408, player.posY + ((playerFlags & 1) != 0 ? -3168 : -5632));
            if (!isObstacleTile(upper) && !isObstacleTile(lower)) {
                playerFlags &= ~2;
                if ((playerFlags & 1) != 0) {
                    player.velX = 704;
                    player.layer = 2;
                    handleRun();
                } else if ((playerFlags & 4) != 0) {
                    player.velX = 352;
                    player.layer = 2;
                    handleRun();
                } else {
                    player.velX = 704;
                    player.layer = 1;
                    handleWalk();
                }
                return;
            }
            player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
            return;
        }
        // No input: the crouch, hang or stand frame, or after aiming the aim frame held on its
        // last step.
        if ((playerFlags & 2) == 0) {
            if ((playerFlags & 1) != 0) {
                player.setFrame(3);
            } else if ((playerFlags & 4) != 0) {
                player.setFrame(31);
            } else {
                player.setFrame(0);
            }
        } else {
            if ((playerFlags & 1) != 0) {
                player.setFrame(8);
            } else {
                player.setFrame(6);
            }
            player.step = Sprite.frameSteps[player.animIndex][player.frame * 2] - 1;
        }
    }

    /**
     * One walk step: velX is zeroed during the gravity test so applyGravity does not move the
     * player a second time, then restored. On animation event 1 a still-held direction key
     * switches to running at half a tile a frame; otherwise the step ends with the animation.
     */
    static void handleWalk() {
        animateFlag = true;
        int speed = player.velX;
        player.posX += player.velX;
        player.velX = 0;
        if (applyGravity()) {
            player.layer = 0;
            return;
        }
        player.velX = speed;
        int upper = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY - 2816);
        int lower = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY + ((playerFlags & 1) != 0 ? -2816 : -5632));
        if (!isObstacleTile(upper) && !isObstacleTile(lower)) {
            player.setFrame(35);
            int runKeys = (player.flags & 1) != 0 ? 2052 : 8200;
            if (player.getEvent() == 1 && (heldKeys & runKeys) != 0) {
                player.velX = (player.flags & 1) != 0 ? -1408 : 1408;
                player.layer = 2;
            }
            if (player.isFrameEnd()) {
                player.velX = 0;
                player.layer = 0;
            }
            return;
        }
        player.velX = 0;
        player.layer = 0;
        player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
    }

    /**
     * Hanging: moves along the bar five tiles up, dropping off where it ends and stopping at
     * walls. Reaching a 680 going left or an 808 going right turns the player around into a fresh
     * hang (layer 6). On the ground it is the run or crouch-walk with the same gravity handling as
     * handleWalk.
     */
    static void handleRun() {
        animateFlag = true;
        if ((playerFlags & 4) != 0) {
            player.posX += player.velX;
            int overhead = tileAt(player.posX, player.posY - 14080);
            if (overhead != 616 && overhead != 680 && overhead != 744 && overhead != 808) {
                playerFlags &= ~4;
                player.layer = 0;
                return;
            }
            if (isObstacleTile(tileAt(player.posX + ((player.flags & 1) != 0 ? -2816 : 2816), player.posY - 5632))) {
                player.layer = 0;
                player.setFrame(31);
                return;
            }
            int bar = tileAt(player.posX, player.posY - 14080);
            if ((player.flags & 1) != 0) {
                if (bar == 680) {
                    player.posX -= 2112;
                    player.posY -= 352;
                    player.velX = 0;
                    player.flags &= ~1;
                    playerFlags &= ~4;
                    player.setFrame(33);
                    player.layer = 6;
                    player.posX = snapToTile(player.posX);
                    return;
                }
            } else if (bar == 808) {
                player.posX += 3520;
                player.posY -= 352;
                player.velX = 0;
                player.flags |= 1;
                playerFlags &= ~4;
                player.setFrame(33);
                player.layer = 6;
                player.posX = snapToTile(player.posX);
                return;
            }
            player.setFrame(32);
        } else {
            int speed = player.velX;
            player.posX += player.velX;
            player.velX = 0;
            if (applyGravity()) {
                player.layer = 0;
                return;
            }
            player.velX = speed;
            int upper = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY + ((playerFlags & 1) != 0 ? -3168 : -2816));
            int lower = tileAt(player.posX + ((player.flags & 1) != 0 ? -1408 : 1408), player.posY + ((playerFlags & 1) != 0 ? -3168 : -5632));
            if (isObstacleTile(upper) || isObstacleTile(lower)) {
                player.velX = 0;
                player.layer = 0;
                player.setFrame((playerFlags & 1) != 0 ? 3 : 0);
                return;
            }
            if ((playerFlags & 1) != 0) {
                player.setFrame(4);
            } else {
                player.setFrame(2);
            }
        }
        // On an animation event with no direction key the last step is undone and the player
        // stops; up held with no playerFlags bits set turns the stop into a running jump that
        // starts at step 2.
        if (player.getEvent() != 255 && (heldKeys & 10252) == 0) {
            player.posX -= player.velX;
            player.velX = 0;
            player.layer = 0;
            if ((heldKeys & 513) != 0 && playerFlags == 0) {
                if ((player.flags & 1) != 0) {
                    if (isObstacleTile(tileAt(player.posX, player.posY - 8448))) {
                        return;
                    }
                    if (isObstacleTile(tileAt(player.posX - 2816, player.posY - 2816))) {
                        return;
                    }
                    if (isObstacleTile(tileAt(player.posX - 2816, player.posY - 5632))) {
                        return;
                    }
                } else {
                    if (isObstacleTile(tileAt(player.posX, player.posY - 8448))) {
                        return;
                    }
                    if (isObstacleTile(tileAt(player.posX + 2816, player.posY - 2816))) {
                        return;
                    }
                    if (isObstacleTile(tileAt(player.posX + 2816, player.posY - 5632))) {
                        return;
                    }
                }
                player.layer = 9;
                player.setFrame(12);
                player.step = 2;
            }
        }
    }

    /**
     * Bit 2 is set at step 1, so fire during the rest of this animation goes to handleShoot. At the
     * end the state moves on to layer 4.
     */
    static void handleAim() {
        animateFlag = true;
        if ((playerFlags & 1) != 0) {
            player.setFrame(7);
            if (player.step == 1) {
                playerFlags |= 2;
            }
        } else {
            player.setFrame(5);
            if (player.step == 1) {
                playerFlags |= 2;
            }
        }
        if (!player.isFrameEnd()) {
            return;
        }
        player.layer = 4;
    }

    /**
     * On its first tick (step 0, tick 0) it spawns two objects at an offset of 3840 x 6912
     * standing or 4096 x 4608 crouched, mirrored when facing left, and counts a shot in
     * playerStats[0]. The Enemy takes pixels (>> 8) and the Walker fixed point.
     */
    static void handleShoot() {
        // The shot frames match the aim frames, so a shot follows the aim without a jump in the
        // pose.
        animateFlag = true;
        if ((playerFlags & 1) != 0) {
            player.setFrame(8);
        } else {
            player.setFrame(6);
        }
        boolean crouching = (playerFlags & 1) != 0;
        int offsetX = crouching ? 4096 : 3840;
        int offsetY = crouching ? 4608 : 6912;
        if ((player.flags & 1) != 0) {
            offsetX = -offsetX;
        }
        if (player.step == 0 && player.tick == 0) {
            // >> 8 applies to the whole sum because + binds tighter than >>.
            new Enemy(8, 9, camera, player.posX + offsetX >> 8, player.posY - offsetY >> 8, (byte) 30, (player.flags & 1) != 0 ? 1 : 0, 0, 0, true);
            new Walker(2, camera, player, player.posX + offsetX, player.posY - offsetY, 0, 0, player.flags & 1, 0);
            playerStats[0]++;
        }
        if (!player.isFrameEnd()) {
            return;
        }
        player.layer = 0;
    }

    /**
     * Waits for the current animation to end, or to be on frame 0, before standing again.
     */
    static void handleRecover() {
        animateFlag = true;
        if (!player.isFrameEnd() && !player.isFrame(0)) {
            return;
        }
        player.layer = 0;
    }

    /**
     * Follows the player by screen section, measured half a tile ahead and two tiles above the
     * feet, and redraws only when the section changes. A section outside the map starts the death
     * fall instead; a player already in layer 16 is not followed.
     */
    static void updateCamera() {
        if (player.layer == 16) {
            return;
        }
        int sectionX = snapToSection(player.posX + 704);
        int sectionY = snapToSection(player.posY - 5632);
        if (sectionX < mapWidth * 2816 && sectionY < mapHeight * 2816 && sectionX >= 0 && sectionY >= 0) {
            int camX = snapToTile(player.parent.posX);
            int camY = snapToTile(player.parent.posY);
            if (camX != -sectionX || camY != -sectionY) {
                scrollCamera(-sectionX, -sectionY);
            }
            return;
        }
        player.setFrame(25);
        player.layer = 16;
    }

    /**
     * Tiles 680, 808 and 744.
     */
    static boolean isGrabTile(int t) {
        if (t == 680) {
            return true;
        }
        if (t == 808) {
            return true;
        }
        if (t == 744) {
            return true;
        }
        return false;
    }

    /**
     * Tiles the player stands on or cannot pass: 552, 4095, 680, 808, 1000, 296 and 616. The -1
     * returned below the map is not among them, so the player falls out there.
     */
    static boolean isBlockedTile(int t) {
        if (t == 552) {
            return true;
        }
        if (t == 4095) {
            return true;
        }
        if (t == 680) {
            return true;
        }
        if (t == 808) {
            return true;
        }
        if (t == 1000) {
            return true;
        }
        if (t == 296) {
            return true;
        }
        if (t == 616) {
            return true;
        }
        return false;
    }

    /**
     * isSolidTile tiles plus -2.
     */
    static boolean isObstacleTile(int t) {
        if (isSolidTile(t)) {
            return true;
        }
        if (t == -2) {
            return true;
        }
        return false;
    }

    /**
     * Draws menu 0 (main), 1 (difficulty), 2 (options) or 3 (pause) and handles its keys. All four
     * show three rows, so menuIndex wraps within 0 to 2. stepInState -1 initializes the menu and
     * then counts frames 0 to 15.
     */
    static void drawMenu(Graphics gfx, int menu) {
        int firstText = 0;
        int count = 0;
        boolean handled = false;
        gfx.setFont(menuFont);
        if (frameCounter - lastBlinkFrame > 5L) {
            lastBlinkFrame = frameCounter;
            blinkOn = !blinkOn;
        }
        switch (menu) {
            case 0:
                firstText = 153;
                count = 3;
                break;
            case 1:
                firstText = 156;
                count = 3;
                break;
            case 2:
                firstText = 159;
                count = 4;
                break;
            case 3:
                firstText = 163;
                count = 3;
                break;
            default:
                break;
        }
        if (stepInState == -1) {
            stepInState++;
            menuIndex = 0;
            // The full-screen menus clear the screen and start at y 150; the pause menu draws over
            // the game at y 75. The difficulty menu starts on the saved difficulty.
            if (menu < 3) {
                menuTop = 150;
                gfx.setColor(0);
                gfx.fillRect(0, 0, 176, 208);
                gfx.setColor(12632256);
                if (menu == 0) {
                    gfx.drawString(texts[151], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
                } else {
                    gfx.drawString(texts[149], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
                }
                gfx.drawString(texts[148], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
                if (menu == 1) {
                    menuIndex = difficulty = saveData[10];
                }
            } else {
                menuTop = 75;
            }
        }
        int item = 0;
        int row = 0;
        while (item < count) {
            // the sound menu shows only one of its two on/off entries
            if (menu == 2 && (item == 0 && saveData[11] != 0 || item == 1 && saveData[11] == 0)) {
                item++;
            }
            gfx.setColor(menu == 1 ? colorTable[row * 3] : 49152);
            gfx.drawString(texts[firstText + item], 88, menuTop + row * 15, Graphics.HCENTER | Graphics.BOTTOM);
            item++;
            row++;
        }
        // Maps the highlighted row back to its text: example, with sound on, row 1 is texts[159 +
        // 1 + 1] = texts[161].
        int skip = menu == 2 && (menuIndex > 0 || saveData[11] != 0) ? 1 : 0;
        if (blinkOn) {
            gfx.setColor(16777215);
            gfx.drawString(texts[firstText + menuIndex + skip], 88, menuTop + menuIndex * 15, Graphics.HCENTER | Graphics.BOTTOM);
        }
        stepInState++;
        if (stepInState >= 16) {
            stepInState = 0;
        }
        if ((pressedKeys & 513) != 0) {
            playSound(6);
            menuIndex--;
            if (menuIndex < 0) {
                menuIndex = 2;
            }
            handled = true;
        }
        if ((pressedKeys & 32770) != 0) {
            playSound(6);
            menuIndex++;
            if (menuIndex > 2) {
                menuIndex = 0;
            }
            handled = true;
        }
        // Mask 32 (code -7) backs out: the main menu exits the game, difficulty and options return
        // to the main menu, and the pause menu resumes play.
        if ((pressedKeys & 32) != 0) {
            playSound(7);
            handled = true;
            switch (menu) {
                case 0:
                    screenState = -1;
                    break;
                case 1:
                case 2:
                    stepInState = -1;
                    screenState = 4;
                    break;
                case 3:
                    stepInState = 0;
                    screenState = 2;
                    break;
                default:
                    break;
            }
        }
        // Mask 24 confirms with mask 16 or mask 8 (key 6 or code -4).
        if ((pressedKeys & 24) != 0) {
            playSound(7);
            handled = true;
            switch (menu) {
                case 0:
                    switch (menuIndex) {
                        case 0:
                            stepInState = -1;
                            screenState = 12;
                            break;
                        case 1:
                            stepInState = -1;
                            screenState = 13;
                            break;
                        case 2:
                            stepInState = -1;
                            screenState = 6;
                            break;
                        default:
                            break;
                    }
                    break;
                case 1:
                    stepInState = -1;
                    // The chosen difficulty is stored in saveData[10] but written to the record
                    // store only by a later save.
                    difficulty = menuIndex;
                    screenState = 5;
                    saveData[10] = difficulty;
                    lastBlinkFrame = frameCounter;
                    break;
                case 2:
                    switch (menuIndex) {
                        case 0:
                            // Toggles sound and saves at once.
                            if (saveData[11] == 0) {
                                saveData[11] = 1;
                            } else {
                                saveData[11] = 0;
                            }
                            saveGameData();
                            stepInState = -1;
                            screenState = 6;
                            break;
                        case 1:
                            // Reset clears the cleared-level bytes 0 to 5 only, keeping difficulty
                            // and sound.
                            for (int i = 0; i < 6; i++) {
                                saveData[i] = 0;
                            }
                            saveGameData();
                            stepInState = -1;
                            screenState = 4;
                            break;
                        case 2:
                            resetTransition();
                            stepInState = -1;
                            screenState = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                case 3:
                    switch (menuIndex) {
                        case 0:
                            stepInState = 0;
                            screenState = 2;
                            break;
                        case 1:
                            System.gc();
                            stepInState = -1;
                            screenState = 4;
                            break;
                        case 2:
                            stepInState = -1;
                            screenState = -1;
                            break;
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
        }
        if (menu < 3) {
            gfx.setColor(255, 255, 255);
            if (menu == 0) {
                gfx.drawString(texts[151], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
            } else {
                gfx.drawString(texts[149], 166, 206, Graphics.RIGHT | Graphics.BOTTOM);
            }
            gfx.drawString(texts[148], 10, 206, Graphics.LEFT | Graphics.BOTTOM);
        }
        // A handled key is cleared so it does not also act on the next screen.
        if (handled) {
            keyMask = 0;
            pendingKeyClear = 0;
        }
    }

    /**
     * Losing the display during play or a focus opens the pause menu, so play resumes only after
     * the player chooses.
     */
    protected void hideNotify() {
        if (screenState == 0 || screenState == 14) {
            stepInState = -1;
            screenState = 16;
        }
        paused = true;
    }

    protected void showNotify() {
        paused = false;
    }
}
