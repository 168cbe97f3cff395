import java.util.Arrays;
import org.junit.Test;
import static org.junit.Assert.*;

/** Start-up loads its data, asks "sound?", shows three splash pictures (left soft key skips), then the menu. */
public class StartTest extends Harness {
    @Test
    public void startsThroughSoundQuestionAndSplashToMenu() throws Exception {
        start();
        // The final level-list row uses text 97.
        assertTrue(((byte[][]) get("texts")).length > 97);
        assertEquals(text(1), new String((byte[]) menu("soundMenu", "text")));
        boolean[][] goals = (boolean[][]) get("savedGoalsMet");
        assertEquals(2, goals[0].length); // goal rows of /m.0 and /m.3
        assertEquals(3, goals[14].length);
        assertNotNull(get("itemBackdrop")); // the last pack-1 picture
        assertTextDrawn("sound question");
        key(FIRE); // "no" is preselected
        waitFor("splash", () -> num("state") == 3, 3000);
        // Answering no leaves the effect volume at 0.
        assertEquals(0, stat("SoundManager", "effectVolume"));
        int[] previous = null;
        for (int k = 0; k < 3; k++) {
            final int pic = k;
            waitFor("splash picture " + k, () -> num("splashIndex") == pic, 4000);
            waitFor("splash picture " + k + " drawn", () -> count(frame(), 0) < 1000, 3000);
            int[] px = frame();
            // The first picture is compared with null, which never equals the frame.
            assertFalse("picture " + k + " differs from the one before", Arrays.equals(previous, px));
            previous = px;
        }
        key(SOFT_L);
        waitFor("left soft key skips to the menu", () -> num("state") == 4, 3000);
        // The title picture is loaded by the time the menu shows.
        assertNotNull(get("titlePicture")); // title picture
        assertTextDrawn("main menu");
    }
}
