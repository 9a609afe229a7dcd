/*
 * Tests private `SceneGame` rules by calling them through reflection and reading fields. The
 * time-window rule is tested at midnight crossings and at both window edges. The job rule is
 * tested for promotion after five successes, demotion and losing the job after misses. A need
 * other than hunger is tested to stop at zero without ending the game.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ea.sdk.SDKMIDlet;

import game.SceneGame;

import java.lang.reflect.Method;

import org.junit.Test;

public class SceneRulesTest extends Phone {
    /**
     * `getDeclaredMethod` finds only methods declared on `SceneGame` itself, with exactly this one
     * parameter type, so primitives must be passed as `int.class` or `boolean.class`. `invoke`
     * unboxes the wrapper argument.
     */
    static Object call(SceneGame game, String name, Class type, Object argument) throws Exception {
        Method method = SceneGame.class.getDeclaredMethod(name, new Class[] {type});
        method.setAccessible(true);
        return method.invoke(game, new Object[] {argument});
    }

    static boolean inTimeWindow(SceneGame game, int from, int to, int at) throws Exception {
        Method method = SceneGame.class.getDeclaredMethod("inTimeWindow", new Class[] {int.class, int.class, int.class});
        method.setAccessible(true);
        return ((Boolean) method.invoke(game, new Object[] {new Integer(from), new Integer(to), new Integer(at)})).booleanValue();
    }

    @Test
    public void aTimeWindowAcrossMidnightHoldsTheMinutesOnBothSidesOfIt() throws Exception {
        SceneGame game = toGame();
        SDKMIDlet.instance.pause();
        // 1440 + 1430 = 2870 and 2 * 1440 + 10 = 2890, a window past the first day that spans the
        // next midnight; minute 5 lies inside it.
        assertTrue(inTimeWindow(game, 1440 + 1430, 2 * 1440 + 10, 5));
        assertTrue(inTimeWindow(game, 1430, 1450, 1435));
        assertTrue("midnight itself", inTimeWindow(game, 1430, 1450, 0));
        assertFalse(inTimeWindow(game, 1430, 1450, 20));
        // The end minute counts as inside, while the start minute (next assertion) does not.
        assertTrue(inTimeWindow(game, 500, 540, 540));
        assertFalse("a window starts after its first minute", inTimeWindow(game, 500, 540, 500));
    }

    @Test
    public void fiveShiftsPromoteAndThreeMissesEndTheCareer() throws Exception {
        SceneGame game = toGame();
        SDKMIDlet.instance.pause();
        call(game, "setCurrentJob", int.class, new Integer(0));
        set(game, "jobFrozen", Boolean.FALSE);
        // Each of the first five successes must leave the stage at 0, so promotion happens exactly
        // on the fifth.
        for (int shift = 0; shift < 5; shift++) {
            assertEquals(0, get("jobStage"));
            call(game, "recordOutcome", boolean.class, Boolean.TRUE);
        }
        assertEquals(1, get("jobStage"));
        assertEquals(GameCore.getInstance().getText(190).toString(), shownText());

        // After promotion to stage 1, two misses drop back to stage 0, and a third miss clears the
        // job to -1.
        call(game, "recordOutcome", boolean.class, Boolean.FALSE);
        call(game, "recordOutcome", boolean.class, Boolean.FALSE);
        assertEquals("two misses demote", 0, get("jobStage"));
        call(game, "recordOutcome", boolean.class, Boolean.FALSE);
        assertEquals(-1, get("currentJob"));
        assertEquals(GameCore.getInstance().getText(160).toString(), shownText());
    }

    @Test
    public void aNeedOtherThanHungerStopsAtZeroAndTheGameGoesOn() throws Exception {
        toGame();
        int[] stats = (int[]) field(scene(), "stats");
        // The field returns the live array, so this write changes the running game's need
        // directly.
        stats[3] = 2;
        // Lets game time run long enough for a need of 2 to drain past zero.
        Thread.sleep(2500);
        settle();
        assertEquals(0, stats[3]);
        assertTrue(scene() instanceof SceneGame);
        assertEquals(4, get("mode"));
    }
}
