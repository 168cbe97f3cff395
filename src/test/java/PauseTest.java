/*
 * Starts level 0, pauses with the right soft key and visits each pause entry in turn, using
 * pauseStep to tell the pause menu, options, help and quit question apart. choose moves the
 * selection with DOWN and confirms it with FIRE, so each entry is entered through the same key
 * path a player would use. The test first checks the four labels and that the player's barrel
 * sprite stays still during the pause. It answers the quit question once with no, which returns to
 * the pause menu, and once with yes, which must reach the main menu with the player gone.
 */
import org.junit.Test;
import static org.junit.Assert.*;

/** Right soft key in play pauses: Resume, Options, Help (paged 13), Quit with confirm (59) to the main menu. */
public class PauseTest extends Harness {
    static int step() throws Exception {
        // The waits below expect 0 for the pause menu, 1 for options, 2 for help and 3 for the
        // quit question.
        return num("pauseStep");
    }

    static void choose(int item) throws Exception {
        // The loop stops after four presses, so a selection that never arrives fails the assertion
        // below instead of looping forever.
        for (int n = 0; n < 4 && ((Integer) menu("pauseMenu", "selectedIndex")).intValue() != item; n++) {
            key(DOWN);
        }
        // item is boxed to an Integer and compared by equals with the boxed index read from the
        // menu.
        assertEquals(item, menu("pauseMenu", "selectedIndex"));
        key(FIRE);
    }

    @Test
    public void resumeOptionsHelpQuit() throws Exception {
        toLevelList();
        play(0);
        key(SOFT_R);
        waitFor("pause", () -> num("screen") == 7 && step() == 0, 3000);
        byte[][] items = (byte[][]) menu("pauseMenu", "items");
        // These are text indices for Resume, Options, Help and Quit, in menu order.
        int[] labels = {57, 6, 7, 58};
        for (int i = 0; i < 4; i++) {
            assertEquals(text(labels[i]), new String(items[i]));
        }
        assertTextDrawn("pause menu");
        // The y position is sampled, then sampled again after 300 ms; equal values show the game
        // loop is not moving the player.
        Object y = of(of(get("player"), "barrelSprite"), "y");
        Thread.sleep(300);
        assertEquals("play holds", y, of(of(get("player"), "barrelSprite"), "y"));
        choose(0);
        waitFor("resumed", () -> num("screen") == 4, 3000);

        key(SOFT_R);
        waitFor("pause", () -> num("screen") == 7, 3000);
        choose(1);
        waitFor("options", () -> step() == 1, 3000);
        assertTextDrawn("options");
        key(SOFT_R);
        waitFor("options closed", () -> step() == 0, 3000);
        choose(2);
        waitFor("help", () -> step() == 2, 3000);
        assertEquals(text(13), new String((byte[]) get("dialogText")));
        assertTextDrawn("help");
        key(DOWN);
        waitFor("next help page", () -> num("currentPage") == 1, 3000);
        key(SOFT_R);
        waitFor("help closed", () -> step() == 0, 3000);
        choose(3);
        waitFor("quit question", () -> step() == 3, 3000);
        assertEquals(text(59), new String((byte[]) menu("quitMenu", "text")));
        assertTextDrawn("quit question");
        // FIRE without DOWN takes the preselected first answer.
        key(FIRE); // no
        waitFor("back in the pause menu", () -> step() == 0, 3000);
        choose(3);
        waitFor("quit question", () -> step() == 3, 3000);
        key(DOWN);
        key(FIRE); // yes
        // State 4 together with a null player shows the level was torn down, not just hidden.
        waitFor("main menu", () -> num("state") == 4 && get("player") == null, 3000);
    }
}
