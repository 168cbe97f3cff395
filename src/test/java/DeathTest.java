/*
 * Plays level 0 to a checkpoint, then kills the player three times by steering into the left wall
 * with little energy. The checks cover the respawn, the name entry that writes the score table to
 * record 2 of the game's record store, and both answers to the retry question. Each later death
 * depends on the lives and score set just before it.
 */
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import static org.junit.Assert.*;

/** Energy gone: a life lost and respawn at the checkpoint; lives below 0: name entry, "try again?" (44) yes and no. */
public class DeathTest extends Harness {
    /** With little energy left, steers left into the wall until the player dies. */
    static void dieOnWall() throws Exception {
        put(get("player"), "health", Integer.valueOf(5));
        // At most 20 left presses, stopping as soon as mode reads 1.
        for (int i = 0; i < 20 && pl("mode") != 1; i++) {
            key(LEFT);
        }
        assertEquals(1, pl("mode")); // dying
    }

    static void setLives(int n) throws Exception {
        put(get("player"), "lives", Byte.valueOf((byte) n));
    }

    @Test
    public void respawnNameEntryRetryAndQuit() throws Exception {
        toLevelList();
        play(0);
        Object checkpoint = touch(7, -1);
        waitFor("checkpoint", () -> flag("checkpointReached"), 3000);
        dieOnWall();
        // One life fewer after the first death.
        assertEquals(1, pl("lives"));
        waitFor("respawn", () -> pl("mode") == 0, 5000);
        assertEquals(4, num("screen"));
        assertEquals(100, pl("health"));
        int cy = ((Integer) of(of(checkpoint, "mainSprite"), "y")).intValue();
        // Respawned at or below the checkpoint's y.
        assertTrue(((Integer) of(of(get("player"), "barrelSprite"), "y")).intValue() >= cy); // at the checkpoint

        // With no lives left, the next death leads to name entry instead of a respawn.
        setLives(0);
        set("finalScore", Long.valueOf(5000));
        dieOnWall();
        waitFor("name entry", () -> num("screen") == 9, 5000);
        assertTextDrawn("name entry");
        char first = ((char[]) get("playerName"))[0];
        key(DOWN); // next letter
        key(RIGHT);
        key(RIGHT);
        key(RIGHT); // the confirm slot
        assertEquals(3, num("nameCursor"));
        key(FIRE);
        waitFor("try again?", () -> num("screen") == 8, 3000);
        assertEquals(text(44), new String((byte[]) menu("gameOverMenu", "text")));
        // The DOWN press raised the first initial by one.
        assertEquals(first + 1, ((byte[][]) get("highScoreInitials"))[0][0]);
        RecordStore rs = RecordStore.openRecordStore("wwwfools", false);
        // Each row of record 2 is 11 bytes: initials from byte 0 and a big-endian long score at
        // bytes 3 to 10. The next row's score is therefore at bytes 14 to 21.
        byte[] tables = rs.getRecord(2);
        rs.closeRecordStore();
        assertEquals(first + 1, tables[0]);
        assertEquals(5000, java.nio.ByteBuffer.wrap(tables, 3, 8).getLong());
        assertEquals(1000, java.nio.ByteBuffer.wrap(tables, 14, 8).getLong()); // the old top row moved down
        assertTextDrawn("try again?");
        key(FIRE); // yes
        waitFor("retry", () -> num("screen") == 4 && pl("mode") == 0, 3000);
        // Retrying restores 2 lives and full health.
        assertEquals(2, pl("lives"));
        assertEquals(100, pl("health"));

        setLives(0);
        dieOnWall();
        waitFor("try again? (no table row)", () -> num("screen") == 8, 5000);
        key(UP);
        key(FIRE); // no
        waitFor("high scores", () -> num("state") == 4 && num("command") == 4 && num("subState") != 6, 3000);
        // The high score text contains the 5000 entered above, written as {5000#.
        assertTrue(new String((byte[]) get("dialogText")).contains("{5000#"));
    }
}
