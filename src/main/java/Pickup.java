/*
 * Holds the state of one level object, identified by an integer type, and drives its sprites. The
 * constructor wraps the given sprite in a new Sprite and, only for types 20 and 66, adds a second,
 * hidden projectile sprite; every other type keeps projectileSprite null, which destroyProjectile
 * and releaseSprites check for. destroy and activate pick animations from type and direction and
 * then set state or projectileSpent. Most fields are plain public data that other game code reads
 * and writes. releaseSprites disposes both sprites when the object is dropped.
 */
import app.font.tables.FontSource;

public final class Pickup implements FontSource {
    public Sprite mainSprite;
    public Sprite projectileSprite;
    public int anim;
    public int type;
    public int phase;
    public int direction;
    public int state;
    public int timer;
    public long lastTick;
    public int hits;
    public int score;
    public int projectileSpent;
    int lifeTicks;
    boolean paused;
    public byte kind;
    public boolean active;
    public byte pose;
    public boolean blinking;
    public boolean airborne;
    public boolean grounded;
    public byte stepIndex;
    public byte startPhase;
    public byte endPhase;
    public int index;
    public byte spriteCode;
    public int offsetX;
    public int offsetY;
    public int spawnX;
    public byte hitAnimation;
    static int instances;
    public int linkId;
    public int damage;
    public int projectileDamage;
    public int armed;
    public boolean shootable;
    public boolean diesOnTouch;
    public boolean killableByAttack;
    public boolean killableByShield;

    public Pickup(Sprite sprite, int type) {
        this.mainSprite = new Sprite(sprite);
        this.state = 0;
        this.type = type;
        // Starts at 1. destroy and activate only act on directions 0 and 1.
        this.direction = 1;
        // Type 20 starts its projectile hidden on animation 6 and type 66 on animation 0; activate
        // later plays the type 66 projectile.
        if (this.type == 20) {
            this.projectileSprite = new Sprite(this.mainSprite);
            this.projectileSprite.setAnimation(6, 0);
            this.projectileSprite.setVisible(false);
        } else if (this.type == 66) {
            this.projectileSprite = new Sprite(this.mainSprite);
            this.projectileSprite.setAnimation(0, 0);
            this.projectileSprite.setVisible(false);
        }
    }

    public final void reverseDirection() {
        // Negation maps 1 to -1 and 0 to 0, and a second call restores 1.
        this.direction = -this.direction;
    }

    /**
     * Plays the hit animation and sets state to 1. For type 20, a direction other than 0 or 1
     * keeps the current animation. Other types without a special case use the animation after the
     * current one.
     */
    public final void destroy() {
        if (this.type == 20) {
            if (this.direction == 0) {
                this.mainSprite.setAnimation(5, 1);
            } else if (this.direction == 1) {
                this.mainSprite.setAnimation(4, 1);
            }
            this.state = 1;
        } else {
            if (this.type == 18) {
                this.mainSprite.setAnimation(this.hitAnimation, 1);
            } else if (this.type == 15) {
                this.mainSprite.setAnimation(1, 1);
            } else {
                // For example, an object on animation 2 moves to animation 3, played with mode 1
                // like the other hit cases.
                this.mainSprite.setAnimation(this.mainSprite.animation + 1, 1);
            }
            this.state = 1;
        }
    }

    /**
     * Only type 66 reacts. It plays the projectile sprite in the current direction and marks projectileSpent;
     * the sprite was hidden at construction.
     */
    public final void activate() {
        if (this.type == 66) {
            if (this.direction == 0) {
                this.projectileSprite.setAnimation(7, 1);
            } else if (this.direction == 1) {
                this.projectileSprite.setAnimation(3, 1);
            }
            this.projectileSpent = 1;
        }
    }

    /**
     * Hides the projectile and marks it spent, for any type that has one.
     */
    public final void destroyProjectile() {
        if (this.projectileSprite != null) {
            this.projectileSprite.setVisible(false);
        }
        this.projectileSpent = 1;
    }

    public final void releaseSprites() {
        // Each sprite is checked for null because only types 20 and 66 get a projectile; the
        // references themselves are kept after dispose.
        if (this.projectileSprite != null) {
            this.projectileSprite.dispose();
        }
        if (this.mainSprite != null) {
            this.mainSprite.dispose();
        }
    }
}
