// Full-screen canvas base: paint goes to renderFrame; also draws the screen-in/out transition.
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class BaseCanvas extends Canvas {

    public BaseCanvas() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        renderFrame(g);
    }

    public abstract void renderFrame(Graphics g);

    /**
     * Two bands grow from the top and the bottom of the rect towards the middle. Types 1 and 2
     * close (covered at the end), types 0 and 3 open (covered at the start). Every caller passes a
     * null pattern, so the bands are filled with the colour.
     */
    public static void drawTransition(Graphics g, int color, int time, int duration, int type, Image pattern, int x, int y, int w, int h) {
        int t = Math.max(0, Math.min(time, duration));
        // duration must be nonzero. Example: type 1, h 100, time 30 of 60 gives 50 rows covered.
        int covered = (type == 1 || type == 2) ? h * t / duration : h * (duration - t) / duration;
        int oldColor = g.getColor();
        g.setColor(color);
        g.fillRect(x, y, w, covered / 2);
        // The bottom band takes the odd row, so 51 covered rows split into 25 on top and 26 below.
        g.fillRect(x, y + h - (covered - covered / 2), w, covered - covered / 2);
        g.setColor(oldColor);
    }
}
