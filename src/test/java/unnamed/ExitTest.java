/*
 * Checks the exit prompt from the main menu: item 14 opens confirmation state 14, SOFT_LEFT
 * returns to the menu with the MIDlet still running, and SOFT_RIGHT ends its loop.
 */
package unnamed;

import static org.junit.Assert.assertFalse;

import com.ea.sdk.SDKMIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest extends Phone {
    @Test
    public void exitAsksNoReturnsToTheMenuYesEndsTheMidlet() throws Exception {
        toMenu();
        choose(14);
        waitForState(14);
        press(SOFT_LEFT);
        waitForState(7);
        assertFalse((Boolean) field(SDKMIDlet.instance, "finished"));
        choose(14);
        waitForState(14);
        // The key is sent straight to the display instead of through press(), which waits for
        // frames after the press that an ended loop no longer runs.
        MIDletBridge.getMIDletAccess(SDKMIDlet.instance).getDisplayAccess().keyPressed(SOFT_RIGHT);
        waitUntil("the MIDlet has ended its loop", new Check() {
            public boolean ok() throws Exception {
                return ((Boolean) field(SDKMIDlet.instance, "finished")).booleanValue();
            }
        });
    }
}
