import java.nio.ByteBuffer;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;
import static org.junit.Assert.*;

/** Rules of the level jobs, checked on the engine of a started a0 (held between the steps): goals, score table, records, walls. */
public class LevelRulesTest extends Harness {
    @BeforeClass
    public static void playA0() throws Exception {
        toLevelList();
        play(0);
        hold(true);
    }

    static void setLong(String name, long v) throws Exception {
        set(name, Long.valueOf(v));
    }

    static boolean evaluate(boolean atEnd) throws Exception {
        return ((Boolean) invoke(engine, "evaluateConditions", null, atEnd, 0)).booleanValue();
    }

    static byte[] record(int id) throws Exception {
        // false: the store has to exist already; MIDP throws RecordStoreNotFoundException
        // otherwise.
        RecordStore rs = RecordStore.openRecordStore("wwwfools", false);
        byte[] r = rs.getRecord(id);
        rs.closeRecordStore();
        return r;
    }

    @Test
    public void goalEvaluation() throws Exception {
        set("goalRows", new byte[][] {{0, 3}, {1, 60}, {2, 2}, {4, 16}, {6, 1}});
        boolean[][] goals = (boolean[][]) get("savedGoalsMet");
        boolean[] a0 = goals[0];
        // The saved a0 flags are swapped for five empty ones and put back in the finally block.
        goals[0] = new boolean[5];
        set("goalsMet", new boolean[5]);
        Object level = get("currentLevel");
        try {
            checkGoals(level, goals);
        } finally { // the level goes on for the other rules
            put(level, "state", 0);
            goals[0] = a0;
            set("goalsMet", new boolean[2]);
            invoke(engine, "loadLevelFile", null, 0); // a0's own goals back
        }
    }

    static void checkGoals(Object level, boolean[][] goals) throws Exception {
        set("coins", 2); set("targetKills", 1); set("powerUps", 0); set("touchCount", 0);
        setLong("pausedTime", 0); setLong("currentTime", 60999);
        assertFalse(evaluate(false)); // one short of each; time counts only at the exit; type 4 only at the end
        set("coins", 3); set("targetKills", 2); set("powerUps", 1);
        put(level, "state", 1); // at the exit: 60.999 s is within 60 s
        assertTrue(evaluate(false));
        assertArrayEquals(new boolean[] {true, true, true, false, true}, (boolean[]) get("goalsMet"));
        assertArrayEquals(new boolean[5], goals[0]); // mid-level: goalsMet only
        set("touchCount", 1);
        set("coins", 0); set("targetKills", 0); set("powerUps", 0);
        setLong("pausedTime", 0); setLong("currentTime", 61000); // the held engine moves both clocks on each frame
        assertFalse(evaluate(true));
        set("touchCount", 0);
        // Set again because the clocks moved since the previous evaluation.
        setLong("pausedTime", 0); setLong("currentTime", 61000);
        // With no touch only the type-4 goal holds at the end; the counters at zero leave the
        // other four unset in savedGoalsMet.
        assertTrue(evaluate(true));
        assertArrayEquals(new boolean[] {false, false, false, true, false}, goals[0]);
    }

    @Test
    public void scoreTableInsertion() throws Exception {
        byte[][] scores = (byte[][]) get("highScores"), names = (byte[][]) get("highScoreInitials");
        for (int i = 0; i < 5; i++) {
            // Scores are 8-byte big-endian longs, 1000, 900, 800, 700, 600, with names AAA to EAA.
            scores[i] = ByteBuffer.allocate(8).putLong(1000 - i * 100).array();
            names[i] = new byte[] {(byte) ('A' + i), 'A', 'A'};
        }
        enter(850, "NEW"); // beats 800: row 3, the rest shift down, 600 drops out
        enter(900, "TIE"); // ties go below the stored 900
        enter(800, "LOW"); // ties the last row: table unchanged
        long[] expect = {1000, 900, 900, 850, 800};
        String[] who = {"AAA", "BAA", "TIE", "NEW", "CAA"};
        for (int i = 0; i < 5; i++) {
            assertEquals(expect[i], ByteBuffer.wrap(scores[i]).getLong());
            assertEquals(who[i], new String(names[i]));
        }
        // 801 beats the last row, 800; an equal score does not enter.
        assertTrue(((Boolean) invoke(engine, "isHighScore", null, 801L, false)).booleanValue());
        assertFalse(((Boolean) invoke(engine, "isHighScore", null, 800L, false)).booleanValue());
        set("screen", 4);
        call(get("player").getClass(), "setVisible", get("player"), true);
    }

    /** Name entry (screen 9) with the cursor on the confirm slot; fire inserts finalScore. */
    static void enter(long score, String name) throws Exception {
        setLong("finalScore", score);
        set("playerName", name.toCharArray());
        set("nameCursor", 3);
        set("screen", 9);
        hold(false);
        key(FIRE);
        waitFor("saved", () -> num("screen") == 8, 3000);
        hold(true);
    }

    @Test
    public void progressRecordLayout() throws Exception {
        boolean[][] goals = (boolean[][]) get("savedGoalsMet");
        int n = 0;
        for (int i = 0; i < goals.length; i++) {
            for (int j = 0; j < goals[i].length; j++) {
                // Every third flag is set: 1, 0, 0, 1, ... across all levels in order.
                goals[i][j] = n++ % 3 == 0;
            }
        }
        set("levelsReached", 20);
        set("initialLives", 3);
        // Eight distinct bytes show the byte order in the record.
        setLong("finalScore", 0x0102030405060708L);
        field(cls("SoundManager"), "effectVolume").set(null, 50);
        invoke(engine, "saveProgress", null);
        byte[] r = record(1);
        // Record 1: levels byte, lives byte, 8 score bytes, sound byte at 10, then one byte per
        // goal flag from offset 11.
        assertEquals(11 + n, r.length);
        assertEquals(16, r[0]); // capped
        assertEquals(3, r[1]);
        for (int i = 0; i < 8; i++) {
            assertEquals(i + 1, r[2 + i]); // big-endian
        }
        assertEquals(50, r[10]);
        for (int k = 0; k < n; k++) {
            assertEquals(k % 3 == 0 ? 1 : 0, r[11 + k]);
        }

        byte[][][] t = {(byte[][]) get("highScoreInitials"), (byte[][]) get("highScores"), (byte[][]) get("bonusInitials"), (byte[][]) get("bonusScores")};
        for (int i = 0; i < 5; i++) {
            t[0][i] = new byte[] {'A', 'B', (byte) ('0' + i)};
            t[1][i] = ByteBuffer.allocate(8).putLong(100 + i).array();
            t[2][i] = new byte[] {'X', 'Y', (byte) ('0' + i)};
            t[3][i] = ByteBuffer.allocate(8).putLong(200 + i).array();
        }
        invoke(engine, "saveTimeTables", null);
        r = record(2);
        // Record 2 holds 10 rows of 11 bytes (3 initials, 8 score bytes): high scores from 0,
        // bonus table from 55.
        assertEquals(110, r.length);
        for (int i = 0; i < 5; i++) {
            assertEquals("AB" + i, new String(r, i * 11, 3));
            assertEquals(100 + i, ByteBuffer.wrap(r, i * 11 + 3, 8).getLong());
            assertEquals("XY" + i, new String(r, 55 + i * 11, 3));
            assertEquals(200 + i, ByteBuffer.wrap(r, 55 + i * 11 + 3, 8).getLong());
        }

        // Cleared first, so the checks below pass only if loadProgress restores them.
        for (boolean[] g : goals) {
            java.util.Arrays.fill(g, false);
        }
        set("levelsReached", 1);
        setLong("finalScore", 0);
        invoke(engine, "loadProgress", null); // reads the same offsets back
        assertEquals(16, num("levelsReached"));
        assertEquals(0x0102030405060708L, ((Long) get("finalScore")).longValue());
        // Flags run level by level: goals[0] is flags 0 and 1 (set, unset), goals[1][1] is flag 3,
        // set.
        assertTrue(goals[0][0] && !goals[0][1] && goals[1][1]);
    }

    /** Puts the player at (x, y) and lets the engine run until a wall pushes it. */
    static void wallAt(int x, int y) throws Exception {
        call(get("player").getClass(), "setPosition", get("player"), x, y);
        hold(false);
        // Returns once x differs from the spot set, that is after the first push.
        waitFor("pushed", () -> px() != x, 3000);
        hold(true);
    }

    @Test
    public void tileCollision() throws Exception {
        set("screen", 4);
        Object player = get("player");
        // Full health and no timers, so the first push is charged.
        put(player, "health", 100);
        put(player, "hurtTimer", 0);
        put(player, "hopTimer", 0);
        wallAt(220, 100); // the right edge of the box in wall column 14
        assertTrue(px() < 220);
        assertEquals("a push costs 20", 80, pl("health"));
        assertTrue(pl("hurtTimer") > 0);
        wallAt(20, 100); // the left edge in column 0, while stunned
        assertTrue(px() > 20);
        assertEquals("free while stunned", 80, pl("health"));
    }
}
