/*
 * Sets the first need to 4 in a running game and expects message 191, then the main menu (state
 * 7).
 */
package unnamed;

import org.junit.Test;

public class GameOverTest extends Phone {
    @Test
    public void hungerRunningOutEndsTheGameBackAtTheMenu() throws Exception {
        toGame();
        ((int[]) field(scene(), "stats"))[0] = 4;
        closeMessage(191);
        waitForState(7);
    }
}
