import org.junit.Test;

import static org.junit.Assert.assertEquals;

/**
 * Job 27: winning the last level, where every guard and prisoner must be dealt with first, leads to
 * the high scores.
 */
public class LastLevelTest {
    @Test
    public void job27WinningTheLastLevelShowsTheHighScores() throws Exception {
        Game.start();
        Game.toMainMenu(false, false);
        Game.press(Game.DOWN, Game.LEFT, Game.DOWN, '3', '7', '9', Game.UP, Game.DOWN);
        Game.toBriefing("Easy", 10);
        Game.play();
        Game.fight(0);
        Game.reach(10, 6); // says yes to the question about the house, which ends its guard
        // Fire at a guard that fled arms one strike for whatever the leader faces next, the prisoner
        // or the building beside it too, so the prisoner is taken first and a fled guard the same way.
        Game.reach(11, 2);
        Game.await("the prisoner", () -> GameState.actionCounts[3] == 1);
        byte[] state = (byte[]) Game.get(GameState.class, "unitState");
        if (state[2] == 2) {
            Game.reach(((byte[]) Game.get(GameState.class, "cellX"))[2], ((byte[]) Game.get(GameState.class, "cellY"))[2]);
            Game.await("the guard that fled", () -> state[2] == 3);
        } else if (((int[]) Game.get(GameState.class, "entryHealth"))[2] > 0) {
            Game.fight(2);
        }
        Game.winMission();
        assertEquals(GameCanvas.score, GameState.hiScores[9]);
        Game.press(Game.LEFT_SOFT);
        Game.await("the high scores", () -> Game.screen() == 14);
        assertEquals("Mission 10 best: " + GameCanvas.score, Game.item(9));
    }
}
