import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import app.font.tables.FontSource;

public final class GameEngine implements FontSource {
    private static boolean smallLayout = "small_reduced_even_more".startsWith("small");
    public static int currentLevel2;
    private static boolean initialized;
    private static boolean paused;
    private static boolean extraFlag;
    private static boolean[][] cellVisited;
    private static boolean[] flags;
    private static byte[][] frames;
    private static byte[] bytesB;
    private static byte[][] tileData;
    private static byte byteValue;
    private static byte[] hudData;
    private static boolean cutsceneActive;
    private static byte[] digitOne;
    public static PlayerController player;
    private static Level currentLevel;
    private static ItemIcon hudBuffer;
    private static int gameState;
    private static int viewHeight;
    private static int frameSkip;
    private static long elapsedA;
    private static long currentTime;
    private static long coinScore;
    private static int[][][] cellState;
    private static boolean hasCheckpoint;
    public static boolean debugMode;
    private static int introCountdown;
    private static int comboStage;
    private static int comboTimer;
    private static int comboResetTime;
    private static int enemiesKilled;
    private static int comboCount;
    private static int coinCount;
    public static int volume;
    private static int backgroundColor;
    private static Vector entries2;
    private static Sprite dynamite;
    public static ItemIcon hudSheet;
    private static ItemIcon shadowBuffer;
    private static int comboCount2;
    private static int bounceOffset;
    private static int bounceState;
    private static int bounceTarget;
    private static int bounceTimer;
    private static int hitboxLeft;
    private static int hitboxTop;
    private static int bonusCount;
    private static int healCount;
    private static byte[] clockText;
    private static byte[] dataT;
    private static byte[] minutesText;
    private static byte[] offsetText;
    private static byte[][] enemyTable;
    private static long nextFireTime;
    private static long bonusTime;
    public static int cameraX2;
    public static int cameraY2;
    private static int shakeX;
    private static int bossStartX;
    private static int shakeTimer;
    private static int flashTimer;
    private static boolean active;
    private static boolean active2;
    private static int eventSlot;

    /**
     * Checks every goal row against the current counters. Column 0 of a row is the goal type and
     * column 1 is its threshold. A met goal is written to cellVisited[slot] when atLevelEnd is
     * set, and to flags otherwise. Returns true if any row was met.
     */
    private static boolean evaluateConditions(boolean atLevelEnd, int slot) {
        boolean anyMet = false;
        for (int i = 0; i < enemyTable.length; i++) {
            boolean met = false;
            switch (enemyTable[i][0]) {
                case 0:
                    if (bonusCount >= enemyTable[i][1]) {
                        met = true;
                    }
                    break;
                case 1:
                    // Passes only while the level is in state 1 and the elapsed whole seconds are
                    // within the limit. Example: 95900 ms elapsed gives 95 s, which passes for a
                    // threshold of 95.
                    if (currentLevel.state == 1 && (currentTime - elapsedA) / 1000L <= enemyTable[i][1]) {
                        met = true;
                    }
                    break;
                case 2:
                    if (comboCount >= enemyTable[i][1]) {
                        met = true;
                    }
                    break;
                case 4:
                    // Can only pass in the end-of-level check, and only when coinCount is exactly
                    // 0. The threshold is not used.
                    if (atLevelEnd && coinCount == 0) {
                        met = true;
                    }
                    break;
                case 6:
                    if (healCount >= enemyTable[i][1]) {
                        met = true;
                    }
                    break;
                // Unknown goal types are never met.
                default:
                    break;
            }

            // Flags are only ever set here, never cleared, so a goal met once stays recorded until
            // the arrays are reset elsewhere.
            if (atLevelEnd) {
                if (met) {
                    cellVisited[slot][i] = true;
                }
            } else if (met) {
                flags[i] = true;
            }

            anyMet |= met;
        }

        return anyMet;
    }

    public static void setViewHeight(int value) {
        viewHeight = 6;
    }

    /**
     * Resets all per-level state, loads the world's assets and map, places the player, then sets
     * gameState to 1 to start the intro. World is level / 4 and the map within the world is level
     * % 4. Example: level 9 gives world 2 and map "c1".
     */
    private static final void startLevel(int level) {
        active2 = false;
        cutsceneActive = false;
        gameState = 0;
        currentLevel2 = level;
        bonusCount = 0;
        coinScore = 0L;
        comboCount = 0;
        coinCount = 0;
        enemiesKilled = 0;
        volume = 0;
        healCount = 0;
        bonusCount = 0;
        nextFireTime = 0L;
        bonusTime = 0L;
        bounceOffset = 0;
        bounceState = 0;
        bounceTimer = 0;
        dynamite.setVisible(true);
        comboStage = 0;
        comboTimer = 0;
        entries2.removeAllElements();

        for (int i = 0; i < cellState.length; i++) {
            for (int j = 0; j < cellState[i].length; j++) {
                for (int k = 0; k < cellState[i][j].length; k++) {
                    cellState[i][j][k] = 0;
                }
            }
        }

        // Both images are dropped before System.gc() so the previous level's memory can be
        // reclaimed before the new images are allocated.
        hudBuffer = null;
        currentLevel.backgroundPanel = null;
        System.gc();

        try {
            // A failed load leaves shadowBuffer null. The HUD code checks for null before drawing
            // with it.
            shadowBuffer = new ItemIcon(1114112);
        } catch (Exception ignored) {
        }

        // Levels 16 and above fall outside worlds 0-3, so no pack is opened for them. Level 18
        // gets its background, colour and map from the explicit overrides below.
        int world = currentLevel2 / 4;
        if (world == 0) {
            ResourceLoader.openPack(18);
        } else if (world == 1) {
            ResourceLoader.openPack(19);
        } else if (world == 2) {
            ResourceLoader.openPack(20);
        } else if (world == 3) {
            ResourceLoader.openPack(21);
        }

        try {
            if (currentLevel2 != 18) {
                int resourceId = 1179648;
                if (world == 1) {
                    resourceId = 1245184;
                } else if (world == 2) {
                    resourceId = 1310720;
                } else if (world == 3) {
                    resourceId = 1376258;
                }

                if ("small".equals("small_extended")) {
                    resourceId = 1179648;
                }

                currentLevel.backgroundPanel = new ItemIcon(resourceId);
            } else {
                currentLevel.backgroundPanel = new ItemIcon(1179648);
            }
        } catch (Exception ignored) {
        }

        if (world == 0) {
            backgroundColor = 56296;
        } else if (world == 1) {
            backgroundColor = 1440163;
        } else if (world == 2) {
            backgroundColor = 52223;
        } else if (world == 3) {
            backgroundColor = 13546496;
        }

        if (currentLevel2 == 18) {
            backgroundColor = 56296;
        }

        currentLevel.reset();
        ResourceLoader.getResourceById(393262);
        int mapLetter = 48;
        // Map names are a world letter 'a' to 'd' followed by the map digit.
        int mapIndex = currentLevel2 % 4;
        if (world == 0) {
            mapLetter = 97;
        } else if (world == 1) {
            mapLetter = 98;
        } else if (world == 2) {
            mapLetter = 99;
        } else if (world == 3) {
            mapLetter = 100;
        }

        if ("small".equals("small_extended") && currentLevel2 != 20 && currentLevel2 != 18 && currentLevel2 > 3) {
            mapLetter = 97;
            mapIndex += 3;
        }

        if (currentLevel2 == 18) {
            currentLevel.loadMap("t", 1);
        } else if (mapIndex != 3) {
            currentLevel.loadMap("" + (char) mapLetter + mapIndex, 1);
        } else if ("small".equals("small_extended")) {
            currentLevel.loadMap("" + (char) mapLetter + mapIndex, 1);
        }

        player.reset();
        // Centred horizontally and placed one sprite height above the top edge, so the player
        // starts fully off screen.
        player.setPosition(currentLevel.getWidth() >> 1, -player.barrelSprite.getHeight());
        active = true;
        shakeX = 0;
        shakeTimer = 0;
        bossStartX = currentLevel.getWidth();
        flashTimer = currentLevel.getHeight();
        panCameraToPlayer(false, -20);
        updateCamera(0);
        elapsedA = 0L;
        currentTime = 0L;
        if (currentLevel2 != 20 && currentLevel2 != 18) {
            int difficulty = currentLevel2 % 4;
            String subtitle = null;
            if (difficulty == 0) {
                subtitle = new String(getLevelText(47));
            } else if (difficulty == 1) {
                subtitle = new String(getLevelText(48));
            } else if (difficulty == 2) {
                subtitle = new String(getLevelText(49));
            }

            if (world == 0) {
                (new String(getLevelText(38)) + " - " + subtitle).getBytes();
            } else if (world == 1) {
                (new String(getLevelText(39)) + " - " + subtitle).getBytes();
            } else if (world == 2) {
                (new String(getLevelText(40)) + " - " + subtitle).getBytes();
            } else if (world == 3) {
                (new String(getLevelText(41)) + " - " + subtitle).getBytes();
            }
        }

        frameSkip = 0;
        hasCheckpoint = false;
        // Closed only after the background panel, resource and map have all been read from the
        // pack opened above.
        ResourceLoader.close();
        // Set last, so the frame loop starts the intro only after loading and reset are complete.
        gameState = 1;
        if (!"one_sound".equals("one_sound_alternative")) {
            // The sound is chosen by world: world 0 plays 2, world 1 plays 3, and so on.
            SoundManager.playSfx(2 + currentLevel2 / 4, 1);
        } else {
            SoundManager.playSfx(2, 1);
        }

    }

    /**
     * Setting remaining to 0 stops the entry's movement in updateEntries. It is removed once its
     * animation finishes.
     */
    private static void triggerEntry(int index) {
        GameEngineEntry entry = (GameEngineEntry) entries2.elementAt(index);
        entry.remaining = 0;
        entry.sprite.setAnimation(5, 1);
        if (!SoundManager.isMusicPlaying()) {
            SoundManager.playMusic(0);
        }

        triggerCooldown(5);
    }

    /**
     * Each floating text counts its lifetime down to 0 while moving up 2 px per tick. It is drawn
     * only while the counter is nonzero.
     */
    private static void tickCells() {
        int count = cellState.length;

        for (int i = 0; i < count; ++i) {
            if (cellState[i][1][2] > 0) {
                cellState[i][1][2]--;
            }

            cellState[i][1][1] -= 2;
        }

    }

    private static void drawScene(Graphics graphics, int x, int y, int width, int height) {
        // The clip is reset before each paint pass so that no pass inherits a clip left by the
        // previous one.
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        clearBackground(graphics);
        if (currentLevel != null) {
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            // Layers 0-50 are painted behind the player, 50-100 between the player and the
            // entities, and 100-200 in front of everything.
            currentLevel.paintLayers(graphics, -cameraX2, -cameraY2, 0, 50);
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            player.paint(graphics, -cameraX2, -cameraY2);
            // comboResetTime only advances while comboStage >= 3. The icon shows on counts 2 and
            // 4, is hidden on 6, and stays on from 7 onward, so it blinks before settling.
            if (comboStage >= 3 && (++comboResetTime < 6 && comboResetTime % 2 == 0 || comboResetTime > 6)) {
                try {
                    if (hudSheet != null) {
                        hudSheet.drawRegion(graphics, 10, 44, 16, 16, player.woodySprite.x - cameraX2, player.getTop() - 15 - cameraY2, 17);
                    }
                } catch (Exception ignored) {
                }
            }

            currentLevel.paintLayers(graphics, -cameraX2, -cameraY2, 50, 100);
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            currentLevel.paintEntities(graphics, cameraX2, cameraY2);
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            currentLevel.paintLayers(graphics, -cameraX2, -cameraY2, 100, 110);
            currentLevel.paintLayers(graphics, -cameraX2, -cameraY2, 110, 200);
        }

        int entryCount = entries2.size();
        for (int i = 0; i < entryCount; ++i) {
            GameEngineEntry entry = (GameEngineEntry) entries2.elementAt(i);
            entry.sprite.paint(graphics, -cameraX2, -cameraY2);
        }

        // viewHeight acts as a frame countdown: the icon is drawn while it is above 0.
        if (viewHeight > 0) {
            --viewHeight;
            if (hudSheet != null) {
                hudSheet.drawRegion(graphics, 26, 44, 14, 16, player.getX() - cameraX2 + 10, player.getTop() - cameraY2 - 10, 20);
            }
        }

        drawStatusPanel(graphics, 2, 4, comboCount2 > 0);

        // Five-digit score, right aligned
        long score = coinScore;
        // Example: a score of 1234 is written as "01234". Scores of 100000 or more put a character
        // past '9' in the first place.
        dataT[0] = (byte) (48L + score / 10000L);
        score %= 10000L;
        dataT[1] = (byte) (48L + score / 1000L);
        score %= 1000L;
        dataT[2] = (byte) (48L + score / 100L);
        score %= 100L;
        dataT[3] = (byte) (48L + score / 10L);
        score %= 10L;
        dataT[4] = (byte) (score + 48L);
        BitmapFont.drawText(0, graphics, dataT, GameScreen.width - 4, 2, 8);

        int rightEdge = GameScreen.width - 4;
        // hitboxTop is a frame countdown for the bonus counter. Only two digits are shown, so
        // bonusCount is expected to stay in 0-99.
        if (hitboxTop > 0) {
            --hitboxTop;
            minutesText[0] = (byte) (48 + bonusCount / 10);
            minutesText[1] = (byte) (48 + bonusCount % 10);
            int textWidth = BitmapFont.textWidth(0, minutesText) + 2 + 5;
            int world = currentLevel2 / 4;
            int srcX = 0;
            int srcY = 0;
            int srcW = 0;
            int srcH = 0;
            if (world == 0) {
                srcX = 0;
                srcY = 11;
                srcW = 9;
                srcH = 9;
            } else if (world == 1) {
                srcX = 9;
                srcY = 9;
                srcW = 9;
                srcH = 12;
            } else if (world == 2) {
                srcX = 0;
                srcY = 11;
                srcW = 9;
                srcH = 9;
            } else if (world == 3) {
                srcX = 18;
                srcY = 13;
                srcW = 10;
                srcH = 7;
            }

            if (currentLevel2 == 18) {
                srcX = 0;
                srcY = 11;
                srcW = 9;
                srcH = 9;
            }

            // The counter is right-aligned: icon, 2 px gap, 5 px marker, 2 px gap, then the
            // digits, ending at rightEdge.
            int drawX = rightEdge - (textWidth + srcW + 4);
            if (shadowBuffer != null) {
                shadowBuffer.drawRegion(graphics, srcX, srcY, srcW, srcH, drawX, 38, 20);
            }

            drawX += srcW + 2;
            // The marker and the text are centred vertically on the world icon, whose height
            // differs per world.
            int drawY = 38 + (srcH >> 1);
            if (hudSheet != null) {
                hudSheet.drawRegion(graphics, 16, 6, 5, 5, drawX, drawY, 6);
            }

            drawX += 7;
            BitmapFont.drawText(0, graphics, minutesText, drawX, drawY, 2);
        }

        int popupBaseX = GameScreen.width + 10;
        // The goal popup: the icon source depends on the goal type of row hitboxLeft, and goal
        // types 4 and 6 share the same icon.
        if (bounceState != 0) {
            if (bounceTarget == 9) {
                dynamite.paint(graphics, GameScreen.width - BitmapFont.textWidth(1, getLevelText(56)) + 8, 55);
            } else {
                dynamite.paint(graphics, popupBaseX + bounceOffset, 55);
            }

            if (bounceTarget == 9) {
                int textWidth = BitmapFont.textWidth(1, getLevelText(56));
                int lineHeight = BitmapFont.getBaseline(1);
                int textX = popupBaseX + bounceOffset - 7;
                if (smallLayout) {
                    // Keeps the popup text on screen by pulling it left when it would extend past
                    // the right edge.
                    if (GameScreen.width - textX < textWidth) {
                        textX = GameScreen.width - textWidth - 7;
                    }
                } else {
                    textX = popupBaseX + bounceOffset - 7 + 10;
                    if (GameScreen.width - textX < textWidth) {
                        textX = GameScreen.width - textWidth - 7 + 13;
                    }
                }

                if (smallLayout) {
                    drawPanel(graphics, textX - 6, 48, textWidth + 13, lineHeight * 2 + 4);
                }

                BitmapFont.drawText(1, graphics, getLevelText(56), textX + dynamite.frameOffsetX[1], 54 + dynamite.frameOffsetY[1], 2);
                byte goalType = enemyTable[hitboxLeft][0];
                int world = currentLevel2 / 4;
                int[] icon = new int[4];
                int srcX = 0;
                int srcY = 0;
                int srcW = 0;
                int srcH = 0;
                switch (goalType) {
                    case 0:
                        if (world == 0) {
                            srcX = 0;
                            srcY = 11;
                            srcW = 9;
                            srcH = 9;
                        } else if (world == 1) {
                            srcX = 9;
                            srcY = 9;
                            srcW = 9;
                            srcH = 12;
                        } else if (world == 2) {
                            srcX = 0;
                            srcY = 11;
                            srcW = 9;
                            srcH = 9;
                        } else if (world == 3) {
                            srcX = 18;
                            srcY = 13;
                            srcW = 10;
                            srcH = 7;
                        }
                        break;
                    case 1:
                        srcX = 18;
                        srcY = 0;
                        srcW = 9;
                        srcH = 9;
                        break;
                    case 2:
                        srcX = 0;
                        srcY = 0;
                        srcW = 9;
                        srcH = 9;
                        break;
                    case 4:
                        srcX = 9;
                        srcY = 1;
                        srcW = 9;
                        srcH = 8;
                        break;
                    case 6:
                        srcX = 9;
                        srcY = 1;
                        srcW = 9;
                        srcH = 8;
                        break;
                    default:
                        break;
                }

                icon[0] = srcX;
                icon[1] = srcY;
                icon[2] = srcW;
                icon[3] = srcH;
                if (shadowBuffer != null) {
                    if (smallLayout) {
                        shadowBuffer.drawRegion(graphics, icon[0], icon[1], icon[2], icon[3], textX + textWidth / 2, lineHeight + 54, 3);
                    } else {
                        shadowBuffer.drawRegion(graphics, icon[0], icon[1], icon[2], icon[3], textX - 18, 76, 3);
                    }
                }
            }
        }

        int timerX = GameScreen.halfWidth - 4;
        // Example: 125000 ms elapsed gives "02:05". Index 2 is never written here, so the
        // separator must already be set in clockText. More than 99 minutes gives a non-digit in
        // the first place.
        if (currentTime > 0L) {
            long totalSeconds = (currentTime - elapsedA) / 1000L;
            int seconds = (int) (totalSeconds % 60L);
            int minutes = (int) (totalSeconds / 60L);
            clockText[0] = (byte) (48 + minutes / 10);
            clockText[1] = (byte) (48 + minutes % 10);
            clockText[3] = (byte) (48 + seconds / 10);
            clockText[4] = (byte) (48 + seconds % 10);
            BitmapFont.drawText(0, graphics, clockText, timerX, 2, 1);
        }

        drawHealthBar(graphics, 8, 60, currentLevel.getHeight());
        int cellCount = cellState.length;

        // Floating texts: two characters from [i][0] are drawn at the position in [i][1], with
        // [i][1][2] as the remaining lifetime.
        for (int i = 0; i < cellCount; ++i) {
            if (cellState[i][1][2] != 0) {
                offsetText[1] = (byte) cellState[i][0][0];
                offsetText[2] = (byte) cellState[i][0][1];
                int textX = cellState[i][1][0];
                int textY = cellState[i][1][1];
                BitmapFont.drawText(1, graphics, offsetText, textX, textY, 0);
            }
        }

        if (gameState != 7) {
            drawOverlay(graphics);
        }

        // Intro and exit transitions run only while eventSlot is at or below 500, the transition's
        // full length.
        if (gameState == 1) {
            if (eventSlot <= 500) {
                BaseCanvas.drawTransition(graphics, 0, eventSlot, 500, 3, null, x, y, width, height);
            }
        } else if (gameState == 6) {
            if (eventSlot <= 500) {
                BaseCanvas.drawTransition(graphics, 0, eventSlot, 500, 2, null, x, y, width, height);
            }
        } else if (gameState == 3) {
            int bandY = y + (height >> 1);
            graphics.setColor(103 << 8 | 171);
            graphics.fillRect(x, bandY, width, BitmapFont.getBaseline(0));
            graphics.setColor(184 << 16 | 208 << 8 | 224);
            graphics.drawLine(x, bandY - 1, width, bandY - 1);
            graphics.drawLine(x, bandY + BitmapFont.getBaseline(0), width, bandY + BitmapFont.getBaseline(0));
            graphics.setColor(0);
            graphics.drawLine(x, bandY - 2, width, bandY - 2);
            graphics.drawLine(x, bandY + BitmapFont.getBaseline(0) + 1, width, bandY + BitmapFont.getBaseline(0) + 1);
            // A value of 1 shows the text instead of a digit. Otherwise the value minus one is
            // shown, so 4 shows "3". Only one digit fits, so values above 10 would not show as a
            // digit.
            if (introCountdown == 1) {
                BitmapFont.drawText(0, graphics, getLevelText(55), x + (width >> 1), bandY + (BitmapFont.getBaseline(0) >> 1), 3);
            } else {
                digitOne[0] = (byte) (48 + (introCountdown - 1));
                BitmapFont.drawText(0, graphics, digitOne, x + (width >> 1), bandY + (BitmapFont.getBaseline(0) >> 1), 3);
            }
        }

        if (debugMode && gameState != 7) {
            int panelY = height - 100 - 18;
            drawPanel(graphics, 5, panelY, width - 10, 100);
            drawScrollingText(graphics, 1 + 10 + 4, panelY + 1 + 4, width - 10 - 2 - 18, 85);
        }

    }

    /**
     * Moves and ages the thrown entries, then removes the ones that are finished or off screen.
     */
    private static void updateEntries() {
        int count = entries2.size();

        for (int i = 0; i < count; ++i) {
            GameEngineEntry entry = (GameEngineEntry) entries2.elementAt(i);
            if (entry.state != 2) {
                entry.sprite.update(100);
                int rise;
                // Arc while flying; straight fall once dropping
                if (!entry.dropping) {
                    // While flying, x is both the arc parameter and the horizontal step added to
                    // the sprite. Its magnitude grows by 1 each tick, so horizontal speed
                    // increases, and rise follows curve * x * x + velocityY.
                    rise = entry.curve * entry.x * entry.x + entry.velocityY;
                    if (entry.movingRight) {
                        ++entry.x;
                    } else {
                        --entry.x;
                    }
                } else {
                    // Once dropping, horizontal motion stops and the fall speed grows by 2 each
                    // tick.
                    entry.x = 0;
                    rise = entry.velocityY;
                    entry.velocityY += 2;
                }

                if (entry.remaining > 0) {
                    if (!entry.dropping) {
                        entry.sprite.x += entry.x;
                        entry.sprite.y -= rise;
                    } else {
                        entry.sprite.y += rise;
                    }

                    --entry.remaining;
                    // The animation stage advances every 15 ticks of remaining, up to stage 4.
                    if (entry.remaining % 15 == 0) {
                        if (entry.stage < 4) {
                            ++entry.stage;
                            entry.sprite.setAnimation(entry.stage, 1);
                        }

                        if (entry.stage == 15) {
                            entry.state = 1;
                        }
                    }
                } else if (entry.remaining == 0 && entry.sprite.animationDone) {
                    entry.state = 2;
                }
            }
        }

        // Removal is done in a separate loop. The index is stepped back after each removal so the
        // element that shifts into slot i is not skipped.
        for (int i = 0; i < entries2.size(); ++i) {
            GameEngineEntry entry = (GameEngineEntry) entries2.elementAt(i);
            if (entry.sprite.animationDone) {
                entries2.removeElementAt(i);
                --i;
            } else if (entry.sprite.y >= cameraY2 + GameScreen.height + 5) {
                entries2.removeElementAt(i);
                --i;
            }
        }

    }

    /**
     * Starts the count at 8 only when it is 0, so a count already running is not restarted.
     */
    private static final void ensureComboCount() {
        if (comboCount2 == 0) {
            comboCount2 = 8;
        }

    }
}
