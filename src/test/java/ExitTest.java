import org.junit.Test;
import org.microemu.MIDletBridge;
import static org.junit.Assert.*;

/**
 * Exit asks "exit?" (37); no returns to the menu, yes ends the MIDlet through notifyDestroyed.
 * Without --quit, MicroEmulator answers notifyDestroyed by making its launcher the current MIDlet
 * instead of ending the JVM.
 */
public class ExitTest extends Harness {
    @Test
    public void noReturnsYesEndsTheMidlet() throws Exception {
        toMenu(false);
        open(6);
        assertEquals(text(37), new String((byte[]) menu("exitPanel", "text")));
        assertTextDrawn("exit question");
        // "no" is preselected, so a single fire answers no.
        key(FIRE); // "no" is preselected
        waitFor("back on the menu", () -> num("subState") == 0 && num("command") == -1 && get("exitPanel") == null, 3000);
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        open(6);
        // DOWN moves the choice to yes.
        key(DOWN);
        key(FIRE);
        waitFor("MIDlet destroyed", () -> MIDletBridge.getCurrentMIDlet() != midlet, 3000);
        // The launcher becomes current instead of the JVM ending.
        assertEquals("org.microemu.app.launcher.Launcher", MIDletBridge.getCurrentMIDlet().getClass().getName());
        // GameScreen's loop flag is cleared once the MIDlet is destroyed.
        assertEquals(Boolean.FALSE, stat("GameScreen", "running"));
    }
}
