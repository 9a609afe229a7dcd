/*
 * Checks that hiding the canvas pauses both the MIDlet and the game scene, freezing the clock.
 * Showing it again resumes the MIDlet, while the scene waits in its pause menu until item 26 is
 * picked.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;

public class InterruptTest extends Phone {
    @Test
    public void hidingTheCanvasPausesTheGameInItsMenuAndShowingItGoesOn() throws Exception {
        toGame();
        GameCanvas canvas = (GameCanvas) field(SDKMIDlet.instance, "gameCanvas");
        canvas.hideNotify();
        assertTrue(SDKMIDlet.instance.paused);
        assertTrue(((Boolean) field(scene(), "paused")).booleanValue());
        int clock = get("clock");
        Thread.sleep(1500);
        // With the scene paused, the clock does not move in 1.5 seconds.
        assertTrue(clock == get("clock"));
        canvas.showNotify();
        assertFalse(SDKMIDlet.instance.paused);
        // Pause item 26 resumes the scene, after which the clock moves again.
        pick("pauseItems", 26);
        Thread.sleep(1500);
        assertTrue(get("clock") > clock);
    }
}
