package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends Phone {
    @Test
    public void firstStartGoesThroughLanguagesSoundPromptAndTitleToMenuAndLaterStartsSkipTheLanguages() throws Exception {
        start(true);
        waitForState(4);
        press(FIRE);
        waitForState(5);
        assertFalse(SoundManager.getInstance().isEnabled());
        press(SOFT_RIGHT);
        waitForState(6);
        assertTrue("yes turns the sound on", SoundManager.getInstance().isEnabled());
        waitUntil("the title animation has played", new Check() {
            public boolean ok() throws Exception {
                return ((Integer) field(scene(), "phase")).intValue() == 2;
            }
        });
        press(FIRE);
        waitForState(7);
        stop();

        start(false);
        waitForState(5);
    }
}
