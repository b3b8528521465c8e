import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

import static org.junit.Assert.fail;

/**
 * Starts cMIDlet in MicroEmulator's headless host inside the test's JVM, so that the test reads
 * the same Game statics, and presses keys through Game's own keyPressed and keyReleased.
 */
class Phone {

    /**
     * These raw key codes go straight to keyPressed and keyReleased.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static void start() {
        // With the system class loader, cMIDlet and Game load in the test's loader, so the statics
        // read here are the game's own.
        Headless.main(new String[] {"--usesystemclassloader", "cMIDlet"});
        await("the main menu", () -> Game.screenState == 4);
    }

    /** Waits until the game loop has drawn n more frames. */
    static void frames(int n) {
        // The +1 skips the frame already under way. With the counter at 10 and n = 2, this waits
        // for 13.
        long end = Game.frameCounter + n + 1;
        await(n + " frames", () -> Game.frameCounter >= end);
    }

    static void tap(int key) {
        cMIDlet.game.keyPressed(key);
        frames(1);
        cMIDlet.game.keyReleased(key);
        // The two frames let the game handle the release before the caller looks at the state.
        frames(2);
    }

    static void hold(int key, int n) {
        cMIDlet.game.keyPressed(key);
        frames(n);
        cMIDlet.game.keyReleased(key);
        frames(1);
    }

    static void await(String what, BooleanSupplier condition) {
        // The limit is 30 s of spinning, with no sleep, so a stuck state fails the test with the
        // state named instead of hanging.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screenState " + Game.screenState + ", paused " + Game.paused + ")");
            }
            Thread.yield();
        }
    }

    /** Runs a change to the game's state between frames, while the loop draws nothing. */
    static void between(Runnable change) {
        Game.paused = true;
        // The loop keeps counting frames while paused, so once this returns, no frame that began
        // before the flag is still running.
        frames(1);
        try {
            change.run();
        } finally {
            // The flag is cleared in finally, so a failing assertion inside change does not leave
            // the game paused for later tests.
            Game.paused = false;
        }
    }

    static void menu() {
        between(() -> {
            Game.stepInState = -1;
            Game.screenState = 4;
        });
        frames(1);
    }

    /** From the main menu: start, keep the difficulty and pick the level in the middle row. */
    static void brief(int level) {
        tap(SOFT_LEFT);
        await("the difficulty menu", () -> Game.screenState == 12);
        tap(SOFT_LEFT);
        await("level select", () -> Game.screenState == 5 && Game.stepInState == 0);
        // The level maps to a menu index; level 1 gives (1 + 2) % 6 = 3.
        between(() -> Game.menuIndex = (byte) ((level + 2) % 6));
        tap(SOFT_LEFT);
        await("the briefing", () -> Game.screenState == 8);
    }

    /** From the main menu to the level's play, skipping the briefing and the cutscene. */
    static void play(int level) {
        brief(level);
        tap(FIRE);
        tap(FIRE);
        await("the cutscene", () -> Game.screenState == 9);
        tap(FIRE);
        await("play", () -> Game.screenState == 0);
    }

    /** Puts the player, between frames, at the feet of the pickup or trigger area that fires the event. */
    static void reach(int event) {
        between(() -> {
            for (GameObject o : Game.entities) {
                // Only the first matching object is used. A pickup's event is read with
                // readInt(0), and an area stands the player at its middle x on its maxY.
                if (o instanceof Enemy && ((Enemy) o).type == 0 && ((Enemy) o).readInt(0) == event) {
                    Game.player.posX = o.posX;
                    Game.player.posY = o.posY;
                    return;
                }
                if (o instanceof Walker && ((Walker) o).type == 0 && ((Walker) o).eventId == event) {
                    Game.player.posX = (o.posX + ((Walker) o).maxX) / 2;
                    Game.player.posY = ((Walker) o).maxY;
                    return;
                }
            }
            fail("no pickup or area fires " + event);
        });
    }

    /** Does the level's three tasks and walks into its exit; a task with a line of its own shows the mission. */
    static void finishLevel() {
        for (int task = 0; task < 3; task++) {
            // Tasks fire events 501 to 503, and the exit fires 500.
            reach(501 + task);
            int done = task;
            await("task " + (task + 1), () -> Game.taskFlags[done]);
            // One more frame gives the mission page time to appear before screenState is checked.
            frames(1);
            if (Game.screenState == 8) {
                tap(FIRE);
                await("play", () -> Game.screenState == 0);
            }
        }
        reach(500);
        await("the results", () -> Game.screenState == 10);
    }

    /** Stands the player, between frames, with its feet at pixel (x, y), facing right or left. */
    static void put(int x, int y, boolean left) {
        between(() -> {
            // Positions are in 1/256 pixel.
            Game.player.posX = x << 8;
            Game.player.posY = y << 8;
            Game.player.flags = left ? 1 : 0;
            Game.player.layer = 0;
            Game.player.setFrame(0);
            Game.player.velX = 0;
            Game.player.velY = 0;
            // The flags and alert level are cleared so that an earlier test's crouch, hang or
            // alarm does not carry over.
            Game.playerFlags = 0;
            Game.alertLevel = 0;
        });
        frames(2);
    }
}
