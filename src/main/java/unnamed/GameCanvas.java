/*
 * Turns MIDP key callbacks into per-frame key bitmasks and a queue of press and release events,
 * and hands painting to the game engine on a fixed 128 by 149 canvas. Callbacks OR keyToMask bits
 * into pressedKeys, releasedKeys and repeatedKeys and push events onto a 16-slot ring.
 * processEvents folds the masks into heldKeys and forwards queued events to game.engine. initGame
 * creates the GameContext, engine and Painter, so it must run before processEvents. paint does
 * nothing until then, or while the midlet is paused.
 */
package unnamed;

import com.ea.sdk.SDKMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas {

    public final int getWidth() {
        return 128;
    }

    public final int getHeight() {
        return 149;
    }

    /**
     * Set by the constructor; reset reaches the event queue through it, so a canvas must exist
     * before reset is called.
     */
    private static GameCanvas instance = null;

    private Painter drawContext;

    public GameContext game;

    private int[] eventTypes = new int[16];

    private int[] eventKeys = new int[16];

    private long[] eventTimes = new long[16];

    /**
     * Ring indices: enqueue writes at queueTail and processEvents reads at queueHead; equal
     * indices mean the ring is empty.
     */
    private int queueTail = 0;

    private int queueHead = 0;

    private static int heldKeys;

    private static int pressedKeys;

    private static int repeatedKeys;

    private static int releasedKeys;

    /**
     * While positive, key callbacks are ignored; processEvents lowers it by one per call.
     */
    private static int lockCount;

    private boolean started = false;

    public GameCanvas() {
        instance = this;
    }

    public final void processEvents() {
        if (lockCount > 0) {
            lockCount--;
        }
        // Removes keys released since the last call and adds newly pressed ones. releasedKeys
        // keeps only bits also pressed this period, so a key pressed and released between two
        // calls is held for one call and dropped on the next.
        heldKeys = heldKeys & ~releasedKeys | pressedKeys;
        releasedKeys &= pressedKeys;
        pressedKeys = 0;
        repeatedKeys = 0;

        while (queueTail != queueHead) {
            int eventType = eventTypes[queueHead];
            // Types 3 and 4 carry a value used as the key mask as is; other types are mapped
            // through keyToMask.
            int gameKey = (eventTypes[queueHead] == 3 || eventTypes[queueHead] == 4) ? eventKeys[queueHead] : keyToMask(eventKeys[queueHead]);

            queueHead++;
            if (queueHead == 16) {
                queueHead = 0;
            }
            if (eventType == 1) {
                game.engine.pressKey(gameKey);
            }
            if (eventType == 2) {
                game.engine.releaseKey(gameKey);
            }
        }
    }

    /**
     * Negative codes fold to their absolute value. Digits 48 to 57 map to 128 shifted by the
     * digit, so 53 gives 4096; unlisted codes give 0.
     */
    private static int keyToMask(int keyCode) {
        int absKey = keyCode < 0 ? -keyCode : keyCode;

        if (absKey == 1) {
            return 1;
        }
        if (absKey == 6) {
            return 2;
        }
        if (absKey == 2) {
            return 4;
        }
        if (absKey == 5) {
            return 8;
        }
        if (absKey == 20) {
            return 16;
        }
        if (absKey == 21) {
            return 32;
        }
        if (absKey == 8) {
            return 524288;
        }
        if (absKey == 22) {
            return 64;
        }
        if (absKey >= 48 && absKey <= 57) {
            return 128 << (absKey - 48);
        }
        if (absKey == 42) {
            return 131072;
        }
        if (absKey == 35) {
            return 262144;
        }
        return 0;
    }

    /**
     * Resets all key state and drops queued key events.
     */
    public static void reset() {
        lockCount = 0;
        heldKeys = 0;
        pressedKeys = 0;
        repeatedKeys = 0;
        releasedKeys = 0;
        instance.queueTail = instance.queueHead;
    }

    protected final void keyPressed(int keyCode) {
        if (lockCount > 0) {
            return;
        }
        // Timestamps are the current time minus SDKMIDlet's totalPausedTime.
        enqueue(1, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
        pressedKeys |= keyToMask(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        if (lockCount > 0) {
            return;
        }
        releasedKeys |= keyToMask(keyCode);
        enqueue(2, keyCode, System.currentTimeMillis() - SDKMIDlet.instance.totalPausedTime);
    }

    protected final void keyRepeated(int keyCode) {
        if (lockCount > 0) {
            return;
        }
        repeatedKeys |= keyToMask(keyCode);
    }

    private void enqueue(int eventType, int keyCode, long timestamp) {
        eventTypes[queueTail] = eventType;
        eventKeys[queueTail] = keyCode;
        eventTimes[queueTail] = timestamp;
        queueTail++;
        if (queueTail == 16) {
            queueTail = 0;
        }
        // When the ring fills, advancing the head drops the oldest event, so at most 15 events
        // wait.
        if (queueTail == queueHead) {
            queueHead++;
            if (queueHead == 16) {
                queueHead = 0;
            }
        }
    }

    protected final void paint(Graphics graphics) {
        if (game == null || drawContext == null) {
            return;
        }
        if (SDKMIDlet.instance.paused) {
            return;
        }

        drawContext.graphics = graphics;
        try {
            game.engine.paint(drawContext);
        } catch (Exception ex) {
        }
    }

    public final void initGame() {
        if (started) {
            return;
        }

        game = new GameContext();
        GameCore.init();
        game.engine = GameCore.getInstance();
        game.engine.reset();
        game.engine.sceneStarted = true;
        setFullScreenMode(true);
        drawContext = Bootstrap.createPainter();
        started = true;
    }

    protected final void hideNotify() {
        SoundManager.getInstance().stop();
        SDKMIDlet.instance.pause();
    }

    protected final void showNotify() {
        SDKMIDlet.instance.resume();
    }

}
