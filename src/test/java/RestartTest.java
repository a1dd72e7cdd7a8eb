import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Jobs 9 and 1: what one run stores survives a restart. Each run is a JVM of its own, as on a
 * phone, and both keep their record stores in the same folder.
 */
public class RestartTest {
    @Test
    public void job09ProgressAndLanguageSurviveARestart() throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        run(home, FirstRun.class);
        run(home, SecondRun.class);
    }

    private static void run(File home, Class<?> test) throws Exception {
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
                "-Djava.awt.headless=true", "-Drms=file", "-Dmanifest=" + System.getProperty("manifest"),
                "-cp", System.getProperty("java.class.path"), "org.junit.runner.JUnitCore", test.getName())
                .inheritIO().start();
        assertEquals(test.getSimpleName() + " passes", 0, p.waitFor());
    }

    /** Wins mission 1, then sets the difficulty to hard. */
    public static class FirstRun {
        @Test
        public void winAndChangeTheDifficulty() throws Exception {
            Game.startMission("Easy", 1);
            Game.winMission();
            Game.press(Game.LEFT_SOFT);
            Game.await("the level list", () -> Game.screen() == 1);
            Game.press(Game.RIGHT_SOFT);
            Game.await("the main menu", () -> Game.screen() == 0);
            Game.choose("Options");
            Game.await("the options", () -> Game.screen() == 27);
            Game.choose("Difficulty");
            Game.await("the difficulty list", () -> Game.screen() == 42);
            Game.choose("Hard");
            Game.await("the options", () -> Game.screen() == 27);
        }
    }

    /** Starts without the language list and finds the first run's progress. */
    public static class SecondRun {
        @Test
        public void progressIsBack() throws Exception {
            Game.start();
            assertEquals("the language list is skipped", 6, Game.screen());
            Game.toMainMenu(false, false);
            assertEquals("Continue", Game.item(0));
            assertEquals(3, GameCanvas.progress);
            assertEquals(2, GameState.difficulty);
            assertEquals(1, GameState.speedLevel);
            assertArrayEquals(new byte[] { 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0 }, GameState.levelRanks);
            assertTrue("the first run scored at least the 60 its win and captures give", GameState.hiScores[0] >= 60);
        }
    }
}
