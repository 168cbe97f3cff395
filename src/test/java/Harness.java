import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.concurrent.Callable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.MIDletBridge;
import static org.junit.Assert.assertTrue;

/**
 * Starts the real GameMIDlet in MicroEmulator (headless, in this JVM) and drives it through
 * GameScreen's key handlers. The MIDlet's classes live in MicroEmulator's class loader, so the
 * engine is reached by reflection.
 */
public class Harness {
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_L = -6, SOFT_R = -7, STAR = 42;
    static Object midlet, screen;
    static Class engine, gameScreen;

    /** Launches the MIDlet and waits for the "sound?" question (state 2). */
    static void start() throws Exception {
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] {"--quiet", "GameMIDlet"});
            }
        };
        t.setDaemon(true);
        t.start();
        waitFor("MIDlet started", () -> (midlet = MIDletBridge.getCurrentMIDlet()) != null, 10000);
        ClassLoader cl = midlet.getClass().getClassLoader();
        engine = cl.loadClass("GameEngine");
        gameScreen = cl.loadClass("GameScreen");
        waitFor("screen built", () -> (screen = field(midlet.getClass(), "gameScreen").get(null)) != null, 10000);
        waitFor("sound question", () -> num("state") == 2 && settled(), 10000);
    }

    /** Starts, answers the sound question (fire = No, down + fire = Yes), skips the splash. */
    static void toMenu(boolean sound) throws Exception {
        start();
        if (sound) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("splash", () -> num("state") == 3, 3000);
        key(SOFT_L);
        waitFor("main menu", () -> num("state") == 4 && num("subState") == 0 && settled(), 3000);
    }

    /** Steps the main-menu bar down to index i and opens it; waits for the command screen. */
    static void open(int i) throws Exception {
        for (int n = 0; n < 8 && selected() != i; n++) {
            int next = (selected() + 1) % ((byte[][]) menu("bottomBar", "items")).length;
            key(DOWN);
            waitFor("menu step", () -> selected() == next, 1000);
        }
        key(FIRE);
        waitFor("command " + (i + 1), () -> num("subState") == 2 && num("command") == i + 1, 3000);
    }

    /** The selected index of the main-menu bar. */
    static int selected() throws Exception {
        return ((Integer) menu("bottomBar", "selectedIndex")).intValue();
    }

    /** Presses a key through GameScreen, holds it 100 ms, releases it and lets the engine tick. */
    static void key(int code) throws Exception {
        call(gameScreen, "keyPressed", screen, code);
        Thread.sleep(100);
        call(gameScreen, "keyReleased", screen, code);
        Thread.sleep(150);
    }

    static void waitFor(String what, Callable<Boolean> c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.call().booleanValue()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The menu fade is over (stateTimer reached 500 ms). */
    static boolean settled() throws Exception {
        return num("stateTimer") >= 500;
    }

    /**
     * Calls a public method through a method handle: Method.invoke would, after a few calls,
     * define an accessor class in MicroEmulator's class loader, which fails on JDK 9+.
     */
    static void call(Class c, String name, Object target, Object... args) throws Exception {
        Method m = null;
        for (Method each : c.getMethods()) {
            if (each.getName().equals(name) && each.getParameterCount() == args.length) {
                m = each;
            }
        }
        MethodHandle h = MethodHandles.publicLookup().unreflect(m);
        if (target != null) {
            h = h.bindTo(target);
        }
        try {
            h.invokeWithArguments(args);
        } catch (Exception | Error e) {
            throw e;
        } catch (Throwable t) {
            throw new Exception(t);
        }
    }

    static Field field(Class c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(engine, name).get(null);
    }

    static int num(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    /** A field of the MenuList in the engine field `list`. */
    static Object menu(String list, String name) throws Exception {
        Object m = get(list);
        return field(m.getClass(), name).get(m);
    }

    /** A class of the game, as loaded by MicroEmulator. */
    static Class cls(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    static Object stat(String cls, String name) throws Exception {
        return field(cls(cls), name).get(null);
    }

    static String text(int i) throws Exception {
        return new String(((byte[][]) get("texts"))[i]);
    }

    /** One frame drawn by GameEngine.paint into an off-screen image, as RGB pixels. */
    static int[] frame() throws Exception {
        int w = ((Integer) stat("GameScreen", "width")).intValue();
        int h = ((Integer) stat("GameScreen", "height")).intValue();
        Image img = Image.createImage(w, h);
        call(engine, "paint", null, img.getGraphics());
        int[] px = new int[w * h];
        img.getRGB(px, 0, w, 0, 0, w, h);
        for (int i = 0; i < px.length; i++) {
            px[i] &= 0xFFFFFF;
        }
        return px;
    }

    static int count(int[] px, int rgb) {
        int n = 0;
        for (int i = 0; i < px.length; i++) {
            if (px[i] == rgb) {
                n++;
            }
        }
        return n;
    }

    /** Pixels in the colours of the two fonts (white and yellow). */
    static int textPixels() throws Exception {
        int[] px = frame();
        return count(px, 0xFFFFFF) + count(px, 0xFFE070);
    }

    /** Waits until a frame shows text. */
    static void assertTextDrawn(String what) throws Exception {
        waitFor(what + " drawn with text", () -> textPixels() > 40, 3000);
    }
}
