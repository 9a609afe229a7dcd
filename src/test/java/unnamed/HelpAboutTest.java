/*
 * Opens Help (item 21) and About (item 22) from the main menu through the scene's popup. popupKind
 * is 1 for help, 2 for about and -1 when closed. popupFirst is the first shown line, and About's
 * text must end with the version.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class HelpAboutTest extends Phone {
    @Test
    public void helpScrollsAndAboutEndsWithTheSuitesVersion() throws Exception {
        GameCore core = toMenu();
        choose(21);
        assertEquals(1, ((Integer) field(scene(), "popupKind")).intValue());
        press(DOWN);
        press(DOWN);
        assertEquals(2, ((Integer) field(scene(), "popupFirst")).intValue());
        press(UP);
        assertEquals(1, ((Integer) field(scene(), "popupFirst")).intValue());
        press(SOFT_LEFT);
        assertEquals(-1, ((Integer) field(scene(), "popupKind")).intValue());

        choose(22);
        assertEquals(2, ((Integer) field(scene(), "popupKind")).intValue());
        String about = field(core, "shownText").toString();
        assertTrue(about, about.endsWith(" 1.0.0"));
    }
}
