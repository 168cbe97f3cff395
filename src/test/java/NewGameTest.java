/*
 * Runs New game twice. With no progress, the tutorial question defaults to yes, and fire plays
 * level index 18 through dialogs 23 to 25 to the level list without saving. Progress is then
 * written into the engine fields, so Continue becomes bar item 0 and New game moves to item 1. The
 * erase question defaults to no; down and fire clear the goals and record 1 and bring up the
 * tutorial question again, where fire goes straight to the list. Text 33 is first replaced by a
 * longer sentence so that the panel heading must wrap.
 */
import javax.microedition.rms.RecordStore;
import org.junit.Test;
import static org.junit.Assert.*;

/** New game asks "tutorial?" (34); yes plays the tutorial (dialogs 23-25) to the level list; with progress it first asks "erase?" (33). */
public class NewGameTest extends Harness {
    static String panelText() throws Exception {
        return new String((byte[]) menu("newGamePanel", "text"));
    }

    static void dialog(int t) throws Exception {
        // Dialogs are recognised by their text, and the long timeout covers the play in between.
        waitFor("dialog " + t, () -> flag("dialogActive") && new String((byte[]) get("dialogText")).equals(text(t)), 20000);
        closeDialog();
    }

    @Test
    public void tutorialThenEraseProgress() throws Exception {
        toMenu(false);
        open(0);
        assertEquals(text(34), panelText());
        assertEquals(1, menu("newGamePanel", "selectedIndex")); // yes
        assertTextDrawn("tutorial question");
        key(FIRE);
        waitFor("tutorial level", () -> num("mode") == 2 && num("levelIndex") == 18, 5000);
        assertTrue(((Number) of(get("currentLevel"), "columns")).intValue() > 0); // map "t" loaded
        dialog(23);
        waitFor("exit reached", () -> num("screen") == 6, 20000);
        dialog(24);
        dialog(25);
        listReady();
        assertFalse(flag("hasProgress")); // the tutorial saves nothing

        // progress, as after a finished level
        ((boolean[][]) get("savedGoalsMet"))[0][0] = true;
        set("levelsReached", Integer.valueOf(2));
        set("hasProgress", Boolean.TRUE);
        ((byte[][]) get("texts"))[33] = "Erase all the saved progress and start again from the first level?".getBytes();
        key(SOFT_R);
        menuReady();
        assertEquals(text(10), new String(((byte[][]) menu("mainMenu", "items"))[0])); // Continue
        open(1);
        assertEquals(text(33), panelText());
        assertEquals(0, menu("newGamePanel", "selectedIndex")); // no
        key(DOWN);
        key(FIRE);
        waitFor("tutorial question", () -> panelText().equals(text(34)), 3000);
        // Painting one frame makes the panel lay out the new text; its lineCount must then be 0,
        // with nothing left over from the wrapped erase heading.
        frame(); // laid out again after the wrapped heading
        assertEquals(0, ((Number) menu("newGamePanel", "lineCount")).intValue());
        assertFalse(((boolean[][]) get("savedGoalsMet"))[0][0]);
        // The erase has already rewritten record 1, before any level is played.
        RecordStore rs = RecordStore.openRecordStore("wwwfools", false);
        byte[] saved = rs.getRecord(1);
        rs.closeRecordStore();
        assertEquals(1, saved[0]); // levelsReached back to 1
        assertEquals(0, saved[11]);
        key(FIRE); // no
        listReady();
        // With levelsReached back at 1, row 1 shows the locked text again.
        assertEquals(text(42), new String(((byte[][]) menu("levelListMenu", "items"))[1]));
    }
}
