/*
 * Drives the options screen from the main menu and checks each effect by reading engine fields.
 * First the sound flag flips with RIGHT, LEFT and FIRE, then the right soft key leaves with a
 * positive effect volume and the progress record holds the new value. Then a goal is marked met
 * and the delete entry is confirmed, after which progress is cleared and the record store holds no
 * records. The delete part needs the store written by the first part.
 */
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import static org.junit.Assert.*;

/** Options toggles sound with right/left/fire and saves it; "delete saved data" wipes store and progress. */
public class OptionsTest extends Harness {
    static int sound() throws Exception {
        // Row 0, column 0 of the options table is the sound flag; the byte widens to int so it
        // compares with 0 and 1.
        return ((byte[][]) get("optionRows"))[0][0];
    }

    @Test
    public void soundToggleIsSavedAndDeleteWipes() throws Exception {
        toMenu(false);
        open(2);
        assertTextDrawn("options");
        assertEquals(0, sound());
        key(RIGHT);
        // The change is polled with a 3000 ms limit rather than read right after the key.
        waitFor("right turns sound on", () -> sound() == 1, 3000);
        key(LEFT);
        waitFor("left turns sound off", () -> sound() == 0, 3000);
        key(FIRE);
        waitFor("fire toggles sound", () -> sound() == 1, 3000);
        key(SOFT_R);
        waitFor("back on the bar", () -> num("subState") == 0 && get("optionsMenu") == null, 3000);
        assertTrue(((Integer) stat("SoundManager", "effectVolume")).intValue() > 0);
        RecordStore rs = RecordStore.openRecordStore("wwwfools", false);
        assertEquals(1, rs.getRecord(1)[10]); // sound byte of the progress record
        rs.closeRecordStore();

        ((boolean[][]) get("savedGoalsMet"))[0][0] = true; // some progress to wipe
        open(2);
        // DOWN moves from the sound row to the delete entry.
        key(DOWN);
        key(FIRE);
        // optionsActive turning false shows the question panel has taken over input.
        waitFor("delete question", () -> !((Boolean) get("optionsActive")).booleanValue(), 3000);
        assertEquals(text(88), new String((byte[]) menu("deletePanel", "text")));
        assertTextDrawn("delete question");
        // DOWN then FIRE picks the second answer, which is the one that deletes.
        key(DOWN);
        key(FIRE);
        waitFor("back on the options", () -> ((Boolean) get("optionsActive")).booleanValue(), 3000);
        assertFalse(((boolean[][]) get("savedGoalsMet"))[0][0]);
        rs = RecordStore.openRecordStore("wwwfools", false);
        // Zero records means the whole store was emptied, not just the progress record rewritten.
        assertEquals(0, rs.getNumRecords());
        rs.closeRecordStore();
    }
}
