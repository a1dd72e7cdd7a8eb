/*
 * Holds the turn-based game state as static fields and runs three systems from it: a camera pan
 * toward a target tile, a projectile that is aimed, then charged, then flown with bounces, and an
 * action menu. State moves through `phase`, `encounterMode` and the shot state in `moveSpeed`. The
 * step methods advance these by elapsed ticks, and the draw methods read the same fields to paint
 * the screen. The menu is filled by `buildMenuActions`, driven by `handleMenuInput` and painted by
 * `drawMenu`. The chosen action sets `phase` back to 1 or starts a shot. `scoreRound` turns the
 * counters in `rowBuffer` into points and credits.
 */
import javax.microedition.lcdui.Graphics;

public final class GameState {
    public static int phase;
    private static short[][] gridData = (short[][]) null;
    private static int[] viewBounds = new int[4];
    /**
     * Angle in degrees for each of the eight direction indices, in the same order as
     * `dirX`/`dirY`. For example, index 6 is (1,0) in those tables and maps to 0 degrees, and
     * index 0 is (0,1) and maps to 90 degrees.
     */
    private static final short[] DIRECTION_ANGLES = { 90, 135, 180, 225, 270, 315, 0, 45 };
    public static byte[] dirX = {
        0, -1, -1, -1, 0, 1, 1, 1
    };
    public static byte[] dirY = {
        1, 1, 0, -1, -1, -1, 0, 1
    };
    /**
     * Per-round counters that `scoreRound` weights into points. Slots 0 to 5, 10 and 12 are read
     * there.
     */
    public static byte[] rowBuffer = new byte[14];
    private static byte countType20;
    private static byte countType12Flagged;
    private static byte countType20Flagged;
    private static byte countType21Flagged;
    private static byte countOtherFlagged;
    private static Graphics canvas;
    public static byte blockFlag;
    public static boolean autoPlay;
    private static int selectedIndex = -1;
    private static byte cooldown2;
    /**
     * The three-slot arrays below are per-unit data indexed 0 to 2. `placeTarget` positions slot 2
     * relative to slot 0.
     */
    private static int[] posX = new int[3];
    private static int[] posY = new int[3];
    private static int[] pixelX = new int[3];
    private static int[] pixelY = new int[3];
    private static byte[] unitTileX = new byte[3];
    private static byte[] unitTileY = new byte[3];
    private static boolean[] unitActive = new boolean[3];
    private static byte[] facing = new byte[3];
    private static byte[] groupFlags = new byte[3];
    private static boolean[] alive = new boolean[3];
    private static byte[] deathTimer = new byte[3];
    private static byte[] groupFlee = new byte[3];
    private static byte[] groupCounts = new byte[3];
    private static byte[] groupLastX = new byte[3];
    private static byte[] groupLastY = new byte[3];
    private static boolean[] attackReady = new boolean[3];
    private static short[] groupLeaderIndex = new short[3];
    private static boolean fireRequested;
    private static boolean turnEnded;
    private static byte[][] altPathTileX;
    private static boolean isHardMode = false;
    private static int[] groupSizes = new int[3];
    private static byte abilityMode;
    private static final byte[] panDeltaX;
    private static final byte[] panDeltaY;
    private static byte[] cellX;
    private static byte[] cellY;
    private static byte[] unitState;
    public static short delayTicks;
    private static long cachedResult;
    public static int activeCommand;
    public static int activeArg;
    public static byte encounterMode;
    /**
     * Camera position in 8.8 fixed point, meaning pixels shifted left by 8. It is compared against
     * the whole-pixel target through `>> 8`.
     */
    private static int shotX;
    private static int shotY;
    private static int shotTargetX;
    private static int shotTargetY;
    private static byte[] actorIndices;
    private static byte[][] buildingSlots;
    private static final short[] pieceSpriteId;
    private static int aimX;
    private static int aimY;
    private static int returnTimer;
    /**
     * Holds the shot state, not a speed. 0 is idle, 1 aiming, 2 charging power, 3 in flight, 4 and
     * 5 a timed screen flash. `buildMenuActions` only offers the shot actions while this is 0.
     */
    private static int moveSpeed;
    /**
     * Shot ground position in 8.8 fixed point pixels. One tile is 14 pixels, so the tile is
     * `(pendingX >> 8) / 14`.
     */
    private static int pendingX;
    private static int pendingY;
    private static int shotVelX;
    private static int shotVelY;
    private static int shotSpeed;
    private static boolean shotReversing;
    private static int shotAngle;
    private static int shotTimer;
    /**
     * Shot height above ground in 8.8 fixed point. The menu launches at 3584, which is 14 pixels.
     */
    private static int shotHeight;
    private static int shotVelocityZ;
    private static int shotBounces;
    /**
     * Action id for each menu slot, with -1 meaning disabled. Slot 0 always holds action 0, and
     * `clearMenuActions` resets slots 1 and up to -1.
     */
    private static byte[] menuActions;
    private static byte selectedAction;
    private static int forcedEntry;
    /**
     * When set, the menu acts on the piece `buildingSlots[forcedEntry]` instead of on the units.
     */
    private static boolean forcedFlag;
    private static boolean menuLocked;
    private static final short[][] menuPositions;
    private static final int[] pieceFlags;
    public static byte score;
    public static byte[] bestTiers;
    public static short[] bestScores;

    private static final void stepMovement(int ticks) {
        switch (encounterMode) {
            case 1:
            case 4:
                // -1 means no movement on that axis. Direction indices 6 and 2 are used for X and
                // 0 and 4 for Y, as lookups into `panDeltaX`/`panDeltaY`.
                int moveDirX = -1;
                int moveDirY = -1;
                // Reduces to `ticks * 10`, so a 3-tick frame moves 30 fixed-point units times the
                // pan delta.
                int step = ticks * 10 * 4 >> 2;
                if (shotX >> 8 < shotTargetX) moveDirX = 6;
                else if (shotX >> 8 > shotTargetX) moveDirX = 2;
                if (shotY >> 8 < shotTargetY) moveDirY = 0;
                if (shotY >> 8 > shotTargetY) moveDirY = 4;
                if (moveDirX > -1) {
                    shotX += panDeltaX[moveDirX] * step;
                    // Clamps to the target when a step overshoots it, so the equality test below
                    // can end the pan instead of oscillating around it.
                    if (moveDirX == 6 && shotX >> 8 > shotTargetX) shotX = shotTargetX << 8;
                    else if (moveDirX == 2 && shotX >> 8 < shotTargetX) shotX = shotTargetX << 8;
                }
                if (moveDirY > -1) {
                    shotY += panDeltaY[moveDirY] * step;
                    if (moveDirY == 4 && shotY >> 8 < shotTargetY) shotY = shotTargetY << 8;
                    else if (moveDirY == 0 && shotY >> 8 > shotTargetY) shotY = shotTargetY << 8;
                }
                // When the viewport moved, the newly exposed edges are refilled from the current
                // `viewBounds`.
                if (updateViewport()) fillEdges(viewBounds[2], viewBounds[3], viewBounds[0], viewBounds[1]);
                // On arrival, mode 1 moves on to mode 2 (show the pending text). Mode 4 ends the
                // encounter and returns to `phase` 1.
                if (shotX >> 8 == shotTargetX && shotY >> 8 == shotTargetY) {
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
                GameCanvas.addPending(Display.getText(activeCommand), activeArg);
                break;
        }
    }

    private static final void drawPiece(int slot) {
        int index = actorIndices[slot] & 0xFF;
        byte flags = buildingSlots[index][4];
        byte kind = buildingSlots[index][6];
        // Only pieces with flag bit 2 set are drawn, except kind 12. Kind 12 is then checked again
        // further down.
        if ((flags & 2) == 0 && kind != 12) return;
        byte[] slotData = buildingSlots[index];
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
            if ((flags & 2) == 0 || (flags & 0x10) != 0) return;
            Display.drawSprite(screenX, screenY, 18);
            return;
        }
        if (sprite == 17) {
            // Sprite 17 is drawn 25 pixels lower than the tile centre.
            Display.drawSprite(screenX, screenY + 25, sprite);
            return;
        }
        Display.drawSprite(screenX, screenY, sprite);
    }

    private static final void placeTarget() {
        short leader = groupLeaderIndex[0];
        // Unit 2 turns to face the cell of group 0's leader.
        facing[2] = getDirection(unitTileX[2], unitTileY[2], cellX[leader], cellY[leader]);
        byte tx, ty;
        byte attempts = 0;
        // Try a few random spots in front of the first unit before falling back to its own tile
        while (!unitActive[2]) {
            // A random offset of -1 to 1 on each axis, plus one pan step in unit 0's facing
            // direction.
            tx = (byte)(unitTileX[0] + randomRange(-1, 1) + panDeltaX[facing[0]]);
            ty = (byte)(unitTileY[0] + randomRange(-1, 1) + panDeltaY[facing[0]]);
            moveUnitTo((byte)2, tx, ty, false);
            // The loop exits early only when `moveUnitTo` sets `unitActive[2]`. Otherwise it stops
            // after seven attempts.
            if (++attempts > 6) break;
        }
        // Falls back to unit 0's own tile when every random spot failed.
        if (!unitActive[2]) moveUnitTo((byte)2, unitTileX[0], unitTileY[0], false);
        groupFlags[2] = (byte)1;
        groupLeaderIndex[2] = leader;
    }

    private static final void drawSmoke() {
        if (returnTimer > 0) {
            // Counts down by frame time and draws only while time remains, so setting
            // `returnTimer` starts the effect.
            returnTimer -= Display.frameDelta;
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
                int dx = randomRange(-5, 5) + randomRange(3, 14) * panDeltaX[facing[2]];
                int dy = randomRange(-5, 5) + randomRange(3, 14) * panDeltaY[facing[2]];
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
        // Each launch uses one charge. The menu offers the shot only while `cooldown2 > 0`.
        cooldown2--;
        pendingX = startX;
        pendingY = startY;
        shotSpeed = speed;
        shotTimer = timer;
        shotReversing = false;
        // `mode` becomes the shot state. The menu passes 1, which starts in aiming.
        moveSpeed = mode;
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
        switch (moveSpeed) {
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
                    moveSpeed = 2;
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
                    moveSpeed = 3;
                    break;
                }
                break;
            case 3:
                shotTimer += ticks;
                if (shotTimer >= 3000) {
                    moveSpeed = 4;
                    shotTimer = 0;
                    // After 3000 ticks of flight the shot resolves at its current tile. `pendingX
                    // / 14 >> 8` equals the tile, because 14 divides the shifted value exactly as
                    // pixels do.
                    updateUnitActions((byte)(pendingX / 14 >> 8), (byte)(pendingY / 14 >> 8), (byte)0);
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
                    int nextX = pendingX + (shotVelX * move >> 18);
                    int nextY = pendingY + (shotVelY * move >> 18);
                    int curTileX = (pendingX >> 8) / 14;
                    int curTileY = (pendingY >> 8) / 14;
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
                        nextTileX = ((nextX = pendingX) >> 8) / 14;
                    }
                    if (getTileKind((byte)curTileX, (byte)nextTileY) == 1 || getTileCost((byte)curTileX, (byte)nextTileY) == 7 || getTileKind((byte)curTileX, (byte)nextTileY) == 6 || (getTileKind((byte)nextTileX, (byte)curTileY) == 5 && shotHeight < 1792)) {
                        shotSpeed >>= 1;
                        shotBounces += ticks << 1;
                        shotVelY = -shotVelY;
                        nextY = pendingY;
                    }
                    pendingX = nextX;
                    pendingY = nextY;
                }
                break;
            case 4:
                shotTimer += ticks;
                // State 4 lasts 90 ticks and state 5 lasts 400 ticks. Both are painted as a
                // full-screen flash by `drawShot`, after which the shot returns to idle.
                if (shotTimer >= 90) {
                    moveSpeed = 5;
                    shotTimer = 0;
                    break;
                }
                break;
            case 5:
                shotTimer += ticks;
                if (shotTimer >= 400) {
                    moveSpeed = 0;
                    break;
                }
                break;
        }
    }

    private static final void drawShot() {
        int px, py;
        switch (moveSpeed) {
            case 1:
                px = pendingX >> 8;
                py = pendingY >> 8;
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
                px = pendingX >> 8;
                py = pendingY >> 8;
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
                px = pendingX >> 8;
                py = pendingY >> 8;
                canvas.setColor(2236962);
                // A 3×3 square marks the ground position, and sprite 16 is drawn raised by
                // `shotHeight` to show altitude.
                canvas.fillRect(toScreenCoord(px, false) - 1, toScreenCoord(py, true) - 1, 3, 3);
                Display.drawSprite(toScreenCoord(px, false) - 1, toScreenCoord(pendingY - shotHeight >> 8, true) - 1, 16);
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
            boolean diagonal = Math.abs(buildingSlots[forcedEntry][0] - buildingSlots[forcedEntry][2]) == Math.abs(buildingSlots[forcedEntry][1] - buildingSlots[forcedEntry][3]);
            menuActions[1] = (byte)1;
            menuActions[2] = (byte)2;
            // Action 3 on a piece needs a charge and an idle shot. It also needs either
            // `groupFlee[0]` set or the piece not diagonal.
            if (cooldown2 > 0 && moveSpeed == 0 && ((groupFlee[0] == 0 && !diagonal) || groupFlee[0] != 0)) menuActions[3] = (byte)3;
            menuActions[4] = (byte)-1;
        } else if (!menuLocked) {
            menuActions[4] = (byte)-1;
            // Slot 1 is disabled while group 0 is fleeing.
            if (groupFlee[0] != 0) menuActions[1] = (byte)-1;
            else menuActions[1] = (byte)1;
            if (cooldown2 > 0 && moveSpeed == 0 && groupFlee[0] == 0) menuActions[2] = (byte)2;
            // Slot 3 needs group 0 to have a leader whose state is 0, `abilityMode` 0, and a
            // nonzero `groupSizes[2]`.
            if (groupLeaderIndex[0] != -1 && abilityMode == 0 && unitState[groupLeaderIndex[0]] == 0 && groupSizes[2] > 0) menuActions[3] = (byte)3;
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
                if (forcedFlag) buildingSlots[forcedEntry][4] |= 2;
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
                    isHardMode = !isHardMode;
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
        if (getFormationType() != -1) {
            switch (getFormationType()) {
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
        buildingSlots[forcedEntry][4] |= 2;
        // Clears bits 0x1, 0x4 and 0x8 of the piece kind and ORs in the tool's flags. For example,
        // kind 13 masked with `~0xD` becomes 0 before the OR.
        buildingSlots[forcedEntry][6] = (byte)(buildingSlots[forcedEntry][6] & ~0xD | pieceFlags[tool]);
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
        Display.drawSprite(menuPositions[0][0], menuPositions[0][1], 3);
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
                        Display.drawSprite(menuPositions[item][0], menuPositions[item][1], 5);
                        break;
                    case 2:
                        Display.drawSprite(menuPositions[item][0], menuPositions[item][1], 2);
                        break;
                    case 3:
                        Display.drawSprite(menuPositions[item][0], menuPositions[item][1], 4);
                        break;
                }
            } else {
                switch (item) {
                    default:
                        break;
                    case 1:
                        Display.drawSprite(menuPositions[item][0], menuPositions[item][1], 7);
                        break;
                    case 2:
                        Display.drawSprite(menuPositions[item][0], menuPositions[item][1], 4);
                        break;
                    case 3:
                        Display.drawSprite(menuPositions[item][0], menuPositions[item][1], 8);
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
        short points;
        // Weighted sum of the round counters. Slot 0 counts 50 each, slots 3 and 12 count 5, slots
        // 1, 2 and 5 count 1, slot 4 counts -10 and slot 10 counts -5. Credits are awarded only
        // above 59.
        if ((points = (short)(rowBuffer[0] * 50 + rowBuffer[1] * 1 + rowBuffer[2] * 1 + rowBuffer[3] * 5 + rowBuffer[12] * 5 + rowBuffer[5] * 1 + rowBuffer[4] * -10 + rowBuffer[10] * -5)) > 59) {
            // 60 and 61 to 70 both give tier 1, then one more tier per 10 points. For example, 95
            // gives 1 + 34/10 = 4, capped at 5.
            GameCanvas.credits = (byte)((points == 60) ? 1 : (1 + (points - 61) / 10));
            if (GameCanvas.credits > 5) GameCanvas.credits = (byte)5;
            byte storedTier;
            if ((storedTier = bestTiers[GameCanvas.selectedLevel]) < GameCanvas.credits) {
                bestTiers[GameCanvas.selectedLevel] = GameCanvas.credits;
                // Only the improvement over the stored best tier is paid out. A stored 2 and a new
                // 4 store 4 and pay 2 credits.
                GameCanvas.credits -= storedTier;
            } else GameCanvas.credits = (byte)0;
        } else GameCanvas.credits = (byte)0;
        score += GameCanvas.credits;
        short storedScore;
        // The best points are recorded only outside `autoPlay`. This array is indexed by
        // `selectedLevel - 1`, unlike `bestTiers`.
        if (!autoPlay && (storedScore = bestScores[GameCanvas.selectedLevel - 1]) < points) bestScores[GameCanvas.selectedLevel - 1] = points;
        GameCanvas.score = points;
        Display.showScreen(7);
    }

    private static void showResultMessage() {
        // Picks text 187 when option 1 masked with 0xD equals 8, and text 186 otherwise. The
        // result is inserted into message 119 and queued with argument -1.
        GameCanvas.addPending(Display.formatText(119, new String[] { Display.getText(((Display.getOption(1) & 0xD) == 8) ? 187 : 186) }), -1);
    }
}
