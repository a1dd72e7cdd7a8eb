/*
 * The engine the game runs on. It is the full-screen lcdui Canvas, runs the one game thread that
 * drives GameCanvas, and serves the numbered resources, texts, sprites, fonts, sound, vibration and
 * record stores that GameCanvas, Form and GameState draw on. The lcdui class of the same name is
 * always written out in full here.
 *
 * Resource n is the JAR file "/r" + n; a file "/r" + n + "_" + language, where present, serves that
 * language instead. Resource 10 is the locale table and resource 13 the string table, both UTF-8
 * text with one row a line (fields split by tabs; a string row is its id, a tab and the text, with
 * "\n" for a line break and %0..%9 for format's arguments). Resource 9 is the frame table, one frame
 * a line: id, sheet, width, height, hot-spot x and y, then x and y in the sheet, where the sheet is
 * the resource holding a PNG image. Sound n is the MIDI file "/s" + n + ".mid".
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class Display extends Canvas implements Runnable {
    public static final boolean debugFlag = false;

    public static MIDlet midlet;
    public static GameCanvas canvas;
    public static int width;
    public static int height;
    public static int cellWidth;
    /** Milliseconds since the previous frame. */
    public static int frameTicks;

    private static Display impl;
    private static Image screen;
    private static Graphics screenGraphics;
    private static Graphics target;
    private static boolean running;
    private static boolean busy;
    private static boolean closed;

    /** Posted command, or -1; the running command and its next phase. */
    private static int posted = -1;
    private static int command = -1;
    private static int phase;

    /** Key codes and system events (negated) waiting for the game thread. */
    private static int[] events = new int[16];
    private static int eventCount;
    private static int heldKeys;
    /** heldKeys as the frame began, so that a frame sees one key state throughout. */
    private static int frameKeys;

    private static String[] softLabels = new String[2];
    private static int[] softKinds = new int[2];

    private static Object[] resources = new Object[64];
    private static Image[] sheets = new Image[64];
    private static int[][] frames = new int[256][];
    private static String[] texts = new String[0];
    private static int language;

    private static int font = -1;
    private static int face = 1;
    private static int foreground;
    private static int background;

    private static Player player;
    private static boolean soundOn;
    private static boolean vibrateOn;

    private Display() {
        setFullScreenMode(true);
    }

    /** 1 = first start, 2 = paused, 3 = resumed. */
    public static void setState(int state) {
        if (state == 1) {
            impl = new Display();
            javax.microedition.lcdui.Display.getDisplay(midlet).setCurrent(impl);
            width = impl.getWidth();
            height = impl.getHeight();
            cellWidth = width;
            screen = Image.createImage(width, height);
            screenGraphics = screen.getGraphics();
            canvas = new GameCanvas();
            running = true;
            new Thread(impl).start();
        }
        post(-state);
    }

    public static void shutdown() {
        running = false;
        stopSound();
    }

    public static void close() {
        if (closed) {
            return;
        }
        closed = true;
        shutdown();
        midlet.notifyDestroyed();
    }

    public static void setBusy(boolean b) {
        busy = b;
    }

    /** Posts command cmd; the game thread runs it phase by phase from the next frame. */
    public static void show(int cmd) {
        posted = cmd;
    }

    public static void showScreen(int mode) {
        refresh();
    }

    public static void refresh() {
        impl.repaint();
    }

    /** Drops the soft-key labels. */
    public static void clear() {
        softLabels[0] = softLabels[1] = null;
    }

    /** Labels soft key slot (0 left, 1 right); kind is GameCanvas.drawText's. */
    public static void addMenuItem(int slot, String label, int kind) {
        softLabels[slot] = label;
        softKinds[slot] = kind;
    }

    public void run() {
        long last = System.currentTimeMillis();
        while (running) {
            long now = System.currentTimeMillis();
            frameTicks = (int) (now - last);
            last = now;
            if (!busy) {
                frame();
            }
            long spent = System.currentTimeMillis() - now;
            try {
                Thread.sleep(spent < 40 ? 40 - spent : 1);
            } catch (InterruptedException e) {}
        }
    }

    private static void frame() {
        Graphics g = screenGraphics;
        target = null;
        frameKeys = heldKeys;
        g.setClip(0, 0, width, height);
        if (command < 0 && posted >= 0) {
            command = posted;
            posted = -1;
            phase = 0;
        }
        if (command >= 0) {
            int next = canvas.dispatchCommand(command, phase);
            if (next == 0) {
                command = -1;
            } else {
                phase = next;
                canvas.update(width, 2);
            }
        } else {
            while (eventCount > 0 && posted < 0) {
                int event;
                synchronized (events) {
                    event = events[0];
                    System.arraycopy(events, 1, events, 0, --eventCount);
                }
                if (event < 0) {
                    canvas.onSystemKey(-event);
                } else {
                    canvas.onKeyPressed(event);
                }
            }
            canvas.pollInput(frameTicks);
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            canvas.update(width, 1);
            g.setClip(0, 0, width, height);
            for (int slot = 0; slot < 2; slot++) {
                if (softLabels[slot] != null) {
                    GameCanvas.drawText(softLabels[slot], softKinds[slot], slot == 0 ? 1 : width - 1,
                            height - 1, Graphics.BOTTOM | (slot == 0 ? Graphics.LEFT : Graphics.RIGHT));
                }
            }
        }
        impl.repaint();
        impl.serviceRepaints();
    }

    private static void post(int event) {
        synchronized (events) {
            if (eventCount < events.length) {
                events[eventCount++] = event;
            }
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(screen, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void keyPressed(int keyCode) {
        int code = gameCode(keyCode);
        if (code > 0) {
            heldKeys |= 1 << code;
            post(code);
        }
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~(1 << gameCode(keyCode));
    }

    /** Digits first, since some devices also give KEY_NUM2 the game action UP. */
    private int gameCode(int keyCode) {
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 10 + keyCode - KEY_NUM0;
        }
        switch (keyCode) {
            case KEY_STAR:
                return 20;
            case KEY_POUND:
                return 21;
            case -6:
                return 5;
            case -7:
                return 6;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 7;
        }
        return 0;
    }

    public static boolean isKeyDown(int code) {
        return (frameKeys & (1 << code)) != 0;
    }

    /** The Graphics being drawn into: the one set by setGraphics, else the frame's back buffer. */
    public static Graphics getGraphics() {
        return target != null ? target : screenGraphics;
    }

    public static void setGraphics(Graphics g) {
        target = g;
    }

    /** 1 = portrait. */
    public static int getOrientation() {
        return width > height ? 2 : 1;
    }

    /** Device flag word; this device sets none of its bits. */
    public static int getFlags(int which) {
        return 0;
    }

    // ----- numbered resources -----

    public static void loadResource(int id) {
        byte[] data = read("/r" + id + "_" + language);
        if (data == null) {
            data = read("/r" + id);
        }
        resources[id] = data;
        if (data == null) {
            return;
        }
        if (id == 9) {
            String[] rows = rows(data);
            for (int i = 0; i < rows.length; i++) {
                String[] f = split(rows[i], ' ');
                int[] frame = new int[7];
                for (int j = 0; j < 7; j++) {
                    frame[j] = Integer.parseInt(f[j + 1]);
                }
                frames[Integer.parseInt(f[0])] = frame;
            }
        } else if (id == 13) {
            String[] rows = rows(data);
            texts = new String[256];
            for (int i = 0; i < rows.length; i++) {
                String[] f = split(rows[i], '\t');
                texts[Integer.parseInt(f[0])] = unescape(f[1]);
            }
        }
    }

    public static void freeResource(int id) {
        resources[id] = null;
        sheets[id] = null;
    }

    public static Object getResource(int id) {
        return resources[id];
    }

    /** Resources are read whole and at once, so no partial load is left to reset. */
    public static void resetLoad() {
    }

    private static byte[] read(String name) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            if (in == null) {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }

    private static String[] rows(byte[] data) {
        try {
            return split(new String(data, "UTF-8"), '\n');
        } catch (Exception e) {
            return new String[0];
        }
    }

    /** Splits s at c, dropping empty pieces and the \r that ends a piece. */
    private static String[] split(String s, char c) {
        String[] parts = new String[s.length() + 1];
        int count = 0;
        for (int start = 0, end; start < s.length(); start = end + 1) {
            end = s.indexOf(c, start);
            if (end < 0) {
                end = s.length();
            }
            String part = s.substring(start, end);
            if (part.endsWith("\r")) {
                part = part.substring(0, part.length() - 1);
            }
            if (part.length() > 0) {
                parts[count++] = part;
            }
        }
        String[] result = new String[count];
        System.arraycopy(parts, 0, result, 0, count);
        return result;
    }

    private static String unescape(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && s.charAt(i + 1) == 'n') {
                c = '\n';
                i++;
            }
            b.append(c);
        }
        return b.toString();
    }

    // ----- texts and languages -----

    /** String id in the current language, "" where it has none. */
    public static String text(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    /** text(id) with %0..%9 replaced by args. */
    public static String format(int id, String[] args) {
        String s = text(id);
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 1 < s.length() && Character.isDigit(s.charAt(i + 1))
                    && s.charAt(i + 1) - '0' < args.length) {
                b.append(args[s.charAt(++i) - '0']);
            } else {
                b.append(c);
            }
        }
        return b.toString();
    }

    /** Rows of name, locale code, OK label and "Language" header; null until resource 10 is loaded. */
    public static String[][] locales() {
        return resources[10] == null ? null : localeRows((byte[]) resources[10]);
    }

    private static String[][] localeRows(byte[] data) {
        String[] rows = rows(data);
        String[][] table = new String[rows.length][];
        for (int i = 0; i < rows.length; i++) {
            table[i] = split(rows[i], '\t');
        }
        return table;
    }

    public static int defaultLocale() {
        return language;
    }

    public static int languageCount() {
        byte[] data = resources[10] != null ? (byte[]) resources[10] : read("/r10");
        return data == null ? 0 : localeRows(data).length;
    }

    public static void setLanguage(int index) {
        language = index;
    }

    // ----- drawing -----

    /** Draws frame id with its hot spot at (x, y). */
    public static void drawFrame(int x, int y, int id) {
        Image sheet = sheet(id);
        if (sheet != null) {
            int[] f = frames[id];
            getGraphics().drawRegion(sheet, f[5], f[6], f[1], f[2], 0, x - f[3], y - f[4],
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /** Draws frame id with its box placed at (x, y) by an lcdui anchor (0 = top left). */
    public static void drawIcon(int x, int y, int anchor, int id) {
        Image sheet = sheet(id);
        if (sheet != null) {
            int[] f = frames[id];
            getGraphics().drawRegion(sheet, f[5], f[6], f[1], f[2], 0, x, y,
                    anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /** Field 0 width, 1 height, 2 and 3 hot spot, 4 and 5 place in the sheet; 0 for no frame. */
    public static int getFrameValue(int id, int field) {
        return id >= 0 && id < frames.length && frames[id] != null ? frames[id][field + 1] : 0;
    }

    private static Image sheet(int id) {
        if (id < 0 || id >= frames.length || frames[id] == null) {
            return null;
        }
        int sheet = frames[id][0];
        if (sheets[sheet] == null && resources[sheet] != null) {
            byte[] png = (byte[]) resources[sheet];
            sheets[sheet] = Image.createImage(png, 0, png.length);
        }
        return sheets[sheet];
    }

    /** Selects a font (-1 small, -2 medium, -3 small bold) and face (3 = shadowed). */
    public static void setFont(int fontId, int fontFace) {
        font = fontId;
        face = fontFace;
    }

    public static int getFont() {
        return font;
    }

    private static Font lcduiFont(int fontId) {
        return Font.getFont(Font.FACE_SYSTEM, fontId == -3 ? Font.STYLE_BOLD : Font.STYLE_PLAIN,
                fontId == -2 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    public static int fontHeight(int fontId) {
        return lcduiFont(fontId).getHeight();
    }

    public static int textWidth(int fontId, String s, int off, int len) {
        return lcduiFont(fontId).substringWidth(s, off, len);
    }

    /** 0 = text colour, 1 = shadow colour. */
    public static void setColorComponent(int which, int rgb) {
        if (which == 0) {
            foreground = rgb;
        } else {
            background = rgb;
        }
    }

    public static void drawString(String s, int off, int len, int x, int y, int anchor) {
        Graphics g = getGraphics();
        g.setFont(lcduiFont(font));
        if (anchor == 0) {
            anchor = Graphics.TOP | Graphics.LEFT;
        }
        if (face == 3) {
            g.setColor(background);
            g.drawSubstring(s, off, len, x + 1, y + 1, anchor);
        }
        g.setColor(foreground);
        g.drawSubstring(s, off, len, x, y, anchor);
    }

    // ----- records -----

    /** The store's record, or null when there is none. */
    public static byte[] loadStore(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    public static void saveStore(String name, byte[] data) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {}
    }

    // ----- sound and vibration -----

    /** Replaces the music with sound id, played loops times (-1 = forever); nothing while sound is off. */
    public static void playSound(int id, int loops) {
        stopSound();
        if (!soundOn) {
            return;
        }
        try {
            player = Manager.createPlayer(midlet.getClass().getResourceAsStream("/s" + id + ".mid"), "audio/midi");
            player.setLoopCount(loops);
            player.start();
        } catch (Exception e) {
            player = null;
        }
    }

    /** Stops the sound that is playing. */
    public static void stopSound() {
        try {
            if (player != null) {
                player.close();
            }
        } catch (Exception e) {}
        player = null;
    }

    public static void setSound(boolean on) {
        soundOn = on;
        if (!on) {
            stopSound();
        }
    }

    public static boolean isSoundOn() {
        return soundOn;
    }

    public static void setVibrate(boolean on) {
        vibrateOn = on;
    }

    public static boolean isVibrateOn() {
        return vibrateOn;
    }

    public static void vibrate(int ms) {
        if (vibrateOn) {
            javax.microedition.lcdui.Display.getDisplay(midlet).vibrate(ms);
        }
    }
}
