/*
 * Checks that progress survives a full MIDlet restart backed by a file record store in a fresh
 * temporary home directory. The first run collects three coins, moves the player onto the level
 * exit and steps through the results and tally with FIRE, which saves. It then writes table rows
 * directly, saves the tables, snapshots the score and four tables, and exits through the menu. The
 * second run starts with fresh classes and compares the loaded state against those snapshots, then
 * checks the main menu and the level list labels. The temporary directory is deleted at the end.
 */
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Comparator;
import org.junit.Test;
import static org.junit.Assert.*;

/** After a finished level and an exit, a restart (file record store) brings back goals, open levels, score, sound and both tables. */
public class SavedGameTest extends Harness {
    /**
     * Passed to both start-ups so the second run reads the same files the first run wrote.
     */
    static final String[] FILE_RMS = {"--rms", "file"};

    /**
     * Each row is cloned into a new outer array, so later changes to the engine's tables cannot
     * alter the snapshot; a null row would throw.
     */
    static byte[][] copy(String table) throws Exception {
        byte[][] t = (byte[][]) get(table);
        byte[][] c = new byte[t.length][];
        for (int i = 0; i < t.length; i++) {
            c[i] = t[i].clone();
        }
        return c;
    }

    @Test
    public void progressComesBackAfterRestart() throws Exception {
        // A new temporary directory means the store starts empty on every run.
        File home = Files.createTempDirectory("rms").toFile();
        System.setProperty("user.home", home.getPath()); // the store lives in user.home/.microemulator
        toMenu(true, FILE_RMS); // sound on
        newGame();
        play(0);
        // The 200 ms pause gives each coin touch time to register before the next one.
        for (int i = 0; i < 3; i++) {
            touch(6, 0); // a coin
            Thread.sleep(200);
        }
        Object exit = of(get("currentLevel"), "exit");
        // Placing the player at x 120, 30 px above the exit's y, lets normal play carry it into
        // the exit; results may take up to 10000 ms.
        call(get("player").getClass(), "setPosition", get("player"), 120, ((Integer) of(exit, "y")).intValue() - 30);
        waitFor("results", () -> num("mode") == 4, 10000);
        key(FIRE);
        waitFor("tally", () -> num("mode") == 5, 3000);
        key(FIRE);
        waitFor("tally done", () -> num("tallyPhase") == 3, 3000);
        key(FIRE); // saves
        listReady();
        // table rows as a name entry leaves them (the name entry itself is DeathTest's and BonusGameTest's)
        ((byte[][]) get("highScores"))[0] = java.nio.ByteBuffer.allocate(8).putLong(4321).array();
        ((byte[][]) get("bonusInitials"))[4] = "XYZ".getBytes();
        // The rows are set directly on the arrays, so this call is what writes them to the store;
        // 4321 goes in as eight big-endian bytes.
        invoke(engine, "saveTimeTables", null);
        long score = ((Long) get("finalScore")).longValue();
        // The snapshot is taken after saving, so the second run is compared against what was
        // stored.
        byte[][] tableA = copy("highScores"), names = copy("highScoreInitials"), best = copy("bonusScores"), bestNames = copy("bonusInitials");
        key(SOFT_R);
        menuReady();
        open(7); // Exit
        key(DOWN);
        key(FIRE);
        // The first run is over once the bridge reports a MIDlet other than the saved reference.
        waitFor("MIDlet destroyed", () -> org.microemu.MIDletBridge.getCurrentMIDlet() != midlet, 3000);

        // The old engine class is kept so the assertion below shows the classes were loaded again,
        // so no static state carried over.
        Class before = engine;
        start(FILE_RMS);
        assertNotSame("fresh classes", before, engine);
        assertTrue(flag("hasProgress"));
        assertEquals(2, num("levelsReached"));
        assertEquals(score, ((Long) get("finalScore")).longValue());
        assertTrue(Arrays.equals(new boolean[] {true, true}, ((boolean[][]) get("savedGoalsMet"))[0]));
        // 50 is the volume restored from the saved sound choice of the first run.
        assertEquals(50, stat("SoundManager", "effectVolume"));
        assertTrue(Arrays.deepEquals(tableA, (byte[][]) get("highScores")));
        assertTrue(Arrays.deepEquals(names, (byte[][]) get("highScoreInitials")));
        assertTrue(Arrays.deepEquals(best, (byte[][]) get("bonusScores")));
        assertTrue(Arrays.deepEquals(bestNames, (byte[][]) get("bonusInitials")));
        key(DOWN);
        key(FIRE); // sound on
        waitFor("splash", () -> num("state") == 3, 3000);
        key(SOFT_L);
        menuReady();
        assertEquals(8, ((byte[][]) menu("mainMenu", "items")).length);
        key(FIRE); // Continue
        listReady();
        // "(2/2)" reflects both goals met on the first level; the second level is open but has
        // none.
        assertEquals(text(38) + "-1 (2/2)", new String(((byte[][]) menu("levelListMenu", "items"))[0]));
        assertEquals(text(38) + "-2 (0/2)", new String(((byte[][]) menu("levelListMenu", "items"))[1]));
        // Paths are sorted in reverse so files are deleted before the directories that contain
        // them.
        Files.walk(home.toPath()).sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
    }
}
