/*
 * Holds one river map: its tile grid, the exit sprite and the Pickup entities built from the map's
 * spawn records. init registers the level in Assets.currentLevel and clears its collections.
 * loadMap then parses the map resource and calls reset, which turns every spawn record into a
 * Pickup copied from a cached template sprite. Each frame, update advances the entities and sets
 * state to 1 once the player reaches the exit line; paintLayers and paintEntities draw the level.
 * dispose releases the sprites and nulls the references, and the null checks in the other methods
 * keep them working after it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * One river map: a grid of tiles (flag 0 = solid wall), an exit line and a list of entities that
 * reset() rebuilds from the spawn records of the map.
 */
public final class Level {
    /**
     * 0 while playing. update sets 1 once the player's y reaches the exit's y, and reset sets 0
     * again.
     */
    public int state;
    public Sprite exit;
    public int columns;
    /**
     * Row-major, indexed r * columns + c. Each byte is a tile kind that indexes tileFlags.
     */
    public byte[] tileMap;
    /**
     * One single-byte array per tile kind. Flag 0 marks a wall, the only kind paintLayers draws.
     */
    public byte[][] tileFlags;
    public int tileWidth, tileHeight;
    public Vector entities;
    /**
     * Filled by reset with 0 to n, one slot more than the spawn count.
     */
    public int[] entityIds;
    public ItemIcon backgroundImage;
    private int rows;
    private ItemIcon tiles;
    /**
     * Records of ten ints in the order noted in loadMap. reset rebuilds the entities from them.
     */
    private int[][] spawns;
    /**
     * Template sprites by name, shared by every Pickup built from them.
     */
    private Hashtable templates;
    private boolean hasCheckpoint;
    private int checkpointX, checkpointY;

    public Level() {}

    public void init() {
        entities = new Vector();
        templates = new Hashtable();
        state = 0;
        tileWidth = 16;
        tileHeight = 16;
        Assets.currentLevel = this;
    }

    // Pack 6 is open here: map, "exit", "tiles" and templates are looked up by name. A bad map leaves an empty one.
    public void loadMap(String name, int version) {
        // Start from an empty map, so a missing or corrupt resource leaves columns 0 and nothing
        // to draw.
        columns = 0;
        rows = 0;
        tileMap = new byte[0];
        tileFlags = new byte[][] {{1}};
        spawns = new int[0][];
        int exitX = 0, exitY = 0;
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ResourceLoader.getResource(name)));
            // Kept at least 1, so getWidth and the tile divisions in paintLayers never divide by
            // zero. These two fields are set while reading, so a failure later in the read still
            // leaves the new values.
            tileWidth = Math.max(1, in.readUnsignedByte());
            tileHeight = Math.max(1, in.readUnsignedByte());
            int cols = in.readUnsignedShort();
            int rowCount = in.readUnsignedShort();
            byte[][] flags = new byte[in.readUnsignedByte()][];
            for (int i = 0; i < flags.length; i++) {
                flags[i] = new byte[] {in.readByte()};
            }
            byte[] map = new byte[cols * rowCount];
            in.readFully(map);
            exitX = in.readShort();
            exitY = in.readShort();
            int[][] records = new int[in.readUnsignedByte()][];
            for (int i = 0; i < records.length; i++) {
                // type, x, y, direction, kind, value, damage, projectileDamage, flags, linkId
                int[] r = records[i] = new int[10];
                r[0] = in.readUnsignedByte();
                r[1] = in.readShort();
                r[2] = in.readShort();
                // Direction is read signed, because the builder writes negative directions as
                // bytes. The other fields are unsigned.
                r[3] = in.readByte();
                for (int j = 4; j < 10; j++) {
                    r[j] = in.readUnsignedByte();
                }
            }
            // The grid and the records are stored only after the whole read succeeded, so a
            // partial read never mixes with the defaults.
            columns = cols;
            rows = rowCount;
            // An empty flag table keeps the default single kind with flag 1, which means no walls.
            tileFlags = flags.length > 0 ? flags : tileFlags;
            tileMap = map;
            spawns = records;
        } catch (Exception e) {
        }
        try {
            // The exit sprite and the tile image are loaded once and kept across loadMap calls.
            // Only the exit's position changes.
            exit = exit != null ? exit : new Sprite("exit");
            exit.setPosition(exitX, exitY);
            tiles = tiles != null ? tiles : new ItemIcon("tiles");
        } catch (Exception e) {
        }
        hasCheckpoint = false;
        reset();
    }

    // Template sprite by name, cached; falls back to "e0", null if neither loads.
    private Sprite template(String name) {
        // A null table is recreated, so this works after dispose too.
        templates = templates != null ? templates : new Hashtable();
        Sprite s = (Sprite) templates.get(name);
        if (s == null) {
            try {
                s = new Sprite(name);
                templates.put(name, s);
            } catch (Exception e) {
                // A name that fails to load falls back to the "e0" template, or null if that fails
                // too. A failure is not cached, so the load is tried again on each call.
                s = "e0".equals(name) ? null : template("e0");
            }
        }
        return s;
    }

    // Rebuilds the entities from the spawn records; map, background and remembered checkpoint stay.
    public void reset() {
        // Done first, so a checkpoint reached among the old entities is kept before they are
        // dropped.
        rememberCheckpoint();
        state = 0;
        if (exit != null) {
            exit.setVisible(false);
        }
        entities = new Vector();
        int n = spawns == null ? 0 : spawns.length;
        entityIds = new int[n + 1];
        for (int i = 0; i <= n; i++) {
            entityIds[i] = i;
        }
        for (int i = 0; i < n; i++) {
            int[] r = spawns[i];
            // Type 6 picks its template by kind (kind 2 gives "e6_2"). Every other type uses "e"
            // plus the type.
            Sprite t = template(r[0] == 6 ? "e6_" + r[4] : "e" + r[0]);
            if (t == null) {
                continue;
            }
            Pickup p = new Pickup(t, r[0]);
            p.mainSprite.setPosition(r[1], r[2]);
            p.direction = r[3];
            p.kind = (byte) r[4];
            p.score = r[5];
            p.damage = r[6];
            p.projectileDamage = r[7];
            // These bits match the builder's "stakr" order: 1 shootable, 2 diesOnTouch, 4
            // killableByAttack, 8 killableByShield. Bit 16 becomes armed as 0 or 1.
            p.shootable = (r[8] & 1) != 0;
            p.diesOnTouch = (r[8] & 2) != 0;
            p.killableByAttack = (r[8] & 4) != 0;
            p.killableByShield = (r[8] & 8) != 0;
            p.armed = (r[8] >> 4) & 1;
            p.linkId = r[9];
            // Numbered from 1, the same numbering the records' linkId uses, with 0 for no partner.
            p.index = i + 1;
            p.hitAnimation = 1;
            entities.addElement(p);
        }
    }

    private void rememberCheckpoint() {
        for (int i = 0; entities != null && i < entities.size(); i++) {
            Pickup p = (Pickup) entities.elementAt(i);
            if (p.type == 7 && p.state == 1) {
                hasCheckpoint = true;
                checkpointX = p.mainSprite.x;
                checkpointY = p.mainSprite.y;
            }
        }
    }

    public void update(int delta, int camX, int camY) {
        if (exit != null) {
            exit.update(delta);
        }
        // Walking backwards means removeElementAt(i) never skips the entity that comes after the
        // removed one.
        for (int i = entities == null ? -1 : entities.size() - 1; i >= 0; i--) {
            Pickup p = (Pickup) entities.elementAt(i);
            Sprite s = p.mainSprite;
            Sprite projectile = p.projectileSprite;
            s.update(delta);
            if (projectile != null && projectile.isVisible()) {
                projectile.update(delta);
            }
            if (p.state == 1) {
                if (p.type == 8 && s.animation == 1 && s.animationDone && p.timer == 0) {
                    // The sprung trap has played out: the stunned player is let go once.
                    p.timer = 1;
                    GameEngine.recoverPlayer();
                }
                // Used up: gone when its animation ends or its lifeTicks run out (7 and 8 stay).
                boolean expired = p.lifeTicks > 0 && --p.lifeTicks == 0;
                if (p.type != 7 && p.type != 8 && (expired || s.animationDone)) {
                    p.releaseSprites();
                    entities.removeElementAt(i);
                }
            } else if ((p.type == 42 || p.type == 66) && (p.timer += delta) >= 1000) {
                p.timer = 0;
                if (p.type == 42) {
                    p.armed = 1 - p.armed;
                } else if ((p.phase = 1 - p.phase) == 1) {
                    projectile.setPosition(s.x, s.y);
                    projectile.setAnimation(0, 0);
                    projectile.setVisible(true);
                    p.projectileSpent = 0;
                } else {
                    p.activate();
                    projectile.setVisible(false);
                }
            } else if (p.type == 20 && projectile != null) {
                // A shot every 2000 ms at the earliest, only while the previous one is gone.
                if ((p.timer += delta) >= 2000 && !projectile.isVisible()) {
                    p.timer = 0;
                    projectile.setPosition(s.x, s.y);
                    projectile.setVisible(true);
                    p.projectileSpent = 0;
                } else if (projectile.isVisible()) {
                    // The shot moves 3 px per update whatever the delta: right when direction is
                    // 0, left otherwise. It hides once it is more than 200 px from the entity.
                    projectile.x += p.direction == 0 ? 3 : -3;
                    projectile.setVisible(Math.abs(projectile.x - s.x) <= 200);
                }
            }
        }
        // Runs again after the updates, so a checkpoint taken this frame is recorded before the
        // next reset.
        rememberCheckpoint();
        if (state == 0 && exit != null && GameEngine.player != null && GameEngine.player.getY() >= exit.y) {
            state = 1;
        }
    }

    public int[] getCheckpoint() {
        // Without a checkpoint, the start is the middle of the map's width at y 0.
        return hasCheckpoint ? new int[] {checkpointX, checkpointY} : new int[] {getWidth() / 2, 0};
    }

    public void addEntity(Pickup e) {
        entities.addElement(e);
    }

    public int getWidth() {
        return columns * tileWidth;
    }

    public int getHeight() {
        return rows * tileHeight;
    }

    // x, y = -camera. Only the 0-50 pass draws: the fixed background, then the solid tiles on screen.
    public void paintLayers(Graphics g, int x, int y, int from, int to) {
        if (from != 0) {
            return;
        }
        if (backgroundImage != null) {
            backgroundImage.draw(g, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (tileMap == null || tiles == null || columns == 0) {
            return;
        }
        // The visible columns run from -x/tileWidth to (screen width - x)/tileWidth, both clamped
        // to the map. With x = -40, 16-px tiles and a 240-px screen, that is columns 2 to 17.
        int lastColumn = Math.min(columns - 1, (GameScreen.width - x) / tileWidth);
        int lastRow = Math.min(rows - 1, (GameScreen.height - y) / tileHeight);
        for (int r = Math.max(0, -y / tileHeight); r <= lastRow; r++) {
            for (int c = Math.max(0, -x / tileWidth); c <= lastColumn; c++) {
                int tileKind = tileMap[r * columns + c];
                // Tile bytes outside the flag table are skipped. Every wall is drawn from the tile
                // image's top-left tile.
                if (tileKind >= 0 && tileKind < tileFlags.length && tileFlags[tileKind][0] == 0) {
                    tiles.drawRegion(g, 0, 0, tileWidth, tileHeight, c * tileWidth + x, r * tileHeight + y,
                            Graphics.TOP | Graphics.LEFT);
                }
            }
        }
    }

    public void paintEntities(Graphics g, int camX, int camY) {
        for (int i = 0; entities != null && i < entities.size(); i++) {
            Pickup p = (Pickup) entities.elementAt(i);
            // The camera offset is negated to get screen positions, the same convention as
            // paintLayers' x and y.
            p.mainSprite.paint(g, -camX, -camY);
            if (p.projectileSprite != null) {
                p.projectileSprite.paint(g, -camX, -camY);
            }
        }
        if (exit != null) {
            // The exit is drawn last, over every entity.
            exit.paint(g, -camX, -camY);
        }
    }

    public void dispose() {
        for (int i = 0; entities != null && i < entities.size(); i++) {
            ((Pickup) entities.elementAt(i)).releaseSprites();
        }
        if (exit != null) {
            exit.dispose();
        }
        for (Enumeration e = templates == null ? null : templates.elements(); e != null && e.hasMoreElements();) {
            ((Sprite) e.nextElement()).dispose();
        }
        // The templates were disposed above. Nulling the table makes template() build a new one if
        // the level is used again.
        templates = null;
        exit = null;
        backgroundImage = null;
        tiles = null;
        tileMap = null;
        entities = null;
    }
}
