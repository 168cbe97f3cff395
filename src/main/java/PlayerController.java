/*
 * Controls the player character: a rider sprite and a barrel sprite that always share one
 * position, each with a shadow copy used to draw a dash trail. load creates the sprites and has to
 * run first, since reset, update and paint use them without null checks. On each tick update reads
 * a key bitmask, counts down the stun, hurt, push and hop timers, turns keys into speed and a
 * facing row, moves both sprites and picks matching animations. paint then draws them, runs the
 * attack dash countdown and the blink effects. takeDamage, stun, recover, startHop, startPush and
 * celebrate set the timers and modes that update consumes.
 */
import javax.microedition.lcdui.Graphics;
import app.font.BaseConstants;
import app.font.tables.FontSource;

public final class PlayerController implements FontSource {
    /**
     * Vertical speed limits in pixels per tick, set in the static block from the cell size. vy
     * rests at normalSpeed and drifts back to it one step per tick.
     */
    private static int minSpeed;
    public static final int normalSpeed;
    public static final int maxSpeed;
    private static int turboSpeed;
    /**
     * Horizontal speed limit in either direction; vx eases back to 0 when neither left nor right
     * is held.
     */
    private static int maxTilt;
    public Sprite woodySprite;
    private Sprite woodyShadow;
    public Sprite barrelSprite;
    private Sprite barrelShadow;
    public int vx;
    public int vy;
    public int health;
    /**
     * Direction of the attack dash, stored with the sign opposite to the motion: paint moves by
     * -3*dirX and -5*dirY, so left (dirX 1) dashes toward smaller x and down (dirY -1) toward
     * larger y.
     */
    private int dirX;
    private int dirY;
    /**
     * Trail animation for the rider, set together with barrelShadowAnim when an attack starts;
     * paint adds 8 to it for the farther ghosts.
     */
    private int woodyShadowAnim;
    private int stunTimer;
    private int stunDir;
    public int hurtTimer;
    public int pushTimer;
    private int hopTimer;
    public int attackTimer;
    /**
     * Column of the rider animation, 0 to 7, added to facing. 83 is a passing value used only by
     * mode 2.
     */
    public int stance;
    /**
     * Row base of the rider animation, a multiple of 8: 0 neutral, 8 and 16 up, 24 and 32 down, 40
     * and 48 left, 56 and 64 right. The second value of each pair is reached when the key is held
     * for a second tick.
     */
    private int facing;
    /**
     * Column 0 to 3 of the barrel animation, set by takeDamage.
     */
    public int damageLevel;
    public int actionCount;
    private int bobPhase;
    private int bobOffset;
    private int barrelShadowAnim;
    public byte lives;
    /**
     * 0 is normal play, 1 the death animation, 2 the stance 5 then 83 sequence and 3 the
     * celebration. Modes 2 and 3 return from update before any movement.
     */
    public byte mode;
    /**
     * stun sets frozen, locked and busy together: frozen stops vertical movement, locked blocks
     * the attack and busy blocks the action key.
     */
    public boolean frozen;
    public boolean busy;
    public boolean locked;
    private boolean fired;
    public boolean turbo;
    private boolean wasMoving;
    public boolean throwReleased;
    public boolean invincible;

    /**
     * A sprite load failure is only printed. reset then runs on null sprites and throws, so both
     * sprite resources must exist. With restore true, lives become 2 instead of the engine default.
     */
    public final void load(boolean restore) {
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
        if (restore) {
            this.restoreHealth();
        } else {
            this.health = 100;
            this.lives = (byte)GameEngine.initialLives;
        }
    }

    public final void restoreHealth() {
        this.health = 100;
        this.lives = 2;
    }

    /**
     * Leaves health, lives, turbo, locked and actionCount as they were; load sets health and lives
     * right after calling it.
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
        this.damageLevel = 0;
        this.bobPhase = 0;
        this.bobOffset = 0;
        this.mode = 0;
        this.frozen = false;
        this.fired = false;
        this.busy = false;
        this.wasMoving = false;
        this.throwReleased = false;
        this.invincible = false;
    }

    public final void setVisible(boolean visible) {
        this.woodySprite.setVisible(visible);
        this.woodyShadow.setVisible(visible);
        this.barrelSprite.setVisible(visible);
        this.barrelShadow.setVisible(visible);
    }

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
     * Hides rider and barrel and blocks input until recover runs. stunDir 0 later pushes left and
     * 1 pushes right.
     */
    public final void stun(int direction) {
        this.stunDir = direction;
        this.frozen = true;
        this.locked = true;
        this.busy = true;
        this.woodySprite.setVisible(false);
        this.barrelSprite.setVisible(false);
    }

    /**
     * Starts a 50-tick stagger. update slides the player 5 pixels per tick toward stunDir while
     * the timer is above 20, which is 29 ticks or 145 pixels, and swaps left and right until the
     * timer reaches 0.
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

    /**
     * In mode 3, update only waits for this animation to finish and then returns to mode 0.
     */
    public final void celebrate() {
        this.woodySprite.setAnimation(82, 1);
        this.mode = 3;
        SoundManager.playEffect(25);
    }

    /**
     * While turbo is on, update fixes vy at turboSpeed and the barrel uses its shifted rows.
     */
    public final void setTurbo(boolean on) {
        if (on) {
            this.stance = 1;
        } else {
            this.stance = 0;
        }
        this.turbo = on;
    }

    /**
     * Below zero health a life is spent. The refill to 100 happens only while lives remain, so the
     * last death leaves health at 0 or less and lives at -1. Otherwise damageLevel selects the
     * damage art: health 100 gives 0, 67 gives 1, 34 gives 2, and 1 gives 3.
     */
    public final void takeDamage(int amount) {
        ++GameEngine.hitCount;
        // hurtTimer 30 makes paint skip every third frame, and stance 1 holds until the timer runs
        // out.
        this.hurtTimer = 30;
        this.stance = 1;
        this.health -= amount;
        if (this.health <= 0) {
            this.pushTimer = 0;
            this.hopTimer = 0;
            this.stunTimer = 0;
            if (this.lives > 0) {
                this.health = 100;
            }
            --this.lives;
            this.woodySprite.setAnimation(73, 1);
            // invincible forces vy to 2 in update until hurtTimer falls to 10.
            this.invincible = true;
            this.damageLevel = 0;
            this.barrelSprite.setAnimation(36, 1);
            this.barrelSprite.setVisible(true);
            this.mode = 1;
        } else {
            // Integer division rounds down, so health 50 gives 3 - 1 = 2.
            this.damageLevel = 3 - this.health * 3 / 100;
        }
        SoundManager.vibrate(200);
    }

    public final void startHop() {
        // Gives 70 ticks of stance 2. paint flashes the sprites in the last 19 ticks, and update
        // shows them again when the timer ends.
        this.hopTimer = 70;
        this.stance = 2;
    }

    public final void startPush() {
        // Works like a hop but with stance 3. vy is also held at 2 and the barrel animates 20 ms
        // slower for its whole length.
        this.pushTimer = 70;
        this.stance = 3;
    }

    /**
     * Bits of keys: 1 is left, 2 is right, 4 is up, 8 is down, 16 is the action button and 256 is
     * attack. Speed changes by one step per tick and eases back when no key is held.
     */
    public final void update(int woodyOffsetX, int keys) {
        // woodyOffsetX first carries the tick time. Further down the method it is reused as the
        // mode argument to setAnimation and then as a saved barrel frame.
        this.woodySprite.update(woodyOffsetX);
        int barrelDelta = woodyOffsetX;
        // The first argument is the tick time. The barrel animates 40 ms further while moving
        // down, 15 or 20 ms less while moving up or pushing, and at the rider's pace in death frame 36.
        if ((keys & 8) != 0) {
            barrelDelta += 40;
        }
        // With a delta of 50, down alone gives 90, up alone gives 35 and both together give 75.
        if ((keys & 4) != 0 && barrelDelta > 40) {
            barrelDelta -= 15;
        }
        if (this.pushTimer > 0 && barrelDelta > 40) {
            barrelDelta -= 20;
        }
        if (this.barrelSprite.animation == 36) {
            barrelDelta = woodyOffsetX;
        }
        this.barrelSprite.update(barrelDelta);
        // In death mode all keys are ignored, yet timers and movement still run below. The
        // animation column is not updated because mode is not 0.
        if (this.mode == 1) {
            if (this.woodySprite.animationDone) {
                this.hurtTimer = 20;
                this.invincible = true;
                this.damageLevel = 0;
            }
            keys = 0;
            this.stance = 0;
        } else {
            // Mode 2 plays stance 5, then animation facing + 83, then goes back to animation 0 and
            // mode 0.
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
                if (this.stunDir == 0) {
                    this.move(-5, 0);
                } else if (this.stunDir == 1) {
                    this.move(5, 0);
                }
            }
            // while stunned, left and right input are swapped
            if ((keys & 1) != 0) {
                keys = (keys | 2) & 0xFFFFFFFE;
            } else if ((keys & 2) != 0) {
                keys = (keys | 1) & 0xFFFFFFFD;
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
        // Push and hop keep their stance while counting down. At the end they show both sprites
        // again, since paint may have left them hidden while flashing.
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
        // An attack needs every timer at zero. Left gives dirX 1, right gives -1 and down gives
        // dirY -1. With none of these held the keys are still cleared, but nothing starts.
        // barrelShadowAnim adds damageLevel so the trail shows the same wear.
        if (!this.locked && (keys & 256) != 0 && this.hopTimer == 0 && this.stunTimer == 0 && this.pushTimer == 0 && this.attackTimer == 0) {
            GameScreen.clearKeyState(256);
            if ((keys & 1) != 0) {
                this.dirX = 1;
                this.dirY = 0;
                this.attackTimer = 5;
                this.woodyShadowAnim = 40;
                this.barrelShadowAnim = 20 + this.damageLevel;
            } else if ((keys & 2) != 0) {
                this.dirX = -1;
                this.dirY = 0;
                this.attackTimer = 5;
                this.woodyShadowAnim = 56;
                this.barrelShadowAnim = 28 + this.damageLevel;
            } else if ((keys & 8) != 0) {
                this.dirX = 0;
                this.dirY = -1;
                this.attackTimer = 5;
                this.woodyShadowAnim = 24;
                this.barrelShadowAnim = 12 + this.damageLevel;
            }
            GameScreen.clearAllKeys();
        }
        // Holding up lowers vy by one per tick down to minSpeed, and down raises it up to
        // maxSpeed. The facing goes to the first row of that direction and to the second on the
        // next tick. Example with cell size 32: vy 5 becomes 4, then 3, and stays there.
        if ((keys & 4) != 0) {
            --this.vy;
            if (this.vy < minSpeed) {
                this.vy = minSpeed;
            }
            if (this.facing == 8) {
                this.facing = 16;
            } else if (this.facing != 16) {
                this.facing = 8;
            }
        } else if ((keys & 8) != 0) {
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
        // Left and right change vx in the same way within plus or minus maxTilt. They override the
        // facing chosen for up or down.
        if ((keys & 1) != 0) {
            --this.vx;
            if (this.vx < -maxTilt) {
                this.vx = -maxTilt;
            }
            if (this.facing == 40) {
                this.facing = 48;
            } else if (this.facing != 48) {
                this.facing = 40;
            }
        } else if ((keys & 2) != 0) {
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
        // 83 is not a stance column, so it is cleared before the animation index is built.
        if (this.stance == 83) {
            this.stance = 0;
        }
        boolean throwEnded = false;
        woodyOffsetX = 0;
        // Stance 7 is the action animation. Ending it after three frames sets throwReleased.
        if (this.stance == 7 && (this.woodySprite.stepsAdvanced >= 3 || this.woodySprite.animationDone)) {
            this.stance = 0;
            throwEnded = true;
        } else {
            if (this.stance == 7) {
                woodyOffsetX = 1;
            }
        }
        // The action key starts stance 7 with mode argument 1 and resets actionCount. It also
        // clears its own key, so holding it starts only one action.
        if (!this.busy && this.pushTimer == 0 && this.hopTimer == 0 && this.stunTimer == 0 && (keys & 16) != 0) {
            this.actionCount = 0;
            this.stance = 7;
            woodyOffsetX = 1;
            GameScreen.clearKeyState(16);
        }
        if (this.mode != 2) {
            // Nothing in this class clears throwReleased except reset.
            if (this.stance == 5 && this.woodySprite.animationDone) {
                woodyOffsetX = 1;
                this.stance = 7;
            }
            if (throwEnded) {
                this.throwReleased = true;
                this.stance = 0;
            }
        }
        // With no direction held, the facing steps back one row per tick, for example from 48 to
        // 40 to 0.
        if ((keys & 0xF) == 0) {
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
        if ((keys & 1) == 0 && (keys & 2) == 0) {
            if (this.vx < 0) {
                ++this.vx;
            } else if (this.vx > 0) {
                --this.vx;
            }
        }
        // Example: vy 7 with no vertical key returns to 5 in two ticks.
        if ((keys & 4) == 0 && (keys & 8) == 0) {
            if (this.vy < normalSpeed) {
                ++this.vy;
            } else if (this.vy > normalSpeed) {
                --this.vy;
            }
        }
        // Push, turbo and invincibility override the eased speed in that order, so the last one
        // that applies wins.
        if (this.pushTimer > 0) {
            this.vy = 2;
        }
        if (this.turbo) {
            this.vy = turboSpeed;
        }
        if (this.invincible) {
            this.vy = 2;
            if (this.hurtTimer <= 10) {
                this.invincible = false;
            }
        }
        // A frozen player still drifts sideways with vx.
        if (!this.frozen) {
            this.move(this.vx, this.vy);
        } else {
            this.move(this.vx, 0);
        }
        if (this.mode == 0) {
            // A woody frame index is row*8 + stance. The barrel index is row*4 + damageLevel, and
            // turbo moves rows 12, 20 and 28 up by 4.
            int woodyRow = this.woodySprite.animation / 8;
            int woodyStance = this.woodySprite.animation % 8;
            if (woodyStance != this.stance) {
                // Replaces only the stance column while the facing row is unchanged.
                this.woodySprite.setAnimation((woodyRow << 3) + this.stance, woodyOffsetX);
            }
            // A new facing also needs a new barrel row. The barrel base is half the facing: facing
            // 40 gives 20, which with damageLevel 2 is animation 22, or 26 under turbo.
            if (woodyRow << 3 != this.facing) {
                this.woodySprite.setAnimation(this.facing + this.stance, woodyOffsetX);
                // Animation 36 is the barrel death that takeDamage sets, and it must not be
                // replaced here.
                if (this.barrelSprite.animation == 36) {
                    return;
                }
                int barrelBase = 0;
                // The current barrel frame is saved and restored so that the new row carries on
                // from the same frame.
                woodyOffsetX = this.barrelSprite.getFrame();
                if (this.facing == 16) {
                    barrelBase = 8;
                } else if (this.facing == 32) {
                    barrelBase = 16;
                } else if (this.facing == 48) {
                    barrelBase = 24;
                } else if (this.facing == 64) {
                    barrelBase = 32;
                } else if (this.facing == 8) {
                    barrelBase = 4;
                } else if (this.facing == 24) {
                    barrelBase = 12;
                } else if (this.facing == 40) {
                    barrelBase = 20;
                } else if (this.facing == 56) {
                    barrelBase = 28;
                }
                if (this.turbo) {
                    if (barrelBase == 12) {
                        barrelBase = 16;
                    } else if (barrelBase == 20) {
                        barrelBase = 24;
                    } else if (barrelBase == 28) {
                        barrelBase = 32;
                    }
                }
                if (this.damageLevel >= 0 && barrelBase + this.damageLevel != this.barrelSprite.getAnimation()) {
                    this.barrelSprite.setAnimation(barrelBase + this.damageLevel, 0);
                }
                this.barrelSprite.setFrame(woodyOffsetX);
            } else {
                if (this.barrelSprite.animation == 36) {
                    return;
                }
                // The facing is unchanged, so only the damage column is refreshed. After such a
                // change the frame moves one step on, wrapping from 3 to 0.
                int barrelRow = this.barrelSprite.animation / 4;
                int barrelDamage = this.barrelSprite.animation % 4;
                int nextFrame = (this.barrelSprite.getFrame() + 1) % 4;
                if (this.damageLevel != barrelDamage) {
                    this.barrelSprite.setAnimation((barrelRow << 2) + this.damageLevel, 0);
                    this.barrelSprite.setFrame(nextFrame);
                }
            }
        }
    }

    public final void paint(Graphics graphics, int ox, int oy) {
        // Skipping every third frame while hurt makes the player blink. This return also leaves
        // attackTimer untouched for that frame.
        if (this.hurtTimer > 0 && this.hurtTimer % 3 == 0) {
            return;
        }
        // The dash runs over 5 paint calls. After the decrement, values 4 and 3 draw ghosts at 10,
        // 20 and 30 pixels back, 2 draws the two farthest and 1 the farthest. Every call moves the
        // player by -3*dirX and -5*dirY. The normal sprites are drawn only once the timer has
        // reached 0.
        if (this.attackTimer > 0) {
            --this.attackTimer;
            if (this.attackTimer > 2) {
                this.woodyShadow.x = this.woodySprite.x;
                this.woodyShadow.y = this.woodySprite.y;
                this.barrelShadow.x = this.barrelSprite.x;
                this.barrelShadow.y = this.barrelSprite.y;
                this.barrelShadow.setAnimation(this.barrelShadowAnim, 1);
                this.barrelShadow.paint(graphics, ox - 10 * this.dirX, oy - 5 * this.dirY);
                this.woodyShadow.setAnimation(this.woodyShadowAnim, 1);
                this.woodyShadow.paint(graphics, ox - 10 * this.dirX, oy - 5 * this.dirY);
            }
            if (this.attackTimer > 1) {
                this.woodyShadow.x = this.woodySprite.x;
                this.woodyShadow.y = this.woodySprite.y;
                this.barrelShadow.x = this.barrelSprite.x;
                this.barrelShadow.y = this.barrelSprite.y;
                this.barrelShadow.setAnimation(this.barrelShadowAnim + 4, 1);
                this.barrelShadow.paint(graphics, ox - 20 * this.dirX, oy - 10 * this.dirY);
                this.woodyShadow.setAnimation(this.woodyShadowAnim + 8, 1);
                this.woodyShadow.paint(graphics, ox - 20 * this.dirX, oy - 10 * this.dirY);
            }
            if (this.attackTimer > 0) {
                this.woodyShadow.x = this.woodySprite.x;
                this.woodyShadow.y = this.woodySprite.y;
                this.barrelShadow.x = this.barrelSprite.x;
                this.barrelShadow.y = this.barrelSprite.y;
                this.barrelShadow.setAnimation(this.barrelShadowAnim + 4, 1);
                this.barrelShadow.paint(graphics, ox - 30 * this.dirX, oy - 15 * this.dirY);
                this.woodyShadow.setAnimation(this.woodyShadowAnim + 8, 1);
                this.woodyShadow.paint(graphics, ox - 30 * this.dirX, oy - 15 * this.dirY);
            }
            this.move(-(3 * this.dirX), -(5 * this.dirY));
        } else if (this.attackTimer < 0) {
            this.attackTimer = 0;
        }
        // In the last 19 ticks of a push or hop, each even tick flips visibility, which makes the
        // sprites flash.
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
                this.barrelSprite.paint(graphics, ox, oy);
            }
            // The rider is drawn under a very large clip; the screen clip is set again at the end
            // of paint.
            graphics.setClip(0, 0, 5000, 5000);
            this.woodySprite.paint(graphics, ox, oy);
        }
        if (this.stunTimer > 0 && this.woodySprite.isVisible()) {
            // bobPhase and bobOffset advance once per paint call, not per update.
            if (this.bobPhase == 0) {
                ++this.bobOffset;
                if (this.bobOffset > 3) {
                    this.bobPhase = 1;
                }
            } else if (this.bobPhase == 1) {
                --this.bobOffset;
                if (this.bobOffset <= 0) {
                    this.bobPhase = 0;
                }
            }
            // The stun icons bob with bobOffset, which goes 1 to 4 and back. They show which of
            // keys 1 and 2 is held, because the controls are swapped.
            int iconX = this.woodySprite.x + ox - 4 - 5 + this.bobOffset;
            int iconY = this.woodySprite.y - 8 - 25 + oy;
            if (GameEngine.hudSheet != null) {
                // Each icon has a held region and an idle region in hudSheet. Nothing is drawn if
                // the sheet is not loaded.
                if (GameScreen.isKeyHeld(2)) {
                    GameEngine.hudSheet.drawRegion(graphics, 10, 36, 8, 8, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameEngine.hudSheet.drawRegion(graphics, 26, 36, 8, 8, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                }
                // The second icon moves opposite to the first. At bobOffset 1 the icons are 12
                // pixels apart, and at 4 only 6.
                iconX += 14 - (this.bobOffset << 1);
                if (GameScreen.isKeyHeld(1)) {
                    GameEngine.hudSheet.drawRegion(graphics, 18, 36, 8, 8, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                } else {
                    GameEngine.hudSheet.drawRegion(graphics, 34, 36, 8, 8, iconX, iconY, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
    }

    public final void setPosition(int x, int y) {
        // Rider and barrel always share one position.
        this.barrelSprite.x = x;
        this.barrelSprite.y = y;
        this.woodySprite.x = x;
        this.woodySprite.y = y;
    }

    public final void move(int dx, int dy) {
        // Uses the barrel position as the base, which equals the rider's as long as only these
        // methods move them.
        this.setPosition(this.barrelSprite.x + dx, this.barrelSprite.y + dy);
    }

    public final int getX() {
        return this.woodySprite.getX();
    }

    public final int getY() {
        return this.woodySprite.getY();
    }

    public final int getTop() {
        // 42 pixels above the rider's y.
        return this.woodySprite.getY() - 42;
    }

    public final short[] getCollisionBoxes() {
        // Second-row facings have their own box sets: 16 uses set 1, 32 set 3, 48 set 4 and 64 set
        // 6. Neutral and first-row facings use set 0.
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
        // Each field is set to null, so a second call does nothing, and load has to run again
        // before the player is used.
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
        // Cell size 32 picks larger speeds: 3, 5, 7, 13 and 10 instead of 1, 3, 5, 7 and 5.
        minSpeed = BaseConstants.cellSize == 32 ? 3 : 1;
        normalSpeed = BaseConstants.cellSize == 32 ? 5 : 3;
        maxSpeed = BaseConstants.cellSize == 32 ? 7 : 5;
        turboSpeed = BaseConstants.cellSize == 32 ? 13 : 7;
        maxTilt = BaseConstants.cellSize == 32 ? 10 : 5;
    }
}
