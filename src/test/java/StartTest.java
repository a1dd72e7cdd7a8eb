/*
 * Walks a first start from the language list through the sound and vibration prompts to the main
 * menu, checking screen ids, labels and the stored settings. Screens 19, 6, 7 and 0 are the
 * language list, sound prompt, vibration prompt and main menu. The second test relies on the first
 * leaving the sound prompt open, so name order matters.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 1 and 2: the first start, from the splash through the language list and both prompts. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
    }

    @Test
    public void job1LanguageListIsKeptInSwlang() throws Exception {
        assertEquals(19, Game.screen());
        assertEquals("English", Game.item(0));
        assertEquals("OK", Game.softKey(0));
        // No swlang record exists before the first choice; confirming the first entry stores its
        // index 0.
        assertEquals(null, Display.loadStore("swlang"));
        Game.press(Game.LEFT_SOFT);
        Game.await("the sound prompt", () -> Game.screen() == 6);
        assertEquals(0, Display.loadStore("swlang")[0]);
    }

    @Test
    public void job2SoundAndVibrationPromptsLeadToTheMainMenu() throws Exception {
        assertEquals("Sound", Game.header());
        assertEquals("Yes", Game.softKey(0));
        assertEquals("No", Game.softKey(1));
        // Fire must leave the sound prompt open; only a soft key answers it.
        Game.press(Game.FIRE);
        assertEquals("fire answers neither prompt", 6, Game.screen());
        Game.press(Game.LEFT_SOFT);
        Game.await("the vibration prompt", () -> Game.screen() == 7);
        assertTrue(Display.isSoundOn());
        // The right soft key answers No, so vibration must end up off.
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
        assertFalse(Display.isVibrateOn());
        assertEquals("Main menu", Game.header());
        assertEquals("New game", Game.item(0));
    }
}
