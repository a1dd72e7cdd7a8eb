/*
 * Plays mission 1 on easy into its alarm and follows the failure path: the alarm message, the
 * "Mission failed" result screen, and the left soft key back to the level list. Progress stays at
 * 2, mission 2's row stays disabled and loadStore finds no "swat" record.
 */
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

/** Job 25: setting off mission 1's alarm fails it, and nothing is unlocked or saved. */
public class LoseTest {
    @Test
    public void job25LosingShowsTheResultAndReturnsToTheLevelList() throws Exception {
        Game.startMission("Easy", 1);
        // The step from (14, 11) down to (14, 12) is what brings up the alarm message screen, 4,
        // that is awaited next.
        Game.reach(14, 11);
        Game.walkTo(14, 12);
        Game.await("the alarm", () -> Game.screen() == 4);
        assertEquals("The alarm went off. Mission failed.", Game.item(0));
        Game.dismissMessages();
        // The result screen, 53, comes only once every message has been dismissed.
        Game.await("the result", () -> Game.screen() == 53);
        assertEquals("Mission failed", Game.header());
        Game.press(Game.LEFT_SOFT);
        Game.await("the level list", () -> Game.screen() == 1);
        // Progress keeps the value 2 a fresh game has; RestartTest shows a win of mission 1
        // raising it to 3.
        assertEquals(2, GameCanvas.progress);
        assertFalse("Mission 2 stays locked", Game.form().itemAt(2).enabled);
        assertNull(Display.loadStore("swat"));
    }
}
