/*
 * Drives the game from a canvas: the constructor caches the screen size and starts a
 * maximum-priority thread whose run loop initializes GameEngine. Each pass clamps the frame time,
 * handles a pending event, calls GameEngine.update with the key bitmask and then repaints
 * synchronously. Key callbacks turn device key codes into bit flags in keyState while holding the
 * canvas lock. Released bits are collected separately and cleared only after an update, so a key
 * pressed and released between two updates is still seen by the next one. stop() ends the loop,
 * after which the engine is reset and the MIDlet is shut down.
 */
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas implements Runnable {
    public static int height;
    public static int width;

    /**
     * One-shot event number that the next loop pass reads and zeroes; showNotify posts 2,
     * hideNotify posts 8, and postEvent can post any value. Event 2 matches no case in run, so it
     * is consumed without action.
     */
    private static int pendingEvent;

    /**
     * Bitmask of held keys: 1 left, 2 right, 4 up, 8 down, 16 fire, 64 and 128 for key codes -6
     * and -7, and 256 for a quick repeat of the last released key.
     */
    private static int keyState;

    public static int lastPressedKey;

    private static long lastReleaseTime;

    private static int lastReleasedKey;

    /**
     * Bits of keys released since the last update; run removes them from keyState only after the
     * update, so a key pressed and released within one frame is still seen once.
     */
    private static int releasedKeys;

    private static Thread gameThread;

    private static boolean running;

    /**
     * Set while GameEngine.paint runs, so a nested renderFrame returns at once and repaintNow
     * requests nothing until the paint finishes.
     */
    private static boolean painting;

    public static int halfWidth;
    public static int halfHeight;

    /**
     * Width and height are stored before the thread starts, so GameEngine.init and the first
     * update already see the screen size.
     */
    public GameScreen() {
        width = getWidth();
        height = getHeight();
        halfWidth = width >> 1;
        halfHeight = height >> 1;
        repaintNow();
        running = true;
        gameThread = new Thread(this);
        gameThread.setPriority(Thread.MAX_PRIORITY);
        gameThread.start();
    }

    public final void showNotify() {
        pendingEvent = 2;
    }

    public final void hideNotify() {
        pendingEvent = 8;
    }

    /**
     * Exceptions from GameEngine.paint are swallowed so that the painting flag is cleared again;
     * if it stayed set, every later frame would be skipped.
     */
    public final void renderFrame(Graphics g) {
        if (painting) {
            return;
        }
        painting = true;
        try {
            GameEngine.paint(g);
        } catch (Exception unused) {
        }
        painting = false;

    }

    public final void run() {
        long prevTime = 0;
        long startTime = 0;
        boolean ticked = false;
        releasedKeys = 0;

        GameEngine.init();
        while (running) {
            long now;
            // On the first pass prevTime is 0, so delta is huge and is clamped to 80; a 5 ms gap
            // is raised to 10, which keeps each engine step between 10 and 80 ms.
            int delta = (int) ((now = System.currentTimeMillis()) - prevTime);

            if (delta > 80) {
                delta = 80;
            } else if (delta < 10) {
                delta = 10;
            }

            prevTime = now;
            if (pendingEvent != 0) {
                int event = pendingEvent;
                pendingEvent = 0;
                switch (event) {
                    // Hiding the screen, or events 4 and 16, stops all sound and holds the engine
                    // until the '*' key is pressed.
                    case 4:
                    case 8:
                    case 16:
                        SoundManager.stopAll();
                        GameEngine.holdGame(0);
                        break;
                }
            }

            try {
                // The update sees keyState as it stood when the frame began, and releases are
                // applied afterwards under the same lock that the key callbacks take, so no
                // release is lost between reading and clearing.
                GameEngine.update(delta, keyState);
                synchronized (this) {
                    keyState &= ~releasedKeys;
                    releasedKeys = 0;
                }
                repaintNow();
                ticked = true;
            } catch (Exception unused) {
            } catch (OutOfMemoryError oe) {

            }
            long sleepTime;
            // keep a frame period of about 50 ms
            if ((sleepTime = 50 - (System.currentTimeMillis() - startTime)) > 0) {
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception unused2) {
                }
            } else {
                Thread.yield();
            }
            // startTime is reset only after a frame that completed, so the next frame's sleep is
            // measured from it; for example, 20 ms of update and paint leaves a 30 ms sleep.
            if (ticked) {
                startTime = System.currentTimeMillis();
            }
            ticked = false;
        }
        // Runs only once stop() has cleared running; the engine is reset before the MIDlet is
        // asked to shut down.
        gameThread = null;
        GameEngine.reset();
        GameMIDlet.instance.shutdown();
    }

    public static void postEvent(int event) {
        pendingEvent = event;
    }

    public final void repaintNow() {
        if (!painting) {
            repaint();
            serviceRepaints();
        }
    }

    public final synchronized void keyPressed(int keyCode) {
        // the same key pressed again shortly after its release counts as a double press
        if (keyCode == lastReleasedKey && (System.currentTimeMillis() - lastReleaseTime) < 100) {
            keyState |= 256;
        }
        // Bits are ORed in, so several keys can be held at once.
        keyState |= translateKey(keyCode);
        lastPressedKey = keyCode;
    }

    public final synchronized void keyReleased(int keyCode) {
        // Only recorded here; run clears these bits from keyState after the next update.
        releasedKeys |= translateKey(keyCode);
        lastReleaseTime = System.currentTimeMillis();
        lastReleasedKey = keyCode;
    }

    protected final void pointerPressed(int pointerX, int pointerY) {
    }

    protected final void pointerReleased(int pointerX, int pointerY) {
    }

    /**
     * Maps a key code to one bit: -6 and -7 return 64 and 128 directly. Other codes go by game
     * action first and, when the device reports none or getGameAction throws, by the keypad digits
     * (2 up, 4 left, 5 fire, 6 right, 8 down); unmapped keys give 0.
     */
    private int translateKey(int keyCode) {
        int gameAction = 0;
        int keyBit = 0;
        switch (keyCode) {
            case -6:
                return 64;
            case -7:
                return 0x80;
            default:
                try {
                    gameAction = getGameAction(keyCode);
                } catch (Exception unused) {
                    gameAction = 0;
                }
                if (gameAction != 0) {
                    switch (gameAction) {
                        case UP:
                            keyBit = 4;
                            break;
                        case LEFT:
                            keyBit = 1;
                            break;
                        case RIGHT:
                            keyBit = 2;
                            break;
                        case DOWN:
                            keyBit = 8;
                            break;
                        case FIRE:
                            keyBit = 16;
                            break;
                    }
                }
                if (gameAction == 0) {
                    switch (keyCode) {
                        case -7:
                            keyBit = 128;
                            break;
                        case -6:
                            keyBit = 64;
                            break;
                        case KEY_NUM2:
                            keyBit = 4;
                            break;
                        case KEY_NUM4:
                            keyBit = 1;
                            break;
                        case KEY_NUM5:
                            keyBit = 16;
                            break;
                        case KEY_NUM6:
                            keyBit = 2;
                            break;
                        case KEY_NUM8:
                            keyBit = 8;
                            break;
                        default:
                            keyBit = 0;
                            break;
                    }
                }
                return keyBit;
        }
    }

    public static void clearKeyState(int key) {
        // Removes only the given bits; for example, clearKeyState(16) drops fire and leaves any
        // direction keys held.
        keyState &= (~key);
    }

    public static void clearAllKeys() {
        keyState = 0;
    }

    public static boolean isKeyHeld(int key) {
        // True when any bit of the mask is set, so isKeyHeld(1 | 2) reports either horizontal key.
        if ((keyState & key) != 0) {
            return true;
        }
        return false;
    }

    public static void stop() {
        // Only clears the flag; the loop finishes its current pass before it exits and cleans up.
        running = false;
    }
}
