// An animated sprite: one sheet, frames with draw offsets and collision boxes, anchors and timed animations.
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

/**
 * Instances made with the copy constructor share all loaded arrays. Only position, visibility and
 * playback state are per instance.
 */
public class Sprite {
    public int x, y;
    public int animation;
    public boolean animationDone;
    /**
     * Counts step advances since the last setAnimation or copy. Callers can use it to tell how far
     * the animation has moved.
     */
    public int stepsAdvanced;
    public int[] anchorX, anchorY;
    public int[] frameOffsetX, frameOffsetY;

    // Shared with copies, never changed after loading.
    private ItemIcon image;
    private short[] rects;     // 4 per frame: sx, sy, w, h
    private short[][] boxes;   // per frame: bx, by, bw, bh, ...
    private int[][] anims;     // per animation: frame, ms, frame, ms, ...

    private boolean visible = true;
    /**
     * 0 repeats forever. A positive value is the number of passes before animationDone is set.
     */
    private int loops;
    /**
     * Passes completed so far; only compared against loops.
     */
    private int played;
    /**
     * Index of the step within the current sequence, not a frame index.
     */
    private int step;
    /**
     * Milliseconds spent in the current step, carried across update calls.
     */
    private int timer;

    /**
     * Reads big-endian data in this order. First an int PNG length and the PNG bytes; a length of
     * 0 or less loads no image, and then paint draws nothing. Next, an unsigned short frame count.
     * Each frame has 4 rect shorts, 2 offset shorts, and an unsigned byte box count followed by 4
     * shorts per box. Then an unsigned byte anchor count with x and y shorts, and an unsigned
     * short animation count. Each animation is an unsigned short step count followed by pairs of a
     * signed frame index and unsigned milliseconds. Truncated data throws from the stream.
     */
    public Sprite(String name) throws Exception {
        byte[] data = ResourceLoader.getResource(name);
        if (data == null) {
            throw new Exception("sprite not found: " + name);
        }
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        int pngLength = in.readInt();
        if (pngLength > 0) {
            byte[] png = new byte[pngLength];
            in.readFully(png);
            image = new ItemIcon(png);
        }
        int count = in.readUnsignedShort();
        rects = new short[count * 4];
        frameOffsetX = new int[count];
        frameOffsetY = new int[count];
        boxes = new short[count][];
        for (int i = 0; i < count; i++) {
            for (int j = 0; j < 4; j++) {
                rects[i * 4 + j] = in.readShort();
            }
            frameOffsetX[i] = in.readShort();
            frameOffsetY[i] = in.readShort();
            // The count byte is boxes, not shorts, so 2 boxes give an 8-short array.
            boxes[i] = new short[in.readUnsignedByte() * 4];
            for (int j = 0; j < boxes[i].length; j++) {
                boxes[i][j] = in.readShort();
            }
        }
        count = in.readUnsignedByte();
        anchorX = new int[count];
        anchorY = new int[count];
        for (int i = 0; i < count; i++) {
            anchorX[i] = in.readShort();
            anchorY[i] = in.readShort();
        }
        count = in.readUnsignedShort();
        anims = new int[count][];
        for (int i = 0; i < count; i++) {
            anims[i] = new int[in.readUnsignedShort() * 2];
            for (int j = 0; j < anims[i].length; j += 2) {
                anims[i][j] = in.readShort();
                anims[i][j + 1] = in.readUnsignedShort();
            }
        }
        in.close();
    }

    /**
     * The public anchor and offset arrays are shared by reference, so writing into them changes
     * every copy. dispose on one copy nulls only that copy's references.
     */
    public Sprite(Sprite other) {
        image = other.image;
        rects = other.rects;
        boxes = other.boxes;
        anims = other.anims;
        anchorX = other.anchorX;
        anchorY = other.anchorY;
        frameOffsetX = other.frameOffsetX;
        frameOffsetY = other.frameOffsetY;
        x = other.x;
        y = other.y;
        visible = other.visible;
        animation = other.animation;
        loops = other.loops;
        played = other.played;
        step = other.step;
        timer = other.timer;
        animationDone = other.animationDone;
        stepsAdvanced = other.stepsAdvanced;
    }

    /**
     * Always restarts. loops 0 plays forever; n >= 1 plays n times and stops on the last step.
     * An id outside the data is kept in animation but plays the nearest existing sequence.
     */
    public void setAnimation(int anim, int loops) {
        animation = anim;
        this.loops = loops;
        played = 0;
        step = 0;
        timer = 0;
        animationDone = false;
        stepsAdvanced = 0;
    }

    public int getAnimation() {
        return animation;
    }

    public int getFrame() {
        return step;
    }

    public void setFrame(int step) {
        int[] seq = sequence();
        int len = seq == null ? 0 : seq.length / 2;
        // Wraps in both directions. With 4 steps, -1 gives (-1 % 4 + 4) % 4 = 3, and 9 gives 1.
        this.step = len == 0 ? 0 : (step % len + len) % len;
        timer = 0;
    }

    public void update(int ms) {
        int[] seq = sequence();
        // A finished counted animation stays frozen on its last step until setAnimation restarts
        // it.
        if (animationDone || seq == null) {
            return;
        }
        int len = seq.length / 2;
        if (len == 0) {
            // An empty sequence finishes at once when counted, and never finishes when looping
            // forever.
            animationDone = loops > 0;
            return;
        }
        timer += ms;
        // Durations below 1 count as 1, so a zero-length step cannot make this loop spin. One call
        // can pass several steps. With steps of 100 and 50 ms, loops 0 and update(170) from the
        // start, the first step uses 100 and moves to step 1 with 70 left. That step uses 50 and
        // wraps to step 0 with 20 left, so stepsAdvanced grows by 2.
        while (timer >= Math.max(1, seq[step * 2 + 1])) {
            timer -= Math.max(1, seq[step * 2 + 1]);
            if (step + 1 < len) {
                step++;
            } else if (loops > 0 && ++played >= loops) {
                animationDone = true;
                timer = 0;
                return;
            } else {
                step = 0;
            }
            stepsAdvanced++;
        }
    }

    public void setVisible(boolean v) {
        visible = v;
    }

    public boolean isVisible() {
        return visible;
    }

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        int f = frame();
        // Width of the current frame's source rect on the sheet; 0 when there is no frame to show.
        return f < 0 ? 0 : rects[f * 4 + 2];
    }

    public int getHeight() {
        int f = frame();
        return f < 0 ? 0 : rects[f * 4 + 3];
    }

    public int boxX() {
        return box(0);
    }

    public int boxY() {
        return box(1);
    }

    public int boxWidth() {
        return box(2);
    }

    public int boxHeight() {
        return box(3);
    }

    /**
     * left and right use only the first collision box of the current frame, offset by the sprite
     * position.
     */
    public int left() {
        return x + boxX();
    }

    public int right() {
        return x + boxX() + boxWidth();
    }

    /**
     * True when any box of this frame overlaps any box of the other's frame. Edges are exclusive:
     * a box at x 0 with width 10 against one at x 10 gives 10 < 10, which is false, so touching
     * boxes do not collide.
     */
    public boolean collidesWith(Sprite other) {
        short[] a = currentBoxes();
        short[] b = other.currentBoxes();
        // The i + 3 bound skips a trailing group of fewer than 4 values.
        for (int i = 0; i + 3 < a.length; i += 4) {
            int ax = x + a[i], ay = y + a[i + 1];
            for (int j = 0; j + 3 < b.length; j += 4) {
                int bx = other.x + b[j], by = other.y + b[j + 1];
                if (ax < bx + b[j + 2] && bx < ax + a[i + 2] && ay < by + b[j + 3] && by < ay + a[i + 3]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns the shared array itself, so changing it affects every copy. A frame out of range
     * gives a new empty array.
     */
    public short[] getBoxes(int frame) {
        if (boxes == null || frame < 0 || frame >= boxes.length) {
            return new short[0];
        }
        return boxes[frame];
    }

    public void paint(Graphics g, int ox, int oy) {
        int f = frame();
        if (!visible || image == null || f < 0) {
            return;
        }
        // ox and oy are added to the position together with the frame's draw offset. The source
        // rect is copied at that point, anchored top-left.
        image.drawRegion(g, rects[f * 4], rects[f * 4 + 1], rects[f * 4 + 2], rects[f * 4 + 3],
                x + ox + frameOffsetX[f], y + oy + frameOffsetY[f], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * After this, frame() returns -1, so paint draws nothing, sizes and boxes read 0 and update
     * returns early.
     */
    public void dispose() {
        image = null;
        rects = null;
        boxes = null;
        anims = null;
        anchorX = null;
        anchorY = null;
        frameOffsetX = null;
        frameOffsetY = null;
    }

    // Steps of the current animation (nearest existing id when out of range), or null.
    private int[] sequence() {
        if (anims == null || anims.length == 0) {
            return null;
        }
        // Clamps the id into range. With 3 animations, 9 plays animation 2 and -1 plays animation
        // 0.
        return anims[Math.max(0, Math.min(animation, anims.length - 1))];
    }

    // Frame index shown now, or -1 when there is none.
    private int frame() {
        int[] seq = sequence();
        // The step is clamped to the last step, and an empty sequence shows frame 0. A negative or
        // too-large stored frame index gives -1 below.
        int f = seq == null || seq.length == 0 ? 0 : seq[Math.min(step, seq.length / 2 - 1) * 2];
        return rects == null || f < 0 || f * 4 >= rects.length ? -1 : f;
    }

    // Boxes of the current frame, or its rect when it has none.
    private short[] currentBoxes() {
        int f = frame();
        if (f < 0) {
            return new short[0];
        }
        if (boxes[f].length > 0) {
            return boxes[f];
        }
        // A frame with no boxes collides with its draw offset as origin and its rect's width and
        // height.
        return new short[] {(short) frameOffsetX[f], (short) frameOffsetY[f], rects[f * 4 + 2], rects[f * 4 + 3]};
    }

    private int box(int i) {
        short[] b = currentBoxes();
        // Reads from the first box only; with no box at all every part is 0.
        return b.length < 4 ? 0 : b[i];
    }
}
