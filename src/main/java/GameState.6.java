/*
 * Holds the game's shared static state for a tile map of 14-pixel cells shown through a 128x128
 * view, and the routines that draw it, find paths on it and run a small stack of building entries.
 * buildActions refills a draw queue through addAction, which drops off-screen or blocked items;
 * sortQueue can order that queue by y, and runActions dispatches each entry to its draw routine.
 * findPath runs A* over the grid, leaving the end node in delayTicks and parent links in cameFrom,
 * which countPathNodes and storePath then walk back to fill a unit's tile arrays. Positions in
 * posX, unitPixelX and pendingX are fixed point with 8 fractional bits, shifted right by 8 before
 * use as pixels.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

	public static int phase;

	/**
	 * Grid size in cells; a cell index is y * mapWidth + x throughout the pathfinding arrays.
	 */
	private static byte mapWidth;

	private static byte mapHeight;

	/**
	 * Indexed [y][x]; each byte, masked to 0..255, indexes tileProps.
	 */
	public static byte[][] terrainGrid = (byte[][]) null;

	private static short[][] tileFlags = (short[][]) null;

	/**
	 * Elements 0 and 1 are the pixel position shown at the centre of the 128x128 view (see
	 * toScreenCoord).
	 */
	private static int[] viewBounds = new int[4];

	/**
	 * Vertical step for each direction code returned by getFormationType, e.g. code 4 gives -1 and
	 * code 0 gives +1.
	 */
	public static byte[] dirY = {
		1, 1, 0, -1,
		-1, -1, 0, 1
	};

	private static byte countType12;

	private static byte countType20;

	private static byte countType21;

	private static byte countType12Flagged;

	private static byte countOtherFlagged;

	private static Graphics canvas;

	private static short[] nodeScores;

	private static byte[] tileProps;

	private static final byte ACTION_UNIT = 0;

	private static final byte ACTION_PATH = 1;

	private static final byte ACTION_BUILDING = 2;

	private static final byte ACTION_SHOT = 4;

	public static int stateArg;

	public static final short[] emptyShorts = null;

	/**
	 * Fixed-point positions (8 fractional bits) of the three units; buildActions shifts them right
	 * by 8.
	 */
	private static int[] posX = new int[3];

	private static int[] posY = new int[3];

	private static int[] pixelX = new int[3];

	private static int[] pixelY = new int[3];

	private static byte[] unitTileX = new byte[3];

	private static byte[] unitTileY = new byte[3];

	private static boolean[] unitActive = new boolean[3];

	private static byte[] moveState = new byte[3];

	private static boolean[] alive = new boolean[3];

	private static boolean[] attackReady = new boolean[3];

	private static short[] groupLeaderIndex = new short[3];

	private static byte[] moveIndex;

	private static byte[][] altPathTileX;

	private static byte[][] altPathTileY;

	private static byte[] pathLength;

	public static byte[] unitFacing = new byte[3];

	private static final byte State_13 = 13;

	private static final int UnitFlag_1 = 1;

	private static final int UnitFlag_2 = 2;

	private static final int UnitFlag_3 = 4;

	private static int[] unitType;

	private static int[] unitPixelX;

	private static int[] unitPixelY;

	private static byte[] cellX;

	private static byte[] cellY;

	private static int[] entryAlive;

	private static byte[] pathProgress;

	private static byte[][] pathTileX;

	private static byte[][] pathTileY;

	private static byte[] pathLengthOf;

	private static int unitCount;

	/**
	 * Draw queue of at most 32 entries: kind, y sort key and unit index per slot, with queueOrder
	 * holding the slot order to draw.
	 */
	private static byte[] queueKind;

	private static int[] queueKeys;

	private static byte[] queueUnit;

	private static byte[] queueOrder;

	private static int queueSize;

	/**
	 * A* arrays indexed by cell: gCost is path cost so far, hCost the Manhattan distance to goal,
	 * nodeState 0 unseen, 2 open, 1 closed.
	 */
	public static short[] gCost;

	public static byte[] hCost;

	public static short[] cameFrom;

	public static short[] openHeap;

	public static byte[] nodeState;

	/**
	 * Cell index where the last findPath ended: the goal on success, otherwise the start; path
	 * walks begin here.
	 */
	public static short delayTicks;

	public static int closedCount;

	public static int openCount;

	/**
	 * Countdown set to 600 by resetCursor; drawCursor derives its animation frame from it.
	 */
	private static int turnTimer;

	private static int cursorX;

	private static int cursorY;

	/**
	 * 48-bit generator state advanced by nextRandom.
	 */
	private static long cachedResult;

	private static byte[] actorIndices;

	private static int actorCount;

	public static boolean commandsEnabled;

	/**
	 * Rows indexed by a kind byte; columns used here are 0-1 cell position, 2-3 anchor cell, 4
	 * flag bits, 5 frame limit, 6 type.
	 */
	private static byte[][] buildingSlots;

	private static int frameDepth;

	/**
	 * Stack of entry kinds with a frame counter and position per level; frameDepth is the count in
	 * use.
	 */
	private static byte[] stackItems;

	private static byte[] frameCounters;

	private static short[] framePositions;

	/**
	 * Kind waiting to be pushed after the current updateStack step, or -1 for none.
	 */
	private static int facingIndex;

	private static int moveSpeed;

	private static int pendingX;

	private static int pendingY;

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
		if (kind == 2 && buildingSlots[actorIndices[unit] & 0xff][6] == 9) {
			x += 14;

			y += 14;

		}

		// A building is skipped when the cell just below its position is special.
		if (kind == 2 && isSpecialCell((byte) (x / 14), (byte) (y / 14 + 1))) {
			return;
		}

		// Screen test with a 14-pixel margin; a type 28 building still gets drawn when its anchor
		// cell centre (cell * 14 + 7) is on screen.
		if (!isWithinBounds(toScreenCoord(x, false), toScreenCoord(y, true), 14)) {
			boolean blocked = true;

			if (kind == 2 && buildingSlots[actorIndices[unit] & 0xff][6] == 28 && isWithinBounds(
					toScreenCoord((byte) (buildingSlots[actorIndices[unit] & 0xff][2] & 0xff) * 14 + 7, false),
					toScreenCoord((byte) (buildingSlots[actorIndices[unit] & 0xff][3] & 0xff) * 14 + 7, true), 14)) {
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
		if (phase != 7 && kind == 1 && !isCellOpen((byte) (x / 14), (byte) (y / 14 - 1))) {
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

			byte kind;

			switch (kind = queueKind[index]) {
				case ACTION_UNIT:
					drawUnit(unit);

					break;
				case ACTION_PATH:
					drawUnit2(unit);

					break;
				case ACTION_BUILDING:
					drawPiece(unit);

					byte slot = resultCount;

					resultCount++;

					results[slot] = unit;

					break;
				case ACTION_SHOT:
					// Shots are drawn only outside phases 3-5 and when moveSpeed is none of 0, 1,
					// 2, 4 or 5.
					if (phase != 3 && phase != 4 && phase != 5 && moveSpeed != 0 && moveSpeed != 5 && moveSpeed != 4 &&
							moveSpeed != 1 && moveSpeed != 2) {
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
				i = 0; i < unitCount; i++) {
			// Path entities are queued while alive or when their type is 6.
			if (entryAlive[i] > 0 || unitType[i] == 6) {
				addAction(ACTION_PATH, unitPixelX[i] >> 8, unitPixelY[i] >> 8, (byte) i);

			}

		}

		for (i = 0; i < actorCount; i++) {
			byte[] slots = buildingSlots[actorIndices[i] & 0xff];

			// Building cells are converted to pixels at 14 per cell before queueing.
			addAction(ACTION_BUILDING, (slots[0] & 0xff) * 14, (slots[1] & 0xff) * 14, (byte) i);

		}

		if (moveSpeed != 0) {
			addAction(ACTION_SHOT, pendingX >> 8, pendingY >> 8, (byte) 0);

		}

	}

	// A* search over the tile grid; openHeap is a 1-based binary min-heap on hCost * 10 + gCost.
	private static boolean findPath(byte startX, byte startY, byte goalX, byte goalY) {
		// Example: with mapWidth 10, start (2,3) gets index 32; goal (5,7) gives hCost 3+4 = 7 and
		// priority 70.
		short startIndex = (short) (startY * mapWidth + startX);

		int unusedX = 0;

		int unusedY = 0;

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

		delayTicks = startIndex;

		int unusedCount = 0;

		while (openCount != 0) {
			short head = openHeap[1];

			short headCopy = head;

			short current = head;

			byte curY = (byte) (head / mapWidth);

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

			for (byte dx = -1; dx <= 1; dx++) {
				for (byte dy = -1; dy <= 1; dy++) {
					if (dx != 0 || dy != 0) {
						// dx steps y and dy steps x; all eight neighbours are visited either way.
						byte nx = (byte) (curX + dy);

						byte ny;

						short neighbor = (short) ((ny = (byte) (curY + dx)) * mapWidth + nx);

						// isBlockedTile is checked first so nodeState is only read for in-map
						// cells; diagonal moves also need both orthogonal neighbours free, so
						// paths never cut a blocked corner.
						if (!isBlockedTile(nx, ny) && (dy != dx && dy != -dx ||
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

									delayTicks = neighbor;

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
									short walk = openHeap[insertAt >> 1];

									openHeap[insertAt >> 1] = openHeap[insertAt];

									openHeap[insertAt] = walk;

									insertAt >>= 1;

								}

								openCount++;

							}

						}

					}

				}

			}

		}

		// The open set emptied without reaching the goal; delayTicks still holds the start.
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

		short node = delayTicks;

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
	 * Counts nodes from delayTicks back to the self-parented start, both included.
	 */
	private static int countPathNodes() {
		short node;

		if ((node = delayTicks) <= 0) {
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

			if (pixelX[other] < px - 28 && pixelX[other] > px + 28 && pixelY[other] < py - 28 &&
					pixelY[other] > py + 28) {
				return false;
			}

			if (moveState[other] == 2) {
				int bx = altPathTileX[other][pathLength[other] - 1] * 14;

				int by = altPathTileY[other][pathLength[other] - 1] * 14;

				if (bx < x * 14 - 28 && bx > x * 14 + 28 && by < y * 14 - 28 && by > y * 14 + 28) {
					return false;
				}

			}

			// A unit with a group leader makes the tile unusable when computePathCost from it to
			// the leader's cell returns 99.
			if (groupLeaderIndex[other] != -1) {
				short leader = groupLeaderIndex[other];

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

	private static final byte getFormationType() {
		// Diagonal combinations are tested before single keys, so two held keys give a diagonal
		// code; the result indexes dirY, and -1 means no direction.
		if ((Engine.isKeyDown(1) || Engine.isKeyDown(12)) && (Engine.isKeyDown(3) || Engine.isKeyDown(14)) ||
				Engine.isKeyDown(11)) {
			return 3;
		}

		if ((Engine.isKeyDown(1) || Engine.isKeyDown(12)) && (Engine.isKeyDown(4) || Engine.isKeyDown(16)) ||
				Engine.isKeyDown(13)) {
			return 5;
		}

		if ((Engine.isKeyDown(2) || Engine.isKeyDown(18)) && (Engine.isKeyDown(4) || Engine.isKeyDown(16)) ||
				Engine.isKeyDown(19)) {
			return 7;
		}

		if ((Engine.isKeyDown(2) || Engine.isKeyDown(18)) && (Engine.isKeyDown(3) || Engine.isKeyDown(14)) ||
				Engine.isKeyDown(17)) {
			return 1;
		}

		if (Engine.isKeyDown(1) || Engine.isKeyDown(12)) {
			return 4;
		}

		if (Engine.isKeyDown(2) || Engine.isKeyDown(18)) {
			return 0;
		}

		if (Engine.isKeyDown(3) || Engine.isKeyDown(14)) {
			return 2;
		}

		if (Engine.isKeyDown(4) || Engine.isKeyDown(16)) {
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
		turnTimer = 600;

		cursorX = x;

		cursorY = y;

		if (Engine.isVibrationEnabled()) {
			Engine.vibrate(1000);

		}

	}

	private static void spendTimer(int amount) {
		turnTimer -= amount;

	}

	private static void drawCursor() {
		int cx = toScreenCoord(cursorX >> 8, false);

		int cy = toScreenCoord(cursorY >> 8, true);

		if (!isWithinBounds(cx, cy, 14)) {
			return;
		}

		// Frame cycles 15, 14, 13 as the timer falls by 150 each step, e.g. 600 gives 600/150 % 3
		// = 1 and frame 14.
		Engine.drawFrame(cx, cy, 13 + (2 - turnTimer / 150 % 3));

	}

	private static final void drawSprite(int x, int y, int frame, Image image) {
		// Frame values 0-5 give size, anchor offset, and the sprite's offset within the image.
		int width = Engine.getFrameValue(frame, 0);

		int height = Engine.getFrameValue(frame, 1);

		int offsetX = Engine.getFrameValue(frame, 2);

		int offsetY = Engine.getFrameValue(frame, 3);

		int clipX = Engine.getFrameValue(frame, 4);

		int clipY = Engine.getFrameValue(frame, 5);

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
		cachedResult = cachedResult * 25214903917L + 11L & 0xffffffffffffL;

		return (int) (cachedResult >>> 16);
	}

	private static int randomRange(int min, int max) {
		// Unsigned shift makes the value non-negative, giving a result in [min, max]; when max is
		// one below min the modulus becomes 1 and min is returned.
		return (nextRandom() >>> 1) % (((max - min + 1 == 0 ?
				max + 1 : max) - min) + 1) + min;
	}

	private static void pushItem(int kind) {
		int count = frameDepth;

		// A full stack or a kind already present leaves the stack unchanged.
		if (stackItems.length == count) {
			return;
		}

		for (int j = 0; j < count; j++) {
			if (stackItems[j] == (byte) kind) {
				return;
			}

		}

		stackItems[count] = (byte) kind;

		frameCounters[count] = 0;

		// New entries start at frame 0 and position 6.
		framePositions[count] = 6;

		frameDepth++;

	}

	private static final void updateStack(int step) {
		if (frameDepth == 0 || !commandsEnabled) {
			return;
		}

		short pos = framePositions[frameDepth - 1];

		int kind = stackItems[frameDepth - 1] & 0xff;

		byte frames = frameCounters[frameDepth - 1];

		byte flags;

		// Entries whose frame count has reached the limit in column 5 are popped until a live one
		// or an empty stack remains.
		for (; frames >= buildingSlots[kind][5]; kind = stackItems[frameDepth - 1] & 0xff,
				frames = frameCounters[frameDepth - 1]) {
			// Only an entry that ended exactly at its limit, without flag 1 and not type 13, has
			// flag 2 cleared.
			if (frames == buildingSlots[kind][5] && ((flags =
					buildingSlots[kind][4]) & UnitFlag_1) == 0 && buildingSlots[kind][6] != State_13) {
				buildingSlots[kind][4] &= ~UnitFlag_2;

			}

			frameDepth--;

			if (frameDepth == 0) {
				return;
			}

			pos = framePositions[frameDepth - 1];

		}

		short newPos = (short) runEntry(kind, pos, step);

		// For types other than 12, 20 and 21, a set flag 4 is consumed once and counted as action
		// 13.
		if (buildingSlots[kind][6] != 12 && buildingSlots[kind][6] != 20 && buildingSlots[kind][6] != 21 &&
				(buildingSlots[kind][4] & UnitFlag_3) != 0) {
			buildingSlots[kind][4] &= ~UnitFlag_3;

			countAction((byte) 13);

		}

		// Depth is read again after runEntry and countAction before storing the new position.
		if (frameDepth > 0) {
			framePositions[frameDepth - 1] = newPos;

		}

		// A pending kind is pushed after the step, so it runs from the next call.
		if (facingIndex != -1) {
			pushItem(facingIndex);

			facingIndex = -1;

		}

	}

}
