/*
 * Opens the high-scores command (bar item 3) with only the default tables, checks that the dialog
 * text starts with one heading and holds the other along with five rows each, then pages down to
 * the second table and back before closing it.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** High scores shows both tables (35, 36) with their defaults, paged with up/down. */
public class HighScoresTest extends Harness {
    @Test
    public void showsDefaultTablesPaged() throws Exception {
        toMenu(false);
        open(3);
        String shown = new String((byte[]) get("dialogText"));
        assertTrue(shown, shown.startsWith(text(35)));
        assertTrue(shown, shown.contains(text(36)));
        for (int row = 0; row < 5; row++) {
            // Defaults fall by 25 from 1000 and by 50 from 2000: rows 0 to 4 run 1000 to 900 and
            // 2000 to 1800.
            assertTrue(shown, shown.contains("GLU {" + (1000 - row * 25) + "#"));
            assertTrue(shown, shown.contains("ULG {" + (2000 - row * 50) + "#"));
        }
        assertTextDrawn("first table");
        assertTrue(num("pageCount") >= 2); // one page per table
        key(DOWN);
        waitFor("second page", () -> num("currentPage") == 1, 3000);
        assertTextDrawn("second table");
        key(UP);
        waitFor("first page again", () -> num("currentPage") == 0, 3000);
        key(SOFT_R);
        waitFor("back on the bar", () -> num("subState") == 0, 3000);
    }
}
