/*
 * Drives the game's screens and flow around one reused form. At startup it loads an optional promo
 * config and a language, shows splash images in turn, asks about sound and vibration, then opens
 * the main menu. Menu actions arrive in onMenuAction, which either rebuilds rootScreen through
 * openScreen or hands an id to Display.show; the matching case in dispatchCommand then runs a
 * multi-phase step, such as loading a level through runLoadSequence. The state field (1 initial, 2
 * splash, 3 menus, 4 play) and currentScreen decide where keys, polling and painting go: an open
 * form receives them, while in play with no form they reach GameState. Progress, difficulty and
 * energy values live in static fields and are written to record stores by saveProgress and read
 * back by loadSave, and sprite images are assembled at load time as indexed-colour PNG bytes with
 * computed CRC and Adler checksums.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas {
    /**
     * Music for play is picked by selectedLevel modulo the array length: level 4 gives index 1, so
     * id 17.
     */
    public static final int[] levelMusicIds = {
            16, 17, 18
    };
    /**
     * Form that receives keys, polling and paint. It is null in play and while showMainMenu's menu
     * is up; whenever it is set, it is rootScreen.
     */
    private Form currentScreen = null;
    /**
     * One form reused for every screen. openScreen clears and rebuilds it, so its formType records
     * the last screen built, which onSystemKey relies on.
     */
    private Form rootScreen = new Form();
    /**
     * 1 before startup, 2 while splash images show, 3 in menus, 4 in play; update, onKeyPressed,
     * pollInput and onSystemKey branch on it.
     */
    private int state = 1;
    /**
     * Set by loadConfig. When true, the main menu gains an item whose action 55 opens platformUrl
     * through platformRequest and then closes the app.
     */
    private static boolean promoEnabled = false;
    private static String platformUrl = null;

    /**
     * Number of cheatCode keys matched so far. It is reset to 0 on a wrong key or after a full
     * match.
     */
    private byte cheatIndex;
    // Key sequence that unlocks every level on the main menu.
    private static final byte[] cheatCode = { 2, 3, 2, 13, 17, 19, 1, 2 };

    /**
     * Byte 0 decides promoEnabled, bytes 1 and 2 are skipped, and bytes 3 onward, one char per
     * byte, form the trimmed URL. A missing resource returns with both fields unchanged, and any
     * exception is swallowed, keeping whatever was assigned before it.
     */
    private static void loadConfig() {
        try {
            InputStream resourceStream;
            if ((resourceStream = Display.midlet.getClass().getResourceAsStream("/gmg")) == null) {
                return;
            }
            DataInputStream in;
            // The buffer is sized by available(), so the whole resource is expected to arrive in
            // the single read call.
            byte[] data = new byte[(in = new DataInputStream(resourceStream)).available()];
            in.read(data, 0, data.length);
            in.close();
            // Only a lower-case t enables the promo item. Any other first byte leaves it off, and
            // an empty file throws here and is caught, leaving promoEnabled at its initial false.
            promoEnabled = String.valueOf((char) data[0]).equals("t");
            StringBuffer buffer = new StringBuffer(data.length - 2);
            for (int i = 3; i < data.length; i++) {
                buffer.append((char) data[i]);
            }
            platformUrl = buffer.toString().trim();
            // An enabled promo whose URL is blank or the literal text null is switched off and
            // given an empty URL.
            if (promoEnabled && (platformUrl == null || platformUrl.trim().equals("") || platformUrl.toLowerCase().equals("null"))) {
                platformUrl = "";
                promoEnabled = false;
            }
        } catch (Exception e1) {}
    }

    // Reads the first palette entry (PLTE chunk) of the current splash image as an RGB colour.
    private int readSplashColor() {
        // color accumulates one byte at a time, so an exception after one or two palette bytes
        // returns a partial value, and a failure before the palette returns 0.
        int color = 0;
        try {
            int previousLength = 0;
            // Only called while splashIndex is 0, so this reopens the image loadSplash loaded,
            // once for every frame it is on screen.
            String path = new StringBuffer().append(imageBasePath).append(String.valueOf(splashIndex)).append(".png").toString();
            DataInputStream stream;
            (stream = new DataInputStream(Display.midlet.getClass().getResourceAsStream(path))).skip(8L);
            // Walks the chunks after the 8-byte signature. Each pass skips the previous chunk's
            // data plus its 4-byte CRC and reads the next length, then the update step reads the
            // type. previousLength starts at 0, so the first pass skips nothing. When the type
            // matches, the stream sits at the first palette byte.
            for (int chunkType = 0; chunkType != 1347179589; chunkType = stream.readInt()) {
                stream.skip(previousLength);
                previousLength = stream.readInt() + 4;
            }
            // Red, green and blue are packed high to low: bytes 10, 20, 30 give (10 << 16) + (20
            // << 8) + 30 = 660510.
            for (int k = 0; k < 3; k++) {
                color = (color << 8) + stream.readUnsignedByte();
            }
            stream.close();
        } catch (Exception e1) {}
        return color;
    }

    /**
     * Resets rootScreen to a baseline, then adds header, buttons (slot 0 or 1, label, then numbers
     * matching onMenuAction cases) and items for screenId. formType starts as screenId and is
     * overridden for some screens: 23 gives 0, 25 gives 1, 26 gives 2, 39 gives 4, the pause
     * screens 32, 33, 34, 36 and 38 give 5, 21 gives 6 and 22 gives 7. onSystemKey maps 0 to 2
     * back to screen ids, checkCheatKey works only at 0, and onDrawItem treats 4 and 5 apart. Ids
     * without a case, such as 40, leave the reset form empty.
     */
    private void openScreen(int screenId) {
        // Every call starts from the same baseline, so no header, button, caption or item of the
        // previous screen survives.
        rootScreen.clear();
        rootScreen.removeButton(0);
        rootScreen.removeButton(1);
        rootScreen.caption = null;
        rootScreen.helpText = null;
        rootScreen.formType = screenId;
        rootScreen.wrapping = false;
        rootScreen.setSlotAttribute(9, -1);
        rootScreen.setAttribute(12, -2);
        switch (screenId) {
            case 19:
            case 20: {
                // Screen 19 is the first-run picker and guesses from the device locale; screen 20,
                // opened from options, starts at Display.defaultLocale().
                int defaultLocale = Display.defaultLocale();
                String[][] locales = Display.locales();
                if (screenId == 19) {
                    String property;
                    // The locale is cut to two letters (en-GB becomes en) and compared with each
                    // entry's column 1. The loop does not stop at a match, so the last match wins;
                    // with no match defaultLocale keeps Display.defaultLocale().
                    if ((property = System.getProperty("microedition.locale")) != null) {
                        if (property.length() > 2) {
                            property = property.substring(0, 2);
                        }
                        for (int i = 0; i < locales.length; i++) {
                            if (locales[i][1].startsWith(property)) {
                                defaultLocale = i;
                            }
                        }
                    } else {
                        // With no system locale the first listed language is focused.
                        defaultLocale = 0;
                    }
                    rootScreen.addHeader(" ", -1, 1);
                } else {
                    rootScreen.addHeader(locales[defaultLocale][3], -1, 1);
                }
                // Column 2 of the focused locale labels the confirm button. Only screen 20 gets a
                // back button, to options screen 27.
                rootScreen.addButton(0, locales[defaultLocale][2], 0, -2, true);
                if (screenId == 20) {
                    rootScreen.addButton(1, Display.text(73), 0, 27, true);
                }
                for (int i = 0; i < locales.length; i++) {
                    // One item per language, labelled from column 0. On screen 19 each also gets
                    // its own column 2 text as title.
                    FormItem localeItem = new FormItem(locales[i][0], -1, rootScreen, 2);
                    if (screenId == 19) {
                        localeItem.title = locales[i][2];
                    }
                    rootScreen.addItem(localeItem);
                }
                // Focus index equals locale index because items are added in locale order; command
                // 2 later reads currentScreen.selectedIndex as the language number.
                rootScreen.setFocusIndex(defaultLocale);
                break;
            }
            case 21: {
                // Sound question. formType 6 exempts it from onSystemKey's interruption handling.
                // Its answers 3 and 4 go through Display.show to dispatchCommand's sound case.
                rootScreen.formType = 6;
                rootScreen.addHeader(Display.text(15), -1, 1);
                rootScreen.addButton(0, Display.text(101), 0, 3, false);
                rootScreen.addButton(1, Display.text(102), 0, 4, false);
                rootScreen.addItem(new FormItem(Display.text(17), -1, rootScreen, -1));
                break;
            }
            case 22: {
                // Vibration question, formType 7. Answers 5 and 6 reach the tail of
                // dispatchCommand, which sets vibration and opens the main menu.
                rootScreen.formType = 7;
                rootScreen.addHeader(Display.text(16), -1, 1);
                rootScreen.addButton(0, Display.text(101), 0, 5, false);
                rootScreen.addButton(1, Display.text(102), 0, 6, false);
                rootScreen.addItem(new FormItem(Display.text(18), -1, rootScreen, -1));
                break;
            }
            case 24: {
                // Shown after an interruption. Its one button, action 12, clears gamePaused and
                // resumes either play (command 57) or the remembered menu screen (command 60).
                rootScreen.addHeader(Display.text(83), -1, 1);
                rootScreen.addButton(0, Display.text(100), 0, 12, true);
                break;
            }
            case 42: {
                rootScreen.addHeader(Display.text(25), -1, 1);
                // Difficulty choice. With a save, picking leads to 58 (store, save, back to
                // options); without one it leads to 46 (store, then level select). All three items
                // carry the same action and are told apart by selectedIndex, 0 to 2.
                rootScreen.addButton(0, Display.text(72), 0, hasSave ? 58 : 46, true);
                rootScreen.addButton(1, Display.text(73), 0, hasSave ? 27 : 23, true);
                rootScreen.addItem(new FormItem(Display.text(26), -1, rootScreen,
                        hasSave ? 58 : 46));
                rootScreen.addItem(new FormItem(Display.text(27), -1, rootScreen,
                        hasSave ? 58 : 46));
                rootScreen.addItem(new FormItem(Display.text(28), -1, rootScreen,
                        hasSave ? 58 : 46));
                // Only an existing save has a chosen difficulty worth focusing.
                if (hasSave) {
                    rootScreen.setFocusIndex(GameState.difficulty);
                }
                break;
            }
            case 14:
            case 15: {
                // Screen 14 puts a text 73 button in slot 1 and 15 a text 100 button in slot 0;
                // both return to the main menu 23.
                rootScreen.addHeader(Display.text(20), -1, 1);
                if (screenId == 14) {
                    rootScreen.addButton(1, Display.text(73), 0, 23, true);
                } else {
                    rootScreen.addButton(0, Display.text(100), 0, 23, true);
                }
                // Lists levelCount - 1 scores, one per entry of hiScores, with labels taken from
                // levelNameIds shifted by one.
                for (int i = 0; i < levelCount - 1; i++) {
                    rootScreen.addItem(new FormItem(new StringBuffer()
                            .append(
                                    Display.text(levelNameIds[i + 1]))
                            .append(
                                    Display.text(188)).append(
                                    ": ")
                            .append(
                                    Integer
                                            .toString(
                                                    GameState.hiScores[i]))
                            .toString(), -1, rootScreen, -1));
                }
                break;
            }
            case 53:
            case 54: {
                // roundUnscored picks header 13 and a button straight back to level select (25).
                // Otherwise header 12 and action 47, which spends GameState.points before leaving.
                rootScreen.addHeader(Display.text(
                        GameState.roundUnscored ? 13 : 12), -1, 1);
                rootScreen.addButton(0, Display.text(4), 0,
                        GameState.roundUnscored ? 25 : 47, true);
                // Body lines: text 97, the score, a blank line, text 98, then credits.
                String s = new StringBuffer().append("").append(
                        Display.text(97)).append("\n").append(
                        score).append(
                        "\n \n").append(
                        Display.text(98)).append("\n").append(
                        credits).toString();
                rootScreen.addItem(new FormItem(s, -1, rootScreen, -1));
                break;
            }
            case 26: {
                // Briefing before play; formType 2 lets an interruption return here. Start (11)
                // ends any session and begins a full load, and back (25) returns to level select.
                rootScreen.formType = 2;
                rootScreen.addHeader(Display.text(11), -1, 1);
                rootScreen.addButton(0, Display.text(4), 0, 11, true);
                rootScreen.addButton(1, Display.text(73), 0, 25, true);
                rootScreen.addItem(new FormItem(Display
                        .text(levelNameIds[selectedLevel]), -1, rootScreen, -1));
                rootScreen.itemAt(0).setAttribute(12, 10);
                rootScreen.addItem(new FormItem(Display
                        .text(levelBriefingIds[selectedLevel]), -1, rootScreen,
                        -1));
                break;
            }
            case 28: {
                // Confirms starting over: yes (16) wipes and saves progress, no returns to the
                // main menu.
                rootScreen.addHeader(Display.text(24), -1, 1);
                rootScreen.addButton(0, Display.text(101), 0, 16, false);
                rootScreen.addButton(1, Display.text(102), 0, 23, true);
                rootScreen.addItem(new FormItem(Display.text(22), -1, rootScreen, -1));
                break;
            }
            case 31: {
                // Exit confirmation: yes (13) closes the app. No returns to the pause menu when
                // gamePaused is set and to the main menu otherwise.
                rootScreen.addHeader(Display.text(74), -1, 1);
                rootScreen.addButton(0, Display.text(101), 0, 13, false);
                if (gamePaused) {
                    rootScreen.addButton(1, Display.text(102), 0, 32, true);
                } else {
                    rootScreen.addButton(1, Display.text(102), 0, 23, true);
                }
                rootScreen.addItem(new FormItem(Display.text(85), -1, rootScreen, -1));
                break;
            }
            case 32: {
                // Pause menu, formType 5: resume (12), briefing (33), options (34), help (30), the
                // confirmations 38 and 36, and exit (31).
                rootScreen.formType = 5;
                rootScreen.addHeader(null, -1, 1);
                rootScreen.addButton(0, Display.text(72), 0, -2, true);
                rootScreen.addItem(new FormItem(Display.text(83), -1,
                        rootScreen, 12));
                rootScreen.addItem(new FormItem(Display.text(84), -1,
                        rootScreen, 33));
                rootScreen.addItem(new FormItem(Display.text(75), -1,
                        rootScreen, 34));
                rootScreen.addItem(new FormItem(Display.text(76), -1,
                        rootScreen, 30));
                rootScreen.addItem(new FormItem(Display.text(77), -1,
                        rootScreen, 38));
                rootScreen.addItem(new FormItem(Display.text(78), -1,
                        rootScreen, 36));
                rootScreen.addItem(new FormItem(Display.text(74), -1,
                        rootScreen, 31));
                break;
            }
            case 38:
            case 36: {
                rootScreen.formType = 5;
                // Confirmations from the pause menu. On 38, yes is action 11, a fresh load of the
                // same level; on 36, yes is 7, which leaves the level through dispatchCommand. No
                // returns to the pause menu 32.
                rootScreen.addHeader(Display.text(screenId == 38 ? 77 : 78), -1, 1);
                rootScreen.addButton(0,
                        screenId == 38 ? Display.text(101)
                                : Display.text(101), 0,
                        screenId == 38 ? 11 : 7, false);
                rootScreen.addButton(1, Display.text(102), 0, 32, true);
                rootScreen.addItem(new FormItem(Display.text(85), -1, rootScreen, -1));
                break;
            }
            case 27: {
                // Menu options. The difficulty item appears only with a save, so later item
                // indices shift by one between the two cases. Sound (17) and vibration (59)
                // relabel their own item when toggled, and 20 opens the language list.
                rootScreen.addHeader(Display.text(75), -1, 1);
                rootScreen.addButton(0, Display.text(72), 0, -2, true);
                rootScreen.addButton(1, Display.text(73), 0, 23, true);
                if (hasSave) {
                    rootScreen.addItem(new FormItem(Display.text(25), -1,
                            rootScreen, 42));
                }
                rootScreen.addItem(new FormItem(
                        Display.text(Display.isSoundOn() ? 79
                                : 80), -1, rootScreen,
                        17));
                rootScreen.addItem(new FormItem(
                        Display
                                .text(Display.isVibrateOn() ? 81
                                        : 82), -1,
                        rootScreen, 59));
                rootScreen.addItem(new FormItem(Display.text(7), -1,
                        rootScreen, 20));
                break;
            }
            case 34: {
                // In-game options share the toggle actions 17 and 59 but return to the pause menu.
                rootScreen.formType = 5;
                rootScreen.addHeader(Display.text(75), -1, 1);
                rootScreen.addButton(0, Display.text(72), 0, -2, true);
                rootScreen.addButton(1, Display.text(73), 0, 32, true);
                rootScreen.addItem(new FormItem(Display.text(Display
                        .isSoundOn() ? 79 : 80), -1, rootScreen, 17));
                rootScreen
                        .addItem(new FormItem(Display
                                .text(Display.isVibrateOn() ? 81
                                        : 82), -1, rootScreen, 59));
                break;
            }
            case 29: {
                rootScreen.addHeader(Display.text(23), -1, 1);
                rootScreen.addButton(1, Display.text(73), 0, 23, true);
                // Display.format fills format 45 with the MIDlet-Version application property.
                rootScreen
                        .addItem(new FormItem(Display
                                .format(
                                        45,
                                        new String[] { Display.midlet
                                                .getAppProperty("MIDlet-Version") }),
                                -1, rootScreen, -1));
                break;
            }
            case 30: {
                rootScreen.addHeader(Display.text(76), -1, 1);
                // Help returns to the pause menu if opened while paused and to the main menu
                // otherwise.
                if (gamePaused) {
                    rootScreen.addButton(1, Display.text(73), 0, 32, true);
                } else {
                    rootScreen.addButton(1, Display.text(73), 0, 23, true);
                }
                // Format 86 receives eight strings. The first is itself format 119, filled with
                // text 187 when (Display.getFlags(1) & 13) equals 8 and with text 186 otherwise.
                rootScreen
                        .addItem(new FormItem(Display
                                .format(
                                        86,
                                        new String[] {
                                                Display
                                                        .format(
                                                                119,
                                                                new String[] { Display
                                                                        .text(((Display
                                                                                .getFlags(1) & 13) == 8) ? 187
                                                                                : 186) }),
                                                Display.text(130),
                                                Display.text(134),
                                                Display.text(141),
                                                Display.text(122),
                                                Display.text(117),
                                                Display.text(118),
                                                Display.text(120) }), -1,
                                rootScreen, -1));
                break;
            }
            case 23: {
                // Main menu, formType 0, the only form type on which checkCheatKey counts keys.
                rootScreen.formType = 0;
                rootScreen.addHeader(Display.text(8), -1, 1);
                rootScreen.addButton(0, Display.text(72), 0, -2, true);
                // With a save, continue (25, level select) comes before new game (28, a
                // confirmation). Without one, new game goes straight to difficulty 42.
                if (hasSave) {
                    rootScreen.addItem(new FormItem(Display.text(83), -1,
                            rootScreen, 25));
                    rootScreen.addItem(new FormItem(Display.text(21), -1,
                            rootScreen, 28));
                } else {
                    rootScreen.addItem(new FormItem(Display.text(21), -1,
                            rootScreen, 42));
                }
                // The promo item exists only while loadConfig has left promoEnabled on.
                if (promoEnabled) {
                    rootScreen.addItem(new FormItem(Display.text(9), -1,
                            rootScreen, 55));
                }
                rootScreen.addItem(new FormItem(Display.text(20), -1,
                        rootScreen, 14));
                rootScreen.addItem(new FormItem(Display.text(75), -1,
                        rootScreen, 27));
                rootScreen.addItem(
                        new FormItem(Display.text(76), -1, rootScreen, 30));
                rootScreen.addItem(new FormItem(Display.text(23), -1,
                        rootScreen, 29));
                rootScreen.addItem(new FormItem(Display.text(74), -1,
                        rootScreen, 31));
                break;
            }
            case 39: {
                // Pending-message screen, formType 4. Two buttons (43, 44) appear only in
                // encounter mode 2 when GameState.activeCommand is not 164; otherwise there is one
                // button, 43. Opening it resets timerValue, which pollInput advances and
                // onDrawItem shows as a bar.
                rootScreen.formType = 4;
                rootScreen.setAttribute(10, 102);
                rootScreen.setAttribute(4, 64);
                rootScreen.addHeader("", -1, 1);
                if (GameState.encounterMode == 2 && GameState.activeCommand != 164) {
                    rootScreen.addButton(0, Display.text(101), 0, 43, true);
                    rootScreen.addButton(1, Display.text(102), 0, 44, true);
                } else {
                    rootScreen.addButton(0, Display.text(100), 0, 43, true);
                }
                GameState.eventsEnabled = true;
                GameState.timerValue = 0;
                rootScreen.setAttribute(2, 0);
                // Only the head of the queue is shown; popPending reopens this screen for each
                // message behind it.
                rootScreen.addItem(new FormItem(pendingLabels[0],
                        pendingIcons[0], rootScreen, -1));
                // Content taller than 89 sets attribute 11 to 89 and leaves the switch early;
                // shorter content sets attribute 3 to 32 instead.
                if (rootScreen.contentHeight() > 89) {
                    rootScreen.setAttribute(11, 89);
                    break;
                }
                rootScreen.setAttribute(3, 32);
                break;
            }
            case 25: {
                // Level select, formType 1. The first progress levels are selectable and the rest
                // are added disabled: with progress 3, items 0 to 2 are open and 3 to 10 locked.
                // Each item carries 45, which turns selectedIndex into selectedLevel.
                rootScreen.formType = 1;
                rootScreen.addHeader(Display.text(10), -1, 1);
                rootScreen.addButton(0, Display.text(72), 0, -2, true);
                rootScreen.addButton(1, Display.text(73), 0, hasSave ? 23 : 42, true);
                for (int i = 0; i < progress; i++) {
                    FormItem stageItem = new FormItem(Display.text(levelNameIds[i]), -1, rootScreen, 45);
                    rootScreen.addItem(stageItem);
                }
                // itemAt(stage) addresses the item just added because items are appended in level
                // order from index 0, so progress must not exceed levelCount.
                for (int stage = progress; stage < levelCount; stage++) {
                    FormItem stageItem = new FormItem(Display.text(levelNameIds[stage]), -1, rootScreen, 45);
                    rootScreen.addItem(stageItem);
                    rootScreen.itemAt(stage).enabled = false;
                }
                // With a save, the newest unlocked level, progress - 1, is focused.
                if (hasSave) {
                    rootScreen.setFocusIndex(progress - 1);
                }
                break;
            }
            case 33: {
                rootScreen.formType = 5;
                rootScreen.addHeader(Display.text(84), -1, 1);
                rootScreen.addButton(1, Display.text(73), 0, 32, true);
                rootScreen.addItem(new FormItem(Display.text(levelBriefingIds[selectedLevel]), -1, rootScreen, -1));
                break;
            }
        }
        // The form becomes current only after it is fully built, and is then laid out and shown.
        currentScreen = rootScreen;
        rootScreen.layout();
        Display.showScreen(2);
        Display.refresh();
    }

    /**
     * Used on entering or resuming play and after the last pending message. It drops
     * currentScreen, so keys reach dispatchKey, and puts up Display's menu with text 99 and,
     * unless GameState.phase is 6, text 103.
     */
    private void showMainMenu() {
        currentScreen = null;
        Display.clear();
        Display.addMenuItem(0, Display.text(99), 1);
        if (GameState.phase != 6) {
            Display.addMenuItem(1, Display.text(103), 2);
        }
        Display.showScreen(2);
        Display.refresh();
    }

    /**
     * Counts keys only while the main menu (formType 0) is shown. A wrong key resets the count
     * without being compared to the first code, so it cannot start a new match. A full match sets
     * progress to levelCount and all eight energy values to 6, the same cap action 47 uses, but
     * saves nothing until saveProgress next runs. It always returns false, so the key still
     * reaches the form.
     */
    private boolean checkCheatKey(int key, Form form) {
        if (form.formType != 5 && form.formType != 3 && form.formType == 0) {
            if (cheatCode[cheatIndex] == key) {
                cheatIndex++;
                if (cheatIndex == cheatCode.length) {
                    cheatIndex = 0;
                    progress = levelCount;
                    GameState.speedLevel = 6;
                    GameState.reviveLevel = 6;
                    for (byte slot = 0; slot < 3; slot++) {
                        GameState.damageLevels[slot] = 6;
                        GameState.healthLevels[slot] = 6;
                    }
                }
            } else {
                cheatIndex = 0;
            }
        }
        return false;
    }

    /**
     * Per-item draw hook given a phase and the item rectangle. Before startup (state 1) every
     * phase returns true, and phases 2 and 10 return false with nothing drawn.
     */
    public final boolean onDrawItem(Form form, FormItem item, int phase, int x, int y, int w, int h) {
        if (state == 1) {
            return true;
        }
        if (phase == 2) {
            return false;
        }
        // Phase 1 paints a black background. It covers the whole display for most forms, but only
        // the item rectangle for formTypes 4 and 5, the forms opened during play.
        if (phase == 1) {
            graphics.setColor(0);
            if (form.formType != 4 && form.formType != 5) {
                graphics.fillRect(0, 0, Display.width, Display.height);
            } else {
                graphics.fillRect(x, y, w, h);
            }
            // The countdown bar is drawn full-screen and then the clip is restored to the item
            // rectangle, so later drawing stays inside it.
            if ((form.formType == 4 || form.formType == 5) && form.formType == 4 && GameState.encounterMode == 2 && selectedLevel > 0 && GameState.activeCommand != 164) {
                graphics.setClip(0, 0, Display.width, Display.height);
                // The bar is placed at half the display width and at 14 on displays taller than
                // 128 pixels (3 otherwise), with width less 30 and height 19. It receives 4000 and
                // 4000 - timerValue, so at timerValue 1000 the second argument is 3000.
                GameState.drawHealthBar(Display.width >> 1, Display.height > 128 ? 14 : 3, Display.width - 30, 19, 4000, 4000 - GameState.timerValue);
                graphics.setClip(x, y, w, h);
            }
            return false;
        }
        if (phase == 10) {
            return false;
        }
        // Phase 8 draws the text of items that have a slot, two pixels lower, in one colour when
        // enabled and another when not, which sets locked levels apart on level select.
        if (phase == 8 && item.hasSlot()) {
            item.textBlock.draw(x, y + 2, item.enabled ? 16777215 : 8421504, 0);
            return false;
        }
        return true;
    }

    /**
     * An open form takes every key after the cheat check. In splash state keys are ignored, and in
     * play without a form they go to dispatchKey. Keys in states 1 and 3 with no form are dropped.
     */
    public final void onKeyPressed(int key) {
        if (currentScreen != null) {
            if (checkCheatKey(key, currentScreen)) {
                return;
            }
            currentScreen.handleKey(key);
            return;
        }
        if (state == 2) {
            return;
        }
        if (state == 4) {
            dispatchKey(key);
        }
    }

    /**
     * Set when a level load begins a session. While it is true, another pass through command 8's
     * phase 1 keeps GameState and only recreates its buffer. It is cleared on return to the menus
     * or level select, on a restart (action 11) and on a wipe (command 16).
     */
    public boolean sessionStarted = false;

    /**
     * Returns GameState.update()'s result only in play with no form, no pause and nothing pending;
     * every other path returns 0.
     */
    public final int pollInput(int ticks) {
        // While the game is paused, a type-4 form is not laid out or refreshed.
        if (currentScreen != null && (!gamePaused || currentScreen.formType != 4)) {
            currentScreen.layout();
            currentScreen.refresh();
            if (currentScreen.formType == 4 && GameState.encounterMode == 2 && GameState.activeCommand != 164 && selectedLevel > 0) {
                // The timer only runs on the type-4 screen in encounter mode 2 for levels above 0. Once
                // it passes 4000 ticks, action 44 is fired as if the player had declined.
                GameState.timerValue += Display.frameTicks;
                // With frameTicks 50, the timer is exactly 4000 after 80 polls, which is not yet
                // over the limit, so action 44 fires on the 81st and the timer restarts at 0.
                if (GameState.timerValue > 4000) {
                    GameState.timerValue = 0;
                    Display.canvas.onMenuAction(44);
                }
            } else if (currentScreen.formType == 0) {}
        } else {
            if (state == 2) {
                return 0;
            }
            if (state == 4) {
                return pollIdle(ticks);
            }
        }
        return 0;
    }

    /**
     * Starts at -2 when command 1 enters splash state. Each loadSplash call increments it: -1
     * selects the fixed first image and 0 upward the numbered ones.
     */
    private int splashIndex;
    /**
     * Time the current splash was loaded; update moves on once timeoutMs have passed.
     */
    private long splashStartTime;
    private Image splashImage;

    /**
     * Repaints according to state. In splash state it draws the current image over a fill colour
     * and advances after timeoutMs. Otherwise mode 1 paints play and the form, and mode 2 draws
     * the loading bar.
     */
    public final int update(int width, int mode) {
        // The static graphics is refreshed on every call, and the drawing helpers and onDrawItem
        // use it.
        graphics = Display.getGraphics();
        if (state == 2) {
            // The first frame after command 1 finds splashIndex -2 and only loads image -1,
            // drawing nothing.
            if (splashIndex < -1) {
                loadSplash(false);
            } else {
                // Splash 0 takes its fill from its own first palette colour; the others use
                // backgroundColor.
                graphics.setColor(splashIndex == 0 ? readSplashColor()
                        : backgroundColor);
                graphics.fillRect(0, 0, Display.width, Display.height);
                drawSplash();
                if (System.currentTimeMillis() - splashStartTime > timeoutMs) {
                    loadSplash(false);
                }
            }
            return 0;
        }
        if (mode == 1) {
            int renderResult;
            // In play GameState.render draws the frame first; a non-zero result from it is
            // returned in place of painting the form.
            if (state == 4 && (renderResult = GameState.render()) != 0) {
                return renderResult;
            }
            if (currentScreen != null && state != 5) {
                currentScreen.paint();
            }
        } else if (mode == 2 && state != 1 && state != 2) {
            // Each call advances the bar one step, so the fill moves with the call rate, not with
            // actual loading.
            drawLoadingBar();
        }
        return 0;
    }

    /**
     * Number of unlocked levels, from 2 (levels 0 and 1) up to levelCount; level select enables
     * the indices below it.
     */
    public static byte progress = 2;
    /**
     * Index into the per-level arrays, set from the level-select focus by action 45.
     */
    public static byte selectedLevel = 0;
    /**
     * Score and credits are displayed by result screens 53 and 54.
     */
    public static short score = 0;
    public static byte credits;

    /**
     * Runs one phase of a command. Each case returns the phase to run next and 0 once it is done,
     * and commands 8 and 51 use phases 100 to 199 for runLoadSequence's steps. Commands 5 and 6
     * break out of the switch into the tail at the end.
     */
    public final int dispatchCommand(int command, int phase) {
        switch (command) {
            case 0: {
                if (phase == 0) {
                    byte[] storedLanguage;
                    // A stored language byte is used only if it lies from 0 to languageCount() -
                    // 1. The picker is then skipped and Display.show(2) leads to case 2's resource
                    // loading.
                    if ((storedLanguage = Display.loadStore("swlang")) != null && storedLanguage[0] >= 0 && storedLanguage[0] < Display.languageCount()) {
                        Display.setLanguage(storedLanguage[0]);
                        Display.show(2);
                        return 0;
                    } else {
                        // Otherwise the locale list, resource 10, is loaded and phase 1 opens the
                        // first-run picker 19.
                        Display.resetLoad();
                        Display.loadResource(10);
                        return 1;
                    }
                } else if (phase == 1) {
                    openScreen(19);
                    return 0;
                } else {
                    return 0;
                }
            }
            case 1: {
                if (phase == 0) {
                    loadConfig();
                    return 1;
                } else if (phase == 1) {
                    splashIndex = -2;
                    state = 2;
                    return 2;
                } else if (phase == 2) {
                    resetLevelState();
                    loadSave();
                    return 0;
                } else {
                    return 0;
                }
            }
            case 2: {
                if (phase == 0) {
                    // Resources 13, 11 and 12 are freed before the language is set and loaded
                    // again after it.
                    Display.freeResource(13);
                    Display.freeResource(11);
                    Display.freeResource(12);
                    return 1;
                } else if (phase == 1) {
                    // With a picker open, its selected index is written to swlang and becomes the
                    // language. When the language came from storage there is no form, and this is
                    // skipped.
                    if (currentScreen != null) {
                        int selected = currentScreen.selectedIndex;
                        Display.saveStore("swlang", new byte[] { (byte) selected });
                        Display.setLanguage(selected);
                    }
                    Display.loadResource(13);
                    Display.loadResource(11);
                    Display.loadResource(12);
                    return 2;
                } else if (phase == 2) {
                    // A language changed from options (screen 20) returns to options. The
                    // first-run picker, or no form at all, continues to the sound question 21.
                    if (currentScreen != null && currentScreen.formType != 19) {
                        openScreen(27);
                    } else {
                        currentScreen = null;
                        openScreen(21);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
            case 4:
            case 3: {
                if (phase == 0) {
                    // Command 3 turns sound on and 4 turns it off. Sound 0 plays once when sound
                    // is on, then phase 1 asks about vibration.
                    Display.setSound(command == 3);
                    if (Display.isSoundOn()) {
                        Display.playSound(0, 1);
                    }
                    return 1;
                } else if (phase == 1) {
                    openScreen(22);
                    return 0;
                }
                break;
            }
            case 5:
            case 6: {
                break;
            }
            case 60: {
                if (phase == 0) {
                    // Reopens the menu screen that onSystemKey remembered, then phase 1 restarts
                    // menu music 15.
                    gamePaused = false;
                    openScreen(nextScreenId);
                    return 1;
                } else if (phase == 1) {
                    Display.playSound(15, -1);
                    return 0;
                }
            }
            case 7: {
                // Leaving a level: music stops, and resetLevelState swaps play resources for menu
                // ones.
                if (phase == 0) {
                    Display.stopSound();
                    resetLevelState();
                    return 1;
                } else if (phase == 1) {
                    state = 3;
                    gamePaused = false;
                    // resultState picks the next screen: 1 gives result screen 53, and 2 gives
                    // screen 40 when scored or level select when not. Anything else gives the main
                    // menu, and those last two cases also end the session.
                    if (GameState.resultState == 1) {
                        openScreen(53);
                    } else if (GameState.resultState == 2) {
                        if (!GameState.roundUnscored) {
                            openScreen(40);
                        } else {
                            sessionStarted = false;
                            openScreen(25);
                        }
                    } else {
                        sessionStarted = false;
                        openScreen(23);
                    }
                    Display.playSound(15, -1);
                    return 0;
                } else {
                    return 0;
                }
            }
            case 8:
            case 51: {
                if (phase == 0) {
                    Display.stopSound();
                    // The load sequence begins at phase 100 once music has stopped.
                    return 100;
                } else if (phase >= 100 && phase < 200) {
                    int stepResult;
                    // 199 marks the last load step and becomes phase 1. Other values pass through,
                    // including -1 for an unknown phase.
                    if ((stepResult = runLoadSequence(phase)) == 199) {
                        stepResult = 1;
                    }
                    return stepResult;
                } else if (phase == 1) {
                    // The first pass begins a session. Passing through again while sessionStarted
                    // is still true keeps that session and only rebuilds the draw buffer.
                    if (!sessionStarted) {
                        sessionStarted = true;
                        gamePaused = false;
                        GameState.reset();
                    } else {
                        GameState.createBuffer();
                    }
                    state = 4;
                    showMainMenu();
                    // Level music, chosen through levelMusicIds, starts only when the game is not
                    // paused.
                    if (!gamePaused) {
                        Display.playSound(levelMusicIds[selectedLevel % levelMusicIds.length], -1);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
            case 30:
            case 29: {
                // Help (30) and about (29) open directly under the command id.
                openScreen(command);
                return 0;
            }
            case 16: {
                // saveProgress writes the zeroed record and sets hasSave, so hasSave is cleared
                // afterwards to make the difficulty screen use its no-save actions.
                resetProgress();
                saveProgress();
                hasSave = false;
                sessionStarted = false;
                openScreen(42);
                return 0;
            }
            case 58: {
                if (phase == 0) {
                    // The difficulty is the focused item's index, 0 to 2, and is saved at once.
                    GameState.difficulty = (byte) currentScreen.selectedIndex;
                    saveProgress();
                    return 1;
                } else if (phase == 1) {
                    openScreen(27);
                    return 0;
                }
            }
            case 17: {
                currentScreen.focusedItem();
                if (phase == 0) {
                    // Flips sound and relabels the focused item, keeping its icon index. Sound 0
                    // confirms the change when sound is now on, and only then does the method
                    // return 1.
                    Display.setSound(!Display.isSoundOn());
                    FormItem soundItem;
                    (soundItem = currentScreen.focusedItem()).init(
                            Display.text(Display.isSoundOn() ? 79
                                    : 80),
                            soundItem.textBlock.iconIndex);
                    if (Display.isSoundOn()) {
                        Display.playSound(0, 1);
                        return 1;
                    }
                    return 0;
                } else if (phase == 1) {
                    // Phase 1, reached only after sound was turned on, restarts menu music unless
                    // the game is paused.
                    if (!gamePaused) {
                        Display.playSound(15, -1);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
            case 59: {
                if (phase == 0) {
                    // Vibration flips the same way, and turning it on calls Display.vibrate(1000)
                    // once.
                    Display
                            .setVibrate(!Display.isVibrateOn());
                    FormItem vibrateItem;
                    (vibrateItem = currentScreen.focusedItem())
                            .init(
                                    Display
                                            .text(
                                                    Display.isVibrateOn() ? 81
                                                            : 82),
                                    vibrateItem.textBlock.iconIndex);
                    if (Display.isVibrateOn()) {
                        Display.vibrate(1000);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
            case 57: {
                // Resume from pause: resource 12 is freed, the draw buffer is rebuilt and
                // showMainMenu runs, then level music starts unless the game is still paused.
                if (phase == 0) {
                    Display.freeResource(12);
                    return 1;
                } else if (phase == 1) {
                    GameState.createBuffer();
                    return 2;
                } else if (phase == 2) {
                    showMainMenu();
                    return 3;
                } else if (phase == 3) {
                    if (!gamePaused) {
                        Display.playSound(levelMusicIds[selectedLevel % levelMusicIds.length], -1);
                    }
                    return 0;
                } else {
                    return 0;
                }
            }
            case 56: {
                // Pause: play images are released, resource 12 is loaded, and phase 1 opens the
                // pause menu 32 and stops music.
                if (phase == 0) {
                    GameState.releaseImages();
                    Display.loadResource(12);
                    return 1;
                } else if (phase == 1) {
                    openScreen(32);
                    Display.stopSound();
                    return 0;
                } else {
                    return 0;
                }
            }
            case 20: {
                // When locales are not loaded, phase 0 frees resource 10 and phase 1 reloads it,
                // and phase 2 then falls to the last branch. When they are loaded, phase 0 goes
                // straight to the language screen 20.
                if (Display.locales() == null && phase == 0) {
                    Display.freeResource(10);
                    return 1;
                } else if (phase == 1) {
                    Display.resetLoad();
                    Display.loadResource(10);
                    return 2;
                } else {
                    openScreen(20);
                    return 0;
                }
            }
            case 55: {
                if (phase == 0) {
                    try {
                        // Marks the display busy, asks the platform to open platformUrl and closes
                        // the app; Display.close() also runs if the request throws.
                        Display.setBusy(true);
                        Display.midlet
                                .platformRequest(platformUrl);
                        Display.close();
                    } catch (Exception e1) {}
                    Display.close();
                    return 0;
                } else {
                    return 0;
                }
            }
            case 61: {
                // Interruption: music stops and the resume screen 24 opens, after onSystemKey has
                // stored where to return.
                Display.stopSound();
                openScreen(24);
                return 0;
            }
            default: {
                return 0;
            }
        }
        // Reached by commands 5 and 6 from the vibration question: 5 turns vibration on and 6 off.
        // Then state 3 begins with the main menu and menu music.
        Display.setVibrate(command == 5);
        state = 3;
        openScreen(23);
        Display.playSound(15, -1);
        return 0;
    }

    /**
     * Restores progress from record swat and hi-scores from hisc, and falls back to resetProgress
     * when there is no swat record.
     */
    private static void loadSave() {
        byte[] data;
        if ((data = Display.loadStore("swat")) != null) {
            try {
                // Record "swat": byte 0 is progress, 1 is difficulty, 2 to 9 are the energy slots,
                // and 10 onward holds one rank per level (21 bytes for 11 levels). A shorter
                // record throws partway; the catch returns with the fields read so far kept and
                // the rest unchanged.
                progress = data[0];
                // hasSave turns on only past the default two open levels, so a record with
                // progress 2 loads but the menus behave as for a new game.
                if (progress > 2) {
                    hasSave = true;
                }
                // Progress is clamped to levelCount so level select stays within the 11 levels: a
                // stored 14 becomes 11.
                if (progress > levelCount) {
                    progress = levelCount;
                }
                GameState.difficulty = data[1];
                GameState.speedLevel = data[2];
                GameState.reviveLevel = data[3];
                GameState.damageLevels[0] = data[4];
                GameState.damageLevels[1] = data[5];
                GameState.damageLevels[2] = data[6];
                GameState.healthLevels[0] = data[7];
                GameState.healthLevels[1] = data[8];
                byte cursor = 10;
                GameState.healthLevels[2] = data[9];
                for (byte slot = 0; slot < levelCount; slot++) {
                    GameState.levelRanks[slot] = data[cursor++];
                }
                byte[] hiData;
                if ((hiData = Display.loadStore("hisc")) != null) {
                    for (byte slot = 0; slot < levelCount - 1; slot++) {
                        // Each hi-score is one unsigned byte, 0 to 255, and slot i belongs to
                        // level i + 1.
                        GameState.hiScores[slot] = (short) (hiData[slot] & 255);
                    }
                }
                return;
            } catch (Exception e1) {
                return;
            }
        }
        resetProgress();
    }

    /**
     * Writes the same layout loadSave reads: swat is 10 + 11 = 21 bytes, and hisc has levelCount -
     * 1 = 10 bytes. Each hi-score keeps only its low eight bits, so 300 would read back as 44.
     */
    private static void saveProgress() {
        byte[] swat = new byte[10 + levelCount];
        swat[0] = progress;
        swat[1] = GameState.difficulty;
        swat[2] = GameState.speedLevel;
        swat[3] = GameState.reviveLevel;
        swat[4] = GameState.damageLevels[0];
        swat[5] = GameState.damageLevels[1];
        swat[6] = GameState.damageLevels[2];
        swat[7] = GameState.healthLevels[0];
        swat[8] = GameState.healthLevels[1];
        byte cursor = 10;
        swat[9] = GameState.healthLevels[2];
        for (byte slot = 0; slot < levelCount; slot++) {
            swat[cursor++] = GameState.levelRanks[slot];
        }
        Display.saveStore("swat", swat);
        // Any save, even of a reset state, sets hasSave.
        hasSave = true;
        byte[] hisc = new byte[levelCount - 1];
        byte hiCursor = 0;
        for (byte slot = 0; slot < levelCount - 1; slot++) {
            hisc[hiCursor++] = (byte) GameState.hiScores[slot];
        }
        Display.saveStore("hisc", hisc);
    }

    /**
     * New-game state: two open levels, difficulty 0, and every energy value, rank and hi-score
     * zero. Nothing is written to storage here.
     */
    private static final void resetProgress() {
        progress = 2;
        GameState.difficulty = 0;
        GameState.speedLevel = 0;
        GameState.reviveLevel = 0;
        GameState.damageLevels[0] = 0;
        GameState.damageLevels[1] = 0;
        GameState.damageLevels[2] = 0;
        GameState.healthLevels[0] = 0;
        GameState.healthLevels[1] = 0;
        GameState.healthLevels[2] = 0;
        for (byte slot = 0; slot < levelCount; slot++) {
            GameState.levelRanks[slot] = 0;
        }
        for (byte slot = 0; slot < levelCount - 1; slot++) {
            GameState.hiScores[slot] = 0;
        }
    }

    /**
     * Set by key 5 in play or by an interruption. pollIdle then starts pause command 56, and
     * action 12 or a new session clears it.
     */
    public static boolean gamePaused;

    /**
     * Shared by update's helpers and onDrawItem, and reassigned from Display.getGraphics() on
     * every update call.
     */
    private static Graphics graphics;

    /**
     * Screen to reopen after an interruption; onSystemKey sets it and command 60 opens it.
     */
    private static int nextScreenId;
    /**
     * True when a save beyond the default progress exists. It decides main-menu items, the
     * difficulty screen's actions and the focus on several screens.
     */
    private static boolean hasSave;

    /**
     * Current step, 0 to 10, of the looping loading bar.
     */
    private int loadStep = 0;
    /**
     * Fixed when the class initialises, from the display size: 60% of width and 5% of height plus
     * one, e.g. 105 by 11 on a 176 by 208 display.
     */
    private static final int barWidth = (Display.width * 60) / 100;
    private static final int barHeight = ((Display.height * 5) / 100) + 1;

    /**
     * Draws a frame, clears its inside, then fills loadStep tenths of it. At step 10 the fill
     * width is barWidth - 2, exactly the inside, and at step 0 it is -2, so nothing is filled. The
     * step wraps to 0 after 10.
     */
    private void drawLoadingBar() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, Display.width, Display.height);
        graphics.setColor(7106714);
        graphics.fillRect((Display.width - barWidth) / 2, (Display.height - barHeight) / 2, barWidth, barHeight);
        graphics.setColor(0);
        graphics.fillRect((Display.width - barWidth) / 2 + 1, (Display.height - barHeight) / 2 + 1, barWidth - 2, barHeight - 2);
        graphics.setColor(3816539);
        graphics.fillRect((Display.width - barWidth) / 2 + 1, (Display.height - barHeight) / 2 + 1, (barWidth * loadStep / 10) - 2, barHeight - 2);
        loadStep++;
        if (loadStep > 10) {
            loadStep = 0;
        }
    }

    /**
     * Numbered splash images are imageBasePath plus the index plus .png. Each is shown for
     * timeoutMs over backgroundColor, except image 0, which uses its own palette colour.
     */
    private static String imageBasePath = "/d";
    private static int timeoutMs = 3000;
    private static int backgroundColor = 16777215;

    /**
     * Loads the next splash and restarts its timer, giving /vive.png, then /d0.png, /d1.png and so
     * on. When an image cannot be created, the splash phase ends: state becomes 3, Display.show(0)
     * starts the language command, and the image reference is dropped.
     */
    private void loadSplash(boolean first) {
        try {
            String path;
            if (first) {
                path = "/d0.png";
            } else {
                splashIndex++;
                if (splashIndex == -1) {
                    path = "/vive.png";
                } else {
                    path = new StringBuffer().append(imageBasePath).append(String.valueOf(splashIndex)).append(".png").toString();
                }
                splashStartTime = System.currentTimeMillis();
            }
            splashImage = Image.createImage(path);
            if (splashImage != null) {
                return;
            }
        } catch (Exception e1) {}
        state = 3;
        Display.show(0);
        splashImage = null;
    }

    private void drawSplash() {
        // Anchor 3 combines HCENTER and VCENTER, so the image is centred on the display.
        graphics.drawImage(splashImage, Display.width >> 1, Display.height >> 1, 3);
    }

    /**
     * Performs one load step per phase and returns the next phase: 199 after the last step and -1
     * for any phase it does not know.
     */
    private int runLoadSequence(int phase) {
        switch (phase) {
            case 100: {
                // Step 100 releases play images, the HUD resources and menu resources 11 and 12.
                GameState.releaseImages();
                clearHud();
                Display.freeResource(11);
                Display.freeResource(12);
                return 101;
            }
            case 101: {
                // Step 101 loads resources 0 to 3, which loadSpriteImages reads as pixels,
                // palettes and transparency.
                Display.loadResource(0);
                Display.loadResource(3);
                Display.loadResource(1);
                Display.loadResource(2);
                return 102;
            }
            case 102: {
                // The images are built before their source resources are freed.
                loadSpriteImages();
                Display.freeResource(0);
                Display.freeResource(3);
                Display.freeResource(1);
                Display.freeResource(2);
                return 103;
            }
            case 103: {
                short code;
                // Each level uses resource stageCodes[level], the id after it, and 21; level 1
                // loads 19 and 20.
                Display.loadResource(code = stageCodes[selectedLevel]);
                Display.loadResource(code + 1);
                Display.loadResource(21);
                return 104;
            }
            case 104: {
                // Messages queued during a previous level are dropped before the new level loads.
                clearPending();
                GameState.loadLevel(selectedLevel);
                GameState.loadMap(selectedLevel);
                short stageCode = stageCodes[selectedLevel];
                GameState.strictVictory = false;
                // Stages flagged in strictVictoryLevels are run with strictVictory set.
                if (strictVictoryLevels[selectedLevel]) {
                    GameState.strictVictory = true;
                }
                Display.freeResource(stageCode);
                Display.freeResource(stageCode + 1);
                Display.freeResource(21);
                return 105;
            }
            case 105: {
                // Steps 105 and 106 load the five resources that clearHud frees.
                Display.loadResource(8);
                Display.loadResource(6);
                Display.loadResource(4);
                Display.loadResource(7);
                return 106;
            }
            case 106: {
                Display.loadResource(5);
                return 199;
            }
            default: {
                return -1;
            }
        }
    }

    /**
     * Frees the five resources that load steps 105 and 106 load.
     */
    private static void clearHud() {
        Display.freeResource(8);
        Display.freeResource(7);
        Display.freeResource(4);
        Display.freeResource(6);
        Display.freeResource(5);
    }

    /**
     * Swaps play resources for menu ones: it releases play images and the HUD, and reloads 11 and
     * 12, which step 100 freed.
     */
    private void resetLevelState() {
        GameState.releaseImages();
        clearHud();
        Display.loadResource(11);
        Display.loadResource(12);
    }

    /**
     * Loads resource 9 and builds sinTable, which getCos reads, so this must run first.
     */
    private static void startGame() {
        Display.loadResource(9);
        initSinTable();
    }

    /**
     * In play with no form, runs a game update unless the game is paused or messages are pending.
     * A pause starts command 56 on every poll until a form is current. Pending messages open
     * screen 39, which makes a form current, so later polls stop coming here until it closes.
     */
    private int pollIdle(int ticks) {
        if (!gamePaused && !hasPending) {
            return GameState.update();
        } else {
            if (gamePaused) {
                Display.show(56);
                Display.refresh();
            } else if (hasPending) {
                openScreen(39);
            }
        }
        return 0;
    }

    /**
     * Key 5 pauses; every other key goes to GameState.handleCommand.
     */
    private static void dispatchKey(int key) {
        switch (key) {
            case 5: {
                gamePaused = true;
                return;
            }
            default: {
                GameState.handleCommand(key);
                return;
            }
        }
    }

    /**
     * Kind 1 draws icon 52 when anchor has no bit other than 16 (0 or 16) and icon 51 otherwise;
     * anchor 20 gives 51. Kind 2 draws icon 19 only in GameState phases 1 and 2. Any other kind
     * draws s with font -3 and the two colour components.
     */
    public static void drawText(String s, int kind, int x, int y, int anchor) {
        if (kind == 1) {
            Display.drawIcon(x, y, anchor, (anchor | 16) == 16 ? 52 : 51);
            return;
        }
        if (kind == 2) {
            if (GameState.phase != 1
                    && GameState.phase != 2) {
                return;
            }
            Display.drawIcon(x, y, anchor, 19);
            return;
        }
        Display.setFont(-3, 3);
        Display.setColorComponent(0, 16777215);
        Display.setColorComponent(1, 0);
        Display.drawString(s, 0, s.length(), x, y, anchor);
    }

    public static int textHeight() {
        // Height of font -3 plus 4.
        return Display.fontHeight(-3) + 4;
    }

    /**
     * Command 1 starts the app: GameState.phase 0, the sine table, then command 1 (config and
     * splash). Command 3 is an interruption: in play it only pauses. In menus it stores the screen
     * and shows command 61, except on the language picker, the two sound and vibration questions
     * and the resume screen itself.
     */
    public final void onSystemKey(int command) {
        if (command == 1) {
            GameState.phase = 0;
            startGame();
            Display.show(1);
        }
        if (command == 3) {
            if (state == 4) {
                gamePaused = true;
                return;
            } else if (state == 3
                    && rootScreen.formType != 19
                    && rootScreen.formType != 6
                    && rootScreen.formType != 7
                    && rootScreen.formType != 24) {
                // formType is the screen id except where openScreen overrode it; types 0, 1 and 2
                // map back to 23, 25 and 26, and type 3 maps to 40 after
                // ColorItem.restoreValues().
                nextScreenId = rootScreen.formType;
                switch (nextScreenId) {
                    case 0: {
                        nextScreenId = 23;
                        break;
                    }
                    case 1: {
                        nextScreenId = 25;
                        break;
                    }
                    case 2: {
                        nextScreenId = 26;
                        break;
                    }
                    case 3: {
                        ColorItem.restoreValues();
                        nextScreenId = 40;
                        break;
                    }
                }
                Display.show(61);
            }
        }
    }

    /**
     * Handles ids carried by buttons and items. The first group is passed to Display.show and
     * matches dispatchCommand cases. The long break group, and 23, open the screen of the same id
     * at the end. The rest are handled inline, and unlisted ids do nothing.
     */
    public final void onMenuAction(int action) {
        switch (action) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 16:
            case 17:
            case 20:
            case 30:
            case 49:
            case 58:
            case 59: {
                Display.show(action);
                return;
            }
            case 11: {
                // Starting or restarting a level ends the old session, so command 8 fully resets
                // GameState.
                sessionStarted = false;
                Display.refresh();
                Display.show(8);
                return;
            }
            case 12: {
                // Resume: in play, command 57 restores the level; in menus, command 60 reopens the
                // remembered screen.
                gamePaused = false;
                if (state == 4) {
                    Display.show(57);
                } else if (state == 3) {
                    Display.show(60);
                }
                Display.refresh();
                return;
            }
            case 13: {
                Display.close();
                return;
            }
            case 14:
            case 15:
            case 21:
            case 22:
            case 24:
            case 25:
            case 26:
            case 27:
            case 28:
            case 29:
            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 40:
            case 41:
            case 42:
            case 53:
            case 54: {
                break;
            }
            case 18: {
                return;
            }
            case 23: {
                // Going to the main menu drops the splash image reference.
                splashImage = null;
                break;
            }
            case 43:
            case 44: {
                if (GameState.encounterMode == 2) {
                    // Both buttons of the pending-message screen end encounter mode 2; only 44 also stops
                    // the timer.
                    GameState.encounterMode = 3;
                }
                if (action == 44) {
                    GameState.eventsEnabled = false;
                }
                // The shown message is dequeued, which may reopen screen 39 for the next.
                popPending();
                return;
            }
            case 45: {
                // The focused level index becomes selectedLevel before its briefing opens.
                selectedLevel = (byte) rootScreen.selectedIndex;
                openScreen(26);
                return;
            }
            case 46: {
                // Without a save, the chosen difficulty stays in memory until the next
                // saveProgress call.
                GameState.difficulty = (byte) rootScreen.selectedIndex;
                openScreen(25);
                return;
            }
            case 47: {
                // Distribute the pending points round-robin over the eight energy slots, capped at 6.
                byte[] counts = new byte[8];
                // With 10 points and ringIndex 6, slots 6 and 7 get 2 each and slots 0 to 5 get 1.
                // ringIndex ends at 0, and the next round continues from there.
                while (GameState.points > 0) {
                    counts[GameState.ringIndex]++;
                    GameState.ringIndex++;
                    if (GameState.ringIndex > 7) {
                        GameState.ringIndex = 0;
                    }
                    GameState.points--;
                }
                // Slot order: 0 speed, 1 revive, then damage and health alternating for entries 0,
                // 1 and 2. Each total is capped at 6 after adding.
                GameState.speedLevel += counts[0];
                if (GameState.speedLevel > 6) {
                    GameState.speedLevel = 6;
                }
                GameState.reviveLevel += counts[1];
                if (GameState.reviveLevel > 6) {
                    GameState.reviveLevel = 6;
                }
                GameState.damageLevels[0] += counts[2];
                if (GameState.damageLevels[0] > 6) {
                    GameState.damageLevels[0] = 6;
                }
                GameState.healthLevels[0] += counts[3];
                if (GameState.healthLevels[0] > 6) {
                    GameState.healthLevels[0] = 6;
                }
                GameState.damageLevels[1] += counts[4];
                if (GameState.damageLevels[1] > 6) {
                    GameState.damageLevels[1] = 6;
                }
                GameState.healthLevels[1] += counts[5];
                if (GameState.healthLevels[1] > 6) {
                    GameState.healthLevels[1] = 6;
                }
                GameState.damageLevels[2] += counts[6];
                if (GameState.damageLevels[2] > 6) {
                    GameState.damageLevels[2] = 6;
                }
                GameState.healthLevels[2] += counts[7];
                if (GameState.healthLevels[2] > 6) {
                    GameState.healthLevels[2] = 6;
                }
                // progress grows only when the newest unlocked level is finished and it is not the
                // last level. With progress 3, finishing level 2 opens level 3, while replaying
                // level 0 changes nothing.
                if (selectedLevel < levelCount - 1
                        && selectedLevel + 1 == progress) {
                    progress++;
                }
                saveProgress();
                sessionStarted = false;
                // The final level leads to the hi-score table instead of level select.
                if (selectedLevel == levelCount - 1) {
                    openScreen(14);
                    return;
                }
                openScreen(25);
                return;
            }
            case 55: {
                Display.show(55);
                return;
            }
            default: {
                return;
            }
        }
        openScreen(action);
    }

    // Builds an indexed-colour PNG from raw resource data, then a second one with another palette.
    private static final void loadSpriteImages() {
        // Resource 0 starts with width and height as big-endian 16-bit values, masked so bytes
        // above 127 stay positive: bytes 1 and -128 give 256 | 128 = 384. Pixels follow from
        // offset 4 at 8 bits each. The image is built with palette 1 and transparency 3, then the
        // palette is swapped in place to resource 2 for entryImage, so resource 2 must be as long
        // as resource 1.
        byte[] pngData = (byte[]) Display.getResource(0);
        byte[] trnsData = (byte[]) Display.getResource(3);
        byte[] paletteData = (byte[]) Display.getResource(1);
        byte[] pngBytes;
        replacePalette(pngBytes = buildPng(pngData, pngData[0] << 8 & 65280 | pngData[1] & 255, pngData[2] << 8 & 65280 | pngData[3] & 255, 8, paletteData, trnsData, 4), paletteData);
        squadImage = Image.createImage(pngBytes, 0, pngBytes.length);
        replacePalette(pngBytes, (byte[]) Display.getResource(2));
        entryImage = Image.createImage(pngBytes, 0, pngBytes.length);
    }

    // Overwrites the PLTE chunk data and recomputes its CRC.
    private static final void replacePalette(byte[] png, byte[] palette) {
        // Finds the first occurrence of the four chunk-type bytes, writes the palette right after
        // them and rewrites the CRC after it. The chunk length is left as it was, so the new
        // palette must match the old one's length.
        int idx;
        for (idx = 0; idx < png.length - 4 && (png[idx] != 80 || png[idx + 1] != 76 || png[idx + 2] != 84 || png[idx + 3] != 69); idx++) {}
        int chunkStart = idx;
        idx += 4;
        int j = 0;
        while (j < palette.length) {
            png[idx++] = palette[j++];
        }
        writeCrc(png, idx, chunkStart);
    }

    // Assembles IHDR, PLTE, optional tRNS, an uncompressed (stored) zlib IDAT and IEND.
    private static final byte[] buildPng(byte[] pixels, int width, int height, int bitDepth, byte[] palette, byte[] trns, int offset) {
        // The size is 80 bytes of fixed framing (signature, IHDR, the PLTE, IDAT and IEND chunk
        // headers and CRCs, the zlib header, block lengths and Adler sum), plus the palette, the
        // pixel bytes and one filter byte per row. tRNS adds 12 bytes plus its length. rest must
        // equal height times bytes per row.
        int rest = pixels.length - offset;
        int total = 33 + palette.length + 12 + rest + height + 3 + 4 + 4 + 12 + 12;
        if (trns != null) {
            total += 12 + trns.length;
        }
        byte[] png = new byte[total];
        // The CRC table is filled lazily here. replacePalette also calls writeCrc, so it relies on
        // buildPng having run first.
        if (!crcTableReady) {
            buildCrcTable();
            crcTableReady = true;
        }
        int pos = 0;
        // pos advances alongside the fixed indices, reaching 29 for the IHDR CRC and 41 after the
        // PLTE type.
        pos++;
        png[0] = -119;
        pos++;
        png[1] = 80;
        pos++;
        png[2] = 78;
        pos++;
        png[3] = 71;
        pos++;
        png[4] = 13;
        pos++;
        png[5] = 10;
        pos++;
        png[6] = 26;
        pos++;
        png[7] = 10;
        pos++;
        png[8] = 0;
        pos++;
        png[9] = 0;
        pos++;
        png[10] = 0;
        pos++;
        png[11] = 13;
        pos++;
        png[12] = 73;
        pos++;
        png[13] = 72;
        pos++;
        png[14] = 68;
        pos++;
        png[15] = 82;
        pos++;
        // Width and height are written big-endian, then the given bit depth, colour type 3
        // (indexed) and zero for compression, filter and interlace.
        png[16] = (byte) (width >> 24);
        pos++;
        png[17] = (byte) (width >> 16);
        pos++;
        png[18] = (byte) (width >> 8);
        pos++;
        png[19] = (byte) width;
        pos++;
        png[20] = (byte) (height >> 24);
        pos++;
        png[21] = (byte) (height >> 16);
        pos++;
        png[22] = (byte) (height >> 8);
        pos++;
        png[23] = (byte) height;
        pos++;
        png[24] = (byte) bitDepth;
        pos++;
        png[25] = 3;
        pos++;
        png[26] = 0;
        pos++;
        png[27] = 0;
        pos++;
        png[28] = 0;
        // The CRC covers the IHDR type and its 13 data bytes, offsets 12 to 28, and is written at
        // 29 to 32.
        writeCrc(png, 29, 12);
        pos += 4;
        int paletteLen = palette.length;
        pos++;
        png[33] = (byte) (paletteLen >> 24);
        pos++;
        png[34] = (byte) (paletteLen >> 16);
        pos++;
        png[35] = (byte) (paletteLen >> 8);
        pos++;
        png[36] = (byte) paletteLen;
        pos++;
        png[37] = 80;
        pos++;
        png[38] = 76;
        pos++;
        png[39] = 84;
        pos++;
        png[40] = 69;
        for (int n = 0; n < palette.length; n++) {
            png[pos++] = palette[n];
        }
        writeCrc(png, pos, 37);
        pos += 4;
        if (trns != null) {
            int trnsLen = trns.length;
            png[pos++] = (byte) (trnsLen >> 24);
            png[pos++] = (byte) (trnsLen >> 16);
            png[pos++] = (byte) (trnsLen >> 8);
            png[pos++] = (byte) trnsLen;
            int trnsStart = pos;
            png[pos++] = 116;
            png[pos++] = 82;
            png[pos++] = 78;
            png[pos++] = 83;
            for (int k = 0; k < trns.length; k++) {
                png[pos++] = trns[k];
            }
            writeCrc(png, pos, trnsStart);
            pos += 4;
        }
        // IDAT data length: 2 zlib header bytes, 1 block header byte, 4 length bytes, the raw rows
        // and the 4-byte Adler sum.
        int idatLen = 7 + rest + height + 4;
        png[pos++] = (byte) (idatLen >> 24);
        png[pos++] = (byte) (idatLen >> 16);
        png[pos++] = (byte) (idatLen >> 8);
        png[pos++] = (byte) idatLen;
        int idatStart = pos;
        png[pos++] = 73;
        png[pos++] = 68;
        png[pos++] = 65;
        png[pos++] = 84;
        // A zlib header with no compression, then one final stored block whose LEN and NLEN are
        // little-endian. NLEN is the 16-bit complement, so rawLen 1000 gives 64535. A stored block
        // holds at most 65535 bytes, so rawLen must stay within that.
        png[pos++] = 120;
        png[pos++] = 1;
        png[pos++] = 1;
        int rawLen = rest + height;
        png[pos++] = (byte) rawLen;
        png[pos++] = (byte) (rawLen >> 8);
        int rawLenInv = 65535 - rawLen;
        png[pos++] = (byte) rawLenInv;
        png[pos++] = (byte) (rawLenInv >> 8);
        // At 4 bits two pixels share a byte. Each row starts with filter byte 0, meaning no
        // filter.
        int bytesPerRow = bitDepth == 4 ? width >> 1 : width;
        int src = offset;
        for (int row = 0; row < height; row++) {
            png[pos++] = 0;
            for (int col = 0; col < bytesPerRow; col++) {
                png[pos++] = pixels[src++];
            }
        }
        // The Adler sum covers exactly the raw rows just written and is stored big-endian.
        int checksum = adler32(png, pos - (rest + height), rest + height);
        png[pos++] = (byte) (checksum >> 24);
        png[pos++] = (byte) (checksum >> 16);
        png[pos++] = (byte) (checksum >> 8);
        png[pos++] = (byte) checksum;
        writeCrc(png, pos, idatStart);
        pos += 4;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 0;
        png[pos++] = 73;
        png[pos++] = 69;
        png[pos++] = 78;
        png[pos++] = 68;
        // IEND has no data, so its CRC bytes are constant.
        png[pos++] = -82;
        png[pos++] = 66;
        png[pos++] = 96;
        png[pos] = -126;
        return png;
    }

    /**
     * s1 sums the bytes starting from 1, and s2 sums each new s1, both modulo 65521. For bytes 1
     * and 2, s1 goes 2 then 4 and s2 goes 2 then 6, giving (6 << 16) + 4 = 393220.
     */
    private static final int adler32(byte[] data, int offset, int len) {
        int s1 = 1;
        int s2 = 0;
        for (int n = 0; n < len; n++) {
            s1 = (s1 + (data[offset++] & 255)) % 65521;
            s2 = (s2 + s1) % 65521;
        }
        return (s2 << 16) + s1;
    }

    private static final void writeCrc(byte[] png, int pos, int start) {
        // Standard CRC-32: start with all ones and invert the result. The four bytes are stored
        // big-endian at pos, overwriting whatever follows the covered range.
        int value = (int) (crc32Update(4294967295L, png, start, pos - start) ^ 4294967295L);
        png[pos++] = (byte) (value >> 24);
        png[pos++] = (byte) (value >> 16);
        png[pos++] = (byte) (value >> 8);
        png[pos] = (byte) value;
    }

    /**
     * Builds the byte table: each of the 256 entries is its index shifted right eight times, xored
     * with the constant whenever the low bit was set.
     */
    private static final void buildCrcTable() {
        for (int n = 0; n < 256; n++) {
            long c = n;
            for (int k = 0; k < 8; k++) {
                if ((c & 1L) == 1L) {
                    c = 3988292384L ^ (c >> 1);
                } else {
                    c = c >> 1;
                }
            }
            // Stored as longs so each entry stays an unsigned 32-bit value.
            crcTable[n] = c;
        }
    }

    /**
     * Because c stays between 0 and 2^32 - 1 as a long, >> 8 shifts in zeros. The & 255 strips the
     * sign extension of the data byte.
     */
    private static final long crc32Update(long crc, byte[] data, int offset, int len) {
        long c = crc;
        for (int n = 0; n < len; n++) {
            c = crcTable[(int) ((c ^ data[offset++]) & 255L)] ^ (c >> 8);
        }
        return c;
    }

    /**
     * Every per-level array below has 11 entries, one per level index.
     */
    public static final byte levelCount = 11;
    /**
     * Resource id per level; runLoadSequence loads it together with the following id.
     */
    public static final short[] stageCodes = new short[] { 50, 19, 24, 28, 30, 34, 36, 42, 44, 46, 48 };
    /**
     * Levels 7, 9 and 10 run with GameState.strictVictory set.
     */
    private static final boolean[] strictVictoryLevels = new boolean[] { false, false, false, false, false, false, false, true, false, true, true };

    /**
     * Text ids of the level names, by level index; the hi-score table reads them shifted by one.
     */
    private static final short[] levelNameIds = new short[] { 29, 30, 31, 33, 34, 37, 38, 41, 42, 43, 44 };

    /**
     * Text ids of the briefings, shown before play and from the pause menu.
     */
    private static final short[] levelBriefingIds = new short[] { 56, 57, 58, 60, 61, 64, 65, 68, 69, 70, 71 };

    /**
     * Built in load step 102 from one set of pixels with two palettes.
     */
    public static Image squadImage;
    public static Image entryImage;

    /**
     * Filled once, on the first buildPng call, and read directly by crc32Update.
     */
    private static long[] crcTable = new long[256];
    private static boolean crcTableReady = false;

    /**
     * Queue of up to three messages with optional icons, shown one at a time on screen 39;
     * hasPending tells pollIdle to open it.
     */
    public static String[] pendingLabels = new String[3];
    public static int[] pendingIcons = new int[3];
    public static int pendingCount;
    public static boolean hasPending = false;

    /**
     * Filled by initSinTable and indexed in whole degrees.
     */
    public static short[] sinTable = new short[360];

    /**
     * Empties the queue: every slot null with icon -1, count 0 and no pending flag.
     */
    private static void clearPending() {
        pendingCount = 2;
        for (byte i = 0; i < 3; i++) {
            pendingLabels[i] = null;
            pendingIcons[i] = -1;
        }
        pendingCount = 0;
        hasPending = false;
    }

    /**
     * Drops the head and shifts the rest forward: with count 2, slot 1 moves to 0 and slots 1 and
     * 2 are cleared. If messages remain, screen 39 reopens for the next one; otherwise the play
     * menu returns. An empty queue does nothing.
     */
    private void popPending() {
        if (pendingCount > 0) {
            int i;
            for (i = 0; i < pendingCount - 1; i++) {
                pendingLabels[i] = pendingLabels[i + 1];
                pendingIcons[i] = pendingIcons[i + 1];
            }
            for (; i < 3; i++) {
                pendingLabels[i] = null;
                pendingIcons[i] = -1;
            }
            pendingCount--;
            if (pendingCount > 0) {
                hasPending = true;
                openScreen(39);
                return;
            }
            hasPending = false;
            showMainMenu();
            // Once the last message is dismissed, the message id is cleared and, in state 3, state 1
            // is entered.
            GameState.resultMessageId = -1;
            if (GameState.resultState == 3) {
                GameState.setState((byte) 1, -1);
            }
        }
    }

    /**
     * The arrays hold three entries, so at most three messages may be queued before popPending
     * frees a slot.
     */
    public static final void addPending(String label, int iconIndex) {
        int icon = -1;
        // Any negative icon index is stored as -1.
        if (iconIndex >= 0) {
            icon = iconIndex;
        }
        hasPending = true;
        pendingLabels[pendingCount] = label;
        pendingIcons[pendingCount++] = icon;
    }

    // Fills the table with fixed-point sine values for each whole degree by incremental rotation.
    private static void initSinTable() {
        // Rotates a vector by about 1/57 radian per degree. Each step stores scaledSin / 57, moves
        // the cosine by that amount, then moves the sine using the new cosine. Stored values are
        // about 20520 / 57 = 360 times the sine: angle 0 stores 0, and angle 1 stores 360 / 57 =
        // 6.
        int scaledCos = 20520;
        int angle = 0;
        int scaledSin = 0;
        while (angle < 360) {
            int value = scaledSin / 57;
            scaledCos -= value;
            scaledSin += scaledCos / 57;
            sinTable[angle++] = (short) value;
        }
    }

    public static final short getCos(int angle) {
        // Reads the sine 90 degrees further on, wrapping once, so angle 300 reads index 30. The
        // angle is expected to be 0 to 359.
        return sinTable[angle + 90 >= 360 ? angle + 90 - 360 : angle + 90];
    }
}
