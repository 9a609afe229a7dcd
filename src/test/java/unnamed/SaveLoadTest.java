/*
 * Plays into the game, buys once, saves from the pause menu, records money, clock, stock counts
 * and stats, then stops and starts again. It picks the saved game from the menu and checks that
 * each recorded value comes back. The clock may differ by one and each stat by up to 40.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import game.SceneGame;

import org.junit.Test;

public class SaveLoadTest extends Phone {
    @Test
    public void aSavedGameIsOfferedAtTheNextStartAndRestoresItsFields() throws Exception {
        SceneGame game = toGame();
        press(FIRE);
        waitForPhase(9);
        press(FIRE);
        waitForPhase(8);
        press(SOFT_RIGHT);
        press(SOFT_LEFT);
        pauseMenu(28);
        press(SOFT_RIGHT);
        assertTrue(GameCore.getInstance().hasSave());
        int money = get("money");
        int clock = get("clock");
        // Cloned so that later changes to the live arrays cannot alter the expected values.
        byte[] stock = (byte[]) ((byte[]) field(game, "stockCounts")).clone();
        int[] needs = (int[]) ((int[]) field(game, "stats")).clone();
        stop();

        start(false);
        noSoundToMenu();
        choose(18);
        waitForGame();
        assertEquals(money, get("money"));
        // The third argument is a delta, so these ints are compared as doubles within that margin.
        assertEquals(clock, get("clock"), 1);
        assertArrayEquals(stock, (byte[]) field(scene(), "stockCounts"));
        int[] loaded = (int[]) field(scene(), "stats");
        for (int i = 0; i < needs.length; i++) {
            assertEquals(needs[i], loaded[i], 40);
        }
    }
}
