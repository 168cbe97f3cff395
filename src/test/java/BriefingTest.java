import org.junit.Test;
import static org.junit.Assert.*;

/** Picking an open level shows its briefing (mode 4: header, goals of /m.0, done marks); back returns, fire plays. */
public class BriefingTest extends Harness {
    @Test
    public void briefingShowsGoalsBackAndPlay() throws Exception {
        toLevelList();
        ((boolean[][]) get("savedGoalsMet"))[0][1] = true; // goal 2 of a0 already met
        pickRow(0);
        waitFor("briefing", () -> num("mode") == 4, 3000);
        // The title is the level number, "-", text 47, a space, and text 61.
        assertEquals("1-" + text(47) + " " + text(61), new String((byte[]) get("briefingTitle")));
        byte[][] goals = (byte[][]) get("goalRows");
        assertEquals(2, goals.length);
        // Each goal row is {goal kind, amount}.
        assertArrayEquals(new byte[] {0, 3}, goals[0]); // 3 coins
        assertArrayEquals(new byte[] {1, 90}, goals[1]); // within 90 s
        assertArrayEquals(new boolean[] {false, true}, (boolean[]) get("goalsMet"));
        assertNotNull(get("goalDoneMark")); // the done mark
        assertTextDrawn("briefing");
        key(SOFT_R);
        listReady();
        pickRow(0);
        waitFor("briefing again", () -> num("mode") == 4, 3000);
        key(FIRE);
        // Fire starts the wipe (screen 1) and then the countdown (screen 3), which is held by the
        // world intro dialog.
        waitFor("intro wipe", () -> num("mode") == 2 && num("screen") == 1, 3000);
        waitFor("countdown", () -> num("screen") == 3, 3000);
        assertEquals(text(18), new String((byte[]) get("dialogText"))); // world intro
        closeDialog();
        // Once the dialog is closed, the countdown has one step left.
        assertEquals(1, num("countdownSteps")); // "GO" (55) is drawn
        waitFor("play", () -> num("screen") == 4, 3000);
    }
}
