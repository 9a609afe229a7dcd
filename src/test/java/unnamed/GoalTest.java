/*
 * Checks that taking the first job sets a bit in doneMask and brings up the goal's message, text
 * 238.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class GoalTest extends Phone {
    @Test
    public void takingAJobFulfilsItsGoalWithItsMessage() throws Exception {
        toGame();
        assertEquals(0, get("doneMask"));
        CareerTest.takeJob();
        final String wish = GameCore.getInstance().getText(238).toString();
        waitUntil("the goal's message", new Check() {
            public boolean ok() throws Exception {
                // Other messages may come before the goal's, so each fully opened one not starting
                // with text 238 is closed.
                if (get("phase") == 10 && get("phaseTimer") >= 512 && !shownText().startsWith(wish)) {
                    press(SOFT_RIGHT);
                }
                return shownText().startsWith(wish);
            }
        });
        assertTrue(get("doneMask") != 0);
    }
}
