/*
 * Plays mission 1 at Easy with Game's key-driven helpers, then checks the result screen, the
 * upgrade levels and the saved record. Both tests share the one MIDlet in this JVM and its static
 * GameCanvas and GameState fields. The name-ascending order runs the "a" test first, and the "b"
 * test relies on the level list and the save that it leaves.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 24 and then 12: winning mission 1 shows its messages in turn, hands out its credits and saves,
 * then a new game erases the save.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startMission("Easy", 1);
    }

    @Test
    public void aJob24WinShowsTheResultHandsOutTheCreditsAndUnlocksTheNextLevel() throws Exception {
        Game.reach(2, 2);
        Game.reach(10, 2);
        Game.reach(11, 2);
        // Waits for exactly 1, so a second count would end in a timeout rather than pass.
        Game.await("the prisoner", () -> GameState.actionCounts[3] == 1);
        // walkTo returns as soon as a form opens, so the first message may stop the walk short of
        // (12, 2).
        Game.walkTo(12, 2);
        Game.await("the first message", () -> Game.screen() == 4);
        assertEquals("Building secured.", Game.item(0));
        Game.press(Game.LEFT_SOFT);
        Game.await("the second message", () -> "Mission accomplished!".equals(Game.item(0)));
        Game.press(Game.LEFT_SOFT);
        Game.await("the result", () -> Game.screen() == 53);
        assertEquals("Mission complete", Game.header());
        int credits = GameCanvas.credits;
        assertTrue("the win and the captures are worth credits", credits >= 1);
        assertEquals("Score\n" + GameCanvas.score + "\n \nCredits\n" + credits, Game.item(0));
        Game.press(Game.LEFT_SOFT);
        Game.await("the level list", () -> Game.screen() == 1);
        // Each credit must have become one upgrade level. For 2 credits, speed 1 plus damage 1
        // makes 2.
        int upgrades = GameState.speedLevel + GameState.reviveLevel;
        for (int i = 0; i < 3; i++) {
            upgrades += GameState.damageLevels[i] + GameState.healthLevels[i];
        }
        assertEquals(credits, upgrades);
        assertEquals(credits, GameState.ringIndex);
        assertEquals(3, GameCanvas.progress);
        assertTrue("Mission 2 is open", Game.form().itemAt(2).enabled);
        // In the save record, byte 0 holds the progress, byte 2 the speed level and byte 11 the
        // credits.
        byte[] save = Display.loadStore("swat");
        assertEquals(3, save[0]);
        assertEquals(GameState.speedLevel, save[2]);
        assertEquals(credits, save[10 + 1]);
    }

    @Test
    public void bJob12NewGameOverASaveAsksThenErasesIt() throws Exception {
        // The right soft key goes back from the level list. The save from the "a" test is what
        // puts Continue first.
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
        assertEquals("Continue", Game.item(0));
        Game.choose("New game");
        Game.await("the question", () -> Game.screen() == 28);
        Game.press(Game.LEFT_SOFT);
        Game.await("the difficulty list", () -> Game.screen() == 42);
        // Confirming drops the progress from 3 to 2, resets the upgrades and rewrites both stores.
        assertEquals(2, GameCanvas.progress);
        assertEquals(0, GameState.speedLevel);
        assertEquals(2, Display.loadStore("swat")[0]);
        assertEquals(0, Display.loadStore("hisc")[0]);
    }
}
