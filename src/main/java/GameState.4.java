/*
 * Keeps the static state of a tile-based battle: a map grid, three player-side groups in small
 * parallel arrays with group 0 as the primary one, and a table of units with team, cell, health
 * and state. The methods turn groups, rank up to four target candidates, apply damage, decide
 * single or team-wide retreats, react units to a point on the map, trace lines between cells
 * against terrain and blocking buildings, and draw units, target markers and the turn counter.
 * Every field is static and shared, so one method's writes (for example targetType set by
 * nextCandidate) steer what later methods do or draw.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {
	public static int phase;
	private static byte mapWidth;
	private static byte mapHeight;
	public static byte[][] terrainGrid = ((byte[][]) null);
	private static short[][] tileFlags = ((short[][]) null);
	private static int[] viewBounds = new int[4];
	/**
	 * Y step for each direction 0..7, matching getDirection: 0 is straight down in y, 4 straight
	 * up, 2 and 6 purely horizontal.
	 */
	public static byte[] dirY = {1, 1, 0, -1, -1, -1, 0, 1};
	public static byte[] scratch = new byte[14];
	private static Graphics canvas;
	private static short[] mapSetup;
	public static byte blockFlag;
	public static boolean autoPlay;
	public static boolean bufferReady = false;
	public static Image bufferImage;
	public static Graphics backBuffer;
	private static byte turnCount;
	/**
	 * The arrays sized 3 below are indexed by group, with 0 the primary group that the other
	 * groups follow.
	 */
	private static int[] posX = new int[3];
	private static int[] pixelX = new int[3];
	private static int[] pixelY = new int[3];
	private static byte[] unitTileX = new byte[3];
	private static byte[] unitTileY = new byte[3];
	private static boolean[] unitActive = new boolean[3];
	private static byte[] facing = new byte[3];
	private static byte[] attackDelay = new byte[3];
	private static byte[] groupFlags = new byte[3];
	private static boolean[] alive = new boolean[3];
	private static byte[] deathTimer = new byte[3];
	private static byte[] groupFlee = new byte[3];
	private static byte[] groupLastX = new byte[3];
	private static byte[] groupLastY = new byte[3];
	private static boolean[] attackReady = new boolean[3];
	private static byte[] alertTimer = new byte[3];
	private static int[] animFrame = new int[3];
	/**
	 * Index into the unit table of the unit each group is engaging, or -1 when it has none.
	 */
	private static short[] groupLeaderIndex = new short[3];
	private static short targetBuilding;
	private static short targetCell;
	private static int globalTimer;
	private static boolean isHardMode = false;
	private static int[] groupSizes = new int[3];
	public static byte[] heightOffset = new byte[3];
	private static int[] ageTicks = new int[3];
	/**
	 * First slot nextCandidate scans; slots before it are skipped.
	 */
	private static byte candidateStart;
	/**
	 * The three candidate arrays are four parallel slots kept in ascending cost; an empty slot
	 * holds -1 id and value and cost 99.
	 */
	private static byte[] candidateCols;
	private static byte[] candidateCosts;
	private static int[] candidateValues;
	private static byte targetType;
	private static int recoverTimer;
	private static int cameraX;
	private static int cameraY;
	private static final byte[] panDeltaX;
	private static final byte[] panDeltaY;
	private static final byte[] retreatChances;
	private static final byte[] moveThresholds;
	private static final byte[] attackThresholds;
	private static final byte[] retreatTriggers;
	private static short[][] spriteFrames;
	private static final boolean isLandscape;
	/**
	 * The arrays below are parallel per-unit tables for unitCount entries; entryAlive works as
	 * health and is set to -1 once a unit is killed.
	 */
	private static int[] unitType;
	private static byte[] teams;
	private static int[] spawnX;
	private static int[] spawnY;
	private static byte[] cellX;
	private static byte[] cellY;
	private static byte[] plannedMove;
	private static int[] moveTimer;
	private static byte[] frameIndex;
	/**
	 * States 2 and 3 take a unit out of the fight: 2 is set on retreat, and both are skipped by
	 * the reaction and survivor counts.
	 */
	private static byte[] unitState;
	private static byte[] unitMode;
	private static int[] entryAlive;
	private static boolean[] healthChanged;
	private static boolean[] isMoving;
	private static boolean[] isRetreating;
	private static int[] idleTimer;
	private static int unitCount;
	public static final byte[] neighborTableEven;
	public static final byte[] neighborTableOdd;
	public static short delayTicks;
	/**
	 * actorIndices lists actorCount slots into buildingSlots, whose rows hold a rectangle
	 * x0,y0,x1,y1 in 0..3, flags in 4 and a kind in 6.
	 */
	private static byte[] actorIndices;
	private static int actorCount;
	private static byte[][] buildingSlots;

	/**
	 * Aims the primary group from its tile toward cell (c, r) and copies that direction to every
	 * group without a leader, so idle groups face the same way.
	 */
	private static void updateFacing(byte c, byte r) {
		byte dir = getDirection(unitTileX[0], unitTileY[0], c, r);
		facing[0] = dir;
		for(byte group = 0; group < 3; group++) {
			if(groupLeaderIndex[group] == -1) {
				facing[group] = facing[0];
			}
		}
	}

	/**
	 * Sorted insert: a pair already present with the same id and value is rejected, otherwise the
	 * entry takes the first slot whose cost is at least strength and later slots shift down,
	 * dropping slot 3. With costs [2,5,99,99], strength 5 lands at slot 1 ahead of the old 5,
	 * giving [2,5,5,99]. Returns false when all four costs are lower.
	 */
	private static boolean insertCandidate(byte id, byte strength, int dir) {
		for(byte i = 0; i < 4; i++) {
			for(byte k = 0; k < 4; k++) {
				if(candidateCols[k] == id && candidateValues[k] == dir) {
					return false;
				}
			}
			if(candidateCosts[i] >= strength) {
				if(i < 3) {
					for(byte l = 3; l > i; l--) {
						candidateCosts[l] = candidateCosts[l - 1];
						candidateCols[l] = candidateCols[l - 1];
						candidateValues[l] = candidateValues[l - 1];
					}
				}
				candidateCosts[i] = strength;
				candidateCols[i] = id;
				candidateValues[i] = dir;
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the value of the first filled slot from candidateStart and sets targetType to that
	 * slot's id as a side effect; both become -1 when none is left.
	 */
	private static short nextCandidate() {
		for(byte idx = candidateStart; idx < 4; idx++) {
			if(candidateValues[idx] > -1) {
				targetType = candidateCols[idx];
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
			candidateCols[k] = -1;
			candidateValues[k] = -1;
			candidateCosts[k] = 99;
		}
	}

	/**
	 * Halves damage by arithmetic shift (7 gives 3). On difficulty 0 nothing is taken, and while
	 * blockFlag is nonzero a group can drop below 1 without dying.
	 */
	private static final void damageUnit(byte idx, int damage) {
		int dmg = damage >> 1;
		if(GameCanvas.difficulty == 0) {
			return;
		}
		groupSizes[idx] -= dmg;
		if(groupSizes[idx] < 1 && blockFlag == 0) {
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
		alertTimer[0] = 0;
		animFrame[0] = 0;
		setState((byte) 3, 148);
	}

	private static void panCamera(int distance, byte direction, int turns, boolean snap) {
		// diagonal moves are scaled by 1/sqrt(2)
		int move = (distance * (isOddDirection(direction) ? (turns * 1000 / 1414) : turns)) >> 5;
		cameraX += panDeltaX[direction] * move;
		cameraY += panDeltaY[direction] * move;
		// Only the lower edge is clamped here; with snap set the position also goes through
		// clampToFreeTile.
		if(cameraX < 0) {
			cameraX = 0;
		}
		if(cameraY < 0) {
			cameraY = 0;
		}
		if(snap) {
			clampToFreeTile(cameraX, cameraY);
		}
	}

	/**
	 * Any result of zero or below kills the unit, so an overkill amount ends the same way as an
	 * exact one.
	 */
	private static void reduceHealth(int unitIndex, int amount) {
		entryAlive[unitIndex] -= amount;
		healthChanged[unitIndex] = true;
		if(entryAlive[unitIndex] <= 0) {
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
		entryAlive[unitIndex] = -1;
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
		if(unitIndex == groupLeaderIndex[0]) {
			recoverTimer = 500;
		}
		for(byte group = 0; group < 3; group++) {
			if(unitIndex == groupLeaderIndex[group]) {
				groupLeaderIndex[group] = -1;
				attackDelay[group] = 0;
				// A freed secondary group goes after the primary group's target only if the
				// primary still has one.
				if(group != 0 && groupLeaderIndex[0] != -1) {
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
			byte count = 0;
			byte alive = 0;
			for(int k = 0; k < unitCount; k++) {
				if(teams[k] == teams[idx]) {
					count++;
					if(entryAlive[k] > 0 && unitState[k] != 2 && unitState[k] != 3) {
						alive++;
					}
				}
			}
			// the whole team may flee once it is nearly wiped out
			if(alive == 1 || ((alive * 100) / count < 34)) {
				// One roll against retreatChances[trigger] decides for the whole team; every
				// living teammate not in state 3 and of a type that can retreat is set to state 2
				// and released.
				if(randomRange(0, 99) < retreatChances[trigger]) {
					for(int m = 0; m < unitCount; m++) {
						if(unitType[m] == 6 || unitType[m] == 4 || unitType[m] == 3) {
							continue;
						}
						if(teams[m] == teams[idx] && entryAlive[m] > 0 && unitState[m] != 3) {
							unitState[m] = 2;
							releaseUnit(m);
							if(groupLeaderIndex[0] == m) {
								groupLeaderIndex[0] = -1;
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
			if(groupLeaderIndex[0] == idx) {
				groupLeaderIndex[0] = -1;
			}
		}
	}

	/**
	 * Each fighting unit in an open cell measures the path to the cell next to (baseX, baseY) on
	 * its own side; close units react or retreat, farther ones within attackThresholds[action]
	 * turn toward the point or get an order.
	 */
	private static void updateUnitActions(byte baseX, byte baseY, byte action) {
		for(int i = 0; i < unitCount; i++) {
			if(entryAlive[i] >= 1 && unitState[i] != 3 && unitState[i] != 2 && isCellOpen(cellX[i], cellY[i])) {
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
							isRetreating[i] = false;
							isMoving[i] = false;
							unitState[i] = 1;
							unitMode[i] = 4;
							moveTimer[i] = 1000;
							frameIndex[i] = 0;
							// A unit that starts reacting stops being a ready attack target for
							// any group that had it as leader.
							for(byte g = 0; g < 3; g++) {
								if(groupLeaderIndex[g] == i && attackReady[g]) {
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
							plannedMove[i] = getDirection(cellX[i], cellY[i], baseX, baseY);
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
		int validatedC, validatedR;
		switch(direction) {
			case 0: {
				validatedC = (endC - startC);
				validatedR = (endR - startR);
				break;
			}
			case 1: {
				validatedC = (startC - endC);
				validatedR = (endR - startR);
				break;
			}
			case 2: {
				validatedC = (startR - endR);
				validatedR = (startC - endC);
				break;
			}
			case 4: {
				validatedC = (startC - endC);
				validatedR = (startR - endR);
				break;
			}
			case 5: {
				validatedC = (endC - startC);
				validatedR = (startR - endR);
				break;
			}
			case 6: {
				validatedC = (endR - startR);
				validatedR = (endC - startC);
				break;
			}
			case 7: {
				validatedC = (startC - endC);
				validatedR = (endR - startR);
				break;
			}
			default: {
				validatedC = (endC - startC);
				validatedR = (startR - endR);
				break;
			}
		}
		validatedC += offsetC;
		validatedR += 2;
		if(validatedC < 0 || validatedC >= 9 || validatedR < 0 || validatedR >= 9) {
			return -1;
		}
		return data[validatedR * 9 + validatedC];
	}

	// Walks a line between the two cells; returns 99 when the way is blocked or too far.
	private static byte computePathCost(byte startC, byte startR, byte endC, byte endR, byte maxStep, boolean limit) {
		// The start cell is never tested, but every cell stepped onto up to and including the end
		// cell is. With limit set the distance cap is skipped and only blocking buildings count.
		byte dist0 = ((byte) Math.abs(startC - endC));
		byte dist1 = ((byte) Math.abs(startR - endR));
		if(!limit && (dist0 > maxStep || dist1 > maxStep)) {
			return 99;
		}
		int sign0, sign1, j, k, l;
		if((l = endR - startR) < 0) {
			l = -l;
			sign0 = -1;
		} else {
			sign0 = 1;
		}
		if((j = endC - startC) < 0) {
			j = -j;
			sign1 = -1;
		} else {
			sign1 = 1;
		}
		// Both deltas are doubled so the Bresenham error term stays in integers; a tie between the
		// axes goes to the row-major branch.
		if((k = (l << 1)) < (j = (j << 1))) {
			int error = k - (j >> 1);
			while(startC != endC) {
				if(error >= 0) {
					startR += sign0;
					error -= j;
				}
				startC += sign1;
				error += k;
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
			return (byte)(dist0 + (dist1 * 40 / 100));
		} else {
			int error = j - (k >> 1);
			while(startR != endR) {
				if(error >= 0) {
					startC += sign1;
					error -= k;
				}
				startR += sign0;
				error += j;
				if(limit) {
					if(isBlockedCell(startC, startR)) {
						return 99;
					}
					continue;
				}
				if(getTileKind(startC, startR) == 1 || getTileCost(startC, startR) == 7 || getTileKind(startC, startR) == 6) {
					return 99;
				}
			}
			return (byte)(dist1 + (dist0 * 40 / 100));
		}
	}

	/**
	 * Only slots of kind 28 with flag bit 2 set block, over their rectangle with both edges
	 * included; the slot index is read as unsigned.
	 */
	private static boolean isBlockedCell(byte tx, byte ty) {
		for(int n = 0; n < actorCount; n++) {
			int slot = actorIndices[n] & 255;
			byte flags = buildingSlots[slot][4];
			byte kind;
			if((kind = buildingSlots[slot][6]) == 28 && (flags & 2) != 0) {
				byte x0 = buildingSlots[slot][0];
				byte z0 = buildingSlots[slot][1];
				byte x1 = buildingSlots[slot][2];
				byte z1 = buildingSlots[slot][3];
				if(tx >= x0 && ty >= z0 && tx <= x1 && ty <= z1) {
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
	private static void drawUnit(int i) {
		int px = toScreenCoord(pixelX[i], false);
		int py = toScreenCoord(pixelY[i], true);
		if(groupFlee[i] != 0) {
			if(groupFlee[i] == 2) {
				py = toScreenCoord(unitTileY[i] * 14 + 7, true);
			} else if(groupFlee[i] == 1) {
				px = toScreenCoord(unitTileX[i] * 14 + 7, false);
			}
			drawHealthBar(px, py - 25, 14, 7, 10 + heightOffset[i], groupSizes[i]);
			return;
		}
		if(groupSizes[i] <= 0) {
			Display.drawFrame(px, py, 17);
		} else {
			drawHealthBar(px, py - 25, 14, 7, 10 + heightOffset[i], groupSizes[i]);
		}
		// only even directions have sprites; odd ones turn to the next even one
		byte dir = facing[i];
		if((dir % 2) != 0) {
			dir = ((byte)(facing[i] + 1));
			if(dir > 7) {
				dir = 0;
			}
		}
		if(groupSizes[i] > 0) {
			// Walk frames advance every 150 ticks over four frames: 450 ticks gives frame 3, 700
			// wraps to 0; inactive groups hold frame 0.
			int frame = (ageTicks[i] / 150) % 4;
			if(!unitActive[i]) {
				frame = 0;
			}
			canvas.setColor(3355443);
			// In hard mode the facing-up square is filled before the sprite so it lies underneath;
			// for the other directions it is filled over it.
			if(isHardMode && dir == 4) {
				canvas.fillRect(px - 5, py - 14 - 5, 10, 10);
			}
			drawSprite(px, py, spriteFrames[dir][frame], GameCanvas.uiImage);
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
			drawSprite(px, py, overlayFrame, GameCanvas.uiImage);
			if(isHardMode && dir != 4) {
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
		drawSprite(px, py, spriteFrames[dir][0], GameCanvas.uiImage);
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
		drawSprite(px, py, deadOverlayFrame, GameCanvas.uiImage);
	}

	private static void drawTargetMarkers() {
		// Nothing is drawn with no target at all or while groupFlags[2] is 1. targetType, set by
		// nextCandidate, picks the source: 0 and 1 use group 0's leader, 3 a building slot, others
		// a cell index.
		if((groupLeaderIndex[0] == -1 && targetCell == -1 && targetBuilding == -1) || groupFlags[2] == 1) {
			return;
		}
		short target;
		if(targetType == 0 || targetType == 1) {
			target = groupLeaderIndex[0];
			if(groupLeaderIndex[0] == -1 || entryAlive[groupLeaderIndex[0]] < 1) {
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
				cx = toScreenCoord(spawnX[target], false);
				cy = toScreenCoord(spawnY[target] - 5 + 4, true);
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
				markerX = toScreenCoord((buildingSlots[target][0] & 255) * 14 + 7, false);
				markerY = toScreenCoord((buildingSlots[target][1] & 255) * 14 + 7, true);
			}
			// falls through
			case 1: {
				if(targetType == 1) {
					markerX = toScreenCoord(spawnX[target], false);
					markerY = toScreenCoord(spawnY[target], true);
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

	private static void drawTurnInfo() {
		// The counter sits near the top in landscape and near the bottom otherwise; the icon's x
		// subtracts the text width, so it moves left as the number grows wider.
		int y = isLandscape ? 10 : 118;
		Display.setTextMode(-1, 0);
		String text = String.valueOf(turnCount);
		Display.drawText(text, 0, 1, 126, y + (isLandscape ? 6 : -6), 40);
		Display.drawFrame(128 - Display.textWidth(Display.currentFont(), text, 0, 1) - 10, y, 32);
	}

}
