// A whole PNG image from the resource packs, drawn entire or by region.
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemIcon {
    public Image image;
    public short width, height;

    public ItemIcon(int resourceId) throws Exception {
        this(ResourceLoader.getResourceById(resourceId));
    }

    public ItemIcon(byte[] png) throws Exception {
        if (png == null) {
            throw new Exception("image not found");
        }
        // The whole array is decoded here; data that is not a valid image throws out of the
        // constructor.
        image = Image.createImage(png, 0, png.length);
        width = (short) image.getWidth();
        height = (short) image.getHeight();
    }

    public ItemIcon(String name) throws Exception {
        this(ResourceLoader.getResource(name));
    }

    public void draw(Graphics g, int x, int y, int anchor) {
        if (image != null) {
            g.drawImage(image, x, y, anchor);
        }
    }

    /**
     * Places the region by its anchor first, then trims the parts outside the image, so the
     * visible pixels stay where an untrimmed draw would have put them.
     */
    public void drawRegion(Graphics g, int sx, int sy, int sw, int sh, int x, int y, int anchor) {
        if (image == null || sw <= 0 || sh <= 0) {
            return;
        }
        // Odd sizes round toward the top left: a 5 px wide region centred on x 10 starts at 8.
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= sw / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= sw;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= sh / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= sh;
        }
        // A negative source origin drops the columns before the image edge and moves the target
        // right by as much: sx -3, sw 10 draws 7 columns at x + 3.
        if (sx < 0) {
            sw += sx;
            x -= sx;
            sx = 0;
        }
        if (sy < 0) {
            sh += sy;
            y -= sy;
            sy = 0;
        }
        // Clip to the right and bottom edges; the size can reach zero or less, which the check
        // below skips.
        sw = Math.min(sw, image.getWidth() - sx);
        sh = Math.min(sh, image.getHeight() - sy);
        if (sw > 0 && sh > 0) {
            g.drawRegion(image, sx, sy, sw, sh, 0, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
