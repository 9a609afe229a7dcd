package unnamed;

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
    static final int UP = -1, DOWN = -6, LEFT = -2, RIGHT = -5, FIRE = -20, SOFT_LEFT = -21, SOFT_RIGHT = -22, STAR = 42, POUND = 35;

    /** Starts the suite; a first start has no record stores yet. */
    static GameCore start(boolean firstStart) throws Exception {
        if (firstStart) {
            delete(new File(System.getProperty("user.home"), ".microemulator"));
        }
        final GameCore before = GameCore.getInstance();
        // the suite's classes from the test's class path, so that the test sees the running MIDlet; the suite's jad for its properties
        Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--device", "phone/device.xml",
            "--propertiesjad", "target/sims3.jad", "com.ea.sdk.SDKMIDlet"});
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
        waitForState(4);
        SDKMIDlet.instance.pause();
        Thread.sleep(600);
        return core;
    }

    /** A first start answered "no sound", up to the main menu. */
    static GameCore toMenu() throws Exception {
        GameCore core = start(true);
        waitForState(4);
        press(FIRE);
        waitForState(5);
        press(SOFT_LEFT);
        waitForState(6);
        waitUntil("the title shows its text", new Check() {
            public boolean ok() throws Exception {
                return ((Integer) field(scene(), "phase")).intValue() == 2;
            }
        });
        press(FIRE);
        waitForState(7);
        return core;
    }

    /** Selects main menu item `item` (a text id) by moving down to it. */
    static void choose(int item) throws Exception {
        short[] tiles = (short[]) field(scene(), "tiles");
        for (int i = 0; tiles[5 + tiles[2]] != item; i++) {
            if (i > tiles[0]) {
                throw new AssertionError("no menu item " + item);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: create a sim named "A" and wait until the game runs. */
    static SceneGame newGame() throws Exception {
        choose(18);
        waitForState(10);
        press(SOFT_RIGHT);
        waitForState(11);
        press('2');
        press(SOFT_RIGHT);
        return waitForGame();
    }

    static SceneGame waitForGame() throws Exception {
        waitUntil("the game runs", new Check() {
            public boolean ok() throws Exception {
                return scene() instanceof SceneGame && ((Integer) field(scene(), "mode")).intValue() == 4;
            }
        });
        frames(1);
        return (SceneGame) scene();
    }

    /** Opens the pause menu with the "menu" soft key and selects `item` (a text id) in it. */
    static void pauseMenu(int item) throws Exception {
        press(SOFT_LEFT);
        short[] items = (short[]) field(scene(), "pauseItems");
        for (int i = 0; items[5 + items[2]] != item; i++) {
            if (i > items[0]) {
                throw new AssertionError("no pause menu item " + item);
            }
            press(DOWN);
        }
        press(FIRE);
    }

    static void waitForState(final int state) throws Exception {
        waitUntil("front end state " + state, new Check() {
            public boolean ok() throws Exception {
                return scene() instanceof TextEntryState && frontState() == state;
            }
        });
        frames(1);
    }

    @After
    public void stop() throws Exception {
        if (SDKMIDlet.instance != null && MIDletBridge.getMIDletContext(SDKMIDlet.instance) != null) {
            MIDletBridge.getMIDletAccess(SDKMIDlet.instance).destroyApp(true);
        }
    }

    /** Presses and releases a key as the phone's keypad sends it. */
    static void press(int keyCode) throws Exception {
        DisplayAccess display = MIDletBridge.getMIDletAccess(SDKMIDlet.instance).getDisplayAccess();
        display.keyPressed(keyCode);
        frames(2);
        display.keyReleased(keyCode);
        frames(2);
    }

    /** Waits until the game loop has run `count` more frames. */
    static void frames(int count) throws Exception {
        final GameContext context = ((GameCanvas) field(SDKMIDlet.instance, "gameCanvas")).game;
        for (int i = 0; i < count; i++) {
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
        File[] children = file.listFiles();
        if (children != null) {
            for (int i = 0; i < children.length; i++) {
                delete(children[i]);
            }
        }
        file.delete();
    }
}
