/*
 * Checks single game rules on mission 1 at normal difficulty by calling the game's methods
 * directly, private ones through reflection with call and set. Display.setBusy(true) then a 200 ms
 * sleep come before any case runs. noMessages clears pending messages and the result before every
 * case, since several cases read both. Cases that change the live arrays of the mission copy them
 * first and copy them back in a finally block. Plain fields that a case sets stay set, and the
 * cases after it see them.
 */
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The rules the jobs rest on, checked on mission 1 as the game loads it at normal difficulty. The
 * game thread is held, so each case runs GameState's and GameCanvas's own methods alone.
 */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startMission("Normal", 1);
        Display.setBusy(true);
        // The 200 ms pause comes after setting the busy flag and before the first case reads or
        // writes the game's state.
        Thread.sleep(200);
    }

    @Before
    public void noMessages() {
        // A win or loss raised by an earlier case would leave resultState non-zero and a label in
        // pendingLabels[0], and the assertions below read both.
        GameCanvas.pendingCount = 0;
        GameCanvas.hasPending = false;
        GameState.resultState = 0;
    }

    /**
     * Invokes the first declared method with this name and argument count as a static method;
     * methods of the same name and count are not told apart. Arguments must box a type the
     * parameter accepts, hence the (byte) casts, since reflection only widens primitives.
     */
    static Object call(Class<?> c, String name, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        }
        // Reached only when no declared method matches both the name and the count.
        throw new NoSuchMethodException(name);
    }

    /**
     * Writes a static field of GameState by name, private ones included; the value has to box a
     * type the field can take, such as Byte for a byte field.
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Sets the remaining counts of buildings, type-20 objectives and their flagged minimums. */
    static void counts(int c12, int c12Flagged, int c20, int c20Flagged) throws Exception {
        set("countType12", (byte) c12);
        set("countType12Flagged", (byte) c12Flagged);
        set("countType20", (byte) c20);
        set("countType20Flagged", (byte) c20Flagged);
        set("countType21", (byte) 0);
        set("countType21Flagged", (byte) 0);
        set("countOtherFlagged", (byte) 0);
    }

    static void count(int code) throws Exception {
        // Feeds one action code, as a byte, into the counting that decides the win and loss rules
        // below.
        call(GameState.class, "countAction", (byte) code);
    }

    @Test
    public void securingTheFlaggedBuildingWinsAndUsingItUpLoses() throws Exception {
        assertEquals("mission 1 holds one flagged building", 1, (byte) Game.get(GameState.class, "countType12Flagged"));
        // One building left with a flagged minimum of 1. Code 12 takes it and wins, result 1 with
        // the "Mission accomplished!" label. After a reset, the same counts with code 11 lose
        // instead, result 3 with message 145.
        counts(1, 1, 0, 0);
        count(12);
        assertEquals(1, GameState.resultState);
        assertEquals("Mission accomplished!", GameCanvas.pendingLabels[0]);
        // Called by hand between the two halves so the win does not stay in resultState.
        noMessages();
        counts(1, 1, 0, 0);
        count(11);
        assertEquals(3, GameState.resultState);
        assertEquals(145, GameState.resultMessageId);
    }

    @Test
    public void aCountBelowItsFlaggedMinimumLosesBeforeAnyWin() throws Exception {
        counts(0, 0, 3, 2);
        // Three left against a minimum of 2. The first code 7 leaves 2, still at the minimum. The
        // second leaves 1, below it, and loses with result 3 and message 146.
        count(7);
        assertEquals("2 of 3 left against a minimum of 2", 0, GameState.resultState);
        count(7);
        assertEquals(3, GameState.resultState);
        assertEquals(146, GameState.resultMessageId);
    }

    @Test
    public void strictVictoryWaitsForTheLastUnitAndLevelZeroCountsNothing() throws Exception {
        counts(0, 0, 1, 0);
        set("strictVictory", true);
        set("unitsLeft", (byte) 1);
        // Code 6 clears the only type-20 objective, but with strictVictory on, unitsLeft 1 holds
        // the win back. Code 2, the kill counted in PlayTest, then takes that unit and the win
        // follows.
        count(6);
        assertEquals("one unit is still standing", 0, GameState.resultState);
        count(2);
        assertEquals(1, GameState.resultState);
        set("strictVictory", false);
        noMessages();
        // At selectedLevel 0 the same code 11 that lost above leaves resultState at 0. Level 1 is
        // put back before the assertion, so later cases run on mission 1 even if the assertion
        // fails.
        GameCanvas.selectedLevel = 0;
        counts(1, 1, 0, 0);
        count(11);
        GameCanvas.selectedLevel = 1;
        assertEquals(0, GameState.resultState);
    }

    @Test
    public void groupsTakeHalfDamageAboveEasyAndTheLeadersFallLoses() throws Exception {
        // The live array; groups 0 and 1 start at 10. At difficulty 0 a 6-point hit on group 1
        // leaves 10. At difficulty 1 it takes half, 6 / 2 = 3, leaving 7. Then 20 points on group
        // 0, the leader, lose the mission with message 148.
        int[] groups = (int[]) Game.get(GameState.class, "groupHealth");
        groups[0] = groups[1] = 10;
        GameState.difficulty = 0;
        call(GameState.class, "damageUnit", (byte) 1, 6);
        assertEquals(10, groups[1]);
        GameState.difficulty = 1;
        call(GameState.class, "damageUnit", (byte) 1, 6);
        assertEquals(7, groups[1]);
        call(GameState.class, "damageUnit", (byte) 0, 20);
        assertEquals(3, GameState.resultState);
        assertEquals(148, GameState.resultMessageId);
    }

    @Test
    public void pathsGoRoundTheHouseAndNeverIntoIt() throws Exception {
        // The arguments run start x, start y, goal x, goal y: from (2, 11) to (12, 2), since
        // pathEnd comes out as 2 * 16 + 12 = 44 and the walk back ends at 11 * 16 + 2 = 178.
        assertTrue((boolean) call(GameState.class, "findPath", (byte) 2, (byte) 11, (byte) 12, (byte) 2));
        // cameFrom gives each cell index, y * 16 + x on this 16-wide map, the cell before it. The
        // start points to itself, which ends the loop below.
        short[] from = (short[]) Game.get(GameState.class, "cameFrom");
        int node = GameState.pathEnd;
        assertEquals(2 * 16 + 12, node);
        for (; from[node] != node; node = from[node]) {
            // For the goal, node 44 gives x = 44 % 16 = 12 and y = 44 / 16 = 2.
            int x = node % 16, y = node / 16, px = from[node] % 16, py = from[node] / 16;
            assertTrue("one step at a time", Math.abs(x - px) <= 1 && Math.abs(y - py) <= 1);
            assertTrue("over walkable cells", (boolean) call(GameState.class, "isWalkable", x, y, false));
        }
        assertEquals(11 * 16 + 2, node);
        assertFalse("the closed door keeps the house shut", (boolean) call(GameState.class, "findPath", (byte) 2, (byte) 11, (byte) 7, (byte) 5));
    }

    @Test
    public void aDiagonalFacingTargetsTheGuardAheadAndNotTheOneBehind() throws Exception {
        // cellX and cellY place the guards (guards 0 and 1 are used here); stepX and stepY give
        // one cell's offset for each facing. Only cellX and cellY are copied, to be restored in
        // finally.
        byte[] cx = (byte[]) Game.get(GameState.class, "cellX"), cy = (byte[]) Game.get(GameState.class, "cellY");
        byte[] x0 = cx.clone(), y0 = cy.clone();
        byte[] dx = (byte[]) Game.get(GameState.class, "stepX"), dy = (byte[]) Game.get(GameState.class, "stepY");
        byte[] tileX = (byte[]) Game.get(GameState.class, "unitTileX"), tileY = (byte[]) Game.get(GameState.class, "unitTileY");
        byte[] facing = (byte[]) Game.get(GameState.class, "facing");
        ((boolean[]) Game.get(GameState.class, "attackReady"))[0] = false;
        try {
            // Each diagonal on its own open line, clear of the house and the building: guard 0 stands
            // three cells ahead, guard 1 two cells behind.
            for (int[] c : new int[][] { { 1, 11, 7 }, { 3, 5, 9 }, { 5, 11, 7 }, { 7, 5, 9 } }) {
                // Facings 1, 3, 5 and 7 are the ones the cases treat as diagonals; each case also
                // gives the leader's cell.
                int d = c[0];
                // Every guard is first put at (1, 1), before guards 0 and 1 are placed on the
                // line.
                java.util.Arrays.fill(cx, (byte) 1);
                java.util.Arrays.fill(cy, (byte) 1);
                tileX[0] = (byte) c[1];
                tileY[0] = (byte) c[2];
                facing[0] = (byte) d;
                // Guard 0 goes to the leader's cell plus 3 steps along the facing, and guard 1 to
                // the leader's cell minus 2 steps, so one is ahead and one behind.
                cx[0] = (byte) (c[1] + 3 * dx[d]);
                cy[0] = (byte) (c[2] + 3 * dy[d]);
                cx[1] = (byte) (c[1] - 2 * dx[d]);
                cy[1] = (byte) (c[2] - 2 * dy[d]);
                // One AI step for unit 0 must choose guard 0, the one ahead, as groupTargets[0].
                call(GameState.class, "updateUnitAI", 0, (byte) 0);
                assertEquals("facing " + d, 0, ((short[]) Game.get(GameState.class, "groupTargets"))[0]);
            }
        } finally {
            // Restored even when an assertion fails, so later cases find the guards where the
            // mission had them.
            System.arraycopy(x0, 0, cx, 0, cx.length);
            System.arraycopy(y0, 0, cy, 0, cy.length);
        }
    }

    @Test
    public void aCellBesideAnotherGroupOrItsDestinationIsNotClear() throws Exception {
        int[] px = (int[]) Game.get(GameState.class, "pixelX"), py = (int[]) Game.get(GameState.class, "pixelY");
        byte[] moveState = (byte[]) Game.get(GameState.class, "moveState");
        byte[] length = (byte[]) Game.get(GameState.class, "pathLength");
        byte[][] endX = (byte[][]) Game.get(GameState.class, "altPathTileX"), endY = (byte[][]) Game.get(GameState.class, "altPathTileY");
        short[] leaders = (short[]) Game.get(GameState.class, "groupTargets");
        int[] x0 = px.clone(), y0 = py.clone();
        byte[] m0 = moveState.clone();
        short[] l0 = leaders.clone();
        try {
            // With no group targets and every moveState 0, only the position or destination set
            // next decides the result.
            java.util.Arrays.fill(leaders, (short) -1);
            java.util.Arrays.fill(moveState, (byte) 0);
            assertTrue((boolean) call(GameState.class, "isClearOfUnits", 1, (byte) 12, (byte) 10));
            // At 14 pixels per cell, plus 7 to reach the centre, group 0 stands mid-cell at (13,
            // 10), beside the checked cell (12, 10): 13 * 14 + 7 = 189.
            px[0] = 13 * 14 + 7;
            py[0] = 10 * 14 + 7;
            assertFalse("group 0 stands a cell away", (boolean) call(GameState.class, "isClearOfUnits", 1, (byte) 12, (byte) 10));
            px[0] = x0[0];
            py[0] = y0[0];
            // moveState 2 with a one-step path ending at (12, 11) makes group 2's destination, the
            // cell below, count against (12, 10).
            moveState[2] = 2;
            length[2] = 1;
            endX[2][0] = 12;
            endY[2][0] = 11;
            assertFalse("group 2 walks to the cell below", (boolean) call(GameState.class, "isClearOfUnits", 1, (byte) 12, (byte) 10));
        } finally {
            // Only the entries of the three groups are copied back.
            System.arraycopy(x0, 0, px, 0, 3);
            System.arraycopy(y0, 0, py, 0, 3);
            System.arraycopy(m0, 0, moveState, 0, 3);
            System.arraycopy(l0, 0, leaders, 0, 3);
        }
    }

    @Test
    public void aBuildingWorkedOutIsCountedOnceAndFreesEveryGuardOnIt() throws Exception {
        short[] items = (short[]) Game.get(GameState.class, "assignedItems");
        int[] work = (int[]) Game.get(GameState.class, "workTime"), reload = (int[]) Game.get(GameState.class, "unitCooldown");
        byte[] state = (byte[]) Game.get(GameState.class, "unitState"), mode = (byte[]) Game.get(GameState.class, "unitMode");
        byte[] cost = (byte[]) Game.get(GameState.class, "unitBestCost"), reserved = (byte[]) Game.get(GameState.class, "unitReserved");
        byte[] slots = (byte[]) Game.get(GameState.class, "actorIndices");
        byte[][] building = (byte[][]) Game.get(GameState.class, "scriptEntries");
        // The building is the scriptEntries row that actorIndices[0] names, masked with 255 so it
        // reads unsigned. Its byte 4 is saved to be written back in finally along with the units'
        // arrays.
        byte flags = building[slots[0] & 255][4];
        short[] i0 = items.clone();
        int[] w0 = work.clone(), t0 = reload.clone();
        byte[] s0 = state.clone(), m0 = mode.clone(), c0 = cost.clone(), r0 = reserved.clone();
        // Code 11 is the count that lost the flagged-building case above.
        int used = GameState.actionCounts[11];
        try {
            // Units 0 and 1 are both set working on the same building, so finishing it must count
            // once and free both.
            for (int i = 0; i < 2; i++) {
                items[i] = (short) (slots[0] & 255);
                work[i] = 3000;
                reload[i] = 10000;
                state[i] = 1;
                mode[i] = 1;
                cost[i] = 1;
                reserved[i] = 1;
            }
            // One call must finish the work: actionCounts[11] rises by exactly one, and each
            // assigned item goes to -1.
            call(GameState.class, "updateAttacks", 1);
            assertEquals(used + 1, GameState.actionCounts[11]);
            assertEquals(-1, items[0]);
            assertEquals(-1, items[1]);
        } finally {
            building[slots[0] & 255][4] = flags;
            System.arraycopy(i0, 0, items, 0, 2);
            System.arraycopy(w0, 0, work, 0, 2);
            System.arraycopy(t0, 0, reload, 0, 2);
            System.arraycopy(s0, 0, state, 0, 2);
            System.arraycopy(m0, 0, mode, 0, 2);
            System.arraycopy(c0, 0, cost, 0, 2);
            System.arraycopy(r0, 0, reserved, 0, 2);
        }
    }

    @Test
    public void aHealthBarAtThreeQuartersIsOrange() throws Exception {
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(20, 10);
        // drawHealthBar draws through GameState's canvas field, so the field points at a small
        // image's Graphics during the call and is put back after it.
        Object canvas = Game.get(GameState.class, "canvas");
        set("canvas", image.getGraphics());
        try {
            GameState.drawHealthBar(10, 0, 14, 7, 16, 12);
        } finally {
            set("canvas", canvas);
        }
        int[] pixel = new int[1];
        // The pixel at (5, 1) is read. Its alpha byte is masked off before it is compared with
        // orange 0xffa000.
        image.getRGB(pixel, 0, 1, 5, 1, 1, 1);
        assertEquals(0xffa000, pixel[0] & 0xffffff);
    }

    @Test
    public void creditsGoRoundTheEightUpgradesFromTheRingAndStopAtSix() throws Exception {
        GameState.speedLevel = 6;
        GameState.reviveLevel = 0;
        GameState.damageLevels = new byte[] { 0, 0, 5 };
        GameState.healthLevels = new byte[] { 0, 0, 0 };
        GameState.ringIndex = 6;
        GameState.points = 10;
        // Ten points are spent one per step round the eight slots from ring 6, ending at (6 + 10)
        // % 8 = 0. That gives eight increases, not ten, because speed at 6 and damage[2] once at 6
        // do not rise.
        Display.canvas.onMenuAction(47);
        assertEquals(6, GameState.speedLevel);
        assertEquals(1, GameState.reviveLevel);
        assertArrayEquals(new byte[] { 1, 1, 6 }, GameState.damageLevels);
        assertArrayEquals(new byte[] { 1, 1, 2 }, GameState.healthLevels);
        assertEquals(0, GameState.ringIndex);
        assertEquals(0, GameState.points);
    }

    @Test
    public void theSaveKeepsItsLayoutAndComesBackWhole() throws Exception {
        GameCanvas.progress = 5;
        GameState.difficulty = 2;
        GameState.speedLevel = 1;
        GameState.reviveLevel = 2;
        GameState.damageLevels = new byte[] { 3, 4, 5 };
        GameState.healthLevels = new byte[] { 6, 0, 1 };
        for (int i = 0; i < GameCanvas.levelCount; i++) {
            GameState.levelRanks[i] = (byte) (i % 5);
        }
        GameState.hiScores[0] = 90;
        GameState.hiScores[1] = 300;
        call(GameCanvas.class, "saveProgress");
        // The 21-byte "swat" layout is progress 5, difficulty 2, speed 1, revive 2, damage 3 4 5,
        // health 6 0 1, then the 11 level ranks i % 5: 0 1 2 3 4 0 1 2 3 4 0.
        assertArrayEquals(new byte[] { 5, 2, 1, 2, 3, 4, 5, 6, 0, 1, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 0 },
                Display.loadStore("swat"));
        // "hisc" has ten bytes, one score per mission row. 300 is stored as 300 & 255 = 44.
        assertEquals(10, Display.loadStore("hisc").length);
        // The fields are changed after saving, so that loadSave visibly puts each one back.
        GameCanvas.progress = 2;
        GameState.speedLevel = 0;
        GameState.healthLevels = new byte[3];
        GameState.levelRanks[4] = 0;
        GameState.hiScores[0] = 0;
        call(GameCanvas.class, "loadSave");
        assertEquals(5, GameCanvas.progress);
        assertEquals(1, GameState.speedLevel);
        assertArrayEquals(new byte[] { 6, 0, 1 }, GameState.healthLevels);
        assertEquals(4, GameState.levelRanks[4]);
        assertEquals(90, GameState.hiScores[0]);
        assertEquals("a score is stored in one byte", 300 & 255, GameState.hiScores[1]);
    }

    @Test
    public void textsFallBackToEmptyAndFormatFillsItsArguments() throws Exception {
        // text gives "" for an id with no text; format fills a text's slots with the strings
        // given, here including another text looked up by id.
        assertEquals("an id with no text", "", Display.text(1));
        assertEquals("Version 7", Display.format(45, new String[] { "7" }));
        assertEquals("Press The right soft key for orders.", Display.format(131, new String[] { Display.text(186) }));
    }

    @Test
    public void anItemsOwnAttributeComesBeforeTheFormsDefault() throws Exception {
        // setAttr is first given a null array for key 9 with -3, then that result for key 12 with
        // 0. hasAttr tells a stored 0 apart from an absent key, while getAttr reads an absent key
        // as 0.
        int[] a = Form.setAttr(12, 0, Form.setAttr(9, -3, null, 1), 1);
        assertTrue("a stored 0 is set", Form.hasAttr(12, a));
        assertFalse(Form.hasAttr(11, a));
        assertEquals(-3, Form.getAttr(9, a, 1));
        assertEquals("absent reads 0", 0, Form.getAttr(11, a, 1));
        // Attribute 15 set on the item wins. Attribute 19, not set on the item, comes from the
        // form's default, 0x808080. The item's width spans Display.width.
        FormItem item = new FormItem("x", -1, new Form(), -1);
        item.setAttribute(15, 0x123456);
        assertEquals(0x123456, item.getAttribute(15));
        assertEquals(0x808080, item.getAttribute(19));
        assertEquals("stretched to the screen", Display.width, item.getWidth());
    }

    @Test
    public void digitKeysMapToDigitsBeforeGameActions() throws Exception {
        // keyPressed and keyReleased are called on the current displayable directly. heldKeys is
        // read while key 2 is down and must be 0 once it is released.
        Display canvas = (Display) javax.microedition.lcdui.Display.getDisplay(Display.midlet).getCurrent();
        canvas.keyPressed(javax.microedition.lcdui.Canvas.KEY_NUM2);
        int held = (int) Game.get(Display.class, "heldKeys");
        canvas.keyReleased(javax.microedition.lcdui.Canvas.KEY_NUM2);
        assertEquals("key 2 is held as the digit's code 12, not as up", 1 << 12, held);
        assertEquals(0, (int) Game.get(Display.class, "heldKeys"));
    }
}
