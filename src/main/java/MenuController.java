/*
 * Drives the front end of a MIDP game: splash pages, menus built on one reusable Menu object, the
 * step-by-step level loading sequence, saved progress and a small queue of hiscore entries shown
 * as timed message menus. The platform calls handleKey, tick and runFrame each cycle. Which of
 * them does work depends on state (2 splash, 3 menus, 4 in play) and on currentMenu, since null
 * means the game owns the screen. Menu buttons and items carry option ids that handleAction and
 * handleCommand switch on, and most paths end in buildMenu refilling the shared menu. Progress
 * lives in static GameData fields and is written to two record stores by saveGame. Title and logo
 * images are assembled in memory as PNG bytes with hand-built chunks, CRCs and an uncompressed
 * zlib stream.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuController {
  /**
   * Null while the game owns input and drawing; otherwise it is set to menu, the single instance
   * that buildMenu refills.
   */
  private Menu currentMenu = null;
  private Menu menu = new Menu();
  /**
   * Screen phase: 1 before any screen is chosen, 2 while splash pages play, 3 in the menus, 4
   * during play. Only state 4 passes keys and ticks to the game.
   */
  private int state = 1;

  /**
   * When set, the main menu gains an extra item with action 55.
   */
  private static boolean bonusUnlocked = false;
  private static final byte[] cheatCode = {2, 3, 2, 13, 17, 19, 1, 2};
  /**
   * Position reached in cheatCode; back to 0 on a non-matching key or after the whole sequence.
   */
  private byte cheatPos;

  /**
   * Refreshed from Platform.getGraphics() at the start of each runFrame; drawItem and drawProgress
   * draw through it, so they rely on runFrame having run first.
   */
  private static Graphics graphics;
  /**
   * Decides whether the main menu leads to the level list and where the back buttons of menu 42
   * lead.
   */
  private static boolean hasSave;

  /**
   * Progress bar step, cycling 0 to 10 in drawProgress.
   */
  private int frame = 0;
  /**
   * Computed once at class load from the screen size, so Platform.screenWidth and screenHeight
   * must be set before this class is first used. Example: a 240x320 screen gives a bar 144 pixels
   * wide and 17 high.
   */
  private static final int barWidth  = (60 * Platform.screenWidth / 100);
  private static final int barHeight = (5 * Platform.screenHeight / 100) + 1;

  /**
   * Splash pages load as screenPrefix + page number + .png and stay up for splashDelay
   * milliseconds each, on screenColor except page 0.
   */
  private static String screenPrefix = "/d";
  private static int splashDelay = 3000;
  private static int screenColor = 0xFFFFFF;

  /**
   * Splash page counter: -2 before the first page, -1 for the first image, then 0, 1 and so on
   * until an image fails to load.
   */
  private int pageIndex;
  private long startTime;
  private Image image;

  /**
   * Number of playable levels, from 2 at a fresh start up to levelCount; it is the first byte of
   * the saved record.
   */
  public static byte unlockedCount = 2;
  public boolean playing = false;
  public static boolean paused;
  /**
   * Index of the chosen level, 0 to levelCount - 1, used to index levelOffsets, caps, textLevel
   * and textAlt.
   */
  public static byte selected = 0;
  public static short score = 0;
  public static byte lives;

  public static final byte levelCount = 11;

  /**
   * Per-level tables with levelCount entries each. nextStep shows and hides levelOffsets[selected]
   * and the id after it, and caps decides GameData.flag.
   */
  public static final short[] levelOffsets = {46, 15, 20, 24, 26, 30, 32, 38, 40, 42, 44};

  private static final boolean[] caps = {false, false, false, false, false, false, false, true, false, true, true};

  /**
   * Text ids for each level's name and its second text, used by the level list, the briefing and
   * the pause menu.
   */
  private static final short[] textLevel = {29, 30, 31, 33, 34, 37, 38, 41, 42, 43, 44};
  private static final short[] textAlt = {56, 57, 58, 60, 61, 64, 65, 68, 69, 70, 71};

  public static Image titleImage;
  public static Image logoImage;

  /**
   * CRC-32 lookup table, filled by buildCrcTable the first time encodePng runs.
   */
  private static long[] crcTable = new long[256];
  private static boolean crcBuilt = false;

  /**
   * Three-slot queue of name/score pairs; hiscoreCount counts the filled slots from index 0, and
   * empty slots hold null and -1.
   */
  public static String[] hiscoreNames = new String[3];
  public static int[] hiscoreScores = new int[3];
  public static int hiscoreCount;

  /**
   * True while queued entries are being shown; processInput then opens menu 39 instead of ticking
   * the game.
   */
  public static boolean enteringName = false;

//*************************************************************************************************************************
//* Canvas related
//*************************************************************************************************************************

 /**
  * Draws menu backgrounds and items
  */
  public final boolean drawItem(Menu source, MenuItem item, int op, int x, int y, int width, int height) {
    if (state == 1) return true;

    if (op == 2) return false;

    // Operation 1 paints the background black: the whole screen for most menus, only the item
    // rectangle for kinds 4 and 5, so the rest of the screen keeps what was drawn before.
    if (op == 1) {
      graphics.setColor(0);

      // Menus of kind 4 and 5 clear only their item area
      if (source.kind != 4 && source.kind != 5) {
        graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
      } else {
        graphics.fillRect(x, y, width, height);
      }

      // Countdown bar of a timed message
      if ((source.kind == 4 || source.kind == 5) && source.kind == 4) {
        // Drawn only in game mode 2 with selected above 0 outside level 160, the same test tick
        // uses. The fill is 4000 - timer, so the bar empties as tick moves timer toward 4000. The
        // clip is widened to the whole screen for the bar and restored to the item area
        // afterwards.
        if (GameData.gameMode == 2 && selected > 0 && GameData.selectedLevel != 160) {
          graphics.setClip(0, 0, Platform.screenWidth, Platform.screenHeight);
          GameData.drawBar(Platform.screenWidth >> 1, Platform.screenHeight > 128 ? 14 : 3,
                           Platform.screenWidth - 30, 19, 4000,
                           4000 - GameData.timer);
          graphics.setClip(x, y, width, height);
        }
      }
      return false;
    }

    if (op == 10) return false;

    // Operation 8 draws an enabled item's label 2 pixels down, white when item.value is true and
    // grey (0x808080) otherwise; locked levels in the level list get value false.
    if (op == 8 && item.isEnabled()) {
      item.label.draw(x, y + 2, item.value ? 0xFFFFFF : 0x808080, 0);
      return false;
    }
    return true;
  }

//*************************************************************************************************************************
//* External Events
//*************************************************************************************************************************

 /**
  * Handle key input
  */
  public final void handleKey(int keyCode) {
    // With a menu open, each key goes first to the cheat check, which never consumes it, then to
    // the menu. Without a menu, keys reach the game only in state 4, and splash state 2 ignores
    // them.
    if (currentMenu != null) {
      if (checkCheat(keyCode, currentMenu)) return;
      currentMenu.processInput(keyCode);
    } else {
      if (state == 2) return;
      if (state == 4) dispatchKey(keyCode);
    }
  }

 /**
  * Per-tick update
  */
  public final int tick(int delta) {
    // The game is ticked when no menu is shown, and also while paused over a kind-4 message, so
    // processInput can open the pause screen.
    if (currentMenu == null || (paused && currentMenu.kind == 4)) {
      if (state == 2) return 0;
      if (state == 4) return processInput(delta);
    } else {
      currentMenu.update();
      currentMenu.clearPending();

      // Timed message: dismiss it once the countdown has run out
      if (currentMenu.kind == 4 && GameData.gameMode == 2 && GameData.selectedLevel != 160 && selected > 0) {
        // Adds the frame time each tick. With a 50 ms frameDelta, timer passes 4000 on the 81st
        // tick; it is reset and action 44 closes the message and moves on to the next queued
        // entry.
        GameData.timer += Platform.frameDelta;
        if (GameData.timer > 4000) {
          GameData.timer = 0;
          Platform.controller.handleAction(44);
        }
      } else if (currentMenu.kind == 0) {
      }
    }
    return 0;
  }

 /**
  * Per-frame drawing: splash screens, game, menu and the loading bar.
  */
  public final int runFrame(int arg1, int phase) {
    graphics = Platform.getGraphics();

    // The first call in the splash state (pageIndex -2) loads the first image. Later calls clear
    // the screen, draw the current page centred and load the next page once splashDelay
    // milliseconds have passed. loadImage leaves state 2 when an image can't be loaded.
    if (state == 2) {
      if (pageIndex < -1) {
        loadImage(false);
      } else {
        // Page 0 takes its background from the first palette entry of its own PNG, and readColor
        // reads it again on every frame; other pages use screenColor.
        graphics.setColor(pageIndex == 0 ? readColor() : screenColor);
        graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        drawImage();
        if (System.currentTimeMillis() - startTime > splashDelay) loadImage(false);
      }
      return 0;
    }

    // Phase 1 returns any nonzero value from GameData.readValue during play; otherwise it draws
    // the menu. Phase 2 covers the whole screen with the loading bar outside states 1 and 2.
    if (phase == 1) {
      int code;
      if (state == 4 && (code = GameData.readValue()) != 0) return code;
      if (currentMenu != null && state != 5) currentMenu.drawAll();
    } else if (phase == 2 && state != 1 && state != 2) {
      drawProgress();
    }
    return 0;
  }

 /**
  * Draw a text/sprite widget.
  */
  public static void drawText(String text, int kind, int x, int y, int anchor) {
    // Kind 1 draws sprite 52 when anchor is 0 or 0x10, the only values for which OR-ing in 0x10
    // gives 16, and sprite 51 otherwise. Kind 2 draws sprite 19 only in game modes 1 and 2. Any
    // other kind draws the text white on black in font -3.
    if (kind == 1) {
      Platform.drawSprite(x, y, anchor, (anchor | 0x10) == 16 ? 52 : 51);
    } else if (kind == 2) {
      if (GameData.mode == 1 || GameData.mode == 2) {
        Platform.drawSprite(x, y, anchor, 19);
      }
    } else {
      Platform.setFont(-3, 3);
      Platform.setAttr(0, 0xFFFFFF);
      Platform.setAttr(1, 0);
      Platform.drawString(text, 0, text.length(), x, y, anchor);
    }
  }

  /**
   * Line height used for layout: the metric of font -3 plus 4 pixels.
   */
  public static int getFontHeight() {
    return Platform.getFontMetric(-3) + 4;
  }

//*************************************************************************************************************************
//* Internal Logic — event & menu construction
//*************************************************************************************************************************

 /**
  * Handle application events.
  */
  public final void onEvent(int event) {
    // Event 1 resets the game mode, shows button 9, fills sineTable and opens screen 1. Event 3
    // pauses only during play, after which tick routes to processInput.
    if (event == 1) {
      GameData.mode = 0;
      restart();
      Platform.showScreen(1);
    }
    if (event == 3 && state == 4) paused = true;
  }

 /**
  * Runs one step of a command; returns the next step, 0 when done.
  */
  public final int handleCommand(int selectedId, int item) {
    int e;

    switch (selectedId) {
      case 0:
        Platform.showScreen(2);
        return 0;

      case 1:
        if (item == 0) return 1;
        if (item == 1) {
          // pageIndex -2 makes the next runFrame load the first splash image and start the splash
          // sequence.
          pageIndex = -2;
          state = 2;
          return 2;
        }
        if (item == 2) {
          // Step 2 resets the game screen and reads saved progress before the command ends.
          clearScreen();
          loadGame();
          return 0;
        }
        return 0;

      case 2:
        // Steps 0 and 1 hide and then show buttons 13, 11 and 12. Step 2 opens the options menu
        // (27) when a menu of another kind than 19 is showing; otherwise it drops the menu and
        // builds the sound question (21).
        if (item == 0) {
          Platform.hideButton(13);
          Platform.hideButton(11);
          Platform.hideButton(12);
          return 1;
        }
        if (item == 1) {
          Platform.showButton(13);
          Platform.showButton(11);
          Platform.showButton(12);
          return 2;
        }
        if (item == 2) {
          if (currentMenu != null && currentMenu.kind != 19) {
            buildMenu(27);
          } else {
            currentMenu = null;
            buildMenu(21);
          }
          return 0;
        }
        return 0;

      case 3:
      case 4:
        if (item == 0) {
          // Commands 3 and 4 are the two buttons of menu 21: 3 turns sound on and plays sound 0, 4
          // turns it off. Step 1 opens the vibration question (22), and any later step breaks out
          // to the shared tail below.
          Platform.setSoundOn(selectedId == 3);
          if (Platform.isSoundOn()) Platform.playSound(0);
          return 1;
        }
        if (item == 1) {
          buildMenu(22);
          return 0;
        }
        break;

      case 5:
      // Commands 5 and 6, the buttons of menu 22, go straight to the shared tail, which turns
      // vibration on for 5 and off for 6.
      case 6:
        break;

      case 7:
        // Step 0 stops the platform and resets the game screen. Step 1 returns to the menus,
        // chosen by GameData.menuState: 1 gives the score summary (53), 2 gives the level list
        // (25) when GameData.hasProgress is set and menu 40 otherwise, and any other value gives
        // the main menu (23).
        if (item == 0) {
          Platform.stop();
          clearScreen();
          return 1;
        }
        if (item == 1) {
          state = 3;
          paused = false;

          if (GameData.menuState == 1) {
            buildMenu(53);
          } else if (GameData.menuState == 2) {
            if (!GameData.hasProgress) {
              buildMenu(40);
            } else {
              playing = false;
              buildMenu(25);
            }
          } else {
            playing = false;
            buildMenu(23);
          }
          Platform.setButtonState(14, -1);
          return 0;
        }
        return 0;

      case 8:
      case 51:
        // Level start sequence: step 0 stops the platform and jumps to step 100, and nextStep runs
        // steps 100 to 106, ending with 199, which is mapped to step 1. Step 1 starts a new game
        // or calls GameData.loadSave, switches to state 4 and hands the screen to the game.
        if (item == 0) {
          Platform.stop();
          return 100;
        }
        if (item >= 100 && item < 200) {
          e = nextStep(item);
          if (e == 199) e = 1;
          return e;
        }
        if (item == 1) {
          // playing tells a fresh start apart from going back to a game already running; action 11
          // clears it.
          if (!playing) {
            playing = true;
            paused = false;
            GameData.startGame();
          } else {
            GameData.loadSave();
          }
          state = 4;
          clearMenu();
          return 0;
        }
        return 0;

      case 16:
        // Order matters: saveGame writes the zeroed progress but also sets hasSave, so hasSave is
        // cleared afterwards. Menu 42 is then built with the no-save actions 46 and 23.
        resetGame();
        saveGame();
        hasSave = false;
        playing = false;
        buildMenu(42);
        return 0;

      case 20:
      case 58:
        // Step 0 stores the current menu's value as GameData.levelIndex and saves; step 1 returns
        // to the options menu. Other steps fall into the sound toggle code below and end at its
        // final return 0.
        if (item == 0) {
          GameData.levelIndex = (byte) currentMenu.value;
          saveGame();
          return 1;
        }
        if (item == 1) {
          buildMenu(27);
          return 0;
        }
        // fall through
      case 17: {
        // Toggles sound and relabels the selected item with text 79 or 80 to match. Step 0
        // continues to step 1 only when sound was turned on, and step 1 resets button state 14
        // unless the game is paused.
        currentMenu.getSelected();
        if (item == 0) {
          Platform.setSoundOn(!Platform.isSoundOn());
          MenuItem mi = currentMenu.getSelected();
          mi.setLabel(Platform.getText(Platform.isSoundOn() ? 79 : 80), mi.label.value);
          if (Platform.isSoundOn()) {
            Platform.playSound(0);
            return 1;
          } else {
            return 0;
          }
        } else if (item == 1) {
          if (!paused) Platform.setButtonState(14, -1);
          return 0;
        } else {
          return 0;
        }
      }

      case 29:
      case 30:
        buildMenu(selectedId);
        return 0;

      case 56:
        // Step 0 clears game data and shows button 12; step 1 opens the pause menu (32) and stops
        // the platform.
        if (item == 0) {
          GameData.clear();
          Platform.showButton(12);
          return 1;
        }
        if (item == 1) {
          buildMenu(32);
          Platform.stop();
          return 0;
        }
        return 0;

      case 57:
        // Resume sequence: step 0 hides button 12, step 1 restores the game with
        // GameData.loadSave, step 2 leaves the menu and step 3 ends.
        if (item == 0) {
          Platform.hideButton(12);
          return 1;
        }
        if (item == 1) {
          GameData.loadSave();
          return 2;
        }
        if (item == 2) {
          clearMenu();
          return 3;
        }
        if (item == 3) {
          return 0;
        }
        return 0;

      case 59:
        // Toggles vibration, relabels the item with text 81 or 82 and vibrates for 1000 ms when
        // vibration was turned on.
        if (item == 0) {
          Platform.setVibrationOn(!Platform.isVibrationOn());
          MenuItem mi = currentMenu.getSelected();
          mi.setLabel(Platform.getText(Platform.isVibrationOn() ? 81 : 82), mi.label.value);
          if (Platform.isVibrationOn()) Platform.vibrate(1000);
          return 0;
        }
        return 0;

      default:
        return 0;
    }

    // Remaining answers: set vibration and show the main menu
    Platform.setVibrationOn(selectedId == 5);
    // Also reached by commands 3 and 4 on steps other than 0 and 1; selectedId is not 5 there, so
    // vibration is turned off.
    state = 3;
    buildMenu(23);
    Platform.setButtonState(14, -1);
    return 0;
  }

 /**
  * Handle a menu action.
  */
  public final void handleAction(int optionId) {
    // Ids 2 to 8, 16, 17, 20, 30, 49, 58 and 59 become screens through Platform.showScreen. The
    // long list of ids that break only rebuild the menu with the same id, and the rest change
    // state first.
    switch (optionId) {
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
      case 59:
        Platform.showScreen(optionId);
        return;

      case 11:
        // Clearing playing makes step 1 of handleCommand case 8 call GameData.startGame instead of
        // GameData.loadSave.
        playing = false;
        Platform.refresh();
        Platform.showScreen(8);
        return;

      case 12:
        // Unpauses; during play it also opens screen 57.
        paused = false;
        if (state == 4) Platform.showScreen(57);
        Platform.refresh();
        return;

      case 13:
        Platform.closeMenu();
        return;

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
      case 54:
        break;

      case 18:
        return;

      case 23:
        // The main menu drops the last splash image before it is rebuilt.
        image = null;
        break;

      case 43:
      case 44:
        // Actions 43 and 44 are the buttons of a message menu, and tick also fires 44 on timeout.
        // Both move game mode 2 to 3, 44 also clears GameData.playing, and removeHiscore then
        // drops the entry shown.
        if (GameData.gameMode == 2) GameData.gameMode = 3;
        if (optionId == 44) GameData.playing = false;
        removeHiscore();
        return;

      case 45:
        // Stores the shared menu's value as the selected level and opens the briefing menu (26).
        selected = (byte) menu.value;
        buildMenu(26);
        return;

      case 46:
        GameData.levelIndex = (byte) menu.value;
        buildMenu(25);
        return;

      case 47:
        byte[] t = new byte[8];

        // Spend pending credits onto the level bars.
        for (; GameData.pendingCount > 0; GameData.pendingCount--) {
          // Credits go round-robin over 8 slots starting at GameData.pendingIndex, which wraps
          // after 7 and carries over to the next call. Example: pendingIndex 6 and pendingCount 3
          // add one each to t[6], t[7] and t[0] and leave pendingIndex at 1.
          t[GameData.pendingIndex]++;
          GameData.pendingIndex++;
          if (GameData.pendingIndex > 7) GameData.pendingIndex = 0;
        }
        // Slot order: t[0] goes to levelA, t[1] to levelB, and t[2] to t[7] alternate between
        // levelsC and levelsD for indexes 0, 1 and 2. Every value is capped at 6, the same maximum
        // checkCheat sets.
        GameData.levelA += t[0];
        if (GameData.levelA > 6) GameData.levelA = 6;
        GameData.levelB += t[1];
        if (GameData.levelB > 6) GameData.levelB = 6;
        GameData.levelsC[0] += t[2];
        if (GameData.levelsC[0] > 6) GameData.levelsC[0] = 6;
        GameData.levelsD[0] += t[3];
        if (GameData.levelsD[0] > 6) GameData.levelsD[0] = 6;
        GameData.levelsC[1] += t[4];
        if (GameData.levelsC[1] > 6) GameData.levelsC[1] = 6;
        GameData.levelsD[1] += t[5];
        if (GameData.levelsD[1] > 6) GameData.levelsD[1] = 6;
        GameData.levelsC[2] += t[6];
        if (GameData.levelsC[2] > 6) GameData.levelsC[2] = 6;
        GameData.levelsD[2] += t[7];
        if (GameData.levelsD[2] > 6) GameData.levelsD[2] = 6;

        // Finishing the highest unlocked level unlocks the next one, but never past levelCount.
        // Example: unlockedCount 2 and selected 1 give 3; replaying level 0 changes nothing.
        if (selected < levelCount - 1 && selected + 1 == unlockedCount) unlockedCount++;

        saveGame();
        playing = false;

        // After the last level the hi-score list (14) is shown; otherwise the level list (25).
        if (selected == levelCount - 1) {
          buildMenu(14);
          return;
        } else {
          buildMenu(25);
          return;
        }

      default:
        return;
    }
    // Cases that break rebuild the menu whose id equals the action.
    buildMenu(optionId);
  }

  /**
   * The 'swat' record holds unlockedCount at byte 0, levelIndex at byte 1, then levelA, levelB,
   * levelsC[0..2] and levelsD[0..2] at bytes 2 to 9, then levelCount flag bytes, 21 bytes in all.
   * The 'hisc' record holds one byte per level except the last and is read only when 'swat'
   * exists. A short record throws, which is caught, so the fields read so far stay as loaded.
   */
  private static void loadGame() {
    byte[] data;

    if ((data = Platform.loadData("swat")) != null) {
      try {
        int pos = 0;
        unlockedCount = data[pos++];

        // Only progress past the initial two levels counts as a save; the count is then clamped to
        // levelCount.
        if (unlockedCount > 2) hasSave = true;
        if (unlockedCount > levelCount) unlockedCount = levelCount;

        GameData.levelIndex = data[pos++];
        GameData.levelA = data[pos++];
        GameData.levelB = data[pos++];
        GameData.levelsC[0] = data[pos++];
        GameData.levelsC[1] = data[pos++];
        GameData.levelsC[2] = data[pos++];
        GameData.levelsD[0] = data[pos++];
        GameData.levelsD[1] = data[pos++];
        GameData.levelsD[2] = data[pos++];

        for (byte d = 0; d < levelCount; d++) {
          GameData.flags[d] = data[pos++];
        }

        if ((data = Platform.loadData("hisc")) != null) {
          for (byte c = 0; c < levelCount - 1; c++) {
            // & 0xFF reads each stored byte as a value from 0 to 255.
            GameData.hiscores[c] = (short) (data[c] & 0xFF);
          }
        }
      } catch (Exception e) {
        // ignore
      }
      return;
    }
    resetGame();
  }

  /**
   * Writes the layout loadGame reads into a 10 + levelCount byte array, then the hi-scores as one
   * byte each. Only the low 8 bits of a hi-score are kept, so 300 is read back as 44.
   */
  private static void saveGame() {
    int pos = 0;
    byte[] d = new byte[10 + levelCount];

    d[pos++] = unlockedCount;
    d[pos++] = GameData.levelIndex;
    d[pos++] = GameData.levelA;
    d[pos++] = GameData.levelB;
    d[pos++] = GameData.levelsC[0];
    d[pos++] = GameData.levelsC[1];
    d[pos++] = GameData.levelsC[2];
    d[pos++] = GameData.levelsD[0];
    d[pos++] = GameData.levelsD[1];
    d[pos++] = GameData.levelsD[2];

    for (byte a = 0; a < levelCount; a++) {
      d[pos++] = GameData.flags[a];
    }

    Platform.saveData("swat", d);
    // Set as soon as progress is written, so command 16 clears it again after its save.
    hasSave = true;

    pos = 0;
    d = new byte[levelCount - 1];

    for (byte b = 0; b < levelCount - 1; b++) {
      d[pos++] = (byte) GameData.hiscores[b];
    }

    Platform.saveData("hisc", d);
  }

  /**
   * Restores fresh-start values: two levels unlocked and every stat, flag and hi-score at 0. It
   * changes memory only, so saveGame must follow to change the stored records.
   */
  private static final void resetGame() {
    unlockedCount = 2;
    GameData.levelIndex = 0;
    GameData.levelA = 0;
    GameData.levelB = 0;
    GameData.levelsC[0] = 0;
    GameData.levelsC[1] = 0;
    GameData.levelsC[2] = 0;
    GameData.levelsD[0] = 0;
    GameData.levelsD[1] = 0;
    GameData.levelsD[2] = 0;

    for (byte a = 0; a < levelCount; a++) {
      GameData.flags[a] = 0;
    }

    for (byte b = 0; b < levelCount - 1; b++) {
      GameData.hiscores[b] = 0;
    }
  }

  /**
   * Draws a centred bar: a 0x6C709A outline, a black interior inset by 1 pixel and a fill of
   * barWidth * frame / 10 - 2 pixels. Example: barWidth 144 and frame 5 give 70 pixels; at frame 0
   * the width is -2, and MIDP fillRect draws nothing. frame moves once per call and wraps after
   * 10, so the bar loops rather than tracking the steps.
   */
  private void drawProgress() {
    graphics.setColor(0);
    graphics.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
    graphics.setColor(0x6C709A);
    graphics.fillRect((Platform.screenWidth - barWidth) / 2, (Platform.screenHeight - barHeight) / 2, barWidth, barHeight);
    graphics.setColor(0);
    graphics.fillRect(((Platform.screenWidth - barWidth) / 2) + 1, ((Platform.screenHeight - barHeight) / 2) + 1, barWidth - 2, barHeight - 2);
    graphics.setColor(0x3A3C5B);
    graphics.fillRect(((Platform.screenWidth - barWidth) / 2) + 1, ((Platform.screenHeight - barHeight) / 2) + 1, (barWidth * frame / 10) - 2, barHeight - 2);

    frame++;
    if (frame > 10) {
      frame = 0;
    }
  }

  /**
   * noFade loads d0.png without moving to the next page or restarting the timer. Otherwise
   * pageIndex advances: -1 loads vive.png, and 0 and up load /d0.png, /d1.png and so on, while
   * startTime restarts the splashDelay wait.
   */
  private void loadImage(boolean noFade) {
    try {
      String imageFile;

      if (noFade) {
        imageFile = "/d0.png";
      } else {
        pageIndex ++;
        if (pageIndex == -1) {
          imageFile = "/vive.png";
        } else {
          imageFile = screenPrefix + String.valueOf(pageIndex) + ".png";
        }
        startTime = System.currentTimeMillis();
      }

      image = Image.createImage(imageFile);

      // Image.createImage throws when the resource is missing, so the first page that fails ends
      // the splash: state 3, screen 0 and the image released.
      if (image != null) return;
    } catch (Exception e) {
    }

    state = 3;
    Platform.showScreen(0);
    image = null;
  }

  private void drawImage() {
    // Anchor 3 is HCENTER | VCENTER, which centres the image on the screen.
    graphics.drawImage(image, Platform.screenWidth >> 1, Platform.screenHeight >> 1, 3);
  }

  /**
   * Runs one step of the level loading sequence per call and returns the next step: 199 after the
   * last, -1 for a step outside 100 to 106.
   */
  private static int nextStep(int step) {
    switch (step) {
      case 100:
        Platform.hideButton(11);
        Platform.hideButton(12);
        return 101;

      case 101:
        Platform.showButton(0);
        Platform.showButton(3);
        Platform.showButton(1);
        Platform.showButton(2);
        return 102;

      case 102:
        // Builds titleImage and logoImage from resources before the level's own ids are shown.
        loadImages();
        Platform.hideButton(0);
        Platform.hideButton(3);
        Platform.hideButton(1);
        Platform.hideButton(2);
        return 103;

      case 103: {
        // Example: level 0 gives levelOffsets[0] = 46, so ids 46 and 47 are shown here and hidden
        // again in step 104.
        short v = levelOffsets[selected];
        Platform.showButton(v);
        Platform.showButton(v + 1);
        Platform.showButton(17);
        return 104;
      }

      case 104: {
        // Empties the hiscore queue before GameData loads and initialises the chosen level. caps
        // marks levels 7, 9 and 10, the ones that set GameData.flag.
        clearHiscores();
        GameData.load(selected);
        GameData.init(selected);
        short id = levelOffsets[selected];
        GameData.flag = false;
        if (caps[selected]) GameData.flag = true;
        Platform.hideButton(id);
        Platform.hideButton(id + 1);
        Platform.hideButton(17);
        return 105;
      }

      case 105:
        Platform.showButton(8);
        Platform.showButton(6);
        Platform.showButton(4);
        Platform.showButton(7);
        return 106;

      case 106:
        Platform.showButton(5);
        return 199;

      default:
        return -1;
    }
  }

  /**
   * Hides the same five ids that steps 105 and 106 show.
   */
  private static void hideButtons() {
    Platform.hideButton(8);
    Platform.hideButton(7);
    Platform.hideButton(4);
    Platform.hideButton(6);
    Platform.hideButton(5);
  }

  /**
   * Resets game data and puts the ids back in their menu layout: the five level ids hidden, and 11
   * and 12 shown again after step 100 hid them.
   */
  private void clearScreen() {
    GameData.clear();
    hideButtons();
    Platform.showButton(11);
    Platform.showButton(12);
  }

  /**
   * Fills sineTable; until this runs the table is all zeros and cos returns 0.
   */
  private static void restart() {
    Platform.showButton(9);
    buildSineTable();
  }

  /**
   * Refills the one shared Menu: it clears it, resets style, title, background, wrap and position,
   * and sets kind to id. Some ids then override kind (21 to 6, 22 to 7, 23 to 0, 25 to 1, 26 to 2,
   * 32, 33, 34, 36 and 38 to 5, 39 to 4), which drives the cheat check, background clearing and
   * timed messages. The fourth addButton argument and the last MenuItem argument use the same
   * numbers handleAction switches on.
   */
  private void buildMenu(int id) {
    menu.clear();
    menu.setStyle(0);
    menu.setStyle(1);
    menu.title = null;
    menu.background = null;
    menu.kind = id;

    menu.wrap = false;
    menu.setPosition(9, -1);
    menu.setOption(12, -2);

    switch (id) {
      case 14:
      case 15:
        menu.addTitle(Platform.getText(20), -1, 1);
        if (id == 14) {
          menu.addButton(1, Platform.getText(73), 0, 23, true);
        } else {
          menu.addButton(0, Platform.getText(99), 0, 23, true);
        }
        // Lists the hi-score of every level except the last, ten entries: entry i shows the name
        // of level i + 1, text 201 and GameData.hiscores[i].
        for (int i = 0; i < levelCount - 1; i++) {
          MenuItem item = new MenuItem(Platform.getText(textLevel[i + 1]) + Platform.getText(201) + ": " + Integer.toString(GameData.hiscores[i]), -1, menu, -1);
          menu.addItem(item);
        }
        break;
      case 21:
        menu.kind = 6;
        menu.addTitle(Platform.getText(15), -1, 1);
        menu.addButton(0, Platform.getText(100), 0, 3, false);
        menu.addButton(1, Platform.getText(101), 0, 4, false);
        menu.addItem(new MenuItem(Platform.getText(17), -1, menu, -1));
        break;
      case 22:
        menu.kind = 7;
        menu.addTitle(Platform.getText(16), -1, 1);
        menu.addButton(0, Platform.getText(100), 0, 5, false);
        menu.addButton(1, Platform.getText(101), 0, 6, false);
        menu.addItem(new MenuItem(Platform.getText(18), -1, menu, -1));
        break;
      case 23:
        menu.kind = 0;
        menu.addTitle(Platform.getText(8), -1, 1);
        menu.addButton(0, Platform.getText(72), 0, -2, true);
        // With a save the menu leads to the level list (25) and to menu 28, whose first button
        // resets progress through command 16; without one it leads to menu 42 instead.
        if (hasSave) {
          menu.addItem(new MenuItem(Platform.getText(83), -1, menu, 25));
          menu.addItem(new MenuItem(Platform.getText(21), -1, menu, 28));
        } else {
          menu.addItem(new MenuItem(Platform.getText(21), -1, menu, 42));
        }
        if (bonusUnlocked) menu.addItem(new MenuItem(Platform.getText(9), -1, menu, 55));
        menu.addItem(new MenuItem(Platform.getText(20), -1, menu, 14));
        menu.addItem(new MenuItem(Platform.getText(75), -1, menu, 27));
        menu.addItem(new MenuItem(Platform.getText(76), -1, menu, 30));
        menu.addItem(new MenuItem(Platform.getText(23), -1, menu, 29));
        menu.addItem(new MenuItem(Platform.getText(74), -1, menu, 31));
        break;
      case 25:
        menu.kind = 1;
        menu.addTitle(Platform.getText(10), -1, 1);
        menu.addButton(0, Platform.getText(72), 0, -2, true);
        menu.addButton(1, Platform.getText(73), 0, hasSave ? 23 : 42, true);
        // Unlocked levels come first; the rest are added with value false, which drawItem paints
        // grey. Example: unlockedCount 2 leaves items 2 to 10 grey. With a save, selectItem is
        // called with the highest unlocked level.
        for (int i = 0; i < unlockedCount; i++) {
          MenuItem item = new MenuItem(Platform.getText(textLevel[i]), -1, menu, 45);
          menu.addItem(item);
        }
        for (int i = unlockedCount; i < levelCount; i++) {
          MenuItem item = new MenuItem(Platform.getText(textLevel[i]), -1, menu, 45);
          menu.addItem(item);
          menu.getItem(i).value = false;
        }
        if (hasSave) menu.selectItem(unlockedCount - 1);
        break;
      case 26:
        menu.kind = 2;
        menu.addTitle(Platform.getText(11), -1, 1);
        menu.addButton(0, Platform.getText(4), 0, 11, true);
        menu.addButton(1, Platform.getText(73), 0, 25, true);
        menu.addItem(new MenuItem(Platform.getText(textLevel[selected]), -1, menu, -1));
        menu.getItem(0).setOption(12, 10);
        menu.addItem(new MenuItem(Platform.getText(textAlt[selected]), -1, menu, -1));
        break;
      case 27:
        menu.addTitle(Platform.getText(75), -1, 1);
        menu.addButton(0, Platform.getText(72), 0, -2, true);
        menu.addButton(1, Platform.getText(73), 0, 23, true);
        if (hasSave) menu.addItem(new MenuItem(Platform.getText(25), -1, menu, 42));
        menu.addItem(new MenuItem(Platform.getText(Platform.isSoundOn() ? 79 : 80), -1, menu, 17));
        menu.addItem(new MenuItem(Platform.getText(Platform.isVibrationOn() ? 81 : 82), -1, menu, 59));
        break;
      case 28:
        menu.addTitle(Platform.getText(24), -1, 1);
        menu.addButton(0, Platform.getText(100), 0, 16, false);
        menu.addButton(1, Platform.getText(101), 0, 23, true);
        menu.addItem(new MenuItem(Platform.getText(22), -1, menu, -1));
        break;
      case 29:
        menu.addTitle(Platform.getText(23), -1, 1);
        menu.addButton(1, Platform.getText(73), 0, 23, true);
        // Inserts the MIDlet-Version attribute from the application descriptor into text 45.
        menu.addItem(new MenuItem(Platform.format(45, new String[]{Platform.midlet.getAppProperty("MIDlet-Version")}), -1, menu, -1));
        break;
      case 30:
        menu.addTitle(Platform.getText(76), -1, 1);
        // Back leads to the pause menu (32) when opened while paused, otherwise to the main menu;
        // menu 31 does the same.
        if (paused) {
          menu.addButton(1, Platform.getText(73), 0, 32, true);
        } else {
          menu.addButton(1, Platform.getText(73), 0, 23, true);
        }
        // Text 200 is used when Platform.getStatus(1) has bit 3 set and bits 0 and 2 clear, the
        // only case where masking with 0xD gives 0x08; otherwise text 199.
        menu.addItem(new MenuItem(Platform.format(86, new String[]{
            Platform.format(118, new String[]{Platform.getText((Platform.getStatus(1) & 0xD) == 0x08 ? 200 : 199)}),
            Platform.getText(129),
            Platform.getText(133),
            Platform.getText(137),
            Platform.getText(121),
            Platform.getText(116),
            Platform.getText(117),
            Platform.getText(119)}), -1, menu, -1));
        break;
      case 31:
        menu.addTitle(Platform.getText(74), -1, 1);
        menu.addButton(0, Platform.getText(100), 0, 13, false);
        if (paused) {
          menu.addButton(1, Platform.getText(101), 0, 32, true);
        } else {
          menu.addButton(1, Platform.getText(101), 0, 23, true);
        }
        menu.addItem(new MenuItem(Platform.getText(85), -1, menu, -1));
        break;
      case 32:
        menu.kind = 5;

        menu.addTitle(null, -1, 1);
        menu.addButton(0, Platform.getText(72), 0, -2, true);
        menu.addItem(new MenuItem(Platform.getText(83), -1, menu, 12));
        menu.addItem(new MenuItem(Platform.getText(84), -1, menu, 33));
        menu.addItem(new MenuItem(Platform.getText(75), -1, menu, 34));
        menu.addItem(new MenuItem(Platform.getText(76), -1, menu, 30));
        menu.addItem(new MenuItem(Platform.getText(77), -1, menu, 38));
        menu.addItem(new MenuItem(Platform.getText(78), -1, menu, 36));
        menu.addItem(new MenuItem(Platform.getText(74), -1, menu, 31));
        break;
      case 33:
        menu.kind = 5;
        menu.addTitle(Platform.getText(84), -1, 1);
        menu.addButton(1, Platform.getText(73), 0, 32, true);
        menu.addItem(new MenuItem(Platform.getText(textAlt[selected]), -1, menu, -1));
        break;
      case 34:
        menu.kind = 5;
        menu.addTitle(Platform.getText(75), -1, 1);
        menu.addButton(0, Platform.getText(72), 0, -2, true);
        menu.addButton(1, Platform.getText(73), 0, 32, true);
        menu.addItem(new MenuItem(Platform.getText(Platform.isVibrationOn() ? 81 : 82), -1, menu, 59));
        break;
      case 36:
        menu.kind = 5;
        menu.addTitle(Platform.getText(78), -1, 1);
        menu.addButton(0, Platform.getText(100), 0, 7, false);
        menu.addButton(1, Platform.getText(101), 0, 32, true);
        menu.addItem(new MenuItem(Platform.getText(85), -1, menu, -1));
        break;
      case 38:
        menu.kind = 5;
        menu.addTitle(Platform.getText(77), -1, 1);
        menu.addButton(0, Platform.getText(100), 0, 11, false);
        menu.addButton(1, Platform.getText(101), 0, 32, true);
        menu.addItem(new MenuItem(Platform.getText(85), -1, menu, -1));
        break;
      case 39:
        // Message menu for the first queued entry, labelled hiscoreNames[0] with value
        // hiscoreScores[0]; timer restarts at 0 so tick's countdown starts afresh. In game mode 2
        // outside level 160 it gets buttons 43 and 44, otherwise only 43.
        menu.kind = 4;
        menu.setOption(10, 102);
        menu.setOption(4, 64);
        menu.addTitle("", -1, 1);

        if (GameData.gameMode == 2 && GameData.selectedLevel != 160) {
          menu.addButton(0, Platform.getText(100), 0, 43, true);
          menu.addButton(1, Platform.getText(101), 0, 44, true);
        } else {
          menu.addButton(0, Platform.getText(99), 0, 43, true);
        }

        GameData.playing = true;
        GameData.timer = 0;

        menu.setOption(2, 0);
        menu.addItem(new MenuItem(hiscoreNames[0], hiscoreScores[0], menu, -1));

        if (menu.getSelectedIndex() > 89) {
          menu.setOption(11, 89);
        } else {
          menu.setOption(3, 32);
        }
        break;
      case 42:
        menu.addTitle(Platform.getText(25), -1, 1);
        // Without a save the choices go to action 46, which sets GameData.levelIndex and opens the
        // level list. With a save they go to command 58, which saves the choice, and the stored
        // levelIndex is selected.
        menu.addButton(0, Platform.getText(72), 0, hasSave ? 58 : 46, true);
        menu.addButton(1, Platform.getText(73), 0, hasSave ? 27 : 23, true);
        menu.addItem(new MenuItem(Platform.getText(26), -1, menu, hasSave ? 58 : 46));
        menu.addItem(new MenuItem(Platform.getText(27), -1, menu, hasSave ? 58 : 46));
        menu.addItem(new MenuItem(Platform.getText(28), -1, menu, hasSave ? 58 : 46));
        if (hasSave) menu.selectItem(GameData.levelIndex);
        break;
      case 53:
      case 54:
        // Shows score and lives; the button leads to the level list (25) when GameData.hasProgress
        // is set, else to action 47, which spends pending credits and saves.
        menu.addTitle(Platform.getText(GameData.hasProgress ? 13 : 12), -1, 1);
        menu.addButton(0, Platform.getText(4), 0, GameData.hasProgress ? 25 : 47, true);
        String desc = "";
        desc += Platform.getText(96);
        desc += "\n";
        desc += score;
        desc += "\n \n";
        desc += Platform.getText(97);
        desc += "\n";
        desc += lives;
        menu.addItem(new MenuItem(desc, -1, menu, -1));
        break;
      default:
        break;
    }
    // The menu becomes current only once it is filled; the platform is then told to show and
    // repaint it.
    currentMenu = menu;
    menu.update();

    Platform.showMenu(2);
    Platform.refresh();
  }

 /**
  * Leave the menu and set up the in-game commands.
  */
  private void clearMenu() {
    // With currentMenu null, handleKey and tick pass input and ticks to the game. Command 0 (text
    // 98) is always added, and command 1 (text 102) is added except in GameData mode 6.
    currentMenu = null;
    Platform.clearCommands();
    Platform.addCommand(0, Platform.getText(98), 1);
    if (GameData.mode != 6) Platform.addCommand(1, Platform.getText(102), 2);
    Platform.showMenu(2);
    Platform.refresh();
  }

  private boolean checkCheat(int key, Menu menu) {
    // Key sequence in the main menu unlocks all levels and upgrades
    if (menu.kind != 5 && menu.kind != 3 && menu.kind == 0) {
      // A wrong key restarts the match at 0 without being tested as a first key. Completing the
      // sequence unlocks every level and sets all eight stats to 6, in memory only. The method
      // always returns false, so the key still reaches the menu.
      if (cheatCode[cheatPos] == key) {
        cheatPos++;
        if (cheatPos == cheatCode.length) {
          cheatPos = 0;
          unlockedCount = levelCount;
          GameData.levelA = 6;
          GameData.levelB = 6;
          for (byte a = 0; a < 3; a++) {
            GameData.levelsC[a] = 6;
            GameData.levelsD[a] = 6;
          }
        }
      } else {
        cheatPos = 0;
      }
    }
    return false;
  }

  private int processInput(int delta) {
    // In normal play returns GameData.getState() to tick's caller. When paused it opens screen 56
    // instead, and while entries are queued it shows the first one as menu 39.
    if (!paused && !enteringName) return GameData.getState();

    if (paused) {
      Platform.showScreen(56);
      Platform.refresh();
    }
    else if (enteringName) buildMenu(39);

    return 0;
  }

  private static void dispatchKey(int keyCode) {
    switch (keyCode) {
      // Key 5 only sets paused; the game gets every other key.
      case 5: // pause
        paused = true;
        return;
      default:
        GameData.handleKey(keyCode);
    }
  }

  private int readColor() {
    int color = 0;
    int skip = 0;
    try {
      String file = screenPrefix + String.valueOf(pageIndex) + ".png";
      DataInputStream is = new DataInputStream(Platform.midlet.getClass().getResourceAsStream(file));
      // Skips the 8-byte PNG signature. Each pass skips the rest of the previous chunk, then reads
      // a length and a type; skip is length + 4 so the next pass also steps over the CRC. Example:
      // after IHDR (length 13) the next pass skips 17 bytes.
      is.skip(8);

      // Walk the chunks up to PLTE; its first entry is the background colour
      int tag = 0;
      while (tag != 0x504C5445) {
        is.skip(skip);
        skip = is.readInt() + 4;
        tag = is.readInt();
      }

      // Packs the first three palette bytes as 0xRRGGBB. On any failure, including reaching the
      // end with no palette, the exception is caught and the colour built so far is returned, 0 if
      // none.
      for (int a = 0; a < 3; a++) {
        color = (color << 8) + is.readUnsignedByte();
      }

      is.close();
    } catch (Exception e) {
    }
    return color;
  }

//*************************************************************************************************************************
//* Helpers
//*************************************************************************************************************************

  private static final void loadImages() {
    byte[] imageData = (byte[]) Platform.getResource(0);
    byte[] alphaData = (byte[]) Platform.getResource(3);
    byte[] paletteData = (byte[]) Platform.getResource(1);

    // Resource 0 starts with width and height as big-endian 16-bit values; example: bytes 0x00
    // 0x78 give 120. Its pixel rows start at offset 4 and are encoded as 8-bit indexed colour with
    // palette resource 1 and transparency resource 3.
    int width = ((imageData[0] << 8) & 0xFF00) | (imageData[1] & 0xFF);
    int height = ((imageData[2] << 8) & 0xFF00) | (imageData[3] & 0xFF);
    byte[] titleData = encodePng(imageData, width, height, 8, paletteData, alphaData, 4);
    embedChunk(titleData, paletteData);
    titleImage = Image.createImage(titleData, 0, titleData.length);

    // The logo shares the title's pixels. The palette in the same byte array is replaced by
    // resource 2 after titleImage has been created, so resource 2 must be as long as resource 1
    // for the chunk and its CRC to stay in place.
    embedChunk(titleData, (byte[]) Platform.getResource(2));

    logoImage = Image.createImage(titleData, 0, titleData.length);
  }

  private static final void embedChunk(byte[] image, byte[] paletteData) {
    // Finds the first P, L, T, E byte run, overwrites the bytes after it with paletteData and
    // recomputes that chunk's CRC over type and data. The chunk's length field is left as it is,
    // so paletteData must match the existing palette length. Without the tag, v stops at length -
    // 4 and the copy throws ArrayIndexOutOfBoundsException.
    int v = 0;
    while (v < image.length - 4 && (image[v] != 0x50 || image[v + 1] != 0x4C || image[v + 2] != 0x54 || image[v + 3] != 0x45)) v++;

    int h = v;
    v += 4;

    int w = 0;
    while (w < paletteData.length) {
      image[v++] = paletteData[w++];
    }

    writeCrc(image, v, h);
  }

  private static final byte[] encodePng(byte[] data, int width, int height, int depth, byte[] paletteData, byte[] alphaData, int offset) {
    int b;
    int c;
    int e;

    int length = data.length - offset;
    // Size: 33 bytes for signature and IHDR; the palette plus 12 bytes of chunk overhead; IDAT
    // with 12 bytes of overhead, 2 of zlib header, 5 of stored block header, the pixels plus one
    // filter byte per row and 4 of Adler-32; and 12 bytes of IEND. tRNS adds its data plus 12.
    int r = 33 + paletteData.length + 12 + length + height + 3 + 4 + 4 + 12 + 12;
    if (alphaData != null) {
      r += 12 + alphaData.length;
    }

    byte[] result = new byte[r];

    // The CRC table is built once, on the first encode.
    if (!crcBuilt) {
      buildCrcTable();
      crcBuilt = true;
    }

    int q = 0;

    // IHDR chunk
    result[q++] = (byte) -119;
    result[q++] = (byte) 80;
    result[q++] = (byte) 78;
    result[q++] = (byte) 71;
    result[q++] = (byte) 13;
    result[q++] = (byte) 10;
    result[q++] = (byte) 26;
    result[q++] = (byte) 10;
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    result[q++] = (byte) 13;
    result[q++] = (byte) 73;
    result[q++] = (byte) 72;
    result[q++] = (byte) 68;
    result[q++] = (byte) 82;
    result[q++] = (byte) (width >> 24);
    result[q++] = (byte) (width >> 16);
    result[q++] = (byte) (width >> 8);
    result[q++] = (byte) width;
    result[q++] = (byte) (height >> 24);
    result[q++] = (byte) (height >> 16);
    result[q++] = (byte) (height >> 8);
    result[q++] = (byte) height;
    result[q++] = (byte) depth;
    // Colour type 3 (palette indexed), then compression, filter and interlace methods 0.
    result[q++] = (byte) 3;
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    // The IHDR CRC starts at index 12, just past the signature and the length field.
    writeCrc(result, q, 12);

    q += 4;

    // PLTE chunk
    b = paletteData.length;
    result[q++] = (byte) (b >> 24);
    result[q++] = (byte) (b >> 16);
    result[q++] = (byte) (b >> 8);
    result[q++] = (byte) b;
    result[q++] = (byte) 80;
    result[q++] = (byte) 76;
    result[q++] = (byte) 84;
    result[q++] = (byte) 69;
    for (int k = 0; k < paletteData.length; k++) result[q++] = paletteData[k];
    // PLTE starts at 33, after signature and IHDR, so its type begins at index 37.
    writeCrc(result, q, 37);

    q += 4;

    // tRNS chunk
    if (alphaData != null) {
      b = alphaData.length;
      result[q++] = (byte) (b >> 24);
      result[q++] = (byte) (b >> 16);
      result[q++] = (byte) (b >> 8);
      result[q++] = (byte) b;

      int i = q;

      result[q++] = (byte) 116;
      result[q++] = (byte) 82;
      result[q++] = (byte) 78;
      result[q++] = (byte) 83;
      for (int k = 0; k < alphaData.length; k++) result[q++] = alphaData[k];
      writeCrc(result, q, i);

      q += 4;
    }

    // IDAT length: 2 zlib header bytes, 5 block header bytes, the filtered rows and 4 Adler-32
    // bytes.
    b = 7 + length + height + 4;

    // IDAT chunk
    result[q++] = (byte) (b >> 24);
    result[q++] = (byte) (b >> 16);
    result[q++] = (byte) (b >> 8);
    result[q++] = (byte) b;

    int i = q;

    result[q++] = (byte) 73;
    result[q++] = (byte) 68;
    result[q++] = (byte) 65;
    result[q++] = (byte) 84;
    // zlib header 0x78 0x01: deflate with a 32K window, and 0x7801 = 31 * 991 as the header check
    // requires.
    result[q++] = (byte) 120;
    result[q++] = (byte) 1;

    // single stored deflate block
    result[q++] = (byte) 1;
    // LEN and its one's complement NLEN are little-endian; a stored block holds at most 65535
    // bytes, so pixels plus filter bytes must fit within that.
    c = length + height;
    result[q++] = (byte) c;
    result[q++] = (byte) (c >> 8);
    b = 65535 - c;
    result[q++] = (byte) b;
    result[q++] = (byte) (b >> 8);

    // Bytes per row: half the width at depth 4, the full width at depth 8. Each row gets filter
    // type 0. The rows copied total height * rowBytes, which must equal length for the buffer size
    // and stored lengths to agree.
    r = depth == 4 ? width >> 1 : width;
    int t = 0;

    for (int s = 0; s < height; s++) {
      result[q++] = (byte) 0;
      for (c = 0; c < r; c++) {
        result[q++] = (byte) data[offset + t++];
      }
    }

    // Adler-32 covers only the filtered rows, which end at q.
    e = adler32(result, q - (length + height), length + height);
    result[q++] = (byte) (e >> 24);
    result[q++] = (byte) (e >> 16);
    result[q++] = (byte) (e >> 8);
    result[q++] = (byte) e;

    writeCrc(result, q, i);

    q += 4;

    // IEND chunk
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    result[q++] = (byte) 0;
    result[q++] = (byte) 73;
    result[q++] = (byte) 69;
    result[q++] = (byte) 78;
    result[q++] = (byte) 68;
    // IEND's CRC is fixed, so it is written as constant bytes.
    result[q++] = (byte) -82;
    result[q++] = (byte) 66;
    result[q++] = (byte) 96;
    result[q] = (byte) -126;

    return result;
  }

  private static final int adler32(byte[] data, int offset, int length) {
    // Running sums mod 65521, packed with s2 in the high half and s1 in the low half. Example: one
    // zero byte gives s1 = 1 and s2 = 1, so the result is 0x00010001.
    int s1 = 1;
    int s2 = 0;

    for (int i = 0; i < length; i++) {
      s1 = (s1 + (data[offset++] & 0xFF)) % 65521;
      s2 = (s2 + s1) % 65521;
    }
    return (s2 << 16) + s1;
  }

  private static final void writeCrc(byte[] data, int offset, int startIndex) {
    // CRC-32 over data[startIndex, offset), finished by XOR with 0xFFFFFFFF and stored big-endian
    // at offset. Callers pass the index of the chunk type, so the length field is left out.
    long crc = updateCrc(0xFFFFFFFFL, data, startIndex, offset - startIndex);
    crc ^= 0xFFFFFFFFL;
    data[offset++] = (byte) ((int) crc >> 24);
    data[offset++] = (byte) ((int) crc >> 16);
    data[offset++] = (byte) ((int) crc >> 8);
    data[offset] = (byte) ((int) crc);
  }

  private static final void buildCrcTable() {
    long c;

    // Standard reflected CRC-32 table with polynomial 0xEDB88320; each entry is byte n run through
    // eight shift-and-xor steps.
    for (int n = 0; n < 256; n++) {
      c = (long) n;
      for (int k = 0; k < 8; k++) {
        if ((c & 1) == 1) {
          c = 0xEDB88320L ^ (c >> 1);
        } else {
          c >>= 1;
        }
      }
      crcTable[n] = c;
    }
  }

  private static final long updateCrc(long crc, byte[] data, int offset, int length) {
    long c = crc;
    for (int n = 0; n < length; n++) {
      // & 255 removes Java's sign extension of the byte after the XOR, giving a table index from 0
      // to 255.
      long l1 = (c ^ data[offset++]) & 255L;
      c = crcTable[(int) l1] ^ (c >> 8);
    }
    return c;
  }

  private static void clearHiscores() {
    // Sets all three slots to null and -1 and leaves the queue empty with enteringName false.
    hiscoreCount = 2;
    for (byte a = 0; a < 3; a++) {
      hiscoreNames[a] = null;
      hiscoreScores[a] = -1;
    }
    hiscoreCount = 0;
    enteringName = false;
  }

  private void removeHiscore() {
    // Drops slot 0 by shifting the others down and blanking the tail. Example: with 2 entries,
    // slot 1 moves to 0, slots 1 and 2 become null and -1 and the count drops to 1, so menu 39 is
    // rebuilt for the next entry. When the last entry goes, the game gets the screen back, the
    // active message is cleared and GameData.finish runs in menu state 3.
    if (hiscoreCount > 0) {
      int a;
      for (a = 0; a < hiscoreCount - 1; a++) {
        hiscoreNames[a] = hiscoreNames[a + 1];
        hiscoreScores[a] = hiscoreScores[a + 1];
      }
      while (a < 3) {
        hiscoreNames[a] = null;
        hiscoreScores[a] = -1;
        a++;
      }
      hiscoreCount--;

      if (hiscoreCount > 0) {
        enteringName = true;
        buildMenu(39);
        return;
      }
      enteringName = false;

      clearMenu();

      GameData.activeMessage = -1;

      if (GameData.menuState == 3) {
        GameData.finish((byte) 1, -1);
      }
    }
  }

  public static final void addHiscore(String name, int score) {
    // Negative scores are stored as -1. The entry goes into slot hiscoreCount with no bound check,
    // so at most three may be queued before removeHiscore drains them.
    int t = -1;
    if (score >= 0) t = score;
    enteringName = true;
    hiscoreNames[hiscoreCount] = name;
    hiscoreScores[hiscoreCount++] = t;
  }

  public static short[] sineTable = new short[360];
  private static void buildSineTable() {
    // Steps a recurrence: each entry is lastSin / 57, that entry is subtracted from sin, and sin /
    // 57 is added to lastSin. Example: entry 0 is 0 and lastSin becomes 360; entry 1 is 6 and
    // lastSin becomes 719; entry 2 is 12.
    int sin = 0x5028, lastSin = 0, a;

    for (a = 0; a < 360; a++) {
      sineTable[a] = (short)(lastSin / 57);
      sin -= sineTable[a];
      lastSin += sin / 57;
    }
  }

  public static final short cos(int angle) {
    // Reads the table 90 entries ahead, wrapping past 359; example: angle 300 reads index 30.
    // Valid for angles 0 to 359.
    return sineTable[(angle + 90 < 360) ? angle + 90 : (angle + 90) - 360];
  }
}
