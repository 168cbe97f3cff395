/*
 * Plays the first level from the level list to its exit and checks the whole finish sequence
 * through the engine's static fields: the results screen with both goals saved, the tally's coin
 * and time bonuses, the final score, the unlocked second row and the bytes of record 1 in the
 * "wwwfools" store. Fire is pressed through GameScreen and released only after both bonuses are
 * read, so the expected total is fixed before the tally adds it up.
 */
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import static org.junit.Assert.*;

/** A0 played to its exit: results with goals marked, tally (score, coins x 100, time), progress saved, next level open. */
public class FinishTest extends Harness {
    @Test
    public void exitResultsTallySaveNextLevel() throws Exception {
        toLevelList();
        play(0);
        waitFor("exit", () -> num("screen") == 6, 20000); // drifting down the middle of a0
        assertTrue(num("coins") >= 3);
        waitFor("results", () -> num("mode") == 4, 10000);
        assertTrue(flag("showingResults"));
        assertEquals(text(60), new String((byte[]) get("briefingTitle")));
        assertArrayEquals(new boolean[] {true, true}, ((boolean[][]) get("savedGoalsMet"))[0]);
        assertTextDrawn("results");
        long score = ((Long) get("levelScore")).longValue();
        // Elapsed play time in whole seconds: currentTime minus pausedTime, integer-divided by
        // 1000.
        long seconds = (((Long) get("currentTime")).longValue() - ((Long) get("pausedTime")).longValue()) / 1000;
        call(gameScreen, "keyPressed", screen, FIRE); // read the tally before it counts down
        waitFor("tally", () -> num("mode") == 5, 3000);
        long bonus = ((Long) get("coinBonus")).longValue(), time = ((Long) get("timeBonus")).longValue();
        call(gameScreen, "keyReleased", screen, FIRE);
        // With 40 seconds elapsed, the expected time bonus is (120 - 40) * 25 = 2000.
        assertEquals((120 - seconds) * 25, time);
        assertEquals(num("coins") * 100, bonus);
        long total = score + bonus + time;
        assertTextDrawn("tally");
        key(FIRE); // counts the rest at once
        waitFor("tally done", () -> num("tallyPhase") == 3, 3000);
        // The fast-forwarded tally must end on exactly score + coin bonus + time bonus.
        assertEquals(total, ((Long) get("finalScore")).longValue());
        key(FIRE);
        listReady();
        assertEquals(2, num("levelsReached"));
        // The second row is now open with 0 of 2 goals, and the cursor moves onto it.
        assertEquals(text(38) + "-2 (0/2)", new String(((byte[][]) menu("levelListMenu", "items"))[1]));
        assertEquals(1, menu("levelListMenu", "selectedIndex"));
        RecordStore rs = RecordStore.openRecordStore("wwwfools", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        // Record layout: byte 0 is levelsReached, bytes 2 to 9 are the final score read as a
        // big-endian long, and goal bytes start at 11.
        assertEquals(2, saved[0]);
        assertEquals(total, java.nio.ByteBuffer.wrap(saved, 2, 8).getLong());
        assertEquals(1, saved[11]); // both goals of a0
        assertEquals(1, saved[12]);
    }
}
