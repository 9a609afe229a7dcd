/*
 * Runs the MIDlet lifecycle and drives a fixed-interval game loop on its own thread. startApp
 * builds the canvas and starts the loop the first time, and later calls only resume. The loop
 * waits while paused, gives the engine elapsed time that leaves out paused intervals, repaints,
 * and sleeps until a 15 ms frame deadline. destroyApp and the loop coordinate through the volatile
 * running, finished and exitRequested flags, so shutdown waits for the loop to end.
 */
package com.ea.sdk;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.GameCanvas;
import unnamed.GameContext;
import unnamed.SoundManager;

public class SDKMIDlet extends MIDlet implements Runnable {

    /**
     * Frame budget in milliseconds: each cycle sleeps until its start time plus this value, and
     * always for at least 1 ms.
     */
    private static long sRunCompleteLimit = 15L;

    public static SDKMIDlet instance;

    private GameCanvas gameCanvas = null;
    private boolean started = false;
    /**
     * Static so stopRunning can end the loop without an instance, and volatile so the loop thread
     * sees the change.
     */
    private static volatile boolean running = false;
    private volatile boolean finished = false;
    private volatile boolean exitRequested = false;

    public boolean paused = false;
    private long pauseStartTime = 0L;
    public long totalPausedTime = 0L;

    public SDKMIDlet() {
        instance = this;
    }

    protected void destroyApp(boolean unconditional) {
        // Clearing running ends the loop, and exitRequested stops run from calling destroyApp a
        // second time once it sets finished.
        if (gameCanvas != null && running) {
            running = false;
            exitRequested = true;
            while (finished == false) {
                Thread.yield();
            }
        }
        notifyDestroyed();
        return;
    }



    protected void pauseApp() {
        if (gameCanvas != null) {
            pause();
        }
    }



    protected void startApp() {
        if (gameCanvas == null) {
            Bootstrap.init(this);
            gameCanvas = new GameCanvas();
            Display.getDisplay(this).setCurrent(gameCanvas);
            gameCanvas.setFullScreenMode(true);
            Thread runner = new Thread(this);
            runner.start();
        } else {
            resume();
        }
        return;
    }

    public final void resume() {
        if (paused) {
            // Pause time is added up and subtracted from the clock in run, so game time does not
            // jump after a resume; pausing at 10000 and resuming at 13000 adds 3000.
            totalPausedTime += System.currentTimeMillis() - pauseStartTime;
            GameCanvas.reset();
            if (gameCanvas.game.engine != null) {
                gameCanvas.game.engine.clearInput();
            }
            paused = false;
        }
    }

    public final void pause() {
        if (!paused) {
            pauseStartTime = System.currentTimeMillis();
            if (gameCanvas.game != null && gameCanvas.game.engine != null) {
                gameCanvas.game.engine.pause();
            }
            paused = true;
            SoundManager.getInstance().stop();
        }
    }

    public void run() {
        // Setup happens only on the first run, and running becomes true only after initGame has
        // built the game.
        if (started == false) {
            started = true;
            gameCanvas.initGame();
            running = true;
            finished = false;
            exitRequested = false;
        }

        // Main game loop: handle input and paint screen until game ends.
        while (running) {

            if (paused) {
                try {
                    Thread.sleep(500L);
                } catch (Exception e) {
                    // ignored; the loop checks the state again
                }
                continue;
            }

            // Get time when starting to process
            long startTime = System.currentTimeMillis();

            // Deadline of this frame
            long endTime = startTime + sRunCompleteLimit;

            gameCanvas.processEvents();

            try {
                GameContext context = gameCanvas.game;

                // Game clock that leaves out all paused time.
                long currTimeMs = startTime - totalPausedTime;

                if ( (context.engine.paused == false) ) {
                    // -1 means there is no previous frame, and seeding it one millisecond back
                    // makes the first delta 1 instead of the whole clock value.
                    if (context.lastEventTime == -1L) {
                        context.lastEventTime = (currTimeMs - 1L);
                    }

                    // With lastEventTime 5000 and currTimeMs 5017, the delta is 17.
                    int deltaTimeInt = (int) (currTimeMs - context.lastEventTime);
                    context.engine.processInput(deltaTimeInt);
                    context.lastEventTime = currTimeMs;
                }
            } catch (Exception e) {

            }

            gameCanvas.repaint();
            gameCanvas.serviceRepaints();

            // How much time to wait before starting the next cycle
            long remaining = endTime - System.currentTimeMillis();

            // Sleep until the frame deadline, but at least 1 ms
            try {
                // If the frame ran past its deadline, the thread still sleeps 1 ms.
                if (remaining < 1L) {
                    remaining = 1L;
                }

                Thread.sleep(remaining);
            } catch (InterruptedException e2) {
            }
        }

        finished = true;

        // The loop was ended by stopRunning, so the MIDlet destroys itself; running is already
        // false, so destroyApp skips its wait.
        if (!exitRequested) {
            SDKMIDlet.this.destroyApp(false);
        }
    }

    public static void stopRunning() {
        running = false;
    }

    /**
     * Reads an application property through the most recently constructed instance.
     */
    public static String getProperty(String key) {
        return instance.getAppProperty(key);
    }
}
