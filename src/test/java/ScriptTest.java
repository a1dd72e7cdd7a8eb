/*
 * Drives mission 1 at normal difficulty along a fixed route, checking what each scripted cell does
 * to squad health, revive budget, grenades, messages and a door, and then checks a revive. Both
 * tests share one running game started once by the class setup. The tests run in name order
 * because the second starts where the first leaves the squad.
 */
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Jobs 19 and 20: mission 1's scripted cells and a revive, at normal difficulty. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest {
    /**
     * Runs once for the class, so the patrol fight happens before either test reaches the cells.
     */
    @BeforeClass
    public static void start() throws Exception {
        Game.startMission("Normal", 1);
        // first the squad fights off the patrol that guards these cells
        Game.fight(0);
    }

    /**
     * Cloned so that the saved before and hurt snapshots stay fixed while the game keeps changing
     * the live array.
     */
    private static int[] groups() throws Exception {
        return ((int[]) Game.get(GameState.class, "groupHealth")).clone();
    }

    @Test
    public void aJob19ScriptedCellsGiveTheirItemsAndEffects() throws Exception {
        Game.reach(12, 7);
        int[] before = groups();
        Game.walkTo(13, 7);
        // The trap must cut group 0 by at least 3 from its health just before the step.
        Game.await("the trap", () -> groups()[0] <= before[0] - 3);
        int[] hurt = groups();
        Game.reach(12, 9);
        Game.reach(4, 9);
        Game.await("the heal kit", () -> groups()[0] > hurt[0]);
        int reviveBudget = (int) Game.get(GameState.class, "reviveBudget");
        Game.reach(1, 8);
        // Stepping onto tile 1,8 must add exactly 102 to the revive budget.
        assertEquals("revive credit", reviveBudget + 102, (int) Game.get(GameState.class, "reviveBudget"));
        byte charges = (byte) Game.get(GameState.class, "grenadeCount");
        Game.reach(1, 5);
        assertEquals("extra grenade", charges + 1, (byte) Game.get(GameState.class, "grenadeCount"));
        Game.walkTo(3, 6);
        Game.await("the tip", () -> Game.screen() == 4);
        assertEquals("Heal kits restore your squad.", Game.item(0));
        Game.dismissMessages();
        Game.reach(4, 8);
        Game.reach(10, 8);
        Game.reach(10, 6); // says yes to the question about the house
        Game.hold(Game.LEFT, 300);
        Game.await("the door's tool menu", () -> GameState.phase == 2);
        Game.press(Game.UP, Game.FIRE);
        // The grid is read as [y][x] here: the door sits at tile 9,6, which the squad walks onto
        // next.
        Game.await("the door to open", () -> GameState.terrainGrid[6][9] == 3);
        Game.reach(9, 6);
        Game.walkTo(7, 6);
        Game.await("the bonus", () -> Game.screen() == 4);
        assertEquals("Bonus found!", Game.item(0));
        // Finding the bonus must leave counter 1 at exactly one.
        assertEquals(1, GameState.actionCounts[1]);
        Game.dismissMessages();
    }

    @Test
    public void bJob20WalkingOntoAFallenMemberRevivesIt() throws Exception {
        // Not cloned on purpose: zeroing sizes[2] changes the live game state, and the await below
        // sees the revive write 10 back into the same array.
        int[] sizes = (int[]) Game.get(GameState.class, "groupHealth");
        sizes[2] = 0; // follower 2 falls, as it would under fire
        byte[] xs = (byte[]) Game.get(GameState.class, "unitTileX");
        byte[] ys = (byte[]) Game.get(GameState.class, "unitTileY");
        int reviveBudget = (int) Game.get(GameState.class, "reviveBudget");
        Game.walkTo(xs[2], ys[2]);
        Game.await("the revive", () -> sizes[2] == 10);
        // The revive must take exactly 256 from the budget read before the walk.
        assertEquals(reviveBudget - 256, (int) Game.get(GameState.class, "reviveBudget"));
        Game.await("its message", () -> Game.screen() == 4);
        assertEquals("Done.", Game.item(0));
        Game.dismissMessages();
    }
}
