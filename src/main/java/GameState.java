/*
 * Holds all the static state of one tile-map level: the map grids and their score table, per-group
 * unit arrays, per-cell search buffers, a small action queue, script-stack buffers, and menu and
 * shot state. loadLevel must run first, because it reads the score table and the stage grids and
 * sets mapWidth and mapHeight, which reset, createBuffer and loadMap depend on. loadMap then
 * parses the scene record, places the three groups through initEntities and adjusts tiles with
 * updateCells. After reset sets phase 1, update advances the game by a clamped tick count and
 * dispatches on phase, and render draws the frame into the Graphics supplied by Display. Commands
 * set flags through handleCommand, and update consumes those flags on the following tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

   /**
    * Values used here: 1 drives units and shots in update, 2 runs menu input, and 8 steps
    * movement. A fire command is ignored while phase is 6.
    */
   public static int phase;
   public static boolean paused;

   /**
    * Read from the first two bytes of the stage resource; they size terrainGrid, tileFlags and the
    * per-cell buffers allocated in reset.
    */
   private static byte mapWidth;
   private static byte mapHeight;
   /**
    * Indexed [y][x]; each byte is an index into tileRemap, and 0xFF means no tile to getTile.
    */
   public static byte[][] terrainGrid = null;

   /**
    * Indexed [y][x]; the low byte is a sign-extended tileRemap index (-1 for none), and bit 0x200
    * marks the cell closed, so a clear bit means open.
    */
   private static short[][] tileFlags = null;
   private static int[] viewBounds = new int[4];

   /**
    * Angles in degrees, in the same order as dirX and dirY: index 0 steps (0, +1) with angle 90,
    * and index 6 steps (+1, 0) with angle 0.
    */
   private static final short[] DIRECTION_ANGLES = {90, 135, 180, 225, 270, 315, 0, 45};
   /**
    * Direction d moves by (dirX[d], dirY[d]), covering the eight neighbours in turn starting from
    * (0, +1).
    */
   public static byte[] dirX = {0, -1, -1, -1, 0, 1, 1, 1};
   public static byte[] dirY = {1, 1, 0, -1, -1, -1, 0, 1};

   /**
    * Bit 1 is set by command 3 and bit 2 by command 4.
    */
   private static int pendingFlags = 0;
   /**
    * Byte counters indexed by action code in countAction, so codes must stay below 14; slot 0
    * counts wins, and reset zeroes every slot.
    */
   public static byte[] actionCounts = new byte[14];

   /**
    * Lowered by action codes 2 to 4; when strictVictory is set it must reach 0 before a win is
    * possible.
    */
   private static byte unitsLeft;
   // Remaining counts checked by countAction
   private static byte countType12;
   private static byte countType20;
   private static byte countType21;
   /**
    * These flagged counts act as minimums: once a remaining count falls below its flagged partner,
    * countAction sets state 3 with a message id.
    */
   private static byte countType12Flagged;
   private static byte countType20Flagged;
   private static byte countType21Flagged;
   private static byte countOtherFlagged;

   private static Graphics canvas;

   /**
    * Tile values loaded in loadLevel; terrainGrid and tileFlags store indexes into this table, and
    * findIndex maps a value back to its index.
    */
   private static short[] tileRemap;
   /**
    * One byte per node; its length comes from a 16-bit header field plus one, so it may be longer
    * than tileRemap.
    */
   private static byte[] tileProps;

   public static byte resultState;
   public static int resultMessageId;
   public static boolean roundUnscored;

   private static int bufferWidth;
   private static int bufferHeight;

   private static int halfBufferWidth;
   private static int halfBufferHeight;

   private static int marginTilesX;
   private static int marginTilesY;

   private static int mapColumns;
   private static int mapRows;

   /**
    * Cleared by reset just before createBuffer runs.
    */
   public static boolean bufferReady = false;

   public static Image bufferImage;
   public static Graphics bufferGraphics;
   private static boolean useTileMap;
   private static int tileSize;

   public static final short[] emptyShorts = null;

   private static int captureIndex = -1;

   private static byte grenadeCount;
   /**
    * Per-group arrays with three slots. posX and posY hold pixel positions shifted left by 8,
    * giving 8 fractional bits.
    */
   private static int[] posX = new int[3];
   private static int[] posY = new int[3];
   private static int[] pixelX = new int[3];
   private static int[] pixelY = new int[3];
   private static byte[] unitTileX = new byte[3];
   private static byte[] unitTileY = new byte[3];
   private static boolean[] unitActive = new boolean[3];
   private static byte[] moveDir = new byte[3];
   private static byte[] facing = new byte[3];
   private static byte[] moveState = new byte[3];
   private static byte[] attackDelay = new byte[3];
   private static byte[] groupFlags = new byte[3];
   private static boolean[] alive = new boolean[3];
   private static byte[] deathTimer = new byte[3];
   private static byte[] groupTerrain = new byte[3];
   private static byte[] groupCounts = new byte[3];
   private static byte[] groupLastX = new byte[3];
   private static byte[] groupLastY = new byte[3];
   private static boolean[] attackReady = new boolean[3];
   private static byte[] attacksLeft = new byte[3];
   private static int[] animFrame = new int[3];
   private static int[] cooldown = new int[3];
   private static short[] groupTargets = new short[3];
   private static short targetBuilding;
   private static short targetCell;
   private static final byte[] thinkDelayBase = {0, 3, 5, 7, 10};
   private static final byte[] thinkDelayRange = {2, 5, 7, 9, 12};
   private static int globalTimer;
   private static int cooldownLimit;
   private static boolean fireRequested;
   private static boolean turnEnded;
   private static byte candidateStep = 0;
   /**
    * Allocated in initEntities with room for up to 8 alternate path steps per group.
    */
   private static byte[] moveIndex;
   private static byte[][] altPathTileX;
   private static byte[][] altPathTileY;
   private static byte[] pathLength;
   private static boolean isSneaking = false;
   /**
    * Set in initEntities to 10 plus that group's healthLevels.
    */
   private static int[] groupHealth = new int[3];
   public static byte[] damageLevels = new byte[3];
   public static byte[] healthLevels = new byte[3];

   public static byte speedLevel;
   public static byte reviveLevel;
   private static int[] ageTicks = new int[3];
   private static byte candidateStart;
   private static byte[] candidateTypes;
   private static byte[] candidateCosts;
   private static int[] candidateValues;
   private static byte targetType;
   private static int recoverTimer;
   private static int scratchX;
   private static int scratchY;
   private static final byte[] stepX;
   private static final byte[] stepY;
   private static final byte[] retreatChances;
   private static final byte[] moveThresholds;
   private static final byte[] attackThresholds;
   private static final byte[] retreatTriggers;
   private static short[][] spriteFrames;
   /**
    * Computed once when the class loads; any orientation value other than 1 counts as landscape.
    */
   private static final boolean isLandscape;
   private static final byte[][] scriptTable;
   private static int[] unitType;
   private static byte[] teams;

   private static int[] unitPixelX;
   private static int[] unitPixelY;
   private static int[] unitWholeX;
   private static int[] unitWholeY;
   private static byte[] cellX;
   private static byte[] cellY;
   private static byte[] unitMinX;
   private static byte[] unitMinY;
   private static byte[] unitMaxX;
   private static byte[] unitMaxY;

   private static byte[] unitSight;
   private static byte[] unitDirection;

   private static int[] unitAnimTicks;
   private static int[] moveTimer;
   private static byte[] frameIndex;
   private static byte[] unitState;
   private static byte[] unitMode;
   private static short[] assignedItems;
   private static int[] workTime;
   private static int[] entryHealth;
   private static boolean[] healthChanged;
   private static boolean[] isMoving;
   private static boolean[] isWalking;
   private static int[] unitCooldown;
   private static int[] idleTimer;

   private static byte[] unitReserved;
   private static byte[] unitBestCost;

   private static byte[] pathProgress;
   private static byte[][] pathTileX;
   private static byte[][] pathTileY;
   private static byte[] pathLengthOf;

   private static int entryCount;

   public static final byte[] neighborTableEven;
   public static final byte[] neighborTableOdd;
   /**
    * Fixed 32-entry parallel arrays; queueSize tells how many are in use, and render sorts the
    * range [0, queueSize) every frame.
    */
   private static byte[] queueKind;
   private static int[] queueKeys;
   private static byte[] queueUnit;
   private static byte[] queueOrder;
   private static int queueSize;
   /**
    * Per-cell arrays reallocated in reset to mapWidth * mapHeight entries; openHeap is two entries
    * longer.
    */
   public static short[] gCost;
   public static byte[] hCost;
   public static short[] cameFrom;
   public static short[] openHeap;
   public static byte[] nodeState;
   public static short pathEnd;
   public static int closedCount;
   public static int openCount;

   private static int cursorTimer;

   private static int cursorX;
   private static int cursorY;

   /**
    * Seeded with the current time when the class loads.
    */
   private static long randomSeed;

   public static boolean eventsEnabled;

   public static int activeCommand;

   public static int activeArg;

   public static byte encounterMode;

   private static int panX;
   private static int panY;
   private static int panTargetX;
   private static int panTargetY;

   public static int timerValue;
   private static byte[] markerIndices;
   private static byte[] actorIndices;
   private static byte[] zoneIndices;
   private static int actorCount;

   public static boolean commandsEnabled;

   private static byte activeGroup;
   private static byte[][] scriptEntries;

   private static int entryTotal;
   private static int frameDepth;
   /**
    * Sixteen parallel slots, which limits how deep frameDepth can go.
    */
   private static byte[] stackItems;
   private static byte[] frameCounters;
   private static short[] framePositions;
   /**
    * One entry per opcode, for codes 0 to 29.
    */
   private static final byte[] OPCODE_SIZES;
   private static final short[] pieceSpriteId;
   private static int reviveBudget;

   private static int pendingEntry;

   public static boolean keepBuffer;

   private static int aimX;
   private static int aimY;
   private static int smokeTimer;

   /**
    * 0 means no shot is active. update steps units only at 0 or 3, and render draws the shot at 1,
    * 2, 4 or 5.
    */
   private static int shotState;
   private static int  shotPosX;
   private static int  shotPosY;
   private static int  shotVelX;
   private static int  shotSpeed;
   private static int  shotVelY;
   private static boolean shotReversing;
   private static int  shotAngle;
   private static int  shotTimer;
   private static int  shotHeight;
   private static int  shotVelocityZ;
   private static int  shotBounces;

   private static byte[] menuActions;
   private static byte selectedAction;
   private static int forcedEntry;
   private static boolean forcedFlag;
   private static boolean menuLocked;

   /**
    * Four (x, y) pairs, all inside the 128 by 128 screen.
    */
   private static final short[][] menuPositions;
   private static final int[] pieceFlags;
   public static byte targetKind;
   public static byte targetCount;
   /**
    * levelRanks has one entry per level, while hiScores has one entry fewer.
    */
   public static byte[] levelRanks;
   public static byte progressFlag;
   public static short[] hiScores;
   public static boolean strictVictory;
   /**
    * Ring position 0..7 where action 47 hands out the next credit; it carries on between rounds.
    */
   public static byte ringIndex;
   public static byte difficulty;
   private static final byte ACTION_UNIT = 0;
   private static final byte ACTION_ENTRY = 1;
   private static final byte ACTION_PIECE = 2;
   private static final byte ACTION_SHOT = 4;
   private static final byte TYPE_DOOR = 13;
   private static final int ENTRY_REPEATABLE = 1;
   private static final int ENTRY_ACTIVE = 2;
   private static final int ENTRY_OBJECTIVE = 4;
   public static byte points;

   static {
      byte[][] dirStepsX = {
            {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
      byte[][] dirStepsY = {
            {1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}};
      candidateTypes = new byte[4];
      candidateCosts = new byte[4];
      candidateValues = new int[4];
      scratchX = 0;
      scratchY = 0;
      stepX = new byte[] {
            0, -1, -1, -1, 0, 1, 1, 1};
      stepY = new byte[] {
            1, 1, 0, -1, -1, -1, 0, 1};
      retreatChances = new byte[] {
            20, 50, 30, 40, 40};
      moveThresholds = new byte[] {
            2, 1, 1, -99};
      attackThresholds = new byte[] {
            4, 2, 2, 3};
      retreatTriggers = new byte[] {
            2, 3, 4, -1};
      spriteFrames = new short[][] {
            {43, 44, 45, 46}, {-460, -461, -462, -463}, {47, 48, 49, 50}, {-444, -445, -446, -447},
            {39, 40, 41, 42}, {-440, -441, -442, -443}, {35, 36, 37, 38}, {-456, -457, -458, -459}};
      isLandscape = Display.getOrientation() != 1;
      scriptTable = new byte[][] {
            {
                  18, 10, 3, 50, 50}, {
                  18, 12, 2, 40, 40}, {
                  10, 15, 3, 60, 50}, {
                  18, 8, 2, 50, 50}, {
                  20, 30, 4, 60, 60}, {
                  15, 15, 2, 40, 50}, {
                  0, 30, 2, 0, 50}};
      neighborTableEven = new byte[] {
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1,
            1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 0, 0};
      neighborTableOdd = new byte[] {
            0, 0, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1,
            1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 1, 1, 1, 1, 1, 1, 1, 0, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 1,
            1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0};
      queueKind = new byte[32];
      queueKeys = new int[32];
      queueUnit = new byte[32];
      queueOrder = new byte[32];
      randomSeed = System.currentTimeMillis();
      stackItems = new byte[16];
      frameCounters = new byte[16];
      framePositions = new short[16];
      OPCODE_SIZES = new byte[] {
            4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3};
      pieceSpriteId = new short[] {
            53, -1, -1, -1, -1, -1, -1, -1, 33, 34, -439, 32, 18, -1, 0, -1, -1, -1, 17, -1, 9, 1, -1, -1, -1, -1, -1, -1, 9};
      pendingEntry = -1;
      shotState = 0;
      shotAngle = 0;
      menuActions = new byte[] {
            0, -1, -1, -1, -1};
      forcedFlag = false;
      menuLocked = false;
      menuPositions = new short[][] {
            {
                  64, 64}, {
                  64, 40}, {
                  88, 64}, {
                  40, 64}};
      pieceFlags = new int[] {
            31, 30, 32, 33, 34};
      levelRanks = new byte[GameCanvas.levelCount];
      hiScores = new short[GameCanvas.levelCount - 1];
      strictVictory = false;
   }

   /**
    * Prepares a loaded map for play, so loadLevel must already have set the map size. For example,
    * a 20 by 15 map gives 300-entry search buffers and a 302-entry openHeap.
    */
   public static void reset() {
      clearMenuActions();
      clearCandidates();
      resultState = 0;
      roundUnscored = false;
      commandsEnabled = false;
      eventsEnabled = false;
      activeCommand = -1;
      activeArg = -1;
      encounterMode = 0;
      activeGroup = 0;
      for (int i = 0; i < actionCounts.length; i++) {
         actionCounts[i] = 0;
      }
      // Per-cell search buffers, sized to the loaded map.
      int n = mapWidth * mapHeight;
      gCost = new short[n];
      hCost = new byte[n];
      cameFrom = new short[n];
      openHeap = new short[n + 2];
      nodeState = new byte[n];
      // The viewport is recomputed for the new map before the drawing buffer is rebuilt.
      updateViewport();
      bufferReady = false;
      createBuffer();
      // Set last, so update only starts driving units once every buffer exists.
      phase = 1;
   }

   /**
    * Turns a command code into a flag that update or later code reads; codes not listed here are
    * ignored.
    */
   public static void handleCommand(int cmd) {
      switch (cmd) {
         case 4:
            pendingFlags |= 2;
            return;

         case 7:
         case 15:
            // A fire request made while phase is 6 is dropped rather than queued.
            if (phase != 6) {
               fireRequested = true;
            }
            return;

         case 10:
            showResultMessage();
            return;

         case 6:
            // Handled on the next update: in phase 2 it closes the menu, and in phase 1 with no
            // active shot it builds the menu.
            turnEnded = true;
            return;

         case 20:
            // Commands 20 and 21 set candidateStep to -1 and +1 respectively.
            candidateStep = -1;
            return;

         case 21:
            candidateStep = 1;
            return;

         case 3:
            pendingFlags |= 1;
            return;
      }
   }

   // Count an action.
   private static void countAction(byte code) {
      // Nothing is counted on level 0, so no win or failure can come from this method there.
      if (GameCanvas.selectedLevel == 0) {
         return;
      }
      actionCounts[code]++;
      // Codes 6, 8 and 12 fall through, lowering both the flagged and the remaining count, while
      // 7, 9 and 11 lower only the remaining count. With countType20 at 3 and countType20Flagged
      // at 2, one code 7 leaves 2 against 2; a second leaves 1 below 2 and fails with message 146.
      switch (code) {
         case 2:
         case 3:
         case 4:
            unitsLeft--;
            break;

         case 6:
            countType20Flagged--;
            // fall through

         case 7:
            countType20--;
            break;

         case 8:
            countType21Flagged--;
            // fall through

         case 9:
            countType21--;
            break;

         case 12:
            countType12Flagged--;
            // fall through

         case 11:
            countType12--;
            break;

         case 13:
            countOtherFlagged--;
            break;

         default:
            break;
      }

      // The failure checks come first and return early, so a failure takes priority over a win on
      // the same action.
      if (countType12 < countType12Flagged) {
         setState((byte) 3, 145);
         return;
      }
      if (countType20 < countType20Flagged) {
         setState((byte) 3, 146);
         return;
      }
      if (countType21 < countType21Flagged) {
         setState((byte) 3, 147);
         return;
      }
      // Without strictVictory, unitsLeft is ignored. countType21 does not have to reach zero,
      // and a resultState of 1 holds the win back.
      if ((strictVictory && unitsLeft <= 0 || !strictVictory)
            && countType12 <= 0 && countType20 <= 0 && countOtherFlagged <= 0 &&
            resultState != 1) {
         // Code 6 adds message 156 ahead of the usual win message.
         if (code == 6) {
            GameCanvas.addPending(Display.text(156), -1);
         }

         // The extra message is added only when string 185 is non-empty.
         if ((GameCanvas.selectedLevel == (GameCanvas.levelCount - 1)) &&
               !Display.text(185).equals("")) {
            // On the last level an extra message follows the usual one.
            GameCanvas.addPending(new StringBuffer().append(Display.text(159)).
                  append("\n \n").
                  append(Display.text(185)).toString(), -1);
         } else {
            GameCanvas.addPending(Display.text(159), -1);
         }

         // Count the win, never letting the counter wrap below 1.
         actionCounts[0]++;
         // Since actionCounts holds bytes, an increment from 127 wraps to -128, which is then set
         // back to 1.
         if (actionCounts[0] < 1) {
            actionCounts[0] = 1;
         }

         // The win state is set after the messages are queued; update applies it only once those
         // messages have drained.
         setState((byte) 1, -1);
      }

   }

   // Per-tick update; the elapsed time is clamped to [1, 300]. Always returns 0.
   public static int update() {

      int elapsed =  Display.frameTicks;
      int ticks;
      // Display.frameTicks is clamped so that, for example, 0 becomes 1 tick and 450 becomes 300
      // ticks.
      if (elapsed < 1) {
         ticks = 1;
      }
      else {
         ticks = elapsed > 300 ? 300 : elapsed;
      }
      // The flag is consumed exactly once, toggling between the menu and play.
      if (turnEnded) {
         turnEnded = false;
         if (phase == 2) {
            clearMenuActions();
            phase = 1;
         }
         else if (phase == 1 && shotState == 0) {
            buildMenuActions();
         }
      }

      switch (phase) {
         case 1:

            // While a shot is in flight at any speed other than 3, units stay frozen. With no
            // units, the steps run in a fixed order: attacks first, then targets, then movement.
            if (shotState == 0 || shotState == 3) {
               updateUnits(ticks);
               if (entryCount > 0) {
                  updateAttacks(ticks);
                  assignTargets();
                  moveUnits(ticks);
               }
               if (cursorTimer > 0) {
                  spendTimer(ticks);
               }
            }

            if (shotState != 0) {
               stepShot(ticks);
            }
            break;

         case 2:
            handleMenuInput();
            break;
         case 8:
            stepMovement(ticks);
            break;
      }

      // The script stack is paused while encounterMode is 1 or 2.
      if (encounterMode != 1 && encounterMode != 2) {
         updateStack(ticks);
      }
      // The state change waits until there are no pending messages and the game is not paused, so
      // results recorded by countAction take effect only after their text has been shown.
      if (resultState != 0 && GameCanvas.pendingCount <= 0 && !paused) {
         updateState();
      }

      return 0;
   }

   /**
    * Draws the map from the viewBounds origin, then units, cursor, overlays and HUD, then the shot
    * and menu on top.
    */
   public static int render() {
      canvas = Display.getGraphics();
      drawWrapped(viewBounds[0], viewBounds[1], 0, 0);

      // Reset the clipping rectangle
      canvas.setClip(0, 0, 128, 128);

      if (commandsEnabled) {
         for (int i = 0; i < entryCount; i++) {
            // Only units with entryHealth at zero or below are drawn, and type 6 is never drawn
            // here.
            if (entryHealth[i] <= 0 && unitType[i] != 6) {
               drawDeadEntry(i);
            }
         }

         buildActions();

         // The queue is re-sorted every frame before the overlays that rely on its order.
         sortQueue(0, queueSize);

         runActions();

         drawSmoke();

         if (shotState == 0) {
            drawTargetMarkers();
         }

         if (cursorTimer > 0) {
            drawCursor();
         }

         drawGrenadeCount();
      }

      if (shotState == 5 || shotState == 4 || shotState == 2 || shotState == 1) {
         drawShot();
      }

      switch (phase) {
         case 2:
            drawMenu();
            break;
         default:
            break;
      }

      // commandsEnabled turns on only after the first render, so the first frame after reset draws
      // no units, cursor or HUD.
      if (!commandsEnabled) {
         commandsEnabled = true;
      }

      return 0;
   }

   /**
    * Marks where entry i fell with frame 17, the frame drawGroup uses for a group with no members.
    */
   private static void drawDeadEntry(int i) {
      Display.drawFrame(toScreenCoord(unitWholeX[i], false), toScreenCoord(unitWholeY[i], true), 17);
   }

   /**
    * Uses mapWidth and mapHeight, so it must run after loadLevel; 14 matches the tile size used
    * for unit pixel positions.
    */
   public static void createBuffer() {
      allocateBuffer(128, 128, mapWidth, mapHeight, 1, 1, true, 14);
   }

   /**
    * Drops both references, then asks the VM to collect them.
    */
   public static void releaseImages() {
      bufferImage = null;
      bufferGraphics = null;

      System.gc();
   }

   /**
    * Resource 21 starts with a node count byte and a 16-bit big-endian value giving tileProps its
    * length minus one, followed by one record per node of a 16-bit score and a prop byte. For
    * example, a header of 3, 0, 5 gives 3 nodes and a tileProps length of 6.
    */
   public static void loadLevel(int level) {
      byte[] map = (byte[]) Display.getResource(21);
      int ptr = 0;
      int count = map[ptr++] & 0xFF;
      tileRemap = new short[count];
      tileProps = new byte[((map[ptr++] & 0xFF) << 8 | map[ptr++] & 0xFF) + 1];
      for (int i = 0; i < count; i++) {
         tileRemap[i] = (short) ((map[ptr++] & 0xFF) << 8 | map[ptr++] & 0xFF);
         tileProps[i] = map[ptr++];
      }

      // The stage resource holds width, then height, then a cell byte per cell for tileFlags, then
      // a terrain byte per cell.
      map = (byte[]) Display.getResource(GameCanvas.stageCodes[level]);
      mapWidth = map[0];
      mapHeight = map[1];

      ptr = 2;

      terrainGrid = new byte[mapHeight][mapWidth];
      tileFlags = new short[mapHeight][mapWidth];
      for (byte y = 0; y < mapHeight; y += 1) {
         for (byte x = 0; x < mapWidth; x += 1) {
            // The (byte) cast below sign-extends, so a stored 255 becomes -1, meaning no node.
            short tileValue = (short) (map[ptr++] & 0xFF);
            if (tileValue != -1) {
               tileFlags[y][x] = (byte) tileValue;
            } else {
               tileFlags[y][x] = -1;
            }

            // The closed bit is set and then cleared below, so every cell leaves this loop open;
            // updateCells may close some cells again.
            tileFlags[y][x] |= 0x200;
            if (!(x != 0 && x != mapWidth - 1 && y != mapHeight - 1)) {
               clearCellFlag(x, y);
            }
            clearCellFlag(x, y);
         }

      }

      for (byte y = 0; y < mapHeight; y += 1) {
         for (byte x = 0; x < mapWidth; x += 1) {
            // Stored as a byte, so 255 becomes 0xFF, which getTile reads as no tile.
            short tileValue = (short) (map[ptr++] & 0xFF);
            if (tileValue > -1) {
               terrainGrid[y][x] = (byte) tileValue;
            }
         }
      }
   }

   /**
    * The scene resource id is the stage code plus one. Its sections are read in order: script,
    * level data, group records (skipped), entity records, then the tile pass.
    */
   public static void loadMap(int level) {
      byte[] sceneData = (byte[]) Display.getResource(GameCanvas.stageCodes[level] + 1);
      short offset = 0;
      offset = loadScript(sceneData, offset);

      short ptr = loadLevelData(sceneData, offset);

      // Skip the group records: a count, then two bytes per entry.
      // For example, a count of 2 with sizes 3 and 1 moves ptr 1 + (1 + 6) + (1 + 2) = 11 bytes
      // forward.
      int groupCount = sceneData[ptr++];
      for (int i = 0; i < groupCount; i++) {
         int groupSize = sceneData[ptr++];
         for (int j = 0; j < groupSize; j++) {
            ptr += 2;
         }
      }

      initEntities(sceneData, ptr);

      updateCells();
   }

   private static void clearCellFlag(byte x, byte y) {

      // Coordinates outside the map are ignored, so callers can pass neighbours of edge cells.
      if (y <= (-1) || y >= (tileFlags.length) ||
            x <= (-1) || x >= (tileFlags[y].length)) {
         return;
      }

      tileFlags[y][x] &= ~0x200;
   }

   private static final boolean isCellOpen(byte x, byte y) {
      // Cells outside the map count as closed.
      if (y < (0) || y >= (tileFlags.length) ||
            x < (0) || x >= (tileFlags[y].length)) {
         return false;
      }

      // Is cell open?
      if ((tileFlags[y][x] & 0x200) == 0) {
         return true;
      }
      return false;
   }

   /**
    * Stores the node index for value while keeping the cell's closed bit. The coordinates must be
    * inside the map, because the write is not range-checked. A value missing from tileRemap
    * stores -1, whose bits include 0x200, so the cell then reads as closed.
    */
   private static final void setCell(byte x, byte y, short value) {

      // Is cell open?
      boolean open = isCellOpen(x, y);

      tileFlags[y][x] = findIndex(value);
      if (!open) {
         tileFlags[y][x] |= 0x200;
      }

      return;
   }

   private static int getCellValue(byte x, byte y) {

      // A closed cell reports 54, a cell with no node reports -1, and any other cell reports its
      // node's score.
      if (!isCellOpen(x, y)) {
         return 54;
      }

      int cellIndex = getCellIndex(x, y);
      if (cellIndex < 0) {
         return -1;
      }

      return tileRemap[cellIndex];
   }

   private static int getCellIndex(byte x, byte y) {
      // Low byte of the cell without the open flag, sign-extended
      int nodeIndex = (byte) (tileFlags[y][x] & (~0x200));
      // Only -1 stays negative. For example, index 200 masks to the byte -56, and adding 256 gives
      // back 200.
      if (nodeIndex < (-1)) {
         nodeIndex += 256;
      }
      if (nodeIndex < 0) {
         return -1;
      }
      return nodeIndex;
   }

   private static byte findIndex(int value) {
      short i = 0;
      // A linear search that returns the first match. Because the result is a byte, indexes above
      // 127 come back negative.
      while (i < (tileRemap.length)) {
         if (tileRemap[i] == value) {
            return (byte) i;
         }

         i += 1;
      }
      return -1;
   }

   private static final int getTile(byte x, byte y) {
      // Bounds check
      if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
         return -1;
      }

      int nodeIndex = terrainGrid[y][x] & 0xFF;
      if (nodeIndex == (-1) || nodeIndex == 0xFF) {
         return -1; // Treat 0xFF as -1
      }
      // Return tileRemap element as int
      return tileRemap[nodeIndex];
   }

   private static void updateCells() {
      // Rows start at 2 because each cell looks up to two rows above. Rows are processed top to
      // bottom, so an earlier change is seen when later rows are checked.
      for (byte y = 2; y < mapHeight; y++) {
         for (byte x = 0; x < mapWidth; x++) {
            int tile = getTile(x, y);
            if (isSpecialCell(x, y) && tile != 125 && isCellOpen(x, (byte) (y - 2)) &&
                  (getTileKind(x, (byte) (y - 1)) == 0 ||
                        getTileKind(x, (byte) (y - 1)) == 0 ||
                        getTileKind(x, (byte) (y - 1)) == 5)) {
               // A kind-6 cell with an open cell two above and kind 0 or 5 directly above is
               // replaced: -938 becomes -940, -931 becomes -932, and anything else becomes 121.
               if (tile == (-938)) {
                  terrainGrid[y][x] = findIndex(-940);
               } else if (tile == -931) {
                  terrainGrid[y][x] = findIndex(-932);
               } else {
                  terrainGrid[y][x] = findIndex(121);
               }
               // A closed cell or one with a node is reset to no node and opened.
               if (getCellValue(x, y) != -1) {
                  tileFlags[y][x] = -1;
                  clearCellFlag(x, y);
               }
            }
            else if (tile == (55) && isCellOpen(x, (byte) (y - 2))) {
               terrainGrid[y][x] = findIndex(57);
            }
            else if (y < (mapHeight - 1) &&
                  (tile == 121 || tile == (-940) || tile == (-932))) {
               // A closed cell holding 121, -940 or -932, not on the bottom row, is opened when
               // the cells above and below it are both open.
               if (!isCellOpen(x, y)) {
                  if (isCellOpen(x, (byte) (y - 1))) {
                     if (isCellOpen(x, (byte) (y + 1))) {
                        clearCellFlag(x, y);
                     }
                  }
               }
            }
            else if (x < (mapWidth - 1) && x > 0 && tile == (122)) {
               // An open 122 cell whose left and right neighbours are both closed is closed as
               // well.
               if (isCellOpen(x, y)) {
                  if (!isCellOpen((byte) (x - 1), y)) {
                     if (!isCellOpen((byte) (x + 1), y)) {
                        tileFlags[y][x] |= 0x200;
                     }
                  }
               }
            }
         }
      }
   }

   // True for cells of kind 6.
   private static boolean isSpecialCell(byte x, byte y) {
      if (getTileKind(x, y) == 6) {
         return true;
      }
      return false;
   }

   private static short initEntities(byte[] data, short ptr) {
      if (data == null) {
         return ptr;
      }
      grenadeCount = 3;
      // The reviveBudget grows by 102 per reviveLevel and is capped at 1024: level 3 gives 818, and level 6
      // would give 1124 before the cap.
      reviveBudget = (512 + (reviveLevel * 102));
      if (reviveBudget > 1024) {
         reviveBudget = 1024;
      }
      shotState = 0;
      shotPosX = -1;
      shotPosY = -1;

      isSneaking = false;
      captureIndex = -1;
      targetCell = -1;
      targetBuilding = -1;

      altPathTileX = new byte[3][8];
      altPathTileY = new byte[3][8];
      moveIndex = new byte[3];
      pathLength = new byte[3];

      // Each group reads two bytes, its tile x and tile y, so this loop consumes 6 bytes of the
      // record.
      for (int i = 0; i < 3; i++) {
         groupHealth[i] = 10 + healthLevels[i];
         unitActive[i] = false;
         groupTerrain[i] = 0;
         groupTargets[i] = -1;
         alive[i] = false;
         attackReady[i] = false;
         attacksLeft[i] = 0;
         animFrame[i] = 0;
         unitTileX[i] = data[ptr++];
         unitTileY[i] = data[ptr++];
         // Tile centre in pixels (14-pixel tiles)
         pixelX[i] = (unitTileX[i] * 14 + 7);
         pixelY[i] = (unitTileY[i] * 14 + 7);

         // Shifting by 8 gives 8 fractional bits: tile (2, 3) becomes pixel (35, 49), stored as
         // 8960 and 12544.
         posX[i] = pixelX[i] << 8;
         posY[i] = pixelY[i] << 8;
         groupCounts[i] = 0;
         // Group 0 starts with moveState 0, and the other two groups start with 1.
         if (i != 0) {
            moveState[i] = 1;
         }
         else {
            moveState[0] = 0;
         }
      }

      updateViewport();
      // On level 2, group 0 is not placed on the map.
      if (GameCanvas.selectedLevel != 2) {
         selectEntriesAt((byte) 0, unitTileX[0],
               unitTileY[0]);
      }
      return ptr;
   }

   /*
    * Reads one level's units and draws its tile map through an off-screen buffer that is used as a
    * wrap-around cache, where world pixel p lands at buffer pixel p modulo the buffer
    * size. loadLevelData reads per-unit records from level bytes into parallel arrays indexed by unit
    * number. allocateBuffer must run before any drawing, since it sets the sizes and allocates the
    * image every other drawing method uses. updateViewport moves the camera centre; drawCentered,
    * fillEdges and drawTileAt repaint world rectangles into the buffer through drawTileRect;
    * drawWrapped then copies the buffer to the screen in up to four pieces.
    */

    /**
     * Reads a byte count at offset, then for each unit the fields cellX, cellY, type, team, mode
     * and flags, plus four range bytes when flags bit 1 is set, and returns the offset just past
     * the last record. Every per-unit array is reallocated at the new count, so indices from an
     * earlier level become invalid. scriptEntries and entryTotal must already be loaded, because
     * flag bit 0 searches them. Offsets are held in short, so the records must lie within the
     * first 32767 bytes of data.
     */
    private static short loadLevelData(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        entryCount = data[offset];
        unitsLeft = (byte) entryCount;
        unitState = new byte[entryCount];
        unitMode = new byte[entryCount];
        unitAnimTicks = new int[entryCount];
        moveTimer = new int[entryCount];
        frameIndex = new byte[entryCount];
        unitBestCost = new byte[entryCount];
        unitSight = new byte[entryCount];
        idleTimer = new int[entryCount];
        unitReserved = new byte[entryCount];
        cellX = new byte[entryCount];
        cellY = new byte[entryCount];
        unitWholeX = new int[entryCount];
        unitWholeY = new int[entryCount];
        unitType = new int[entryCount];
        teams = new byte[entryCount];
        unitPixelX = new int[entryCount];
        unitPixelY = new int[entryCount];
        unitMinX = new byte[entryCount];
        unitMinY = new byte[entryCount];
        unitMaxX = new byte[entryCount];
        unitMaxY = new byte[entryCount];
        entryHealth = new int[entryCount];
        healthChanged = new boolean[entryCount];
        unitDirection = new byte[entryCount];
        isMoving = new boolean[entryCount];
        isWalking = new boolean[entryCount];
        unitCooldown = new int[entryCount];
        assignedItems = new short[entryCount];
        workTime = new int[entryCount];
        pathTileX = new byte[entryCount][8];
        pathTileY = new byte[entryCount][8];
        pathProgress = new byte[entryCount];
        pathLengthOf = new byte[entryCount];
        for (int unit = 0; unit < entryCount; unit++) {
            cellX[unit] = data[pos++];
            cellY[unit] = data[pos++];
            // Units start at the centre of their 14-pixel cell: cell 3 gives pixel 3*14+7 = 49,
            // stored as 49<<8 = 12544 in fixed point.
            unitWholeX[unit] = cellX[unit] * 14 + 7;
            unitWholeY[unit] = cellY[unit] * 14 + 7;
            unitPixelX[unit] = unitWholeX[unit] << 8;
            unitPixelY[unit] = unitWholeY[unit] << 8;
            unitType[unit] = data[pos++];
            teams[unit] = data[pos++];
            unitMode[unit] = data[pos++];
            // Starts as "no slot" and stays -1 unless the search below finds a kind 12 slot.
            assignedItems[unit] = -1;
            byte flags = data[pos++];
            int extra = 0;

            // bit 0: link the unit to the nearest building slot of kind 12
            if ((flags & 0x1) != 0) {
                // Starting at 99 means a slot is linked only if its distance is below 99; the
                // strict comparison keeps the earlier slot when two are equally near.
                byte bestDist = 99;
                for (short slot = 0; slot < entryTotal; slot++) {
                    if (scriptEntries[slot][6] == 12) {
                        int dx = Math.abs(cellX[unit] - scriptEntries[slot][0]);
                        int dy = Math.abs(cellY[unit] - scriptEntries[slot][1]);
                        byte dist;
                        // The distance is whatever integerSqrt returns for dx*dx + dy*dy, cast to
                        // byte.
                        if ((dist = (byte) integerSqrt(dx * dx + dy * dy)) < bestDist) {
                            assignedItems[unit] = slot;
                            bestDist = dist;
                        }
                    }
                }
            }

            // bit 1: four range bytes follow
            if ((flags & 0x2) != 0) extra = 1;

            if (extra != 0) {
                unitMinX[unit] = data[pos++];
                unitMinY[unit] = data[pos++];
                unitMaxX[unit] = data[pos++];
                unitMaxY[unit] = data[pos++];
            } else {
                // Without flag bit 1 no range bytes are read, so pos advances by only six for this
                // unit.
                unitMinX[unit] = -1;
            }

            unitState[unit] = 0;
            unitReserved[unit] = -1;
            unitBestCost[unit] = 99;
            unitDirection[unit] = (byte) randomRange(0, 7);
            // Mode 0 in the data becomes mode 2, and mode 3 becomes action 2 with mode 0 before
            // releaseUnit is called; other modes are kept unchanged.
            if (unitMode[unit] == 0) {
                unitMode[unit] = 2;
            } else if (unitMode[unit] == 3) {
                unitState[unit] = 2;
                unitMode[unit] = 0;
                releaseUnit(unit);
            }
            // The idle time comes from column 1 of the unit type's script row and grows by three
            // per difficulty step, so difficulty 2 adds 6.
            entryHealth[unit] = scriptTable[unitType[unit]][1] + (difficulty * 3);
        }
        return pos;
    }

    /**
     * Only states 1 and 3 do anything; any other value leaves the state and roundUnscored untouched.
     */
    private static void updateState() {
        switch (resultState) {
            case 1:
                // With level 0 selected, state 1 finishes immediately and moves to state 2;
                // otherwise scoreRound handles it and the state is left for that call to change.
                if (GameCanvas.selectedLevel == 0) {
                    roundUnscored = true;
                    resultState = 2;
                    Display.show(7);
                } else {
                    scoreRound();
                }
                break;
            case 3:
                roundUnscored = true;
                // A negative resultMessageId marks the state as done without queuing a message.
                if (resultMessageId > -1) {
                    GameCanvas.addPending(Display.text(resultMessageId), -1);
                }
                break;
        }
    }

    /**
     * Only stores the values; roundUnscored is not cleared here, so a true value from an earlier state
     * persists until other code resets it.
     */
    public static void setState(byte newState, int messageId) {
        resultState = newState;
        resultMessageId = messageId;
    }

    /**
     * Allocates a new buffer image on every call and records the tile-grid and margin settings
     * that drawTileRect reads. Half sizes are taken with a shift, so an odd width loses its last
     * pixel from each half.
     */
    private static void allocateBuffer(int width, int height, int columns, int rows, int marginX, int marginY, boolean useMap, int tileSizeValue) {

        // When keepBuffer is set, bufferReady keeps its old value, so the next drawWrapped does
        // not repaint the whole view.
        if (!keepBuffer) bufferReady = false;
        bufferWidth = width;
        bufferHeight = height;
        halfBufferWidth = width >> 1;
        halfBufferHeight = height >> 1;
        marginTilesX = marginX;
        marginTilesY = marginY;
        mapColumns = columns;
        mapRows = rows;
        useTileMap = useMap;
        tileSize = tileSizeValue;
        bufferImage = Image.createImage(width, height);
        if (bufferImage == null) bufferImage = Image.createImage(width, height);
        if (bufferImage == null) return;
        bufferGraphics = bufferImage.getGraphics();
        // The buffer starts black, so areas no tile covers show as black.
        bufferGraphics.setColor(0);
        bufferGraphics.fillRect(0, 0, width, height);
    }

    /**
     * Copies the wrap-around buffer to the screen so that the buffer pixel for world point
     * (centerX, centerY) lands at the middle of the view, with the view's top-left at (offsetX,
     * offsetY). The first call after the buffer is invalidated only paints the buffer through
     * drawCentered and returns without copying anything.
     */
    private static void drawWrapped(int centerX, int centerY, int offsetX, int offsetY) {
        if (!bufferReady) {
            canvas.setClip(0, 0, 128, 128);
            drawCentered(viewBounds[0], viewBounds[1]);
            bufferReady = true;
            return;
        }
        if (bufferImage == null) return;

        int clipX = canvas.getClipX();
        int clipY = canvas.getClipY();
        int clipW = canvas.getClipWidth();
        int clipH = canvas.getClipHeight();
        // Because the view is exactly one buffer in size, each axis always splits into two pieces
        // at the buffer's edge, one of which may be empty. For bufferWidth 160 and centerX 200:
        // centerMod is 40, left is -40 and right is 120, so the first branch applies.
        int centerMod = centerX % bufferWidth;
        int centerYMod = centerY % bufferHeight;
        int left = centerMod - halfBufferWidth;
        int top = centerYMod - halfBufferHeight;
        int right = centerMod + halfBufferWidth;
        int bottom = centerYMod + halfBufferHeight;

        // In the example, buffer columns 0..119 go to screen columns 40..159 and buffer columns
        // 120..159 are drawn shifted left by 160+(-40) so they fill screen columns 0..39; the same
        // split is made vertically, giving four clipped copies.
        if (left <= 0 && top <= 0) {

            canvas.setClip(-left + offsetX, -top + offsetY, bufferWidth + left, bufferHeight + top);
            canvas.drawImage(bufferImage, -left + offsetX, -top + offsetY, 0);

            canvas.setClip(offsetX, -top + offsetY, -left, bufferHeight + top);
            canvas.drawImage(bufferImage, -bufferWidth - left + offsetX, -top + offsetY, 0);

            canvas.setClip(offsetX, offsetY, -left, -top);
            canvas.drawImage(bufferImage, -bufferWidth - left + offsetX, -bufferHeight - top + offsetY, 0);

            canvas.setClip(-left + offsetX, offsetY, bufferWidth + left, -top);
            canvas.drawImage(bufferImage, -left + offsetX, -bufferHeight - top + offsetY, 0);

        } else if (left <= 0 && bottom >= bufferHeight) {

            int excessBottom = bottom - bufferHeight;
            canvas.setClip(-left + offsetX, offsetY, bufferWidth + left, bufferHeight - excessBottom);
            canvas.drawImage(bufferImage, -left + offsetX, -excessBottom + offsetY, 0);

            canvas.setClip(offsetX, offsetY, -left, bufferHeight - excessBottom);
            canvas.drawImage(bufferImage, -bufferWidth - left + offsetX, -excessBottom + offsetY, 0);

            canvas.setClip(offsetX, bufferHeight - excessBottom + offsetY, -left, excessBottom);
            canvas.drawImage(bufferImage, -bufferWidth - left + offsetX, bufferHeight - excessBottom + offsetY, 0);

            canvas.setClip(-left + offsetX, bufferHeight - excessBottom + offsetY, bufferWidth + left, excessBottom);
            canvas.drawImage(bufferImage, -left + offsetX, bufferHeight - excessBottom + offsetY, 0);

        } else if (right >= bufferWidth && top <= 0) {

            int excessRight = right - bufferWidth;
            canvas.setClip(offsetX, -top + offsetY, bufferWidth - excessRight, bufferHeight + top);
            canvas.drawImage(bufferImage, -excessRight + offsetX, -top + offsetY, 0);

            canvas.setClip(bufferWidth - excessRight + offsetX, -top + offsetY, excessRight, bufferHeight + top);
            canvas.drawImage(bufferImage, bufferWidth - excessRight + offsetX, -top + offsetY, 0);

            canvas.setClip(bufferWidth - excessRight + offsetX, offsetY, excessRight, -top);
            canvas.drawImage(bufferImage, bufferWidth - excessRight + offsetX, -bufferHeight - top + offsetY, 0);

            canvas.setClip(offsetX, offsetY, bufferWidth - excessRight, -top);
            canvas.drawImage(bufferImage, -excessRight + offsetX, -bufferHeight - top + offsetY, 0);

        } else {

            // Reached when left and top are both positive, which makes right and bottom pass the
            // buffer's far edges; excessRight and excessBottom then give the widths of the wrapped
            // strips.
            int excessRight = right - bufferWidth;
            int excessBottom = bottom - bufferHeight;

            canvas.setClip(offsetX, offsetY, bufferWidth - excessRight, bufferHeight - excessBottom);
            canvas.drawImage(bufferImage, -excessRight + offsetX, -excessBottom + offsetY, 0);

            canvas.setClip(bufferWidth - excessRight + offsetX, offsetY, excessRight, bufferHeight - excessBottom);
            canvas.drawImage(bufferImage, bufferWidth - excessRight + offsetX, -excessBottom + offsetY, 0);

            canvas.setClip(bufferWidth - excessRight + offsetX, bufferHeight - excessBottom + offsetY, excessRight, excessBottom);
            canvas.drawImage(bufferImage, bufferWidth - excessRight + offsetX, bufferHeight - excessBottom + offsetY, 0);

            canvas.setClip(offsetX, bufferHeight - excessBottom + offsetY, bufferWidth - excessRight, excessBottom);
            canvas.drawImage(bufferImage, -excessRight + offsetX, bufferHeight - excessBottom + offsetY, 0);
        }
        // Restores the caller's clip, which the four copies above overwrote.
        canvas.setClip(clipX, clipY, clipW, clipH);
    }

    /**
     * Repaints the whole buffer-sized world rectangle centred on (x, y); bounds are inclusive, so
     * x = 64 with width 128 covers columns 0..127.
     */
    private static void drawCentered(int x, int y) {
        int left = x - (bufferWidth >> 1);
        int right = (x + (bufferWidth >> 1)) - 1;
        int top = y - (bufferHeight >> 1);
        int bottom = (y + (bufferHeight >> 1)) - 1;
        drawTileRect(left, top, right, bottom);
    }

    /**
     * Repaints only the strips that become visible when the view centre moves from (x, y) to (x2,
     * y2), assuming the buffer already holds the view at (x, y). Moving from x = 100 to x2 = 104
     * with width 128 paints columns 164..167. Each strip spans the full new view along the other
     * axis, so on a diagonal move the corner is painted twice.
     */
    private static void fillEdges(int x, int y, int x2, int y2) {

        if (x2 < x) {
            int sx2 = x2 - (bufferWidth >> 1);
            int sx1 = x - (bufferWidth >> 1) - 1;
            drawTileRect(sx2, y2 - (bufferHeight >> 1), sx1, y2 + (bufferHeight >> 1) - 1);
        } else if (x2 > x) {
            int sx1 = x + (bufferWidth >> 1);
            int sx2 = x2 + (bufferWidth >> 1) - 1;
            drawTileRect(sx1, y2 - (bufferHeight >> 1), sx2, y2 + (bufferHeight >> 1) - 1);
        }
        if (y2 < y) {
            int sy2 = y2 - (bufferHeight >> 1);
            int sy1 = y - (bufferHeight >> 1) - 1;
            drawTileRect(x2 - (bufferWidth >> 1), sy2, x2 + (bufferWidth >> 1) - 1, sy1);
            return;
        }
        if (y2 > y) {
            int sy1 = y + (bufferHeight >> 1);
            int sy2 = y2 + (bufferHeight >> 1) - 1;
            drawTileRect(x2 - (bufferWidth >> 1), sy1, x2 + (bufferWidth >> 1) - 1, sy2);
        }
    }

    /**
     * Returns true when the centre moved. The old centre in slots 2 and 3 and the new one in slots
     * 0 and 1 have the shape of fillEdges's (x, y, x2, y2) arguments.
     */
    private static boolean updateViewport() {
        viewBounds[2] = viewBounds[0];
        viewBounds[3] = viewBounds[1];
        int x = pixelX[0];
        int y = pixelY[0];
        // In camera modes 1 and 4 the camera follows panX/Y, which are fixed point with 8
        // fraction bits, instead of focus 0.
        if (encounterMode == 1 || encounterMode == 4) {
            x = panX >> 8;
            y = panY >> 8;
        }
        // The centre is clamped between 64 and mapWidth*14 - 64 so a 128-pixel view stays on the
        // map; for mapWidth 20 the upper bound is 216. On a map narrower than the view, the lower
        // check is made first and gives 64 for small targets.
        if (x <= 8 * 8) {
            viewBounds[0] = 8 * 8;
        } else if (x >= mapWidth * 14 - 8 * 8) {
            viewBounds[0] = mapWidth * 14 - 8 * 8;
        } else {
            viewBounds[0] = x;
        }
        if (y <= 8 * 8) {
            viewBounds[1] = 8 * 8;
        } else if (y >= mapHeight * 14 - 8 * 8) {
            viewBounds[1] = mapHeight * 14 - 8 * 8;
        } else {
            viewBounds[1] = y;
        }
        if (viewBounds[0] == viewBounds[2] && viewBounds[1] == viewBounds[3]) return false;
        return true;
    }

    /**
     * Paints every tile whose sprite overlaps the inclusive world rectangle into the buffer, at
     * buffer positions taken modulo the buffer size, with pieces that cross a buffer edge drawn
     * again on the opposite side. The tile range is widened by the margin counts so that sprites
     * drawn larger than one cell and anchored off their own cell are still caught.
     */
    private static void drawTileRect(int left, int top, int right, int bottom) {
        int tileIndex = -1;
        Display.setGraphics(bufferGraphics);
        int tileLeft = left / tileSize;
        int tileTop = top / tileSize;
        int tileRight = right / tileSize;
        int tileBottom = bottom / tileSize;
        int lastCol = tileRight - tileLeft + (marginTilesX << 1);
        int lastRow = tileBottom - tileTop + (marginTilesY << 1);
        int offsetX;
        // Division truncates toward zero, so for a negative left the tile to the left of the
        // computed one must also be included, hence the extra -1.
        if (left < 0) offsetX = -1 - marginTilesX;
        else offsetX = -marginTilesX;
        int offsetY;
        if (top < 0) offsetY = -1 - marginTilesY;
        else offsetY = -marginTilesY;

        // pass 0 draws the ground tiles, pass 1 the cell overlays
        for (int pass = 0; pass < 2; pass++) {
            // Without a tile map the loop runs only once, as the overlay pass.
            if (!useTileMap) pass = 1;
            for (int row = offsetY; row <= lastRow; row++) {
                for (int col = offsetX; col <= lastCol; col++) {
                    int tileX = tileLeft + col;
                    int tileY = tileTop + row;
                    if (useTileMap) {
                        int overlay = -1;
                        int baseTile;
                        if (tileX >= 0 && tileY >= 0 && tileX < mapColumns && tileY < mapRows) {
                            baseTile = terrainGrid[tileY][tileX] & 0xFF;
                            overlay = getCellValue((byte) tileX, (byte) tileY);
                            // An overlay is dropped when the cell below it is special, so that
                            // cell's drawing is not covered.
                            if (tileY < mapHeight - 1 && isSpecialCell((byte) tileX, (byte) (tileY + 1)))
                                overlay = -1;
                        } else {
                            baseTile = -1;
                        }
                        // In pass 0, a cell outside the map carries (byte) -1, which masks to
                        // remap index 255 and so becomes -1 unless tileRemap has more than 255
                        // entries.
                        if (pass == 0) tileIndex = (byte) baseTile;
                        else tileIndex = overlay;
                        if (pass == 0) {
                            int remapIndex;
                            if ((remapIndex = tileIndex & 0xFF) < tileRemap.length) {
                                tileIndex = tileRemap[remapIndex];
                                // Cells that isCellOpen rejects are drawn as tile 54 instead of
                                // their remapped tile.
                                if (!isCellOpen((byte) tileX, (byte) tileY))
                                    tileIndex = 54;
                            } else {
                                tileIndex = -1;
                            }
                        }
                    }
                    if (tileIndex >= 0) {
                        // getTileInfo fields 0 and 1 are used as the sprite's width and height,
                        // and fields 2 and 3 as the anchor offsets subtracted from the cell's
                        // pixel origin.
                        int centerX = Display.getFrameValue(tileIndex, 2);
                        int centerY = Display.getFrameValue(tileIndex, 3);
                        int tileWidth = Display.getFrameValue(tileIndex, 0);
                        int tileHeight = Display.getFrameValue(tileIndex, 1);
                        int tileScreenX = tileX * tileSize - centerX;
                        int tileScreenY = tileY * tileSize - centerY;
                        // clipX, clipW, clipY and clipH form the part of the sprite, in
                        // sprite-local pixels, that lies inside the rectangle; if that part is
                        // empty the tile is skipped.
                        int clipX = left - tileScreenX;
                        if (clipX < 0) clipX = 0;
                        int clipRight = right - tileScreenX + 1;
                        if (clipRight > tileWidth) clipRight = tileWidth;
                        int clipW = clipRight - clipX;
                        if (tileScreenX + clipX + clipW < left) continue;
                        if (tileScreenX + clipX > right) continue;
                        int clipY = top - tileScreenY;
                        if (clipY < 0) clipY = 0;
                        int clipBottom = bottom - tileScreenY + 1;
                        if (clipBottom > tileHeight) clipBottom = tileHeight;
                        int clipH = clipBottom - clipY;
                        if (tileScreenY + clipY + clipH < top) continue;
                        if (tileScreenY + clipY > bottom) continue;
                        // Adding one buffer size before the modulo handles positions down to minus
                        // one buffer size: tileScreenX -10 with width 160 gives 150.
                        int bufferLeft = (tileScreenX + bufferWidth) % bufferWidth;
                        int bufferTop = (tileScreenY + bufferHeight) % bufferHeight;
                        bufferGraphics.setClip(bufferLeft + clipX, bufferTop + clipY, clipW, clipH);
                        Display.drawFrame(bufferLeft + centerX, bufferTop + centerY, tileIndex);
                        byte wraps = 0;

                        // The clipped part runs past the buffer's right edge, so the overflow is
                        // drawn again one buffer width to the left, starting at column 0.
                        if (bufferLeft + clipX + clipW >= bufferWidth) {
                            if (bufferLeft + clipX < bufferWidth) {
                                bufferGraphics.setClip(0, bufferTop + clipY, bufferLeft + clipX + clipW - bufferWidth, clipH);
                            } else {
                                bufferGraphics.setClip(bufferLeft + clipX - bufferWidth, bufferTop + clipY, clipW, clipH);
                            }
                            Display.drawFrame(bufferLeft - bufferWidth + centerX, bufferTop + centerY, tileIndex);
                            wraps = 1;
                        }

                        if (bufferTop + clipY + clipH >= bufferHeight) {
                            if (bufferTop + clipY < bufferHeight) {
                                bufferGraphics.setClip(bufferLeft + clipX, 0, clipW, bufferTop + clipY + clipH - bufferHeight);
                            } else {
                                bufferGraphics.setClip(bufferLeft + clipX, bufferTop + clipY - bufferHeight, clipW, clipH);
                            }
                            Display.drawFrame(bufferLeft + centerX, bufferTop - bufferHeight + centerY, tileIndex);
                            wraps++;
                        }

                        // A part that wrapped on both axes also needs the copy shifted up and
                        // left, which fills the buffer's top-left corner.
                        if (wraps == 2) {
                            int x2, w2, y2, h2;
                            if (bufferLeft + clipX < bufferWidth) {
                                x2 = 0;
                                w2 = bufferLeft + clipX + clipW - bufferWidth;
                            } else {
                                x2 = bufferLeft + clipX - bufferWidth;
                                w2 = clipW;
                            }
                            if (bufferTop + clipY < bufferHeight) {
                                y2 = 0;
                                h2 = bufferTop + clipY + clipH - bufferHeight;
                            } else {
                                y2 = bufferTop + clipY - bufferHeight;
                                h2 = clipH;
                            }
                            bufferGraphics.setClip(x2, y2, w2, h2);
                            Display.drawFrame(bufferLeft - bufferWidth + centerX, bufferTop - bufferHeight + centerY, tileIndex);
                        }
                    }
                }
            }
        }
        // Resets Display's drawing target, so later Display calls no longer draw into the buffer.
        Display.setGraphics(null);
    }

    /**
     * Repaints the 3x3 block of cells around (tileX, tileY), clipped to the current camera view,
     * so a changed cell and any sprites overlapping its neighbours are refreshed. With tileSize 14
     * and tileX 5 the block spans pixels 56..98; if it lies entirely outside the view nothing is
     * drawn.
     */
    private static void drawTileAt(int tileX, int tileY) {
        Display.setGraphics(bufferGraphics);
        int viewLeft = viewBounds[0] - halfBufferWidth;
        int viewRight = viewBounds[0] + halfBufferWidth - 1;
        int viewTop = viewBounds[1] - halfBufferHeight;
        int viewBottom = viewBounds[1] + halfBufferHeight - 1;
        int px = (tileX * tileSize) - tileSize;
        int py = (tileY * tileSize) - tileSize;
        int pxRight = px + tileSize + (tileSize << 1);
        int pyBottom = py + tileSize + (tileSize << 1);
        if (px >= viewRight || py >= viewBottom || pxRight <= viewLeft || pyBottom <= viewTop) return;
        if (px < viewLeft) px = viewLeft;
        if (py < viewTop) py = viewTop;
        if (pxRight > viewRight) pxRight = viewRight;
        if (pyBottom > viewBottom) pyBottom = viewBottom;
        drawTileRect(px, py, pxRight, pyBottom);
    }

   /*
    * Moves up to three player-side units across a tile grid each tick and resolves their targeting
    * and attacks against a pool of map entries and buildings. Unit 0 is steered by readDirection, and
    * units 1 and 2 follow it. updateUnits is the per-tick driver: it moves each unit whose group is
    * alive, follows stored paths, lets followers reposition after unit 0 changes tile, runs
    * updateUnitAI for targeting and damage, and finally consumes a pending fire request. All state is
    * static and shared: per-unit arrays are indexed 0..2, and per-entry arrays are indexed below
    * entryCount. Unit 0 is always processed first in a tick, and the followers depend on its results
    * from that same tick.
    */

  /**
   * Advances every unit by ticks. It resolves movement one axis at a time against walkability,
   * follows stored paths, sets groupTerrain from terrain, and hands followers to planFlank or
   * chaseTarget when unit 0 crosses a tile. It returns early when tryEngage succeeds, which skips
   * the remaining units and the fire handling for this tick.
   */
  private static void updateUnits(int ticks) {
    unitActive[0] = false;
    if (readDirection() != -1) {
      unitActive[0] = true;
    }

    int repath = 0;

    for (byte unit = 0; unit < 3; unit++) {
      ageTicks[unit] += ticks;

      // Dead groups do not move. Unit 0 is reset here only while resultState is 0.
      if (groupHealth[unit] < 1) {
        if (unit == 0 && resultState == 0) {
          resetPrimaryUnit();
        }
        continue;
      }

      if (unit == 0 && captureIndex > -1) {
        moveTimer[captureIndex] -= ticks;

        if (moveTimer[captureIndex] < 0) {
          unitState[captureIndex] = 3;
          releaseUnit(captureIndex);
          countAction((byte) 3);
          captureIndex = -1;
        }
      }

      if (unitActive[unit]) {

        if (moveState[unit] == 0) {
          moveDir[unit] = readDirection();
        }

        // Followers with a target face it; otherwise they copy unit 0's facing while unit 0 moves.
        if (groupTargets[unit] != -1 && unit != 0) {
          facing[unit] = getDirection(
              unitTileX[unit], unitTileY[unit], cellX[(groupTargets[unit])],
              cellY[(groupTargets[unit])]);
        } else if (unit != 0 && unitActive[0]) {
          facing[unit] = facing[0];
        } else {
          facing[unit] = moveDir[unit];
        }

        int oldX = posX[unit];
        int oldY = posY[unit];

        scratchX = oldX;
        scratchY = oldY;

        // Base speed grows with speedLevel. For example, speedLevel 0 gives 280, unit 0 loses
        // an eighth (280 - 35 = 245), and sneaking or rough terrain halves that to 122.
        int speed = (20 + speedLevel) * 14;

        if (unit == 0) {
          speed -= speed >> 3;
        }

        int step = (isSneaking || groupTerrain[unit] != 0) ? speed >> 1 : speed;

        if (groupFlags[unit] == 1) {
          step /= 3;
        }

        stepPosition(ticks, moveDir[unit], step, unit != 0);

        // Positions are fixed point with 8 fractional bits; a tile is 14 pixels.
        int newTileX = (scratchX >> 8) / 14;
        int newTileY = (scratchY >> 8) / 14;

        // Tile change example: a scratchX of 30 << 8 is pixel 30, which is tile 2. When a path
        // follower crosses a tile, it re-aims at its current waypoint before tryEngage can act on
        // the new tile.
        if (newTileX != unitTileX[unit] || newTileY != unitTileY[unit]) {
          if (moveState[unit] == 2) {
            moveDir[unit] = getDirection(
                unitTileX[unit],unitTileY[unit],
                altPathTileX[unit][moveIndex[unit]],
                altPathTileY[unit][moveIndex[unit]]);
          }

          // A successful engage ends the whole update for this tick.
          if (tryEngage(unit, newTileX, newTileY)) {
            return;
          }
          if (unit == 0) {
            captureIndex = -1;
          }
        }

        if (newTileX != unitTileX[unit]) {
          // Clamps to the last sub-pixel of the last column; with mapWidth 10 that is (10 << 8) *
          // 14 - 1 = 35839, which is pixel 139 and tile 9.
          if (newTileX >= mapWidth) {
            scratchX = (mapWidth << 8) * 14 - 1;
          }

          // Blocked: snap to the edge of the current tile on the side it was moving toward, so the
          // tile is recomputed as unchanged. The + binds before <<, giving (tile + 1) << 8.
          if (!isWalkable(newTileX, newTileY, false)) {
            if (scratchX > oldX) {
              scratchX = (unitTileX[unit] + 1 << 8) * 14 - 1;
            } else {
              scratchX = (unitTileX[unit] << 8) * 14;
            }
          }

          newTileX = (scratchX >> 8) / 14;

          // Only unit 0 crossing a tile raises repath. Because unit 0 runs first, units 1 and 2
          // react to it in the same tick.
          if (newTileX != unitTileX[unit] && unit == 0) {
            repath = 1;
          }

          unitTileX[unit] = (byte) newTileX;
        }

        if (newTileY != unitTileY[unit]) {
          // The Y axis repeats the X handling, using the X tile already resolved above.
          if (newTileY >= mapHeight) {
            scratchY = (mapHeight << 8) * 14 - 1;
          }

          if (!isWalkable(newTileX, newTileY, false)) {
            if (scratchY > oldY) {
              scratchY = (unitTileY[unit] + 1 << 8) * 14 - 1;
            } else {
              scratchY = (unitTileY[unit] << 8) * 14;
            }
          }

          newTileY = (scratchY >> 8) / 14;

          if (newTileY != unitTileY[unit] && unit == 0) {
            repath = 1;
          }

          unitTileY[unit] = (byte) newTileY;
        }

        // Reaching the current waypoint advances moveIndex. Past the last waypoint the unit stops,
        // unless unit 0 also triggered a repath this tick.
        if (moveState[unit] == 2
            && unitTileY[unit] == altPathTileY[unit][moveIndex[unit]]
            && unitTileX[unit] == altPathTileX[unit][moveIndex[unit]]) {

          moveIndex[unit]++;

          if (moveIndex[unit] >= pathLength[unit]) {
            if (repath == 0) {
              unitActive[unit] = false;
              moveState[unit] = 1;
            }

            // End of a return path: aim at the target's position, reset the target entry to state 1
            // and mode 4, and break out of the unit loop so that the later units do not update
            // this tick.
            if (groupFlags[unit] == 1) {
              aimX = unitWholeX[groupTargets[unit]];
              aimY = unitWholeY[groupTargets[unit]];
              smokeTimer = 450;
              animFrame[unit] = 160;
              groupFlags[unit] = 0;

              short target = groupTargets[unit];
              isWalking[target] = false;
              isMoving[target] = false;
              unitState[target] = 1;
              unitMode[target] = 4;
              break;
            }

            if (groupTargets[unit] != -1) {
              facing[unit] = getDirection(
                  unitTileX[unit],unitTileY[unit],
                  cellX[(groupTargets[unit])], cellY[
                      (groupTargets[unit])]);
            }
          } else {
            moveDir[unit] = getDirection(
                unitTileX[unit], unitTileY[unit],
                altPathTileX[unit][moveIndex[unit]],
                altPathTileY[unit][moveIndex[unit]]);

            if (groupTargets[unit] != -1) {
              facing[unit] = getDirection(
                  unitTileX[unit], unitTileY[unit],
                  cellX[(groupTargets[unit])],
                  cellY[(groupTargets[unit])]);
            } else {
              facing[unit] = moveDir[unit];
            }
          }
        }

        // Terrain check: tiles whose kind is not 8 and whose value is not 124 clear groupTerrain.
        // Tiles 114 and 124 give 1, 113 gives 2, and anything else gives 3.
        if (getTileKind(unitTileX[unit], unitTileY[unit]) != 8
            && getTile(unitTileX[unit], unitTileY[unit])
            != 124) {
          groupTerrain[unit] = 0;

        } else {

          int tileKind;

          if ((tileKind = getTile(
              unitTileX[unit], unitTileY[unit]))
              != 114 && tileKind != 124) {

            if (tileKind == 113) {
              groupTerrain[unit] = 2;
            } else {
              groupTerrain[unit] = 3;
            }

          } else {
            groupTerrain[unit] = 1;
          }
        }

        posX[unit] = scratchX;
        posY[unit] = scratchY;

        pixelX[unit] = scratchX >> 8;
        pixelY[unit] = scratchY >> 8;

        // No net movement, for example when blocked on both axes, deactivates the unit.
        if (posX[unit] == oldX && posY[unit] == oldY) {
          unitActive[unit] = false;
        }

        if (updateViewport()) {
          fillEdges(viewBounds[2], viewBounds[3], viewBounds[0],
                    viewBounds[1]);
        }
      }

      if (repath != 0 && unit != 0) {
        if (groupFlags[unit] != 0) {
          groupFlags[unit] = 0;
        }
        // Because && binds first, a follower flanks when it is neither attack-committed nor ready,
        // or when unit 0 is unreachable (a cost of 99). Otherwise it chases, unless it is already
        // attack-ready.
        if (attackDelay[unit] != 1 && !attackReady[unit]
            || computePathCost(unitTileX[unit], unitTileY[unit],
                        unitTileX[0], unitTileY[0],
                        (byte) 4, false) == 99) {
          planFlank(unit);
        } else if (!attackReady[unit]) {
          chaseTarget(unit);
        }
      }
      if (entryCount > 0 && groupHealth[0] > 0) {
        updateUnitAI(ticks, unit);
      }
    }

    // The fire request is consumed once and toggles unit 0's attack stance, granting two attacks.
    if (fireRequested) {

      fireRequested = false;

      attackReady[0] = !attackReady[0];

      attacksLeft[0] = 2;
      animFrame[0] = 0;

      // With a target, and outside target type 1, the distance-based globalTimer becomes
      // cooldownLimit. Starting an attack staggers the idle followers with cooldowns of 400 and
      // 800 and sends them chasing. Stopping an attack sends every follower back to flanking.
      if (groupTargets[0] != -1 && targetType != 1) {

        cooldownLimit = globalTimer;

        if (attackReady[0]) {
          for (byte unit = 0; unit < 3; unit++) {

            attackDelay[unit] = 1;

            if (unit == 0 || attackReady[unit]) {
              continue;
            }
            cooldown[unit] = unit * 400;
            chaseTarget(unit);
          }

        } else {
          for (byte unit = 0; unit < 3; unit++) {

            attackDelay[unit] = 0;

            if (unit == 0) {
              continue;
            }
            attackReady[unit] = false;

            animFrame[unit] = 0;
            planFlank(unit);
          }
        }
      } else {
        // Without a target, unit 0 simply stays ready with a single attack.
        attackReady[0] = true;

        attacksLeft[0] = 1;
        animFrame[0] = 0;
      }
    }
  }

  /**
   * Returns true when the unit entering tileX, tileY interacts with something, which aborts the
   * rest of updateUnits. For unit 0 that means reviving a dead follower standing on the tile, or
   * selecting the first live entry whose position lies within 14 pixels on both axes.
   */
  private static boolean tryEngage(byte unit,
      int tileX, int tileY) {

    if (selectEntriesAt(unit, tileX, tileY)) {
      return true;
    }

    if (unit == 0) {

      for (byte other = 1; other < 3; other++) {

        if (groupHealth[other] < 1
            && tileX == unitTileX[other]
            && tileY == unitTileY[other]) {

          // A revive costs 256 of reviveBudget and restores the follower's group. With no
          // reviveBudget left, the second message is queued and the scan continues.
          if (reviveBudget > 0) {
            reviveBudget -= 256;

            groupHealth[other] = 10 + healthLevels[other];
            planFlank(other);

            GameCanvas.addPending(Display.text(
                156), -1);
            return true;
          }

          GameCanvas.addPending(Display.text(157),
                                         -1);
        }
      }

      int index = 0;

      for (; index < entryCount; index++) {

        if (entryHealth[index] < 1) {
          continue;
        }
        // Entries in state 0 or 1 qualify only in mode 4, and entries in state 3 never qualify.
        if ((unitState[index] == 1
            || unitState[index] == 0)
            && unitMode[index] != 4) {
          continue;
        }

        if (unitState[index] == 3) {
          continue;
        }

        if (Math.abs((scratchX >> 8) - unitWholeX[index]) >= 14
            || Math.abs((scratchY >> 8) - unitWholeY[index]) >= 14) {
          continue;
        }

        // A mode-4 entry is converted to state 2. If unit 0 was targeting it, unit 0 drops that
        // target and its ready stance.
        if (unitState[index] != 2 && unitMode[index] == 4) {

          unitState[index] = 2;
          unitMode[index] = 0;

          releaseUnit(index);

          if (groupTargets[0] == index) {
            groupTargets[0] = -1;
            attackReady[0] = false;
          }
        }

        if (unitState[index] == 2) {

          // The 3000 countdown restarts only when a different entry is selected, so re-entering
          // the same entry keeps its remaining time.
          if (index != captureIndex) {
            moveTimer[index] = 3000;
          }

          captureIndex = index;
        }

        return true;
      }
    }

    return false;
  }

  /**
   * Moves a follower to a walkable tile next to unit 0, offset by unit 0's moveDir. A parity rule
   * on unit 0's tile means unit 1 acts only when x + y is odd and unit 2 only when it is even, so
   * both never move on the same tile.
   */
  private static void planFlank(byte unit) {

    if (unit == 0) {
      return;
    }

    byte leaderX = unitTileX[0];
    byte leaderY = unitTileY[0];

    if (unit == 1
        && (leaderX + leaderY) % 2 == 0
        || unit == 2
        && (leaderX + leaderY) % 2 != 0) {

      return;
    }

    byte x = 0;
    byte y = 0;
    byte dir = 0;
    boolean found = false;

    // The first attempt uses offset 3 for unit 1 or 5 for unit 2, and the later attempts both use
    // offset 4. Setting attempts to 3 ends the loop on the first walkable tile.
    for (int attempts = 0; attempts < 3; attempts++) {

      if (unit == 1) {
        dir = wrapDirection(moveDir[0],
                            (byte) (
                                attempts == 0 ? attempts != 1 ? 3 : 2 : 4));
      } else {
        dir = wrapDirection(moveDir[0],
                            (byte) (
                                attempts == 0 ? attempts != 1 ? 5 : 3 : 4));
      }

      x = (byte) (leaderX + dirX[dir]
          + (groupTerrain[unit] == 0 ? 0 : 1));
      y = (byte) (leaderY + dirY[dir]
          + (groupTerrain[unit] == 0 ? 0 : 1));

      if (isWalkable(x, y, true)) {

        attempts = 3;
        found = true;
      }
    }

    if (found) {

      // The move is skipped when the found tile is farther from unit 0 than the follower's current
      // tile on both axes.
      if (Math.abs(x - leaderX)
          > Math.abs(unitTileX[unit] - leaderX)
          && Math.abs(y - leaderY)
          > Math.abs(unitTileY[unit] - leaderY)) {

        return;
      }

      moveUnitTo(unit, x, y, false);
    }
  }

  /**
   * Starts a path to a walkable tile that differs from the unit's own. With checkUnits set, any
   * live entry in a state other than 2 or 3 standing on the tile cancels the move. storePath is
   * called right after findPath, and only its success switches the unit to path following
   * (moveState 2).
   */
  private static void moveUnitTo(byte unit,
      byte tileX, byte tileY, boolean checkUnits) {

    if (unitTileX[unit] != tileX || unitTileY[unit] != tileY) {

      if (isWalkable(tileX, tileY, true)) {

        if (checkUnits) {

          for (int other = 0; other < entryCount; other++) {

            if (entryHealth[other] < 1 || unitState[other] == 3
                || unitState[other] == 2) {
              continue;
            }

            if (cellX[other] != tileX
                || cellY[other] != tileY) {
              continue;
            }

            return;
          }
        }

        findPath(unitTileX[unit], unitTileY[unit],
                                tileX, tileY);

        if (storePath(unit, 0)) {
          moveState[unit] = 2;
          unitActive[unit] = true;
        }
      }
    }
  }

  /**
   * Sends a follower to a random cell one or two tiles from its target, adopting unit 0's target
   * if it has none. It tries up to four cells (attempts 0 to 3) that are clear of units. An
   * unreachable cell (cost 99) abandons the chase outright, and exhausting the attempts or having
   * no target falls back to planFlank.
   */
  private static void chaseTarget(byte unit) {

    if (groupTargets[unit] == -1) {
      groupTargets[unit] = groupTargets[0];
    }

    if (groupTargets[unit] != -1) {

      short target = groupTargets[unit];

      byte candX;
      byte candY;
      byte leaderFacing;
      byte attempt = 0;

      do {
        // When the target is shared with unit 0, the offset runs against the dirX/dirY vector of
        // unit 0's facing. For example, facings 0, 1 and 7 have dirY +1, so the cell is placed at
        // y minus one or two. Facing 6 goes to x minus, facing 2 to x plus, and facings 3 to 5 to
        // y plus.
        if (groupTargets[unit] == groupTargets[0]) {

          if ((leaderFacing = facing[0]) != 0 && leaderFacing != 7 && leaderFacing != 1) {

            if (leaderFacing == 6) {

              candX = (byte) (cellX[target]
                  - randomRange(1, 2));

              candY = (byte) (cellY[target]
                  + (randomRange(0, 1) == 0 ? -1 : 1)
                  * randomRange(1, 2));

            } else if (leaderFacing == 2) {

              candX = (byte) (cellX[target]
                  + randomRange(1, 2));

              candY = (byte) (cellY[target]
                  + (randomRange(0, 1) == 0 ? -1 : 1)
                  * randomRange(1, 2));

            } else {

              candX = (byte) (cellX[target]
                  + (randomRange(0, 1) == 0 ? -1 : 1)
                  * randomRange(1, 2));

              candY = (byte) (cellY[target]
                  + randomRange(1, 2));

            }
          } else {

            candX = (byte) (cellX[target]
                + (randomRange(0, 1) == 0 ? -1 : 1)
                * randomRange(1, 2));

            candY = (byte) (cellY[target]
                - randomRange(1, 2));

          }
        } else {

          candX = (byte) (cellX[target]
              + (randomRange(0, 1) == 0 ? -1 : 1)
              * randomRange(1, 2));

          candY = (byte) (cellY[target]
              + (randomRange(0, 1) == 0 ? -1 : 1)
              * randomRange(1, 2));
        }

        if (computePathCost(candX, candY,
                                 unitTileX[unit],
                                 unitTileY[unit],
                                 (byte) 3, true) == 99) {
          return;
        }

        if (isClearOfUnits(unit, candX, candY)) {

          moveUnitTo(unit, candX, candY, true);
          return;
        }
      } while (++attempt <= 3);

      planFlank(unit);

    } else {
      planFlank(unit);
    }
  }

  /**
   * Reports whether dir is one of the odd, diagonal entries of dirX/dirY.
   */
  private static final boolean isOddDirection(byte dir) {
    if (dir == 5 || dir == 3 || dir == 7 || dir == 1) {
      return true;
    }
    return false;
  }

  /**
   * Per-tick targeting and attack logic for one unit. It gathers reachable entries in the unit's
   * facing (and usable buildings for unit 0) through insertCandidate and insertCandidate. It chooses a
   * target: unit 0 through nextCandidate according to targetType, followers by taking the first
   * plain entry found. Then it either rolls damage against the target or, for unit 0 in an ability
   * mode, performs that ability.
   */
  private static void updateUnitAI(int ticks, byte unit) {
    byte candX;
    byte candY;
    byte pathCost;

    if (groupFlags[unit] == 1) {
      return;
    }

    // While ready, animFrame wraps at 160 and the cooldown counts down, stopping at 0, which gates
    // the next attack.
    if (attackReady[unit]) {

      animFrame[unit] += ticks;

      if (animFrame[unit] >= 160) {
        animFrame[unit] = 0;
      }

      cooldown[unit] -= ticks;

      if (cooldown[unit] <= 0) {
        cooldown[unit] = 0;
      }
    }

    clearCandidates();

    byte attackTargetCount = 0;
    byte killTargetCount = 0;
    byte backCount = 0;
    byte buildingTargetCount = 0;

    short[] reachable = new short[entryCount];

    int index;

    short candidate;

    for (candidate = 0; candidate < entryCount; candidate++) {

      // An entry qualifies when its cell is open, lookupNeighbor returns 1 for the unit's facing,
      // and a path cost other than 99 exists. Entries in state 2 or mode 4 go to category 1, and
      // the rest go to category 0 and are also listed in reachable in scan order.
      if (entryHealth[candidate] < 0
          || unitState[candidate] == 3) {
        continue;
      }

      if (!isCellOpen(cellX[candidate], cellY[candidate])) {
        continue;
      }

      if (lookupNeighbor(
            unitTileX[unit], unitTileY[unit],
            cellX[candidate], cellY[candidate],
            facing[unit]) != 1) {
        continue;
      }

      if ((pathCost = computePathCost(
               unitTileX[unit], unitTileY[unit],
               cellX[candidate], cellY[candidate],
               (byte) 3, false)) == 99) {
        continue;
      }

      if (unitState[candidate] == 2 || unitMode[candidate] == 4) {
        insertCandidate((byte) 1, pathCost, candidate);
        killTargetCount++;
      } else {
        insertCandidate((byte) 0, pathCost, candidate);
        reachable[attackTargetCount] = candidate;
        attackTargetCount++;
      }
    }

    if (unit == 0) {

      for (index = 0; index < actorCount; index++) {

        // Slot bytes are read unsigned. A building qualifies only if [6] is 12, bit 2 of [4] is
        // set and bit 16 is clear.
        int slot = actorIndices[index] & 255;

        if (scriptEntries[slot][6] != 12
            || (scriptEntries[slot][4] & ENTRY_ACTIVE) == 0
            || (scriptEntries[slot][4] & 16) != 0) {
          continue;
        }

        candX = (byte) (scriptEntries[slot][0] & 255);
        candY = (byte) (scriptEntries[slot][1] & 255);

        if (lookupNeighbor(
              unitTileX[unit], unitTileY[unit], candX,
              candY, facing[unit]) != 1) {
          continue;
        }

        if ((pathCost = computePathCost(
                 unitTileX[unit], unitTileY[unit],
                 candX, candY, (byte) 3, false)) == 99) {
          continue;
        }

        insertCandidate((byte) 3, pathCost, slot);
        buildingTargetCount++;

      }
    }

    int candidateCount =
        attackTargetCount + killTargetCount + backCount + buildingTargetCount;

    if (unit == 0 && candidateStep != 0) {

      recoverTimer = 0;

      if (candidateCount >= 4) {
        candidateCount = 4;
      }

      candidateStart += candidateStep;
      candidateStep = 0;
      // Wraps the stepped candidate index into 0..count-1: stepping past the end returns to 0, a
      // negative index becomes count-1, and a count of 0 forces 0. For example, with 3 candidates
      // and candidateStart 2, a step of 1 gives 3, which wraps to 0.
      candidateStart = candidateStart <= candidateCount - 1
          && candidateCount != 0 ? (
          candidateStart < 0 ? (byte) (candidateCount - 1)
              : candidateStart)
          : 0;

    } else if (unit == 0 && candidateStep == 0
        && candidateCount <= candidateStart
        && recoverTimer <= 0) {
      // Without a step, an index that is no longer below the candidate count resets to 0 once
      // recovery is over.
      candidateStart = 0;
    }

    boolean hasCandidate = true;

    if (unit == 0) {

      // Unit 0 rebuilds its target, targetCell and targetBuilding from scratch on every pass.
      targetCell = -1;
      targetBuilding = -1;
      groupTargets[unit] = -1;

      if (recoverTimer > 0) {

        hasCandidate = false;
        recoverTimer -= ticks;

      } else {

        if ((candidate = nextCandidate()) == -1) {
          hasCandidate = false;

        } else if (targetType == 0
            || targetType == 1) {

          groupTargets[unit] = candidate;

          if (!unitActive[unit] && targetType != 0) {
            updateFacing(
                cellX[(groupTargets[unit])],
                cellY[(groupTargets[unit])]);
          }

        } else if (targetType == 2) {

          // In mode 2 the candidate is a cell index in row-major order. With mapWidth 20, index 45
          // is x 5, y 2.
          targetCell = candidate;

          if (!unitActive[unit]) {
            updateFacing((byte) (
                targetCell % mapWidth),
                (byte) (targetCell / mapWidth));
          }

        } else if (targetType == 3) {

          targetBuilding = candidate;

          if (!unitActive[unit]) {
            updateFacing((byte) (
                scriptEntries[targetBuilding][0] & 255),
                (byte) (
                scriptEntries[targetBuilding][1] & 255));
          }
        }
      }
    } else {

      hasCandidate = true;

      if (attackTargetCount == 0) {

        groupTargets[unit] = -1;
        hasCandidate = false;

      } else {
        groupTargets[unit] = reachable[0];
      }

    }
    if (unit == 0 && groupTargets[unit] != -1) {

      int distX = Math.abs(posX[unit]
          - unitPixelX[(groupTargets[unit])]);

      int distY = Math.abs(posY[unit]
          - unitPixelY[(groupTargets[unit])]);

      // Shifting by 8 drops the fractional bits of the fixed-point distance. The reload gives 1000
      // at distance 21, 826 at distance 50 (1000 - 58 * 3), and 1126 at distance 0.
      int dist = integerSqrt(distX * distX
          + distY * distY) >> 8;

      globalTimer -= ticks;

      if (globalTimer < 0) {
        globalTimer = 1000 - ((dist << 1) - 42) * 3;
      }
    }

    if (unit != 0 && !hasCandidate) {

      groupTargets[unit] = -1;
      attackDelay[unit] = 0;

      // A follower that lost its target rejoins unit 0's attack by chasing, unless it is already
      // walking a path.
      if (unit != 0 && attackReady[0]
          && groupTargets[0] != -1
          && moveState[unit] != 2) {
        chaseTarget(unit);
      }

    } else if (unit != 0 && hasCandidate
        && !attackReady[unit]
        && (isMoving[(groupTargets[unit])] || attackReady[0])) {

      attackReady[unit] = true;
      animFrame[unit] = 0;
      attacksLeft[unit] = 2;
    }
    // While unit 0 is not attacking, cooldownLimit stays at 1000, which later yields rate 0.
    if (!attackReady[0]) {
      cooldownLimit = 1000;
    }

    // An attack uses one of attacksLeft and waits 250 ticks before the next. Unit 0 attacks this
    // way only in target type 0.
    if (attackReady[unit]
        && cooldown[unit] == 0
        && groupTargets[unit] != -1
        && (targetType == 0 || unit != 0)) {

      attacksLeft[unit]--;

      if (attacksLeft[unit] <= 0) {
        attackReady[unit] = false;
      }

      cooldown[unit] = 250;

      short target = groupTargets[unit];

      int delay;

      // Sharing the target's tile always rolls from table index 4.
      if (unitTileX[unit] == cellX[target]
          && unitTileY[unit] == cellY[target]) {
        delay = randomRange(
            thinkDelayBase[4], thinkDelayRange[4]);

      } else {

        int rate;

        // The rate index is clamped to 0..4. With cooldownLimit 1000, 1000 / 1001 is 0 and it
        // stays 0. With 150, 1000 / 151 is 6, which is capped to 5 and then reduced to 4. Movement
        // by the unit or a retreating target halves it.
        if ((rate = 1000 / (cooldownLimit + 1)) > 5) {
          rate = 5;
        }
        if (rate > 0) {
          rate--;
        }
        if (unitActive[unit] || isWalking[target]) {
          rate >>= 1;
        }
        if (!attackReady[0]) {
          // When unit 0 is not attacking, a follower's roll is small, and damageLevels widens its
          // upper bound both here and in the table roll.
          delay = randomRange(0, 2 + (damageLevels[unit] >> 2));
        } else {
          delay = randomRange(thinkDelayBase[rate],
                              thinkDelayRange[rate]
                                      + damageLevels[unit]);
        }
      }

      int damage;

      // Sneaking takes one off the roll. Only positive damage is applied, and a target whose
      // entryHealth drops to 0 or below ends the pass.
      if ((damage = delay - (isSneaking ? 1 : 0)) > 0) {

        reduceHealth(target, damage);

        if (entryHealth[target] <= 0) {
          return;
        }
      }

      if (unitState[target] != 1) {
        issueOrder(target, unit, true, true);
      }

    } else {

      if (unit == 0 && recoverTimer <= 0
          && attacksLeft[unit] > 0 && hasCandidate
          && attackReady[unit]) {

        // Ability use spends all of attacksLeft at once. Mode 1 kills the target. Mode 3 clears
        // bit 2 of the building's flags, which drops it from the candidate filter, detaches every
        // entry assigned to it and queues a candidate step. The pass ends after clearing candidates.
        if (targetType != 0) {

          attacksLeft[unit] = 0;
          cooldown[unit] = 250;
          animFrame[unit] = 160;

          switch (targetType) {
            case 1:
              killUnit(groupTargets[0]);
              break;
            case 3:

              short selectedBuilding = targetBuilding;

              scriptEntries[selectedBuilding][4] &= ~ENTRY_ACTIVE;
              countAction((byte) 11);

              for (index = 0; index < entryCount; index++) {
                if (assignedItems[index] ==
                    selectedBuilding) {
                  assignedItems[index] = -1;
                }
              }

              candidateStep = 1;
              break;
          }

          clearCandidates();
          return;
        }

      } else if (unit == 0 && attacksLeft[unit] > 0
          && !hasCandidate && attackReady[unit]) {

        attacksLeft[unit]--;
        cooldown[unit] = 250;
        animFrame[unit] = 160;

      } else {

        if (groupTargets[unit] == -1) {

          attackReady[unit] = false;
          animFrame[unit] = 0;

        } else {

          // A ready unit 0 in a target type that could not act loses one attack per pass, and
          // running out also resets the candidate index.
          if (unit == 0 && attackReady[unit]
              && targetType != 0) {

            attacksLeft[unit]--;

            if (attacksLeft[unit] <= 0) {

              candidateStart = 0;
              attackReady[unit] = false;
            }
          }
        }
      }
    }
  }

   /*
    * The battle: a map grid, three player-side groups in small parallel arrays with group 0 as the
    * primary one, and a table of units with team, cell, health and state. The methods turn groups,
    * rank up to four target candidates, apply damage, decide single or team-wide retreats, react
    * units to a point on the map, trace lines between cells against terrain and blocking buildings,
    * and draw units, target markers and the grenade count.
    * Every field is static and shared, so one method's writes (for example targetType set by
    * nextCandidate) steer what later methods do or draw.
    */

	/**
	 * Aims the primary group from its tile toward cell (c, r) and copies that direction to every
	 * group without a leader, so idle groups face the same way.
	 */
	private static void updateFacing(byte c, byte r) {
		facing[0] = getDirection(unitTileX[0], unitTileY[0], c, r);
		for(byte group = 0; group < 3; group++) {
			if(groupTargets[group] == -1) {
				facing[group] = facing[0];
			}
		}
	}

	/**
	 * Sorted insert: a pair already present with the same kind and value is rejected, otherwise the
	 * entry takes the first slot whose cost is at least the new cost and later slots shift down,
	 * dropping slot 3. With costs [2,5,99,99], cost 5 lands at slot 1 ahead of the old 5,
	 * giving [2,5,5,99]. Returns false when all four costs are lower.
	 */
	private static boolean insertCandidate(byte kind, byte cost, int value) {
		for(byte i = 0; i < 4; i++) {
			for(byte k = 0; k < 4; k++) {
				if(candidateTypes[k] == kind && candidateValues[k] == value) {
					return false;
				}
			}
			if(candidateCosts[i] >= cost) {
				if(i < 3) {
					for(byte l = 3; l > i; l--) {
						candidateCosts[l] = candidateCosts[l - 1];
						candidateTypes[l] = candidateTypes[l - 1];
						candidateValues[l] = candidateValues[l - 1];
					}
				}
				candidateCosts[i] = cost;
				candidateTypes[i] = kind;
				candidateValues[i] = value;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value of the first filled slot from candidateStart and sets targetType to that
	 * slot's kind as a side effect; both become -1 when none is left.
	 */
	private static short nextCandidate() {
		for(byte idx = candidateStart; idx < 4; idx++) {
			if(candidateValues[idx] > -1) {
				targetType = candidateTypes[idx];
				return (short)candidateValues[idx];
			}
		}
		targetType = -1;
		return -1;
	}

	/**
	 * Cost 99 lets any entry with strength up to 99 go into an empty slot.
	 */
	private static void clearCandidates() {
		for(byte k = 0; k < 4; k++) {
			candidateTypes[k] = -1;
			candidateValues[k] = -1;
			candidateCosts[k] = 99;
		}
	}

	/**
	 * Halves damage by arithmetic shift (7 gives 3). On difficulty 0 nothing is taken, and while
	 * resultState is nonzero a group can drop below 1 without dying.
	 */
	private static final void damageUnit(byte idx, int damage) {
		int dmg = damage >> 1;
		if(difficulty == 0) {
			return;
		}
		groupHealth[idx] -= dmg;
		if(groupHealth[idx] < 1 && resultState == 0) {
			alive[idx] = false;
			deathTimer[idx] = 0;
			countAction((byte) 10);
			// Losing the primary group also clears its attack and animation state.
			if(idx == 0) {
				resetPrimaryUnit();
			}
		}
	}

	private static final void resetPrimaryUnit() {
		attackReady[0] = false;
		attacksLeft[0] = 0;
		animFrame[0] = 0;
		setState((byte) 3, 148);
	}

	private static void stepPosition(int ticks, byte direction, int speed, boolean snap) {
		// diagonal moves are scaled by 1/sqrt(2)
		int move = (ticks * (isOddDirection(direction) ? (speed * 1000 / 1414) : speed)) >> 5;
		scratchX += stepX[direction] * move;
		scratchY += stepY[direction] * move;
		// Only the lower edge is clamped here; with snap set the position also goes through
		// clampToFreeTile.
		if(scratchX < 0) {
			scratchX = 0;
		}
		if(scratchY < 0) {
			scratchY = 0;
		}
		if(snap) {
			clampToFreeTile(scratchX, scratchY);
		}
	}

	/**
	 * Any result of zero or below kills the unit, so an overkill amount ends the same way as an
	 * exact one.
	 */
	private static void reduceHealth(int unitIndex, int amount) {
		entryHealth[unitIndex] -= amount;
		healthChanged[unitIndex] = true;
		if(entryHealth[unitIndex] <= 0) {
			killUnit(unitIndex);
		}
	}

	/**
	 * Order matters: health goes to -1 first so the survivor count in tryRetreat no longer counts
	 * this unit as alive, then groups that were engaging it are freed.
	 */
	private static void killUnit(int unitIndex) {
		if(unitIndex == -1) {
			return;
		}
		entryHealth[unitIndex] = -1;
		// States 0 and 1 are counted as one kind of action, every other state as another.
		if(unitState[unitIndex] == 1 || unitState[unitIndex] == 0) {
			countAction((byte) 2);
		} else {
			countAction((byte) 4);
		}
		releaseUnit(unitIndex);
		if(teams[unitIndex] != -1) {
			tryRetreat(unitIndex, (byte) 1);
		}
		// Killing the primary group's target starts recoverTimer at 500.
		if(unitIndex == groupTargets[0]) {
			recoverTimer = 500;
		}
		for(byte group = 0; group < 3; group++) {
			if(unitIndex == groupTargets[group]) {
				groupTargets[group] = -1;
				attackDelay[group] = 0;
				// A freed secondary group goes after the primary group's target only if the
				// primary still has one.
				if(group != 0 && groupTargets[0] != -1) {
					chaseTarget(group);
				}
			}
		}
	}

	private static void tryRetreat(int idx, byte trigger) {
		// Units of type 6, 4 or 3 never retreat, and trigger -1 means no retreat roll.
		if(unitType[idx] == 6 || unitType[idx] == 4 || unitType[idx] == 3) {
			return;
		}
		if(trigger == -1) {
			return;
		}
		if(trigger == 1) {
			// Trigger 1 is team-wide: count teammates and those still fighting. Example: 6
			// teammates with 2 fighting gives 200 / 6 = 33, under 34, so the roll happens; 3 of 6
			// gives 50 and none does.
			byte teammates = 0;
			byte fighting = 0;
			for(int k = 0; k < entryCount; k++) {
				if(teams[k] == teams[idx]) {
					teammates++;
					if(entryHealth[k] > 0 && unitState[k] != 2 && unitState[k] != 3) {
						fighting++;
					}
				}
			}
			// the whole team may flee once it is nearly wiped out
			if(fighting == 1 || ((fighting * 100) / teammates < 34)) {
				// One roll against retreatChances[trigger] decides for the whole team; every
				// living teammate not in state 3 and of a type that can retreat is set to state 2
				// and released.
				if(randomRange(0, 99) < retreatChances[trigger]) {
					for(int m = 0; m < entryCount; m++) {
						if(unitType[m] == 6 || unitType[m] == 4 || unitType[m] == 3) {
							continue;
						}
						if(teams[m] == teams[idx] && entryHealth[m] > 0 && unitState[m] != 3) {
							unitState[m] = 2;
							releaseUnit(m);
							if(groupTargets[0] == m) {
								groupTargets[0] = -1;
								attackReady[0] = false;
							}
						}
					}
				}
			}
			return;
		}
		// Any other trigger rolls once for this unit alone.
		if(randomRange(0, 99) < retreatChances[trigger]) {
			unitState[idx] = 2;
			releaseUnit(idx);
			if(groupTargets[0] == idx) {
				groupTargets[0] = -1;
			}
		}
	}

	/**
	 * Each fighting unit in an open cell measures the path to the cell next to (baseX, baseY) on
	 * its own side; close units react or retreat, farther ones within attackThresholds[action]
	 * turn toward the point or get an order.
	 */
	private static void updateUnitActions(byte baseX, byte baseY, byte action) {
		for(int i = 0; i < entryCount; i++) {
			if(entryHealth[i] >= 1 && unitState[i] != 3 && unitState[i] != 2 && isCellOpen(cellX[i], cellY[i])) {
				// The sign steps one cell from the base toward the unit. Example: unit at (5,5),
				// base (2,5) gives target (3,5) and a path cost of 2.
				int signX = (cellX[i] - baseX);
				signX = (signX == 0 ? 0 : signX < 0 ? -1 : 1);
				int signY = (cellY[i] - baseY);
				signY = (signY == 0 ? 0 : signY < 0 ? -1 : 1);
				// With maxStep 3 and no limit, units more than three cells away on either axis get
				// 99 and are ignored.
				byte cost = computePathCost(cellX[i], cellY[i], (byte)(baseX + signX), (byte)(baseY + signY), (byte)3, false);
				if(cost != 99) {
					if(cost <= moveThresholds[action]) {
						tryRetreat(i, retreatTriggers[action]);
						if(unitState[i] != 2) {
							idleTimer[i] = 2000;
							isWalking[i] = false;
							isMoving[i] = false;
							unitState[i] = 1;
							unitMode[i] = 4;
							moveTimer[i] = 1000;
							frameIndex[i] = 0;
							// A unit that starts reacting stops being a ready attack target for
							// any group that had it as leader.
							for(byte g = 0; g < 3; g++) {
								if(groupTargets[g] == i && attackReady[g]) {
									attackReady[g] = false;
								}
							}
						}
					} else if(cost <= attackThresholds[action]) {
						// For action 3 the point is stored as group 0's last known spot and the
						// unit faces it without moving.
						if(action == 3 && unitState[i] != 1) {
							groupLastX[0] = baseX;
							groupLastY[0] = baseY;
							unitDirection[i] = getDirection(cellX[i], cellY[i], baseX, baseY);
							unitMode[i] = 1;
							isMoving[i] = false;
						} else if(unitState[i] != 1) {
							issueOrder(i, (byte)0, true, false);
						}
					}
				}
			}
		}
	}

	/**
	 * Rotates or mirrors the offset from start to end into the frame of the given direction, then
	 * reads a 9 by 9 table; even directions use column offset 4, odd ones 6, rows offset 2.
	 * Example: direction 0, start (3,3), end (4,5) reads index 4 * 9 + 5 = 41; offsets outside the
	 * table give -1.
	 */
	private static byte lookupNeighbor(byte startC, byte startR, byte endC, byte endR, byte direction) {
		byte[] data;
		int offsetC;
		if((direction % 2) == 0) {
			offsetC = 4;
			data = neighborTableEven;
		} else {
			offsetC = 6;
			data = neighborTableOdd;
		}
		int col, row;
		switch(direction) {
			case 0: {
				col = (endC - startC);
				row = (endR - startR);
				break;
			}
			case 1: {
				col = (endC - startC);
				row = (endR - startR);
				break;
			}
			case 2: {
				col = (startR - endR);
				row = (startC - endC);
				break;
			}
			case 4: {
				col = (startC - endC);
				row = (startR - endR);
				break;
			}
			case 5: {
				col = (startC - endC);
				row = (startR - endR);
				break;
			}
			case 6: {
				col = (endR - startR);
				row = (endC - startC);
				break;
			}
			case 7: {
				col = (startC - endC);
				row = (endR - startR);
				break;
			}
			default: {
				col = (endC - startC);
				row = (startR - endR);
				break;
			}
		}
		col += offsetC;
		row += 2;
		if(col < 0 || col >= 9 || row < 0 || row >= 9) {
			return -1;
		}
		return data[row * 9 + col];
	}

	// Walks a line between the two cells; returns 99 when the way is blocked or too far.
	private static byte computePathCost(byte startC, byte startR, byte endC, byte endR, byte maxStep, boolean limit) {
		// The start cell is never tested, but every cell stepped onto up to and including the end
		// cell is. With limit set the distance cap is skipped and only blocking buildings count.
		byte distC = ((byte) Math.abs(startC - endC));
		byte distR = ((byte) Math.abs(startR - endR));
		if(!limit && (distC > maxStep || distR > maxStep)) {
			return 99;
		}
		int signR, signC, deltaC, twoDeltaR, deltaR;
		if((deltaR = endR - startR) < 0) {
			deltaR = -deltaR;
			signR = -1;
		} else {
			signR = 1;
		}
		if((deltaC = endC - startC) < 0) {
			deltaC = -deltaC;
			signC = -1;
		} else {
			signC = 1;
		}
		// Both deltas are doubled so the Bresenham error term stays in integers; a tie between the
		// axes goes to the row-major branch.
		if((twoDeltaR = (deltaR << 1)) < (deltaC = (deltaC << 1))) {
			int error = twoDeltaR - (deltaC >> 1);
			while(startC != endC) {
				if(error >= 0) {
					startR += signR;
					error -= deltaC;
				}
				startC += signC;
				error += twoDeltaR;
				if(limit) {
					if(isBlockedCell(startC, startR)) {
						return 99;
					}
					continue;
				}
				byte tileKind;
				if((tileKind = getTileKind(startC, startR)) == 1 || tileKind == 7 || tileKind == 6) {
					return 99;
				}
			}
			// Cost is the major axis plus 40 percent of the minor, truncated: dx 3, dy 2 gives 3 +
			// 0 = 3, while dx 3, dy 3 gives 3 + 1 = 4.
			return (byte)(distC + (distR * 40 / 100));
		} else {
			int error = deltaC - (twoDeltaR >> 1);
			while(startR != endR) {
				if(error >= 0) {
					startC += signC;
					error -= twoDeltaR;
				}
				startR += signR;
				error += deltaC;
				if(limit) {
					if(isBlockedCell(startC, startR)) {
						return 99;
					}
					continue;
				}
				if(getTileKind(startC, startR) == 1 || getTileKind(startC, startR) == 7 || getTileKind(startC, startR) == 6) {
					return 99;
				}
			}
			return (byte)(distR + (distC * 40 / 100));
		}
	}

	/**
	 * Only slots of kind 28 with flag bit 2 set block, over their rectangle with both edges
	 * included; the slot index is read as unsigned.
	 */
	private static boolean isBlockedCell(byte tx, byte ty) {
		for(int n = 0; n < actorCount; n++) {
			int slot = actorIndices[n] & 255;
			byte flags = scriptEntries[slot][4];
			if(scriptEntries[slot][6] == 28 && (flags & ENTRY_ACTIVE) != 0) {
				byte x0 = scriptEntries[slot][0];
				byte y0 = scriptEntries[slot][1];
				byte x1 = scriptEntries[slot][2];
				byte y1 = scriptEntries[slot][3];
				if(tx >= x0 && ty >= y0 && tx <= x1 && ty <= y1) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Maps the step from (x0,y0) to (x1,y1) onto directions 0..7; the same cell yields 0.
	 */
	private static final byte getDirection(byte x0, byte y0, byte x1, byte y1) {
		byte direction = 0;
		if(x1 > x0) {
			if(y1 > y0) {
				direction = 7;
			} else if(y1 < y0) {
				direction = 5;
			} else {
				direction = 6;
			}
		} else if(x1 < x0) {
			if(y1 > y0) {
				direction = 1;
			} else if(y1 < y0) {
				direction = 3;
			} else {
				direction = 2;
			}
		} else {
			if(y1 < y0) {
				direction = 4;
			} else {
				direction = 0;
			}
		}
		return direction;
	}

	/**
	 * Brings base plus delta back into 0..7 by steps of 8, e.g. 6 + 3 gives 1 and 0 - 1 gives 7.
	 */
	private static final byte wrapDirection(byte base, byte delta) {
		byte result = (byte)(base + delta);
		while(result < 0 || result > 7) {
			if(result < 0) {
				result += 8;
			} else {
				result -= 8;
			}
		}
		return result;
	}

	/**
	 * Tiles are 14 pixels, so tile * 14 + 7 is a tile centre; a fleeing group snaps one axis to it
	 * and only its health bar is drawn. A group with no members shows frame 17 and a still sprite
	 * instead of a health bar.
	 */
	private static void drawGroup(int i) {
		int px = toScreenCoord(pixelX[i], false);
		int py = toScreenCoord(pixelY[i], true);
		if(groupTerrain[i] != 0) {
			if(groupTerrain[i] == 2) {
				py = toScreenCoord(unitTileY[i] * 14 + 7, true);
			} else if(groupTerrain[i] == 1) {
				px = toScreenCoord(unitTileX[i] * 14 + 7, false);
			}
			drawHealthBar(px, py - 25, 14, 7, 10 + healthLevels[i], groupHealth[i]);
			return;
		}
		if(groupHealth[i] <= 0) {
			Display.drawFrame(px, py, 17);
		} else {
			drawHealthBar(px, py - 25, 14, 7, 10 + healthLevels[i], groupHealth[i]);
		}
		// only even directions have sprites; odd ones turn to the next even one
		byte dir = facing[i];
		if((dir % 2) != 0) {
			dir = ((byte)(facing[i] + 1));
			if(dir > 7) {
				dir = 0;
			}
		}
		if(groupHealth[i] > 0) {
			// Walk frames advance every 150 ticks over four frames: 450 ticks gives frame 3, 700
			// wraps to 0; inactive groups hold frame 0.
			int frame = (ageTicks[i] / 150) % 4;
			if(!unitActive[i]) {
				frame = 0;
			}
			canvas.setColor(3355443);
			// While sneaking the facing-up square is filled before the sprite so it lies underneath;
			// for the other directions it is filled over it.
			if(isSneaking && dir == 4) {
				canvas.fillRect(px - 5, py - 14 - 5, 10, 10);
			}
			drawSprite(px, py, spriteFrames[dir][frame], GameCanvas.squadImage);
			int overlayFrame = 126;
			switch(dir) {
				case 0: {
					overlayFrame = 128;
					break;
				}
				case 2: {
					overlayFrame = 129;
					break;
				}
				case 4: {
					overlayFrame = 127;
					break;
				}
			}
			drawSprite(px, py, overlayFrame, GameCanvas.squadImage);
			if(isSneaking && dir != 4) {
				switch(dir) {
					case 0: {
						canvas.fillRect(px - 5, py - 5, 10, 10);
						break;
					}
					case 2: {
						canvas.fillRect(px - 3 - 5, py - 8 - 5, 5, 10);
						break;
					}
					case 6: {
						canvas.fillRect(px + 3, py - 8 - 5, 5, 10);
						break;
					}
				}
			}
			// A ready group past animation frame 80 gets a 2 by 2 mark placed for its direction,
			// and the method ends there.
			if(attackReady[i] && animFrame[i] > 80) {
				canvas.setColor(16776960);
				switch(dir) {
					case 0: {
						canvas.fillRect(px - 3, py - 4, 2, 2);
						return;
					}
					case 2: {
						canvas.fillRect(px - 13, py - 16, 2, 2);
						return;
					}
					case 4: {
						canvas.fillRect(px + 1, py - 14 - 6, 2, 2);
						return;
					}
					case 6: {
						canvas.fillRect(px + 9, py - 16, 2, 2);
						return;
					}
				}
			}
			return;
		}
		drawSprite(px, py, spriteFrames[dir][0], GameCanvas.squadImage);
		int deadOverlayFrame = 126;
		switch(dir) {
			case 0: {
				deadOverlayFrame = 128;
				break;
			}
			case 2: {
				deadOverlayFrame = 129;
				break;
			}
			case 4: {
				deadOverlayFrame = 127;
				break;
			}
		}
		drawSprite(px, py, deadOverlayFrame, GameCanvas.squadImage);
	}

	private static void drawTargetMarkers() {
		// Nothing is drawn with no target at all or while groupFlags[2] is 1. targetType, set by
		// nextCandidate, picks the source: 0 and 1 use group 0's leader, 3 a building slot, others
		// a cell index.
		if((groupTargets[0] == -1 && targetCell == -1 && targetBuilding == -1) || groupFlags[2] == 1) {
			return;
		}
		short target;
		if(targetType == 0 || targetType == 1) {
			target = groupTargets[0];
			if(groupTargets[0] == -1 || entryHealth[groupTargets[0]] < 1) {
				return;
			}
		} else if(targetType == 3) {
			target = targetBuilding;
		} else {
			target = targetCell;
		}

		int markerX = 0;
		int markerY = 0;
		int cy;
		int cx;
		switch(targetType) {
			case 0: {
				cx = toScreenCoord(unitWholeX[target], false);
				cy = toScreenCoord(unitWholeY[target] - 5 + 4, true);
				cy -= 9;
				// As globalTimer goes from 1000 to 0 the angle runs 0 to 180; at 500, (500 << 16)
				// / 1000 * 180 >> 16 gives 90. The offset is doubled when the primary group is
				// active or ready, then capped at 12.
				int pulse = GameCanvas.getCos((((1000 - globalTimer) << 16) / 1000 * 180) >> 16) >> 6;
				pulse += 6;
				if(unitActive[0] || attackReady[0]) {
					pulse <<= 1;
				}
				if(pulse > 12) {
					pulse = 12;
				}
				Display.drawFrame(cx + pulse, cy, 20);
				Display.drawFrame(cx - pulse, cy, 23);
				Display.drawFrame(cx, cy + pulse, 22);
				Display.drawFrame(cx, cy - pulse, 21);
				break;
			}
			case 3: {
				// Building markers take the slot's first corner tile centre and fall through to
				// share the four frames of case 1.
				markerX = toScreenCoord((scriptEntries[target][0] & 255) * 14 + 7, false);
				markerY = toScreenCoord((scriptEntries[target][1] & 255) * 14 + 7, true);
			}
			// falls through
			case 1: {
				if(targetType == 1) {
					markerX = toScreenCoord(unitWholeX[target], false);
					markerY = toScreenCoord(unitWholeY[target], true);
				}
				Display.drawFrame(markerX, markerY, 24);
				Display.drawFrame(markerX, markerY, 25);
				Display.drawFrame(markerX, markerY, 26);
				Display.drawFrame(markerX, markerY, 27);
				return;
			}
			case 2: {
				// The cell index splits by mapWidth: with width 20, cell 47 is column 7, row 2,
				// centre (105, 35) before the screen transform.
				cx = toScreenCoord(target % mapWidth * 14 + 7, false);
				cy = toScreenCoord(target / mapWidth * 14 + 7, true);
				int cellValue;
				// Cell values -943 and -945 spread the four frames over a two-tile-wide block
				// reaching right or left and upward; any other value stacks them on one point.
				if((cellValue = getCellValue((byte)(target % mapWidth), (byte)(target / mapWidth))) == -943) {
					Display.drawFrame(cx + 14, cy - 14, 28);
					Display.drawFrame(cx, cy - 14, 29);
					Display.drawFrame(cx + 14, cy, 30);
					Display.drawFrame(cx, cy, 31);
					return;
				}
				if(cellValue == -945) {
					Display.drawFrame(cx, cy - 14, 28);
					Display.drawFrame(cx - 14, cy - 14, 29);
					Display.drawFrame(cx, cy, 30);
					Display.drawFrame(cx - 14, cy, 31);
					return;
				}
				Display.drawFrame(cx, cy, 28);
				Display.drawFrame(cx, cy, 29);
				Display.drawFrame(cx, cy, 30);
				Display.drawFrame(cx, cy, 31);
				return;
			}
			default: {
				break;
			}
		}
	}

	private static void drawGrenadeCount() {
		// The counter sits near the top in landscape and near the bottom otherwise; the icon's x
		// subtracts the text width, so it moves left as the number grows wider.
		int y = isLandscape ? 10 : 118;
		Display.setFont(-1, 0);
		String text = String.valueOf(grenadeCount);
		Display.drawString(text, 0, 1, 126, y + (isLandscape ? 6 : -6), 40);
		Display.drawFrame(128 - Display.textWidth(Display.getFont(), text, 0, 1) - 10, y, 32);
	}

   /*
    * Simulates up to entryCount map units and three target groups, all held in parallel static arrays
    * indexed by unit or group number, and draws them each frame. moveUnits runs each unit's
    * behaviour: unitState 0 wanders, unitState 1 pursues a reserved group, and unitMode picks the
    * sub-step within each. Routes come from findPath and storePath, and moveUnit steps
    * positions in 8.8 fixed point. assignTargets reserves the nearest reachable group for each unit
    * and calls issueOrder, which switches the unit (and its teams mates) to state 1.
    * updateAttacks then rolls hits or advances building work, and drawEntry and drawHealthBar render
    * everything through the shared canvas.
    */
  //-----------------------------------------------------------
  private static void
  drawEntry( int index )
  {
    // Screen position is computed before the hit-point check, from whole-pixel coordinates.
    int screenX = toScreenCoord( unitWholeX[ index ], false ) ;
    int screenY = toScreenCoord( unitWholeY[ index ], true  ) ;

    if( entryHealth[ index ] < 1 )
      return;

    // Odd directions round up to the next even one, and 7 wraps to 0, so only the four sprite rows
    // 0, 2, 4 and 6 are used; for example, 3 draws as 4.
    byte d = unitDirection[index]; if( d % 2 != 0 ) d = d + 1 > 7 ? 0 : ( byte )( d + 1 ) ;

    // -- progress circle --
    if( unitState[index] == 2 || unitState[index] == 3 )
    {
      if( index == captureIndex )
      {
        // Sweep maps moveTimer onto 0..90 in 16.16 fixed point before toAngle: a timer of 1500
        // gives (1500<<16)/3000 = 32768, times 90, shifted back 16, which is 45.
        int sweep = GameCanvas.getCos( ( moveTimer[index] << 16 ) / 3000 * 90 >> 16 ) % 360;
        canvas.setColor( 0x000000 );
        canvas.fillArc( screenX - 8, screenY - 39, 14, 14, 0, 360 );
        canvas.setColor( 0x00aa00 );
        canvas.fillArc( screenX - 6, screenY - 37,  10, 10, 0, sweep );
      }
      // State 3 units show only the circle; the sprite and bars are skipped.
      if( unitState[index] == 3 ) return;
    }

    // -- sprite --
    int walkFrame = unitAnimTicks[index] / 150 % 4;
    // isWalking is true only while a unit follows a path (mode 2), so idle units keep frame 0.
    if( !isWalking[index] ) walkFrame = 0;
    int spriteId  = spriteFrames[d][walkFrame];
    drawSprite( screenX, screenY, spriteId, GameCanvas.entryImage );

    // overlay by direction
    int overlay = 126;
    switch( d )
    {
      case 0: overlay = 128; break;
      case 2: overlay = 129; break;
      case 4: overlay = 127; break;
    }
    drawSprite( screenX, screenY, overlay, GameCanvas.entryImage );

    // -- group/leader indicator --
    if( unitState[index] == 2 || unitState[index] == 3 ) return;
    // Ring marks the unit stored as group 2's leader, and only while group 2's flag is raised.
    if( groupFlags[2] == 1 && index == groupTargets[2] )
    {
      canvas.setColor( 0x000000 );
      canvas.drawArc( screenX - 7, screenY - 7, 14, 14, 0, 360 );
    }

    // -- health bars --
    if( unitState[index] == 1 )
    {
      // Maximum grows by 3 per difficulty level; for example, base 10 at difficulty 2 gives 16.
      int hpMax = scriptTable[unitType[index]][1] + difficulty * 3;
      drawHealthBar( screenX, screenY - 25, 14, 7, hpMax, entryHealth[index] );

      // Second bar shows building work while flag bit 0x10 is clear: it shrinks as workTime
      // climbs toward 3000.
      if( assignedItems[index] > -1 && (scriptEntries[assignedItems[index]][4] & 0x10) == 0 )
      {
        byte bx = (byte)( scriptEntries[assignedItems[index]][0] & 0xff );
        byte by = (byte)( scriptEntries[assignedItems[index]][1] & 0xff );
        // Tile coordinates become the tile's centre pixel (tile*14+7) before conversion to screen
        // space.
        int barX = toScreenCoord( bx * 14 + 7, false );
        int barY = toScreenCoord( by * 14 + 7, true  ) - 22;
        drawHealthBar( barX, barY, 14, 7, 3000, 3000 - workTime[index] );
      }
    }

    // -- alert dots --
    if( isMoving[index] && unitCooldown[index] > 80 )
    {
      canvas.setColor( 0xffff00 );
      switch( d )
      {
        case 0: canvas.fillRect( screenX -  3, screenY -  4,        2, 2 ); break;
        case 2: canvas.fillRect( screenX - 13, screenY - 16,        2, 2 ); break;
        case 4: canvas.fillRect( screenX +  1, screenY - 14 - 6, 2, 2 ); break;
        case 6: canvas.fillRect( screenX +  9, screenY - 16,        2, 2 ); break;
      }
    }
  }

  // ── health bar ────────────────────────────────────────────────────
  public static final void drawHealthBar( int cx, int cy, int fullW, int barH, int maxHp, int curHp )
  {
    // Nothing is drawn, not even the outline, for zero or negative current values.
    if( curHp <= 0 ) return;

    // background rect
    canvas.setColor( 0x000000 );
    // Outline is centred on cx and uses half of barH, minus one, as its height.
    canvas.drawRect( cx - ( fullW >> 1 ), cy, fullW, ( barH >> 1 ) - 1 );

    // fill colour: green   orange   red
    int hpPct = ( curHp << 16 ) / maxHp * 100 >> 16;
    // Colour goes green above 80, orange above 60, red otherwise.
    if( hpPct > 80 )      canvas.setColor( 0x1c9b00 );
    else if( hpPct > 60 ) canvas.setColor( 0xffa000 );
    else                  canvas.setColor( 0xaa0000 );

    // Width is curHp/maxHp of the inner width in 16.16 fixed point; for example, 8 of 16 with
    // fullW 14 gives 32768*13>>16 = 6.
    int fillW = ( curHp << 16 ) / maxHp * ( fullW - 1 ) >> 16;
    // Fill sits one pixel inside the outline on each side.
    canvas.fillRect( cx - ( fullW >> 1 ) + 1, cy + 1, fillW, ( barH >> 1 ) - 2 );
  }
  
  //-----------------------------------------------------------
  private static void
  moveUnits( int deltaTime )
  {
    for( int i = 0; i < entryCount; i++ )
    {
      if( entryHealth[i] <= 0 ) continue;
      if( unitState[i] == 3 || unitState[i] == 2 ) continue;
      // Units on cells that are not open are frozen for this frame.
      if( !isCellOpen( cellX[i], cellY[i] ) ) continue;

      // ── stationary unit (speed 0) ───────────────────────────────
      if( scriptTable[unitType[i]][0] == 0 )
      {
        isWalking[i] = false;
        moveTimer[i] -= deltaTime;
        // Mode 4 turns one step every 1000 ms; after the fifth step the unit returns to mode 1,
        // and type 6 also drops back to state 0.
        if( unitMode[i] == 4 )
        {
          if( moveTimer[i] < 0 )
          {
            moveTimer[i] = 1000;
            frameIndex[i]++;
            if( frameIndex[i] > 4 )
            {
              unitMode[i] = 1;
              if( unitType[i] == 6 ) unitState[i] = 0;
            }
          }
        }
        else if( moveTimer[i] < 0 )
        {
          // Random wait before the next turn or walk.
          moveTimer[i] = randomRange( 1250, 5000 );
          byte oldDir = unitDirection[i];
          // Redraws until the direction differs from the old one, so every turn is a real change.
          while( oldDir == unitDirection[i] )
            unitDirection[i] = ( byte )randomRange( 0, 7 );
          if( unitType[i] == 6 )
          {
            idleTimer[i] = 0;
            unitState[i] = 0;
          }
        }
      }

      // ── moving unit ─────────────────────────────────────────────
      else switch( unitState[i] )
      {
        case 0:
        {
          switch( unitMode[i] )
          {
            case 0: // waiting
            {
              isWalking[i] = false;
              continue;
            }
            case 1: // wandering
            {
              isWalking[i] = false;
              moveTimer[i] -= deltaTime;
              if( moveTimer[i] < 0 )
              {
                moveTimer[i] = randomRange( 1250, 5000 );

                // Units with no roaming box (unitMinX of -1), or on a roll of 3, only turn instead
                // of walking.
                if( unitMinX[i] <= -1 || randomRange( 0, 3 ) == 3 ) 
                {
                  unitMode[i] = 1;
                  byte oldDir = unitDirection[i];
                  while( oldDir == unitDirection[i] )
                    unitDirection[i] = ( byte )randomRange( 0, 7 );
                }
                else 
                {
                  byte tx, ty;
                  int  valid = 0;
                  tx = ( byte )randomRange( unitMinX[i], unitMaxX[i] );
                  ty = ( byte )randomRange( unitMinY[i], unitMaxY[i] );
                  // Up to five targets inside the box are tried; a target must be reachable (cost
                  // not 99), on the map, walkable, not the unit's own cell, and not tile kind 8.
                  for( byte attempt = 0; attempt < 5; attempt++ )
                  {
                    if( computePathCost( cellX[i], cellY[i], tx, ty, ( byte )3, true  ) != 99 &&
                        tx >= 0  &&  ty >= 0 &&
                        tx <  mapWidth &&  ty <  mapHeight && isWalkable( tx, ty, true ) && !( cellX[i] == tx && cellY[i] == ty ) &&
                        getTileKind( tx, ty ) != 8 )
                    {
                      valid = 1;
                      break;
                    }
                    tx = (byte)randomRange( unitMinX[i], unitMaxX[i] );
                    ty = (byte)randomRange( unitMinY[i], unitMaxY[i] );
                  }

                  if( valid != 0 )
                  {
                    findPath( cellX[i], cellY[i], tx, ty );
                    // Mode 2 starts only if the path was accepted; otherwise the unit stays in
                    // mode 1 and tries again after the new wait.
                    if( storePath( i, 1 ) ) unitMode[i] = 2;
                  }
                  else
                    unitMode[i] = 1;
                }
              }
              continue;
            }
            case 2: // following path
            {
              // Animation time advances only while walking, which is what drawEntry uses to pick
              // frames.
              unitAnimTicks[i] += deltaTime;
              isWalking[i]   = true ;

              // Reaching the path's end returns the unit to wandering.
              if( pathLengthOf[i] == pathProgress[i] )
              {
                unitMode[i] = 1;
                continue;
              }

              byte nx = pathTileX[i][pathProgress[i]];
              byte ny = pathTileY[i][pathProgress[i]];
              // The unit walks toward the current waypoint until its cell equals it, and only then
              // advances the index on a later frame.
              if( cellX[i] != nx || cellY[i] != ny )
              {
                unitDirection[i] = getDirection( cellX[i], cellY[i], nx, ny );
                moveUnit          ( i, deltaTime );
                continue;
              }
              pathProgress[i]++;
              continue;
            }
          }
        }
        break;

        case 1:
        {
          switch( unitMode[i] )
          {
            case 0: // waiting
            {
              isWalking[i] = false;
            }
            continue;

            case 1: // idle
            {
              isWalking[i] = false;
              // With no reachable group or no reservation, the unit waits out a timer and then
              // falls back to wandering in state 0.
              if( unitBestCost[i] == 99 || unitReserved[i] == -1 )
              {
                isMoving[i] = false;
                moveTimer[i] -= deltaTime;
                if( moveTimer[i] < 0 )
                {
                  moveTimer [i] = randomRange( 1250, 5000 );
                  unitMode[i] = 1;
                  unitState[i] = 0;
                }
                continue;
              }

              byte gIdx = unitReserved[i];
              byte tx = unitTileX[gIdx];
              byte ty = unitTileY[gIdx];

              // With a building assigned, the goal is the tile one step back from it along
              // unitDirection, so the unit stands beside it; a building at x 5 with stepX of 1 gives
              // x 4.
              if( assignedItems[i] > -1 )
              {
                byte ibx = ( byte )( scriptEntries[assignedItems[i]][0] & 0xff );
                byte iby = ( byte )( scriptEntries[assignedItems[i]][1] & 0xff );
                tx = ( byte )( ibx - stepX[unitDirection[i]] );
                ty = ( byte )( iby - stepY[unitDirection[i]] );
              }
              else if( computePathCost( cellX[i], cellY[i], tx, ty, ( byte )3, true  ) == 99 || getTileKind( tx, ty ) == 8 )
              {
                unitMode[i] = 1;
                unitState[i] = 0;
                moveTimer[i] = randomRange( 1250, 5000 );
                isMoving[i] = false;
                continue;
              }

              // Already on the goal tile, so no new path is built.
              if( cellX[i] == tx && cellY[i] == ty )
                continue;

              findPath( cellX[i], cellY[i], tx, ty );
              if( storePath( i, 1 ) ) unitMode[i] = 2;
            }
            continue;

            case 2: // moving
            {
              isWalking[i] = true ;
              unitAnimTicks[i] += deltaTime;

              // Within cost 2 the unit stops walking but stays flagged as moving, which lets
              // updateAttacks count down its reload.
              if( unitBestCost[i] != 99 )
              {
                if( unitBestCost[i] <= 2 )
                {
                  isWalking[i] = false;
                  isMoving  [i] = true;
                  continue;
                }
                isMoving[i] = true;
              }

              byte nx = pathTileX[i][pathProgress[i]];
              byte ny = pathTileY[i][pathProgress[i]];
              if( cellX[i] != nx || cellY[i] != ny )
              {
                unitDirection[i] = getDirection( cellX[i], cellY[i], nx, ny );
                moveUnit          ( i, deltaTime );
                continue;
              }

              // After a waypoint is reached, the index advances and the unit keeps moving in its
              // current direction in the same frame.
              pathProgress[i]++;
              if( pathProgress[i] >= pathLengthOf[i] )
              {
                unitMode[i] = 1;
                continue;
              }
              moveUnit( i, deltaTime );
            }
            continue;

            // Every 1000 ms a new direction is picked; after five turns the counter resets and the
            // unit waits at random before going idle.
            case 4: // turning around
            {
              moveTimer[i] -= deltaTime;
              if( moveTimer[i] < 0 )
              {
                moveTimer [i] = 1000;
                frameIndex[i]++;
                byte oldDir = unitDirection[i];
                while( oldDir == unitDirection[i] )
                  unitDirection[i] = ( byte )randomRange( 0, 7 );

                if( frameIndex[i] > 4 )
                {
                  frameIndex[i] = 0;
                  moveTimer [i] = randomRange( 1250, 5000 );
                  unitMode [i] = 1;
                }
              }
            }
            continue;
          }
        }
        break;
      }
    }
  }
  //-----------------------------------------------------------
  private static void
  moveUnit( int index, int deltaTime )
  {
    // Speed in pixels is the table speed times the 14-pixel tile size.
    int speed  = scriptTable[unitType[index]][0] * 14;
    // The position goes into scratchX and scratchY, stepPosition runs, and whatever
    // values they then hold become the unit's new position.
    scratchX = unitPixelX[index];
    scratchY = unitPixelY[index];

    stepPosition( deltaTime, unitDirection[index], speed, true );

    // Tile from 8.8 pixels; for example, scratchX 7168 gives 7168/14 = 512, then 512>>8 = 2.
    byte nx = ( byte )( scratchX / 14 >> 8 );
    byte ny = ( byte )( scratchY / 14 >> 8 );

    // When the unit stored as group 0's leader changes tile while group 2's flag is set, the flag
    // is cleared and the flank for group 2 is replanned.
    if( ( cellX[index] != nx || cellY[index] != ny ) && groupFlags[2] == 1 && index == groupTargets[0] )
    {
      groupFlags[2] = 0;
      planFlank( ( byte )2 );
    }

    unitPixelX[index] = scratchX;
    unitPixelY[index] = scratchY;
    unitWholeX[index]  = scratchX >> 8;
    unitWholeY[index]  = scratchY >> 8;
    // The tile is recomputed from whole pixels, so cellX/Y always match unitWholeX/Y.
    cellX   [index] = ( byte )( unitWholeX[index] / 14 );
    cellY   [index] = ( byte )( unitWholeY[index] / 14 );
  }
  //-----------------------------------------------------------
  private static void
  clampToFreeTile( int moveX, int moveY )
  {
    // Scans the eight tiles around the current camera tile, orthogonal ones first, and pushes the
    // proposed position 896 (3.5 pixels in 8.8) clear of the first blocked neighbour it overlaps.
    byte tx = ( byte )( scratchX / 14 >> 8 );
    byte ty = ( byte )( scratchY / 14 >> 8 );
    int blocked = 0;
    byte dx[] = { 0, 1, 0, -1, 1, -1, -1, 1 };
    byte dy[] = { -1, 0, 1, 0, 1, 1, -1, -1 };

    for( int i = 0; i < 8; i++ )
    {
      byte nx = ( byte )( tx + dx[i] );
      byte ny = ( byte )( ty + dy[i] );

      if( !isBlockedTile( nx, ny ) ) continue;

      if( dx[i] ==  0 && dy[i] == -1 )
      {
        // North neighbour: the limit is its bottom edge plus the margin; for example, ny 2 gives
        // (42<<8)+896 = 11648.
        if( moveY < ( ny * 14 + 14 << 8 ) + 896 )
        {
          moveY = ( ny * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == 1 && dy[i] == 0 )
      {
        if( moveX > ( nx * 14 << 8 ) - 896 )
        {
          moveX = ( nx * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == 0 && dy[i] == 1 )
      {
        if( moveY > ( ny * 14 << 8 ) - 896 )
        {
          moveY = ( ny * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == -1 && dy[i] == 0 )
      {
        if( moveX < ( nx * 14 + 14 << 8 ) + 896 )
        {
          moveX = ( nx * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] ==  1 && dy[i] ==  1 )
      {
        // Diagonal neighbours clamp both axes, and only when the position overlaps on both.
        if( moveX > ( nx * 14 << 8 ) - 896 && moveY > ( ny * 14 << 8 ) - 896 )
        {
          moveX = ( nx * 14 << 8 ) - 896;
          moveY = ( ny * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == -1 && dy[i] ==  1 )
      {
        if( moveX < ( nx * 14 + 14 << 8 ) + 896 && moveY > ( ny * 14 << 8 ) - 896 )
        {
          moveX = ( nx * 14 + 14 << 8 ) + 896;
          moveY = ( ny * 14 << 8 ) - 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] == -1 && dy[i] == -1 )
      {
        if( moveX < ( nx * 14 + 14 << 8 ) + 896 && moveY < ( ny * 14 + 14 << 8 ) + 896 )
        {
          moveX = ( nx * 14 + 14 << 8 ) + 896;
          moveY = ( ny * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
      else if( dx[i] ==  1 && dy[i] == -1 )
      {
        if( moveX > ( nx * 14 << 8 ) - 896 && moveY < ( ny * 14 + 14 << 8 ) + 896 )
        {
          moveX = ( nx * 14 << 8 ) - 896;
          moveY = ( ny * 14 + 14 << 8 ) + 896;
          blocked = 1; break;
        }
      }
    }

    // scratchX/Y change only if a clamp applied; break means at most one neighbour is resolved per
    // call.
    if( blocked != 0 ) { scratchX = moveX; scratchY = moveY; }
  }
  //-----------------------------------------------------------
  private static void
  releaseUnit( int index )
  {
    // Releasing the reservation keeps groupCounts equal to the number of units holding each group.
    if( unitReserved[index] != -1 )
    {
      groupCounts[unitReserved[index]]--;
      unitReserved[index] = -1;
    }
    // Living units outside states 2 and 3 fall back to wandering.
    if( entryHealth[index] > 0 && unitState[index] != 3 && unitState[index] != 2 )
      unitState[index] = 0;
  }
  //-----------------------------------------------------------
  private static void
  assignTargets()
  {
    for( int i = 0; i < entryCount; i++ )
    {
      if( entryHealth[i] < 1 ) continue;
      if( unitState[i] == 3 || unitState[i] == 2 ) continue;
      if( !isCellOpen( cellX[i], cellY[i] ) ) continue;

      byte  bestGroup = -1;
      byte bestCost  = 99;
      // Reset on every pass, so a unit that loses sight of its group drops back to cost 99 and
      // sight 0.
      unitSight[i] = 0;
      unitBestCost[i] = 99;

      if( shotState == 3 )
        computePathCost( cellX[i], cellY[i], ( byte )( shotPosX / 14 >> 8 ), ( byte )( shotPosY / 14 >> 8 ), ( byte )3, false );

      for( byte g = 0; g < 3; g++ )
      {
        // Groups with two reservers already, or with no members left, are skipped; this unit's own
        // reservation also counts toward the two.
        if( groupCounts[g] >= 2 || groupHealth[g] < 1 ) continue;
        // Cost runs from the group's tile to the unit; the lowest cost wins, and on ties the
        // earlier group is kept.
        byte dist = computePathCost( unitTileX[g], unitTileY[g], cellX[i], cellY[i], ( byte )3, false );
        if( dist < bestCost ) { bestCost  = dist; bestGroup = g; }
      }

      unitBestCost[i] = bestCost;
      // Sight is checked only for groups within cost 2.
      if( bestCost < 3 )
      {
        byte sight = lookupNeighbor( cellX[i], cellY[i], unitTileX[bestGroup], unitTileY[bestGroup], unitDirection[i] );
        unitSight[i] = sight;

        // Type 6 units and units in mode 4 never reserve a group; only a sight value of 1 does.
        if( sight >= 1 && unitType[i] != 6 && unitMode[i] != 4 )
        {
          if( unitSight[i] == 1 )
          {
            // A reservation that switches groups moves one count from the old group to the new
            // one.
            if( unitReserved[i] == -1 )
              groupCounts[bestGroup]++;
            else if( unitReserved[i] != -1 && unitReserved[i] != bestGroup )
            {
              groupCounts[unitReserved[i]]--;
              groupCounts[bestGroup]++;
            }
            unitReserved[i] = bestGroup;
            // An order is issued only once idleTimer has run out and the unit is still wandering.
            if( idleTimer[i] <= 0 && unitState[i] == 0 )
              issueOrder( i, bestGroup, false, true );
          }
        }
      }
    }
  }
  
  private static void
  issueOrder( int index, byte group, boolean hardMode, boolean notifyGroup )
  {
    // Alerting spreads one level: each mate is ordered with notifyGroup false, so the recursion
    // stops there. Units with no group call tryRetreat instead.
    if( notifyGroup && unitState[index] != 1 )
    {
      if( teams[index] == -1 )
        tryRetreat( index, ( byte )0 );
      else
      {
        for( int j = 0; j < entryCount; j++ )
        {
          if( teams[j] != teams[index] ) continue;
          // Mates are skipped if they are the caller, dead, not in state 0, or in mode 4.
          if( j == index || entryHealth[j] <= 0 || unitState[j] != 0 || unitMode[j] == 4 ) continue;
          issueOrder( j, group, hardMode, false );
        }
      }
    }

    if( groupFlags[2] == 1 )
    {
      groupFlags[2] = 0;
      planFlank( ( byte )2 );
    }

    // Records the group's tile as last seen and turns the unit toward it.
    groupLastX[group] = unitTileX[group];
    groupLastY[group] = unitTileY[group];
    unitDirection[index] = getDirection( cellX[index], cellY[index], unitTileX[group], unitTileY[group] );

    // Only units not yet in state 1 are switched; idleTimer 1000 holds off new orders from
    // assignTargets until updateAttacks counts it down.
    if( unitState[index] != 1 )
    {
      idleTimer[index] = 1000;
      if( computePathCost( cellX[index], cellY[index], unitTileX[group], unitTileY[group], ( byte )3, false ) != 99 )
        isMoving[index] = true;
      unitState[index] = 1;
      unitMode [index] = 1;
    }
  }
  
  //-----------------------------------------------------------
  private static void
  updateAttacks( int deltaTime )
  {
    for( short i = 0; i < entryCount; i++ )
    {
      if( entryHealth[i] < 0 || unitType[i] == 6 ||
          unitState[i] == 3 || unitState[i] == 2 ||
          unitMode [i] == 4 || !isCellOpen( cellX[i], cellY[i] ) )
        continue;

      // idleTimer runs down here, and assignTargets reads it.
      if( idleTimer[i] > 0 )
        idleTimer[i] -= deltaTime;
      
      if( unitState[i] == 0 && unitBestCost[i] == 99 )
        isMoving[i] = false;

      else if( unitBestCost[i] != 99 && unitReserved[i] != -1 && assignedItems[i] == -1 )
      {
        // Reload counts down only while the unit is flagged as moving; a roll happens when it
        // reaches 0.
        if( isMoving[i] )
        {
          unitCooldown[i] -= deltaTime;
          if( unitCooldown[i] < 0 ) unitCooldown[i] = 0;
        }

        byte g = unitReserved[i];
        if( unitCooldown[i] == 0 )
        {
          // Reload restarts at table column 3 times 10 ms.
          unitCooldown[i] = scriptTable[unitType[i]][3] * 10;

          // Chance falls by 18 per cost step and rises with difficulty. For example, accuracy 40
          // at cost 1 gives 80-18 = 62; difficulty 1 adds 31 to make 93; a group with unitActive
          // set halves it to 46.
          int hitChance = ( scriptTable[unitType[i]][4] << 1 ) - unitBestCost[i] * 18;
          hitChance    += ( difficulty * hitChance >> 1 );
          if( unitActive[g] ) hitChance >>= 1;
  
          if( randomRange( 0, 100 ) <= hitChance )
          {
            // Damage rolls 1 up to the table maximum, minus up to 2 when isSneaking is on, then
            // halved when groupTerrain is set; for example, a raw 5 becomes 5-2 = 3.
            byte rawDmg  = ( byte )randomRange( 1, scriptTable[unitType[i]][2] );
                 rawDmg -= ( isSneaking ? randomRange( 0, 2 ) : 0 );
            byte netDmg  = ( byte )( rawDmg - ( groupTerrain[g] != 0 ? rawDmg >> 1 : 0 ) );

            // Non-positive damage skips the rest of this unit's step, including the last-seen and
            // facing updates below.
            if( netDmg <= 0 )
              continue;

            damageUnit( g, netDmg );
            // Once the group has no members left, the attacker releases its reservation.
            if( groupHealth[g] < 1 ) releaseUnit( i );

            // On the first hit against a group with no leader, the group turns toward the attacker
            // and records it as leader, and groups other than 0 start chasing.
            if( groupTargets[g] == -1 )
            {
              facing[g] = getDirection( unitTileX[g], unitTileY[g], cellX[i], cellY[i] );
              if( attackDelay[g] != 1 )
              {
                attackDelay [g] = 1;
                attackReady [g] = true;
                groupTargets  [g] = i;
                if( g != 0 ) chaseTarget( g );
              }
            }
          }
        }

        // Each frame refreshes the group's last-seen tile and keeps the unit facing it.
        groupLastX[g] = unitTileX[g];
        groupLastY[g] = unitTileY[g];
        unitDirection[i] = getDirection( cellX[i], cellY[i], unitTileX[g], unitTileY[g] );
      }
      else if( unitBestCost[i] != 99 && unitReserved[i] != -1 && assignedItems[i] > -1 )
      {
        isMoving[i] = true;
        unitDirection[i] = getDirection( cellX[i], cellY[i],
                                       ( byte )( scriptEntries[assignedItems[i]][0] & 0xff ), ( byte )( scriptEntries[assignedItems[i]][1] & 0xff ) );
        unitCooldown[i] -= deltaTime;
        // The timer wraps back to the reload value, so the alert dots in drawEntry keep blinking
        // while the unit works.
        if( unitCooldown[i] < 0 ) unitCooldown[i] = scriptTable[unitType[i]][3] * 10;
        workTime[i] += deltaTime;
        // Work time builds up in workTime; past 3000 ms, flag bit 2 of the slot is cleared and
        // action 11 is counted.
        if( workTime[i] > 3000 )
        {
          scriptEntries[assignedItems[i]][4] &= ~ENTRY_ACTIVE;
          countAction( ( byte )11 );
          for( byte b = 0; b < entryCount; b++ )
            if( b != i && assignedItems[b] == assignedItems[i] ) assignedItems[b] = -1;
          assignedItems[i] = -1;
        }
      }
    }
  }

   /*
    * The routines that draw the tile map of 14-pixel cells shown through a 128x128 view, find paths
    * on it and run a small stack of script entries.
    * buildActions refills a draw queue through addAction, which drops off-screen or blocked items;
    * sortQueue can order that queue by y, and runActions dispatches each entry to its draw routine.
    * findPath runs A* over the grid, leaving the end node in pathEnd and parent links in cameFrom,
    * which countPathNodes and storePath then walk back to fill a unit's tile arrays. Positions in
    * posX, unitPixelX and shotPosX are fixed point with 8 fractional bits, shifted right by 8 before
    * use as pixels.
    */

	private static void swapQueue(int first, int second) {
		// Only the order indices move; kinds, keys and units stay in their slots.
		byte tmp = queueOrder[first];

		queueOrder[first] = queueOrder[second];

		queueOrder[second] = tmp;

	}

	// Quicksort of the draw queue by its y keys.
	private static void sortQueue(int lo, int hi) {
		// The range is half-open [lo, hi), so fewer than two entries needs no sorting.
		if (hi <= lo + 1) {
			return;
		}

		int pivotKey = queueKeys[queueOrder[lo]];

		int left = lo + 1;

		int right = hi;

		// Keys not above the pivot collect from lo+1 upward, larger ones move to the end; when
		// left meets right, [lo+1, left) holds the small keys and [right, hi) the large.
		while (left < right) {
			if (queueKeys[queueOrder[left]] <= pivotKey) {
				left++;
			} else {
				right--;

				swapQueue(left, right);

			}

		}

		// Pivot is swapped into the last small slot, e.g. keys 5,3,8 end with left 2, swap of 1
		// and 0 gives 3,5,8 and both recursive ranges hold one entry.
		left--;

		swapQueue(left, lo);

		sortQueue(lo, left);

		sortQueue(right, hi);

	}

	private static void addAction(byte kind, int x, int y, byte unit) {
		// Type 9 buildings are drawn and tested one cell right and down from their stored cell.
		if (kind == ACTION_PIECE && scriptEntries[actorIndices[unit] & 0xff][6] == 9) {
			x += 14;

			y += 14;

		}

		// A building is skipped when the cell just below its position is special.
		if (kind == ACTION_PIECE && isSpecialCell((byte) (x / 14), (byte) (y / 14 + 1))) {
			return;
		}

		// Screen test with a 14-pixel margin; a type 28 building still gets drawn when its anchor
		// cell centre (cell * 14 + 7) is on screen.
		if (!isWithinBounds(toScreenCoord(x, false), toScreenCoord(y, true), 14)) {
			boolean blocked = true;

			if (kind == ACTION_PIECE && scriptEntries[actorIndices[unit] & 0xff][6] == 28 && isWithinBounds(
					toScreenCoord((byte) (scriptEntries[actorIndices[unit] & 0xff][2] & 0xff) * 14 + 7, false),
					toScreenCoord((byte) (scriptEntries[actorIndices[unit] & 0xff][3] & 0xff) * 14 + 7, true), 14)) {
				blocked = false;
			}

			if (blocked) {
				return;
			}

		}

		if (!isCellOpen((byte) (x / 14), (byte) (y / 14))) {
			return;
		}

		// Outside phase 7, a path entity also needs the cell above it open.
		if (phase != 7 && kind == ACTION_ENTRY && !isCellOpen((byte) (x / 14), (byte) (y / 14 - 1))) {
			return;
		}

		int slot;

		// A full queue silently drops further items.
		if ((slot = queueSize) == 32) {
			return;
		}

		queueKind[slot] = kind;

		// The y coordinate is the sort key, so sortQueue orders entries by vertical position.
		queueKeys[slot] = y;

		queueUnit[slot] = unit;

		queueOrder[slot] = (byte) slot;

		queueSize++;

	}

	private static void runActions() {
		// Buildings drawn are recorded in results in queue order.
		int[] results = new int[queueSize];

		byte resultCount = 0;

		for (int i = 0; i < queueSize; i++) {
			byte index = queueOrder[i];

			byte unit = queueUnit[index];

			switch (queueKind[index]) {
				case ACTION_UNIT:
					drawGroup(unit);

					break;
				case ACTION_ENTRY:
					drawEntry(unit);

					break;
				case ACTION_PIECE:
					drawPiece(unit);

					byte slot = resultCount;

					resultCount++;

					results[slot] = unit;

					break;
				case ACTION_SHOT:
					// Shots are drawn only outside phases 3-5 and when shotState is none of 0, 1,
					// 2, 4 or 5.
					if (phase != 3 && phase != 4 && phase != 5 && shotState != 0 && shotState != 5 && shotState != 4 &&
							shotState != 1 && shotState != 2) {
						drawShot();

					}

					break;
				default:
					break;
			}

			// The draw routines can leave a narrower clip, so the full 128x128 screen is restored
			// after every entry.
			canvas.setClip(0, 0, 128, 128);

		}

	}

	private static void buildActions() {
		// The queue is rebuilt from nothing each call; old entries are discarded.
		queueSize = 0;

		int i;

		for (addAction(ACTION_UNIT, posX[2] >> 8, posY[2] >> 8, (byte) 2),
				addAction(ACTION_UNIT, posX[1] >> 8, posY[1] >> 8, (byte) 1),
				addAction(ACTION_UNIT, posX[0] >> 8, posY[0] >> 8, (byte) 0),
				i = 0; i < entryCount; i++) {
			// Entry units are queued while alive or when their type is 6.
			if (entryHealth[i] > 0 || unitType[i] == 6) {
				addAction(ACTION_ENTRY, unitPixelX[i] >> 8, unitPixelY[i] >> 8, (byte) i);

			}

		}

		for (i = 0; i < actorCount; i++) {
			byte[] slots = scriptEntries[actorIndices[i] & 0xff];

			// Actor cells are converted to pixels at 14 per cell before queueing.
			addAction(ACTION_PIECE, (slots[0] & 0xff) * 14, (slots[1] & 0xff) * 14, (byte) i);

		}

		if (shotState != 0) {
			addAction(ACTION_SHOT, shotPosX >> 8, shotPosY >> 8, (byte) 0);

		}

	}

	// A* search over the tile grid; openHeap is a 1-based binary min-heap on hCost * 10 + gCost.
	private static boolean findPath(byte startX, byte startY, byte goalX, byte goalY) {
		// Example: with mapWidth 10, start (2,3) gets index 32; goal (5,7) gives hCost 3+4 = 7 and
		// priority 70.
		short startIndex = (short) (startY * mapWidth + startX);

		int i;

		// Only nodeState is cleared; costs and parents of a cell are rewritten when it is first
		// opened.
		for (i = 0; i < mapWidth * mapHeight; i++) {
			nodeState[i] = 0;

		}

		hCost[startIndex] = (byte) (Math.abs(goalX - startX) + Math.abs(goalY - startY));

		gCost[startIndex] = 0;

		// The start is its own parent, which marks where countPathNodes and storePath stop.
		cameFrom[startIndex] = startIndex;

		nodeState[startIndex] = 2;

		openHeap[1] = startIndex;

		openCount = 1;

		closedCount = 0;

		pathEnd = startIndex;

		while (openCount != 0) {
			short current = openHeap[1];

			byte curY = (byte) (current / mapWidth);

			byte curX = (byte) (current % mapWidth);

			nodeState[current] = 1;

			closedCount++;

			openCount--;

			// Pop: the last heap entry replaces the root and is sifted down, swapping with the
			// smaller-priority child until neither child is smaller.
			openHeap[1] = openHeap[openCount + 1];

			short child = 1;

			while (true) {
				short parent = child;

				if ((child << 1) + 1 <= openCount) {
					if (hCost[openHeap[parent]] * 10 + gCost[openHeap[parent]] >= hCost[openHeap[parent << 1]] * 10 +
							gCost[openHeap[parent << 1]]) {
						child = (short) (parent << 1);

					}

					if (hCost[openHeap[child]] * 10 + gCost[openHeap[child]] >= hCost[openHeap[(parent << 1) + 1]] * 10 +
							gCost[openHeap[(parent << 1) + 1]]) {
						child = (short) ((parent << 1) + 1);

					}

				} else if (parent << 1 <= openCount && hCost[openHeap[parent]] * 10 + gCost[openHeap[parent]] >=
						hCost[openHeap[parent << 1]] * 10 + gCost[openHeap[parent << 1]]) {
					child = (short) (parent << 1);

				}

				if (parent == child) {
					break;
				}

				short tmp = openHeap[parent];

				openHeap[parent] = openHeap[child];

				openHeap[child] = tmp;

			}

			for (byte dy = -1; dy <= 1; dy++) {
				for (byte dx = -1; dx <= 1; dx++) {
					if (dy != 0 || dx != 0) {
						// Rows are visited in the outer loop and columns in the inner one.
						byte nx = (byte) (curX + dx);

						byte ny;

						short neighbor = (short) ((ny = (byte) (curY + dy)) * mapWidth + nx);

						// isBlockedTile is checked first so nodeState is only read for in-map
						// cells; diagonal moves also need both orthogonal neighbours free, so
						// paths never cut a blocked corner.
						if (!isBlockedTile(nx, ny) && (dx != dy && dx != -dy ||
								!isBlockedTile(nx, curY) && !isBlockedTile(curX, ny)) &&
								nodeState[neighbor] != 1) {
							int stepCost;

							// Step costs 10 straight and 14 diagonal match the heuristic being
							// weighted by 10 in the priority.
							if (nx != curX && ny != curY) {
								stepCost = 14;

							} else {
								stepCost = 10;

							}

							short newCost = (short) (stepCost + gCost[current]);

							if (nodeState[neighbor] == 2) {
								// Decrease-key: a cheaper route to an open cell rewires its
								// parent, then the cell is found by linear scan and sifted up.
								if (newCost < gCost[neighbor]) {
									gCost[neighbor] = newCost;

									cameFrom[neighbor] = current;

									for (short heapPos = 1; heapPos <= openCount; heapPos++) {
										if (openHeap[heapPos] == neighbor) {
											for (short walk = heapPos; walk != 1 && hCost[openHeap[walk]] * 10 +
													gCost[openHeap[walk]] < hCost[openHeap[walk >>
															1]] * 10 +
															gCost[openHeap[walk >> 1]]; walk >>= 1) {
												short tmpHeap = openHeap[walk >> 1];

												openHeap[walk >> 1] = openHeap[walk];

												openHeap[walk] = tmpHeap;

											}

											break;

										}

									}

								}

							} else {
								// The goal ends the search as soon as it is reached as a
								// neighbour, before it is ever popped from the heap.
								if (nx == goalX && ny == goalY) {
									cameFrom[neighbor] = current;

									nodeState[neighbor] = 1;

									gCost[neighbor] = 0;

									hCost[neighbor] = 0;

									closedCount++;

									pathEnd = neighbor;

									return true;

								}

								short insertAt = (short) (openCount + 1);

								openHeap[insertAt] = neighbor;

								nodeState[neighbor] = 2;

								gCost[neighbor] = newCost;

								hCost[neighbor] = (byte) (Math.abs(goalX - nx) + Math.abs(goalY - ny));

								cameFrom[neighbor] = current;

								// New entries sift up while not larger than their parent, so equal
								// priorities move above older entries.
								while (insertAt != 1 && hCost[openHeap[insertAt]] * 10 + gCost[openHeap[insertAt]] <=
										hCost[openHeap[insertAt >> 1]] * 10 + gCost[openHeap[insertAt >> 1]]) {
									short tmp = openHeap[insertAt >> 1];

									openHeap[insertAt >> 1] = openHeap[insertAt];

									openHeap[insertAt] = tmp;

									insertAt >>= 1;

								}

								openCount++;

							}

						}

					}

				}

			}

		}

		// The open set emptied without reaching the goal; pathEnd still holds the start.
		return false;
	}

	// Walks back from the path end node and stores the tiles into the unit's path arrays,
	// dropping the tiles nearest to the end when the path is longer than the arrays.
	private static boolean storePath(int unitIndex, int kind) {
		int length;

		if ((length = countPathNodes()) <= 0) {
			return false;
		}

		int excess;

		int index;

		// Capacity is the array length minus one; e.g. a 12-node path into length-10 arrays gives
		// excess 3 and 9 stored tiles.
		if ((excess = length - (kind == 1 ? pathTileX[unitIndex].length - 1
				: altPathTileX[unitIndex].length - 1)) > 0) {
			index = kind == 1 ? pathTileX[unitIndex].length - 1
					: altPathTileX[unitIndex].length - 1;

		} else {
			index = length;

		}

		if (kind == 1) {
			pathLengthOf[unitIndex] = (byte) index;

			pathProgress[unitIndex] = 0;

		} else {
			pathLength[unitIndex] = (byte) index;

			moveIndex[unitIndex] = 0;

		}

		short node = pathEnd;

		index--;

		// Walking from the end, the first excess nodes are skipped, the rest fill slots downward
		// so the start lands at index 0.
		while (true) {
			if (excess <= 0) {
				if (kind == 1) {
					pathTileX[unitIndex][index] = (byte) (node % mapWidth);

					pathTileY[unitIndex][index] = (byte) (node / mapWidth);

				} else {
					altPathTileX[unitIndex][index] = (byte) (node % mapWidth);

					altPathTileY[unitIndex][index] = (byte) (node / mapWidth);

				}

				index--;

			} else {
				excess--;

			}

			if (node == cameFrom[node]) {
				return true;
			}

			node = cameFrom[node];

		}

	}

	/**
	 * Counts nodes from pathEnd back to the self-parented start, both included.
	 */
	private static int countPathNodes() {
		short node;

		if ((node = pathEnd) < 0) {
			return 1;
		}

		int count = 0;

		while (true) {
			count++;

			if (node == cameFrom[node]) {
				return count;
			}

			node = cameFrom[node];

		}

	}

	/**
	 * Cells outside the map count as blocked; inside it, units are ignored.
	 */
	private static boolean isBlockedTile(int x, int y) {
		if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
			if (!isWalkable(x, y, false)) {
				return true;
			}

			return false;

		}

		return true;
	}

	private static boolean isWalkable(int x, int y, boolean checkUnits) {
		if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
			return false;
		}

		int tileIndex = getCellIndex((byte) x, (byte) y);

		byte propFlags = 0;

		if (tileIndex > 0) {
			propFlags = tileProps[tileIndex];

		}

		// Only terrain kinds 0 and 8 with a zero prop value at the cell index can be walked on.
		if (getTileKind((byte) x, (byte) y) != 0 && getTileKind((byte) x, (byte) y) != 8 ||
				propFlags != 0) {
			return false;
		}

		if (checkUnits) {
			// With checkUnits set, a tile held by any of the three units is rejected.
			for (byte u = 0; u < 3; u++) {
				if (unitTileX[u] == x && unitTileY[u] == y) {
					return false;
				}

			}

		}

		return true;
	}

	private static boolean isClearOfUnits(int unit, byte x, byte y) {
		if (!isWalkable(x, y, false)) {
			return false;
		}

		for (byte other = 0; other < 3; other++) {
			if (other == unit) {
				continue;
			}

			int px = x * 14;

			int py = y * 14;

			if (pixelX[other] > px - 28 && pixelX[other] < px + 28 && pixelY[other] > py - 28 &&
					pixelY[other] < py + 28) {
				return false;
			}

			if (moveState[other] == 2) {
				int bx = altPathTileX[other][pathLength[other] - 1] * 14;

				int by = altPathTileY[other][pathLength[other] - 1] * 14;

				if (bx > x * 14 - 28 && bx < x * 14 + 28 && by > y * 14 - 28 && by < y * 14 + 28) {
					return false;
				}

			}

			// A unit with a group leader makes the tile unusable when computePathCost from it to
			// the leader's cell returns 99.
			if (groupTargets[other] != -1) {
				short leader = groupTargets[other];

				if (computePathCost(x, y, cellX[leader], cellY[leader], (byte) 3, false) == 99) {
					return false;
				}

			}

		}

		return true;
	}

	private static final byte getTileKind(byte x, byte y) {
		int index;

		// The mask keeps the index non-negative, so only indices past tileProps fall back to kind
		// 0.
		if ((index = terrainGrid[y][x] & 0xff) < 0 || index > tileProps.length - 1) {
			return 0;
		}

		return tileProps[index];

	}

	private static final byte getTileCost(byte x, byte y) {
		// Off-map cells, cells flagged -1 and closed cells all report cost 1.
		if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight || tileFlags[y][x] == -1 ||
				!isCellOpen(x, y)) {
			return 1;
		}

		int index;

		if ((index = getCellIndex(x, y)) < 0) {
			return 0;
		}

		return tileProps[index];

	}

	private static final byte readDirection() {
		// Diagonal combinations are tested before single keys, so two held keys give a diagonal
		// code; the result indexes dirY, and -1 means no direction.
		if ((Display.isKeyDown(1) || Display.isKeyDown(12)) && (Display.isKeyDown(3) || Display.isKeyDown(14)) ||
				Display.isKeyDown(11)) {
			return 3;
		}

		if ((Display.isKeyDown(1) || Display.isKeyDown(12)) && (Display.isKeyDown(4) || Display.isKeyDown(16)) ||
				Display.isKeyDown(13)) {
			return 5;
		}

		if ((Display.isKeyDown(2) || Display.isKeyDown(18)) && (Display.isKeyDown(4) || Display.isKeyDown(16)) ||
				Display.isKeyDown(19)) {
			return 7;
		}

		if ((Display.isKeyDown(2) || Display.isKeyDown(18)) && (Display.isKeyDown(3) || Display.isKeyDown(14)) ||
				Display.isKeyDown(17)) {
			return 1;
		}

		if (Display.isKeyDown(1) || Display.isKeyDown(12)) {
			return 4;
		}

		if (Display.isKeyDown(2) || Display.isKeyDown(18)) {
			return 0;
		}

		if (Display.isKeyDown(3) || Display.isKeyDown(14)) {
			return 2;
		}

		if (Display.isKeyDown(4) || Display.isKeyDown(16)) {
			return 6;
		}

		return -1;
	}

	private static final int directionAngle(int x, int y, int targetX, int targetY,
			boolean randomize) {
		// Equal coordinates fall to the not-greater branch, so a target straight above or on the
		// point yields 45 or 315.
		if (x - targetX > 0) {
			if (y - targetY > 0) {
				if (randomize) {
					// Randomized results stay within 15 degrees of the fixed quadrant angle, e.g.
					// 210..240 around 225.
					return randomRange(210, 240);

				}

				return 225;

			}

			if (randomize) {
				return randomRange(120, 150);

			}

			return 135;

		}

		if (y - targetY > 0) {
			if (randomize) {
				return randomRange(300, 330);

			}

			return 315;

		}

		if (randomize) {
			return randomRange(30, 60);

		}

		return 45;
	}

	private static final boolean isWithinBounds(int x, int y, int margin) {
		// Bounds are inclusive on all sides, so a margin of 14 allows one cell beyond each screen
		// edge.
		if (x <= 128 + margin && x >= -margin && y <= 128 + margin && y >= -margin) {
			return true;
		}

		return false;
	}

	private static int toScreenCoord(int value, boolean useY) {
		if (useY) {
			// 64 is half the 128-pixel view; e.g. value 200 with viewBounds[0] 150 maps to x 114.
			return value - viewBounds[1] + 64 + 0;

		}

		return value - viewBounds[0] + 64 + 0;
	}

	private static void resetCursor(int x, int y) {
		// cursorX and cursorY are fixed point; drawCursor shifts them right by 8.
		cursorTimer = 600;

		cursorX = x;

		cursorY = y;

		if (Display.isVibrateOn()) {
			Display.vibrate(1000);

		}

	}

	private static void spendTimer(int amount) {
		cursorTimer -= amount;

	}

	private static void drawCursor() {
		int cx = toScreenCoord(cursorX >> 8, false);

		int cy = toScreenCoord(cursorY >> 8, true);

		if (!isWithinBounds(cx, cy, 14)) {
			return;
		}

		// Frame cycles 15, 14, 13 as the timer falls by 150 each step, e.g. 600 gives 600/150 % 3
		// = 1 and frame 14.
		Display.drawFrame(cx, cy, 13 + (2 - cursorTimer / 150 % 3));

	}

	private static final void drawSprite(int x, int y, int frame, Image image) {
		// Frame values 0-5 give size, anchor offset, and the sprite's offset within the image.
		int width = Display.getFrameValue(frame, 0);

		int height = Display.getFrameValue(frame, 1);

		int offsetX = Display.getFrameValue(frame, 2);

		int offsetY = Display.getFrameValue(frame, 3);

		int clipX = Display.getFrameValue(frame, 4);

		int clipY = Display.getFrameValue(frame, 5);

		int dx = x - offsetX;

		int dy = y - offsetY;

		if (dx > 128) {
			return;
		}

		if (dy > 128) {
			return;
		}

		if (dx + width < 0) {
			return;
		}

		if (dy + height < 0) {
			return;
		}

		// Edges past the screen are trimmed; trimming the left or top also advances the source
		// offset, e.g. dx -5 gives dx 0, width-5, clipX+5, so the image stays put.
		if (dx + width > 128) {
			width = 128 - dx;

		} else if (dx < 0) {
			int shift = 0 - dx;

			dx += shift;

			width -= shift;

			clipX += shift;

		}

		if (dy + height > 128) {
			height = 128 - dy;

		} else if (dy < 0) {
			int shift = 0 - dy;

			dy += shift;

			height -= shift;

			clipY += shift;

		}

		canvas.setClip(dx, dy, width, height);

		// Anchor 0 places the image top-left, shifted so the source region lines up with the clip
		// rectangle.
		canvas.drawImage(image, dx - clipX, dy - clipY, 0);

		canvas.setClip(0, 0, 128, 128);

	}

	// Bitwise integer square root.
	private static final int integerSqrt(int n) {
		int result = 0;

		int bit = 32768;

		int shift = 15;

		do {
			int trial;

			// bit is 2^shift, so trial equals (result+bit)^2 - result^2; the bit is kept when that
			// still fits in n, e.g. n 10 gives 3.
			if (n >= (trial = (result << 1) + bit << shift--)) {
				result += bit;

				n -= trial;

			}

		} while ((bit >>= 1) != 0);

		return result;
	}

	// 48-bit linear congruential generator.
	private static int nextRandom() {
		// Same multiplier and increment as java.util.Random; the top 32 of the 48 bits are
		// returned.
		randomSeed = randomSeed * 25214903917L + 11L & 0xffffffffffffL;

		return (int) (randomSeed >>> 16);
	}

	private static int randomRange(int min, int max) {
		// Unsigned shift makes the value non-negative, giving a result in [min, max]; when max is
		// one below min the modulus becomes 1 and min is returned.
		return (nextRandom() >>> 1) % (((max - min + 1 == 0 ?
				max + 1 : max) - min) + 1) + min;
	}

	private static void pushItem(int entry) {
		int count = frameDepth;

		// A full stack or an entry already present leaves the stack unchanged.
		if (stackItems.length == count) {
			return;
		}

		for (int j = 0; j < count; j++) {
			if (stackItems[j] == (byte) entry) {
				return;
			}

		}

		stackItems[count] = (byte) entry;

		frameCounters[count] = 0;

		// New entries start at frame 0 and position 6.
		framePositions[count] = 6;

		frameDepth++;

	}

	private static final void updateStack(int ticks) {
		if (frameDepth == 0 || !commandsEnabled) {
			return;
		}

		short pos = framePositions[frameDepth - 1];

		int entry = stackItems[frameDepth - 1] & 0xff;

		byte frames = frameCounters[frameDepth - 1];

		// Entries whose frame count has reached the limit in column 5 are popped until a live one
		// or an empty stack remains.
		for (; frames >= scriptEntries[entry][5]; entry = stackItems[frameDepth - 1] & 0xff,
				frames = frameCounters[frameDepth - 1]) {
			// Only an entry that ended exactly at its limit, without flag 1 and not type 13, has
			// flag 2 cleared.
			if (frames == scriptEntries[entry][5] && (scriptEntries[entry][4] &
					ENTRY_REPEATABLE) == 0 && scriptEntries[entry][6] != TYPE_DOOR) {
				scriptEntries[entry][4] &= ~ENTRY_ACTIVE;

			}

			frameDepth--;

			if (frameDepth == 0) {
				return;
			}

			pos = framePositions[frameDepth - 1];

		}

		short newPos = (short) runEntry(entry, pos, ticks);

		// For types other than 12, 20 and 21, a set flag 4 is consumed once and counted as action
		// 13.
		if (scriptEntries[entry][6] != 12 && scriptEntries[entry][6] != 20 && scriptEntries[entry][6] != 21 &&
				(scriptEntries[entry][4] & ENTRY_OBJECTIVE) != 0) {
			scriptEntries[entry][4] &= ~ENTRY_OBJECTIVE;

			countAction((byte) 13);

		}

		// Depth is read again after runEntry and countAction before storing the new position.
		if (frameDepth > 0) {
			framePositions[frameDepth - 1] = newPos;

		}

		// A pending entry is pushed after the step, so it runs from the next call.
		if (pendingEntry != -1) {
			pushItem(pendingEntry);

			pendingEntry = -1;

		}

	}

   /*
    * Runs the small bytecode scripts attached to map entries.
    * loadScript copies a level's entry blob into scriptEntries, and indexEntries sorts those entries
    * into marker, zone and actor lists and counts them. runEntry executes one opcode of one entry per
    * call and returns where that entry continues; its opcodes edit terrain and tile flags, move and
    * kill units, post labels through GameCanvas and start encounters by setting phase.
    * selectEntriesAt finds the entries covering a cell and pushes them for execution. All methods
    * share the static fields, so loadScript must run before the others for each level.
    */


	/**
	 * Executes the single opcode at pc in entry's script and returns where to continue. That is
	 * normally the offset after its operands, but it is pc - 1 (the opcode itself) while an op 4
	 * countdown is still running, and 6 after op 1 pushes another entry. ticks, the time passed
	 * since the last call, is subtracted from op 4's counter.
	 */
	private static final int runEntry(int entry, int pc, int ticks) {
		byte[] script = scriptEntries[entry];
		byte op = script[pc++];

		switch (op) {
			default:
				break;
			case 0: { // 0x00
				int id = script[pc++] & 0xFF;
				// 65535 stands for "no target"
				int target = ((script[pc] & 0xFF) << 8 | script[pc + 1] & 0xFF);
				// Skips the two target bytes and one more operand byte; ids 163/164/166 then read
				// their cell at pc+2 and pc+3 without advancing pc.
				pc += 3;

				// These three ids start an encounter aimed at a cell; only 164 skips the live-unit
				// check below.
				if (id == 163 || id == 164 || id == 166) {

					panTargetX = script[pc + 2] & 0xFF;
					panTargetY = script[pc + 3] & 0xFF;

					if (id != 164) { // without a live unit on the target cell the entry is disabled
						int found = 0;
						for (int i = 0; i + 0 < entryCount; i++) {
							if (entryHealth[i + 0] > 0 && cellX[i + 0] == (byte) panTargetX &&
									cellY[i + 0] == (byte) panTargetY) {

								found = 1;
								break;
							}
						}
						if (found == 0) {
							scriptEntries[entry][4] &= ~ENTRY_ACTIVE;
							break;
						}
					}
					encounterMode = 1;
					// Cells are 14 units wide, as in op 24, so cell 3 becomes 42.
					panTargetX *= 14;
					panTargetY *= 14;
					panX = viewBounds[0] << 8;
					panY = viewBounds[1] << 8;
					activeCommand = id;
					activeArg = target != 65535 ? target : -1;
					phase = 8;
					break;
				} else if (id == 169) {
					encounterMode = 2;
					GameCanvas.addPending(Display.text(id), target != 65535 ? target : -1);
					break;
				} else if (id == 131) {
					// Keeps bits 0, 2 and 3 of flag set 1; only the value 8 selects label 187, and
					// any other result selects 186 (0x0C, for example, stays 0x0C and gives 186).
					int flagBits = Display.getFlags(1) & 0xD;
					GameCanvas.addPending(Display.format(id,
									new String[] { Display.text(flagBits == 8 ? 187 : 186) }),
							target != 65535 ? target : -1);
					break;
				} else if (id == 135) {
					GameCanvas.addPending(Display.text(136), target != 65535 ? target : -1);
					break;
				} else if (id == 137) {
					GameCanvas.addPending(Display.text(138), target != 65535 ? target : -1);
					break;
				} else if (id == 139) {
					GameCanvas.addPending(Display.text(140), target != 65535 ? target : -1);
					break;
				}
				if (!Display.text(id).equals("")) {
					GameCanvas.addPending(Display.text(id), target != 65535 ? target : -1);
				}
				break;
			}
			case 1: { // 0x01
				int id = script[pc++] & 0xFF;
				// Saves the resume point in this frame before the pushed entry takes over; 6 is
				// where loadScript places an entry's first branch.
				framePositions[frameDepth - 1] = (short) pc;
				frameCounters[frameDepth - 1] = (byte) (frameCounters[frameDepth - 1] + 1);
				pushItem(id);
				return 6;
			}
			case 2: { // 0x02
				int id = script[pc++] & 0xFF;
				scriptEntries[id][4] |= ENTRY_ACTIVE;
				break;
			}
			case 3: { // 0x03
				int id = script[pc++] & 0xFF;
				scriptEntries[id][4] &= ~ENTRY_ACTIVE;
				if ((scriptEntries[id][6]) == 23) {
					scriptEntries[id][4] &= ~0x20;
				}
				break;
			}
			case 4: { // 0x04
				// The countdown lives in the script: bytes pc and pc+1 hold the reload value, pc+2
				// and pc+3 the remaining count, both big-endian.
				int remaining = (script[pc + 2] & 0xFF) << 8 | script[pc + 3] & 0xFF;
				int left = remaining - ticks;
				// Example: remaining 70 with ticks 30 stores 40 and returns pc - 1, so the
				// same op runs next call; at 10 the next call gives -20, reloads the count from
				// the first two bytes and moves past all four operands.
				if (left <= 0) {
					script[pc + 2] = script[pc];
					script[pc + 3] = script[pc + 1];
					pc += 4;
				} else {
					script[pc + 2] = (byte) (left >> 8);
					script[pc + 3] = (byte) left;
					// This wait path returns before the frame-counter bump at the end.
					return pc - 1;
				}
				break;
			}
			case 5: { // 0x05
				if (eventsEnabled) {
					scriptEntries[entry][4] &= ~ENTRY_ACTIVE;
					GameCanvas.addPending(Display.text(159), -1);
					countAction((byte) 0);
					setState((byte) 1, -1);
				}
				break;
			}
			case 6: { // 0x06
				setState((byte) 3, -1);
				break;
			}
			case 7: { // 0x07
				// Operands are mode, value, x and y. Mode 0 writes the terrain value. Otherwise a
				// value of -1 clears the cell's flags, and any other value goes straight into
				// tileFlags for open cells or through setCell for the rest.
				byte mode = script[pc++];
				byte value = script[pc++];
				byte x;
				byte y;
				x = (byte) (script[pc] & 0xff);
				y = (byte) (script[pc + 1] & 0xff);
				pc += 2;
				if (mode == 0) {
					terrainGrid[y][x] = value;
				} else if (value == -1) {
					boolean wasOpen = isCellOpen(x, y);
					tileFlags[y][x] = -1;
					clearCellFlag(x, y);
					// A cell that was not open before clearing keeps that fact in bit 0x200.
					if (!wasOpen) {
						tileFlags[y][x] = (short) (tileFlags[y][x] | 0x200);
					}
				} else if (isCellOpen(x, y)) {
					tileFlags[y][x] = value;
				} else {
					setCell(x, y, value);
				}
				drawTileAt(x, y);
				break;
			}
			case 8: { // 0x08
				for (byte group = 0; group < 3; group++) {
					// Each group gains 5 + (3 - difficulty); difficulty 1 adds 7, so a group of 6
					// with healthLevels 0 reaches 13 and is capped to 10.
					groupHealth[group] =
							groupHealth[group] + (5 + (3 - difficulty));
					if (groupHealth[group] > 10 + healthLevels[group]) {
						groupHealth[group] = 10 + healthLevels[group];
					}
				}
				break;
			}
			case 9: { // 0x09
				countAction((byte) 1);
				GameCanvas.addPending(Display.text(158), -1);
				break;
			}
			case 10: { // 0x0a
				// Example: 950 becomes 1052 and is clamped to 1024.
				reviveBudget += 102;
				if (reviveBudget > 1024) {
					reviveBudget = 1024;
				}
				break;
			}
			case 11: { // 0x0b
				grenadeCount++;
				break;
			}
			case 12: { // 0x0c
				// Bit 16 keeps the entry out of selectEntriesAt, and units assigned to it are
				// released.
				scriptEntries[entry][4] |= 16;
				for (int unit = 0; unit < entryCount; unit++) {
					if (assignedItems[unit] == entry) {
						assignedItems[unit] = -1;
					}
				}
				// Skips this op's single operand byte.
				pc++;
				// No label is posted on the last level.
				if (GameCanvas.selectedLevel != GameCanvas.levelCount - 1) {
					GameCanvas.addPending(Display.text(104), -1);
				}
				countAction((byte) 12);
				break;
			}

			case 13: { // 0x0d
				forcedEntry = entry;
				forcedFlag = true;
				buildMenuActions();
				break;
			}
			case 14: { // 0x0e
				scriptEntries[entry][4] |= 16;
				GameCanvas.addPending(Display.text(156), -1);
				break;
			}
			case 18: { // 0x12
				scriptEntries[entry][4] &= ~ENTRY_ACTIVE;
				GameCanvas.addPending(Display.text(156), -1);
				break;
			}
			case 19: { // 0x13
				// Fires from slot 0's position along the angle of its current facing index.
				launchShot(posX[0], posY[0], 0, DIRECTION_ANGLES[facing[0]], (byte) 1, 0, 14 * 256);
				break;
			}
			case 20: { // 0x14
				countAction((byte) 6);
				scriptEntries[entry][4] &= ~ENTRY_ACTIVE;
				if (resultState == 0) {
					GameCanvas.addPending(Display.text(156), -1);

				}
				break;
			}
			case 21: { // 0x15
				countAction((byte) 8);

				scriptEntries[entry][4] &= ~ENTRY_ACTIVE;

				if (resultState == 0) {
					GameCanvas.addPending(Display.text(156), -1);
				}
				pendingEntry = scriptEntries[entry][7] & 0xFF;
				break;
			}
			case 22: { // 0x16
				// Steps over this op's operands using the same size table as loadScript.
				pc += OPCODE_SIZES[op];
				break;
			}
			case 23: { // 0x17
				// Sets bit 0x20 and steps over four operand bytes; op 3 clears that bit again for
				// entries of type 23.
				scriptEntries[entry][4] |= 32;
				pc++;
				pc++;
				pc++;
				pc++;
				break;
			}
			case 24: { // 0x18
				int tx = script[pc++] & 0xFF;
				int ty = script[pc++] & 0xFF;
				// Cell centre with 8 fraction bits: cell 3 gives (3*14+7) << 8 = 12544.
				shotPosX = tx * 14 + 7 << 8;
				shotPosY = ty * 14 + 7 << 8;
				shotTimer = 3010;
				shotState = 3;
				break;
			}
			case 25: { // 0x19
				// Decrements the operand byte inside the stored script, so the change persists for
				// the entry's later runs.
				script[pc]=(byte)(script[pc]-1);
				break;
			}
			case 27: { // 0x1b
				int menuItem = -1;
				// With events off, or while command 164 is active, only the view change below
				// happens and the five operand bytes are skipped.
				if (!eventsEnabled || activeCommand == 164) {
					pc += 5;
				} else {
					// Operands are a crate flag, a cell x and y, then two more bytes. With the
					// crate flag set, a roll below 26 on randomRange(1, 100) reads those two bytes
					// as a second cell where type 12 entries are freed; otherwise live units on
					// the first cell are killed.
					boolean crate = script[pc++] == 1;
					int tx = script[pc++] & 0xFF;
					int ty = script[pc++] & 0xFF;
					if (crate) {
						if (randomRange(1, 100) < 26) {
							menuItem = 157;
							int missX = script[pc++] & 0xFF;
							int missY = script[pc++] & 0xFF;
							// Only type 12 actor entries with bit 2 set and bit 16 clear, whose
							// header origin equals that cell, are disabled, counted and released
							// from their units.
							for (int actor = 0; actor < actorCount; actor++) {
								int actorEntry = actorIndices[actor] & 0xFF;
								if (scriptEntries[actorEntry][6] == 12 && (scriptEntries[actorEntry][4] & ENTRY_ACTIVE) != 0 &&
										(scriptEntries[actorEntry][4] & 16) == 0) {
									byte originX = (byte) (scriptEntries[actorEntry][0] & 0xFF);
									byte originY = (byte) (scriptEntries[actorEntry][1] & 0xFF);
									if (missX == originX && missY == originY) {
										scriptEntries[actorEntry][4] &= ~ENTRY_ACTIVE;
										countAction((byte) 11);

										for (int slot = 0; slot < entryCount; slot++) {
											if (assignedItems[slot] == actorEntry) {
												assignedItems[slot] = -1;
											}
										}
									}
								}
							}

						} else {
							for (int i = 0; i < entryCount; i++) {
								if (entryHealth[i] > 0 && cellX[i] == (byte) tx &&
										cellY[i] == (byte) ty) {
									killUnit(i);
								}
							}
							menuItem = 156;
							pc += 2;
						}
					} else {
						menuItem = 156;
						for (int i = 0; i < entryCount; i++) {
							if (entryHealth[i] > 0 && cellX[i] == (byte) tx &&
									cellY[i] == (byte) ty) {
								killUnit(i);

							}
						}
						pc++;
						pc++;
					}
				}
				// Every path of op 27 ends by aiming from the view origin at slot 0's pixel
				// position.
				phase = 8;
				encounterMode = 4;
				panTargetX = pixelX[0];
				panTargetY = pixelY[0];
				panX = viewBounds[0] << 8;
				panY = viewBounds[1] << 8;
				// The last level drops the label whichever path chose it.
				if (GameCanvas.selectedLevel == GameCanvas.levelCount - 1) {
					menuItem = -1;
				}
				if (menuItem > -1) {
					GameCanvas.addPending(Display.text(menuItem), -1);
				}
				break;
			}
			case 28: { // 0x1c
				// For each slot: 6 damage, then the cursor is reset near the active side's
				// position, jittered by up to 128*14 each way, which is half a cell in op 24's
				// units.
				for (byte slot = 0; slot < 3; slot++) {
					damageUnit(slot, 6);
					int nx =
							posX[activeGroup] + randomRange(-128 * 14, 128 * 14);
					int ny =
							posY[activeGroup] + randomRange(-128 * 14, 128 * 14);
					resetCursor(nx, ny);
				}

				break;
			}
			case 29: { // 0x1d
				int destX = script[pc++] & 0xFF;
				int destY = script[pc++] & 0xFF;
				int unit = script[pc++] & 0xFF;
				// Dead units and units in state 2 or 3 are not rerouted; unitMode becomes 2 only
				// if storePath accepts the path just found.
				if (entryHealth[unit] > 0 && unitState[unit] != 2 && unitState[unit] != 3) {
					findPath(cellX[unit], cellY[unit], (byte) destX, (byte) destY);
					if (storePath(unit, 1)) {
						unitMode[unit] = 2;
					}
				}
				break;
			}
			case 30: // 0x1e
			case 31: // 0x1f
			case 32: // 0x20
			case 33: { // 0x21
				// These ops take the entry's own rectangle from bytes 0..3 instead of operands.
				// Its shape picks the edit: equal width and height edits the origin cell, wider
				// edits the cell right of it, and taller edits the cell below it.
				byte minX = script[0];
				byte minY = script[1];
				byte maxX = script[2];
				byte maxY = script[3];

				// The terrain under slot 0, taken as an unsigned index into tileRemap, supplies
				// the fallback tile for the square case.
				int groundTile = terrainGrid[unitTileY[0]][unitTileX[0]];
				groundTile=(byte)groundTile&0xFF;
				short fallbackTile;
				fallbackTile = tileRemap[groundTile];
				byte editX;
				byte editY;
				// Example: rectangle (4,4)-(6,6) spans 2 both ways, so the origin cell is edited.
				if (Math.abs(minX - maxX) == Math.abs(minY - maxY)) {
					editX = minX;
					editY = minY;
					if (getTile(editX, editY) == 123) {
						terrainGrid[editY][editX] = findIndex(124);
					} else if (groupTerrain[0] == 0) {
						if (getTileKind((byte) (editX + 1), editY) != 8 &&
								getTileKind((byte) (editX - 1), editY) != 8) {
							terrainGrid[editY][editX] = findIndex(114);
						} else {
							terrainGrid[editY][editX] = findIndex(113);
						}
					} else {
						terrainGrid[editY][editX] = findIndex(fallbackTile);
					}
				} else if (Math.abs(minX - maxX) > Math.abs(minY - maxY)) {
					editX = (byte) (minX + 1);
					editY = minY;
					// Copies the tile from the row above, and clears flags only where getCellValue
					// reports something other than -1.
					terrainGrid[editY][editX] = terrainGrid[editY - 1][editX];
					if (getCellValue(editX, editY) != -1) {
						tileFlags[editY][editX] = -1;
						clearCellFlag(editX, editY);
					}
				} else {
					editX = minX;
					editY = (byte) (minY + 1);
					// Copies the tile from the right-hand neighbour and gives the origin cell
					// findIndex(120).
					terrainGrid[editY][editX] = terrainGrid[editY][editX + 1];
					terrainGrid[minY][minX] = findIndex(120);
				}
				updateCells();
				// Op 32 also moves the cursor to the edited cell, updates unit actions there, and
				// sends slots 1 and 2 toward it when their group is not empty.
				if (op == 32) {
					resetCursor(14 * editX + 7 << 8, 14 * editY + 7 << 8);
					updateUnitActions(editX, editY, (byte) 1);
					for (byte slot = 0; slot < 3; slot++) {
						if (slot == 0 || groupHealth[slot] < 1) {
							continue;
						}
						facing[slot] =
								getDirection(unitTileX[0], unitTileY[0], editX,
										editY);
						// Makes up to three tries four cells along the facing step (stepX/stepY
						// shifted left by 2), with jitter growing to ±p. A path cost of 99 ends
						// the search, and a free cell takes the move.
						for (byte p = 1; p < 4; p++) {
							byte targetX = (byte) (unitTileX[slot] +
									randomRange(-p, p) +
									(byte) (stepX[facing[slot]] << 2));
							byte targetY = (byte) (unitTileY[slot] +
									randomRange(-p, p) +
									(byte) (stepY[facing[slot]] << 2));
							if (computePathCost(targetX,
									targetY,
									unitTileX[slot],
									unitTileY[slot],
									(byte) 3,
									true) == 99) {
								break;
							}
							if (isWalkable(targetX,
									targetY, true)) {
								moveUnitTo(slot, targetX,
										targetY, false);
								break;
							}
						}
					}
				}
				drawCentered(viewBounds[0], viewBounds[1]);
				if (op == 33) {
					// Op 33 aims at the cell centre pushed half a cell (7 << 8) along the short
					// axis, away from slot 0. With editY 5 and slot 0 on row 3, missY goes from
					// 77 << 8 to 84 << 8.
					int missX = editX * 14 + 7 << 8;
					int missY = editY * 14 + 7 << 8;
					if (Math.abs(minX - maxX) > Math.abs(minY - maxY)) {
						if (unitTileY[0] < editY) {
							missY += 7 << 8;
						} else {
							missY -= 7 << 8;
						}
					} else {
						if (unitTileX[0] < editX) {
							missX += 7 << 8;
						} else {
							missX -= 7 << 8;
						}
					}
					launchShot(missX, missY, randomRange(300, 330),
							directionAngle(posX[0], posY[0], missX, missY,
									true), (byte) 3,
							1500, 1792);
				}
				break;
			}
		}
		// Counts the executed op in the current frame.
		frameCounters[frameDepth - 1] = (byte) (frameCounters[frameDepth - 1] + 1);
		return pc;
	}

	/**
	 * Pushes the entries whose rectangle contains cell (x, y) and returns whether any were pushed;
	 * unit becomes activeGroup. An entry needs bit 2 set and bits 16 and 8 clear, and a non-zero unit
	 * admits only types 26 and 28 and type 0 entries whose byte 7 is 163, 164 or 166. On levels
	 * above 0, type 8 entries are skipped while all three groups sit at their cap, and type 13
	 * entries also need tile 55, 57, 58, 123 or 125 at the cell.
	 */
	private static final boolean selectEntriesAt(byte unit, int x, int y) {
		activeGroup = unit;
		int[] hits = new int[4];
		int hitCount = 0;
		for (int entry = 0; entry < entryTotal; entry++) {
			byte flags = scriptEntries[entry][4];
			byte type = scriptEntries[entry][6];
			int command;
			if ((flags & ENTRY_ACTIVE) != 0 && (flags & 16) == 0 && (flags & 8) == 0 &&
					(GameCanvas.selectedLevel <= 0 || type != 8 ||
							groupHealth[0] !=
									10 + healthLevels[0] ||
							groupHealth[1] !=
									10 + healthLevels[1] ||
							groupHealth[2] !=
									10 + healthLevels[2]) &&
					(unit == 0 ||
							type == 26 || type == 28 ||
							type == 0 &&
									((command = scriptEntries[entry][7] & 0xFF) == 163 ||
											command == 164 || command == 166))) {
				byte minX = scriptEntries[entry][0];
				byte minY = scriptEntries[entry][1];
				byte maxX = scriptEntries[entry][2];
				byte maxY = scriptEntries[entry][3];
				int cell;
				if (x >= minX && y >= minY && x < maxX && y < maxY &&
						(scriptEntries[entry][6] != TYPE_DOOR ||
								(cell = getTile((byte) x, (byte) y)) == 55 || cell == 57 ||
								cell == 58 || cell == 123 || cell == 125)) {
					// At most four hits are kept; a fifth match ends the scan.
					if (hitCount > 3) {
						break;
					}
					hits[hitCount] = entry;
					hitCount++;
				}
			}
		}
		int pushed = 0;
		// Type 13 hits take priority: if any of them is pushed, the other hits are dropped.
		for (int i = 0; i < hitCount; i++) {
			if (scriptEntries[hits[i]][6] == TYPE_DOOR) {
				pushItem(hits[i]);
				pushed = 1;
			}
		}
		if (pushed != 0) {
			return true;
		}
		boolean pushedOther = false;
		for (int i = 0; i < hitCount; i++) {
			if (scriptEntries[hits[i]][6] != TYPE_DOOR) {
				pushItem(hits[i]);
				pushedOther = true;
			}
		}
		return pushedOther;
	}

	/**
	 * Reads an unsigned entry count at posIn, copies each entry into its own array, and returns
	 * the position after the last entry as a short for the caller's next read. Null data changes
	 * nothing but frameDepth, and a count of 0 leaves scriptEntries null. Example: a branch count
	 * of 2 with ops taking 3 and 0 operand bytes gives 6 + 4 + 1 = 11 bytes.
	 */
	private static final short loadScript(byte[] data, short posIn) {
		short pos = posIn;
		frameDepth = 0;
		if (data == null) {
			return pos;
		}
		entryTotal = data[pos++] & 0xFF;
		scriptEntries = null;
		if (entryTotal <= 0) {
			return pos;
		}

		scriptEntries = new byte[entryTotal][];
		for (int i = 0; i < entryTotal; i++) {
			// five header bytes, then the branch count, then the branches
			int size = 5;
			// After this read size is 6, the offset of the first branch; each branch adds its
			// opcode byte plus opcodeSize operand bytes.
			byte branchCount = data[pos + (size++)];
			for (int branch = 0; branch < branchCount; branch++) {
				size += opcodeSize(data, pos + size) + 1;
			}
			scriptEntries[i] = new byte[size];
			for (int off = 0; off < size; off++) {
				scriptEntries[i][off] = data[pos + off];
			}
			pos = (short) (pos + size);
		}
		// indexEntries only increments these tallies, so they must be zeroed first.
		countType12 = 0;
		countType20 = 0;
		countType21 = 0;
		countType12Flagged = 0;
		countType20Flagged = 0;
		countOtherFlagged = 0;
		countType21Flagged = 0;

		indexEntries();
		return pos;
	}

	/**
	 * Looks up the operand byte count for the opcode stored at pos.
	 */
	private static final int opcodeSize(byte[] data, int pos) {
		return OPCODE_SIZES[data[pos]];
	}

	/**
	 * Counts entries by type and allocates markerIndices (type 22), zoneIndices (type 23) and
	 * actorIndices at exact size, leaving any empty one null. A second pass fills them with entry
	 * indices and updates the type tallies. Type 0 counts as an actor only when its byte 10 is 1,
	 * and both passes must use identical tests or the fill would overrun the arrays.
	 */
	private static final void indexEntries() {
		int markerTotal = 0;
		int actorTotal = 0;
		int zoneTotal = 0;
		for (int i = 0; i < entryTotal; i++) {
			byte type;
			if ((type = scriptEntries[i][6]) == 22) {
				markerTotal++;
				continue;
			}
			if (type == 23) {
				zoneTotal++;
				continue;
			}
			if (type == 0 && scriptEntries[i][10] == 1 ||
					type == 8 || type == 9 || type == 10 || type == 11 ||
					type == 12 || type == 14 ||
					type == 21 || type == 20 || type == 28 || type == 18) {
				actorTotal++;
			}
		}
		// actorCount bounds runEntry's op 27 loop over actorIndices.
		actorCount = actorTotal;
		markerIndices = null;
		actorIndices = null;
		zoneIndices = null;
		if (markerTotal > 0) {
			markerIndices = new byte[markerTotal];
		}
		if (actorTotal > 0) {
			actorIndices = new byte[actorTotal];
		}
		if (zoneTotal > 0) {
			zoneIndices = new byte[zoneTotal];
		}
		int markerIndex = 0;
		int actorIndex = 0;
		int zoneIndex = 0;
		byte type;
		for (int i = 0; i < entryTotal; i++) {
			if ((type = scriptEntries[i][6]) == 12) {
				countType12++;
				if ((scriptEntries[i][4] & ENTRY_OBJECTIVE) != 0) {
					countType12Flagged++;
				}
			} else if (type == 20) {
				countType20++;
				if ((scriptEntries[i][4] & ENTRY_OBJECTIVE) != 0) {
					countType20Flagged++;
				}
			} else if (type == 21) {
				countType21++;
				if ((scriptEntries[i][4] & ENTRY_OBJECTIVE) != 0) {
					countType21Flagged++;
				}
			} else if ((scriptEntries[i][4] & ENTRY_OBJECTIVE) != 0) {
				countOtherFlagged++;
			}
			if (type == 22) {
				// Indices are stored as bytes; op 27 reads them back with & 0xFF.
				markerIndices[markerIndex++] = (byte) i;
				continue;
			}
			if (type == 23) {
				zoneIndices[zoneIndex++] = (byte) i;
				continue;
			}

			if (type == 0 && scriptEntries[i][10] == 1 ||
					type == 8 || type == 9 || type == 10 || type == 11 ||
					type == 12 || type == 14 ||
					type == 21 || type == 20 || type == 28 || type == 18) {
				actorIndices[actorIndex++] = (byte) i;
			}
		}
	}

   /*
    * Runs three systems from the static state: a camera pan
    * toward a target tile, a projectile that is aimed, then charged, then flown with bounces, and an
    * action menu. State moves through `phase`, `encounterMode` and `shotState`. The
    * step methods advance these by elapsed ticks, and the draw methods read the same fields to paint
    * the screen. The menu is filled by `buildMenuActions`, driven by `handleMenuInput` and painted by
    * `drawMenu`. The chosen action sets `phase` back to 1 or starts a shot. `scoreRound` turns the
    * counters in `actionCounts` into points and credits.
    */

    private static final void stepMovement(int ticks) {
        switch (encounterMode) {
            case 1:
            case 4:
                // -1 means no movement on that axis. Direction indices 6 and 2 are used for X and
                // 0 and 4 for Y, as lookups into `stepX`/`stepY`.
                int moveDirX = -1;
                int moveDirY = -1;
                // Reduces to `ticks * 10`, so a 3-tick frame moves 30 fixed-point units times the
                // pan delta.
                int step = ticks * 10 * 4 >> 2;
                if (panX >> 8 < panTargetX) moveDirX = 6;
                else if (panX >> 8 > panTargetX) moveDirX = 2;
                if (panY >> 8 < panTargetY) moveDirY = 0;
                if (panY >> 8 > panTargetY) moveDirY = 4;
                if (moveDirX > -1) {
                    panX += stepX[moveDirX] * step;
                    // Clamps to the target when a step overshoots it, so the equality test below
                    // can end the pan instead of oscillating around it.
                    if (moveDirX == 6 && panX >> 8 > panTargetX) panX = panTargetX << 8;
                    else if (moveDirX == 2 && panX >> 8 < panTargetX) panX = panTargetX << 8;
                }
                if (moveDirY > -1) {
                    panY += stepY[moveDirY] * step;
                    if (moveDirY == 4 && panY >> 8 < panTargetY) panY = panTargetY << 8;
                    else if (moveDirY == 0 && panY >> 8 > panTargetY) panY = panTargetY << 8;
                }
                // When the viewport moved, the newly exposed edges are refilled from the current
                // `viewBounds`.
                if (updateViewport()) fillEdges(viewBounds[2], viewBounds[3], viewBounds[0], viewBounds[1]);
                // On arrival, mode 1 moves on to mode 2 (show the pending text). Mode 4 ends the
                // encounter and returns to `phase` 1.
                if (panX >> 8 == panTargetX && panY >> 8 == panTargetY) {
                    if (encounterMode == 1) encounterMode = 2;
                    else {
                        encounterMode = 0;
                        phase = 1;
                    }
                }
                break;
            case 2:
                // Runs on every step while in mode 2. Nothing here leaves mode 2, so another path
                // must change `encounterMode`.
                GameCanvas.addPending(Display.text(activeCommand), activeArg);
                break;
        }
    }

    private static final void drawPiece(int actor) {
        int entry = actorIndices[actor] & 0xFF;
        byte flags = scriptEntries[entry][4];
        byte kind = scriptEntries[entry][6];
        // Only pieces with flag bit 2 set are drawn, except kind 12. Kind 12 is then checked again
        // further down.
        if ((flags & ENTRY_ACTIVE) == 0 && kind != 12) return;
        byte[] slotData = scriptEntries[entry];
        short sprite;
        // A negative entry in `pieceSpriteId` means the kind has no sprite and is skipped.
        if ((sprite = pieceSpriteId[kind]) < 0) return;
        byte tileX = (byte)(slotData[0] & 0xFF);
        byte tileY = (byte)(slotData[1] & 0xFF);
        if (kind == 9) {
            // Kind 9 is drawn one tile further right and down than its stored tile.
            ++tileX;
            ++tileY;
        }
        // Tile centre in world pixels is `tile * 14 + 7`. For example, tile 3 gives 49.
        int screenX = toScreenCoord(tileX * 14 + 7, false);
        int screenY = toScreenCoord(tileY * 14 + 7, true);
        if (kind == 28) {
            // Piece spanning two tiles: draw a bar between its end points
            byte endTileX = (byte)(slotData[2] & 0xFF);
            byte endTileY = (byte)(slotData[3] & 0xFF);
            int endX = toScreenCoord(endTileX * 14 + 7, false);
            int endY = toScreenCoord(endTileY * 14 + 7, true);
            canvas.setColor(11141120);
            // Chooses vertical when the Y span is at least the X span. Endpoints (3,5) and (3,9)
            // give 0 against 56, so a vertical bar is drawn with a square at each end.
            if (endX - screenX <= endY - screenY) {
                canvas.drawLine(screenX, screenY - 14, screenX, endY - 7);
                canvas.setColor(10066329);
                canvas.fillRect(screenX - 2, screenY - 14 - 2, 4, 4);
                canvas.fillRect(screenX - 2, endY - 7 - 2, 4, 4);
            } else {
                canvas.drawLine(screenX - 7, screenY, endX - 7, screenY);
                canvas.setColor(10066329);
                canvas.fillRect(screenX - 7 - 2, screenY - 2, 4, 4);
                canvas.fillRect(endX - 7 - 2, screenY - 2, 4, 4);
            }
            return;
        }
        if (kind == 12) {
            // Kind 12 reaches this line even without bit 2. It is drawn only if bit 2 is set and
            // bit 0x10 is clear.
            if ((flags & ENTRY_ACTIVE) == 0 || (flags & 0x10) != 0) return;
            Display.drawFrame(screenX, screenY, 18);
            return;
        }
        if (sprite == 17) {
            // Sprite 17 is drawn 25 pixels lower than the tile centre.
            Display.drawFrame(screenX, screenY + 25, sprite);
            return;
        }
        Display.drawFrame(screenX, screenY, sprite);
    }

    private static final void placeTarget() {
        short leader = groupTargets[0];
        // Unit 2 turns to face the cell of group 0's leader.
        facing[2] = getDirection(unitTileX[2], unitTileY[2], cellX[leader], cellY[leader]);
        byte tx, ty;
        byte attempts = 0;
        // Try a few random spots in front of the first unit before falling back to its own tile
        while (!unitActive[2]) {
            // A random offset of -1 to 1 on each axis, plus one pan step in unit 0's facing
            // direction.
            tx = (byte)(unitTileX[0] + randomRange(-1, 1) + stepX[facing[0]]);
            ty = (byte)(unitTileY[0] + randomRange(-1, 1) + stepY[facing[0]]);
            moveUnitTo((byte)2, tx, ty, false);
            // The loop exits early only when `moveUnitTo` sets `unitActive[2]`. Otherwise it stops
            // after seven attempts.
            if (++attempts > 6) break;
        }
        // Falls back to unit 0's own tile when every random spot failed.
        if (!unitActive[2]) moveUnitTo((byte)2, unitTileX[0], unitTileY[0], false);
        groupFlags[2] = 1;
        groupTargets[2] = leader;
    }

    private static final void drawSmoke() {
        if (smokeTimer > 0) {
            // Counts down by frame time and draws only while time remains, so setting
            // `smokeTimer` starts the effect.
            smokeTimer -= Display.frameTicks;
            int aimScreenX = toScreenCoord(aimX, false);
            int aimScreenY = toScreenCoord(aimY, true);
            int unitScreenX = toScreenCoord(pixelX[2], false);
            int unitScreenY = toScreenCoord(pixelY[2], true);
            int puff = 0;
            int x = unitScreenX, y = unitScreenY;
            canvas.setColor(9498256);
            while (puff != 4) {
                int px = x;
                int py = y;
                // Each segment jitters by up to 5 pixels sideways and advances 3 to 14 pan steps
                // along unit 2's facing. This gives a jagged line leaving the unit.
                int dx = randomRange(-5, 5) + randomRange(3, 14) * stepX[facing[2]];
                int dy = randomRange(-5, 5) + randomRange(3, 14) * stepY[facing[2]];
                x += dx;
                y += dy;
                // The fourth segment is pulled onto the aim point, so the line always ends at
                // (`aimX`, `aimY`).
                if (++puff == 4) {
                    x = aimScreenX;
                    y = aimScreenY;
                }
                canvas.drawLine(px, py, x, y);
            }
        }
    }

    private static final void launchShot(int startX, int startY, int speed, int angle, byte mode, int timer, int height) {
        // Each launch uses one charge. The menu offers the shot only while `grenadeCount > 0`.
        grenadeCount--;
        shotPosX = startX;
        shotPosY = startY;
        shotSpeed = speed;
        shotTimer = timer;
        shotReversing = false;
        // `mode` becomes the shot state. The menu passes 1, which starts in aiming.
        shotState = mode;
        shotHeight = height;
        shotVelocityZ = 0;
        shotBounces = 0;
        shotAngle = angle;
        // The table is read at `angle + 90` for X and at `angle` for Y, giving an X/Y direction
        // pair. It is scaled down by 3 bits and then up by 8 into fixed point.
        shotVelX = GameCanvas.sinTable[(shotAngle + 90) % 360] >> 3 << 8;
        shotVelY = GameCanvas.sinTable[shotAngle] >> 3 << 8;
    }

    private static final void stepShot(int ticks) {
        switch (shotState) {
            case 1:
                int step;
                // Aim turns at one degree per 8 ticks, but at least one degree per call, so very
                // short frames still rotate.
                if ((step = ticks >> 3) == 0) step = 1;
                if (Display.isKeyDown(3)) shotAngle -= step;
                else if (Display.isKeyDown(4)) shotAngle += step;
                while (shotAngle < 0) shotAngle += 360;
                while (shotAngle >= 360) shotAngle -= 360;
                if (fireRequested) {
                    fireRequested = false;
                    // Fire locks the aim and moves on to power charging.
                    shotState = 2;
                    break;
                }
                break;
            case 2:
                step = ticks;
                if (ticks == 0) step = 1;
                if (shotReversing) shotSpeed -= step;
                else shotSpeed += step;
                // Power swings back and forth between 0 and 512
                if (shotSpeed < 0) {
                    shotSpeed *= -1;
                    shotReversing = false;
                } else if (shotSpeed > 512) {
                    // Reflects overshoot back into range. For example, 510 plus 5 is 515, which
                    // becomes 509 and starts counting down.
                    shotSpeed = 512 - (shotSpeed - 512);
                    shotReversing = true;
                }
                if (fireRequested) {
                    fireRequested = false;
                    shotState = 3;
                    break;
                }
                break;
            case 3:
                shotTimer += ticks;
                if (shotTimer >= 3000) {
                    shotState = 4;
                    shotTimer = 0;
                    // After 3000 ticks of flight the shot resolves at its current tile. `shotPosX
                    // / 14 >> 8` equals the tile, because 14 divides the shifted value exactly as
                    // pixels do.
                    updateUnitActions((byte)(shotPosX / 14 >> 8), (byte)(shotPosY / 14 >> 8), (byte)0);
                    return;
                }
                // Simple gravity: vertical speed grows with time, and height falls by a fraction
                // of it.
                shotVelocityZ += ticks;
                shotHeight -= shotVelocityZ >> 3;
                if (shotHeight <= 0) {
                    shotHeight = 0;
                    shotBounces += ticks;
                    // Once grounded, accumulated rolling time reduces the ticks used for movement
                    // (at least 1), so the shot slows to a stop.
                    if ((ticks -= shotBounces >> 5) < 1) ticks = 1;
                }
                // Advance in steps of at most 5 ticks, bouncing off blocking tiles on each axis
                while (ticks > 0) {
                    int chunk = ticks;
                    // Splitting movement into chunks of at most 5 ticks keeps each step short, so
                    // a blocking tile is not skipped over.
                    if (ticks > 5) chunk = 5;
                    ticks -= chunk;
                    int move = chunk * shotSpeed;
                    // Displacement is velocity times `chunk * shotSpeed`, scaled down by 18 bits.
                    // At full power 512, one chunk of 5 ticks moves `shotVelX * 2560 >> 18`
                    // fixed-point units.
                    int nextX = shotPosX + (shotVelX * move >> 18);
                    int nextY = shotPosY + (shotVelY * move >> 18);
                    int curTileX = (shotPosX >> 8) / 14;
                    int curTileY = (shotPosY >> 8) / 14;
                    int nextTileX = (nextX >> 8) / 14;
                    int nextTileY = (nextY >> 8) / 14;
                    // Each axis is tested against the current tile of the other axis, so a corner
                    // hit bounces only the blocked axis. Kind 5 blocks only below 1792, which is 7
                    // pixels of height, so higher shots pass over.
                    if (getTileKind((byte)nextTileX, (byte)curTileY) == 1 || getTileCost((byte)nextTileX, (byte)curTileY) == 7 || getTileKind((byte)nextTileX, (byte)curTileY) == 6 || (getTileKind((byte)nextTileX, (byte)curTileY) == 5 && shotHeight < 1792)) {
                        // A bounce halves speed, adds extra roll time and reverses the velocity on
                        // that axis. The shot also stays at its previous coordinate on that axis
                        // for this chunk.
                        shotSpeed >>= 1;
                        shotBounces += ticks << 1;
                        shotVelX = -shotVelX;
                        nextTileX = ((nextX = shotPosX) >> 8) / 14;
                    }
                    if (getTileKind((byte)curTileX, (byte)nextTileY) == 1 || getTileCost((byte)curTileX, (byte)nextTileY) == 7 || getTileKind((byte)curTileX, (byte)nextTileY) == 6 || (getTileKind((byte)curTileX, (byte)nextTileY) == 5 && shotHeight < 1792)) {
                        shotSpeed >>= 1;
                        shotBounces += ticks << 1;
                        shotVelY = -shotVelY;
                        nextY = shotPosY;
                    }
                    shotPosX = nextX;
                    shotPosY = nextY;
                }
                break;
            case 4:
                shotTimer += ticks;
                // State 4 lasts 90 ticks and state 5 lasts 400 ticks. Both are painted as a
                // full-screen flash by `drawShot`, after which the shot returns to idle.
                if (shotTimer >= 90) {
                    shotState = 5;
                    shotTimer = 0;
                    break;
                }
                break;
            case 5:
                shotTimer += ticks;
                if (shotTimer >= 400) {
                    shotState = 0;
                    break;
                }
                break;
        }
    }

    private static final void drawShot() {
        int px, py;
        switch (shotState) {
            case 1:
                px = shotPosX >> 8;
                py = shotPosY >> 8;
                int dx = GameCanvas.sinTable[(shotAngle + 90) % 360] >> 3;
                int dy = GameCanvas.sinTable[shotAngle] >> 3;
                canvas.setColor(65280);
                canvas.drawLine(toScreenCoord(px, false), toScreenCoord(py, true), toScreenCoord(px + dx, false), toScreenCoord(py + dy, true));
                // While aiming, the velocity is rewritten from the current angle each frame. This
                // keeps the direction in state 2 in step with the aim line.
                shotVelX = dx << 8;
                shotVelY = dy << 8;
            case 0:
            default:
                break;
            case 2:
                px = shotPosX >> 8;
                py = shotPosY >> 8;
                int vx = shotVelX >> 8;
                int vy = shotVelY >> 8;
                // Uses the whole-pixel length of the aim vector to split the drawn line by power.
                int len = integerSqrt(vx * vx + vy * vy);
                int nx = shotVelX / len;
                int ny = shotVelY / len;
                // Works out to about `dx * shotSpeed / 512`. At power 512 the first colour covers
                // the whole aim line, and at 256 it covers half. The remainder is drawn in the aim
                // colour.
                int ex = nx * (shotSpeed << 1) * len >> 18;
                int ey = ny * (shotSpeed << 1) * len >> 18;
                canvas.setColor(16711680);
                canvas.drawLine(toScreenCoord(px, false), toScreenCoord(py, true), toScreenCoord(px + ex, false), toScreenCoord(py + ey, true));
                canvas.setColor(65280);
                canvas.drawLine(toScreenCoord(px + ex, false), toScreenCoord(py + ey, true), toScreenCoord(px + (shotVelX >> 8), false), toScreenCoord(py + (shotVelY >> 8), true));
                break;
            case 3:
                px = shotPosX >> 8;
                py = shotPosY >> 8;
                canvas.setColor(2236962);
                // A 3×3 square marks the ground position, and sprite 16 is drawn raised by
                // `shotHeight` to show altitude.
                canvas.fillRect(toScreenCoord(px, false) - 1, toScreenCoord(py, true) - 1, 3, 3);
                Display.drawFrame(toScreenCoord(px, false) - 1, toScreenCoord(shotPosY - shotHeight >> 8, true) - 1, 16);
                break;
            case 4:
            case 5:
                // Resets the clip before covering the 128×128 area with one colour for the flash
                // states.
                canvas.setClip(0, 0, 128, 128);
                canvas.setColor(16777215);
                canvas.fillRect(0, 0, 128, 128);
                break;
        }
    }

    private static void buildMenuActions() {
        menuActions[0] = 0;
        if (forcedFlag) {
            // The piece is diagonal when its endpoints differ equally on both axes. Equal
            // endpoints also count, since 0 equals 0.
            boolean diagonal = Math.abs(scriptEntries[forcedEntry][0] - scriptEntries[forcedEntry][2]) == Math.abs(scriptEntries[forcedEntry][1] - scriptEntries[forcedEntry][3]);
            menuActions[1] = 1;
            menuActions[2] = 2;
            // Action 3 on a piece needs a charge and an idle shot. It also needs either
            // `groupTerrain[0]` set or the piece not diagonal.
            if (grenadeCount > 0 && shotState == 0 && ((groupTerrain[0] == 0 && !diagonal) || groupTerrain[0] != 0)) menuActions[3] = 3;
            menuActions[4] = -1;
        } else if (!menuLocked) {
            menuActions[4] = -1;
            // Slot 1 is disabled while group 0 is fleeing.
            if (groupTerrain[0] != 0) menuActions[1] = -1;
            else menuActions[1] = 1;
            if (grenadeCount > 0 && shotState == 0 && groupTerrain[0] == 0) menuActions[2] = 2;
            // Slot 3 needs group 0 to have a leader whose state is 0, `targetType` 0, and a
            // nonzero `groupHealth[2]`.
            if (groupTargets[0] != -1 && targetType == 0 && unitState[groupTargets[0]] == 0 && groupHealth[2] > 0) menuActions[3] = 3;
            else menuActions[3] = -1;
        }
        // The selection always starts on slot 0 and `phase` 2 opens the menu. When `menuLocked` is
        // set, slots 1 and up keep their previous values.
        selectedAction = menuActions[0];
        phase = 2;
        Display.refresh();
    }

    private static void handleMenuInput() {
        if (fireRequested) {
            fireRequested = false;
            if (selectedAction == 0) {
                // Action 0 ends the turn. It returns without `clearMenuActions`, so the slots stay
                // as they are until the menu is rebuilt.
                turnEnded = true;
                if (forcedFlag) scriptEntries[forcedEntry][4] |= ENTRY_ACTIVE;
                Display.refresh();
                return;
            }
            if (forcedFlag) {
                applyPieceTool(selectedAction);
                // `phase` 7 set during the tool application is kept. Otherwise control returns to
                // `phase` 1.
                if (phase != 7) phase = 1;
            } else if (selectedAction != 4) {
                if (selectedAction == 1) {
                    isSneaking = !isSneaking;
                    phase = 1;
                } else if (selectedAction == 2) {
                    // Fires from unit 0's position along its facing angle, with zero power and a
                    // launch height of 14 pixels.
                    launchShot(posX[0], posY[0], 0, DIRECTION_ANGLES[facing[0]], (byte)1, 0, 3584);
                    phase = 1;
                } else if (selectedAction == 3) {
                    placeTarget();
                    phase = 1;
                }
            }
            clearMenuActions();
            return;
        }
        // Move the selection between menu slots by direction
        if (readDirection() != -1) {
            switch (readDirection()) {
                default:
                    break;
                case 0:
                    if (selectedAction == menuActions[1] && menuActions[0] > -1) selectedAction = menuActions[0];
                    break;
                case 2:
                    if (selectedAction == menuActions[0] && menuActions[3] > -1) selectedAction = menuActions[3];
                    else if (selectedAction == menuActions[1] && menuActions[3] > -1) selectedAction = menuActions[3];
                    else if (selectedAction == menuActions[2] && menuActions[0] > -1) selectedAction = menuActions[0];
                    break;
                case 4:
                    if (selectedAction == menuActions[0] && menuActions[1] > -1) selectedAction = menuActions[1];
                    else if (selectedAction == menuActions[2] && menuActions[1] > -1) selectedAction = menuActions[1];
                    else if (selectedAction == menuActions[3] && menuActions[1] > -1) selectedAction = menuActions[1];
                    break;
                case 6:
                    if (selectedAction == menuActions[0] && menuActions[2] > -1) selectedAction = menuActions[2];
                    else if (selectedAction == menuActions[1] && menuActions[2] > -1) selectedAction = menuActions[2];
                    else if (selectedAction == menuActions[3] && menuActions[0] > -1) selectedAction = menuActions[0];
                    break;
            }
            Display.refresh();
        }
    }

    private static void applyPieceTool(byte tool) {
        // Sets bit 2, which `drawPiece` requires before drawing.
        scriptEntries[forcedEntry][4] |= ENTRY_ACTIVE;
        // Clears bits 0x1, 0x4 and 0x8 of the piece kind and ORs in the tool's flags. For example,
        // kind 13 masked with `~0xD` becomes 0 before the OR.
        scriptEntries[forcedEntry][6] = (byte)(scriptEntries[forcedEntry][6] & ~0xD | pieceFlags[tool]);
        pushItem(forcedEntry);
    }

    private static void drawMenu() {
        // The selected slot gets the lighter fill and a brighter inner border, and unselected
        // slots get the darker pair.
        canvas.setColor((!((selectedAction == menuActions[0]))) ? 3882075 : 7172250);
        canvas.fillRect(menuPositions[0][0] - 9, menuPositions[0][1] - 9, 18, 18);
        canvas.setColor(0);
        canvas.drawRect(menuPositions[0][0] - 9, menuPositions[0][1] - 9, 18, 18);
        canvas.setColor((!((selectedAction == menuActions[0]))) ? 7172250 : 16777215);
        canvas.drawRect(menuPositions[0][0] - 8, menuPositions[0][1] - 8, 16, 16);
        Display.drawFrame(menuPositions[0][0], menuPositions[0][1], 3);
        // Stops before the last slot, which `buildMenuActions` always sets to -1, so that slot is
        // never painted.
        for (int item = 1; item < menuActions.length - 1; ++item) {
            // When the menu is locked, only slots 0 and 1 get their boxes. Icons are still drawn
            // for every slot.
            if (!menuLocked || item <= 1) {
                canvas.setColor((!((selectedAction == menuActions[item]))) ? 3882075 : 7172250);
                canvas.fillRect(menuPositions[item][0] - 10, menuPositions[item][1] - 10, 21, 21);
                canvas.setColor(0);
                canvas.drawRect(menuPositions[item][0] - 10, menuPositions[item][1] - 10, 21, 21);
                canvas.setColor((!((selectedAction == menuActions[item]))) ? 7172250 : 16777215);
                canvas.drawRect(menuPositions[item][0] - 9, menuPositions[item][1] - 9, 19, 19);
            }
            // Icons depend on whether the menu acts on a piece or on the units.
            if (forcedFlag) {
                switch (item) {
                    default:
                        break;
                    case 1:
                        Display.drawFrame(menuPositions[item][0], menuPositions[item][1], 5);
                        break;
                    case 2:
                        Display.drawFrame(menuPositions[item][0], menuPositions[item][1], 2);
                        break;
                    case 3:
                        Display.drawFrame(menuPositions[item][0], menuPositions[item][1], 4);
                        break;
                }
            } else {
                switch (item) {
                    default:
                        break;
                    case 1:
                        Display.drawFrame(menuPositions[item][0], menuPositions[item][1], 7);
                        break;
                    case 2:
                        Display.drawFrame(menuPositions[item][0], menuPositions[item][1], 4);
                        break;
                    case 3:
                        Display.drawFrame(menuPositions[item][0], menuPositions[item][1], 8);
                        break;
                }
            }
            // Hatch out unavailable actions
            if (!menuLocked && menuActions[item] == -1) {
                canvas.setColor(0);
                // Draws a black line on every second row across the box to mark the slot as
                // unavailable.
                for (int row = menuPositions[item][1] - 10; row < menuPositions[item][1] - 10 + 21; row += 2) canvas.drawLine(menuPositions[item][0] - 10, row, menuPositions[item][0] - 10 + 21, row);
            }
        }

    }

    private static void clearMenuActions() {
        // Starts at 1, keeping slot 0 as the always-available action.
        for (int index = 1; index < menuActions.length; ++index) menuActions[index] = -1;
        forcedFlag = false;
        Display.refresh();
    }

    private static void scoreRound() {
        short roundScore;
        // Weighted sum of the round counters. Slot 0 counts 50 each, slots 3 and 12 count 5, slots
        // 1, 2 and 5 count 1, slot 4 counts -10 and slot 10 counts -5. Credits are awarded only
        // above 59.
        if ((roundScore = (short)(actionCounts[0] * 50 + actionCounts[1] * 1 + actionCounts[2] * 1 + actionCounts[3] * 5 + actionCounts[12] * 5 + actionCounts[5] * 1 + actionCounts[4] * -10 + actionCounts[10] * -5)) > 59) {
            // 60 and 61 to 70 both give tier 1, then one more tier per 10 points. For example, 95
            // gives 1 + 34/10 = 4, capped at 5.
            GameCanvas.credits = (byte)((roundScore == 60) ? 1 : (1 + (roundScore - 61) / 10));
            if (GameCanvas.credits > 5) GameCanvas.credits = 5;
            byte storedTier;
            if ((storedTier = levelRanks[GameCanvas.selectedLevel]) < GameCanvas.credits) {
                levelRanks[GameCanvas.selectedLevel] = GameCanvas.credits;
                // Only the improvement over the stored best tier is paid out. A stored 2 and a new
                // 4 store 4 and pay 2 credits.
                GameCanvas.credits -= storedTier;
            } else GameCanvas.credits = 0;
        } else GameCanvas.credits = 0;
        GameState.points += GameCanvas.credits;
        // The best scores are recorded only outside `roundUnscored`. This array is indexed by
        // `selectedLevel - 1`, unlike `levelRanks`.
        if (!roundUnscored && hiScores[GameCanvas.selectedLevel - 1] < roundScore) hiScores[GameCanvas.selectedLevel - 1] = roundScore;
        GameCanvas.score = roundScore;
        Display.show(7);
    }

    private static void showResultMessage() {
        // Picks text 187 when option 1 masked with 0xD equals 8, and text 186 otherwise. The
        // result is inserted into message 119 and queued with argument -1.
        GameCanvas.addPending(Display.format(119, new String[] { Display.text(((Display.getFlags(1) & 0xD) == 8) ? 187 : 186) }), -1);
    }

}
