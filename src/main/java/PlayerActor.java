/*
 * Models one on-screen actor built from up to three sprites, with its behavior chosen by the type
 * passed to the constructor. Only types 2 and 5 load sprites, so the other types have a null main
 * sprite and must not reach the methods that dereference it. For type 2, update picks the main
 * animation from velocity through requestState, fires the attack sprite when the main animation
 * finishes and then lets it fall. Meanwhile the overlay follows the main sprite and takes its
 * animation block from movement and damage level. Type 5 reacts to jump, takeHit and guard with
 * fixed animations, and release disposes all sprites.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.GameConfig;
import app.font.tables.FontSource;

public final class PlayerActor implements FontSource {
    public Sprite mainSprite;
    /**
     * Copy of the sprite passed to the constructor; update moves it onto the main sprite each tick
     * and chooses its animation from movement and damageLevel.
     */
    private Sprite overlaySprite;
    /**
     * Projectile copy of the main sprite, kept hidden until a main animation finishes and then
     * launched from the main sprite's first anchor point.
     */
    public Sprite attackSprite;
    private Vector primaryList;
    private Vector secondaryList;
    public int health;
    /**
     * 0 at full health and rising as takeHit lowers health; it selects the animation within the
     * overlay's current block.
     */
    private int damageLevel;
    public int velocityX;
    public int velocityY;
    private int attackTimer;
    /**
     * Added to the attack sprite's y on each update while it is visible; set to 50 at launch.
     */
    private int fallSpeed;
    /**
     * Counts down once per update; while it is positive, paint skips the updates on which it is a
     * multiple of 3.
     */
    public int blinkTimer;
    public int leftBound;
    private int reserveValue;
    public int rightBound;
    /**
     * When false, update moves the main sprite by velocityX and velocityY; when true, update does
     * not move it.
     */
    public boolean tracking;
    private int type;

    /**
     * Any exception while loading sprites is swallowed, leaving the actor with whatever sprites
     * were built so far. For type 2 the attack sprite is hidden after setVisible(true), so only
     * the main and overlay sprites start visible.
     */
    public PlayerActor(int actorType, Sprite inheritedSprite) {
        this.type = 0;
        this.tracking = true;
        this.mainSprite = null;
        this.overlaySprite = null;
        this.attackSprite = null;
        this.primaryList = null;
        this.secondaryList = null;
        this.health = 100;
        this.damageLevel = 0;
        this.velocityX = 0;
        this.velocityY = 0;
        this.attackTimer = 0;
        this.fallSpeed = 0;
        this.leftBound = 0;
        this.rightBound = 0;
        this.reserveValue = 0;
        this.type = actorType;
        try {
            switch (this.type) {
                case 1:
                    return;
                case 2:
                    this.mainSprite = new Sprite("09guard");
                    this.attackSprite = new Sprite(this.mainSprite);
                    this.overlaySprite = new Sprite(inheritedSprite);
                    performAction(0);
                    this.overlaySprite.setAnimation(0, 0);
                    this.attackSprite.setAnimation(6, 0);
                    setVisible(true);
                    this.attackSprite.setVisible(false);
                    return;
                case 3:
                    return;
                case 4:
                    return;
                case 5:
                    this.mainSprite = new Sprite("07buzz");
                    performAction(0);
                    setVisible(true);
                    return;
                default:
                    return;
            }
        } catch (Exception unused) {
        }
    }

    /**
     * Type 2 passes the state on to requestState; type 5 handles only state 0, mapping it to main
     * animation 1; other types ignore the call.
     */
    public final void performAction(int state) {
        switch (this.type) {
            case 1:
                return;
            case 2:
                requestState(state);
                return;
            case 3:
                return;
            case 4:
                return;
            case 5:
                switch (state) {
                    case 0:
                        this.mainSprite.setAnimation(1, 0);
                        return;
                    default:
                        return;
                }
            default:
                return;
        }
    }

    /**
     * While main animation 5 is playing and not done, every request is dropped, so movement cannot
     * cut it short. Other states switch only when the animation differs, so calling this every
     * tick does not restart it. State 5 also needs the attack sprite to be hidden.
     */
    private final void requestState(int state) {
        if (this.mainSprite.animation != 5 || this.mainSprite.animationDone) {
            switch (state) {
                case 0:
                    if (this.mainSprite.animation != 0) {
                        this.mainSprite.setAnimation(0, 0);
                        return;
                    }
                    return;
                case 1:
                    if (this.mainSprite.animation != 1) {
                        this.mainSprite.setAnimation(1, 0);
                        return;
                    }
                    return;
                case 2:
                    if (this.mainSprite.animation != 2) {
                        this.mainSprite.setAnimation(2, 0);
                        return;
                    }
                    return;
                case 3:
                    if (this.mainSprite.animation != 3) {
                        this.mainSprite.setAnimation(3, 0);
                        return;
                    }
                    return;
                case 4:
                    if (this.mainSprite.animation != 4) {
                        this.mainSprite.setAnimation(4, 0);
                        return;
                    }
                    return;
                case 5:
                    if (this.mainSprite.animation != 5 && !this.attackSprite.isVisible()) {
                        this.mainSprite.setAnimation(5, 1);
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    public final void update(int time) {
        int targetBase;
        if (!this.tracking) {
            move(this.velocityX, this.velocityY);
        }
        if (this.blinkTimer > 0) {
            this.blinkTimer--;
        }
        if (this.type == 2) {
            if (this.attackSprite.isVisible()) {
                this.attackSprite.y += this.fallSpeed;
                // The projectile is hidden once it is more than one and a half screen heights
                // below the main sprite, e.g. 480 pixels on a 320-pixel-high screen.
                if (this.attackSprite.y - this.mainSprite.y > (GameScreen.height + GameScreen.height / 2)) {
                    this.attackSprite.setVisible(false);
                }
            }
            // While falling, animation 1 asks for 2 and anything other than 2 asks for 1. When not
            // falling, 2 steps back to 1 and everything else settles at 0. Horizontal velocity is
            // requested last and wins: positive asks for 4, negative for 3.
            if (this.velocityY > GameConfig.fallThreshold) {
                if (this.mainSprite.animation == 1) {
                    requestState(2);
                } else if (this.mainSprite.animation != 2) {
                    requestState(1);
                }
            } else if (this.mainSprite.animation == 2) {
                requestState(1);
            } else {
                requestState(0);
            }
            if (this.velocityX > 0) {
                requestState(4);
            } else if (this.velocityX < 0) {
                requestState(3);
            }
        }
        if (this.mainSprite != null) this.mainSprite.update(time);
        if (type == 2) {
            // Launches whenever the main sprite reports its animation done while no projectile is
            // out, playing effect 14 and placing the projectile at the main position plus anchor
            // 0.
            if (this.mainSprite.animationDone && !this.attackSprite.isVisible()) {
                SoundManager.playEffect(14);
                this.attackTimer = 0;
                this.fallSpeed = 50;
                this.attackSprite.x = (this.mainSprite.x + this.mainSprite.anchorX[0]);
                this.attackSprite.y = (this.mainSprite.y + this.mainSprite.anchorY[0]);
                this.attackSprite.setAnimation(6, 0);
                this.attackSprite.setVisible(true);
            }
        }
        if (this.overlaySprite != null) {
            // Overlay animation 36 and type 3 skip the damage and movement logic and only follow
            // the main sprite.
            if (this.overlaySprite.animation == 36) {
                this.overlaySprite.x = this.mainSprite.x;
                this.overlaySprite.y = this.mainSprite.y;
                this.overlaySprite.update(time);
                return;
            } else if (this.type == 3) {
                this.overlaySprite.x = this.mainSprite.x;
                this.overlaySprite.y = this.mainSprite.y;
                this.overlaySprite.update(time);
                return;
            } else {
                // overlay animations are laid out in blocks of four, one per damage level
                int currentBase = this.overlaySprite.animation / 4 * 4;
                // For example, overlay animation 14 splits into block 12 and damage 2.
                int currentDamage = this.overlaySprite.animation % 4;
                // The frame is saved before any animation change and restored afterwards, so
                // switching damage level or movement block keeps the overlay's frame instead of
                // restarting it.
                int savedFrame = this.overlaySprite.getFrame();
                if (this.damageLevel != currentDamage) {
                    this.overlaySprite.setAnimation(currentBase + this.damageLevel, 0);
                }

                // Type 4 takes its block from the main animation: 18 gives 28, 19 and 20 give 20,
                // anything else gives 24.
                if (this.type == 4) {
                    targetBase = (this.mainSprite.getAnimation() == 18 ? 28
                            : this.mainSprite.getAnimation() == 19 ? 20 : this.mainSprite.getAnimation() == 20 ? 20 : 24);

                } else {
                    // Falling toggles between blocks 12 and 16 on each update (16 when the current
                    // block is 12, otherwise 12), and standing uses 0. Unless the main sprite is
                    // in animation 5, positive velocityX overrides this with 28 and negative with
                    // 20.
                    targetBase = this.velocityY > GameConfig.fallThreshold ? (currentBase == 12 ? 16 : 12) : 0;
                    if (this.mainSprite.animation != 5) { // animation 5 is the attack
                        if (this.velocityX > 0) {
                            targetBase = 28;
                        } else if (this.velocityX < 0) {
                            targetBase = 20;
                        }
                    }
                }
                // For example, damage 1 with positive velocityX selects animation 29; setAnimation
                // is called only when that differs from the current animation.
                if (this.damageLevel >= 0 && (this.damageLevel + targetBase != this.overlaySprite.getAnimation())) {
                    this.overlaySprite.setAnimation(targetBase + this.damageLevel, 0);
                }
                this.overlaySprite.setFrame(savedFrame);
                this.overlaySprite.x = this.mainSprite.x;
                this.overlaySprite.y = this.mainSprite.y;
                this.overlaySprite.update(time);
            }

            return;
        }
    }

    public final void paint(Graphics g, int ox, int oy) {
        // With blinkTimer at 30 the actor is hidden at 30, 27, 24 and so on down to 3, one update
        // in three; at 0 it is always drawn.
        if (this.blinkTimer <= 0 || (this.blinkTimer % 3) != 0) {
            // Type 3 draws the main sprite first so the overlay sits on top; other types draw the
            // overlay underneath.
            if (this.type == 3) {
                if (this.mainSprite != null) {
                    this.mainSprite.paint(g, ox, oy);
                }
                if (this.overlaySprite != null) {
                    this.overlaySprite.paint(g, ox, oy);
                    return;
                }
                return;
            }
            if (this.overlaySprite != null) {
                this.overlaySprite.paint(g, ox, oy);
            }
            if (this.mainSprite != null) {
                this.mainSprite.paint(g, ox, oy);
            }

        }
    }

    public final int getWidth() {
        return this.mainSprite.getWidth();
    }

    public final int getHeight() {
        return this.mainSprite.getHeight();
    }

    /**
     * The overlay moves too, so it does not stay at the old spot until the next update copies the
     * main position.
     */
    public final void setPosition(int x, int y) {
        this.mainSprite.setPosition(x, y);
        if (this.overlaySprite != null) {
            this.overlaySprite.setPosition(x, y);
        }
    }

    public final void setVisible(boolean flag) {
        if (this.mainSprite != null) {
            this.mainSprite.setVisible(flag);
        }
        if (this.overlaySprite != null) {
            this.overlaySprite.setVisible(flag);
        }
    }

    public final void paintAttack(Graphics g, int ox, int oy) {
        if (this.attackSprite != null) {
            this.attackSprite.paint(g, ox, oy);
        }
    }

    public final void move(int dx, int dy) {
        // Shifts only the main sprite; update copies the new position to the overlay.
        this.mainSprite.x += dx;
        this.mainSprite.y += dy;
    }

    public final int getY() {
        return this.mainSprite.y;
    }

    public final int getX() {
        return this.mainSprite.x;
    }

    public final void jump(int speed) {
        if (this.type == 1 || this.type == 2 || this.type == 4 || this.type == 3) {
            return;
        }
        // Starts animation 2 only when it is not already playing, so repeated calls do not restart
        // it.
        if (this.type == 5 && this.mainSprite.animation != 2) {

            this.mainSprite.setAnimation(2, 6);
        }
    }

    public final void takeHit(int damage) {
        if (this.type == 1 || this.type == 2 || this.type == 4 || this.type == 3) {
            return;
        }
        // Each hit costs a fixed 15 health, and damageLevel = 3 - health*3/100 with integer
        // division, so 85 gives 1, 55 gives 2 and 25 gives 3. The blink starts only while health
        // stays positive, but the sound plays on every hit.
        if (this.type == 5) {
            this.mainSprite.setAnimation(3, 1);
            this.health -= 15;
            this.damageLevel = 3 - ((this.health * 3) / 100);
            if (this.health > 0) {
                this.blinkTimer = 30;
            }

            SoundManager.playEffect(24);

        }
    }

    public final void guard() {
        if (this.type == 1 || this.type == 2 || this.type == 4 || this.type == 3) {
            return;
        }
        if (this.type == 5) {
            // Only type 5 reacts, switching the main sprite to animation 4.
            this.mainSprite.setAnimation(4, 1);
        }
    }

    public final void release() {
        // Each sprite is nulled after dispose so a second call skips it, and System.gc() is then
        // requested to reclaim the memory.
        if (this.mainSprite != null) {
            this.mainSprite.dispose();
            this.mainSprite = null;
        }
        if (this.overlaySprite != null) {
            this.overlaySprite.dispose();
            this.overlaySprite = null;
        }
        if (this.attackSprite != null) {
            this.attackSprite.dispose();
            this.attackSprite = null;
        }
        System.gc();
    }
}
