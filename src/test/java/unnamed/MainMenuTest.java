/*
 * Checks the main menu without a save: its six item text ids, and selection wrapping at both ends.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class MainMenuTest extends Phone {
    /**
     * Copies the item text ids out of the menu array, whose count is at [0] and whose items start
     * at [5].
     */
    static short[] items() throws Exception {
        short[] tiles = (short[]) field(scene(), "mainMenu");
        short[] items = new short[tiles[0]];
        System.arraycopy(tiles, 5, items, 0, items.length);
        return items;
    }

    @Test
    public void menuWithoutASaveListsPlayMoreGamesOptionsHelpAboutExitAndMovesRoundTheEnds() throws Exception {
        toMenu();
        assertArrayEquals(new short[] {18, 23, 20, 21, 22, 14}, items());
        press(UP);
        // The selection index at [2] wraps from 0 up to 5, the last of six; two DOWNs go 5 to 0 to
        // 1, and FIRE on index 1 (item 23) opens state 9.
        assertEquals("up from the first item wraps to the last", 5, ((short[]) field(scene(), "mainMenu"))[2]);
        press(DOWN);
        press(DOWN);
        assertEquals(1, ((short[]) field(scene(), "mainMenu"))[2]);
        press(FIRE);
        waitForState(9);
    }
}
