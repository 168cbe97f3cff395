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
     * close (covered at the end), types 0 and 3 open (covered at the start). A non-null pattern is
     * tiled instead of the colour.
     */
    public static void drawTransition(Graphics g, int color, int time, int duration, int type, Image pattern, int x, int y, int w, int h) {
        int t = duration <= 0 ? 1 : Math.max(0, Math.min(time, duration));
        int d = duration <= 0 ? 1 : duration;
        int covered = (type == 1 || type == 2) ? h * t / d : h * (d - t) / d;
        if (covered <= 0) {
            return;
        }
        int top = covered / 2;
        int bottom = covered - top;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        int oldColor = g.getColor();
        g.setColor(color);
        fillBand(g, pattern, x, y, w, top);
        g.setClip(cx, cy, cw, ch);
        fillBand(g, pattern, x, y + h - bottom, w, bottom);
        g.setClip(cx, cy, cw, ch);
        g.setColor(oldColor);
    }

    private static void fillBand(Graphics g, Image pattern, int x, int y, int w, int h) {
        if (h <= 0) {
            return;
        }
        if (pattern == null) {
            g.fillRect(x, y, w, h);
            return;
        }
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += pattern.getHeight()) {
            for (int tx = x; tx < x + w; tx += pattern.getWidth()) {
                g.drawImage(pattern, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
    }
}
