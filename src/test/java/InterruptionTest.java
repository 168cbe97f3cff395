/*
 * Checks that pauseApp on the MIDlet and hideNotify on the screen each set the engine's
 * interrupted flag, stop the music and clear SoundManager.musicPlayer, and make the menu ignore
 * keys until '*' resumes it. Before each interruption a dynamic proxy Player is placed in
 * musicPlayer and logs every method name, so the test can see that stop was called.
 */
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.media.Player;
import org.junit.Test;
import static org.junit.Assert.*;

/** PauseApp or hideNotify stops sound and holds the engine until '*'; then the menu goes on. */
public class InterruptionTest extends Harness {
    /**
     * A started music player that records the calls made on it (a real one needs an audio device).
     */
    static List<String> playMusic() throws Exception {
        List<String> calls = new ArrayList<String>();
        // Every call is logged by name; getState reports STARTED so the player counts as playing,
        // and other methods return null.
        Object player = Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class}, (p, m, a) -> {
            calls.add(m.getName());
            return m.getName().equals("getState") ? Integer.valueOf(Player.STARTED) : null;
        });
        // The field is static and is cleared by each interruption, so a fresh proxy is set before
        // the second one.
        field(cls("SoundManager"), "musicPlayer").set(null, player);
        return calls;
    }

    static void interruptAndResume(String how, List<String> music) throws Exception {
        // The first run starts on index 0 and ends on 1, so the second run starts on 1 and ends on
        // 2.
        int before = selected();
        waitFor("engine holds after " + how, () -> ((Boolean) get("interrupted")).booleanValue(), 3000);
        assertTrue("music stopped: " + music, music.contains("stop"));
        assertNull(stat("SoundManager", "musicPlayer"));
        key(DOWN);
        // An extra wait, so that a step the held engine made late would still show up.
        Thread.sleep(200);
        assertEquals("keys are ignored while held", before, selected());
        key(STAR);
        waitFor("'*' resumes", () -> !((Boolean) get("interrupted")).booleanValue(), 3000);
        key(DOWN);
        waitFor("menu answers keys again", () -> selected() == before + 1, 3000);
    }

    @Test
    public void pauseAndHideHoldUntilStar() throws Exception {
        toMenu(true);
        List<String> music = playMusic();
        call(midlet.getClass(), "pauseApp", midlet);
        interruptAndResume("pauseApp", music);
        music = playMusic();
        call(gameScreen, "hideNotify", screen);
        interruptAndResume("hideNotify", music);
    }
}
