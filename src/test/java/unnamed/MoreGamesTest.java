/*
 * Opens the more-games list (item 23) and selects its second entry. It records the texts the
 * emulator shows through its message listener and expects one to end with that entry's address.
 * SOFT_LEFT then goes back to the main menu.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class MoreGamesTest extends Phone {
    @Test
    public void moreGamesListsTheGamesHandsTheChosenAddressToThePhoneAndGoesBack() throws Exception {
        final Vector shown = new Vector();
        // The listener fills shown from the emulator's thread, while the check below polls it from
        // the test thread.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable thrown) {
                shown.addElement(text);
            }
        });
        GameCore core = toMenu();
        choose(23);
        waitForState(9);
        assertTrue(core.getMoreGames().isActive());
        // From the first entry, DOWN then FIRE selects the second game.
        press(DOWN);
        press(FIRE);
        waitUntil("the phone is asked to open the second game's address", new Check() {
            public boolean ok() {
                return shown.size() > 0;
            }
        });
        assertTrue(shown.toString(), shown.elementAt(0).toString().endsWith("http://www.thesims3.com/"));
        press(SOFT_LEFT);
        waitForState(7);
    }
}
