/*
 * Drives the phone's job offer through the emulator and checks that working a shift pays. takeJob
 * moves the cursor to the phone, accepts the offer from its list and dismisses the message that
 * follows. The test then moves the clock to the job's hours and performs the work action at slot
 * 0, checking the pay and the success count.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class CareerTest extends Phone {
    /** Takes the job the phone offers: text `afterwards` is the message that follows. */
    static void takeJob() throws Exception {
        // From the start slot, DOWN then RIGHT lands the cursor on slot 3, which the assertion
        // below names as the phone.
        press(DOWN);
        press(RIGHT);
        assertEquals("the phone", 3, get("cursorSlot"));
        press(FIRE);
        waitForPhase(9);
        // In the list that FIRE opened (phase 9), the cursor moves down two entries before
        // selecting.
        press(DOWN);
        press(DOWN);
        press(FIRE);
        waitForPhase(10);
        // Passing -1 skips the text check and closes whatever message opened.
        closeMessage(-1);
    }

    @Test
    public void aJobIsOfferedTakenAndWorkedAtItsHoursForPay() throws Exception {
        toGame();
        takeJob();
        assertEquals(0, get("currentJob"));
        settle();
        set(scene(), "jobFrozen", Boolean.FALSE);
        set(scene(), "clock", new Integer(1440 + 8 * 60 + 50));
        Thread.sleep(1200);
        settle();
        moveTo(2);
        moveTo(0);
        press(FIRE);
        waitForPhase(9);
        int money = get("money");
        short[][] actions = (short[][]) field(scene(), "recipeTable");
        // The entry chosen is the text id in column 0 of row 53 of the scene's recipeTable.
        pick("craftList", actions[53][0]);
        waitForPhase(3);
        closeMessage(182);
        // The action pays exactly 40 and counts as one success.
        assertEquals(money + 40, get("money"));
        assertEquals(1, get("successCount"));
    }
}
