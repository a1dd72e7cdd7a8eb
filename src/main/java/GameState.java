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
    * Indexed [y][x]; each byte is an index into nodeScores, and 0xFF means no tile to getTile.
    */
   public static byte[][] terrainGrid = null;

   /**
    * Indexed [y][x]; the low byte is a sign-extended nodeScores index (-1 for none), and bit 0x200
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
   public static byte[] rowBuffer = new byte[14];

   /**
    * Lowered by action codes 2 to 4; when strictVictory is set it must reach 0 before a win is
    * possible.
    */
   private static byte selectedUnit;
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
   private static short[] nodeScores;
   /**
    * One byte per node; its length comes from a 16-bit header field plus one, so it may be longer
    * than nodeScores.
    */
   private static byte[] tileProps;

   public static byte blockFlag;
   public static int stateArg;
   public static boolean autoPlay;

   private static int bufferWidth;
   private static int bufferHeight;

   private static int halfBufferWidth;
   private static int halfBufferHeight;

   private static int drawMarginX;
   private static int drawMarginY;

   private static int mapCols;
   private static int mapRows;

   /**
    * Cleared by reset just before createBuffer runs.
    */
   public static boolean bufferReady = false;

   public static Image bufferImage;
   public static Graphics backBuffer;
   private static boolean wrapTiles;
   private static int tileSize;

   public static final short[] emptyShorts = null;

   private static int selectedIndex = -1;

   private static byte cooldown2;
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
   private static byte[] groupFlee = new byte[3];
   private static byte[] groupCounts = new byte[3];
   private static byte[] groupLastX = new byte[3];
   private static byte[] groupLastY = new byte[3];
   private static boolean[] attackReady = new boolean[3];
   private static byte[] alertTimer = new byte[3];
   private static int[] animFrame = new int[3];
   private static int[] cooldown = new int[3];
   private static short[] groupLeaderIndex = new short[3];
   private static short pendingItem;
   private static short pendingSpell;
   private static final byte[] thinkDelayBase = {0, 3, 5, 7, 10};
   private static final byte[] thinkDelayRange = {2, 5, 7, 9, 12};
   private static int globalTimer;
   private static int cooldownLimit;
   private static boolean fireRequested;
   private static boolean turnEnded;
   private static byte bonusCharge = 0;
   /**
    * Allocated in initEntities with room for up to 8 alternate path steps per group.
    */
   private static byte[] moveIndex;
   private static byte[][] altPathTileX;
   private static byte[][] altPathTileY;
   private static byte[] pathLength;
   private static boolean isHardMode = false;
   /**
    * Set in initEntities to 10 plus that group's heightOffset.
    */
   private static int[] groupSizes = new int[3];
   public static byte[] unitFacing = new byte[3];
   public static byte[] heightOffset = new byte[3];

   public static byte difficultyLevel;
   public static byte speedTier;
   private static int[] ageTicks = new int[3];
   private static byte comboCount;
   private static byte[] candidateCols;
   private static byte[] candidateCosts;
   private static int[] candidateValues;
   private static byte abilityMode;
   private static int recoverTimer;
   private static int cameraX;
   private static int cameraY;
   private static final byte[] panDeltaX;
   private static final byte[] panDeltaY;
   private static final byte[] retreatChances;
   private static final byte[] moveThresholds;
   private static final byte[] attackThresholds;
   private static final byte[] damageValues;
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
   private static int[] spawnX;
   private static int[] spawnY;
   private static byte[] cellX;
   private static byte[] cellY;
   private static byte[] unitMinX;
   private static byte[] unitMinY;
   private static byte[] unitMaxX;
   private static byte[] unitMaxY;

   private static byte[] moveSlots;
   private static byte[] plannedMove;

   private static int[] unitAnimTicks;
   private static int[] moveTimer;
   private static byte[] frameIndex;
   private static byte[] unitState;
   private static byte[] unitMode;
   private static short[] unitLinkIds;
   private static int[] unitDamage;
   private static int[] entryAlive;
   private static boolean[] healthChanged;
   private static boolean[] isMoving;
   private static boolean[] isRetreating;
   private static int[] unitAlertTimer;
   private static int[] idleTimer;

   private static byte[] unitReserved;
   private static byte[] unitBestCost;

   private static byte[] pathProgress;
   private static byte[][] pathTileX;
   private static byte[][] pathTileY;
   private static byte[] pathLengthOf;

   private static int unitCount;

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
   public static short delayTicks;
   public static int closedCount;
   public static int openCount;

   private static int turnTimer;

   private static int cursorX;
   private static int cursorY;

   /**
    * Seeded with the current time when the class loads.
    */
   private static long cachedResult;

   public static boolean eventsEnabled;

   public static int activeCommand;

   public static int activeArg;

   public static byte encounterMode;

   private static int shotX;
   private static int shotY;
   private static int shotTargetX;
   private static int shotTargetY;

   public static int stepCounter;
   private static byte[] markerIndices;
   private static byte[] actorIndices;
   private static byte[] zoneIndices;
   private static int actorCount;

   public static boolean commandsEnabled;

   private static byte activeSide;
   private static byte[][] buildingSlots;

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
   private static int budget;

   private static int facingIndex;

   public static boolean bufferLocked;

   private static int aimX;
   private static int aimY;
   private static int returnTimer;

   /**
    * 0 means no shot is active. update steps units only at 0 or 3, and render draws the shot at 1,
    * 2, 4 or 5.
    */
   private static int moveSpeed;
   private static int  pendingX;
   private static int  pendingY;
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
    * levelStatus has one entry per level, while levelScores has one entry fewer.
    */
   public static byte[] levelStatus;
   public static byte progressFlag;
   public static short[] levelScores;
   public static boolean strictVictory;

   static {
      byte[][] dirStepsX = {
            {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}, {1, 2, 3}, {1, 2, 3}};
      byte[][] dirStepsY = {
            {1, 2, 3}, {1, 2, 3}, {0, 0, 0}, {-1, -2, -3}, {-1, -2, -3}, {-1, -2, -3}, {0, 0, 0}, {1, 2, 3}};
      candidateCols = new byte[4];
      candidateCosts = new byte[4];
      candidateValues = new int[4];
      cameraX = 0;
      cameraY = 0;
      panDeltaX = new byte[] {
            0, -1, -1, -1, 0, 1, 1, 1};
      panDeltaY = new byte[] {
            1, 1, 0, -1, -1, -1, 0, 1};
      retreatChances = new byte[] {
            20, 50, 30, 40, 40};
      moveThresholds = new byte[] {
            2, 1, 1, -99};
      attackThresholds = new byte[] {
            4, 2, 2, 3};
      damageValues = new byte[] {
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
      cachedResult = System.currentTimeMillis();
      stackItems = new byte[16];
      frameCounters = new byte[16];
      framePositions = new short[16];
      OPCODE_SIZES = new byte[] {
            4, 1, 1, 1, 4, 1, 0, 4, 0, 0, 0, 0, 1, 1, 0, 0, 0, 0, 2, 0, 2, 2, 4, 4, 2, 1, 1, 5, 0, 3};
      pieceSpriteId = new short[] {
            53, -1, -1, -1, -1, -1, -1, -1, 33, 34, -439, 32, 18, -1, 0, -1, -1, -1, 17, -1, 9, 1, -1, -1, -1, -1, -1, -1, 9};
      facingIndex = -1;
      moveSpeed = 0;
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
      levelStatus = new byte[GameCanvas.levelCount];
      levelScores = new short[GameCanvas.levelCount - 1];
      strictVictory = false;
   }

   /**
    * Prepares a loaded map for play, so loadLevel must already have set the map size. For example,
    * a 20 by 15 map gives 300-entry search buffers and a 302-entry openHeap.
    */
   public static void reset() {
      clearMenuActions();
      clearCandidates();
      blockFlag = 0;
      autoPlay = false;
      commandsEnabled = false;
      eventsEnabled = false;
      activeCommand = -1;
      activeArg = -1;
      encounterMode = 0;
      activeSide = 0;
      for (int i = 0; i < rowBuffer.length; i++) {
         rowBuffer[i] = 0;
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
            // Commands 20 and 21 set bonusCharge to -1 and +1 respectively.
            bonusCharge = -1;
            return;

         case 21:
            bonusCharge = 1;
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
      rowBuffer[code]++;
      // Codes 6, 8 and 12 fall through, lowering both the flagged and the remaining count, while
      // 7, 9 and 11 lower only the remaining count. With countType20 at 3 and countType20Flagged
      // at 2, one code 7 leaves 2 against 2; a second leaves 1 below 2 and fails with message 146.
      switch (code) {
         case 2:
         case 3:
         case 4:
            selectedUnit--;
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
      // Without strictVictory, selectedUnit is ignored. countType21 does not have to reach zero,
      // and a blockFlag of 1 holds the win back.
      if ((strictVictory && selectedUnit <= 0 || !strictVictory)
            && countType12 <= 0 && countType20 <= 0 && countOtherFlagged <= 0 &&
            blockFlag != 1) {
         // Code 6 adds message 156 ahead of the usual win message.
         if (code == 6) {
            GameCanvas.addPending(Display.getString(156), -1);
         }

         // The extra message is added only when string 185 is non-empty.
         if ((GameCanvas.selectedLevel == (GameCanvas.levelCount - 1)) &&
               !Display.getString(185).equals("")) {
            // On the last level an extra message follows the usual one.
            GameCanvas.addPending(new StringBuffer().append(Display.getString(159)).
                  append("\n \n").
                  append(Display.getString(185)).toString(), -1);
         } else {
            GameCanvas.addPending(Display.getString(159), -1);
         }

         // Count the win, never letting the counter wrap below 1.
         rowBuffer[0]++;
         // Since rowBuffer holds bytes, an increment from 127 wraps to -128, which is then set
         // back to 1.
         if (rowBuffer[0] < 1) {
            rowBuffer[0] = 1;
         }

         // The win state is set after the messages are queued; update applies it only once those
         // messages have drained.
         setState((byte) 1, -1);
      }

   }

   // Per-tick update; the elapsed time is clamped to [1, 300]. Always returns 0.
   public static int update() {

      int elapsed =  Display.frameTime;
      int ticks;
      // Display.frameTime is clamped so that, for example, 0 becomes 1 tick and 450 becomes 300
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
         else if (phase == 1 && moveSpeed == 0) {
            buildMenuActions();
         }
      }

      switch (phase) {
         case 1:

            // While a shot is in flight at any speed other than 3, units stay frozen. With no
            // units, the steps run in a fixed order: attacks first, then targets, then movement.
            if (moveSpeed == 0 || moveSpeed == 3) {
               updateUnits(ticks);
               if (unitCount > 0) {
                  updateAttacks(ticks);
                  assignTargets();
                  moveUnits(ticks);
               }
               if (turnTimer > 0) {
                  spendTimer(ticks);
               }
            }

            if (moveSpeed != 0) {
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
      if (blockFlag != 0 && GameCanvas.pendingCount <= 0 && !paused) {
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
      int element6 = viewBounds[0];
      int element7 = viewBounds[1];

      drawWrapped(element6, element7, 0, 0);

      // Reset the clipping rectangle
      canvas.setClip(0, 0, 128, 128);

      if (commandsEnabled) {
         for (int i = 0; i < unitCount; i++) {
            // Only units with entryAlive at zero or below are drawn, and type 6 is never drawn
            // here.
            if (entryAlive[i] <= 0 && unitType[i] != 6) {
               drawUnit(i);
            }
         }

         drawCursor();

         // The queue is re-sorted every frame before the overlays that rely on its order.
         sortQueue(0, queueSize);

         drawOverlays();

         drawSmoke();

         if (moveSpeed == 0) {
            drawTargetMarkers();
         }

         if (turnTimer > 0) {
            drawTimer();
         }

         drawTurnInfo();
      }

      if (moveSpeed == 5 || moveSpeed == 4 || moveSpeed == 2 || moveSpeed == 1) {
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
      backBuffer = null;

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
      nodeScores = new short[count];
      tileProps = new byte[((map[ptr++] & 0xFF) << 8 | map[ptr++] & 0xFF) + 1];
      for (int i = 0; i < count; i++) {
         nodeScores[i] = (short) ((map[ptr++] & 0xFF) << 8 | map[ptr++] & 0xFF);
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
               tileFlags[y][x] = (short) (byte) tileValue;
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

      short positions = loadLevelData(sceneData, offset);

      // Skip the group records: a count, then two bytes per entry.
      short ptr = positions;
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
    * inside the map, because the write is not range-checked. A value missing from nodeScores
    * stores -1, whose bits include 0x200, so the cell then reads as closed.
    */
   private static final void setCell(byte x, byte y, short value) {

      // Is cell open?
      boolean open = isCellOpen(x, y);

      tileFlags[y][x] = (short) findIndex(value);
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

      return nodeScores[cellIndex];
   }

   private static int getCellIndex(byte x, byte y) {
      // Low byte of the cell without the open flag, sign-extended
      int temp = (byte) (tileFlags[y][x] & (~0x200));
      // Only -1 stays negative. For example, index 200 masks to the byte -56, and adding 256 gives
      // back 200.
      if (temp < (-1)) {
         temp += 256;
      }
      if (temp < 0) {
         return -1;
      }
      return temp;
   }

   private static byte findIndex(int value) {
      short i = 0;
      // A linear search that returns the first match. Because the result is a byte, indexes above
      // 127 come back negative.
      while (i < (nodeScores.length)) {
         if (nodeScores[i] == value) {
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

      int temp = terrainGrid[y][x] & 0xFF;
      if (temp == (-1) || temp == 0xFF) {
         return (short) -1; // Treat 0xFF as -1
      }
      // Return nodeScores element as int
      return nodeScores[temp];
   }

   private static void updateCells() {
      // Rows start at 2 because each cell looks up to two rows above. Rows are processed top to
      // bottom, so an earlier change is seen when later rows are checked.
      for (byte y = 2; y < mapHeight; y++) {
         for (byte x = 0; x < mapWidth; x++) {
            int elem = getTile(x, y);
            if (isSpecialCell(x, y) && elem != 125 && isCellOpen(x, (byte) (y - 2)) &&
                  (getTileKind(x, (byte) (y - 1)) == 0 ||
                        getTileKind(x, (byte) (y - 1)) == 0 ||
                        getTileKind(x, (byte) (y - 1)) == 5)) {
               // A kind-6 cell with an open cell two above and kind 0 or 5 directly above is
               // replaced: -938 becomes -940, -931 becomes -932, and anything else becomes 121.
               if (elem == (-938)) {
                  terrainGrid[y][x] = findIndex(-940);
               } else if (elem == -931) {
                  terrainGrid[y][x] = findIndex(-932);
               } else {
                  terrainGrid[y][x] = findIndex(121);
               }
               // A closed cell or one with a node is reset to no node and opened.
               if (getCellValue(x, y) != -1) {
                  tileFlags[y][x] = ((short) (-1));
                  clearCellFlag(x, y);
               }
            }
            else if (elem == (55) && isCellOpen(x, (byte) (y - 2))) {
               terrainGrid[y][x] = findIndex(57);
            }
            else if (y < (mapHeight - 1) &&
                  (elem == 121 || elem == (-940) || elem == (-932))) {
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
            else if (x < (mapWidth - 1) && x > 0 && elem == (122)) {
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

   private static short initEntities(byte[] bs, short ptr) {
      if (bs == null) {
         return ptr;
      }
      cooldown2 = 3;
      // The budget grows by 102 per speed tier and is capped at 1024: tier 3 gives 818, and tier 6
      // would give 1124 before the cap.
      budget = (512 + (speedTier * 102));
      if (budget > 1024) {
         budget = 1024;
      }
      moveSpeed = 0;
      pendingX = -1;
      pendingY = -1;

      isHardMode = false;
      selectedIndex = -1;
      pendingSpell = -1;
      pendingItem = -1;

      altPathTileX = new byte[3][8];
      altPathTileY = new byte[3][8];
      moveIndex = new byte[3];
      pathLength = new byte[3];

      // Each group reads two bytes, its tile x and tile y, so this loop consumes 6 bytes of the
      // record.
      for (int i = 0; i < 3; i++) {
         groupSizes[i] = 10 + heightOffset[i];
         unitActive[i] = false;
         groupFlee[i] = 0;
         groupLeaderIndex[i] = -1;
         alive[i] = false;
         attackReady[i] = false;
         alertTimer[i] = 0;
         animFrame[i] = 0;
         unitTileX[i] = bs[ptr++];
         unitTileY[i] = bs[ptr++];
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
         placeUnit((byte) 0, unitTileX[(int) 0],
               unitTileY[(int) 0]);
      }
      return ptr;
   }

}
