/*
 * Opens Help (bar item 4) and About (bar item 5), checks each dialog's text against the texts
 * table and that a frame shows text, and pages Help down to its last page and one back up. It then
 * holds the engine and calls setDialogText directly, with a width between the widths of the same
 * words in the two fonts, to check that a leading "|" makes wrapping measure in font 0.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** Help and About show texts 13 and 14; the long Help text is paged with down/up. */
public class HelpAboutTest extends Harness {
    static void show(int bar, int textIndex) throws Exception {
        open(bar);
        assertEquals(text(textIndex), new String((byte[]) get("dialogText")));
        assertTextDrawn("text " + textIndex);
    }

    static void back() throws Exception {
        key(SOFT_R);
        waitFor("back on the bar", () -> num("subState") == 0, 3000);
    }

    @Test
    public void helpIsPagedAndAboutShown() throws Exception {
        toMenu(false);
        show(4, 13);
        int pages = num("pageCount");
        assertTrue("Help spans pages", pages > 1);
        for (int p = 1; p < pages; p++) {
            final int page = p;
            key(DOWN);
            waitFor("Help page " + p, () -> num("currentPage") == page, 3000);
            assertTextDrawn("Help page " + p);
        }
        key(UP);
        // From the last page, pages - 1, one up lands on pages - 2.
        waitFor("page back", () -> num("currentPage") == pages - 2, 3000);
        back();
        show(5, 14);
        back();

        // a font marker: "|" switches to font 0, and the words are measured in it
        byte[] words = "iiii iiii iiii".getBytes();
        int w0 = ((Integer) invoke(cls("BitmapFont"), "textWidth", null, 0, words)).intValue();
        int w1 = ((Integer) invoke(cls("BitmapFont"), "textWidth", null, 1, words)).intValue();
        // Font 1 must be more than 4 pixels narrower, so a width midway between the two widths
        // fits the words in font 1 but not in font 0.
        assertTrue(w1 + 4 < w0);
        hold(true);
        invoke(engine, "setDialogText", null, (w0 + w1) / 2, 98, ("|" + new String(words)).getBytes());
        int[][] breaks = (int[][]) get("lineBreaks");
        assertTrue("wrapped in font 0", breaks != null && breaks.length > 0 && breaks[0][1] == 1);
    }
}
