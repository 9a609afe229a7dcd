/*
 * Runs an object's action in the home, watches its need rise, then walks to the bedroom and runs
 * the sleep action. While the sleep runs, job 0's state and timer are reset so the night's passing
 * can be measured on the timer. The MIDlet is paused before the final reads so the loop cannot
 * change them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;

public class InteractTest extends Phone {
    @Test
    public void anObjectsActionRaisesItsNeedAndSleepFastForwardsTheClock() throws Exception {
        toGame();
        moveTo(6);
        press(FIRE);
        waitForPhase(9);
        press(FIRE);
        // Slot 6's first action sets activity 14, and need 4 rises while it runs.
        assertEquals("relax", 14, get("activity"));
        int[] stats = (int[]) field(scene(), "stats");
        int fun = stats[4];
        Thread.sleep(2500);
        assertTrue("relaxing raises fun", stats[4] > fun);

        moveTo(1);
        press(FIRE);
        // FIRE on slot 1 moves to location 2.
        assertEquals("the bedroom", 2, get("location"));
        moveTo(1);
        press(FIRE);
        waitForPhase(9);
        press(FIRE);
        waitForPhase(2);
        set(scene(), "nextEventMin", new Integer(-1));
        ((int[]) field(scene(), "jobStates"))[0] = 0;
        int[] timers = (int[]) field(scene(), "jobTimers");
        timers[0] = 100000;
        int clock = get("clock");
        waitUntil("the night has passed behind the fade", new Check() {
            public boolean ok() throws Exception {
                return get("phase") != 2;
            }
        });
        SDKMIDlet.instance.pause();
        Thread.sleep(200);
        // Need 1 ends at 4000; the clock moves more than 30, and the timer drops by exactly as
        // much as the clock moved.
        assertEquals(4000, stats[1]);
        assertTrue(get("clock") > clock + 30);
        assertEquals("job timers count the night once", get("clock") - clock, 100000 - timers[0]);
    }
}
