import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import app.font.tables.FontSource;

/**
 * The MIDlet entry point; the static instance and gameScreen are set once on first start and
 * reused on every later resume.
 */
public class GameMIDlet
extends MIDlet
implements FontSource {
    public static GameMIDlet instance;
    public static GameScreen gameScreen;

    public void startApp() {
        // The first call builds the screen and shows it. Later calls are resumes from pause and
        // only post event 1 to the screen.
        if (instance == null) {
            GameMIDlet.instance = this;
            GameMIDlet.gameScreen = new GameScreen();
            Display.getDisplay(this).setCurrent(gameScreen);
            return;
        }
        if (gameScreen != null) {
            GameScreen.postEvent(1);
        }
    }

    /**
     * Posts event 4 to the screen. It does nothing if the screen was never built.
     */
    public void pauseApp() {
        if (gameScreen != null) {
            GameScreen.postEvent(4);
        }
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Stops the screen before the platform is told the MIDlet is destroyed, so no game work runs
     * after notifyDestroyed.
     */
    public final void shutdown() {
        GameScreen.stop();
        this.destroyApp(false);
        this.notifyDestroyed();
    }

}
