/*
 * Drives the main menu of one running game through a series of tests: focus movement and each
 * entry's screen, the options toggles and language list, the help and about texts, the key
 * sequence that unlocks every level, the high-score list, and last the exit. The letter prefixes
 * with NAME_ASCENDING keep exit last, because it ends the MIDlet and no later test could run. Each
 * test starts on and returns to the main menu, screen 0, which the next one relies on.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 3, 4, 5, 10, 28 and, last, 6: the main menu and the screens it opens. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        // Runs once for the class, so every test shares this one game and its state.
        Game.start();
        Game.toMainMenu(false, false);
    }

    @Test
    public void aJob03MainMenuMovesTheFocusAndOpensEachEntry() throws Exception {
        // Parallel arrays of each entry's label and the screen it opens. "More games" has -1 and
        // is never chosen here, because choosing it ends the MIDlet (MoreGamesTest).
        String[] entries = { "New game", "More games", "High scores", "Options", "Help", "About", "Exit" };
        int[] screens = { 42, -1, 14, 27, 30, 29, 31 };
        // UP on the first entry must not wrap round to the last one.
        Game.press(Game.UP);
        assertEquals("the focus stops at the top", 0, Game.form().selectedIndex);
        // From index 0, two DOWN presses land on 2, one entry per press.
        Game.press(Game.DOWN, Game.DOWN);
        assertEquals(2, Game.form().selectedIndex);
        for (int i = 0; i < entries.length; i++) {
            assertEquals(entries[i], Game.item(i));
            if (screens[i] > 0) {
                Game.choose(entries[i]);
                // Copied into a local so the lambda captures a fixed value; the loop index i is
                // not effectively final.
                int screen = screens[i];
                Game.await("screen " + screen, () -> Game.screen() == screen);
                // Every opened screen is closed with the right soft key, and the main menu must be
                // back before the next entry is chosen.
                Game.press(Game.RIGHT_SOFT);
                Game.await("the main menu", () -> Game.screen() == 0);
            }
        }
    }

    @Test
    public void bJob04OptionsToggleSoundAndVibrationAndChangeTheLanguage() throws Exception {
        Game.choose("Options");
        Game.await("the options", () -> Game.screen() == 27);
        // Sound starts off, so one FIRE on the first item turns it on. Both the item's label and
        // Display's own flag are checked.
        assertEquals("Sound: off", Game.item(0));
        Game.press(Game.FIRE);
        Game.await("sound on", () -> "Sound: on".equals(Game.item(0)));
        assertTrue(Display.isSoundOn());
        Game.press(Game.DOWN, Game.FIRE);
        Game.await("vibration on", () -> "Vibration: on".equals(Game.item(1)));
        assertTrue(Display.isVibrateOn());
        // The third item opens the language list, screen 20, rather than toggling anything. FIRE
        // there takes the focused first language and returns to the options, storing index 0 in
        // the "swlang" store.
        Game.press(Game.DOWN, Game.FIRE);
        Game.await("the language list", () -> Game.screen() == 20);
        assertEquals("Language", Game.header());
        Game.press(Game.FIRE);
        Game.await("the options again", () -> Game.screen() == 27);
        assertEquals(0, Display.loadStore("swlang")[0]);
        assertEquals("Difficulty is offered only over a save", 3, Game.form().size());
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
    }

    @Test
    public void cJob05HelpAndAboutShowTheirTexts() throws Exception {
        Game.choose("Help");
        Game.await("help", () -> Game.screen() == 30);
        // Only the start of the help text is compared, so the rest of it can change without
        // breaking the test.
        assertTrue(Game.item(0).startsWith("The right soft key opens the orders menu.\nMove with"));
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
        Game.choose("About");
        Game.await("about", () -> Game.screen() == 29);
        assertEquals("Version 1.0.0", Game.item(0));
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
    }

    @Test
    public void dJob10CheatCodeUnlocksEveryLevel() throws Exception {
        // The sequence is entered on the main menu and changes no screen. It shows only in state:
        // progress reaches levelCount and speedLevel becomes 6. LastLevelTest enters the same
        // presses to reach mission 10.
        Game.press(Game.DOWN, Game.LEFT, Game.DOWN, '3', '7', '9', Game.UP, Game.DOWN);
        assertEquals(GameCanvas.levelCount, GameCanvas.progress);
        assertEquals(6, GameState.speedLevel);
        Game.choose("New game");
        Game.await("the difficulty list", () -> Game.screen() == 42);
        // FIRE takes the focused first difficulty, which leads straight to the level list.
        Game.press(Game.FIRE);
        Game.await("the level list", () -> Game.screen() == 1);
        for (int i = 0; i < GameCanvas.levelCount; i++) {
            assertTrue(Game.form().itemAt(i).enabled);
        }
        // Backing out takes two right soft presses: the level list goes back to the difficulty
        // list, and that goes back to the main menu.
        Game.press(Game.RIGHT_SOFT);
        Game.await("the difficulty list", () -> Game.screen() == 42);
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
    }

    @Test
    public void eJob28HighScoresListTheMissions() throws Exception {
        Game.choose("High scores");
        Game.await("the high scores", () -> Game.screen() == 14);
        assertEquals("High scores", Game.header());
        // The list has one row fewer than levelCount. Rows 0 and 9 read missions 1 and 10, so row
        // i is mission i + 1, and every score is still 0 in this game.
        assertEquals(GameCanvas.levelCount - 1, Game.form().size());
        assertEquals("Mission 1 best: 0", Game.item(0));
        assertEquals("Mission 10 best: 0", Game.item(9));
        Game.press(Game.RIGHT_SOFT);
        Game.await("the main menu", () -> Game.screen() == 0);
    }

    @Test
    public void fJob06ExitAsksThenEndsTheMidlet() throws Exception {
        Game.choose("Exit");
        Game.await("the exit question", () -> Game.screen() == 31);
        assertEquals("Are you sure?", Game.item(0));
        // LEFT_SOFT answers yes to the question. The test then waits until the emulator no longer
        // holds a context for the MIDlet, and checks that the game's own running flag is false.
        Game.press(Game.LEFT_SOFT);
        Game.await("the end", () -> org.microemu.MIDletBridge.getMIDletContext(Display.midlet) == null);
        assertFalse((Boolean) Game.get(Display.class, "running"));
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Display.midlet));
    }
}
