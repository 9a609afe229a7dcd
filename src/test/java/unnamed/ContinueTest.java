/*
 * Checks saving and continuing: a running game is left through the pause menu, after which the
 * main menu gains item 19 at its head. Item 18 then loads a game with the same money and clock.
 * Item 19 opens a confirmation (state 13), where SOFT_LEFT backs out to the menu and SOFT_RIGHT
 * deletes the save and moves on to state 10, leaving only the settings record store.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import game.SceneGame;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ContinueTest extends Phone {
    @Test
    public void continueLoadsTheSavedGameAndNewGameOverASaveAsksBeforeDeletingIt() throws Exception {
        toMenu();
        SceneGame game = newGame();
        Thread.sleep(1500);
        // Pause item 29 followed by SOFT_RIGHT returns to the main menu (state 7).
        pauseMenu(29);
        press(SOFT_RIGHT);
        waitForState(7);
        int money = ((Integer) field(game, "money")).intValue();
        int clock = ((Integer) field(game, "clock")).intValue();
        assertArrayEquals(new short[] {19, 18, 23, 20, 21, 22, 14}, MainMenuTest.items());

        choose(18);
        game = waitForGame();
        assertEquals(money, ((Integer) field(game, "money")).intValue());
        // The clock may move by up to 2 between saving and loading.
        assertEquals(clock, ((Integer) field(game, "clock")).intValue(), 2);
        pauseMenu(31);
        press(SOFT_RIGHT);
        waitForState(7);

        choose(19);
        waitForState(13);
        press(SOFT_LEFT);
        waitForState(7);
        choose(19);
        waitForState(13);
        press(SOFT_RIGHT);
        waitForState(10);
        // After deletion, the record store list holds the settings store alone.
        assertFalse(GameCore.getInstance().hasSave());
        assertArrayEquals(new String[] {"sim3set"}, RecordStore.listRecordStores());
    }
}
