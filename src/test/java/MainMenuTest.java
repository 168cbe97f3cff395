/*
 * Checks the main-menu bar with no saved progress: its seven labels against the texts table,
 * stepping with down and up with wrap-around at both ends, and opening About and closing it with
 * the right soft key, after which the bar answers keys again.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** The main-menu carousel steps with up/down, fire opens a command, right soft key closes it. */
public class MainMenuTest extends Harness {
    @Test
    public void carouselStepsOpensAndCloses() throws Exception {
        toMenu(false);
        assertTextDrawn("main menu");
        byte[][] items = (byte[][]) menu("mainMenu", "items");
        int[] labels = {9, 22, 6, 12, 7, 8, 11}; // no saved progress: no Continue
        assertEquals(labels.length, items.length);
        for (int i = 0; i < labels.length; i++) {
            assertEquals(text(labels[i]), new String(items[i]));
        }
        assertEquals(0, selected());
        key(DOWN);
        waitFor("step down", () -> selected() == 1, 3000);
        key(UP);
        waitFor("step up", () -> selected() == 0, 3000);
        // Up from index 0 wraps to the last index, 6, and down from 6 wraps back to 0.
        key(UP);
        waitFor("wrap to Exit", () -> selected() == 6, 3000);
        key(DOWN);
        waitFor("wrap to New game", () -> selected() == 0, 3000);
        open(5); // About
        assertTextDrawn("About");
        key(SOFT_R);
        // Closing resets command to -1 as well as subState to 0.
        waitFor("back on the bar", () -> num("subState") == 0 && num("command") == -1, 3000);
        assertNotNull(get("mainMenu"));
        key(DOWN);
        waitFor("bar answers keys again", () -> selected() == 1, 3000);
    }
}
