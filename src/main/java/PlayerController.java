import javax.microedition.lcdui.Graphics;
import app.font.BaseConstants;
import app.font.tables.FontSource;

/**
 * Drives the player pair of sprites, woody on a barrel, plus two copies used to draw attack
 * afterimages. The speed limits depend on the cell size.
 */
public final class PlayerController implements FontSource {
    private static int minSpeed;
    public static final int normalSpeed;
    public static final int maxSpeed;
    private static int jumpSpeed;
    private static int maxTilt;
    public Sprite woodySprite;
    private Sprite woodyShadow;
    public Sprite barrelSprite;
    private Sprite barrelShadow;
    public int vx;
    public int vy;
    public int health;
    private int dirX;
    private int dirY;
    private int hitBase;
    private int stunTimer;
    private int stunDir;
    public int hurtTimer;
    public int pushTimer;
    private int hopTimer;
    public int attackTimer;
    public int stance;
    private int facing;
    public int frameOffset;
    public int actionCount;
    private int blinkPhase;
    private int blinkCounter;
    private int hitCell;
    public byte lives;
    public byte mode;
    public boolean frozen;
    public boolean busy;
    public boolean locked;
    private boolean fired;
    public boolean turbo;
    private boolean wasMoving;
    public boolean levelDone;
    public boolean invincible;

    /**
     * A sprite load failure is only printed. reset then runs on null sprites and throws, so both
     * sprite resources must exist. With bl true, lives become 2 instead of the engine default.
     */
    public final void load(boolean bl) {
        try {
            this.woodySprite = new Sprite("01woody_woodpecker");
            this.woodyShadow = new Sprite(this.woodySprite);
            this.barrelSprite = new Sprite("00barrels_water");
            this.barrelShadow = new Sprite(this.barrelSprite);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        this.reset();
        if (bl) {
            this.restoreHealth();
        } else {
            this.health = 100;
            this.lives = (byte)GameEngine.initialLives;
        }
    }

    public final void restoreHealth() {
        this.health = 100;
        this.lives = (byte)2;
    }

    /**
     * Clears every timer, stance and flag and shows all four sprites; mode 0 is normal play.
     */
    public final void reset() {
        this.woodySprite.setVisible(true);
        this.woodyShadow.setVisible(true);
        this.woodySprite.setAnimation(0, 0);
        this.woodyShadow.setAnimation(0, 0);
        this.barrelSprite.setVisible(true);
        this.barrelShadow.setVisible(true);
        this.barrelSprite.setAnimation(0, 0);
        this.barrelShadow.setAnimation(0, 0);
        this.wasMoving = false;
        this.vy = 0;
        this.vx = 0;
        this.dirX = 1;
        this.dirY = 0;
        this.stunDir = 0;
        this.stunTimer = 0;
        this.hopTimer = 0;
        this.hurtTimer = 0;
        this.pushTimer = 0;
        this.attackTimer = 0;
        this.stance = 0;
        this.facing = 0;
        this.frameOffset = 0;
        this.blinkPhase = 0;
        this.blinkCounter = 0;
        this.mode = 0;
        this.frozen = false;
        this.fired = false;
        this.busy = false;
        this.wasMoving = false;
        this.levelDone = false;
        this.invincible = false;
    }

    public final void setVisible(boolean bl) {
        this.woodySprite.setVisible(bl);
        this.woodyShadow.setVisible(bl);
        this.barrelSprite.setVisible(bl);
        this.barrelShadow.setVisible(bl);
    }

    /**
     * A hurt or hop in progress counts as stunned. stunTimer is not checked here.
     */
    public final boolean isStunned() {
        if (this.hurtTimer > 0 || this.hopTimer > 0) {
            return true;
        }
        return false;
    }

    public final boolean isHopping() {
        if (this.hopTimer > 0) {
            return true;
        }
        return false;
    }

    /**
     * Hides the visible sprites and blocks movement, attack and the action button until recover is
     * called.
     */
    public final void stun(int n) {
        this.stunDir = n;
        this.frozen = true;
        this.locked = true;
        this.busy = true;
        this.woodySprite.setVisible(false);
        this.barrelSprite.setVisible(false);
    }

    /**
     * Starts a 50-tick stun. For the first 30 ticks update pushes the player sideways by stunDir.
     */
    public final void recover() {
        this.woodySprite.setVisible(true);
        this.barrelSprite.setVisible(true);
        this.frozen = false;
        this.locked = false;
        this.busy = false;
        this.stunTimer = 50;
        this.stance = 4;
    }

    public final void celebrate() {
        this.woodySprite.setAnimation(82, 1);
        this.mode = 3;
        SoundManager.playMusic(25);
    }

    public final void setTurbo(boolean bl) {
        if (bl) {
            this.stance = 1;
        } else {
            this.stance = 0;
        }
        this.turbo = bl;
    }

    /**
     * Below zero health a life is spent. The refill to 100 happens only while lives remain, so the
     * last death leaves health at 0 or less and lives at -1. Otherwise frameOffset selects the
     * damage art: health 100 gives 0, 67 gives 1, 34 gives 2, and 1 gives 3.
     */
    public final void takeDamage(int n) {
        ++GameEngine.hitCount;
        this.hurtTimer = 30;
        this.stance = 1;
        this.health -= n;
        if (this.health <= 0) {
            this.pushTimer = 0;
            this.hopTimer = 0;
            this.stunTimer = 0;
            if (this.lives > 0) {
                this.health = 100;
            }
            --this.lives;
            this.woodySprite.setAnimation(73, 1);
            this.invincible = true;
            this.frameOffset = 0;
            this.barrelSprite.setAnimation(36, 1);
            this.barrelSprite.setVisible(true);
            this.mode = 1;
        } else {
            this.frameOffset = 3 - this.health * 3 / 100;
        }
        SoundManager.vibrate2(200);
    }

    public final void startHop() {
        this.hopTimer = 70;
        this.stance = 2;
    }

    public final void startPush() {
        this.pushTimer = 70;
        this.stance = 3;
    }

    /**
     * Bits of n: 1 is left, 2 is right, 4 is up, 8 is down, 16 is the action button and 256 is
     * attack. Speed changes by one step per tick and eases back when no key is held.
     */
    public final void update(int woodyOffsetX, int n) {
        this.woodySprite.update(woodyOffsetX);
        int n2 = woodyOffsetX;
        // The first argument is the tick time. The barrel animates 40 ms further while moving
        // down, 15 or 20 ms less while moving up or pushing, and at the rider's pace in death frame 36.
        if ((n & 8) != 0) {
            n2 += 40;
        }
        if ((n & 4) != 0 && n2 > 40) {
            n2 -= 15;
        }
        if (this.pushTimer > 0 && n2 > 40) {
            n2 -= 20;
        }
        if (this.barrelSprite.animation == 36) {
            n2 = woodyOffsetX;
        }
        this.barrelSprite.update(n2);
        // Mode 1, the death animation, ignores all input. Modes 2 and 3 return before any movement
        // until their animations end.
        if (this.mode == 1) {
            if (this.woodySprite.animationDone) {
                this.hurtTimer = 20;
                this.invincible = true;
                this.frameOffset = 0;
            }
            n = 0;
            this.stance = 0;
        } else {
            if (this.mode == 2) {
                if (this.woodySprite.animationDone) {
                    if (this.stance == 5) {
                        this.stance = 83;
                        this.woodySprite.setAnimation(this.facing + this.stance, 1);
                    } else if (this.stance == 83) {
                        this.woodySprite.setAnimation(0, 0);
                        this.mode = 0;
                    }
                }
                return;
            }
            if (this.mode == 3) {
                if (this.woodySprite.animationDone) {
                    this.mode = 0;
                }
                return;
            }
        }
        if (this.stunTimer > 0) {
            --this.stunTimer;
            if (this.stunTimer > 20) {
                // For the first 30 of the 50 stun ticks, the player slides 5 per tick in the
                // stunDir direction.
                if (this.stunDir == 0) {
                    this.move(-5, 0);
                } else if (this.stunDir == 1) {
                    this.move(5, 0);
                }
            }
            // while stunned, left and right input are swapped
            if ((n & 1) != 0) {
                // Swaps bits 1 and 2, so left becomes right and right becomes left. For example, 1
                // becomes 2.
                n = (n | 2) & 0xFFFFFFFE;
            } else if ((n & 2) != 0) {
                n = (n | 1) & 0xFFFFFFFD;
            }
            this.stance = 4;
            if (this.stunTimer == 0) {
                this.stance = 0;
            }
        }
        if (this.hurtTimer > 0) {
            --this.hurtTimer;
            if (this.hurtTimer == 0) {
                this.stance = 0;
            }
        }
        if (this.pushTimer > 0) {
            --this.pushTimer;
            if (this.pushTimer == 0) {
                this.woodySprite.setVisible(true);
                this.barrelSprite.setVisible(true);
                this.stance = 0;
            } else {
                this.stance = 3;
            }
        }
        if (this.hopTimer > 0) {
            --this.hopTimer;
            if (this.hopTimer == 0) {
                this.woodySprite.setVisible(true);
                this.barrelSprite.setVisible(true);
                this.stance = 0;
            } else {
                this.stance = 2;
            }
        }
        // An attack needs the player to be idle: no hop, stun, push or running attack. Up gives no
        // attack, so it only clears the keys.
        if (!this.locked && (n & 256) != 0 && this.hopTimer == 0 && this.stunTimer == 0 && this.pushTimer == 0 && this.attackTimer == 0) {
            GameScreen.clearKeyState(256);
            if ((n & 1) != 0) {
                this.dirX = 1;
                this.dirY = 0;
                this.attackTimer = 5;
                this.hitBase = 40;
                this.hitCell = 20 + this.frameOffset;
            } else if ((n & 2) != 0) {
                this.dirX = -1;
                this.dirY = 0;
                this.attackTimer = 5;
                this.hitBase = 56;
                this.hitCell = 28 + this.frameOffset;
            } else if ((n & 8) != 0) {
                this.dirX = 0;
                this.dirY = -1;
                this.attackTimer = 5;
                this.hitBase = 24;
                this.hitCell = 12 + this.frameOffset;
            }
            GameScreen.clearAllKeys();
        }
        // facing alternates between two values per direction, such as 8 and 16 for up. These are
        // the two animation rows; each is a multiple of 8 with the stance in the low three bits.
        if ((n & 4) != 0) {
            --this.vy;
            if (this.vy < minSpeed) {
                this.vy = minSpeed;
            }
            if (this.facing == 8) {
                this.facing = 16;
            } else if (this.facing != 16) {
                this.facing = 8;
            }
        } else if ((n & 8) != 0) {
            ++this.vy;
            if (this.vy > maxSpeed) {
                this.vy = maxSpeed;
            }
            if (this.facing == 24) {
                this.facing = 32;
            } else if (this.facing != 32) {
                this.facing = 24;
            }
        }
        if ((n & 1) != 0) {
            --this.vx;
            if (this.vx < -maxTilt) {
                this.vx = -maxTilt;
            }
            if (this.facing == 40) {
                this.facing = 48;
            } else if (this.facing != 48) {
                this.facing = 40;
            }
        } else if ((n & 2) != 0) {
            ++this.vx;
            if (this.vx > maxTilt) {
                this.vx = maxTilt;
            }
            if (this.facing == 56) {
                this.facing = 64;
            } else if (this.facing != 64) {
                this.facing = 56;
            }
        }
        if (this.stance == 83) {
            this.stance = 0;
        }
        boolean bl = false;
        woodyOffsetX = 0;
        // Stance 7 is the action animation. Ending it after three frames sets levelDone.
        if (this.stance == 7 && (this.woodySprite.frameCount >= 3 || this.woodySprite.animationDone)) {
            this.stance = 0;
            bl = true;
        } else {
            if (this.stance == 7) {
                woodyOffsetX = 1;
            }
        }
        if (!this.busy && this.pushTimer == 0 && this.hopTimer == 0 && this.stunTimer == 0 && (n & 16) != 0) {
            this.actionCount = 0;
            this.stance = 7;
            woodyOffsetX = 1;
            GameScreen.clearKeyState(16);
        }
        if (this.mode != 2) {
            if (this.stance == 5 && this.woodySprite.animationDone) {
                woodyOffsetX = 1;
                this.stance = 7;
            }
            if (bl) {
                this.levelDone = true;
                this.stance = 0;
            }
        }
        // With no direction held, facing steps back one row per tick to 0. For example, 48 goes to
        // 40 and then to 0.
        if ((n & 0xF) == 0) {
            if (this.facing == 48) {
                this.facing = 40;
            } else if (this.facing == 40) {
                this.facing = 0;
            }
            if (this.facing == 64) {
                this.facing = 56;
            } else if (this.facing == 56) {
                this.facing = 0;
            }
            if (this.facing == 16) {
                this.facing = 8;
            } else if (this.facing == 8) {
                this.facing = 0;
            }
            if (this.facing == 32) {
                this.facing = 24;
            } else if (this.facing == 24) {
                this.facing = 0;
            }
        }
        if ((n & 1) == 0 && (n & 2) == 0) {
            if (this.vx < 0) {
                ++this.vx;
            } else if (this.vx > 0) {
                --this.vx;
            }
        }
        if ((n & 4) == 0 && (n & 8) == 0) {
            // Vertical speed returns to normalSpeed rather than 0, so the player keeps drifting
            // forward.
            if (this.vy < normalSpeed) {
                ++this.vy;
            } else if (this.vy > normalSpeed) {
                --this.vy;
            }
        }
        // Push, turbo and invincibility each override vy in that order. Invincibility wins and
        // ends once hurtTimer is down to 10.
        if (this.pushTimer > 0) {
            this.vy = 2;
        }
        if (this.turbo) {
            this.vy = jumpSpeed;
        }
        if (this.invincible) {
            this.vy = 2;
            if (this.hurtTimer <= 10) {
                this.invincible = false;
            }
        }
        if (!this.frozen) {
            this.move(this.vx, this.vy);
        } else {
            this.move(this.vx, 0);
        }
        if (this.mode == 0) {
            // A woody frame index is row*8 + stance. The barrel index is row*4 + frameOffset, and
            // turbo moves rows 12, 20 and 28 up by 4.
            int n3 = this.woodySprite.animation / 8;
            int n4 = this.woodySprite.animation % 8;
            if (n4 != this.stance) {
                this.woodySprite.setAnimation((n3 << 3) + this.stance, woodyOffsetX);
            }
            if (n3 << 3 != this.facing) {
                this.woodySprite.setAnimation(this.facing + this.stance, woodyOffsetX);
                if (this.barrelSprite.animation == 36) {
                    return;
                }
                int n5 = 0;
                woodyOffsetX = this.barrelSprite.getFrame();
                if (this.facing == 16) {
                    n5 = 8;
                } else if (this.facing == 32) {
                    n5 = 16;
                } else if (this.facing == 48) {
                    n5 = 24;
                } else if (this.facing == 64) {
                    n5 = 32;
                } else if (this.facing == 8) {
                    n5 = 4;
                } else if (this.facing == 24) {
                    n5 = 12;
                } else if (this.facing == 40) {
                    n5 = 20;
                } else if (this.facing == 56) {
                    n5 = 28;
                }
                if (this.turbo) {
                    if (n5 == 12) {
                        n5 = 16;
                    } else if (n5 == 20) {
                        n5 = 24;
                    } else if (n5 == 28) {
                        n5 = 32;
                    }
                }
                // The barrel frame is kept across the action change, so its animation does not
                // restart when the direction changes.
                if (this.frameOffset >= 0 && n5 + this.frameOffset != this.barrelSprite.getAnimation()) {
                    this.barrelSprite.setAnimation(n5 + this.frameOffset, 0);
                }
                this.barrelSprite.setFrame(woodyOffsetX);
            } else {
                if (this.barrelSprite.animation == 36) {
                    return;
                }
                int n6 = this.barrelSprite.animation / 4;
                int n7 = this.barrelSprite.animation % 4;
                // The barrel frame advances by one, mod 4, only when the damage offset changes.
                int n8 = (this.barrelSprite.getFrame() + 1) % 4;
                if (this.frameOffset != n7) {
                    this.barrelSprite.setAnimation((n6 << 2) + this.frameOffset, 0);
                    this.barrelSprite.setFrame(n8);
                }
            }
        }
    }

    public final void paint(Graphics graphics, int n, int n2) {
        // While hurt, every third tick is skipped, which makes the sprite flicker.
        if (this.hurtTimer > 0 && this.hurtTimer % 3 == 0) {
            return;
        }
        // The attack lasts 5 paint calls. It draws up to three trailing copies 10, 20 and 30 px
        // behind and moves the player 3 px horizontally or 5 px vertically per call against dir.
        if (this.attackTimer > 0) {
            --this.attackTimer;
            if (this.attackTimer > 2) {
                this.woodyShadow.x = this.woodySprite.x;
                this.woodyShadow.y = this.woodySprite.y;
                this.barrelShadow.x = this.barrelSprite.x;
                this.barrelShadow.y = this.barrelSprite.y;
                this.barrelShadow.setAnimation(this.hitCell, 1);
                this.barrelShadow.paint(graphics, n - 10 * this.dirX, n2 - 5 * this.dirY);
                this.woodyShadow.setAnimation(this.hitBase, 1);
                this.woodyShadow.paint(graphics, n - 10 * this.dirX, n2 - 5 * this.dirY);
            }
            if (this.attackTimer > 1) {
                this.woodyShadow.x = this.woodySprite.x;
                this.woodyShadow.y = this.woodySprite.y;
                this.barrelShadow.x = this.barrelSprite.x;
                this.barrelShadow.y = this.barrelSprite.y;
                this.barrelShadow.setAnimation(this.hitCell + 4, 1);
                this.barrelShadow.paint(graphics, n - 20 * this.dirX, n2 - 10 * this.dirY);
                this.woodyShadow.setAnimation(this.hitBase + 8, 1);
                this.woodyShadow.paint(graphics, n - 20 * this.dirX, n2 - 10 * this.dirY);
            }
            if (this.attackTimer > 0) {
                this.woodyShadow.x = this.woodySprite.x;
                this.woodyShadow.y = this.woodySprite.y;
                this.barrelShadow.x = this.barrelSprite.x;
                this.barrelShadow.y = this.barrelSprite.y;
                this.barrelShadow.setAnimation(this.hitCell + 4, 1);
                this.barrelShadow.paint(graphics, n - 30 * this.dirX, n2 - 15 * this.dirY);
                this.woodyShadow.setAnimation(this.hitBase + 8, 1);
                this.woodyShadow.paint(graphics, n - 30 * this.dirX, n2 - 15 * this.dirY);
            }
            this.move(-(3 * this.dirX), -(5 * this.dirY));
        } else if (this.attackTimer < 0) {
            this.attackTimer = 0;
        }
        if (this.pushTimer > 0 && this.pushTimer < 20 && this.pushTimer % 2 == 0) {
            this.woodySprite.setVisible(!this.woodySprite.isVisible());
            this.barrelSprite.setVisible(!this.barrelSprite.isVisible());
        }
        if (this.hopTimer > 0 && this.hopTimer < 20 && this.hopTimer % 2 == 0) {
            this.woodySprite.setVisible(!this.woodySprite.isVisible());
            this.barrelSprite.setVisible(!this.barrelSprite.isVisible());
        }
        if (this.attackTimer == 0) {
            if (this.mode == 0 || this.mode == 2 || this.mode == 3 || this.mode == 1) {
                this.barrelSprite.paint(graphics, n, n2);
            }
            // The clip is widened so that sprites above the screen are not cut. The screen clip is
            // put back at the end.
            graphics.setClip(0, 0, 5000, 5000);
            this.woodySprite.paint(graphics, n, n2);
        }
        if (this.stunTimer > 0 && this.woodySprite.isVisible()) {
            if (this.blinkPhase == 0) {
                ++this.blinkCounter;
                if (this.blinkCounter > 3) {
                    this.blinkPhase = 1;
                }
            } else if (this.blinkPhase == 1) {
                --this.blinkCounter;
                if (this.blinkCounter <= 0) {
                    this.blinkPhase = 0;
                }
            }
            // The stun icons bob with blinkCounter, which goes 1 to 4 and back. They show which of
            // keys 1 and 2 is held, because the controls are swapped.
            int n3 = this.woodySprite.x + n - 4 - 5 + this.blinkCounter;
            int n4 = this.woodySprite.y - 8 - 25 + n2;
            if (GameEngine.hudSheet != null) {
                if (GameScreen.isKeyHeld(2)) {
                    GameEngine.hudSheet.drawRegion(graphics, 10, 36, 8, 8, n3, n4, 20);
                } else {
                    GameEngine.hudSheet.drawRegion(graphics, 26, 36, 8, 8, n3, n4, 20);
                }
                n3 += 14 - (this.blinkCounter << 1);
                if (GameScreen.isKeyHeld(1)) {
                    GameEngine.hudSheet.drawRegion(graphics, 18, 36, 8, 8, n3, n4, 20);
                } else {
                    GameEngine.hudSheet.drawRegion(graphics, 34, 36, 8, 8, n3, n4, 20);
                }
            }
        }
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
    }

    public final void setPosition(int n, int n2) {
        this.barrelSprite.x = n;
        this.barrelSprite.y = n2;
        this.woodySprite.x = n;
        this.woodySprite.y = n2;
    }

    /**
     * The barrel position is the reference; both sprites share x and y.
     */
    public final void move(int n, int n2) {
        this.setPosition(this.barrelSprite.x + n, this.barrelSprite.y + n2);
    }

    public final int getX() {
        return this.woodySprite.getX();
    }

    public final int getY() {
        return this.woodySprite.getY();
    }

    public final int getTop() {
        return this.woodySprite.getY() - 42;
    }

    /**
     * Facings without their own boxes use set 0.
     */
    public final short[] getCollisionBoxes() {
        if (this.facing == 32) {
            return this.woodySprite.getBoxes(3);
        }
        if (this.facing != 0) {
            if (this.facing == 16) {
                return this.woodySprite.getBoxes(1);
            }
            if (this.facing == 48) {
                return this.woodySprite.getBoxes(4);
            }
            if (this.facing == 64) {
                return this.woodySprite.getBoxes(6);
            }
        }
        return this.woodySprite.getBoxes(0);
    }

    public final void dispose() {
        if (this.woodySprite != null) {
            this.woodySprite.dispose();
            this.woodySprite = null;
        }
        if (this.woodyShadow != null) {
            this.woodyShadow.dispose();
            this.woodyShadow = null;
        }
        if (this.barrelSprite != null) {
            this.barrelSprite.dispose();
            this.barrelSprite = null;
        }
        if (this.barrelShadow != null) {
            this.barrelShadow.dispose();
            this.barrelShadow = null;
        }
    }

    static {
        minSpeed = BaseConstants.cellSize == 32 ? 3 : 1;
        normalSpeed = BaseConstants.cellSize == 32 ? 5 : 3;
        maxSpeed = BaseConstants.cellSize == 32 ? 7 : 5;
        jumpSpeed = BaseConstants.cellSize == 32 ? 13 : 7;
        maxTilt = BaseConstants.cellSize == 32 ? 10 : 5;
    }
}
