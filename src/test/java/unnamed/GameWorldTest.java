/*
 * Walks a new game through its first-run hints into the home, then checks the first object, cursor
 * movement, the running clock, falling needs and a low-need message. The needs array is read live
 * from the scene, so the test sees changes as the loop makes them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GameWorldTest extends Phone {
    @Test
    public void homeShowsItsObjectsTheCursorMovesTimeAndNeedsRunAndHintsComeInOrder() throws Exception {
        toMenu();
        newGame();
        // The five hints come in order, with text ids 226 to 230.
        for (int hint = 0; hint < 5; hint++) {
            closeMessage(226 + hint);
        }
        waitForPhase(1);
        assertEquals(0, get("location"));
        assertEquals("the front door is the home's first object", 68, ((int[]) field(scene(), "slotData"))[0]);
        int next = get("navRight");
        press(DOWN);
        assertEquals(next, get("cursorSlot"));

        int[] stats = (int[]) field(scene(), "stats");
        int[] before = (int[]) stats.clone();
        int clock = get("clock");
        Thread.sleep(2500);
        // Over 2.5 seconds the clock must advance at least 2.
        assertTrue("a minute a second", get("clock") >= clock + 2);
        for (int i = 0; i < 6; i++) {
            assertTrue("need " + i + " falls", stats[i] < before[i]);
        }
        // Setting need 2 to 1405 brings up the message whose text id is column 0 of row 2 of the
        // scene's statTable.
        stats[2] = 1405;
        short[][] needs = (short[][]) field(scene(), "statTable");
        closeMessage(needs[2][0]);
    }
}
