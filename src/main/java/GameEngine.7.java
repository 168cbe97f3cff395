import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.font.tables.FontSource;

public final class GameEngine implements FontSource {
    /**
     * Always true, since the literal starts with "small".
     */
    private static boolean reducedMode = "small_reduced_even_more".startsWith("small");

    /**
     * Marks a timer or index as switched off.
     */
    private static final int DISABLED_ELEMENT = -1;

    /** Keys states */
    private static final int KEY_STATE_UP = 1 << 2;
    private static final int KEY_STATE_DOWN = 1 << 3;

    private static ItemIcon bannerSprite;

    private static boolean altLayout;

    private static boolean hasResult;

    private static boolean loadingReturn;

    private static byte[][] fishStates;

    private static boolean fullRedraw;

    private static byte[] comboCounts;

    private static byte[][] comboNotes;

    private static boolean usePlayerY;

    private static byte[][] levelData;

    private static byte comboNoteTimer;

    private static boolean clipped;

    private static boolean playerOnGround;

    private static int borderSize;

    private static boolean cutsceneActive;

    public static PlayerController player;

    private static int cameraX;

    /** Background colour of the current stage */
    private static int backgroundColor;

    public static ItemIcon hudSheet;

    private static ItemIcon meterSheet;

    private static int comboCount2;

    /** Counts down while the status meter shakes */
    private static int playerY;

    public static int cameraX2;
    public static int cameraY2;

    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;

    private static boolean active;

    private static final int panelWidth = GameScreen.width - 10;
    /**
     * The panel is 100 pixels tall and ends 18 pixels above the bottom, e.g. y = 202 for a height
     * of 320.
     */
    private static final int panelY = GameScreen.height - 100 - 18;

    private static PlayerActor backgroundImage;

    private static int bossPhase;

    private static int bossKind;

    private static boolean stageActive;

    private static boolean muted;

    private static boolean bossHit;

    private static int bossSpeed;

    private static final int[][] lanePositions;

    private static int comboTimer2;

    private static final int spawnOffset;

    private static Sprite bossSpikeA;
    private static Sprite bossShieldA;
    private static Sprite bossDoor;
    private static Sprite[] bossBlades;
    private static Sprite[] bossBladeShadows;
    private static Sprite[] bossLamps;

    private static int itemTimer;
    private static int speedUpTimer;
    private static int laneTimer;
    private static int scrollTimer;

    /** Vertical offset of the player from the screen centre */
    private static int menuGap;

    private static int actorStartY;
    private static int actorEntryY;

    /** Distance shown in metres */
    private static int bossTimer;

    private static Sprite eventSprite;
    private static Sprite frameSprite;
    private static Sprite targetSprite;

    private static Vector bossShots;

    private static int spawnDelay;

    private static int comboTimer3;

    private static int totalTime;

    private static int eventFlags;

    private static int eventSlot;

    private static int eventMax;

    private static byte loadMode;

    private static boolean bossDefeated;

    private static boolean dirty3;

    private static byte[][] dataTableA;
    private static byte[][] bestTimes;

    /**
     * Replaces the PLTE chunk of a PNG image with the given chunk.
     *
     * @param png     the PNG data
     * @param palette the complete replacement chunk (length, type, data and CRC)
     *
     * @return the new PNG data
     */
    public static byte[] replacePalette(byte[] png, byte[] palette) {
        // Falls back to offset 37 when no PLTE type is found: 8 signature bytes plus the 25-byte
        // IHDR chunk give 33, and 4 more skip the next chunk's length field to reach its type.
        int chunkStart = 37;
        // The bound png.length - 4 keeps pos + 3 inside the array; the bytes compared are ASCII
        // "PLTE".
        for (int pos = 0; pos < png.length - 4; pos++) {
            if (png[pos] == 80 && png[pos + 1] == 76 && png[pos + 2] == 84 && png[pos + 3] == 69) {
                chunkStart = pos;
                break;
            }
        }
        // The chunk's 4-byte length field sits right before its type, so the replacement starts
        // there.
        int lengthPos = chunkStart - 4;
        // Big-endian unsigned length of the chunk data alone; a 3-colour palette gives 9.
        int chunkSize = (png[lengthPos] & 0xff) << 24 | (png[lengthPos + 1] & 0xff) << 16
                | (png[lengthPos + 2] & 0xff) << 8 | png[lengthPos + 3] & 0xff;
        // length, type and CRC fields
        chunkSize += 12;
        // A 9-byte palette makes chunkSize 21, so a 100-byte image with a 33-byte replacement
        // chunk becomes 112 bytes.
        byte[] result = new byte[png.length - chunkSize + palette.length];
        System.arraycopy(png, 0, result, 0, lengthPos);
        System.arraycopy(palette, 0, result, lengthPos, palette.length);
        // Everything after the old chunk's CRC is copied unchanged behind the new chunk.
        System.arraycopy(png, lengthPos + chunkSize, result, lengthPos + palette.length,
                png.length - (lengthPos + chunkSize));
        return result;
    }

    /**
     * Sets up the stage of the given kind.
     *
     * @param kind the stage kind (2 or 5)
     */
    private static final void initStage(int kind) {
        int meterId = 0;
        hasResult = false;
        stageActive = true;
        muted = false;
        bossHit = false;
        bossSpeed = 0;
        // The player is created once and reused by later stages, then reset.
        if (player == null) {
            (player = new PlayerController()).configure(false);
        }
        player.reset();
        bossKind = kind;
        switch (kind) {
            case 2:
                boundsLeft = 0;
                boundsTop = 0;
                boundsRight = GameScreen.width;
                boundsBottom = GameScreen.height;
                active = false;
                // Puts the player at the lowest vertical offset that updatePlayer allows (its
                // maxY).
                menuGap = GameScreen.height - 2 * player.barrelSprite.getFrameHeight() / 3 - GameScreen.height / 2;
                player.setPosition(GameScreen.halfWidth, GameScreen.halfHeight + menuGap);
                player.moveEnabled = true;
                player.drawEnabled = true;
                player.animEnabled = true;
                player.lives = 0;
                cameraX2 = 0;
                cameraY2 = 0;
                // The actor enters from above: it starts its own height plus 2 pixels above the
                // top edge.
                actorEntryY = (backgroundImage = new PlayerActor(2, player.barrelSprite)).getHeight() + 2;
                actorStartY = -backgroundImage.getHeight() - 2;
                backgroundImage.setPosition(player.getX(), actorStartY);
                // offsetX and offsetY are the left and right limits of the player's x, 25 pixels
                // in from each side.
                backgroundImage.offsetX = 25;
                backgroundImage.offsetY = boundsRight - 25;
                try {
                    (bossDoor = new Sprite("02items")).setVisible(false);
                    showItems();
                    // The item sprite is pushed down one spawnOffset and the speed-up sprite two,
                    // so the two do not spawn at the same height.
                    bossDoor.setPosition(bossDoor.x, bossDoor.y + spawnOffset);
                    (bossSpikeA = new Sprite("02speed_up")).setVisible(false);
                    showSpeedUp();
                    bossSpikeA.setPosition(bossSpikeA.x, bossSpikeA.y + 2 * spawnOffset);
                    (bossShieldA = new Sprite(player.woodySprite)).setVisible(false);
                    bossBladeShadows = new Sprite[3];
                    bossBlades = new Sprite[3];
                    bossLamps = new Sprite[3];
                    for (int i = 0; i < 3; i++) {
                        if (i == 0) {
                            // The first blade loads the image once; the others copy it.
                            bossBlades[0] = new Sprite("03little_yellow_guys");
                        } else {
                            bossBlades[i] = new Sprite(bossBlades[0]);
                        }
                        bossBladeShadows[i] = new Sprite(player.barrelSprite);
                        bossLamps[i] = new Sprite(bossBlades[i]);
                        bossBlades[i].setVisible(false);
                        bossBladeShadows[i].setVisible(false);
                        bossLamps[i].setVisible(false);
                    } // end for
                } catch (Exception ex) {
                }
                speedUpTimer = 0;
                itemTimer = 0;
                laneTimer = 0;
                scrollTimer = 0;
                comboTimer2 = 0;
                bossTimer = 0;
                bossPhase = 0;
                // The kind-2 stage requests meter sheet -1.
                meterId = -1;
                break;

            case 5:
                boundsLeft = 0;
                boundsTop = 0;
                boundsRight = GameScreen.width;
                boundsBottom = GameScreen.height;
                active = false;
                menuGap = 0;
                bossSpeed = 0;
                player.setPosition(GameScreen.halfWidth, GameScreen.halfHeight);
                player.moveEnabled = true;
                player.drawEnabled = true;
                player.animEnabled = true;
                eventFlags = -1;
                cameraX2 = 0;
                cameraY2 = 0;
                (backgroundImage = new PlayerActor(5, null)).setPosition(boundsRight + GameScreen.width, boundsBottom);
                backgroundImage.offsetX = 25;
                backgroundImage.offsetY = boundsRight - 25;
                bossPhase = 0;
                bossShots = new Vector();
                spawnDelay = 20;
                frameSprite = new Sprite(backgroundImage.sprite);
                targetSprite = new Sprite(backgroundImage.sprite);
                comboTimer2 = DISABLED_ELEMENT;
                comboTimer3 = DISABLED_ELEMENT;
                totalTime = DISABLED_ELEMENT;
                bossSpeed = 0;
                meterId = 1376256;
                break;

            default:
                break;
        } // end switch

        try {
            if (kind == 5) {
                backgroundColor = 13546496;
            } else if (kind == 2) {
                backgroundColor = 520941;
            }
            Resources.openPack(17);
            // The HUD sheet is loaded once and kept across stages, while the meter sheet is
            // reloaded for every stage.
            if (hudSheet == null) {
                hudSheet = new ItemIcon(1114115);
            }
            Resources.closePack();
            Resources.openPack(18);
            meterSheet = new ItemIcon(meterId);
        } catch (Exception ex) {
        }
        SoundManager.play(7, 1);
        cameraX = 5;
    }

    /** Scene drawing */
    private static final void paintStage(Graphics graphics) {
        switch (bossKind) {
            case 2:
                if (bossPhase != 10) {
                    graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
                    clearBackground(graphics);

                    bossSpikeA.paint(graphics, -cameraX2, -cameraY2);

                    bossDoor.paint(graphics, -cameraX2, -cameraY2);

                    paintCart(graphics);

                    for (int i = 0; i < 3; i++) {
                        bossBladeShadows[i].paint(graphics, -cameraX2, -cameraY2);
                        bossBlades[i].paint(graphics, -cameraX2, -cameraY2);
                        bossLamps[i].paint(graphics, -cameraX2, -cameraY2);
                    }

                    player.paint(graphics, -cameraX2, -cameraY2);

                    bossShieldA.x = player.getX();
                    bossShieldA.y = player.getY();
                    bossShieldA.paint(graphics, -cameraX2, -cameraY2);

                    backgroundImage.paintAttack(graphics, -cameraX2, -cameraY2);

                    if (!cutsceneActive) {
                        BitmapFont.drawText(0, graphics, new StringBuffer().append(bossTimer).append(" m").toString().getBytes(), GameScreen.width - 5, 5, 8);

                        drawStatusPanel(graphics, 2, 4, comboCount2 > 0);
                    }
                } else {
                    paintCart(graphics);
                }

                // An overlay is not drawn while cameraX is 7.
                if (cameraX != 7) {
                    drawOverlay(graphics);
                }
                break;

            case 5:
                paintLevel(graphics);
                break;
        } // end switch

        if (muted && cameraX != 7) {
            int panelTop = (panelY + 0);
            int panelW = panelWidth;

            drawPanel(graphics, 5, panelTop, panelW, 100);

            drawScrollingText(graphics, 15, panelTop + 4, panelW - 20, 87);
        }

        if (cameraX != 7) {
            drawOverlay(graphics);
        }
    }

    private static void randomizeLanes() {
        int lane = 0;
        comboTimer2 = randomBelow(lanePositions.length);

        for (int i = 0; i < 3; i++) {

            int x;
            // Below speed 2 each lamp gets a random lane; from speed 2 the lanes come from one
            // random row of lanePositions.
            if (bossSpeed < 2) {
                x = laneX(randomBelow(3));
            } else {
                x = laneX(lanePositions[comboTimer2][i]);
            }

            bossLamps[i].setFrame(3, 1);
            bossBladeShadows[i].setFrame(lane, lane);
            bossBlades[i].setFrame(2, lane);
            bossLamps[i].setPosition(x, lane);
            bossBladeShadows[i].setPosition(x, lane);
            bossBlades[i].setPosition(x, lane);
            bossLamps[i].setVisible(false);
            bossBladeShadows[i].setVisible(false);
            bossBlades[i].setVisible(false);
        }

        bossLamps[lane].setVisible(true);

        // At the top speed a second lamp is shown.
        if (bossSpeed >= 3) {
            bossLamps[1].setVisible(true);
        } // end if
    } // randomizeLanes

    /**
     * Returns the centre of the left, middle or right third, e.g. 40, 120 or 200 for a width of
     * 240; any other lane gives 0.
     */
    private static int laneX(int lane) {
        int x = 0;

        if (lane == 0) {
            x = GameScreen.width / 6;
        } else if (lane == 1) {
            x = GameScreen.width / 2;
        } else {
            if (lane == 2) {
                x = 5 * GameScreen.width / 6;
            }
        }

        return x;
    }

    private static void updatePlayer(int time, int keyStates) {
        final int height = GameScreen.height;

        final int topMargin = 27 + 1;
        final int keys = keyStates;

        player.update(time, keys);

        // Velocity is zeroed at the limits so the player does not keep pushing into the edge.
        if (player.getX() < backgroundImage.offsetX) {
            player.setPosition(backgroundImage.offsetX, player.getY());
            player.vx = 0;
        } else if (player.getX() > backgroundImage.offsetY) {
            player.setPosition(backgroundImage.offsetY, player.getY());
            player.vx = 0;
        } // end if

        // The player's smallest vertical offset (upper limit)
        final int minY = topMargin + player.barrelSprite.getFrameHeight() / 2 - GameScreen.height / 2;

        // The player's largest vertical offset (lower limit)
        final int maxY = (height - 2 * player.barrelSprite.getFrameHeight() / 3) - GameScreen.height / 2;

        // Up is checked first, so it wins when both keys are held.
        if ((keys & KEY_STATE_UP) != 0) {
            if (menuGap > minY) {
                menuGap -= player.vy;
            }

            // A step of vy can overshoot, so the offset is clamped afterwards.
            if (menuGap < minY) {
                menuGap = minY;
            } // end if
        } else if ((keys & KEY_STATE_DOWN) != 0) {
            if (menuGap < maxY) {
                menuGap += player.vy;
            }

            if (menuGap > maxY) {
                menuGap = maxY;
            } // end if
        } // end else

        player.setPosition(player.getX(), GameScreen.halfHeight + menuGap);

        holdCameraAt(false, 0, menuGap);

        updateCamera(0);
    } // updatePlayer

    /** Places the speed up sprite below the screen at a random x position, unless it is already visible */
    private static void showSpeedUp() {
        if (!bossSpikeA.isVisible()) {
            int offset = 10 + 5;
            // The x offset falls in 15..width-16, e.g. 15..224 for a width of 240.
            offset += randomBelow(GameScreen.width - offset * 2);

            bossSpikeA.x = cameraX2 + offset;
            // Starts just below the visible area in world coordinates, so the camera position must
            // be current.
            bossSpikeA.y = cameraY2 + GameScreen.height + bossSpikeA.getHeight();

            bossSpikeA.setFrame(0, 0);
            bossSpikeA.setVisible(true);
        }
    }

    /** Places the item sprite below the screen at a random x position, unless it is already visible */
    private static void showItems() {
        if (!bossDoor.isVisible()) {
            int offset = 10 + 5;
            offset += randomBelow(GameScreen.width - offset * 2);

            bossDoor.x = cameraX2 + offset;
            bossDoor.y = cameraY2 + GameScreen.height + bossDoor.getHeight();

            bossDoor.setFrame(randomBelow(3), 0);
            bossDoor.setVisible(true);
        }
    }

    /**
     * Returns the actor's horizontal velocity changed by one step in the given direction.
     *
     * @param dir direction command received
     *
     * @return the new velocity, limited to -5..5
     */
    private static int nudgeTilt(int dir) {
        int offset = backgroundImage.velocityX;

        if (dir > 0) {
            offset++;
        } else if (dir < 0) {
            offset--;
        } // end else if

        // Velocity stays in -5..5, so repeated nudges saturate.
        if (offset > 5) {
            offset = 5;
        } else if (offset < -5) {
            offset = -5;
        }

        return offset;
    } // nudgeTilt

    /**
     * Paints the actor unless the stage is in phase 10.
     */
    private static final void paintCart(Graphics graphics) {
        if (bossPhase != 10) {
            backgroundImage.paint(graphics, -cameraX2, -cameraY2);
        } // end if
    } // paintCart

    private static void handleTap(Sprite target, int flag, int phase) {
        if (player.mode != 0 ||
                !player.barrelSprite.collidesWith(target)) {
            return;
        }

        if (phase == 1) {
            completeStage();
        } else if (eventSprite == target) {
            return;
        } else {
            // eventFlags -1 means no target has been picked yet; the first tap only records its
            // flag, and the second tap succeeds when its flag matches the first and fails
            // otherwise.
            switch (eventFlags) {
                case -1:
                    eventFlags = flag;
                    break;

                case 0:
                    if (flag == 0) {
                        completeStage();
                    } else {
                        failStage();
                    }
                    break;

                case 1:
                    if (flag == 1) {
                        completeStage();
                    } else {
                        failStage();
                    }
                    break;
            } // end switch
        } // end else

        // The target is remembered even after the pair was resolved, so touching it again at once
        // is ignored.
        eventSprite = target;
    }

    private static final void failStage() {
        // The pick is cleared before the phase check, so a miss outside phases 7 and 8 still drops
        // the current pick.
        eventFlags = -1;
        eventSprite = null;

        // A hit only counts in phases 7 and 8 and while the actor's cooldown is zero.
        if (backgroundImage.cooldown > 0 || (bossPhase != 7 && bossPhase != 8)) {
            return;
        }

        bossShots.removeAllElements();
        backgroundImage.takeHit(15);

        // start shaking the status meter
        if (playerY == 0) {
            playerY = 8;
        }
        if (backgroundImage.health <= 0) {
            player.woodySprite.setFrame(0, 0);
            player.barrelSprite.setFrame(0 + player.frameOffset, 0);
            player.hurtTimer = 0;
            active = false;

            backgroundImage.tracking = true;
            cutsceneActive = true;

            borderSize = 0;
            moveCameraTo(backgroundImage.getX() - GameScreen.width + 20, backgroundImage.getY()
                    - GameScreen.height + 60, true);

            comboTimer2 = DISABLED_ELEMENT;
            comboTimer3 = DISABLED_ELEMENT;
            totalTime = DISABLED_ELEMENT;
            bossPhase = 11;
        } else {
            // Each hit that does not end the stage raises bossSpeed, capped at 3, which
            // randomizeLanes reads.
            if (bossSpeed < 3) {
                bossSpeed++;
            }

            bossPhase = 8;
        } // end if
    }

    private static final void completeStage() {
        // As in failStage, the pick is cleared before the guard.
        eventFlags = -1;
        eventSprite = null;

        if (player.hurtTimer > 0 || (bossPhase != 7 && bossPhase != 8)) {
            return;
        } // end if

        player.takeDamage(20);
        settlePlayer();

        if (player.mode == 1) {
            comboTimer2 = DISABLED_ELEMENT;
            comboTimer3 = DISABLED_ELEMENT;
            totalTime = DISABLED_ELEMENT;

            // With lives left the stage goes to phase 9; otherwise the actor is reset and the
            // stage goes to phase 16 with no shots left.
            if (player.lives >= 0) {
                bossPhase = 9;
            } else {
                backgroundImage.cooldown = 0;
                backgroundImage.performAction(0);
                backgroundImage.tracking = true;
                bossShots.removeAllElements();
                bossPhase = 16;
            } // end if
        } // end if

        backgroundImage.jump(6);
    }

    /**
     * Paints the stage of kind 5.
     *
     * @param graphics The level graphics context
     */
    private static final void paintLevel(Graphics graphics) {

        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        clearBackground(graphics);

        Sprite[] s = null;

        for (int i = 0; i < bossShots.size(); i++) {
            s = (Sprite[]) bossShots.elementAt(i);

            // Each shot is a three-sprite array painted in the order 2, 0, 1.
            s[2].paint(graphics, -cameraX2, -cameraY2);
            s[0].paint(graphics, -cameraX2, -cameraY2);
            s[1].paint(graphics, -cameraX2, -cameraY2);
        } // end for

        // line between the player and the current target
        if (eventFlags != -1) {
            int bx = eventSprite.x - cameraX2;
            int by = eventSprite.y - cameraY2;
            int px = player.getX() - cameraX2;
            int py = player.getY() - cameraY2;

            graphics.setColor(0x4898F8);
            graphics.drawLine(bx, by - 2, px, py - 2);
            graphics.drawLine(bx, by + 2, px, py + 2);

            graphics.setColor(0x80F8F8);
            graphics.drawLine(bx, by - 1, px, py - 1);
            graphics.drawLine(bx, by + 1, px, py + 1);

            graphics.setColor(0xFFFFFF);
            graphics.drawLine(bx, by, px, py);
        }

        player.paint(graphics, -cameraX2, -cameraY2);

        if (eventFlags != -1) {
            frameSprite.setPosition(player.getX(), player.getY());
            // Flag 0 shows frame 11 and flag 1 shows frame 10.
            frameSprite.setFrame(10 + (1 - eventFlags), 0);
            frameSprite.paint(graphics, -cameraX2, -cameraY2);
        } // end if

        if (comboTimer2 != DISABLED_ELEMENT) {
            targetSprite.paint(graphics, -cameraX2, -cameraY2);
        }

        backgroundImage.paint(graphics, -cameraX2, -cameraY2);

        if (!cutsceneActive) {
            boolean hurt = player.hurtTimer > 0;
            boolean cooling = backgroundImage.cooldown > 0;

            drawStatusPanel(graphics, 2, 4, hurt);

            int barX = GameScreen.width - 27 - 2;
            int icon = (cooling ? 1 : 0);

            // shake offset while the shake timer runs
            int hurtDX = 0;
            int hurtDY = 0;
            if (playerY > 0) {
                // playerY drops by one each frame down to 0, and the meter moves one pixel one way
                // on even counts and the other way on odd ones.
                if (--playerY % 2 == 0) {
                    hurtDX++;
                    hurtDY--;
                } else {
                    hurtDX--;
                    hurtDY++;
                }
            }
            barX += hurtDX;

            // icon for the cooldown state
            int y = 0 + hurtDY;
            // The meter sheet holds two icons side by side; the clip shows one half and the sheet
            // is shifted left by icon * iconW to pick the cooldown icon.
            int iconW = meterSheet.cellWidth >> 1;
            short iconH = meterSheet.cellHeight;
            int iconX = barX + (27 - iconW) / 2;
            int iconY = y;

            graphics.setClip(iconX, iconY, iconW, iconH);
            if (meterSheet != null) {
                meterSheet.draw(graphics, iconX - icon * iconW, iconY, 4 | 16);
            }

            // health bar
            int barY = y + iconH;
            // Health 0..100 scales to the 27-pixel bar, e.g. health 50 gives 13 pixels.
            int hp = backgroundImage.health * 27 / 100;
            if (hp < 0) {
                hp = 1;
            }

            // reset clip
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);

            if (hudSheet != null) {
                // Row 3 of the HUD sheet is the full-width empty bar, and row 0 drawn on top is
                // the filled part.
                hudSheet.drawRegion(graphics, 0, 3, 27, 3, barX, barY, 4 | 16);
                hudSheet.drawRegion(graphics, 0, 0, hp, 3, barX, barY, 4 | 16);
            }

            // cooldown bar after the health
            if (backgroundImage.cooldown > 0 && backgroundImage.health < 100) {
                int cd = backgroundImage.cooldown;

                // The cooldown extension is cd * 2 / 30 pixels wide, e.g. cooldown 45 gives 3
                // pixels.
                int ox = (cd << 1) / 30;
                graphics.setColor(0xFF0000);
                graphics.fillRect(barX + hp, barY, ox, 3);
            } // end if
        } // end if
    }

    /**
     * Sets the loading mode and resets its counters.
     *
     * @param mode the loading mode
     * @param max  the maximum count
     */
    private static final void setMode(byte mode, int max) {
        // Starting a new mode clears the slot counter and both completion flags.
        loadMode = mode;
        eventSlot = 0;
        eventMax = max;
        bossDefeated = false;
        dirty3 = false;
    }

    public static final void drawPanel(Graphics graphics, int x, int y, int w, int height) {
        fillFadedRect(graphics, x - 1, y - 1, w - 2, height + 2, 35);

        if (bannerSprite != null) {
            bannerSprite.drawRegion(graphics, 0, 0, 4, 4, x, y, Graphics.TOP | Graphics.LEFT);
            bannerSprite.drawRegion(graphics, 0, 4 * 3, 4, 4, x, y + height, Graphics.BOTTOM | Graphics.LEFT);

            int i, j, k;
            // Edge tiles are at most 29 pixels wide, taken from x = 4 of the banner sheet, and the
            // last tile is trimmed to reach x + w - 4.
            for (i = x + 4, j = y + 4; i < x + w - 4; i += k) {
                k = 33 - 4;

                if (x + w - 4 - i < k) {
                    k = x + w - 4 - i;
                }

                bannerSprite.drawRegion(graphics, 4, 0, k, 4, i, y, Graphics.TOP | Graphics.LEFT);
                bannerSprite.drawRegion(graphics, 4, 4 * 3, k, 4, i, y + height, Graphics.BOTTOM | Graphics.LEFT);
            }

            // i ends at x + w - 4, where the right corners are drawn.
            bannerSprite.drawRegion(graphics, 33, 0, 4, 4, i, y, Graphics.TOP | Graphics.LEFT);
            bannerSprite.drawRegion(graphics, 33, 4 * 3, 4, 4, i, y + height, Graphics.BOTTOM | Graphics.LEFT);

            // Side tiles are at most 8 pixels high, taken from y = 4 of the sheet.
            for (i = x, k = 0; j < y + height - 4; j += k) {
                k = 12 - 4;

                if (y + height - 4 - j < k) {
                    k = y + height - 4 - j;
                }

                bannerSprite.drawRegion(graphics, 0, 4, 4, k, i, j, Graphics.TOP | Graphics.LEFT);
                bannerSprite.drawRegion(graphics, 33, 4, 4, k, i + w, j, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(x - 1, y - 1, w + 2, height + 2);
        }
    }

    private static void fillFadedRect(Graphics graphics, int x, int y, int w, int height, int fade) {
        final int MAX = 100;
        final int FROM = 0xFF;
        final int TO = 0x00;

        int color;

        if (fade <= 0) {
            color = FROM;
        } else if (fade >= MAX) {
            color = TO;
        } else {
            // fade is a percentage: 0 or less gives FROM, 100 or more gives TO, and values between
            // blend each channel linearly.
            int r1 = (FROM >> 16) & 0xFF;
            int g1 = (FROM >> 8) & 0xFF;
            int b1 = FROM & 0xFF;
            int r2 = (TO >> 16) & 0xFF;
            int g2 = (TO >> 8) & 0xFF;
            int b2 = TO & 0xFF;
            int r = ((r2 - r1) * fade / MAX) + r1;
            int gg = ((g2 - g1) * fade / MAX) + g1;
            // Only the low byte of FROM is set, so only that channel changes: fade 35 gives 255 -
            // 89 = 166.
            int b = ((b2 - b1) * fade / MAX) + b1;
            color = (r << 16) | (gg << 8) | b;
        }

        int alpha = color << 24;
        graphics.setColor(alpha & 0xffffff);
        graphics.fillRect(x, y, w, height);
    }

    private static final boolean isBelowThreshold(long threshold, boolean useB) {
        boolean found = false;

        byte[][] arr;

        if (useB) {
            arr = bestTimes;
        } else {
            arr = dataTableA;
        }

        int offset = 0;
        long savedTime = 0;

        byte[] data = new byte[8];

        // Each row's first 8 bytes are read as a long; the result is true as soon as any value is
        // below the threshold, and false for an empty table.
        for (int i = 0; i < arr.length; i++) {
            System.arraycopy(arr[i], 0, data, 0, 8);

            if (threshold > bytesToLong(data, 0, 8)) {
                found = true;
                break;
            } // end if
        } // end for

        return found;
    } // end isBelowThreshold()

} // class GameEngine
