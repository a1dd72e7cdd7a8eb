import org.junit.Test;

import static org.junit.Assert.assertEquals;

/** Job 26: the training level ends at its exit zone and returns to the level list. */
public class TrainingTest {
    @Test
    public void job26TrainingEndsAtTheExit() throws Exception {
        Game.startMission("Easy", 0);
        Game.walkTo(7, 2);
        Game.await("the exit", () -> Game.screen() == 4);
        assertEquals("You reached the exit.", Game.item(0));
        Game.dismissMessages();
        Game.await("the level list", () -> Game.screen() == 1);
        assertEquals(2, GameCanvas.progress);
    }
}
