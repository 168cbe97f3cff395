import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

import app.font.tables.FontSource;

public final class GameEngine implements FontSource {

    private static boolean reducedMode = "small_reduced_even_more".startsWith("small");
    public static ItemIcon backdrop;
    private static ItemIcon bannerStore;
    public static int currentLevel2 = 0;
    private static int difficulty = 0;
    private static boolean initialized = false;
    private static boolean paused = false;
    private static boolean altLayout = false;
    private static boolean hasResult = false;
    private static boolean gameOver = false;
    private static boolean[][] cellVisited;
    private static boolean[] flags;
    private static boolean[] colDirty;
    private static byte[][] texts;
    private static byte[][] byteRows;
    private static byte[] scratchBytes;
    private static byte[][] extraRows;
    private static byte[][] auxRows;
    private static byte[] auxBytes;
    private static boolean cutsceneActive;
    private static boolean dirty2;
    private static int lastSelected = 0;
    private static boolean advanceRequested;
    private static byte[] dataR;
    public static PlayerController player;
    private static ItemIcon levelSprites;
    private static int cameraX;
    private static int clickCount;
    private static int comboCount;
    private static int hitCount;
    private static int coinType;
    private static int backgroundColor;
    private static Sprite dynamite;
    public static ItemIcon hudSheet;
    private static int comboCount2;
    private static int bounceOffset;
    private static int bounceState;
    private static int bounceTarget;
    private static int bounceTimer;
    private static long bounceDuration;
    private static byte[] clockText;
    private static byte[] dataT;
    private static byte[] digitBuffer;
    private static MenuList gunSprites;
    private static MenuList grenadeSprites;
    private static ItemIcon cancelPanel;
    private static ItemIcon glyphMapB;
    private static byte[] enemyData;
    private static byte[][] enemyTable;
    private static byte[] headerBytes;
    private static long nextSpawnTime;
    private static long nextFireTime;
    private static long bonusTime;
    private static long bonusTotal;
    private static int bonusStage;
    private static int bonusDecay;
    private static int blinkCounter = 0;
    public static int cameraX2;
    public static int cameraY2;
    private static int targetX;
    private static int targetY;
    private static int worldWidth;
    private static int worldHeight;
    private static int panFrames;
    private static int bounceY;
    private static int bounceTimer2;
    private static boolean bossActive;
    private static boolean followingPlayer;
    private static boolean fixedTarget;
    private static boolean active;
    private static int cameraOffsetY;
    private static int cameraSpeed;
    private static int barMax;
    private static int barValue;
    private static byte[] musicData;
    private static int pauseTicks;
    private static boolean swingLeft;
    private static boolean shieldUp;
    private static byte powerLevel;
    private static byte scrollOffset;
    private static final int panelWidth = GameScreen.width - 10;
    private static int bossKind;
    private static byte[] bossText;
    private static int[][] lineBreaks;
    private static int[][] charTable;
    private static int[][] rewardTable;
    private static int cursorIndex2;
    private static int frameIndexB;
    private static boolean fallbackUsed;

    /**
     * While comboCount2 counts down, the panel shifts one pixel one way on even values and the
     * other way on odd ones, making it shake.
     */
    private static final void drawStatusPanel(Graphics g, int x, int y, boolean caution) {
        int xOffs = 0;
        int yOffs = 0;
        if (comboCount2 > 0) {
            comboCount2--;
            if (comboCount2 % 2 == 0) {
                xOffs++;
                yOffs--;
            } else {
                xOffs--;
                yOffs++;
            }
        }
        int left = 2 + xOffs;
        x = left;
        y = 4 + yOffs;
        if (hudSheet != null) {
            int frame = caution ? 25 : 10;
            hudSheet.drawRegion(g, frame, 12, 15, 14, x, y, 20);
        }
        x += 15;
        y += 14;
        if (hudSheet != null) {
            if ("small".startsWith("small")) {
                hudSheet.drawRegion(g, 16, 6, 5, 5, x + 4, y, 40);
            } else {
                hudSheet.drawRegion(g, 16, 6, 5, 5, x, y, 40);
            }
        }
        x += 2;
        byte playerLevel = 0;
        if (player.level > 0) {
            playerLevel = player.level;
        }
        // Adding 48 turns the level into its ASCII digit, so only 0 to 9 come out as one digit; a
        // level of 0 or below shows 0.
        digitBuffer[0] = (byte) (playerLevel + 48);
        BitmapFont.drawString(0, g, digitBuffer, x, y + 4, Graphics.BOTTOM);
        x = left;
        y = y + 2;
        // 100 energy fills the 27-pixel bar; 50 energy gives 13 pixels.
        int energyWidth = player.energy * 27 / 100;
        if (energyWidth < 0) {
            energyWidth = 1;
        }
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        if (hudSheet != null) {
            if ("small".startsWith("small")) {
                hudSheet.drawRegion(g, 0, 3, 27, 3, x, y + 1, 20);
                hudSheet.drawRegion(g, 0, 0, energyWidth, 3, x, y + 1, 20);
            } else {
                hudSheet.drawRegion(g, 0, 3, 27, 3, x, y, 20);
                hudSheet.drawRegion(g, 0, 0, energyWidth, 3, x, y, 20);
            }
        }
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        if (player.regen > 0 && player.energy < 100) {
            // The regen strip starts right where the energy fill ends; regen 45 gives 3 pixels.
            int regenWidth = player.regen * 2 / 30;
            g.setColor(0xFF0000);
            if ("small".startsWith("small")) {
                g.fillRect(x + energyWidth, y + 1, regenWidth, 3);
            } else {
                g.fillRect(x + energyWidth, y, regenWidth, 3);
            }
        }
    }

    /**
     * States: 0 idle, 1 rising 20 pixels per call to -45, 2 holding for bounceDuration ms summed
     * from delta, 3 falling back to 0. Rising takes three calls: -20, -40, then -60 clamped to
     * -45.
     */
    private static final void updateBounce(int delta) {
        if (bounceState == 0) {
            return;
        }
        if (bounceState == 1) { // rising
            dynamite.setAnimation(bounceTarget, 0);
            dynamite.animate(delta);
            bounceOffset -= 20L;
            if (bounceOffset <= -45) {
                bounceState = 2;
                bounceOffset = -45;
                bounceTimer = 0;
            }
        } else if (bounceState == 2) { // hold
            bounceTimer += delta;
            dynamite.animate(delta);
            if (bounceTimer >= bounceDuration) {
                bounceState = 3;
            }
        } else if (bounceState == 3) { // falling
            bounceOffset += 20L;
            dynamite.animate(delta);
            if (bounceOffset >= 0) {
                bounceState = 0;
                bounceOffset = 0;
            }
        }
    }

    /**
     * filled scales position.y against cur onto a 73-pixel bar: y 50 with cur 100 gives 36. A cur
     * of 0 throws ArithmeticException, which the catch turns into drawing nothing.
     */
    private static final void drawTimerBar(Graphics g, int x, int y, int cur) {
        try {
            int filled = player.position.y * 73 / cur;
            if (filled <= 0) {
                filled = 1;
            } else if (filled > 73) {
                filled = 72;
            }
            if (hudSheet != null) {
                hudSheet.drawRegion(g, 0, 6, 5, 73, 8, 45, 20);
                hudSheet.drawRegion(g, 5, 6, 5, filled, 8, 45, 20);
            }
            // The marker sits at y = filled + 42, after the 15 subtracted below.
            x = 60 + (filled - 3);
            if (hudSheet != null) {
                hudSheet.drawRegion(g, 10, 6, 6, 6, 14, x - 15, 20);
            }
        } catch (Exception e) {
            return;
        }
    }

    private static final void startBounce(int slot) {
        bounceOffset = 0;
        bounceTarget = slot;
        bounceState = 1;
        bounceTimer = 0;
        bounceDuration = 750L;
        // Slot 9 holds twice as long and starts music 19.
        if (slot == 9) {
            bounceDuration = 1500L;
            SoundManager.playMusic(19);
        }
    }

    public static final void resetPlayer() {
        player.recover();
        player.frozen = false;
    }

    /**
     * Outside mode 5 the text comes from clickCount; in mode 5, bossKind values other than 1, 3
     * and 5 reuse the previous bossText.
     */
    private static final void drawTitle() {
        if (cameraX != 5) {
            loadMapData(GameScreen.width - 10 - 20, 85, getLevelText(clickCount));
            return;
        }
        switch (bossKind) {
            default:
                break;
            case 1:
                bossText = getLevelText(77);
                break;
            case 3:
                bossText = getLevelText(76);
                break;
            case 5:
                bossText = getLevelText(78);
                break;
        }
        loadMapData(panelWidth - 20, 87, bossText);
    }

    /**
     * Fields are nulled after dispose, so a second call does nothing.
     */
    private static final void disposeScreens() {
        if (grenadeSprites != null) {
            grenadeSprites.dispose();
            grenadeSprites = null;
        }
        if (gunSprites != null) {
            gunSprites.dispose();
            gunSprites = null;
        }
    }

    /**
     * Creation failures of the two panels are swallowed, so the fields keep whatever they held
     * before.
     */
    private static final void loadLevel(boolean cutscene) {
        cutsceneActive = false;
        enemyData = new byte[255];
        try {
            cancelPanel = new ItemIcon(1114113);
            glyphMapB = new ItemIcon(1114112);
        } catch (Exception e) {
        }
        if (cutscene) {
            headerBytes = getLevelText(60);
        } else {
            // lastSelected 5 gives "2-", the name text for stage 1, then text 61. Stage 3 adds no
            // name.
            int ch = lastSelected / 4;
            int lvl = lastSelected % 4;
            String label = (ch + 1) + "-";
            if (lvl == 0) {
                label = label + new String(getLevelText(47));
            } else if (lvl == 1) {
                label = label + new String(getLevelText(48));
            } else if (lvl == 2) {
                label = label + new String(getLevelText(49));
            }
            label = label + " " + new String(getLevelText(61));
            headerBytes = label.getBytes();
        }
        loadLevelFile(lastSelected);
        // flags and colDirty are separate copies of the saved row, so changing one changes neither
        // the other nor cellVisited.
        flags = new boolean[cellVisited[lastSelected].length];
        colDirty = new boolean[cellVisited[lastSelected].length];
        for (int i = 0; i < cellVisited[lastSelected].length; i++) {
            flags[i] = cellVisited[lastSelected][i];
            colDirty[i] = cellVisited[lastSelected][i];
        }
    }

    /**
     * blinkCounter runs 1 to 21: shown on 1-17 and on 20, hidden on 18, 19 and 21, where it
     * resets. Text is centered in the area below y = 112, raised 5 pixels.
     */
    private static final void drawPressHint(Graphics g, int x, int w) {
        blinkCounter++;
        if (blinkCounter < 18) {
            BitmapFont.drawString(1, g, getLevelText(71), x + (w >> 1), 112 + (GameScreen.height - 112 >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
        } else if (blinkCounter == 20) {
            BitmapFont.drawString(1, g, getLevelText(71), x + (w >> 1), 112 + (GameScreen.height - 112 >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
        } else if (blinkCounter > 20) {
            blinkCounter = 0;
        }
    }

    /**
     * idx packs file and chapter as idx / 4 and idx % 4; idx 6 reads chapter 2 of "/m.1". The file
     * holds a chapter count, then for each chapter a record count and length-prefixed records.
     * Reading stops after the wanted chapter, so enemyTable ends up holding its records. Returns
     * false when the resource is absent or reading throws, including a zero-length record failing
     * at [0].
     */
    private static final boolean loadLevelFile(int idx) {
        int level = idx / 4;
        int stage = idx % 4;
        try {
            if ("small".equals("small_extended") && idx >= 4) {
                level = 4;
            }
            InputStream is;
            if (currentLevel2 == 18) {
                is = GameMIDlet.instance.getClass().getResourceAsStream("/m." + level);
            } else {
                is = GameMIDlet.instance.getClass().getResourceAsStream("/m." + level);
            }
            if (is == null) {
                return false;
            }
            int chapters = is.read();
            for (int c = 0; c < chapters; c++) {
                int count = is.read();
                enemyTable = new byte[count][];
                for (int k = 0; k < count; k++) {
                    int len = is.read();
                    enemyTable[k] = new byte[len];
                    int v;
                    for (int j = 0; j < len; j++) {
                        v = is.read();
                        enemyTable[k][j] = (byte) v;
                    }
                    // Record tag 2 carries comboCount and hitCount, tag 4 carries coinType; other
                    // tags are only stored.
                    if (enemyTable[k][0] == 2) {
                        v = enemyTable[k][1];
                        comboCount = v;
                        v = enemyTable[k][2];
                        hitCount = v;
                    } else if (enemyTable[k][0] == 4) {
                        int v2 = enemyTable[k][1];
                        coinType = v2;
                    }
                }
                if (c == stage) {
                    break;
                }
            }
            is.close();
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Tallies the three remaining counters into bonusTotal one at a time, with a step that grows
     * by 3 each frame (3, 6, 9, ...). Key 0x10 while tallying adds all that is left at once; after
     * the tally it leaves the screen.
     */
    private static final void updateEndOfLevel(int keys) {
        if (bonusStage < 3) {
            bonusDecay += 3;
            if (bonusStage == 0) {
                nextSpawnTime -= bonusDecay;
                bonusTotal += bonusDecay;
                if (nextSpawnTime < 0) {
                    // take back the part counted past zero
                    bonusTotal += nextSpawnTime;
                    nextSpawnTime = 0;
                    bonusDecay = 0;
                    bonusStage++;
                }
            } else if (bonusStage == 1) {
                nextFireTime -= bonusDecay;
                bonusTotal += bonusDecay;
                if (nextFireTime < 0) {
                    bonusTotal += nextFireTime;
                    nextFireTime = 0;
                    bonusDecay = 0;
                    bonusStage++;
                }
            } else if (bonusStage == 2) {
                bonusTime -= bonusDecay;
                bonusTotal += bonusDecay;
                if (bonusTime < 0) {
                    bonusTotal += bonusTime;
                    bonusTime = 0;
                    bonusDecay = 0;
                    bonusStage++;
                    SoundManager.stopAll();
                }
            }
            if ((keys & 0x10) != 0) {
                bonusTotal += nextSpawnTime;
                bonusTotal += nextFireTime;
                bonusTotal += bonusTime;
                bonusTime = 0;
                nextFireTime = 0;
                nextSpawnTime = 0;
                bonusStage = 3;
                SoundManager.stopAll();
            }
        } else {
            if ((keys & 0x10) != 0) {
                SoundManager.stopAll();
                boolean gameOverFromPause = false;
                // Advancing raises difficulty to at least currentLevel2 + 1, then steps past every
                // dataR entry equal to -1, raising difficulty along the way.
                if (advanceRequested) {
                    gameOverFromPause = true;
                    advanceRequested = false;
                    currentLevel2++;
                    difficulty = Math.max(difficulty, currentLevel2 + 1);
                    // skip levels marked as unavailable
                    if (currentLevel2 >= difficulty - 1 && dataR != null) {
                        while (dataR[currentLevel2] == -1) {
                            currentLevel2++;
                            difficulty = Math.max(difficulty, currentLevel2 + 1);
                        }
                    }
                }
                altLayout = true;
                saveProgress();
                // Level 15 goes to state 2 only when no advance was requested; otherwise play goes
                // on with the current level.
                if (!gameOverFromPause && currentLevel2 == 15) {
                    changeState(2);
                    try {
                        levelSprites = new ItemIcon(1376257);
                    } catch (Exception e) {
                    }
                    SoundManager.playSfx(6, 1);
                    cameraX = 10;
                } else {
                    // lastSelected is set both before and after changeState(1), so it holds
                    // currentLevel2 whichever value changeState leaves behind.
                    lastSelected = currentLevel2;
                    changeState(1);
                    lastSelected = currentLevel2;
                }
            }
        }
        // Clearing keys every frame means one press is never handled on two frames.
        GameScreen.clearAllKeys();
    }

    private static final void panCameraToPlayer(boolean pan, int speed) {
        fixedTarget = false;
        followingPlayer = true;
        cameraOffsetY = GameScreen.halfHeight / 2 - 20;
        setCameraTarget(player.getX() - GameScreen.halfWidth,
                        player.getY() - GameScreen.halfHeight,
                        pan ? 10 : 0);
    }

    private static final void centerCameraOnPlayer(boolean pan) {
        fixedTarget = false;
        followingPlayer = true;
        cameraOffsetY = GameScreen.halfHeight / 2;
        setCameraTarget(player.getX() - GameScreen.halfWidth,
                        player.getY() - GameScreen.halfHeight,
                        pan ? 10 : 0);
    }

    private static final void holdCameraAt(boolean pan, int idx, int offset) {
        followingPlayer = false;
        targetX = player.getX() - GameScreen.halfWidth;
        targetY = player.getY() - GameScreen.halfHeight - offset;
        fixedTarget = true;
        setCameraTarget(targetX, targetY, pan ? 10 : 0);
    }

    private static final void moveCameraTo(int x, int y, boolean pan) {
        followingPlayer = false;
        targetX = x;
        targetY = y;
        fixedTarget = true;
        setCameraTarget(x, y, 10);
    }

    /**
     * frames == 0 jumps at once. Otherwise bounceY and bounceTimer2 hold the step per frame.
     * Integer division drops the remainder, so updateCamera snaps to the target on the last frame:
     * 105 pixels over 10 frames moves 10 per frame, and the snap adds the last 5.
     */
    private static final void setCameraTarget(int tx, int ty, int frames) {
        panFrames = frames;
        if (frames == 0) {
            bossActive = false;
            cameraX2 = tx;
            cameraY2 = ty;
        } else {
            bossActive = true;
            bounceY = (tx - cameraX2) / frames;
            bounceTimer2 = (ty - cameraY2) / frames;
        }
    }

    private static final void updateCamera(int keys) {
        if (!bossActive) {
            if (followingPlayer) {
                // Key 4 raises the offset with speed capped at 4, key 8 lowers it with speed
                // capped at 2.
                if ((keys & 4) != 0) {
                    if (cameraSpeed < 4) {
                        cameraSpeed++;
                    }
                    cameraOffsetY += cameraSpeed;
                    if (cameraOffsetY > GameScreen.halfHeight / 2) {
                        cameraOffsetY = GameScreen.halfHeight / 2;
                    }
                } else if ((keys & 8) != 0) {
                    if (cameraSpeed < 2) {
                        cameraSpeed++;
                    }
                    cameraOffsetY -= cameraSpeed;
                    if (cameraOffsetY < 0) {
                        cameraOffsetY = 0;
                    }
                }
                // The follow position is offset by twice velocityX; cameraOffsetY shifts it down,
                // from 0 up to halfHeight / 2.
                cameraX2 = player.getX() - GameScreen.halfWidth - (player.velocityX << 1);
                cameraY2 = player.getY() - GameScreen.halfHeight + cameraOffsetY;
            } else if (fixedTarget) {
                cameraX2 = targetX;
                cameraY2 = targetY;
            }
        } else {
            panFrames--;
            cameraX2 += bounceY;
            cameraY2 += bounceTimer2;
            if (panFrames <= 0) {
                bossActive = false;
                if (fixedTarget) {
                    cameraX2 = targetX;
                    cameraY2 = targetY;
                } else if (followingPlayer) {
                    cameraX2 = player.getX() - GameScreen.halfWidth;
                    cameraY2 = player.getY() - GameScreen.halfHeight;
                }
            }
        }
        // Edge clamping applies only while active is set.
        if (active) {
            if (cameraX2 < 0) {
                cameraX2 = 0;
            } else if (cameraX2 + GameScreen.width > worldWidth) {
                cameraX2 = worldWidth - GameScreen.width;
            }
            if (cameraY2 < 0) {
                cameraY2 = 0;
            } else if (cameraY2 + GameScreen.height > worldHeight) {
                cameraY2 = worldHeight - GameScreen.height;
            }
        }
    }

    private static final void clearBackground(Graphics g) {
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * paused stays set until advanceProgress fills the bar exactly to barMax; overshoot is
     * clamped.
     */
    public static final void startProgress(int total) {
        barMax = total;
        barValue = 0;
        paused = true;
    }

    private static final void advanceProgress(int step) {
        barValue += step;
        if (barValue >= barMax) {
            barValue = barMax;
        }
        if (barValue == barMax) {
            paused = false;
        }
    }

    /**
     * Repaint is forced only while the bar is not yet full.
     */
    public static final void updateProgress(int step) {
        advanceProgress(step);
        if (barValue < barMax) {
            GameMIDlet.gameScreen.repaintNow();
        }
    }

    /**
     * Returns null while texts is not loaded.
     */
    private static final byte[] getLevelText(int idx) {
        if (texts != null) {
            return texts[idx];
        }
        return null;
    }

    /**
     * The old buffer is dropped and a collection requested before allocating, so two buffers are
     * not held at once. wrapText gets a private copy rather than the entry in texts.
     */
    private static void loadMapData(int x, int y, byte[] msg) {
        musicData = null;
        System.gc();
        musicData = new byte[msg.length];
        System.arraycopy(msg, 0, musicData, 0, msg.length);
        wrapText(x, y, musicData, 1, 1, 0, false);
        powerLevel = 1;
    }

    /**
     * A press starts a 5-tick delay and the page moves only when it runs out; key 8 goes forward,
     * key 4 back. Presses during the delay are ignored.
     */
    private static final void updateSwing(int keys) {
        if (pauseTicks <= 0) {
            if ((keys & 8) != 0) {
                swingLeft = true;
                shieldUp = false;
                pauseTicks = 5;
            } else if ((keys & 4) != 0) {
                swingLeft = false;
                shieldUp = true;
                pauseTicks = 5;
            }
        } else {
            pauseTicks--;
            if (pauseTicks <= 0) {
                pauseTicks = 0;
                if (swingLeft) {
                    cursorIndex2++;
                } else if (shieldUp) {
                    cursorIndex2--;
                }
                swingLeft = false;
                shieldUp = false;
            }
        }
        GameScreen.clearAllKeys();
    }

    /**
     * cursorIndex2 is a page number: page n starts at the nth lineBreaks entry of kind 2 and
     * drawing stops at the next kind-2 entry. A kind-1 entry moves down one line of the current
     * font.
     */
    private static void drawScrollingText(Graphics g, int x, int y, int w, int h) {
        byte[] msg = musicData;
        if (msg == null) {
            return;
        }
        int len = msg.length;
        if (msg == null) {
            return;
        }
        int lineIdx = -1;
        int lineBreakIdx = -1;
        int colorIdx = 0;
        int fontIdx = 0;
        // With more than one page, 8 pixels are kept at the right for the up and down arrows drawn
        // at x + w + 3.
        if (frameIndexB > 1) {
            w -= 8;
        }
        if (cursorIndex2 < 0) {
            cursorIndex2 = 0;
        }
        if (cursorIndex2 > 0) {
            if (lineBreaks != null) {
                int breakCount = 0;
                int lastBreakIdx = -1;
                for (int i = 0; i < lineBreaks.length; i++) {
                    if (lineBreaks[i][1] == 2) {
                        breakCount++;
                        lastBreakIdx = i;
                        if (breakCount == cursorIndex2) {
                            lineIdx = i;
                            lineBreakIdx = i;
                        }
                    }
                }
                // A page past the last one is pulled back to the last page.
                if (breakCount < cursorIndex2) {
                    cursorIndex2 = breakCount;
                    lineIdx = lastBreakIdx;
                    lineBreakIdx = lastBreakIdx;
                }
            } else {
                cursorIndex2 = 0;
            }
        }
        if (lineIdx != -1) {
            colorIdx = findSegment(lineBreaks[lineIdx][0], charTable);
            fontIdx = findSegment(lineBreaks[lineIdx][0], rewardTable);
        }
        int start = 0;
        if (lineBreaks != null && cursorIndex2 > 0) {
            start = lineBreaks[lineIdx][0];
        }
        int xOffset = 0;
        int yOffset = 0;
        boolean needOffset = true;
        for (int i = start; i <= len - 1; i++) {
            if (lineBreaks != null && lineBreakIdx + 1 < lineBreaks.length) {
                if (i == lineBreaks[lineBreakIdx + 1][0]) {
                    lineBreakIdx++;
                    if (lineBreaks[lineBreakIdx][1] == 1) {
                        needOffset = true;
                        yOffset += BitmapFont.lineHeight(rewardTable[fontIdx][1]);
                    } else {
                        break;
                    }
                }
            }
            if (colorIdx + 1 < charTable.length && i == charTable[colorIdx + 1][0]) {
                colorIdx++;
                needOffset = true;
            }
            // After a new line or a new charTable segment, the start x is recomputed: kind 11
            // starts at x, kind 13 shifts by the full measureStyle value, and any other kind
            // shifts by half of it.
            if (needOffset) {
                needOffset = false;
                if (charTable[colorIdx][1] == 11) {
                    xOffset = 0;
                } else if (charTable[colorIdx][1] == 13) {
                    xOffset = measureStyle(i, msg, w, lineBreakIdx, fontIdx, colorIdx);
                } else {
                    xOffset = measureStyle(i, msg, w, lineBreakIdx, fontIdx, colorIdx) / 2;
                }
            }
            if (fontIdx + 1 < rewardTable.length && i == rewardTable[fontIdx + 1][0]) {
                fontIdx++;
            }
            if (!isMarkupChar((char) msg[i]) && !isInSkipList(i)) {
                BitmapFont.drawSubstring(rewardTable[fontIdx][1], g, msg, i, i + 1, x + xOffset, y + yOffset, 0);
                xOffset += BitmapFont.charWidth(msg[i], rewardTable[fontIdx][1]);
            }
        }
        // scrollOffset swings between 0 and 3 to bob the arrows; powerLevel is the direction, and
        // loadMapData sets it to 1 so each new text starts rising. The up arrow shows past the
        // first page and the down arrow before the last one. While a move is pending, the pressed
        // arrow is drawn still.
        if (fallbackUsed && frameIndexB > 0) {
            if (powerLevel == 1) {
                scrollOffset++;
                if (scrollOffset >= 3) {
                    powerLevel = -1;
                }
            } else if (powerLevel == -1) {
                scrollOffset--;
                if (scrollOffset <= 0) {
                    powerLevel = 1;
                }
            }
            if (backdrop != null) {
                if (cursorIndex2 > 0) {
                    if (shieldUp) {
                        backdrop.drawRegion(g, 3, 5, 5, 5, x + w + 3, y + 5, 20);
                    } else {
                        backdrop.drawRegion(g, 3, 0, 5, 5, x + w + 3, y + 5 - scrollOffset, 20);
                    }
                }
                if (cursorIndex2 < frameIndexB - 1) {
                    if (swingLeft) {
                        backdrop.drawRegion(g, 8, 5, 5, 5, x + w + 3, y + h - 10, 20);
                    } else {
                        backdrop.drawRegion(g, 8, 0, 5, 5, x + w + 3, y + h - 10 + scrollOffset, 20);
                    }
                }
            }
        }
    }
}
