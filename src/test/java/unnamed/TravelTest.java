/*
 * Walks through a door to another room and back, checking location and cursor slot. It then buys a
 * trip with exactly its price and checks the money drops to zero and the clock moves forward by at
 * least 300.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class TravelTest extends Phone {
    @Test
    public void aDoorLeadsToAnotherRoomAndBackAndATripCostsItsPrice() throws Exception {
        toGame();
        moveTo(1);
        press(FIRE);
        assertEquals(2, get("location"));
        assertEquals(0, get("cursorSlot"));
        press(FIRE);
        assertEquals(0, get("location"));
        // Returning puts the cursor on the door just used rather than on slot 0.
        assertEquals("back at the bedroom's door", 1, get("cursorSlot"));

        moveTo(0);
        press(FIRE);
        waitForPhase(9);
        set(scene(), "money", new Integer(95));
        press(DOWN);
        press(FIRE);
        waitUntil("the trip's prompt", new Check() {
            public boolean ok() throws Exception {
                // Waits until the prompt is shown and its timer has run to 512, so the confirm
                // press is accepted.
                return get("phase") == 10 && get("phaseTimer") >= 512;
            }
        });
        int clock = get("clock");
        press(SOFT_RIGHT);
        assertEquals(20, get("location"));
        assertEquals("the exact price is enough", 0, get("money"));
        waitUntil("the trip is over", new Check() {
            public boolean ok() throws Exception {
                return get("phase") != 7;
            }
        });
        // Read after the trip phase 7 ends, so the whole journey has been counted.
        assertTrue(get("clock") >= clock + 300);
    }
}
