import java.util.Vector;
import org.junit.Test;
import static org.junit.Assert.*;

/** The final boss (level 15, stage kind 5) opened with all goals met: intro (78), platforms, rocks, hits; win: tally, ending, name entry; then lost once. */
public class FinalBossTest extends Harness {
    /** From the level list's last row, through the intro dialog, to the platforms (step 7). */
    static void toBoss() throws Exception {
        // Row 12, the last row, reads text 97 and is open only with every goal met.
        assertEquals(text(97), new String(((byte[][]) menu("levelListMenu", "items"))[12]));
        pickRow(12);
        waitFor("boss stage", () -> num("mode") == 2 && num("screen") == 5 && num("bossKind") == 5, 5000);
        assertEquals(15, num("levelIndex"));
        waitFor("intro dialog", () -> flag("bossDialog"), 15000);
        assertEquals(text(78), new String((byte[]) get("bossText")));
        assertTextDrawn("intro dialog");
        key(FIRE);
        waitFor("platforms", () -> num("bossStep") == 7, 3000);
    }

    /** Steers under the platforms until cond holds: to the other side of the first touch (a hit), or always left. */
    static void steer(boolean pairs, java.util.concurrent.Callable<Boolean> cond) throws Exception {
        // The loop has its own 30 s limit, because steering presses keys while it waits.
        long end = System.currentTimeMillis() + 30000;
        while (!cond.call().booleanValue()) {
            assertTrue("timed out steering", System.currentTimeMillis() < end);
            // After a left touch (side 0) in pairs mode it heads to the right platform at x 138.
            // Otherwise it heads to the left one at 38.
            int x = pairs && num("touchedSide") == 0 ? 138 : 38; // the right and left platforms
            // A dead zone of ±4 px stops it from swinging back and forth around the target.
            int code = px() < x - 4 ? RIGHT : px() > x + 4 ? LEFT : 0;
            // Keys are sent only during the platform step, so nothing is pressed while rocks fall.
            if (code != 0 && num("bossStep") == 7) {
                call(gameScreen, "keyPressed", screen, code);
                // 60 ms gives a shorter push than key()'s 100 ms, for finer steps.
                Thread.sleep(60);
                call(gameScreen, "keyReleased", screen, code);
            }
            Thread.sleep(40);
        }
    }

    @Test
    public void winThenLose() throws Exception {
        toLevelList();
        allGoals();
        key(SOFT_R); // the list is rebuilt with the final row open
        menuReady();
        newGame();
        toBoss();
        Object boss = get("boss");
        // 30 health is two hits of 15.
        put(boss, "health", Integer.valueOf(30)); // two hits
        steer(true, () -> num("bossStep") == 8);
        assertEquals(15, of(boss, "health"));
        // A hit clears the rising platforms before the rocks start.
        assertEquals(0, ((Vector) get("risingPlatforms")).size());
        waitFor("rocks fall", () -> num("rockPattern") != -1, 3000);
        steer(true, () -> num("bossStep") >= 11);
        assertEquals(0, of(boss, "health"));
        waitFor("tally", () -> num("mode") == 5, 15000);
        key(FIRE);
        waitFor("tally done", () -> num("tallyPhase") == 3, 3000);
        key(FIRE);
        waitFor("ending picture", () -> num("screen") == 10 && get("endingPicture") != null && !flag("loading"), 3000);
        assertTextDrawn("ending");
        key(FIRE);
        waitFor("name entry", () -> num("screen") == 9, 3000);
        key(RIGHT);
        key(RIGHT);
        key(RIGHT);
        key(FIRE);
        waitFor("high scores", () -> num("state") == 4 && num("command") == 4 && num("subState") != 6, 3000);
        long score = ((Long) get("finalScore")).longValue();
        assertTrue(new String((byte[]) get("dialogText")).contains("{" + score + "#"));

        key(SOFT_R);
        menuReady();
        key(FIRE); // Continue
        listReady();
        toBoss();
        // At 0 lives with 10 energy, one left-left pair (20 damage) or a spike ends the game.
        put(get("player"), "lives", Byte.valueOf((byte) 0));
        put(get("player"), "health", Integer.valueOf(10));
        steer(false, () -> pl("lives") < 0); // left twice, or a spike
        // Screen 9 is name entry when the score earns a table row, and screen 8 is "try again?"
        // otherwise.
        waitFor("game over", () -> num("screen") == 9 || num("screen") == 8, 15000);
        assertTrue(flag("gameFinished"));
        assertEquals(5, num("gameOverReason"));
    }
}
