/*
 * Goes through creating a sim: switching looks on state 10, then typing a name by multi-tap on
 * state 11. The name edits are checked in the name buffer, and done with a name starts the game
 * scene.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import game.SceneGame;

import org.junit.Test;

public class NewGameTest extends Phone {
    @Test
    public void createASimSwitchesLooksThenTypesANameByMultiTapWithTheClearKeyAndStartsTheGame() throws Exception {
        GameCore core = toMenu();
        choose(18);
        waitForState(10);
        press(RIGHT);
        // RIGHT moves to look 1, whose sprite for part 0 is 88, and LEFT returns to look 0.
        assertEquals(1, core.getLook());
        assertEquals(88, core.getLookSprite((byte) 0));
        press(LEFT);
        assertEquals(0, core.getLook());
        press(SOFT_RIGHT);
        waitForState(11);
        press(SOFT_RIGHT);
        // With an empty name, SOFT_RIGHT stays on state 11.
        assertEquals("no done without a name", 11, frontState());
        press('2');
        press('2');
        // Two taps of '2' give B; after the 1.4 second pause, '3' starts a new letter, D.
        Thread.sleep(1400);
        press('3');
        assertEquals("BD", core.getNameBuffer().toString());
        // LEFT removes the D, and three taps of '4' then give I.
        press(LEFT);
        press('4');
        press('4');
        press('4');
        assertEquals("BI", core.getNameBuffer().toString());
        press(SOFT_RIGHT);
        waitUntil("the game scene runs", new Check() {
            public boolean ok() throws Exception {
                return scene() instanceof SceneGame;
            }
        });
    }
}
