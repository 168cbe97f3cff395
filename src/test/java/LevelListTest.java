import org.junit.Test;
import static org.junit.Assert.*;

/** Level list rows "world-stage (solved/total)", locked rows (42), the final row (95/96, 97); locked picks; back to the menu. */
public class LevelListTest extends Harness {
    static String row(int i) throws Exception {
        return new String(((byte[][]) menu("levelListMenu", "items"))[i]);
    }

    static int cursor() throws Exception {
        return ((Integer) menu("levelListMenu", "selectedIndex")).intValue();
    }

    @Test
    public void rowsLockedPickFinalRowAndBack() throws Exception {
        toLevelList();
        // Twelve level rows, then the final row at index 12.
        assertEquals(13, ((byte[][]) menu("levelListMenu", "items")).length);
        assertEquals(text(38) + "-1 (0/2)", row(0));
        for (int i = 1; i < 12; i++) {
            assertEquals(text(42), row(i));
        }
        assertEquals(text(95) + " 20 " + text(96), row(12)); // 80% of 25 goals
        assertEquals(0, cursor());
        assertTextDrawn("level list");
        key(DOWN);
        key(FIRE); // locked
        // The locked pick only starts the cooldown: 300 ms later mode is still 1, so no level was
        // started.
        waitFor("cooldown", () -> num("cooldown") > 0, 3000);
        Thread.sleep(300);
        assertEquals(1, num("mode"));

        // every goal met: all rows open, the final row too; Continue opens the list
        allGoals();
        set("hasProgress", Boolean.TRUE);
        key(SOFT_R);
        menuReady();
        assertEquals(text(10), new String(((byte[][]) menu("mainMenu", "items"))[0]));
        key(FIRE); // Continue
        listReady();
        assertEquals(text(38) + "-1 (2/2)", row(0));
        assertEquals(text(41) + "-3 (3/3)", row(11));
        assertEquals(text(97), row(12));
        // With every goal met the cursor opens on the final row instead of row 0.
        assertEquals(12, cursor());
        key(SOFT_R);
        waitFor("back to the menu", () -> num("state") == 4, 3000);
    }
}
