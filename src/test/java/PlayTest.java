/*
 * Plays mission 1 at normal difficulty in one game, each test starting where the previous one left
 * the squad. The steps are: walking and scrolling, the fight with guard 0, the orders menu with
 * sneaking and a grenade, the house question timing out, sending a follower to the house, cycling
 * targets near the prisoner, and the key-0 hint. State is read from GameState's fields through
 * Game.get, and positions are set with Game.reach. Removing or reordering a test therefore changes
 * where the next one begins.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 15 to 18, 21 and 22: play in mission 1 at normal difficulty. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.startMission("Normal", 1);
    }

    private static int[] view() throws Exception {
        // A copy, so the caller keeps the bounds of that moment while the game goes on writing the
        // live array.
        return ((int[]) Game.get(GameState.class, "viewBounds")).clone();
    }

    @Test
    public void aJob15TheSquadMovesTheViewScrollsAndWallsBlock() throws Exception {
        int viewX = view()[0];
        Game.hold(Game.RIGHT, 1500);
        // In 1.5 s of holding right the leader covers at least two cells from start column 2, the
        // column PauseTest's restart brings it back to.
        assertTrue(Game.tileX() >= 4);
        assertTrue("the view follows the leader", view()[0] > viewX);
        byte[] xs = (byte[]) Game.get(GameState.class, "unitTileX");
        // Index 0 is the leader and 1 and 2 the followers; each follower must be within two
        // columns of the leader.
        assertTrue("the followers keep up", Math.abs(xs[1] - xs[0]) <= 2 && Math.abs(xs[2] - xs[0]) <= 2);
        Game.hold(Game.DOWN, 1500);
        assertEquals("the wall below stops the leader", 12, Game.tileY());
    }

    @Test
    public void bJob16FireAttacksAndTheGuardFightsBackUntilItFalls() throws Exception {
        Game.approach(0);
        // The first FIRE only puts the leader into its attack stance, attackReady[0]; fight(0)
        // then carries the fight with guard 0 to its end.
        Game.press(Game.FIRE);
        Game.await("the attack stance", () -> ((boolean[]) Game.get(GameState.class, "attackReady"))[0]);
        // The live unitState array is fetched before the fight and read after it, so the assertion
        // sees the value the game wrote during the fight.
        byte[] state = (byte[]) Game.get(GameState.class, "unitState");
        Game.fight(0);
        assertEquals("the kill is counted", 1, GameState.actionCounts[2]);
        assertEquals("the guard had noticed the squad", 1, state[0]);
    }

    @Test
    public void cJob18ActionMenuTogglesSneakingAndThrowsAGrenade() throws Exception {
        // The right soft key opens the orders menu, phase 2. UP then FIRE picks sneaking, and the
        // same presses again switch it back off.
        Game.press(Game.RIGHT_SOFT);
        assertEquals(2, GameState.phase);
        Game.press(Game.UP, Game.FIRE);
        assertTrue((boolean) Game.get(GameState.class, "isSneaking"));
        Game.press(Game.RIGHT_SOFT, Game.UP, Game.FIRE);
        assertFalse((boolean) Game.get(GameState.class, "isSneaking"));
        byte charges = (byte) Game.get(GameState.class, "grenadeCount");
        // RIGHT then FIRE picks the grenade. Each FIRE moves shotState one step: 1 aiming, then 2
        // charging, then the throw, which reaches 4 or more at the blast and ends at 0 with one
        // charge used.
        Game.press(Game.RIGHT_SOFT, Game.RIGHT, Game.FIRE);
        assertEquals("aiming", 1, (int) Game.get(GameState.class, "shotState"));
        int angle = (int) Game.get(GameState.class, "shotAngle");
        // Holding left for 0.3 s must turn the aim, so shotAngle differs from its value when
        // aiming began.
        Game.hold(Game.LEFT, 300);
        assertNotEquals(angle, (int) Game.get(GameState.class, "shotAngle"));
        Game.press(Game.FIRE);
        assertEquals("charging", 2, (int) Game.get(GameState.class, "shotState"));
        Game.press(Game.FIRE);
        Game.await("the blast", () -> (int) Game.get(GameState.class, "shotState") >= 4);
        Game.await("the end of the throw", () -> (int) Game.get(GameState.class, "shotState") == 0);
        assertEquals(charges - 1, (byte) Game.get(GameState.class, "grenadeCount"));
    }

    @Test
    public void dJob21TheEncounterQuestionAnswersNoAfterFourSeconds() throws Exception {
        // The leader is placed at (10, 10) and walks up to (10, 6), the cell where the house
        // question comes up; LastLevelTest answers yes there.
        Game.reach(10, 10);
        Game.walkTo(10, 6);
        Game.await("the question", () -> Game.screen() == 4);
        assertEquals("Storm the house?", Game.item(0));
        assertEquals("Yes", Game.softKey(0));
        assertEquals("No", Game.softKey(1));
        // No key is pressed. At least 3900 ms must pass before the screen changes, 100 ms under
        // four seconds.
        long asked = System.currentTimeMillis();
        Game.await("the countdown's no", () -> Game.screen() != 4);
        assertTrue(System.currentTimeMillis() - asked >= 3900);
        assertEquals(false, GameState.eventsEnabled);
        // After the no, the view must come back: encounterMode 0 and phase 1.
        Game.await("the view back on the squad", () -> GameState.encounterMode == 0 && GameState.phase == 1);
        // Declining leaves entry 1, the house guard, with health above 0, unlike the yes in
        // LastLevelTest.
        assertTrue("the guard in the house lives", ((int[]) Game.get(GameState.class, "entryHealth"))[1] > 0);
    }
    @Test
    public void eJob18ActionMenuSendsAFollowerWhoLeavesSmoke() throws Exception {
        Game.reach(10, 6);
        // A short press left from (10, 6), toward the door, opens the door's tool menu in phase 2.
        Game.hold(Game.LEFT, 300);
        Game.await("the door's tool menu", () -> GameState.phase == 2);
        // UP, FIRE makes entry 1, the house guard, group 0's target.
        Game.press(Game.UP, Game.FIRE);
        Game.await("the guard in the house as the target", () -> ((short[]) Game.get(GameState.class, "groupTargets"))[0] == 1);
        // RIGHT_SOFT, LEFT, FIRE in the orders menu sets groupFlags[2] to 1 for the follower at
        // index 2, and smokeTimer rising above 0 shows the smoke.
        Game.press(Game.RIGHT_SOFT, Game.LEFT, Game.FIRE);
        assertEquals(1, ((byte[]) Game.get(GameState.class, "groupFlags"))[2]);
        Game.await("the smoke", () -> (int) Game.get(GameState.class, "smokeTimer") > 0);
    }

    @Test
    public void fJob17StarAndPoundCycleTheTargets() throws Exception {
        // The squad is led through (10, 3) and (9, 2) to (10, 2), where the prisoner, targetType
        // 1, becomes the leader's target.
        Game.reach(10, 3);
        Game.reach(9, 2);
        Game.reach(10, 2);
        Game.await("the prisoner as the target", () -> (byte) Game.get(GameState.class, "targetType") == 1);
        // # moves the target to the building, type 3, and * moves it back to the prisoner, type 1.
        cycle('#', 3, "the building as the target");
        cycle('*', 1, "the prisoner again");
    }

    /** Presses key until the leader's target is of the category: a guard walking into view joins the cycle. */
    private static void cycle(char key, int category, String what) throws Exception {
        Game.press(key);
        // Each poll that finds another category presses the key again and waits 300 ms, so cycling
        // goes on until the wanted type comes up, however many targets are in the cycle.
        Game.await(what, () -> {
            if ((byte) Game.get(GameState.class, "targetType") == category) {
                return true;
            }
            Game.press(key);
            Thread.sleep(300);
            return false;
        });
    }

    @Test
    public void gJob22KeyZeroShowsTheControlHint() throws Exception {
        // Key 0 shows the hint on message screen 4, and the message is dismissed so play can go
        // on.
        Game.press('0');
        Game.await("the hint", () -> Game.screen() == 4);
        assertEquals("The right soft key opens the orders menu.", Game.item(0));
        Game.dismissMessages();
    }
}
