/*
 * Runs the pause menu on mission 1 as one long test, because its last step, Exit, ends the MIDlet.
 * The left soft key pauses. Each screen opened from the menu is left with the right soft key, so
 * pause and visit both wait for screen 5 showing "Continue" first. Restart and quit are confirmed
 * with the left soft key. Quit lands on the main menu, so a new briefing and play come before exit
 * is tried.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 23: the pause menu during play and each of its entries, ending with its exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startMission("Easy", 1);
    }

    private static void pause() throws Exception {
        Game.press(Game.LEFT_SOFT);
        Game.await("the pause menu", () -> Game.screen() == 5 && "Continue".equals(Game.item(0)));
    }

    /** Opens a pause menu entry's screen, checks its header and goes back to the pause menu. */
    private static void visit(String entry, String header) throws Exception {
        Game.choose(entry);
        // The screens opened from the pause menu are told apart by their header text, not by
        // screen number.
        Game.await(header, () -> header.equals(Game.header()));
        Game.press(Game.RIGHT_SOFT);
        Game.await("the pause menu", () -> Game.screen() == 5 && "Continue".equals(Game.item(0)));
    }

    @Test
    public void job23PauseMenuResumesShowsItsScreensRestartsQuitsAndExits() throws Exception {
        pause();
        Game.choose("Continue");
        Game.await("play", () -> Game.form() == null && GameState.phase == 1);
        // Moving the leader off its start column lets the restart be seen by tileX returning to 2.
        Game.hold(Game.RIGHT, 1000);
        pause();
        visit("Objectives", "Objectives");
        visit("Options", "Options");
        visit("Help", "Help");
        Game.choose("Restart mission");
        Game.await("the restart question", () -> "Restart mission".equals(Game.header()));
        Game.press(Game.LEFT_SOFT);
        Game.await("play from the start", () -> Game.form() == null && Game.tileX() == 2);
        // Any messages up after the restart are dismissed before the next pause press.
        Game.dismissMessages();
        pause();
        Game.choose("Quit mission");
        Game.await("the quit question", () -> "Quit mission".equals(Game.header()));
        Game.press(Game.LEFT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
        // After quitting, the mission is started again through its briefing on easy, so exit is
        // tried from play.
        Game.toBriefing("Easy", 1);
        Game.play();
        pause();
        Game.choose("Exit");
        Game.await("the exit question", () -> Game.screen() == 31);
        Game.press(Game.LEFT_SOFT);
        Game.await("the end", () -> org.microemu.MIDletBridge.getMIDletContext(Display.midlet) == null);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Display.midlet));
        assertEquals(false, Game.get(Display.class, "running"));
    }
}
