/*
 * Walks the new-game path in one game. The steps are: pick Normal, find mission 2 locked, open
 * mission 1's briefing, then leave it, come back and start play. Each test starts on the screen
 * the previous one left up, the level list and then the briefing, so the name order set by
 * NAME_ASCENDING is needed and no test runs alone.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Jobs 11, 13 and 14: a new game's difficulty, the level list and a level's briefing. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(true, false);
    }

    @Test
    public void job11NewGamePicksTheDifficultyThenListsTheLevels() throws Exception {
        Game.choose("New game");
        Game.await("the difficulty list", () -> Game.screen() == 42);
        assertEquals("Difficulty", Game.header());
        Game.choose("Normal");
        Game.await("the level list", () -> Game.screen() == 1);
        // Normal is stored as difficulty 1; RulesTest treats 0 as easy and 2 as hard.
        assertEquals(1, GameState.difficulty);
        assertEquals("Missions", Game.header());
    }

    @Test
    public void job13OnlyUnlockedLevelsOpenTheirBriefing() throws Exception {
        assertFalse("Mission 2 is locked", Game.form().itemAt(2).enabled);
        // Here the list index equals the mission number: index 2 is the locked mission 2, and
        // after one UP, index 1 opens mission 1.
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.form().selectedIndex);
        Game.press(Game.FIRE);
        Game.press(Game.LEFT_SOFT);
        // Checked at once, not awaited, because the screen must not change at all.
        assertEquals("a locked level stays on the list", 1, Game.screen());
        Game.press(Game.UP, Game.FIRE);
        Game.await("the briefing", () -> Game.screen() == 2);
        assertEquals("Mission 1", Game.item(0));
        assertEquals(1, GameCanvas.selectedLevel);
    }

    @Test
    public void job14BriefingGoesBackOrStartsTheLevel() throws Exception {
        Game.press(Game.RIGHT_SOFT);
        Game.await("the level list", () -> Game.screen() == 1);
        Game.press(Game.DOWN, Game.FIRE);
        Game.await("the briefing", () -> Game.screen() == 2);
        Game.press(Game.LEFT_SOFT);
        // Play is recognised by the canvas's state field being 4 with no form up. Mission 1's map
        // is then 16 cells wide and phase 1, the play phase, is set.
        Game.await("play", () -> (int) Game.get(Display.canvas, "state") == 4 && Game.form() == null);
        assertEquals(16, (byte) Game.get(GameState.class, "mapWidth"));
        assertEquals(1, GameState.phase);
        // The music player is created after play begins, so it is awaited rather than read.
        Game.await("the level's music", () -> Game.get(Display.class, "player") != null);
        assertEquals("Menu", Game.softKey(0));
        assertEquals("Orders", Game.softKey(1));
    }
}
