import java.lang.reflect.Field;

import static org.junit.Assert.fail;

/**
 * Starts RMIDlet in a headless MicroEmulator inside this JVM, as a user's phone would, and drives
 * it with key presses on its lcdui Canvas. A JVM runs the MIDlet once, as a phone's VM does, so
 * each test class gets a JVM of its own.
 */
final class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    static void start() throws Exception {
        org.microemu.app.Headless.main(new String[] { "--rms", System.getProperty("rms", "memory"),
                "--appclassloader", "system", "--resizableDevice", "128", "160",
                "--propertiesjad", System.getProperty("manifest"), "RMIDlet" });
        await("the language list", () -> screen() == 19 || screen() == 6);
    }

    /** Presses and releases each key as a user would. */
    static void press(int... keyCodes) throws Exception {
        for (int key : keyCodes) {
            canvas().keyPressed(key);
            Thread.sleep(100);
            canvas().keyReleased(key);
            Thread.sleep(100);
        }
    }

    static void hold(int keyCode, int ms) throws Exception {
        canvas().keyPressed(keyCode);
        Thread.sleep(ms);
        canvas().keyReleased(keyCode);
    }

    private static Display lcduiCanvas;

    private static Display canvas() {
        if (lcduiCanvas == null) {
            lcduiCanvas = (Display) javax.microedition.lcdui.Display.getDisplay(Display.midlet).getCurrent();
        }
        return lcduiCanvas;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void await(String what, Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.holds()) {
                return;
            }
        }
        fail("timed out waiting for " + what + " (screen " + screen() + ")");
    }

    static Object get(Object owner, String name) throws Exception {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        Field field = c.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner instanceof Class ? null : owner);
    }

    /** The form on screen, or null during play. */
    static Form form() throws Exception {
        return Display.canvas == null ? null : (Form) get(Display.canvas, "currentScreen");
    }

    /** GameCanvas's id of the screen up (its form type), or -1 during play. */
    static int screen() throws Exception {
        return form() == null ? -1 : form().formType;
    }

    static String header() throws Exception {
        return form().caption.getText();
    }

    static String item(int i) throws Exception {
        return form().itemAt(i).getText();
    }

    static String softKey(int slot) throws Exception {
        return ((String[]) get(Display.class, "softLabels"))[slot];
    }

    /** From the first start: picks the language, answers both prompts and waits for the main menu. */
    static void toMainMenu(boolean sound, boolean vibration) throws Exception {
        if (screen() == 19) {
            press(FIRE);
            await("the sound prompt", () -> screen() == 6);
        }
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        await("the vibration prompt", () -> screen() == 7);
        press(vibration ? LEFT_SOFT : RIGHT_SOFT);
        await("the main menu", () -> screen() == 0);
    }

    /** Moves the focus to the item with this text and chooses it. */
    static void choose(String text) throws Exception {
        int target = 0;
        while (target < form().size() && !text.equals(item(target))) {
            target++;
        }
        if (target == form().size()) {
            fail("no item " + text);
        }
        while (form().selectedIndex != target) {
            press(form().selectedIndex < target ? DOWN : UP);
        }
        press(FIRE);
    }

    /** From the main menu without a save: new game at this difficulty, then the level's briefing. */
    static void toBriefing(String difficulty, int level) throws Exception {
        choose("New game");
        await("the difficulty list", () -> screen() == 42);
        choose(difficulty);
        await("the level list", () -> screen() == 1);
        for (int i = 0; i < level; i++) {
            press(DOWN);
        }
        press(FIRE);
        await("the briefing", () -> screen() == 2);
    }

    /** Starts the game without sound or vibration and plays this level at this difficulty. */
    static void startMission(String difficulty, int level) throws Exception {
        start();
        toMainMenu(false, false);
        toBriefing(difficulty, level);
        play();
    }

    /** From the briefing: starts the level and dismisses the messages its start shows. */
    static void play() throws Exception {
        press(LEFT_SOFT);
        await("play", () -> (int) get(Display.canvas, "state") == 4 && GameState.phase == 1);
        Thread.sleep(500);
        dismissMessages();
    }

    static void dismissMessages() throws Exception {
        while (screen() == 4) {
            String message = GameCanvas.pendingLabels[0];
            press(LEFT_SOFT);
            await("the next message", () -> GameCanvas.pendingLabels[0] != message);
        }
    }

    static int tileX() throws Exception {
        return ((byte[]) get(GameState.class, "unitTileX"))[0];
    }

    static int tileY() throws Exception {
        return ((byte[]) get(GameState.class, "unitTileY"))[0];
    }

    /** One short step of the squad leader along the shortest walkable way to (x, y). */
    private static void step(int x, int y) throws Exception {
        java.lang.reflect.Method walkable = GameState.class.getDeclaredMethod("isWalkable", int.class, int.class, boolean.class);
        walkable.setAccessible(true);
        int w = (byte) get(GameState.class, "mapWidth"), h = (byte) get(GameState.class, "mapHeight");
        int[] from = new int[w * h];
        java.util.Arrays.fill(from, -1);
        java.util.ArrayDeque<Integer> queue = new java.util.ArrayDeque<Integer>();
        int start = tileY() * w + tileX(), goal = y * w + x;
        from[goal] = goal;
        queue.add(goal);
        while (!queue.isEmpty() && from[start] < 0) {
            int cell = queue.poll();
            int[] next = { cell - w, cell + w, cell % w > 0 ? cell - 1 : -1, cell % w < w - 1 ? cell + 1 : -1 };
            for (int n : next) {
                if (n >= 0 && n < w * h && from[n] < 0
                        && (n == start || (boolean) walkable.invoke(null, n % w, n / w, false))) {
                    from[n] = cell;
                    queue.add(n);
                }
            }
        }
        int toward = from[start] < 0 ? goal : from[start];
        hold(toward < start - 1 ? UP : toward > start + 1 ? DOWN : toward < start ? LEFT : RIGHT, 60);
    }

    /** Steers the squad leader with the direction keys until it stands on (x, y) or a form opens. */
    static void walkTo(int x, int y) throws Exception {
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end;) {
            if (tileX() == x && tileY() == y || form() != null) {
                return;
            }
            step(x, y);
        }
        fail("the squad did not reach " + x + "," + y + " from " + tileX() + "," + tileY() + " in phase " + GameState.phase
                + ", entries at " + java.util.Arrays.toString((byte[]) get(GameState.class, "cellX"))
                + java.util.Arrays.toString((byte[]) get(GameState.class, "cellY")));
    }

    /** Walks to (x, y), answering the messages met on the way with their left button. */
    static void reach(int x, int y) throws Exception {
        for (walkTo(x, y); tileX() != x || tileY() != y; walkTo(x, y)) {
            if (screen() != 4) {
                fail("screen " + screen() + " stopped the walk to " + x + "," + y);
            }
            dismissMessages();
        }
    }

    /** Plays a mission from its start to the result screen: takes the prisoner, then the building. */
    static void winMission() throws Exception {
        reach(2, 2);
        reach(10, 2);
        reach(11, 2);
        await("the prisoner", () -> GameState.actionCounts[3] > 0);
        for (long end = System.currentTimeMillis() + 30000; screen() != 53; Thread.sleep(50)) {
            if (System.currentTimeMillis() > end) {
                fail("no result screen");
            }
            walkTo(12, 2);
            dismissMessages();
        }
    }

    /** Walks up to entry i from its left until the leader has it as the target. */
    static void approach(int i) throws Exception {
        for (long end = System.currentTimeMillis() + 30000;
                ((short[]) get(GameState.class, "groupTargets"))[0] != i; ) {
            if (System.currentTimeMillis() > end) {
                fail("entry " + i + " is out of reach");
            }
            dismissMessages();
            int x = ((byte[]) get(GameState.class, "cellX"))[i] - 1, y = ((byte[]) get(GameState.class, "cellY"))[i];
            if (tileX() != x || tileY() != y) {
                step(x, y);
            } else {
                hold(RIGHT, 60);
            }
        }
    }

    /** Attacks entry i until it falls, closing on it again whenever it gets away. */
    static void fight(int i) throws Exception {
        int[] health = (int[]) get(GameState.class, "entryHealth");
        for (long end = System.currentTimeMillis() + 40000; health[i] > 0; Thread.sleep(100)) {
            if (System.currentTimeMillis() > end) {
                fail("entry " + i + " still stands");
            }
            approach(i);
            if (!((boolean[]) get(GameState.class, "attackReady"))[0]) {
                press(FIRE);
            }
        }
    }
}
