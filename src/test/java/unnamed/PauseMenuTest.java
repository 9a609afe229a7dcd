/*
 * Opens each pause-menu page and backs out. Items 48, 47, 46, 50 and 49 open pages 1, 2, 3, 4 and
 * 6 in subState. Item 20 opens the options popup, and item 26 resumes.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PauseMenuTest extends Phone {
    @Test
    public void pauseMenuShowsSkillsRelationshipsCareerInventoryAndGoalsAndResumes() throws Exception {
        toGame();
        int[] items = {48, 47, 46, 50, 49};
        int[] pages = {1, 2, 3, 4, 6};
        for (int i = 0; i < items.length; i++) {
            pauseMenu(items[i]);
            assertEquals(pages[i], get("subState"));
            // The first SOFT_LEFT goes back to the pause list (subState 0), and the second
            // unpauses the scene.
            press(SOFT_LEFT);
            assertEquals(0, get("subState"));
            press(SOFT_LEFT);
            assertFalse(((Boolean) field(scene(), "paused")).booleanValue());
        }
        pauseMenu(20);
        assertTrue("options", ((Integer) field(scene(), "popupKind")).intValue() == 0);
        // SOFT_LEFT closes the options popup, leaving the pause list open for item 26.
        press(SOFT_LEFT);
        pick("pauseItems", 26);
        assertFalse(((Boolean) field(scene(), "paused")).booleanValue());
    }
}
