/*
 * Simulates the platform pausing and then resuming the MIDlet, calling pauseApp and startApp
 * through the emulator's MIDlet access. The a and b names make the menu case run first, and it
 * ends on the main menu, where the play case starts mission 1 on easy. In the menus, the resume
 * shows a Continue screen, 24, that leads back to the screen that was up. In play, it opens the
 * pause menu instead.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Job 8: the platform pauses the MIDlet and starts it again, in the menus and then in play. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ResumeTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.toMainMenu(false, false);
    }

    private static void interrupt() throws Exception {
        // pauseApp and startApp are called back to back on the test thread, with no wait between
        // them.
        org.microemu.MIDletBridge.getMIDletAccess(Display.midlet).pauseApp();
        org.microemu.MIDletBridge.getMIDletAccess(Display.midlet).startApp();
    }

    @Test
    public void job08aInMenusContinueReturnsToTheScreenThatWasUp() throws Exception {
        Game.choose("Options");
        Game.await("the options", () -> Game.screen() == 27);
        // The options, 27, are up when the interruption comes, so continuing must return there and
        // not to the main menu.
        interrupt();
        Game.await("the continue screen", () -> Game.screen() == 24);
        assertEquals("Continue", Game.header());
        Game.press(Game.LEFT_SOFT);
        Game.await("the options again", () -> Game.screen() == 27);
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
    }

    @Test
    public void job08bInPlayThePauseMenuOpens() throws Exception {
        Game.toBriefing("Easy", 1);
        Game.play();
        interrupt();
        Game.await("the pause menu", () -> Game.screen() == 5);
        assertEquals("Continue", Game.item(0));
        // FIRE takes the pause menu's first entry, Continue, and play resumes with no form up.
        Game.press(Game.FIRE);
        Game.await("play", () -> Game.form() == null);
    }
}
