/*
 * Opens the options popup (kind 0) from the main menu and toggles sound and vibration. optionLabel
 * gives the label shown for a row: 37 for on and 38 for off. The test then restarts without wiping
 * the record stores to check that vibration stays off.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class OptionsTest extends Phone {
    @Test
    public void optionsToggleSoundAndVibrationAndTheVibrationChoiceSurvivesARestart() throws Exception {
        GameCore core = toMenu();
        choose(20);
        assertEquals(0, ((Integer) field(scene(), "popupKind")).intValue());
        assertEquals("vibration starts on", 37, core.optionLabel(35));
        // FIRE on the first row turns sound on, and its label becomes 37.
        press(FIRE);
        assertTrue(SoundManager.getInstance().isEnabled());
        assertEquals(37, core.optionLabel(34));
        // DOWN then FIRE turns vibration from 37 to 38.
        press(DOWN);
        press(FIRE);
        assertEquals(38, core.optionLabel(35));
        // SOFT_LEFT closes the popup; vibration is off in the core, and after a restart its label
        // is still 38.
        press(SOFT_LEFT);
        assertFalse(((Boolean) field(GameCore.getInstance(), "vibrationOn")).booleanValue());
        assertEquals(-1, ((Integer) field(scene(), "popupKind")).intValue());
        stop();

        core = start(false);
        waitForState(5);
        assertEquals("vibration stays off", 38, core.optionLabel(35));
    }
}
