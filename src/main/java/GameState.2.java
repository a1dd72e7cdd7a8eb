/*
 * Holds one level's shared static state and draws its tile map through an off-screen buffer that
 * is used as a wrap-around cache, where world pixel p lands at buffer pixel p modulo the buffer
 * size. loadLevelData reads per-unit records from level bytes into parallel arrays indexed by unit
 * number. createBuffer must run before any drawing, since it sets the sizes and allocates the
 * image every other drawing method uses. updateViewport moves the camera centre; drawCentered,
 * fillEdges and drawTileAt repaint world rectangles into the buffer through drawTileRect;
 * drawWrapped then copies the buffer to the screen in up to four pieces.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameState {

    public static int counter;

    private static byte mapWidth;
    private static byte mapHeight;
    public static byte[][] tileMap = null;
    private static short[][] layerMap = null;
    /**
     * Slots 0 and 1 hold the current camera centre in world pixels, and slots 2 and 3 hold the
     * centre from before the last updateViewport call.
     */
    private static int[] camera = new int[4];
    /**
     * Paired with dirY: index 0 is +y, 2 is -x, 4 is -y and 6 is +x, and each odd index is the
     * diagonal between its even neighbours.
     */
    public static byte[] dirX = {0, -1, -1, -1, 0, 1, 1, 1};
    public static byte[] dirY = {1, 1, 0, -1, -1, -1, 0, 1};
    public static byte[] slotValues = new byte[14];
    private static byte unitCount;
    private static Graphics screenGraphics;
    private static short[] tileRemap;
    public static byte state;
    public static int stateArg;
    public static boolean stateDone;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int halfBufferWidth;
    private static int halfBufferHeight;
    private static int marginTilesX;
    private static int marginTilesY;
    private static int mapColumns;
    private static int mapRows;
    public static boolean bufferReady = false;
    public static Image bufferImage;
    public static Graphics bufferGraphics;
    private static boolean useTileMap;
    private static int tileSize;
    /**
     * Only index 0 is read here, as the camera's default target in updateViewport.
     */
    private static int[] focusX = new int[3];
    private static int[] focusY = new int[3];
    private static byte[] focusType = new byte[3];
    private final static byte[][] scriptTable;
    private static int[] unitType;
    private static byte[] unitFacing;
    /**
     * Unit positions in fixed point with 8 fraction bits, so a value of 12544 is pixel 49.
     */
    private static int[] posXFixed;
    private static int[] posYFixed;
    private static int[] spawnX;
    private static int[] spawnY;
    private static byte[] cellX;
    private static byte[] cellY;
    /**
     * rangeMinX is -1 when a unit has no range; the other three range arrays are then left at 0.
     */
    private static byte[] rangeMinX;
    private static byte[] rangeMinY;
    private static byte[] rangeMaxX;
    private static byte[] rangeMaxY;
    private static byte[] unitFlags;
    private static byte[] unitDirection;
    private static int[] unitTargetX;
    private static int[] unitTargetY;
    private static byte[] unitState;
    private static byte[] unitAction;
    private static byte[] unitMode;
    /**
     * Holds the index of a building slot, or -1 when none is linked.
     */
    private static short[] assignedItems;
    private static int[] unitCounter;
    private static int[] idleTimer;
    private static boolean[] unitActive;
    private static boolean[] unitMoving;
    private static boolean[] unitSelected;
    private static int[] unitCooldown;
    private static int[] unitTimer;
    private static byte[] unitReserved;
    private static byte[] unitBestCost;
    private static byte[] unitOrder;
    private static byte[][] unitNeighbors;
    private static byte[][] unitNeighborCosts;
    private static byte[] unitGroup;
    private static int entryCount;
    private static long lastTime;
    public static byte cameraMode;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static byte[][] buildingSlots;
    private static int entryTotal;
    public static boolean keepBuffer;
    public static byte difficulty;

    /**
     * Reads a byte count at offset, then for each unit the fields cellX, cellY, type, facing, mode
     * and flags, plus four range bytes when flags bit 1 is set, and returns the offset just past
     * the last record. Every per-unit array is reallocated at the new count, so indices from an
     * earlier level become invalid. buildingSlots and entryTotal must already be loaded, because
     * flag bit 0 searches them. Offsets are held in short, so the records must lie within the
     * first 32767 bytes of data.
     */
    private static short loadLevelData(byte[] data, short offset) {
        short pos = (short) (offset + 1);
        entryCount = data[offset];
        unitCount = (byte) entryCount;
        unitAction = new byte[entryCount];
        unitMode = new byte[entryCount];
        unitTargetX = new int[entryCount];
        unitTargetY = new int[entryCount];
        unitState = new byte[entryCount];
        unitBestCost = new byte[entryCount];
        unitFlags = new byte[entryCount];
        unitTimer = new int[entryCount];
        unitReserved = new byte[entryCount];
        cellX = new byte[entryCount];
        cellY = new byte[entryCount];
        spawnX = new int[entryCount];
        spawnY = new int[entryCount];
        unitType = new int[entryCount];
        unitFacing = new byte[entryCount];
        posXFixed = new int[entryCount];
        posYFixed = new int[entryCount];
        rangeMinX = new byte[entryCount];
        rangeMinY = new byte[entryCount];
        rangeMaxX = new byte[entryCount];
        rangeMaxY = new byte[entryCount];
        idleTimer = new int[entryCount];
        unitActive = new boolean[entryCount];
        unitDirection = new byte[entryCount];
        unitMoving = new boolean[entryCount];
        unitSelected = new boolean[entryCount];
        unitCooldown = new int[entryCount];
        assignedItems = new short[entryCount];
        unitCounter = new int[entryCount];
        unitNeighbors = new byte[entryCount][8];
        unitNeighborCosts = new byte[entryCount][8];
        unitOrder = new byte[entryCount];
        unitGroup = new byte[entryCount];
        for (int index7 = 0; index7 < entryCount; index7++) {
            byte[] xs = cellX;
            short pos3 = (short) (pos + 1);
            xs[index7] = data[pos];
            byte[] ys = cellY;
            short pos4 = (short) (pos3 + 1);
            ys[index7] = data[pos3];
            // Units start at the centre of their 14-pixel cell: cell 3 gives pixel 3*14+7 = 49,
            // stored as 49<<8 = 12544 in fixed point.
            spawnX[index7] = cellX[index7] * 14 + 7;
            spawnY[index7] = cellY[index7] * 14 + 7;
            posXFixed[index7] = spawnX[index7] << 8;
            posYFixed[index7] = spawnY[index7] << 8;
            int[] typeArr = unitType;
            short pos5 = (short) (pos4 + 1);
            typeArr[index7] = data[pos4];
            byte[] facingArr = unitFacing;
            short pos6 = (short) (pos5 + 1);
            facingArr[index7] = data[pos5];
            byte[] modeArr = unitMode;
            short pos7 = (short) (pos6 + 1);
            modeArr[index7] = data[pos6];
            // Starts as "no slot" and stays -1 unless the search below finds a kind 12 slot.
            assignedItems[index7] = -1;
            pos = (short) (pos7 + 1);
            byte flags = data[pos7];
            int extra = 0;

            // bit 0: link the unit to the nearest building slot of kind 12
            if ((flags & 0x1) != 0) {
                // Starting at 99 means a slot is linked only if its distance is below 99; the
                // strict comparison keeps the earlier slot when two are equally near.
                byte bestDist = 99;
                for (short slot = 0; slot < entryTotal; slot++) {
                    if (buildingSlots[slot][6] == 12) {
                        int dx = Math.abs(cellX[index7] - (byte) (buildingSlots[slot][0] & 0xff));
                        int dy = Math.abs(cellY[index7] - (byte) (buildingSlots[slot][1] & 0xff));
                        byte dist;
                        // The distance is whatever integerSqrt returns for dx*dx + dy*dy, cast to
                        // byte.
                        if ((dist = (byte) integerSqrt(dx * dx + dy * dy)) < bestDist) {
                            assignedItems[index7] = slot;
                            bestDist = dist;
                        }
                    }
                }
            }

            // bit 1: four range bytes follow
            if ((flags & 0x2) != 0) extra = 1;

            if (extra != 0) {
                byte[] minXs = rangeMinX;
                short pos8 = (short) (pos + 1);
                minXs[index7] = data[pos];
                byte[] minYs = rangeMinY;
                short pos9 = (short) (pos8 + 1);
                minYs[index7] = data[pos8];
                byte[] maxXs = rangeMaxX;
                short pos10 = (short) (pos9 + 1);
                maxXs[index7] = data[pos9];
                byte[] maxYs = rangeMaxY;
                pos = (short) (pos10 + 1);
                maxYs[index7] = data[pos10];
            } else {
                // Without flag bit 1 no range bytes are read, so pos advances by only six for this
                // unit.
                rangeMinX[index7] = -1;
            }

            unitAction[index7] = 0;
            unitReserved[index7] = -1;
            unitBestCost[index7] = 99;
            unitDirection[index7] = (byte) randomRange(0, 7);
            // Mode 0 in the data becomes mode 2, and mode 3 becomes action 2 with mode 0 before
            // releaseUnit is called; other modes are kept unchanged.
            if (unitMode[index7] == 0) {
                unitMode[index7] = 2;
            } else if (unitMode[index7] == 3) {
                unitAction[index7] = 2;
                unitMode[index7] = 0;
                releaseUnit(index7);
            }
            // The idle time comes from column 1 of the unit type's script row and grows by three
            // per difficulty step, so difficulty 2 adds 6.
            idleTimer[index7] = scriptTable[unitType[index7]][1] + (difficulty * 3);
        }
        return pos;
    }

    /**
     * Only states 1 and 3 do anything; any other value leaves the state and stateDone untouched.
     */
    private static void updateState() {
        switch (state) {
            case 1:
                // With level 0 selected, state 1 finishes immediately and moves to state 2;
                // otherwise scoreRound handles it and the state is left for that call to change.
                if (GameCanvas.selectedLevel == 0) {
                    stateDone = true;
                    state = 2;
                    Display.setMode(7);
                } else {
                    scoreRound();
                }
                break;
            case 3:
                stateDone = true;
                // A negative stateArg marks the state as done without calling GameCanvas.update.
                if (stateArg > -1) {
                    GameCanvas.update(Display.getLevelId(stateArg), -1);
                }
                break;
        }
    }

    /**
     * Only stores the values; stateDone is not cleared here, so a true value from an earlier state
     * persists until other code resets it.
     */
    public static void setState(byte newState, int arg) {
        state = newState;
        stateArg = arg;
    }

    /**
     * Allocates a new buffer image on every call and records the tile-grid and margin settings
     * that drawTileRect reads. Half sizes are taken with a shift, so an odd width loses its last
     * pixel from each half.
     */
    private static void createBuffer(int width, int height, int columns, int rows, int marginX, int marginY, boolean useMap, int tileSizeValue) {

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
            screenGraphics.setClip(0, 0, 128, 128);
            drawCentered(camera[0], camera[1]);
            bufferReady = true;
            return;
        }
        if (bufferImage == null) return;

        int clipX = screenGraphics.getClipX();
        int clipY = screenGraphics.getClipY();
        int clipW = screenGraphics.getClipWidth();
        int clipH = screenGraphics.getClipHeight();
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

            screenGraphics.setClip(-left + offsetX, -top + offsetY, bufferWidth + left, bufferHeight + top);
            screenGraphics.drawImage(bufferImage, -left + offsetX, -top + offsetY, 0);

            screenGraphics.setClip(offsetX, -top + offsetY, -left, bufferHeight + top);
            screenGraphics.drawImage(bufferImage, -bufferWidth - left + offsetX, -top + offsetY, 0);

            screenGraphics.setClip(offsetX, offsetY, -left, -top);
            screenGraphics.drawImage(bufferImage, -bufferWidth - left + offsetX, -bufferHeight - top + offsetY, 0);

            screenGraphics.setClip(-left + offsetX, offsetY, bufferWidth + left, -top);
            screenGraphics.drawImage(bufferImage, -left + offsetX, -bufferHeight - top + offsetY, 0);

        } else if (left <= 0 && bottom >= bufferHeight) {

            int excessBottom = bottom - bufferHeight;
            screenGraphics.setClip(-left + offsetX, offsetY, bufferWidth + left, bufferHeight - excessBottom);
            screenGraphics.drawImage(bufferImage, -left + offsetX, -excessBottom + offsetY, 0);

            screenGraphics.setClip(offsetX, offsetY, -left, bufferHeight - excessBottom);
            screenGraphics.drawImage(bufferImage, -bufferWidth - left + offsetX, -excessBottom + offsetY, 0);

            screenGraphics.setClip(offsetX, bufferHeight - excessBottom + offsetY, -left, excessBottom);
            screenGraphics.drawImage(bufferImage, -bufferWidth - left + offsetX, bufferHeight - excessBottom + offsetY, 0);

            screenGraphics.setClip(-left + offsetX, bufferHeight - excessBottom + offsetY, bufferWidth + left, excessBottom);
            screenGraphics.drawImage(bufferImage, -left + offsetX, bufferHeight - excessBottom + offsetY, 0);

        } else if (right >= bufferWidth && top <= 0) {

            int excessRight = right - bufferWidth;
            screenGraphics.setClip(offsetX, -top + offsetY, bufferWidth - excessRight, bufferHeight + top);
            screenGraphics.drawImage(bufferImage, -excessRight + offsetX, -top + offsetY, 0);

            screenGraphics.setClip(bufferWidth - excessRight + offsetX, -top + offsetY, excessRight, bufferHeight + top);
            screenGraphics.drawImage(bufferImage, bufferWidth - excessRight + offsetX, -top + offsetY, 0);

            screenGraphics.setClip(bufferWidth - excessRight + offsetX, offsetY, excessRight, -top);
            screenGraphics.drawImage(bufferImage, bufferWidth - excessRight + offsetX, -bufferHeight - top + offsetY, 0);

            screenGraphics.setClip(offsetX, offsetY, bufferWidth - excessRight, -top);
            screenGraphics.drawImage(bufferImage, -excessRight + offsetX, -bufferHeight - top + offsetY, 0);

        } else {

            // Reached when left and top are both positive, which makes right and bottom pass the
            // buffer's far edges; excessRight and excessBottom then give the widths of the wrapped
            // strips.
            int excessRight = right - bufferWidth;
            int excessBottom = bottom - bufferHeight;

            screenGraphics.setClip(offsetX, offsetY, bufferWidth - excessRight, bufferHeight - excessBottom);
            screenGraphics.drawImage(bufferImage, -excessRight + offsetX, -excessBottom + offsetY, 0);

            screenGraphics.setClip(bufferWidth - excessRight + offsetX, offsetY, excessRight, bufferHeight - excessBottom);
            screenGraphics.drawImage(bufferImage, bufferWidth - excessRight + offsetX, -excessBottom + offsetY, 0);

            screenGraphics.setClip(bufferWidth - excessRight + offsetX, bufferHeight - excessBottom + offsetY, excessRight, excessBottom);
            screenGraphics.drawImage(bufferImage, bufferWidth - excessRight + offsetX, bufferHeight - excessBottom + offsetY, 0);

            screenGraphics.setClip(offsetX, bufferHeight - excessBottom + offsetY, bufferWidth - excessRight, excessBottom);
            screenGraphics.drawImage(bufferImage, -excessRight + offsetX, bufferHeight - excessBottom + offsetY, 0);
        }
        // Restores the caller's clip, which the four copies above overwrote.
        screenGraphics.setClip(clipX, clipY, clipW, clipH);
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
        camera[2] = camera[0];
        camera[3] = camera[1];
        int x = focusX[0];
        int y = focusY[0];
        // In camera modes 1 and 4 the camera follows cameraTargetX/Y, which are fixed point with 8
        // fraction bits, instead of focus 0.
        if (cameraMode == 1 || cameraMode == 4) {
            x = cameraTargetX >> 8;
            y = cameraTargetY >> 8;
        }
        // The centre is clamped between 64 and mapWidth*14 - 64 so a 128-pixel view stays on the
        // map; for mapWidth 20 the upper bound is 216. On a map narrower than the view, the lower
        // check is made first and gives 64 for small targets.
        if (x <= 8 * 8) {
            camera[0] = 8 * 8;
        } else if (x >= mapWidth * 14 - 8 * 8) {
            camera[0] = mapWidth * 14 - 8 * 8;
        } else {
            camera[0] = x;
        }
        if (y <= 8 * 8) {
            camera[1] = 8 * 8;
        } else if (y >= mapHeight * 14 - 8 * 8) {
            camera[1] = mapHeight * 14 - 8 * 8;
        } else {
            camera[1] = y;
        }
        if (camera[0] == camera[2] && camera[1] == camera[3]) return false;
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
        int rows = tileRight - tileLeft + (marginTilesX << 1);
        int cols = tileBottom - tileTop + (marginTilesY << 1);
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
            for (int row = offsetY; row <= cols; row++) {
                for (int col = offsetX; col <= rows; col++) {
                    int tileLeft2 = tileLeft + col;
                    int tileTop2 = tileTop + row;
                    if (useTileMap) {
                        int overlay = -1;
                        int baseTile;
                        if (tileLeft2 >= 0 && tileTop2 >= 0 && tileLeft2 < mapColumns && tileTop2 < mapRows) {
                            baseTile = tileMap[tileTop2][tileLeft2] & 0xFF;
                            overlay = getCellValue((byte) tileLeft2, (byte) tileTop2);
                            // An overlay is dropped when the cell below it is special, so that
                            // cell's drawing is not covered.
                            if (tileTop2 < mapHeight - 1 && isSpecialCell((byte) tileLeft2, (byte) (tileTop2 + 1)))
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
                                if (!isCellOpen((byte) tileLeft2, (byte) tileTop2))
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
                        int centerX = Display.getTileInfo(tileIndex, 2);
                        int centerY = Display.getTileInfo(tileIndex, 3);
                        int tileWidth = Display.getTileInfo(tileIndex, 0);
                        int tileHeight = Display.getTileInfo(tileIndex, 1);
                        int tileScreenX = tileLeft2 * tileSize - centerX;
                        int tileScreenY = tileTop2 * tileSize - centerY;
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
                        Display.drawTile(bufferLeft + centerX, bufferTop + centerY, tileIndex);
                        byte wraps = 0;

                        // The clipped part runs past the buffer's right edge, so the overflow is
                        // drawn again one buffer width to the left, starting at column 0.
                        if (bufferLeft + clipX + clipW >= bufferWidth) {
                            if (bufferLeft + clipX < bufferWidth) {
                                bufferGraphics.setClip(0, bufferTop + clipY, bufferLeft + clipX + clipW - bufferWidth, clipH);
                            } else {
                                bufferGraphics.setClip(bufferLeft + clipX - bufferWidth, bufferTop + clipY, clipW, clipH);
                            }
                            Display.drawTile(bufferLeft - bufferWidth + centerX, bufferTop + centerY, tileIndex);
                            wraps = 1;
                        }

                        if (bufferTop + clipY + clipH >= bufferHeight) {
                            if (bufferTop + clipY < bufferHeight) {
                                bufferGraphics.setClip(bufferLeft + clipX, 0, clipW, bufferTop + clipY + clipH - bufferHeight);
                            } else {
                                bufferGraphics.setClip(bufferLeft + clipX, bufferTop + clipY - bufferHeight, clipW, clipH);
                            }
                            Display.drawTile(bufferLeft + centerX, bufferTop - bufferHeight + centerY, tileIndex);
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
                            Display.drawTile(bufferLeft - bufferWidth + centerX, bufferTop - bufferHeight + centerY, tileIndex);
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
        int viewLeft = camera[0] - halfBufferWidth;
        int viewRight = camera[0] + halfBufferWidth - 1;
        int viewTop = camera[1] - halfBufferHeight;
        int viewBottom = camera[1] + halfBufferHeight - 1;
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
}
