/*
 * Moves up to three player-side units across a tile grid each tick and resolves their targeting
 * and attacks against a pool of map entries and buildings. Unit 0 is steered by readDirection, and
 * units 1 and 2 follow it. updateUnits is the per-tick driver: it moves each unit whose group is
 * alive, follows stored paths, lets followers reposition after unit 0 changes tile, runs
 * updateUnitAI for targeting and damage, and finally consumes a pending fire request. All state is
 * static and shared: per-unit arrays are indexed 0..2, and per-entry arrays are indexed below
 * unitCount. Unit 0 is always processed first in a tick, and the followers depend on its results
 * from that same tick.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

  public static int phase;
  private static byte mapWidth;
  private static byte mapHeight;
  public static byte[][] terrainGrid = (byte[][]) null;
  /**
   * Passed to fillEdges in the order [2], [3], [0], [1] whenever updateViewport reports a change.
   */
  private static int[] viewBounds = new int[4];
  /**
   * Eight neighbour offsets indexed by direction, paired with dirY. Index 0 is (0, +1), 2 is (-1,
   * 0), 4 is (0, -1) and 6 is (+1, 0), so the odd indices are the diagonals tested by
   * isOddDirection.
   */
  public static byte[] dirX = new byte[] {0, -1, -1, -1, 0, 1, 1, 1};
  public static byte[] dirY = new byte[] {1, 1, 0, -1, -1, -1, 0, 1};
  public static byte[] rowBuffer = new byte[14];
  private static short[] nodeScores;
  public static byte blockFlag;
  public static boolean autoPlay;
  public static Image bufferImage;
  public static Graphics backBuffer;
  public static final short[] emptyShorts = null;
  /**
   * Entry that unit 0 has picked up in tryEngage, or -1 when there is none; its moveTimer counts
   * down while it stays selected.
   */
  private static int selectedIndex = -1;
  /**
   * Fixed-point unit positions with 8 fractional bits; pixelX/pixelY hold the same value shifted
   * down, and unitTileX/unitTileY hold the tile.
   */
  private static int[] posX = new int[3];
  private static int[] posY = new int[3];
  private static int[] pixelX = new int[3];
  private static int[] pixelY = new int[3];
  private static byte[] unitTileX = new byte[3];
  private static byte[] unitTileY = new byte[3];
  /**
   * Whether the unit moves this tick. For unit 0 it is reset from readDirection at the start of
   * every update.
   */
  private static boolean[] unitActive = new boolean[3];
  private static byte[] moveDir = new byte[3];
  private static byte[] facing = new byte[3];
  private static byte[] moveState = new byte[3];
  /**
   * Set to 1 for every unit when unit 0 starts attacking and to 0 when it stops; followers with 1
   * chase rather than flank on a repath.
   */
  private static byte[] attackDelay = new byte[3];
  /**
   * A value of 1 marks a follower walking a return path: its speed is divided by 3, it skips
   * updateUnitAI, and it is cleared on arrival or repath.
   */
  private static byte[] groupFlags = new byte[3];
  private static boolean[] alive = new boolean[3];
  /**
   * Derived from the tile under the unit each tick. Any nonzero value halves speed and shifts
   * flank targets by one tile.
   */
  private static byte[] groupFlee = new byte[3];
  private static boolean[] attackReady = new boolean[3];
  /**
   * Number of attacks left before attackReady drops back to false; a fire request sets it to 2.
   */
  private static byte[] alertTimer = new byte[3];
  /**
   * Cycles from 0 to 159 while attackReady is set; code that finishes an action writes 160 so that
   * the next tick wraps it to 0.
   */
  private static int[] animFrame = new int[3];
  private static int[] cooldown = new int[3];
  /**
   * Entry each unit is targeting, or -1. Followers adopt unit 0's value in chaseTarget.
   */
  private static short[] groupLeaderIndex = new short[3];
  private static short pendingItem;
  private static short pendingSpell;
  /**
   * Indexed by the rate computed in updateUnitAI, always 0..4. An attack's damage roll is
   * randomRange(base, range) at that index.
   */
  private static final byte[] thinkDelayBase = new byte[] {0, 3, 5, 7, 10};
  private static final byte[] thinkDelayRange = new byte[] {2, 5, 7, 9, 12};
  /**
   * Counts down on unit 0 while it has a target. When it drops below 0 it reloads from the target
   * distance, and a fire request copies it into cooldownLimit.
   */
  private static int globalTimer;
  private static int cooldownLimit;
  private static boolean fireRequested;
  /**
   * Signed step applied to comboCount on unit 0's next AI pass; ability mode 3 sets it to 1 after
   * using a building.
   */
  private static byte bonusCharge = 0;
  /**
   * Index of the waypoint being walked in each unit's altPathTileX/altPathTileY row; pathLength
   * bounds it.
   */
  private static byte[] moveIndex;
  private static byte[][] altPathTileX;
  private static byte[][] altPathTileY;
  private static byte[] pathLength;
  private static boolean isHardMode = false;
  /**
   * A value below 1 means the unit's group is gone, so updateUnits skips it. tryEngage can restore
   * it to 10 plus heightOffset.
   */
  private static int[] groupSizes = new int[3];
  public static byte[] unitFacing = new byte[3];
  public static byte[] heightOffset = new byte[3];
  public static byte difficultyLevel;
  private static int[] ageTicks = new int[3];
  /**
   * Which of the gathered candidates unit 0 cycles to. It is kept below the candidate count,
   * capped at 4.
   */
  private static byte comboCount;
  private static byte abilityMode;
  /**
   * While positive, unit 0 picks no candidate and the timer counts down by ticks.
   */
  private static int recoverTimer;
  /**
   * Scratch for the position of the unit being moved. It is seeded from posX/posY, passed through
   * panCamera, clamped, and then committed back.
   */
  private static int cameraX;
  private static int cameraY;
  private static int[] unitPixelX;
  private static int[] unitPixelY;
  private static int[] spawnX;
  private static int[] spawnY;
  private static byte[] cellX;
  private static byte[] cellY;
  /**
   * Countdown for the selected entry. It is set to 3000 on selection, and when it goes negative
   * the entry is released with state 3.
   */
  private static int[] moveTimer;
  private static byte[] unitState;
  private static byte[] unitMode;
  /**
   * Building slot tied to each entry, or -1; using a building in ability mode 3 clears every
   * reference to it.
   */
  private static short[] assignedItems;
  private static int[] entryAlive;
  private static boolean[] isMoving;
  private static boolean[] isRetreating;
  private static int unitCount;
  public static short delayTicks;
  private static long cachedResult;
  private static byte[] actorIndices;
  private static int actorCount;
  /**
   * Per-slot building records: [0] and [1] are unsigned tile coordinates, [4] holds flag bits 2
   * and 16, and [6] must be 12 to be a candidate.
   */
  private static byte[][] buildingSlots;
  /**
   * Each revive in tryEngage needs a positive budget and then deducts 256, so the budget can end
   * up negative.
   */
  private static int budget;
  private static int aimX;
  private static int aimY;
  private static int returnTimer;

  /**
   * Advances every unit by ticks. It resolves movement one axis at a time against walkability,
   * follows stored paths, sets groupFlee from terrain, and hands followers to planFlank or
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

      // Dead groups do not move. Unit 0 is reset here only while blockFlag is 0.
      if (groupSizes[unit] < 1) {
        if (unit == 0 && blockFlag == 0) {
          resetPrimaryUnit();
        }
        continue;
      }

      if (unit == 0 && selectedIndex > -1) {
        moveTimer[selectedIndex] -= ticks;

        if (moveTimer[selectedIndex] < 0) {
          unitState[selectedIndex] = 3;
          releaseUnit(selectedIndex);
          countAction((byte) 3);
          selectedIndex = -1;
        }
      }

      if (unitActive[unit]) {

        if (moveState[unit] == 0) {
          moveDir[unit] = readDirection();
        }

        // Followers with a target face it; otherwise they copy unit 0's facing while unit 0 moves.
        if (groupLeaderIndex[unit] != -1 && unit != 0) {
          facing[unit] = getDirection(
              unitTileX[unit], unitTileY[unit], cellX[(groupLeaderIndex[unit])],
              cellY[(groupLeaderIndex[unit])]);
        } else if (unit != 0 && unitActive[0]) {
          facing[unit] = facing[0];
        } else {
          facing[unit] = moveDir[unit];
        }

        int oldX = posX[unit];
        int oldY = posY[unit];

        cameraX = oldX;
        cameraY = oldY;

        // Base speed grows with difficultyLevel. For example, difficulty 0 gives 280, unit 0 loses
        // an eighth (280 - 35 = 245), and hard mode or rough terrain halves that to 122.
        int speed = (20 + difficultyLevel) * 14;

        if (unit == 0) {
          speed -= speed >> 3;
        }

        int step = (isHardMode || groupFlee[unit] != 0) ? speed >> 1 : speed;

        if (groupFlags[unit] == 1) {
          step /= 3;
        }

        panCamera(ticks, moveDir[unit], step, unit != 0);

        // Positions are fixed point with 8 fractional bits; a tile is 14 pixels.
        int newTileX = (cameraX >> 8) / 14;
        int newTileY = (cameraY >> 8) / 14;

        // Tile change example: a cameraX of 30 << 8 is pixel 30, which is tile 2. When a path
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
            selectedIndex = -1;
          }
        }

        if (newTileX != unitTileX[unit]) {
          // Clamps to the last sub-pixel of the last column; with mapWidth 10 that is (10 << 8) *
          // 14 - 1 = 35839, which is pixel 139 and tile 9.
          if (newTileX >= mapWidth) {
            cameraX = (mapWidth << 8) * 14 - 1;
          }

          // Blocked: snap to the edge of the current tile on the side it was moving toward, so the
          // tile is recomputed as unchanged. The + binds before <<, giving (tile + 1) << 8.
          if (!isWalkable(newTileX, newTileY, false)) {
            if (cameraX > oldX) {
              cameraX = (unitTileX[unit] + 1 << 8) * 14 - 1;
            } else {
              cameraX = (unitTileX[unit] << 8) * 14;
            }
          }

          newTileX = (cameraX >> 8) / 14;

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
            cameraY = (mapHeight << 8) * 14 - 1;
          }

          if (!isWalkable(newTileX, newTileY, false)) {
            if (cameraY > oldY) {
              cameraY = (unitTileY[unit] + 1 << 8) * 14 - 1;
            } else {
              cameraY = (unitTileY[unit] << 8) * 14;
            }
          }

          newTileY = (cameraY >> 8) / 14;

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

            // End of a return path: aim at the target's spawn, reset the target entry to state 1
            // and mode 4, and break out of the unit loop so that the later units do not update
            // this tick.
            if (groupFlags[unit] == 1) {
              aimX = spawnX[groupLeaderIndex[unit]];
              aimY = spawnY[groupLeaderIndex[unit]];
              returnTimer = 450;
              animFrame[unit] = 160;
              groupFlags[unit] = 0;

              short target = groupLeaderIndex[unit];
              isRetreating[target] = false;
              isMoving[target] = false;
              unitState[target] = 1;
              unitMode[target] = 4;
              break;
            }

            if (groupLeaderIndex[unit] != -1) {
              facing[unit] = getDirection(
                  unitTileX[unit],unitTileY[unit],
                  cellX[(groupLeaderIndex[unit])], cellY[
                      (groupLeaderIndex[unit])]);
            }
          } else {
            moveDir[unit] = getDirection(
                unitTileX[unit], unitTileY[unit],
                altPathTileX[unit][moveIndex[unit]],
                altPathTileY[unit][moveIndex[unit]]);

            if (groupLeaderIndex[unit] != -1) {
              facing[unit] = getDirection(
                  unitTileX[unit], unitTileY[unit],
                  cellX[(groupLeaderIndex[unit])],
                  cellY[(groupLeaderIndex[unit])]);
            } else {
              facing[unit] = moveDir[unit];
            }
          }
        }

        // Terrain check: tiles whose kind is not 8 and whose value is not 124 clear groupFlee.
        // Tiles 114 and 124 give 1, 113 gives 2, and anything else gives 3.
        if (getTileKind(unitTileX[unit], unitTileY[unit]) != 8
            && getTile(unitTileX[unit], unitTileY[unit])
            != 124) {
          groupFlee[unit] = 0;

        } else {

          int tileKind;

          if ((tileKind = getTile(
              unitTileX[unit], unitTileY[unit]))
              != 114 && tileKind != 124) {

            if (tileKind == 113) {
              groupFlee[unit] = 2;
            } else {
              groupFlee[unit] = 3;
            }

          } else {
            groupFlee[unit] = 1;
          }
        }

        posX[unit] = cameraX;
        posY[unit] = cameraY;

        pixelX[unit] = cameraX >> 8;
        pixelY[unit] = cameraY >> 8;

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
      if (unitCount > 0 && groupSizes[0] > 0) {
        updateUnitAI(ticks, unit);
      }
    }

    // The fire request is consumed once and toggles unit 0's attack stance, granting two attacks.
    if (fireRequested) {

      fireRequested = false;

      attackReady[0] = !attackReady[0];

      alertTimer[0] = 2;
      animFrame[0] = 0;

      // With a target, and outside ability mode 1, the distance-based globalTimer becomes
      // cooldownLimit. Starting an attack staggers the idle followers with cooldowns of 400 and
      // 800 and sends them chasing. Stopping an attack sends every follower back to flanking.
      if (groupLeaderIndex[0] != -1 && abilityMode != 1) {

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

        alertTimer[0] = 1;
        animFrame[0] = 0;
      }
    }
  }

  /**
   * Returns true when the unit entering tileX, tileY interacts with something, which aborts the
   * rest of updateUnits. For unit 0 that means reviving a dead follower standing on the tile, or
   * selecting the first live entry whose spawn lies within 14 pixels on both axes.
   */
  private static boolean tryEngage(byte unit,
      int tileX, int tileY) {

    if (selectEntriesAt(unit, tileX, tileY)) {
      return true;
    }

    if (unit == 0) {

      for (byte other = 1; other < 3; other++) {

        if (groupSizes[other] < 1
            && tileX == unitTileX[other]
            && tileY == unitTileY[other]) {

          // A revive costs 256 budget and restores the follower's group. Without budget, the
          // second message is queued and the scan continues.
          if (budget > 0) {
            budget -= 256;

            groupSizes[other] = 10 + heightOffset[other];
            planFlank(other);

            GameView.addPending(Resources.get(
                156), -1);
            return true;
          }

          GameView.addPending(Resources.get(157),
                                         -1);
        }
      }

      int index = 0;

      for (; index < unitCount; index++) {

        if (entryAlive[index] < 1) {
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

        if (Math.abs((cameraX >> 8) - spawnX[index]) >= 14
            || Math.abs((cameraY >> 8) - spawnY[index]) >= 14) {
          continue;
        }

        // A mode-4 entry is converted to state 2. If unit 0 was targeting it, unit 0 drops that
        // target and its ready stance.
        if (unitState[index] != 2 && unitMode[index] == 4) {

          unitState[index] = 2;
          unitMode[index] = 0;

          releaseUnit(index);

          if (groupLeaderIndex[0] == index) {
            groupLeaderIndex[0] = -1;
            attackReady[0] = false;
          }
        }

        if (unitState[index] == 2) {

          // The 3000 countdown restarts only when a different entry is selected, so re-entering
          // the same entry keeps its remaining time.
          if (index != selectedIndex) {
            moveTimer[index] = 3000;
          }

          selectedIndex = index;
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
          + (groupFlee[unit] == 0 ? 0 : 1));
      y = (byte) (leaderY + dirY[dir]
          + (groupFlee[unit] == 0 ? 0 : 1));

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

          for (int other = 0; other < unitCount; other++) {

            if (entryAlive[other] < 1 || unitState[other] == 3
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

    if (groupLeaderIndex[unit] == -1) {
      groupLeaderIndex[unit] = groupLeaderIndex[0];
    }

    if (groupLeaderIndex[unit] != -1) {

      short target = groupLeaderIndex[unit];
      int scratchX = 0;
      int scratchY = 0;

      byte candX;
      byte candY;
      byte orderType;
      byte attempt = 0;

      do {
        // When the target is shared with unit 0, the offset runs against the dirX/dirY vector of
        // unit 0's facing. For example, facings 0, 1 and 7 have dirY +1, so the cell is placed at
        // y minus one or two. Facing 6 goes to x minus, facing 2 to x plus, and facings 3 to 5 to
        // y plus.
        if (groupLeaderIndex[unit] == groupLeaderIndex[0]) {

          if ((orderType = facing[0]) != 0 && orderType != 7 && orderType != 1) {

            if (orderType == 6) {

              candX = (byte) (cellX[target]
                  - randomRange(1, 2));

              candY = (byte) (cellY[target]
                  + (randomRange(0, 1) == 0 ? -1 : 1)
                  * randomRange(1, 2));

            } else if (orderType == 2) {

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

        if (isClearOfUnits((int) unit, candX, candY)) {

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
   * facing (and usable buildings for unit 0) through setCell and setBuildingCell. It chooses a
   * target: unit 0 through nextCandidate according to abilityMode, followers by taking the first
   * plain entry found. Then it either rolls damage against the target or, for unit 0 in an ability
   * mode, performs that ability.
   */
  private static void updateUnitAI(int ticks, byte unit) {
    byte candX;
    byte candY;
    byte candidateState;
    byte pathStep;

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

    byte forwardCount = 0;
    byte sideCount = 0;
    byte backCount = 0;
    byte escortCount = 0;
    byte combatCount = 0;

    short[] reachable = new short[unitCount];

    int index;

    short candidate;

    for (candidate = 0; candidate < unitCount; candidate++) {

      // An entry qualifies when its cell is open, lookupNeighbor returns 1 for the unit's facing,
      // and a path cost other than 99 exists. Entries in state 2 or mode 4 go to category 1, and
      // the rest go to category 0 and are also listed in reachable in scan order.
      if (entryAlive[candidate] < 0
          || unitState[candidate] == 3) {
        continue;
      }

      if (!isCellOpen(cellX[candidate], cellY[candidate])) {
        continue;
      }

      if ((candidateState = lookupNeighbor(
            unitTileX[unit], unitTileY[unit],
            cellX[candidate], cellY[candidate],
            facing[unit])) != 1) {
        continue;
      }

      if ((pathStep = computePathCost(
               unitTileX[unit], unitTileY[unit],
               cellX[candidate], cellY[candidate],
               (byte) 3, false)) == 99) {
        continue;
      }

      if (unitState[candidate] == 2 || unitMode[candidate] == 4) {
        setCell((byte) 1, pathStep, candidate);
        sideCount++;
      } else {
        setCell((byte) 0, pathStep, candidate);
        reachable[forwardCount] = candidate;
        forwardCount++;
      }
    }

    if (unit == 0) {

      for (index = 0; index < actorCount; index++) {

        // Slot bytes are read unsigned. A building qualifies only if [6] is 12, bit 2 of [4] is
        // set and bit 16 is clear.
        int slot = actorIndices[index] & 255;

        if (buildingSlots[slot][6] != 12
            || (buildingSlots[slot][4] & 2) == 0
            || (buildingSlots[slot][4] & 16) != 0) {
          continue;
        }

        candX = (byte) (buildingSlots[slot][0] & 255);
        candY = (byte) (buildingSlots[slot][1] & 255);

        if ((candidateState = lookupNeighbor(
              unitTileX[unit], unitTileY[unit], candX,
              candY, facing[unit])) != 1) {
          continue;
        }

        if ((pathStep = computePathCost(
                 unitTileX[unit], unitTileY[unit],
                 candX, candY, (byte) 3, false)) == 99) {
          continue;
        }

        setBuildingCell((byte) 3, pathStep, slot);
        combatCount++;

      }
    }

    int candidateCount =
        forwardCount + sideCount + backCount + combatCount;

    if (unit == 0 && bonusCharge != 0) {

      recoverTimer = 0;

      if (candidateCount >= 4) {
        candidateCount = 4;
      }

      comboCount += bonusCharge;
      bonusCharge = 0;
      // Wraps the stepped combo index into 0..count-1: stepping past the end returns to 0, a
      // negative index becomes count-1, and a count of 0 forces 0. For example, with 3 candidates
      // and comboCount 2, a charge of 1 gives 3, which wraps to 0.
      comboCount = comboCount <= candidateCount - 1
          && candidateCount != 0 ? (
          comboCount < 0 ? (byte) (candidateCount - 1)
              : comboCount)
          : 0;

    } else if (unit == 0 && bonusCharge == 0
        && candidateCount <= comboCount
        && recoverTimer <= 0) {
      // Without a charge, an index that is no longer below the candidate count resets to 0 once
      // recovery is over.
      comboCount = 0;
    }

    boolean hasCandidate = true;

    if (unit == 0) {

      // Unit 0 rebuilds its target, pending spell and pending item from scratch on every pass.
      pendingSpell = -1;
      pendingItem = -1;
      groupLeaderIndex[unit] = -1;

      if (recoverTimer > 0) {

        hasCandidate = false;
        recoverTimer -= ticks;

      } else {

        if ((candidate = nextCandidate()) == -1) {
          hasCandidate = false;

        } else if (abilityMode == 0
            || abilityMode == 1) {

          groupLeaderIndex[unit] = candidate;

          if (!unitActive[unit] && abilityMode != 0) {
            updateFacing(
                cellX[(groupLeaderIndex[unit])],
                cellY[(groupLeaderIndex[unit])]);
          }

        } else if (abilityMode == 2) {

          // In mode 2 the candidate is a cell index in row-major order. With mapWidth 20, index 45
          // is x 5, y 2.
          pendingSpell = candidate;

          if (!unitActive[unit]) {
            updateFacing((byte) (
                pendingSpell % mapWidth),
                (byte) (pendingSpell / mapWidth));
          }

        } else if (abilityMode == 3) {

          pendingItem = candidate;

          if (!unitActive[unit]) {
            updateFacing((byte) (
                buildingSlots[pendingItem][0] & 255),
                (byte) (
                buildingSlots[pendingItem][1] & 255));
          }
        }
      }
    } else {

      hasCandidate = true;

      if (forwardCount == 0) {

        groupLeaderIndex[unit] = -1;
        hasCandidate = false;

      } else {
        groupLeaderIndex[unit] = reachable[0];
      }

    }
    if (unit == 0 && groupLeaderIndex[unit] != -1) {

      int distX = Math.abs(posX[unit]
          - unitPixelX[(groupLeaderIndex[unit])]);

      int distY = Math.abs(posY[unit]
          - unitPixelY[(groupLeaderIndex[unit])]);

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

      groupLeaderIndex[unit] = -1;
      attackDelay[unit] = 0;

      // A follower that lost its target rejoins unit 0's attack by chasing, unless it is already
      // walking a path.
      if (unit != 0 && attackReady[0]
          && groupLeaderIndex[0] != -1
          && moveState[unit] != 2) {
        chaseTarget(unit);
      }

    } else if (unit != 0 && hasCandidate
        && !attackReady[unit]
        && (isMoving[(groupLeaderIndex[unit])] || attackReady[0])) {

      attackReady[unit] = true;
      animFrame[unit] = 0;
      alertTimer[unit] = 2;
    }
    // While unit 0 is not attacking, cooldownLimit stays at 1000, which later yields rate 0.
    if (!attackReady[0]) {
      cooldownLimit = 1000;
    }

    // An attack uses one alert and waits 250 ticks before the next. Unit 0 attacks this way only
    // in ability mode 0.
    if (attackReady[unit]
        && cooldown[unit] == 0
        && groupLeaderIndex[unit] != -1
        && (abilityMode == 0 || unit != 0)) {

      alertTimer[unit]--;

      if (alertTimer[unit] <= 0) {
        attackReady[unit] = false;
      }

      cooldown[unit] = 250;

      short target = groupLeaderIndex[unit];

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
        if (unitActive[unit] || isRetreating[target]) {
          rate >>= 1;
        }
        if (!attackReady[0]) {
          // When unit 0 is not attacking, a follower's roll is small, and unitFacing widens its
          // upper bound both here and in the table roll.
          delay = randomRange(0, 2 + (unitFacing[unit] >> 2));
        } else {
          delay = randomRange(thinkDelayBase[rate],
                              thinkDelayRange[rate]
                                      + unitFacing[unit]);
        }
      }

      int damage;

      // Hard mode takes one off the roll. Only positive damage is applied, and a target whose
      // entryAlive drops to 0 or below ends the pass.
      if ((damage = delay - (isHardMode ? 1 : 0)) > 0) {

        reduceHealth(target, damage);

        if (entryAlive[target] <= 0) {
          return;
        }
      }

      if (unitState[target] != 1) {
        issueOrder(target, unit, true, true);
      }

    } else {

      if (unit == 0 && recoverTimer <= 0
          && alertTimer[unit] > 0 && hasCandidate
          && attackReady[unit]) {

        // Ability use spends all remaining alerts at once. Mode 1 kills the target. Mode 3 clears
        // bit 2 of the building's flags, which drops it from the candidate filter, detaches every
        // entry assigned to it and queues a combo step. The pass ends after clearing candidates.
        if (abilityMode != 0) {

          alertTimer[unit] = 0;
          cooldown[unit] = 250;
          animFrame[unit] = 160;

          switch (abilityMode) {
            case 1:
              killUnit(groupLeaderIndex[0]);
              break;
            case 3:

              short selectedBuilding = pendingItem;

              buildingSlots[selectedBuilding][4] &= -3;
              countAction((byte) 11);

              for (index = 0; index < unitCount; index++) {
                if (assignedItems[index] ==
                    selectedBuilding) {
                  assignedItems[index] = -1;
                }
              }

              bonusCharge = 1;
              break;
          }

          clearCandidates();
          return;
        }

      } else if (unit == 0 && alertTimer[unit] > 0
          && !hasCandidate && attackReady[unit]) {

        alertTimer[unit]--;
        cooldown[unit] = 250;
        animFrame[unit] = 160;

      } else {

        if (groupLeaderIndex[unit] == -1) {

          attackReady[unit] = false;
          animFrame[unit] = 0;

        } else {

          // A ready unit 0 in an ability mode that could not act loses one alert per pass, and
          // running out also resets the combo index.
          if (unit == 0 && attackReady[unit]
              && abilityMode != 0) {

            alertTimer[unit]--;

            if (alertTimer[unit] <= 0) {

              comboCount = 0;
              attackReady[unit] = false;
            }
          }
        }
      }
    }
  }


}
