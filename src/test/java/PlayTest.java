import java.util.Vector;
import org.junit.Test;
import static org.junit.Assert.*;

/** Play a0 (wall, coins and a goal announced, bumper, hazard, power-down, power-up, checkpoint, current, shots) and a1 (trap, enemy, extra life). */
public class PlayTest extends Harness {
    /** Waits until hurt, hop and push are over: the next hit counts and fire throws again. */
    static void recover() throws Exception {
        waitFor("recovered", () -> pl("hurtTimer") == 0 && pl("hopTimer") == 0 && pl("pushTimer") == 0, 5000);
    }

    @Test
    public void itemsHazardsShotsAndWalls() throws Exception {
        toLevelList();
        play(0);
        assertTextDrawn("HUD");
        int left = px();
        // Up to ten presses, stopping at the first drop in health.
        for (int i = 0; i < 10 && pl("health") == 100; i++) {
            key(LEFT); // steers into the wall block of rows 7-8
        }
        assertEquals("the wall costs 20", 80, pl("health"));
        assertTrue(px() < left); // steered left
        recover();
        for (int i = 1; i <= 3; i++) {
            Object coin = touch(6, 0);
            final int n = i;
            waitFor("coin " + i, () -> num("coins") == n, 3000);
            assertEquals(1, of(coin, "state"));
        }
        // Three coins at 10 points each.
        assertEquals(30L, get("levelScore"));
        waitFor("goal announced", () -> ((boolean[]) get("goalsMet"))[0] && num("announcedItem") == 0, 3000);

        touch(16, -1); // bumper: damage 10, pushed 10 px
        int bx = px();
        waitFor("bumper", () -> pl("health") == 70, 3000);
        assertTrue(Math.abs(px() - bx) >= 10);
        recover();
        touch(18, -1); // hazard: damage 20
        waitFor("hazard", () -> pl("health") == 50, 3000);
        recover();
        touch(6, 1); // power-down: a sixth of the energy
        // 50 - 50/6 = 50 - 8 = 42 with integer division.
        waitFor("power-down", () -> pl("health") == 42 && pl("pushTimer") > 0, 3000);
        touch(6, 2); // power-up: a quarter more energy, hop
        waitFor("power-up", () -> num("powerUps") == 1 && pl("hopTimer") > 0, 3000);
        // 42 + 42/4 = 42 + 10 = 52.
        assertEquals(52, pl("health"));
        touch(7, -1);
        waitFor("checkpoint", () -> flag("checkpointReached"), 3000);
        Object current = touch(19, -1); // pushes right 12 px a frame
        int cx = ((Integer) of(of(current, "mainSprite"), "x")).intValue();
        // Moved at least one frame's 12 px past the current's x.
        waitFor("current", () -> px() >= cx + 12, 3000);

        recover();
        // Four presses after recovering: only three shots are fired, and no more than three
        // projectiles are alive.
        for (int i = 0; i < 4; i++) {
            key(FIRE);
        }
        assertEquals(3, num("shotsFired")); // a burst is three shots
        assertTrue(((Vector) get("projectiles")).size() <= 3);

        key(SOFT_R); // pause, Quit (up wraps to it), yes: the menu; then play a1
        // Up from Resume wraps to Quit; down then moves to yes in the quit question.
        key(UP);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        menuReady();
        ((boolean[][]) get("savedGoalsMet"))[0][0] = true; // a1 open
        newGame();
        play(1);
        touch(8, -1); // trap: costs 1, holds the player until it has sprung
        waitFor("trap", () -> pl("health") == 99 && ((Boolean) of(get("player"), "frozen")).booleanValue(), 3000);
        waitFor("let go", () -> !((Boolean) of(get("player"), "frozen")).booleanValue(), 5000);
        recover();
        touch(9, -1); // enemy: damage 20
        // 99 after the trap, minus 20.
        waitFor("enemy", () -> pl("health") == 79, 3000);
        touch(6, 3); // extra life
        waitFor("extra life", () -> pl("lives") == 3, 3000);
        recover();
        Object enemy = of(touch(9, -1), "mainSprite"); // shot from 25 px to its left
        call(get("player").getClass(), "setPosition", get("player"), (Integer) of(enemy, "x") - 25, (Integer) of(enemy, "y"));
        for (int i = 0; i < 3; i++) {
            key(FIRE);
        }
        waitFor("enemy shot", () -> num("enemiesKilled") == 1, 3000);
    }
}
