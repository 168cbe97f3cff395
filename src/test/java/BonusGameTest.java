/*
 * Plays the bonus game from the main menu through its intro dialog, item pickups and bomb waves,
 * then forces a death and checks name entry and the saved bonus table. chase presses left or right
 * toward a target sprite's x and refills the player's health on every pass, so the player survives
 * until the condition holds. The steps must run in this order, since each waits on the state left
 * by the previous one.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** Bonus game (level 20, stage kind 2): intro (79), items, speed-up, bomb waves, metres; death: name entry in table 2, game over. */
public class BonusGameTest extends Harness {
    /** Until cond holds: keeps the player alive and steers toward the x of the rising sprite (if any). */
    static void chase(String sprite, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // Limit of 20 seconds; a stuck chase fails the assertion instead of hanging.
        long end = System.currentTimeMillis() + 20000;
        while (!cond.call().booleanValue()) {
            assertTrue("timed out chasing " + sprite, System.currentTimeMillis() < end);
            // Health is restored on every pass, so hits taken while chasing never end the run
            // early.
            put(get("player"), "health", Integer.valueOf(100));
            int dx = sprite == null ? 0 : ((Integer) of(get(sprite), "x")).intValue() - px();
            // Within 4 pixels of the target, or with no target, it only waits 100 ms, so the
            // player is not pushed past the target.
            if (Math.abs(dx) > 4) {
                key(dx > 0 ? RIGHT : LEFT);
            } else {
                Thread.sleep(100);
            }
        }
    }

    @Test
    public void itemsBombsDeathAndBonusTable() throws Exception {
        toMenu(false);
        key(DOWN);
        key(FIRE); // Bonus game
        waitFor("stage", () -> num("state") == 5 && num("mode") == 2 && num("screen") == 5, 5000);
        assertEquals(20, num("levelIndex"));
        assertEquals(2, num("bossKind"));
        assertTrue(flag("stageActive"));
        waitFor("intro dialog", () -> flag("bossDialog") && num("bossStep") == 5, 10000);
        assertEquals(text(79), new String((byte[]) get("bossText")));
        assertTextDrawn("intro dialog");
        key(FIRE);
        waitFor("chase", () -> num("bossStep") >= 6, 3000);

        int metres = num("distanceMetres");
        chase("bonusItem", () -> ((Integer) of(get("bonusItem"), "animation")).intValue() == 7); // picked: +50 m
        assertTrue(num("distanceMetres") >= metres + 50);
        chase("jetpackItem", () -> ((Boolean) of(get("player"), "turbo")).booleanValue());

        Object[] warnings = (Object[]) get("bombWarnings"), bombs = (Object[]) get("bombs");
        chase(null, () -> num("bossStep") == 8); // the boss rises and drops bombs
        // Beyond the flag, at least one pixel of that colour must appear in the captured frame, so
        // the warning is actually drawn.
        waitFor("a warning drawn", () -> ((Boolean) of(warnings[0], "visible")).booleanValue() && count(frame(), 0xFF3030) > 0, 5000);
        waitFor("then its bomb", () -> ((Boolean) of(bombs[0], "visible")).booleanValue(), 5000);
        int y = ((Integer) of(bombs[0], "y")).intValue();
        waitFor("bomb falls", () -> ((Integer) of(bombs[0], "y")).intValue() > y, 3000);
        int w = ((Integer) stat("GameScreen", "width")).intValue(), lane = ((Integer) of(bombs[0], "x")).intValue();
        // The three lanes sit at a sixth, a half and five sixths of the width. With w 176 these
        // are 29, 88 and 146 after integer division.
        assertTrue("bomb in a lane: " + lane, lane == w / 6 || lane == w / 2 || lane == 5 * w / 6);

        set("distanceMetres", Integer.valueOf(2500)); // enough metres for the table
        put(get("player"), "health", Integer.valueOf(30)); // lives are 0 here: the next hit kills
        waitFor("hit and death", () -> num("screen") == 9, 30000);
        // The recorded score must include the 2500 metres forced above.
        long metresNow = ((Long) get("finalScore")).longValue();
        assertTrue(metresNow >= 2500);
        assertTextDrawn("name entry");
        // Three right presses move the name cursor to its confirm slot before fire.
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        waitFor("game over", () -> num("screen") == 8, 3000);
        // The first row of the bonus table starts with the new score as a big-endian long, and the
        // next row must hold 2000.
        assertEquals(metresNow, java.nio.ByteBuffer.wrap(((byte[][]) get("bonusScores"))[0]).getLong());
        assertEquals(2000, java.nio.ByteBuffer.wrap(((byte[][]) get("bonusScores"))[1]).getLong());
        key(UP);
        key(FIRE); // no
        waitFor("high scores", () -> num("state") == 4 && num("command") == 4 && num("subState") != 6, 3000);
    }
}
