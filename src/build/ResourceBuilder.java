// Build tool: turns the plain-text specs in src/main/resources/*.txt into the game's binary resources.
// Run: java -Djava.awt.headless=true src/build/ResourceBuilder.java <inDir> <outDir>

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.imageio.ImageIO;

/**
 * Turns the plain-text specs in the input directory into the binary files the game loads, all
 * written to the output directory. Both directories are set once by main, and every reader and
 * writer resolves file names against them. main must run maps() before packs(), because a pack's
 * "map" entry copies bytes that maps() stored in the shared maps table. Each spec file is filtered
 * by lines() and then encoded with DataOutputStream, which writes big-endian. The outputs are
 * numbered pack files (a hash/offset/size table followed by the bodies), a text table, four goal
 * files and one WAV-based file per sound.
 */
public class ResourceBuilder {
    // Glyph 0 ('?') is also drawn for every byte that has no glyph. Markup characters #`}&{^~| are never drawn.
    static final String CHARS = "?ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789.,:;!'\"-+/()%*<>=_@$[]";
    /**
     * Tile side in pixels. It goes into each map header and places entities: an entity stands at
     * the horizontal centre and the bottom edge of its cell.
     */
    static final int TILE = 16;

    /**
     * Set by main before any spec is read or any output is written; lines() and write() fail until
     * then.
     */
    static Path in, out;
    /**
     * Map name to encoded map bytes. maps() fills it and packs() reads it, so a pack can only
     * reference a map that maps.txt defines.
     */
    static Map<String, byte[]> maps = new HashMap<>();

    public static void main(String[] args) throws Exception {
        in = Paths.get(args[0]);
        out = Paths.get(args[1]);
        // The output directory is created first, so every later write() has a place to go.
        Files.createDirectories(out);
        // maps() has to come first, or packs() finds the maps table empty and throws "no map".
        maps();
        packs();
        texts();
        goals();
        sounds();
    }

    // Lines of a spec file without blank lines and "//" comment lines (and trailing " //" comments when trim is set).
    static List<String> lines(String file, boolean trim) throws IOException {
        List<String> res = new ArrayList<>();
        for (String s : Files.readAllLines(in.resolve(file), StandardCharsets.US_ASCII)) {
            // Cuts the line at its first " //". A value that itself contains that sequence would
            // be cut too, so texts() passes false.
            if (trim && s.indexOf(" //") >= 0) s = s.substring(0, s.indexOf(" //"));
            s = s.strip();
            // Whole-line "//" comments are dropped even when trim is off.
            if (s.length() > 0 && !s.startsWith("//")) res.add(s);
        }
        return res;
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(out.resolve(name), data);
    }

    static int hash(String name) {
        // "-" gives hash 0, "=N" gives the number N itself ("=7" gives 7), and any other name
        // gives its String.hashCode.
        if (name.equals("-")) return 0;
        if (name.startsWith("=")) return Integer.parseInt(name.substring(1));
        return name.hashCode();
    }

    static int[] size(String wxh) {
        // "16x24" gives {16, 24}. Anything other than two numbers joined by 'x' throws.
        String[] p = wxh.split("x");
        return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // A w x h sheet, transparent but for its parts: each part is {x, y, w, h, rgb}, later parts drawn over earlier ones.
    static byte[] sheet(int w, int h, List<int[]> parts) throws IOException {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        // Each part must lie inside the sheet, or setRGB throws. The alpha byte is forced to ff,
        // so a part is always opaque.
        for (int[] p : parts)
            for (int y = p[1]; y < p[1] + p[3]; y++)
                for (int x = p[0]; x < p[0] + p[2]; x++) img.setRGB(x, y, 0xff000000 | p[4]);
        return png(img);
    }

    // "x,y,w,h:rrggbb" -> {x, y, w, h, rgb}
    static int[] part(String s) {
        // "2,3,4,5:ff8000" gives {2, 3, 4, 5, 0xff8000}. The colour is read as hex.
        int[] r = ints(s.substring(0, s.indexOf(':')));
        return new int[] {r[0], r[1], r[2], r[3], Integer.parseInt(s.substring(s.indexOf(':') + 1), 16)};
    }

    // packs.txt: "pack N" starts /N.pak, each following line adds entries in order.
    static void packs() throws IOException {
        // These stay null until the first "pack" line, so every entry line must come after one.
        List<int[]> hashes = null;
        List<byte[]> bodies = null;
        int pack = -1;
        List<String> specLines = lines("packs.txt", true);
        for (int n = 0; n < specLines.size(); n++) {
            String s = specLines.get(n);
            String[] t = s.split("\\s+");
            if (t[0].equals("pack")) {
                if (pack >= 0) writePack(pack, hashes, bodies);
                pack = Integer.parseInt(t[1]);
                hashes = new ArrayList<>();
                bodies = new ArrayList<>();
                continue;
            }
            // t[1] is the entry name. It is hashed for every kind, but font entries ignore the
            // result and store hash 0.
            int h = hash(t[1]);
            if (t[0].equals("png")) {
                int[] wh = size(t[2]);
                List<int[]> parts = new ArrayList<>();
                // The first part fills the whole sheet with the background colour t[3]. Each later
                // token is an x,y,w,h:rrggbb part drawn over it.
                parts.add(new int[] {0, 0, wh[0], wh[1], Integer.parseInt(t[3], 16)});
                for (int i = 4; i < t.length; i++) parts.add(part(t[i]));
                add(hashes, bodies, h, sheet(wh[0], wh[1], parts));
            } else if (t[0].equals("empty")) {
                add(hashes, bodies, h, new byte[0]);
            } else if (t[0].equals("font")) {
                // Tokens from 4 on are joined back with spaces, so a font family whose name has
                // several words survives the split.
                byte[][] f = font(Integer.parseInt(t[2]), t[3], String.join(" ", Arrays.copyOfRange(t, 4, t.length)));
                // A font adds two entries, both with hash 0: the glyph sheet PNG first, then its
                // config bytes.
                add(hashes, bodies, 0, f[0]);
                add(hashes, bodies, 0, f[1]);
            } else if (t[0].equals("sprite")) {
                List<String[]> animLines = new ArrayList<>();
                while (n + 1 < specLines.size() && specLines.get(n + 1).startsWith("anim ")) animLines.add(specLines.get(++n).split("\\s+"));
                add(hashes, bodies, h, sprite(t, animLines));
            } else if (t[0].equals("map")) {
                byte[] m = maps.get(t[1]);
                if (m == null) throw new IOException("no map " + t[1]);
                add(hashes, bodies, h, m);
            } else {
                throw new IOException("bad line: " + s);
            }
        }
        // The last pack has no following "pack" line to flush it, so it is written here.
        if (pack >= 0) writePack(pack, hashes, bodies);
    }

    static void add(List<int[]> hashes, List<byte[]> bodies, int h, byte[] body) {
        hashes.add(new int[] {h});
        bodies.add(body);
    }

    // short count; count x {int hash, int offset, int size}; bodies in order.
    static void writePack(int pack, List<int[]> hashes, List<byte[]> bodies) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        int n = bodies.size();
        // Offsets count from the start of the file, past the 2-byte count and the 12-byte rows.
        // With two bodies of 10 and 5 bytes, the offsets are 26 and 36.
        int offset = 2 + 12 * n;
        d.writeShort(n);
        for (int i = 0; i < n; i++) {
            d.writeInt(hashes.get(i)[0]);
            d.writeInt(offset);
            d.writeInt(bodies.get(i).length);
            offset += bodies.get(i).length;
        }
        for (byte[] body : bodies) d.write(body);
        write(pack + ".pak", b.toByteArray());
    }

    // sprite <name> <w>x<h> <rrggbb> <anims> <frames> [box=x,y,w,h] [anchor=x,y] [a:steps ...], then its "anim" lines:
    // anim <a> <w>x<h> <ox>,<oy> <rrggbb> [<steps> [<dx>,<dy>]] gives animation a its own part of the sheet, drawn at
    // (ox, oy) from the origin and moved by (dx, dy) each step, its box the drawn rect.
    static byte[] sprite(String[] t, List<String[]> animLines) throws IOException {
        int[] wh = size(t[2]);
        int w = wh[0], h = wh[1];
        int anims = Integer.parseInt(t[4]), frames = Integer.parseInt(t[5]);
        // By default the box is centred horizontally and ends at the origin's bottom, and the
        // anchor sits halfway up.
        int[] box = {-w / 2, -h, w, h};
        int[] anchor = {0, -h / 2};
        Map<Integer, Integer> steps = new HashMap<>();
        for (int i = 6; i < t.length; i++) {
            if (t[i].startsWith("box=")) box = ints(t[i].substring(4));
            else if (t[i].startsWith("anchor=")) anchor = ints(t[i].substring(7));
            else steps.put(ints(t[i].replace(':', ','))[0], ints(t[i].replace(':', ','))[1]);
        }
        List<int[]> parts = new ArrayList<>();
        parts.add(new int[] {0, 0, w, h, Integer.parseInt(t[3], 16)});
        List<short[]> rows = new ArrayList<>(); // per frame: sx, sy, w, h, ox, oy, then its box
        // All base frames point at the same w x h rect at the sheet origin, drawn with offset
        // (-w/2, -h).
        for (int f = 0; f < frames; f++)
            rows.add(new short[] {0, 0, (short) w, (short) h, (short) (-w / 2), (short) -h,
                    (short) box[0], (short) box[1], (short) box[2], (short) box[3]});
        Map<Integer, int[]> own = new HashMap<>(); // animation -> first frame, steps
        int sheetW = w, sheetH = h;
        for (String[] a : animLines) {
            int[] pw = size(a[2]), o = ints(a[3]);
            int n = a.length > 5 ? Integer.parseInt(a[5]) : 1;
            int[] d = a.length > 6 ? ints(a[6]) : new int[] {0, 0};
            // Own frames are numbered after those already in rows. With 2 base frames, an anim
            // line of 3 steps gets frames 2, 3 and 4. An animation number at or above anims still
            // adds its rows but is never listed.
            own.put(Integer.parseInt(a[1]), new int[] {rows.size(), n});
            // Each anim line gets its own rect to the right of everything drawn so far. The sheet
            // grows in width and takes the greatest height.
            parts.add(new int[] {sheetW, 0, pw[0], pw[1], Integer.parseInt(a[4], 16)});
            for (int s = 0; s < n; s++) {
                short x = (short) (o[0] + s * d[0]), y = (short) (o[1] + s * d[1]);
                // Every step reuses the same sheet rect. Only the draw offset moves by (dx, dy)
                // per step, and the box is that offset with the rect's size.
                rows.add(new short[] {(short) sheetW, 0, (short) pw[0], (short) pw[1], x, y, x, y, (short) pw[0], (short) pw[1]});
            }
            sheetW += pw[0];
            sheetH = Math.max(sheetH, pw[1]);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        byte[] sheet = sheet(sheetW, sheetH, parts);
        d.writeInt(sheet.length);
        d.write(sheet);
        d.writeShort(rows.size());
        // Each row is written as six shorts, a byte 1, then its four box shorts.
        for (short[] r : rows) {
            for (int i = 0; i < 6; i++) d.writeShort(r[i]);
            d.writeByte(1);
            for (int i = 6; i < 10; i++) d.writeShort(r[i]);
        }
        d.writeByte(1);
        shorts(d, anchor);
        d.writeShort(anims);
        for (int a = 0; a < anims; a++) {
            int[] o = own.get(a);
            // An animation without its own rows walks the base frames from its own number. With
            // frames = 3 and steps 2:2, animation 2 shows frames 2 and 0. frames must be above 0
            // unless every animation has an anim line, or the modulo throws.
            int n = o != null ? o[1] : steps.getOrDefault(a, 1);
            d.writeShort(n);
            // Each step is a frame index paired with the constant 100.
            for (int s = 0; s < n; s++) shorts(d, o != null ? o[0] + s : (a + s) % frames, 100);
        }
        return b.toByteArray();
    }

    static int[] ints(String csv) {
        String[] p = csv.split(",");
        int[] r = new int[p.length];
        for (int i = 0; i < p.length; i++) r[i] = Integer.parseInt(p[i].strip());
        return r;
    }

    static void shorts(DataOutputStream d, int... v) throws IOException {
        for (int x : v) d.writeShort(x);
    }

    // Bold JDK font drawn in one row (x from 1, so no glyph sits at x 0), each glyph in its own cell; returns {sheet PNG, config}.
    static byte[][] font(int px, String rgb, String family) throws IOException {
        Font f = new Font(family, Font.BOLD, px);
        Graphics2D measureGraphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = measureGraphics.getFontMetrics(f);
        int ascent = fm.getAscent(), tall = ascent + fm.getDescent();
        // No transform, antialiasing off and integer metrics, matching the unantialiased drawing
        // below.
        FontRenderContext frc = new FontRenderContext(null, false, false);
        int[] xs = new int[CHARS.length()], ws = new int[CHARS.length()], lefts = new int[CHARS.length()];
        int width = 1;
        for (int i = 0; i < CHARS.length(); i++) {
            // A cell holds all of its glyph's ink (J's hook reaches left of its origin) and one blank column.
            Rectangle ink = f.createGlyphVector(frc, CHARS.substring(i, i + 1)).getPixelBounds(frc, 0, 0);
            // A glyph whose ink starts left of its origin is shifted right by that amount, so none
            // of it falls into the previous cell.
            lefts[i] = Math.min(0, ink.x);
            xs[i] = width;
            // The cell spans from the leftmost ink to the larger of the advance and the ink's
            // right edge, plus one blank column. With advance 8 and ink at x -1, width 9, the cell
            // is 8 - (-1) + 1 = 10 wide.
            ws[i] = Math.max(fm.charWidth(CHARS.charAt(i)), ink.x + ink.width) - lefts[i] + 1;
            width += ws[i];
        }
        BufferedImage img = new BufferedImage(width, tall, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(f);
        g.setColor(new Color(Integer.parseInt(rgb, 16)));
        // Drawing at xs - lefts puts each glyph's leftmost ink at the left edge of its cell, on
        // the ascent baseline.
        for (int i = 0; i < CHARS.length(); i++) g.drawString(CHARS.substring(i, i + 1), xs[i] - lefts[i], ascent);
        g.dispose();
        // Crop to the rows that have ink, so the cell height is the real glyph height.
        int top = tall, bottom = 0;
        for (int y = 0; y < tall; y++)
            for (int x = 0; x < width; x++)
                if ((img.getRGB(x, y) >>> 24) != 0) {
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        // At least one glyph must leave ink. Otherwise top stays at tall, bottom at 0, h is not
        // positive, and getSubimage throws.
        int h = bottom - top + 1;
        img = img.getSubimage(0, top, width, h);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        // ByteArrayOutputStream.write keeps only the low 8 bits of each value, so h + 1, the count
        // and every field below must fit a byte.
        b.write(h + 1);
        b.write(CHARS.length());
        for (int i = 0; i < CHARS.length(); i++) {
            // The high byte of x is written only when the sheet is wider than 254. Records are
            // then 9 bytes each instead of 8.
            if (width > 254) b.write(xs[i] >> 8);
            b.write(xs[i]);
            b.write(0);
            b.write(0);
            b.write(ws[i]);
            b.write(0);
            b.write(h);
            b.write(1);
            b.write(CHARS.charAt(i));
        }
        return new byte[][] {png(img), b.toByteArray()};
    }

    // maps.txt: legend lines, then "map <name>" followed by its grid rows ('#' wall, '.' water, legend letters = entity on water).
    static void maps() throws IOException {
        Map<Character, String[]> legend = new HashMap<>();
        String name = null;
        List<String> grid = new ArrayList<>();
        // Legend lines can come anywhere. A map is encoded when the next "map" line or the end of
        // the file arrives, using every legend seen by then. Rows before the first "map" line are
        // collected and discarded.
        for (String s : lines("maps.txt", true)) {
            String[] t = s.split("\\s+");
            if (t[0].equals("legend")) {
                // The whole token array is kept, so legendRow indices below match the legend
                // format: 2 is type, 3 to 7 the numeric fields, 8 the flags, 9 the partner.
                legend.put(t[1].charAt(0), t);
            } else if (t[0].equals("map")) {
                if (name != null) maps.put(name, map(grid, legend));
                name = t[1];
                grid = new ArrayList<>();
            } else {
                grid.add(s);
            }
        }
        if (name != null) maps.put(name, map(grid, legend));
    }

    // Legend: legend <ch> <type> <direction> <kind> <value> <damage> <projectileDamage> <flags> [<partner ch>]
    // flags: s shootable, t diesOnTouch, a killableByAttack, k killableByShield, r armed, - none.
    static byte[] map(List<String> grid, Map<Character, String[]> legend) throws IOException {
        // The first row sets the width, and every other row must match it. An empty grid throws
        // here.
        int cols = grid.get(0).length(), rows = grid.size();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeByte(TILE);
        d.writeByte(TILE);
        d.writeShort(cols);
        d.writeShort(rows);
        // Two tile kinds follow, with flags 1 and 0. Each tile byte below is 1 for '#' and 0
        // otherwise, so entity cells are water.
        d.writeByte(2);
        d.writeByte(1); // kind 0: open water
        d.writeByte(0); // kind 1: solid wall
        List<int[]> ents = new ArrayList<>();
        List<Character> letters = new ArrayList<>();
        for (int r = 0; r < rows; r++) {
            String row = grid.get(r);
            if (row.length() != cols) throw new IOException("ragged map row: " + row);
            for (int c = 0; c < cols; c++) {
                char ch = row.charAt(c);
                d.writeByte(ch == '#' ? 1 : 0);
                if (ch == '#' || ch == '.') continue;
                if (!legend.containsKey(ch)) throw new IOException("unknown map letter " + ch);
                // A letter at column 3, row 5 places its entity at (3*16+8, 5*16+16) = (56, 96).
                ents.add(new int[] {c * TILE + TILE / 2, r * TILE + TILE});
                letters.add(ch);
            }
        }
        // The exit line sits at the middle column, three rows above the bottom edge. A 20-row map
        // gives y 272.
        d.writeShort(cols * TILE / 2);
        d.writeShort((rows - 3) * TILE);
        d.writeByte(ents.size());
        for (int i = 0; i < ents.size(); i++) {
            String[] legendRow = legend.get(letters.get(i));
            // The type comes first, then the position, then direction through projectileDamage as
            // single bytes. A negative direction is written as its low byte.
            d.writeByte(Integer.parseInt(legendRow[2]));
            d.writeShort(ents.get(i)[0]);
            d.writeShort(ents.get(i)[1]);
            for (int k = 3; k <= 7; k++) d.writeByte(Integer.parseInt(legendRow[k]));
            int flags = 0;
            // Bit k is set when the flags token contains the k-th letter of "stakr". "sa" gives 1
            // + 4 = 5, and "-" gives 0.
            for (int k = 0; k < 5; k++) if (legendRow[8].indexOf("stakr".charAt(k)) >= 0) flags |= 1 << k;
            d.writeByte(flags);
            // The partner is the first placed entity with that letter, numbered from 1, so 0 means
            // none. A partner letter missing from the grid makes indexOf -1, link 0, and the build
            // fails.
            int link = legendRow.length > 9 ? letters.indexOf(legendRow[9].charAt(0)) + 1 : 0;
            if (legendRow.length > 9 && link == 0) throw new IOException("no partner " + legendRow[9] + " for " + legendRow[1]);
            d.writeByte(link);
        }
        return b.toByteArray();
    }

    // texts.txt: "<index> <text>"; /es.dat = int count; count x {short size; bytes}. Missing indices hold "-".
    static void texts() throws IOException {
        Map<Integer, String> texts = new HashMap<>();
        int count = 0;
        for (String s : lines("texts.txt", false)) {
            int sp = s.indexOf(' ');
            // The index runs up to the first space. A line without a space throws.
            int i = Integer.parseInt(s.substring(0, sp));
            String text = s.substring(sp + 1);
            // The check is case-insensitive: lowercase passes if its uppercase has a glyph. The
            // text itself is stored unchanged.
            for (char ch : text.toUpperCase().toCharArray())
                if (ch != ' ' && CHARS.indexOf(ch) < 0 && "#`}&{^~|".indexOf(ch) < 0)
                    throw new IOException("text " + i + " has no glyph for '" + ch + "'");
            texts.put(i, text);
            // The table reaches the highest index plus one. When an index is repeated, the later
            // line wins.
            count = Math.max(count, i + 1);
        }
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeInt(count);
        for (int i = 0; i < count; i++) {
            byte[] t = texts.getOrDefault(i, "-").getBytes(StandardCharsets.US_ASCII);
            d.writeShort(t.length);
            d.write(t);
        }
        write("es.dat", b.toByteArray());
    }

    // goals.txt: "<slot>: <row>, <row>..." (a row is space-separated bytes); slot n is chapter n%4 of /m.(n/4).
    static void goals() throws IOException {
        String[] slots = new String[16];
        for (String s : lines("goals.txt", true)) {
            int colon = s.indexOf(':');
            // Slots must be 0 to 15, or the array store throws. A repeated slot keeps its last
            // line.
            slots[Integer.parseInt(s.substring(0, colon))] = s.substring(colon + 1).strip();
        }
        for (int file = 0; file < 4; file++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Each m.N file starts with the chapter count 4. Slot 5 lands in m.1 as chapter 1.
            b.write(4);
            for (int ch = 0; ch < 4; ch++) {
                String slot = slots[file * 4 + ch];
                // "3 4, 5" gives two rows, [3, 4] and [5]. An empty or absent slot gives 0 rows.
                String[] rows = slot == null || slot.isEmpty() ? new String[0] : slot.split(",");
                b.write(rows.length);
                for (String row : rows) {
                    String[] v = row.strip().split("\\s+");
                    b.write(v.length);
                    // Each value is written as its low byte.
                    for (String x : v) b.write(Integer.parseInt(x));
                }
            }
            write("m." + file, b.toByteArray());
        }
    }

    // sounds.txt: "<id> <hz> <ms>" -> /<id>.res = 4 zero bytes + WAV (8 kHz, mono, 8-bit PCM square tone with fade-out).
    static void sounds() throws IOException {
        for (String s : lines("sounds.txt", true)) {
            int[] v = ints(s.replaceAll("\\s+", ","));
            // At 8000 samples per second there are 8 samples per ms, so 250 ms gives 2000 samples.
            int n = 8 * v[2];
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            b.write(new byte[4]);
            b.write("RIFF".getBytes(StandardCharsets.US_ASCII));
            // The RIFF size counts what follows it: the 36 header bytes after this field plus the
            // n data bytes.
            writeLittleEndian(b, 36 + n, 4);
            b.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian(b, 16, 4);
            writeLittleEndian(b, 1, 2);
            writeLittleEndian(b, 1, 2);
            writeLittleEndian(b, 8000, 4);
            // The byte rate equals the sample rate, and the block align is 1, because each mono
            // 8-bit sample is one byte.
            writeLittleEndian(b, 8000, 4);
            writeLittleEndian(b, 1, 2);
            writeLittleEndian(b, 8, 2);
            b.write("data".getBytes(StandardCharsets.US_ASCII));
            writeLittleEndian(b, n, 4);
            for (int i = 0; i < n; i++) {
                // The amplitude falls linearly from 60 towards 0 over the sound.
                int amp = 60 * (n - i) / n;
                // 8-bit PCM is unsigned around 128. The sign flips each time i*hz*2/8000 goes up
                // by one, so at 440 Hz it flips about every 9 samples, a cycle of about 18
                // samples.
                b.write(128 + ((i * v[1] * 2 / 8000) % 2 == 0 ? amp : -amp));
            }
            write(v[0] + ".res", b.toByteArray());
        }
    }

    static void writeLittleEndian(ByteArrayOutputStream b, int v, int bytes) {
        // Low byte first. 8000 over 2 bytes gives 0x40 then 0x1f.
        for (int i = 0; i < bytes; i++) b.write(v >> (8 * i));
    }
}
