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
    /**
     * UP, LEFT, FIRE, RIGHT, DOWN and STAR are MIDP key codes for '2', '4', '5', '6', '8' and '*'.
     * -6 and -7 are the emulator's left and right soft keys.
     */
    static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SOFT_L = -6, SOFT_R = -7, STAR = 42;
    static Object midlet, screen;
    static Class engine, gameScreen;

    /** Launches the MIDlet and waits for the "sound?" question (state 2). */
    static void start(String... options) throws Exception {
        // Arguments are "--quiet", the options, and the MIDlet class last.
        String[] args = new String[options.length + 2];
        args[0] = "--quiet";
        System.arraycopy(options, 0, args, 1, options.length);
        args[args.length - 1] = "GameMIDlet";
        Thread t = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        // A daemon thread, so the emulator never keeps the JVM alive after the tests.
        t.setDaemon(true);
        t.start();
        // Captured before the launch, so a second start waits for a new instance rather than the
        // old one.
        Object before = midlet; // a restart waits for a new instance
        waitFor("MIDlet started", () -> {
            Object m = MIDletBridge.getCurrentMIDlet();
            return m != null && m != before && m.getClass().getName().equals("GameMIDlet");
        }, 10000);
        midlet = MIDletBridge.getCurrentMIDlet();
        // Engine classes must come from the MIDlet's own loader. The same names loaded by the
        // test's loader would be different classes.
        ClassLoader cl = midlet.getClass().getClassLoader();
        engine = cl.loadClass("GameEngine");
        gameScreen = cl.loadClass("GameScreen");
        // The static screen field is filled in after the MIDlet starts, so it is polled.
        waitFor("screen built", () -> (screen = field(midlet.getClass(), "gameScreen").get(null)) != null, 10000);
        waitFor("sound question", () -> num("state") == 2 && settled(), 10000);
    }

    /** Starts, answers the sound question (fire = No, down + fire = Yes), skips the splash. */
    static void toMenu(boolean sound, String... options) throws Exception {
        start(options);
        if (sound) {
            key(DOWN);
        }
        key(FIRE);
        waitFor("splash", () -> num("state") == 3, 3000);
        key(SOFT_L);
        menuReady();
    }

    /** The main menu's bar, its fade over. */
    static void menuReady() throws Exception {
        waitFor("main menu", () -> num("state") == 4 && num("subState") == 0 && settled(), 3000);
    }

    /** Steps the main-menu bar down to index i and opens it; waits for the command screen. */
    static void open(int i) throws Exception {
        // At most 8 steps. Each step waits for the selection to move before the next key.
        for (int n = 0; n < 8 && selected() != i; n++) {
            // The bar wraps from its last item to 0.
            int next = (selected() + 1) % ((byte[][]) menu("mainMenu", "items")).length;
            key(DOWN);
            waitFor("menu step", () -> selected() == next, 3000);
        }
        key(FIRE);
        // E.g. open(0) without saved progress waits for command 1.
        int cmd = flag("hasProgress") ? i : i + 1; // with saved progress Continue is item 0
        waitFor("command " + cmd, () -> num("subState") == 2 && num("command") == cmd, 3000);
    }

    /** The selected index of the main-menu bar. */
    static int selected() throws Exception {
        return ((Integer) menu("mainMenu", "selectedIndex")).intValue();
    }

    /** Presses a key through GameScreen, holds it 100 ms, releases it and lets the engine tick. */
    static void key(int code) throws Exception {
        call(gameScreen, "keyPressed", screen, code);
        Thread.sleep(100);
        call(gameScreen, "keyReleased", screen, code);
        // The pause after release gives the engine time to tick on the key.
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
        // Matches by name and argument count only, and the last match wins.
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
        // Engine fields are read regardless of their access modifier.
        f.setAccessible(true);
        return f;
    }

    static Object get(String name) throws Exception {
        return field(engine, name).get(null);
    }

    static int num(String name) throws Exception {
        // Number, so byte, short, int and long fields all read as int.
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
            // Drops alpha so that colours compare as plain RGB.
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
        // More than 40 pixels in the font colours count as drawn text.
        waitFor(what + " drawn with text", () -> textPixels() > 40, 3000);
    }

    // ---- helpers for the level and stage jobs ----

    static boolean flag(String name) throws Exception {
        return ((Boolean) get(name)).booleanValue();
    }

    /** Sets a static field of the engine (boxed value of the field's type). */
    static void set(String name, Object v) throws Exception {
        // Field.set unboxes and widens, so a Byte fits an int field, but a wider box than the
        // field's type is rejected.
        field(engine, name).set(null, v);
    }

    /** A field of one of the game's objects. */
    static Object of(Object o, String name) throws Exception {
        return field(o.getClass(), name).get(o);
    }

    static void put(Object o, String name, Object v) throws Exception {
        field(o.getClass(), name).set(o, v);
    }

    /** Every goal of every level met. */
    static void allGoals() throws Exception {
        for (boolean[] goals : (boolean[][]) get("savedGoalsMet")) {
            java.util.Arrays.fill(goals, true);
        }
    }

    /** The player's x. */
    static int px() throws Exception {
        return ((Integer) invoke(get("player").getClass(), "getX", get("player"))).intValue();
    }

    /** A field of the engine's player (PlayerController). */
    static int pl(String name) throws Exception {
        return ((Number) of(get("player"), name)).intValue();
    }

    /** Calls a public or private method of the game through a private-access method handle. */
    static Object invoke(Class c, String name, Object target, Object... args) throws Exception {
        for (Method m : c.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                // After setAccessible, lookup().unreflect skips the access check, which also
                // reaches private methods.
                m.setAccessible(true); // then unreflect skips the access check (Java 8 API)
                MethodHandle h = MethodHandles.lookup().unreflect(m);
                if (target != null) {
                    h = h.bindTo(target);
                }
                try {
                    return h.invokeWithArguments(args);
                } catch (Exception | Error e) {
                    throw e;
                } catch (Throwable t) {
                    throw new Exception(t);
                }
            }
        }
        // Thrown when no declared method has this name and argument count.
        throw new NoSuchMethodException(name);
    }

    /** Holds the engine (its interruption hold: update returns at once) or lets it run again. */
    static void hold(boolean on) throws Exception {
        set("interrupted", Boolean.valueOf(on));
        // Gives the engine a tick or more to see the new flag before the caller goes on.
        Thread.sleep(120);
    }

    /** Starts and opens the level list through New game. */
    static void toLevelList(String... options) throws Exception {
        toMenu(false, options);
        newGame();
    }

    /** From the menu bar (no saved progress): New game, "tutorial?" No, the level list once its loading bar is done. */
    static void newGame() throws Exception {
        open(0);
        // Text 34 is the "tutorial?" question.
        assertTrue(text(34).equals(new String((byte[]) menu("newGamePanel", "text"))));
        // UP moves the choice to No.
        key(UP);
        key(FIRE);
        listReady();
    }

    static void listReady() throws Exception {
        waitFor("level list", () -> num("state") == 5 && num("mode") == 1 && !flag("loading"), 5000);
    }

    /** Moves the level-list cursor to row and fires. */
    static void pickRow(int row) throws Exception {
        // At most 20 steps, one row per key.
        for (int n = 0; n < 20 && ((Integer) menu("levelListMenu", "selectedIndex")).intValue() != row; n++) {
            key(((Integer) menu("levelListMenu", "selectedIndex")).intValue() < row ? DOWN : UP);
        }
        assertTrue(((Integer) menu("levelListMenu", "selectedIndex")).intValue() == row);
        key(FIRE);
    }

    /** From the level list: opens row's briefing, fires, and waits for play (screen 4, dialogs closed). */
    static void play(int row) throws Exception {
        pickRow(row);
        waitFor("briefing", () -> num("mode") == 4, 3000);
        key(FIRE);
        // Screen 3 or later means the wipe is over.
        waitFor("intro", () -> num("mode") == 2 && num("screen") >= 3, 5000);
        closeDialog(); // the world intro holds the countdown
        waitFor("play", () -> num("screen") == 4, 5000);
    }

    /** Closes an open play dialog with fire once the camera has stopped. */
    static void closeDialog() throws Exception {
        if (flag("dialogActive")) {
            // Fire is pressed only once the camera has stopped panning.
            waitFor("camera stops", () -> !flag("cameraPanning"), 5000);
            key(FIRE);
            waitFor("dialog closed", () -> !flag("dialogActive"), 3000);
        }
    }

    /** Puts the player on the first unused entity of that type (and kind, -1 any) in play; returns it. */
    static Object touch(int type, int kind) throws Exception {
        java.util.Vector v = (java.util.Vector) of(get("currentLevel"), "entities");
        for (int i = 0; i < v.size(); i++) {
            Object e = v.elementAt(i);
            if (((Integer) of(e, "type")).intValue() == type && (kind < 0 || ((Number) of(e, "kind")).intValue() == kind)
                    && ((Integer) of(e, "state")).intValue() != 1) {
                Object s = of(e, "mainSprite");
                int x = ((Integer) of(s, "x")).intValue(), y = ((Integer) of(s, "y")).intValue();
                // Puts the player 2 px above the sprite's top.
                call(get("player").getClass(), "setPosition", get("player"), x, y - 2);
                return e;
            }
        }
        throw new AssertionError("no entity of type " + type);
    }
}
