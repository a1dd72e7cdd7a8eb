import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** Job 7: the main menu's "More games" entry, switched on by /gmg, requests its URL and closes. */
public class MoreGamesTest {
    @Test
    public void job07MoreGamesOpensTheUrlThenCloses() throws Exception {
        List<String> requests = new ArrayList<String>();
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> requests.add(text));
        Game.start();
        Game.toMainMenu(false, false);
        Game.choose("More games");
        Game.await("the end", () -> org.microemu.MIDletBridge.getMIDletContext(Display.midlet) == null);
        assertNull(org.microemu.MIDletBridge.getMIDletContext(Display.midlet));
        // The request is awaited on its own rather than read at once, so it may arrive after the
        // context is gone.
        Game.await("the request", () -> !requests.isEmpty());
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/", requests.get(0));
    }
}
