/**
 * Holds the shared static game state and runs the small bytecode scripts attached to map entries.
 * loadScript copies a level's entry blob into buildingSlots, and indexEntries sorts those entries
 * into marker, zone and actor lists and counts them. runEntry executes one opcode of one entry per
 * call and returns where that entry continues; its opcodes edit terrain and tile flags, move and
 * kill units, post labels through GameCanvas and start encounters by setting phase.
 * selectEntriesAt finds the entries covering a cell and pushes them for execution. All methods
 * share the static fields, so loadScript must run before the others for each level.
 */
public final class GameState {

	/**
	 * Set to 8 by the opcodes that start an encounter (op 0 with ids 163, 164 or 166, and op 27).
	 */
	public static int phase;

	private static byte mapWidth;

	/**
	 * Indexed [y][x]; scripts write tile values into it directly or through findIndex.
	 */
	public static byte[][] terrainGrid = (byte[][]) null;
	/**
	 * Per-cell flags, also indexed [y][x]; op 7 writes -1 and bit 0x200 here when it clears a
	 * cell.
	 */
	private static short[][] tileFlags = (short[][])null;
	/**
	 * Entries 0 and 1 are the view origin; runEntry shifts them left by 8 to seed shotX and shotY.
	 */
	private static int[] viewBounds = new int[4];

	/**
	 * Maps a direction index 0..7 to an angle in degrees, so index 6 gives 0 and index 0 gives 90;
	 * op 19 indexes it with facing[0].
	 */
	private static final short[] DIRECTION_ANGLES =	{ 90, 135, 180, 225, 270, 315, 0, 45 };

	public static byte[] dirY = { 1, 1, 0, -1, -1, -1, 0, 1 };

	public static byte[] rowBuffer = new byte[14];
	/**
	 * Tallies rebuilt by indexEntries for entries of type 12, 20 and 21; each Flagged variant
	 * counts those of its type, or of all other types, that have header bit 0x4 set.
	 */
	private static byte countType12;
	private static byte countType20;
	private static byte countType21;
	private static byte countType12Flagged;
	private static byte countType20Flagged;
	private static byte countType21Flagged;
	private static byte countOtherFlagged;

	private static short[] nodeScores;

	public static byte blockFlag;

	public static final short[] emptyShorts = null;
	private static int selectedIndex = -1;
	private static byte cooldown2;

	/**
	 * Per-slot state for three slots, with slot 0 the one scripts aim from; posX and posY use the
	 * same 8 fraction bits as pendingX, while pixelX and pixelY serve unshifted as shot targets.
	 */
	private static int[] posX = new int[3];
	private static int[] posY = new int[3];
	private static int[] pixelX = new int[3];
	private static int[] pixelY = new int[3];
	private static byte[] unitTileX = new byte[3];
	private static byte[] unitTileY = new byte[3];
	private static boolean[] unitActive = new boolean[3];
	private static byte[] facing = new byte[3];

	private static boolean[] alive = new boolean[3];
	private static byte[] groupFlee = new byte[3];
	/**
	 * Raised by op 8 and capped at 10 plus heightOffset of the same slot; selectEntriesAt compares
	 * against that cap.
	 */
	private static int[] groupSizes = new int[3];
	public static byte[] heightOffset = new byte[3];
	private static final byte[] stepX;
	private static final byte[] stepY;
	private static final byte[][] scriptTable;
	private static byte[] cellX;
	private static byte[] cellY;
	private static byte[] unitState;
	private static byte[] unitMode;

	/**
	 * Per unit, the entry index the unit is tied to, or -1 once that entry is finished or its unit
	 * is freed.
	 */
	private static short[] assignedItems;
	/**
	 * Indexed by unit; a value above zero marks a live unit standing on cellX/cellY.
	 */
	private static int[] entryAlive;

	private static int unitCount;
	public static short delayTicks;
	public static boolean eventsEnabled;
	public static int activeCommand;
	public static int activeArg;
	public static byte encounterMode;

	private static int shotX;
	private static int shotY;
	private static int shotTargetX;
	private static int shotTargetY;

	private static byte[] markerIndices;
	private static byte[] actorIndices;
	private static byte[] zoneIndices;
	private static int actorCount;
	private static byte activeSide;

	/**
	 * One array per script entry, laid out by loadScript: bytes 0..3 are a cell rectangle (min x,
	 * min y, exclusive max x, exclusive max y), byte 4 holds flag bits, byte 5 the branch count,
	 * and the branches follow from byte 6. Byte 6, the first opcode, doubles as the entry's type,
	 * and ops 4 and 25 rewrite operand bytes in place.
	 */
	private static byte[][] buildingSlots;
	private static int entryTotal;
	/**
	 * frameCounters and framePositions are indexed by frameDepth - 1, so runEntry needs a depth of
	 * at least 1; loadScript resets the depth to 0.
	 */
	private static int frameDepth;
	private static byte[] frameCounters;
	private static short[] framePositions;
	/**
	 * Operand byte count per opcode, indexed by the opcode value; loadScript adds one for the
	 * opcode byte itself.
	 */
	private static final byte[] OPCODE_SIZES;

	/**
	 * Raised by 102 per op 10 and held at most 1024.
	 */
	private static int budget;
	private static int facingIndex;
	private static int moveSpeed;
	private static int pendingX;
	private static int pendingY;
	private static int shotTimer;
	private static int forcedEntry;
	private static boolean forcedFlag;
	public static byte difficulty;


	/**
	 * Executes the single opcode at pc in entry's script and returns where to continue. That is
	 * normally the offset after its operands, but it is pc - 1 (the opcode itself) while an op 4
	 * countdown is still running, and 6 after op 1 pushes another entry. timeLimit is the amount
	 * subtracted from op 4's counter on each call.
	 */
	private static final int runEntry(int entry, int pc, int timeLimit) {
		byte[] script = buildingSlots[entry];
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

					shotTargetX = script[pc + 2] & 0xFF;
					shotTargetY = script[pc + 3] & 0xFF;

					if (id != 164) { // without a live unit on the target cell the entry is disabled
						int found = 0;
						for (int i = 0; i + 0 < unitCount; i++) {
							if (entryAlive[i + 0] > 0 && cellX[i + 0] == (byte) shotTargetX &&
									cellY[i + 0] == (byte) shotTargetY) {

								found = 1;
								break;
							}
						}
						if (found == 0) {
							buildingSlots[entry][4] &= ~2;
							break;
						}
					}
					encounterMode = 1;
					// Cells are 14 units wide, as in op 24, so cell 3 becomes 42.
					shotTargetX *= 14;
					shotTargetY *= 14;
					shotX = viewBounds[0] << 8;
					shotY = viewBounds[1] << 8;
					activeCommand = id;
					activeArg = target != 65535 ? target : -1;
					phase = 8;
					break;
				} else if (id == 169) {
					encounterMode = 2;
					GameCanvas.addPending(Display.getLabel(id), target != 65535 ? target : -1);
					break;
				} else if (id == 131) {
					// Keeps bits 0, 2 and 3 of flag set 1; only the value 8 selects label 187, and
					// any other result selects 186 (0x0C, for example, stays 0x0C and gives 186).
					int map = Display.getFlags(1) & 0xD;
					GameCanvas.addPending(Display.formatLabel(id,
									new String[] { Display.getLabel(map == 8 ? 187 : 186) }),
							target != 65535 ? target : -1);
					break;
				} else if (id == 135) {
					GameCanvas.addPending(Display.getLabel(136), target != 65535 ? target : -1);
					break;
				} else if (id == 137) {
					GameCanvas.addPending(Display.getLabel(138), target != 65535 ? target : -1);
					break;
				} else if (id == 139) {
					GameCanvas.addPending(Display.getLabel(140), target != 65535 ? target : -1);
					break;
				}
				if (!Display.getLabel(id).equals("")) {
					GameCanvas.addPending(Display.getLabel(id), target != 65535 ? target : -1);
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
				buildingSlots[id][4] |= 2;
				break;
			}
			case 3: { // 0x03
				int id = script[pc++] & 0xFF;
				buildingSlots[id][4] &= ~2;
				if ((buildingSlots[id][6]) == 23) {
					buildingSlots[id][4] &= ~0x20;
				}
				break;
			}
			case 4: { // 0x04
				// The countdown lives in the script: bytes pc and pc+1 hold the reload value, pc+2
				// and pc+3 the remaining count, both big-endian.
				int id = (script[pc + 2] & 0xFF) << 8 | script[pc + 3] & 0xFF;
				int back = id - timeLimit;
				// Example: remaining 70 with timeLimit 30 stores 40 and returns pc - 1, so the
				// same op runs next call; at 10 the next call gives -20, reloads the count from
				// the first two bytes and moves past all four operands.
				if (back <= 0) {
					script[pc + 2] = script[pc];
					script[pc + 3] = script[pc + 1];
					pc += 4;
				} else {
					script[pc + 2] = (byte) (back >> 8);
					script[pc + 3] = (byte) back;
					// This wait path returns before the frame-counter bump at the end.
					return pc - 1;
				}
				break;
			}
			case 5: { // 0x05
				if (eventsEnabled) {
					buildingSlots[entry][4] &= ~2;
					GameCanvas.addPending(Display.getLabel(159), -1);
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
				byte b0 = script[pc++];
				byte b1 = script[pc++];
				byte b2;
				byte b3;
				b2 = (byte) (script[pc] & 0xff);
				b3 = (byte) (script[pc + 1] & 0xff);
				pc += 2;
				if (b0 == 0) {
					terrainGrid[b3][b2] = b1;
				} else if (b1 == -1) {
					boolean wasOpen = isCellOpen(b2, b3);
					tileFlags[b3][b2] = -1;
					clearCellFlag(b2, b3);
					// A cell that was not open before clearing keeps that fact in bit 0x200.
					if (!wasOpen) {
						tileFlags[b3][b2] = (short) (tileFlags[b3][b2] | 0x200);
					}
				} else if (isCellOpen((byte) b2, (byte) b3)) {
					tileFlags[b3][b2] = (short) b1;
				} else {
					setCell(b2, b3, (short) b1);
				}
				drawTileAt((int) b2, (int) b3);
				break;
			}
			case 8: { // 0x08
				for (byte actiontype = 0; actiontype < 3; actiontype++) {
					// Each group gains 5 + (3 - difficulty); difficulty 1 adds 7, so a group of 6
					// with heightOffset 0 reaches 13 and is capped to 10.
					groupSizes[actiontype] =
							groupSizes[actiontype] + (5 + (3 - difficulty));
					if (groupSizes[actiontype] > 10 + heightOffset[actiontype]) {
						groupSizes[actiontype] = 10 + heightOffset[actiontype];
					}
				}
				break;
			}
			case 9: { // 0x09
				countAction((byte) 1);
				GameCanvas.addPending(Display.getLabel(158), -1);
				break;
			}
			case 10: { // 0x0a
				// Example: 950 becomes 1052 and is clamped to 1024.
				budget += 102;
				if (budget > 1024) {
					budget = 1024;
				}
				break;
			}
			case 11: { // 0x0b
				cooldown2++;
				break;
			}
			case 12: { // 0x0c
				// Bit 16 keeps the entry out of selectEntriesAt, and units assigned to it are
				// released.
				buildingSlots[entry][4] |= 16;
				for (int med = 0; med < unitCount; med++) {
					if (assignedItems[med] == entry) {
						assignedItems[med] = -1;
					}
				}
				// Skips this op's single operand byte.
				pc++;
				// No label is posted on the last level.
				if (GameCanvas.selectedLevel != GameCanvas.levelCount - 1) {
					GameCanvas.addPending(Display.getLabel(104), -1);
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
				buildingSlots[entry][4] |= 16;
				GameCanvas.addPending(Display.getLabel(156), -1);
				break;
			}
			case 18: { // 0x12
				buildingSlots[entry][4] &= ~2;
				GameCanvas.addPending(Display.getLabel(156), -1);
				break;
			}
			case 19: { // 0x13
				// Fires from slot 0's position along the angle of its current facing index.
				launchShot(posX[0], posY[0], 0, DIRECTION_ANGLES[facing[0]], (byte) 1, 0, 14 * 256);
				break;
			}
			case 20: { // 0x14
				countAction((byte) 6);
				buildingSlots[entry][4] &= ~2;
				if (blockFlag == 0) {
					GameCanvas.addPending(Display.getLabel(156), -1);

				}
				break;
			}
			case 21: { // 0x15
				countAction((byte) 8);

				buildingSlots[entry][4] &= ~2;

				if (blockFlag == 0) {
					GameCanvas.addPending(Display.getLabel(156), -1);
				}
				facingIndex = buildingSlots[entry][7] & 0xFF;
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
				buildingSlots[entry][4] |= 32;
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
				pendingX = tx * 14 + 7 << 8;
				pendingY = ty * 14 + 7 << 8;
				shotTimer = 3010;
				moveSpeed = 3;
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
				// happens; under 164 the five operand bytes are skipped.
				if (!eventsEnabled || activeCommand == 164) {
					if (activeCommand == 164) {
						pc += 5;
					}
				} else {
					// Operands are a crate flag, a cell x and y, then two more bytes. With the
					// crate flag set, a roll below 26 on rand_range(1, 100) reads those two bytes
					// as a second cell where type 12 entries are freed; otherwise live units on
					// the first cell are killed.
					boolean crate = (int) script[pc++] == 1;
					int tx = (int) script[pc++] & 0xFF;
					int ty = (int) script[pc++] & 0xFF;
					if (crate) {
						boolean noRescue = !(rand_range(1, 100) < 26);
						if (!noRescue) {
							menuItem = 157;
							int missX = script[pc++] & 0xFF;
							int missY = script[pc++] & 0xFF;
							// Only type 12 actor entries with bit 2 set and bit 16 clear, whose
							// header origin equals that cell, are disabled, counted and released
							// from their units.
							for (int unit = 0; unit < actorCount; unit++) {
								int type = actorIndices[unit] & 0xFF;
								if (buildingSlots[type][6] == 12 && (buildingSlots[type][4] & 2) != 0 &&
										(buildingSlots[type][4] & 16) == 0) {
									byte unx = (byte) (buildingSlots[type][0] & 0xFF);
									byte uny = (byte) (buildingSlots[type][1] & 0xFF);
									if (missX == unx && missY == uny) {
										buildingSlots[type][4] &= ~2;
										countAction((byte) 11);

										for (int slot = 0; slot < unitCount; slot++) {
											if (assignedItems[slot] == type) {
												assignedItems[slot] = -1;
											}
										}
									}
								}
							}

						} else {
							for (int i = 0; i < unitCount; i++) {
								if (entryAlive[i] > 0 && cellX[i] == (byte) tx &&
										cellY[i] == (byte) ty) {
									killUnit(i);
								}
							}
							menuItem = 156;
							pc += 2;
						}
					} else {
						menuItem = 156;
						for (int i = 0; i < unitCount; i++) {
							if (entryAlive[i] > 0 && cellX[i] == (byte) tx &&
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
				shotTargetX = pixelX[0];
				shotTargetY = pixelY[0];
				shotX = viewBounds[0] << 8;
				shotY = viewBounds[1] << 8;
				// The last level drops the label whichever path chose it.
				if (GameCanvas.selectedLevel == GameCanvas.levelCount - 1) {
					menuItem = -1;
				}
				if (menuItem > -1) {
					GameCanvas.addPending(Display.getLabel(menuItem), -1);
				}
				break;
			}
			case 28: { // 0x1c
				// For each slot: 6 damage, then the cursor is reset near the active side's
				// position, jittered by up to 128*14 each way, which is half a cell in op 24's
				// units.
				for (byte itemPtr = 0; itemPtr < 3; itemPtr++) {
					damageUnit(itemPtr, 6);
					int nx =
							posX[activeSide] + rand_range(-128 * 14, 128 * 14);
					int ny =
							posY[activeSide] + rand_range(-128 * 14, 128 * 14);
					resetCursor(nx, ny);
				}

				break;
			}
			case 29: { // 0x1d
				int dx = script[pc++] & 0xFF;
				int dy = script[pc++] & 0xFF;
				int unit = script[pc++] & 0xFF;
				// Dead units and units in state 2 or 3 are not rerouted; unitMode becomes 2 only
				// if storePath accepts the path just found.
				if (entryAlive[unit] > 0 && unitState[unit] != 2 && unitState[unit] != 3) {
					findPath(cellX[unit], cellY[unit], (byte) dx, (byte) dy);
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
				byte unCometX = script[0];
				byte unCometY = script[1];
				byte dCometX = script[2];
				byte dCometY = script[3];
				int tempD = 0;
				int timer = 0;

				// The terrain under slot 0, taken as an unsigned index into nodeScores, supplies
				// the fallback tile for the square case.
				int firstUnitIndex = terrainGrid[unitTileY[0]][unitTileX[0]];
				firstUnitIndex=(byte)firstUnitIndex&0xFF;
				short Dbyte;
				Dbyte = nodeScores[firstUnitIndex];
				short worl = 0;
				byte centerX;
				byte centerY;
				// Example: rectangle (4,4)-(6,6) spans 2 both ways, so the origin cell is edited.
				if (Math.abs(unCometX - dCometX) == Math.abs(unCometY - dCometY)) {
					centerX = (byte) unCometX;
					centerY = (byte) unCometY;
					int mapKind;
					if ((mapKind =
							getTile(centerX, centerY)) == 123) {
						terrainGrid[centerY][centerX] = findIndex(124);
					} else if (groupFlee[0] == 0) {
						if (getTileKind((byte) (centerX + 1), centerY) != 8 &&
								getTileKind((byte) (centerX - 1), centerY) != 8) {
							terrainGrid[centerY][centerX] = findIndex(114);
						} else {
							terrainGrid[centerY][centerX] = findIndex(113);
						}
					} else {
						terrainGrid[centerY][centerX] = findIndex(Dbyte);
					}
				} else if (Math.abs(unCometX - dCometX) > Math.abs(unCometY - dCometY)) {
					centerX = (byte) (unCometX + 1);
					centerY = (byte) unCometY;
					// Copies the tile from the row above, and clears flags only where getCellValue
					// reports something other than -1.
					terrainGrid[centerY][centerX] = terrainGrid[centerY - 1][centerX];
					if (getCellValue(centerX, centerY) != -1) {
						tileFlags[centerY][centerX] = -1;
						clearCellFlag(centerX, centerY);
					}
				} else {
					centerX = (byte) unCometX;
					centerY = (byte) (unCometY + 1);
					// Copies the tile from the right-hand neighbour and gives the origin cell
					// findIndex(120).
					terrainGrid[centerY][centerX] = terrainGrid[centerY][centerX + 1];
					terrainGrid[unCometY][unCometX] = findIndex(120);
				}
				updateCells();
				// Op 32 also moves the cursor to the edited cell, updates unit actions there, and
				// sends slots 1 and 2 toward it when their group is not empty.
				if (op == 32) {
					resetCursor(14 * centerX + 7 << 8, 14 * centerY + 7 << 8);
					updateUnitActions(centerX, centerY, (byte) 1);
					for (byte slot = 0; slot < 3; slot++) {
						if (slot == 0 || groupSizes[slot] < 1) {
							continue;
						}
						facing[slot] =
								getDirection(unitTileX[0], unitTileY[0], centerX,
										centerY);
						// Makes up to three tries four cells along the facing step (stepX/stepY
						// shifted left by 2), with jitter growing to ±p. A path cost of 99 ends
						// the search, and a free cell takes the move.
						for (byte p = 1; p < 4; p++) {
							byte targetX = (byte) (unitTileX[slot] +
									rand_range(-p, p) +
									(byte) (stepX[facing[slot]] << 2));
							byte targetY = (byte) (unitTileY[slot] +
									rand_range(-p, p) +
									(byte) (stepY[facing[slot]] << 2));
							if (computePathCost((byte) targetX,
									(byte) targetY,
									unitTileX[slot],
									unitTileY[slot],
									(byte) 3,
									true) == 99) {
								break;
							}
							if (isFreeCell((byte) targetX,
									(byte) targetY, true)) {
								moveUnitTo(slot, (byte) targetX,
										(byte) targetY, false);
								break;
							}
						}
					}
				}
				drawCentered(viewBounds[0], viewBounds[1]);
				if (op == 33) {
					// Op 33 aims at the cell centre pushed half a cell (7 << 8) along the short
					// axis, away from slot 0. With centerY 5 and slot 0 on row 3, missY goes from
					// 77 << 8 to 84 << 8.
					int missX = centerX * 14 + 7 << 8;
					int missY = centerY * 14 + 7 << 8;
					if (Math.abs(unCometX - dCometX) > Math.abs(unCometY - dCometY)) {
						if (unitTileY[0] < centerY) {
							missY += 7 << 8;
						} else {
							missY -= 7 << 8;
						}
					} else {
						if (unitTileX[0] < centerX) {
							missX += 7 << 8;
						} else {
							missX -= 7 << 8;
						}
					}
					launchShot(missX, missY, rand_range(300, 330),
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
	 * sel becomes activeSide. An entry needs bit 2 set and bits 16 and 8 clear, and a non-zero sel
	 * admits only types 26 and 28 and type 0 entries whose byte 7 is 163, 164 or 166. On levels
	 * above 0, type 8 entries are skipped while all three groups sit at their cap, and type 13
	 * entries also need tile 55, 57, 58, 123 or 125 at the cell.
	 */
	private static final boolean selectEntriesAt(byte sel, int x, int y) {
		activeSide = sel;
		int[] hits = new int[4];
		int hitCount = 0;
		for (int entry = 0; entry < entryTotal; entry++) {
			byte flags = buildingSlots[entry][4];
			byte type = buildingSlots[entry][6];
			int command;
			if ((flags & 2) != 0 && (flags & 16) == 0 && (flags & 8) == 0 &&
					(GameCanvas.selectedLevel <= 0 || type != 8 ||
							groupSizes[0] !=
									10 + heightOffset[0] ||
							groupSizes[1] !=
									10 + heightOffset[1] ||
							groupSizes[2] !=
									10 + heightOffset[2]) &&
					(sel == 0 ||
							type == 26 || type == 28 ||
							type == 0 &&
									((command = buildingSlots[entry][7] & 0xFF) == 163 ||
											command == 164 || command == 166))) {
				byte minX = (byte) buildingSlots[entry][0];
				byte minY = (byte) buildingSlots[entry][1];
				byte maxX = (byte) buildingSlots[entry][2];
				byte maxY = (byte) buildingSlots[entry][3];
				int cell;
				if (x >= minX && y >= minY && x < maxX && y < maxY &&
						(buildingSlots[entry][6] != 13 ||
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
			if (buildingSlots[hits[i]][6] == 13) {
				pushItem(hits[i]);
				pushed = 1;
			}
		}
		if (pushed != 0) {
			return true;
		}
		boolean flag = false;
		for (int i = 0; i < hitCount; i++) {
			if (buildingSlots[hits[i]][6] != 13) {
				pushItem(hits[i]);
				flag = true;
			}
		}
		return flag;
	}

	/**
	 * Reads an unsigned entry count at posIn, copies each entry into its own array, and returns
	 * the position after the last entry as a short for the caller's next read. Null data changes
	 * nothing but frameDepth, and a count of 0 leaves buildingSlots null. Example: a branch count
	 * of 2 with ops taking 3 and 0 operand bytes gives 6 + 4 + 1 = 11 bytes.
	 */
	private static final short loadScript(byte[] data, short posIn) {
		short pos = posIn;
		frameDepth = 0;
		if (data == null) {
			return pos;
		}
		entryTotal = data[pos++] & 0xFF;
		buildingSlots = null;
		if (entryTotal <= 0) {
			return pos;
		}

		buildingSlots = new byte[entryTotal][];
		for (int i = 0; i < entryTotal; i++) {
			// five header bytes, then the branch count, then the branches
			int size = 5;
			// After this read size is 6, the offset of the first branch; each branch adds its
			// opcode byte plus opcodeSize operand bytes.
			byte bc = data[pos + (size++)];
			for (int branch = 0; branch < bc; branch++) {
				size += opcodeSize(data, pos + size) + 1;
			}
			buildingSlots[i] = new byte[size];
			for (int off = 0; off < size; off++) {
				buildingSlots[i][off] = data[pos + off];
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
		byte op = data[pos];
		byte size;
		if ((size = OPCODE_SIZES[op]) >= 0) {
			return size;
		}
		return size;
	}

	/**
	 * Counts entries by type and allocates markerIndices (type 22), zoneIndices (type 23) and
	 * actorIndices at exact size, leaving any empty one null. A second pass fills them with entry
	 * indices and updates the type tallies. Type 0 counts as an actor only when its byte 10 is 1,
	 * and both passes must use identical tests or the fill would overrun the arrays.
	 */
	private static final void indexEntries() {
		int buildingCount = 0;
		int enemyCount = 0;
		int objCount = 0;
		for (int i = 0; i < entryTotal; i++) {
			byte type;
			if ((type = buildingSlots[i][6]) == 22) {
				buildingCount++;
				continue;
			}
			if (type == 23) {
				objCount++;
				continue;
			}
			if (type == 0 && buildingSlots[i][10] == 1 ||
					type == 8 || type == 9 || type == 10 || type == 11 ||
					type == 12 || type == 14 ||
					type == 21 || type == 20 || type == 28 || type == 18) {
				enemyCount++;
			}
		}
		// actorCount bounds runEntry's op 27 loop over actorIndices.
		actorCount = enemyCount;
		markerIndices = null;
		actorIndices = null;
		zoneIndices = null;
		if (buildingCount > 0) {
			markerIndices = new byte[buildingCount];
		}
		if (enemyCount > 0) {
			actorIndices = new byte[enemyCount];
		}
		if (objCount > 0) {
			zoneIndices = new byte[objCount];
		}
		int buildingIndex = 0;
		int enemyIndex = 0;
		int objIndex = 0;
		byte type;
		for (int i = 0; i < entryTotal; i++) {
			if ((type = buildingSlots[i][6]) == 12) {
				countType12++;
				if ((buildingSlots[i][4] & 0x4) != 0) {
					countType12Flagged++;
				}
			} else if (type == 20) {
				countType20++;
				if ((buildingSlots[i][4] & 0x4) != 0) {
					countType20Flagged++;
				}
			} else if (type == 21) {
				countType21++;
				if ((buildingSlots[i][4] & 0x4) != 0) {
					countType21Flagged++;
				}
			} else if ((buildingSlots[i][4] & 0x4) != 0) {
				countOtherFlagged++;
			}
			if (type == 22) {
				// Indices are stored as bytes; op 27 reads them back with & 0xFF.
				markerIndices[buildingIndex++] = (byte) i;
				continue;
			}
			if (type == 23) {
				zoneIndices[objIndex++] = (byte) i;
				continue;
			}

			if (type == 0 && buildingSlots[i][10] == 1 ||
					type == 8 || type == 9 || type == 10 || type == 11 ||
					type == 12 || type == 14 ||
					type == 21 || type == 20 || type == 28 || type == 18) {
				actorIndices[enemyIndex++] = (byte) i;
			}
		}
	}
}
