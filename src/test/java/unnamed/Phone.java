package unnamed;

import static org.junit.Assert.assertEquals;

import com.ea.sdk.SDKMIDlet;

import game.SceneGame;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.After;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs the built MIDlet suite in MicroEmulator without a window and presses the phone's keys. */
public abstract class Phone {
    /**
     * These are the key codes the emulated device sends. STAR and POUND are the characters '*' and
     * '#'.
     */
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = 42, POUND = 35;

    /** Starts the suite; a first start has no record stores yet. */
    static GameCore start(boolean firstStart) throws Exception {
        if (firstStart) {
            // With file-based RMS, removing this folder drops every record store, as on a first
            // install.
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        // Kept so that a new run's core can be told from the last test's, which is still the
        // instance at this point.
        final GameCore before = GameCore.getInstance();
        // a phone starts each run with fresh static fields; this JVM keeps the last game's cursor
        Field cursor = SceneGame.class.getDeclaredField("cursorSlot");
        cursor.setAccessible(true);
        cursor.setInt(null, 0);
        // the suite's classes from the test's class path, so that the test sees the running MIDlet; the suite's jad for its properties
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", "phone/device.xml",
            "--propertiesjad", "target/sims3.jad", "com.ea.sdk.SDKMIDlet"});
        // Only a new core with its scene started counts. The previous instance would pass at once.
        waitUntil("the game loop runs", new Check() {
            public boolean ok() {
                return GameCore.getInstance() != before && GameCore.getInstance().sceneStarted;
            }
        });
        return GameCore.getInstance();
    }

    /** A started MIDlet whose loop is paused, so that a test can call into it alone. */
    static GameCore startPaused() throws Exception {
        GameCore core = start(true);
        // The loop reaches state 4 before it is paused. The sleep gives the loop time to stop
        // before the test calls in.
        waitForState(4);
        SDKMIDlet.instance.pause();
        Thread.sleep(600);
        return core;
    }

    /** A first start answered "no sound", up to the main menu. */
    static GameCore toMenu() throws Exception {
        GameCore core = start(true);
        waitForState(4);
        // FIRE accepts the language list in state 4 and leads to the sound prompt in state 5.
        press(FIRE);
        noSoundToMenu();
        return core;
    }

    /** From the sound prompt: "no", then past the title to the main menu. */
    static void noSoundToMenu() throws Exception {
        waitForState(5);
        press(SOFT_LEFT);
        waitForState(6);
        // FIRE is sent only once the title is in phase 2, where its text shows.
        waitUntil("the title shows its text", new Check() {
            public boolean ok() throws Exception {
                return ((Integer) field(scene(), "phase")).intValue() == 2;
            }
        });
        press(FIRE);
        waitForState(7);
    }

    /** Selects main menu item `item` (a text id) by moving down to it. */
    static void choose(int item) throws Exception {
        pick("mainMenu", item);
    }

    /** From the main menu: create a sim named "A" and wait until the game runs. */
    static SceneGame newGame() throws Exception {
        choose(18);
        waitForState(10);
        press(SOFT_RIGHT);
        waitForState(11);
        // One tap on '2' types 'A'. SOFT_RIGHT does nothing on an empty name.
        press('2');
        press(SOFT_RIGHT);
        return waitForGame();
    }

    static SceneGame waitForGame() throws Exception {
        waitUntil("the game runs", new Check() {
            public boolean ok() throws Exception {
                // Both the scene class and mode 4 are needed before the game counts as running.
                return scene() instanceof SceneGame && ((Integer) field(scene(), "mode")).intValue() == 4;
            }
        });
        frames(1);
        return (SceneGame) scene();
    }

    /** A new game whose one-time hints are taken as seen, running in its home. */
    static SceneGame toGame() throws Exception {
        toMenu();
        SceneGame game = newGame();
        set(game, "eventFlags", new Integer(0x206ff));
        waitForPhase(1);
        return game;
    }

    static int get(String name) throws Exception {
        // Works for any boxed numeric field, Short or Integer alike.
        return ((Number) field(scene(), name)).intValue();
    }

    static void set(Object owner, String name, Object value) throws Exception {
        // Searches only the owner's own class, unlike field(), which also walks the superclasses.
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    static void waitForPhase(final int phase) throws Exception {
        waitUntil("game phase " + phase, new Check() {
            public boolean ok() throws Exception {
                return get("phase") == phase;
            }
        });
        // One more frame, so that the new phase's first frame has run before the caller acts.
        frames(1);
    }

    /** Waits for the message box to open fully, checks its text and closes it with "ok". */
    static void closeMessage(int text) throws Exception {
        waitUntil("an open message box", new Check() {
            public boolean ok() throws Exception {
                // The box counts as fully open in phase 10 once its timer reaches 512.
                return get("phase") == 10 && get("phaseTimer") >= 512;
            }
        });
        // A negative id skips the text check.
        if (text >= 0) {
            assertEquals(GameCore.getInstance().getText(text).toString(), shownText());
        }
        press(SOFT_RIGHT);
    }

    /** Answers "ok" (or "yes") to every message that comes until the room shows again. */
    static void settle() throws Exception {
        waitUntil("the room", new Check() {
            public boolean ok() throws Exception {
                // Every message box that opens fully gets ok, until phase 1, the room, shows.
                if (get("phase") == 10 && get("phaseTimer") >= 512) {
                    press(SOFT_RIGHT);
                }
                return get("phase") == 1;
            }
        });
        frames(2);
    }

    static String shownText() throws Exception {
        return field(GameCore.getInstance(), "shownText").toString();
    }

    /** Moves the world cursor to a neighbouring slot with the arrow that leads there. */
    static void moveTo(int slot) throws Exception {
        String[] fields = {"navLeft", "navRight", "navUp", "navDown"};
        // Each key pairs with the field at the same index: UP with navLeft, DOWN with navRight,
        // LEFT with navUp and RIGHT with navDown.
        int[] keys = {UP, DOWN, LEFT, RIGHT};
        for (int i = 0; i < 4; i++) {
            if (get(fields[i]) == slot) {
                press(keys[i]);
                assertEquals(slot, get("cursorSlot"));
                return;
            }
        }
        throw new AssertionError("slot " + slot + " is not next to the cursor");
    }

    /** In an open list, moves to the entry with text `item` and selects it. */
    static void pick(String list, int item) throws Exception {
        short[] entries = (short[]) field(scene(), list);
        // entries[5 + entries[2]] is the text id under the cursor. This only works if the scene
        // moves the cursor in this same array. Once more presses than entries[0] have failed to
        // find the item, it is missing.
        for (int i = 0; entries[5 + entries[2]] != item; i++) {
            if (i > entries[0]) {
                throw new AssertionError("no entry " + item + " in " + list);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** Opens the pause menu with the "menu" soft key and selects `item` (a text id) in it. */
    static void pauseMenu(int item) throws Exception {
        // The left soft key opens the pause menu.
        press(SOFT_LEFT);
        pick("pauseItems", item);
    }

    static void waitForState(final int state) throws Exception {
        waitUntil("front end state " + state, new Check() {
            public boolean ok() throws Exception {
                // Front-end states exist only on TextEntryState, so any other scene fails the
                // check.
                return scene() instanceof TextEntryState && frontState() == state;
            }
        });
        frames(1);
    }

    @After
    public void stop() throws Exception {
        // Skips the teardown when no MIDlet ran or the bridge no longer knows it.
        if (SDKMIDlet.instance != null && MIDletBridge.getMIDletContext(SDKMIDlet.instance) != null) {
            MIDletBridge.getMIDletAccess(SDKMIDlet.instance).destroyApp(true);
        }
    }

    /** Presses and releases a key as the phone's keypad sends it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(SDKMIDlet.instance).getDisplayAccess();
        display.keyPressed(keyCode);
        // Two frames after each edge let the loop see the press and the release in separate
        // frames.
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game loop has run `count` more frames. */
    static void frames(int count) throws Exception {
        // lastEventTime changes with every frame the loop runs, so each change counts as one
        // frame.
        final GameContext context = ((GameCanvas) field(SDKMIDlet.instance, "gameCanvas")).game;
        for (int i = 0; i < count; i++) {
            // The time is read anew per frame, so `count` frames pass, not just one.
            final long last = context.lastEventTime;
            waitUntil("the next frame", new Check() {
                public boolean ok() {
                    return context.lastEventTime != last;
                }
            });
        }
    }

    interface Check {
        boolean ok() throws Exception;
    }

    static void waitUntil(String what, Check check) throws Exception {
        // Every wait fails after 15 s and polls every 20 ms.
        long end = System.currentTimeMillis() + 15000;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what);
            }
            Thread.sleep(20);
        }
    }

    static Object field(Object owner, String name) throws Exception {
        Class type = owner.getClass();
        // Walks up the superclasses until the field is found. An unknown name ends in a
        // NullPointerException once the walk passes Object.
        while (true) {
            try {
                Field f = type.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(owner);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            }
        }
    }

    static BaseState scene() throws Exception {
        return (BaseState) field(GameCore.getInstance(), "currentScene");
    }

    static int frontState() throws Exception {
        return ((Integer) field(scene(), "state")).intValue();
    }

    private static void delete(File file) {
        // listFiles gives null for a plain file or a missing path, so those go straight to delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }
}
