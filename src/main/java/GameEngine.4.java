import java.util.Vector;
import app.font.tables.FontSource;

/**
 * All game flow is kept in static fields and driven by screen: 1 delay, 3 countdown, 2 start, 4
 * play, 5 boss fight, 6 level end, 7 pause, 8 game over, 9 name entry, 10 the screen shown before
 * name entry.
 */
public final class GameEngine implements FontSource {
    /**
     * Always true, because the literal begins with "small".
     */
    private static boolean smallScreen = "small_reduced_even_more".startsWith("small");
    private static ImageHolder backgroundImage;
    private static ImageHolder overlayImage;
    public static int currentLevel;
    private static int state;
    public static int savedLives;
    private static int pendingScreen;
    private static boolean soundEnabled;
    private static boolean vibrationEnabled;
    private static boolean levelCompleted;
    private static boolean musicEnabled;
    private static boolean paused;
    /**
     * Collected flags per level. A respawn or retry copies the row for currentLevel back into
     * collected and collectedAnnounced, so those two arrays must be at least as long as that row.
     */
    private static boolean[][] savedCollected;
    private static boolean[] collected;
    private static boolean[] collectedAnnounced;
    private static byte[][] confirmOptions;
    private static MenuList mainMenu;
    private static byte[][] mainMenuItems;
    private static byte[][] optionItems;
    private static boolean menuChanged;
    private static MenuList optionsMenu;
    private static byte[] titleText;
    private static byte[][] levelNames;
    private static boolean helpShown;
    private static ImageHolder[] images;
    private static ImageHolder logoImage;
    private static byte[][] helpPages;
    private static String statusText = null;
    private static MenuList levelMenu;
    private static byte[][] creditLines;
    private static byte menuMode;
    private static MenuList helpMenu;
    private static byte[] messageText;
    private static boolean resourcesLoaded;
    private static boolean initialized;
    private static byte[] scoreText;
    private static int panTimer;
    private static boolean cutscene;
    private static boolean levelWon;
    private static int completedLevel;
    private static byte[] infoText;
    private static boolean progressSaved;
    private static byte[] promptText;
    public static Player player;
    private static MenuList gameOverMenu;
    private static Level level;
    private static ImageHolder splashImage;
    private static int screen;
    private static int screenBeforePause;
    private static int gameOverReason;
    private static int hudOffset;
    private static long sessionTime;
    private static long levelTime;
    private static long score;
    private static long countdownTimer;
    private static int[][][] scorePopups;
    private static int levelEndStep;
    private static int nameEntryStep;
    private static boolean alternateShotSide;
    private static boolean checkpointReached;
    public static boolean dialogActive;
    private static int countdownSteps;
    private static int shotsFired;
    private static int shotCooldown;
    private static int burstTimer;
    private static int enemiesKilled;
    private static int targetKills;
    private static int targetType;
    private static int touchType;
    private static int touchCount;
    private static int checkpointKills;
    private static int checkpointTargetKills;
    private static int checkpointTouches;
    private static int nameCursor;
    private static char[] playerName;
    private static Vector projectiles;
    private static int killFlash;
    private static int killFlashTime;
    private static int announcedItem;
    private static int coinFlash;
    private static int coins;
    private static int checkpointCoins;
    private static long checkpointTime;
    private static int powerUps;
    private static byte[] hintText;
    private static byte[] helpText;
    private static MenuList pauseMenu;
    private static byte[][] pauseItems;
    private static byte[] savedDialogText;
    private static int[] savedDialogLines;
    private static int savedDialogLine;
    private static byte savedDialogMode;
    private static MenuList quitMenu;
    private static byte pauseStep;
    private static long finalScore;
    public static int cameraX;
    public static int cameraY;
    private static int bossStopX;
    private static int groundY;
    private static boolean cameraPanning;
    private static boolean bossFight;
    private static int[] dialogLines;
    private static byte[] dialogText;
    private static int dialogLine;
    private static byte dialogMode;
    private static boolean bossIntroShown;
    /**
     * Computed once, when the class initialises, from GameCanvas.width at that moment. A later
     * change of canvas width does not update it.
     */
    private static final int DIALOG_WIDTH = GameCanvas.width - 10;
    private static Boss boss;
    private static int bossStep;
    private static int bossType;
    private static byte[] bossMessage;
    private static boolean bossLevel;
    private static boolean bossDialog;
    private static boolean gameFinished;
    private static int bossDifficulty;
    /**
     * Each row names three drop columns, 0, 1 or 2, which map to 1/6, 1/2 and 5/6 of the screen
     * width. Every row must hold at least three entries.
     */
    private static final int[][] ROCK_PATTERNS;
    private static int rockPattern;
    private static final int JETPACK_ITEM_SPEED;
    private static final int BONUS_ITEM_SPEED;
    private static final int JETPACK_ITEM_MARGIN;
    private static final int BOMB_JETPACK_SPEED;
    private static final int BOMB_FALL_SPEED;
    private static GameSprite jetpackItem;
    private static GameSprite jetpackFlame;
    private static GameSprite bonusItem;
    private static GameSprite[] bombs;
    private static GameSprite[] bombColliders;
    private static GameSprite[] bombWarnings;
    private static int bossPhaseTimer;
    private static int bossAttackTimer;
    private static int bombWaves;
    private static int bombIndex;
    private static int cameraOffsetY;
    private static int bossTopY;
    private static int bossBottomY;
    private static int bossScore;
    /**
     * Indexed by bossDifficulty, which takes the values 0 to 4, so this table needs five entries.
     */
    private static final int[] PLATFORM_FRAMES;
    /**
     * Percent threshold indexed by bossDifficulty. A roll above it gives a plain platform; any
     * other roll gives a spiked one.
     */
    private static final int[] PLATFORM_CHANCE;
    private static GameSprite standingPlatform;
    private static GameSprite fallingRock;
    private static Vector risingPlatforms;
    private static int platformTimer;
    private static int rockIndex;
    private static int rockPhase;
    private static int standingPlatformIndex;
    private static int stateTimer;
    private static boolean highScoresLoaded;
    private static byte[][] scoreTable;
    private static byte[][] nameTable;
    private static byte[][] bonusScoreTable;
    private static byte[][] bonusNameTable;

    /**
     * One frame of game logic. delta is the elapsed time in milliseconds and keys is the held-key
     * bitmask: 0x10 fire or confirm, 0x80 pause or back, and the low four bits are directions. The
     * screen 7 branch is reached in the same call that opens pause.
     */
    private static final void updateGame(int delta, int keys) {
        // Keys 1 and 2 move nameCursor within 0..3, where 3 is the confirm slot. Keys 4 and 8 step
        // the letter under the cursor within A..Z. Each press is consumed so that one letter
        // changes per press.
        if (screen == 9) {
            // high score name entry: three letters, then a confirm slot
            if (GameCanvas.isKeyPressed(1)) {
                if (--nameCursor < 0) {
                    nameCursor = 0;
                }
                GameCanvas.clearKeys();
                return;
            }
            if (GameCanvas.isKeyPressed(2)) {
                if (++nameCursor > 3) {
                    nameCursor = 3;
                }
                GameCanvas.clearKeys();
                return;
            }
            if (GameCanvas.isKeyPressed(4)) {
                if (nameCursor < 3) {
                    playerName[nameCursor]--;
                    if (playerName[nameCursor] < 'A') {
                        playerName[nameCursor] = 'A';
                    }
                }
                GameCanvas.clearKeys();
                return;
            }
            if (GameCanvas.isKeyPressed(8)) {
                if (nameCursor < 3) {
                    playerName[nameCursor]++;
                    if (playerName[nameCursor] >= 'Z') {
                        playerName[nameCursor] = 'Z';
                    }
                }
                GameCanvas.clearKeys();
                return;
            }
            if (GameCanvas.isKeyPressed(16) && nameCursor == 3) {
                // The table stores one byte per char and copies only the first three. playerName
                // therefore needs at least three entries.
                byte[] name = new byte[playerName.length];
                for (int c = 0; c < name.length; c++) {
                    name[c] = (byte) playerName[c];
                }
                long newScore = finalScore;
                // Level 20 keeps its scores in the separate bonus tables. isHighScore is asked
                // about the same table.
                boolean bonusTable = currentLevel == 20;
                byte[] scoreBytes = longToBytes(newScore);
                byte[][] scores;
                byte[][] names;
                if (bonusTable) {
                    scores = bonusScoreTable;
                    names = bonusNameTable;
                } else {
                    scores = scoreTable;
                    names = nameTable;
                }
                byte[] carriedScore = new byte[8];
                byte[] carriedName = new byte[3];
                int row = 0;
                // find the first entry beaten by the new score and put the new score there
                while (row < scores.length) {
                    // carriedScore and carriedName copy the row before it is overwritten. After
                    // the break they hold the displaced entry, which the shift loop pushes down.
                    System.arraycopy(scores[row], 0, carriedScore, 0, 8);
                    System.arraycopy(names[row], 0, carriedName, 0, 3);
                    // On a tie the new score goes below the stored one. If no row is beaten, the
                    // loop runs off the end and the shift loop below does nothing, leaving the
                    // table unchanged.
                    if (newScore <= bytesToLong(carriedScore, 0, 8)) {
                        row++;
                        continue;
                    }
                    for (int b = 0; b < 8; b++) {
                        scores[row][b] = scoreBytes[b];
                    }
                    for (int b = 0; b < 3; b++) {
                        names[row][b] = name[b];
                    }
                    row++;
                    break;
                }
                // shift the remaining entries down by one
                for (; row < scores.length; row++) {
                    byte[] nextScore = new byte[8];
                    byte[] nextName = new byte[3];
                    System.arraycopy(scores[row], 0, nextScore, 0, 8);
                    System.arraycopy(names[row], 0, nextName, 0, 3);
                    for (int b = 0; b < 8; b++) {
                        scores[row][b] = carriedScore[b];
                    }
                    for (int b = 0; b < 3; b++) {
                        names[row][b] = carriedName[b];
                    }
                    carriedScore = nextScore;
                    carriedName = nextName;
                }
                saveHighScores();
                GameCanvas.clearKeys();
                // A pending screen of 17 becomes 16 once the scores are saved.
                if (pendingScreen == 17) {
                    pendingScreen = 16;
                }
                // A finished game and an ordinary game over both go to the game-over screen with
                // reason 4. Level 15 goes back to menu 4 instead.
                if (gameFinished) {
                    gameOverReason = 4;
                    screen = 8;
                    return;
                }
                if (currentLevel == 15) {
                    showMenu(4, 0);
                    enterMenu(4, false);
                    return;
                }
                gameOverReason = 4;
                screen = 8;
                return;
            }
            return;
        }
        if (screen == 10) {
            if (GameCanvas.isKeyPressed(16)) {
                GameCanvas.clearKeys();
                nameEntryStep = 0;
                screen = 9;
                // The splash image is released when leaving this screen. Its image reference is
                // cleared before the holder, so the bitmap can be collected.
                if (splashImage != null) {
                    splashImage.image = null;
                    splashImage = null;
                    System.gc();
                }
            }
            return;
        }
        // open the pause menu
        if (!cutscene && (keys & 0x80) != 0 && screen != 7 && screen != 8) {
            screenBeforePause = screen;
            GameCanvas.clearKeys();
            keys = 0;
            Sound.stopAll();
            pauseItems = null;
            pauseItems = new byte[][]{text(57), text(6), text(7), text(58)};
            pauseMenu = new MenuList();
            pauseMenu.items = pauseItems;
            pauseMenu.itemAlign = 1;
            pauseMenu.itemPadY = 5;
            pauseMenu.itemPadX = 5;
            pauseMenu.centered = true;
            pauseMenu.layout();
            quitMenu = new MenuList();
            quitMenu.title = text(59);
            quitMenu.titleAlign = 1;
            quitMenu.titlePadX = 5;
            quitMenu.titlePadY = 5;
            // The quit dialog uses the shared confirmOptions. Item 1 of that list confirms
            // quitting.
            quitMenu.items = confirmOptions;
            quitMenu.itemAlign = 1;
            quitMenu.itemPadX = 5;
            quitMenu.itemPadY = 5;
            quitMenu.selected = 0;
            quitMenu.borderX = 5;
            quitMenu.borderY = 5;
            quitMenu.centered = true;
            quitMenu.layout();
            pauseStep = 0;
            screen = 7;
        }
        if (screen == 1) {
            // Waits 500 ms before play. Level 18 skips the countdown: it stores the bonus position
            // and goes straight to play.
            if ((stateTimer += delta) > 500) {
                stateTimer = 500;
                countdownTimer = 0L;
                if ("small".startsWith("small")) {
                    countdownSteps = 1;
                } else {
                    countdownSteps = 4;
                }
                if (currentLevel == 18) {
                    setBonusPosition(player.getX(), player.getY());
                    GameCanvas.clearKeys();
                    screen = 4;
                    sessionTime = 0L;
                    levelTime = 0L;
                    return;
                }
                screen = 3;
                return;
            }
        } else if (screen == 3) {
            // While a dialog is open the countdown is held. Input is read only once the camera has
            // stopped panning, and key 16 closes the dialog.
            if (dialogActive) {
                updateCamera(0);
                level.update(delta, cameraX, cameraY);
                if (!cameraPanning) {
                    if (GameCanvas.isKeyPressed(16)) {
                        dialogActive = false;
                        refreshHud(true, -20);
                    } else {
                        handleDialogInput(keys);
                    }
                    GameCanvas.clearKeys();
                }
                return;
            }
            countdownTimer += (long) delta;
            player.update(delta, 0);
            updateCamera(0);
            level.update(delta, cameraX, cameraY);
            // hudOffset slides in 5 per frame and settles at lineHeight - 5. With a line height of
            // 12 it goes 0, 5, 7 and then stays at 7, because each frame adds 5 and the cap pulls
            // it back.
            if (hudOffset < TextRenderer.lineHeight(0) && (hudOffset += 5) > TextRenderer.lineHeight(0) - 5) {
                hudOffset = TextRenderer.lineHeight(0) - 5;
            }
            // One countdown step per full second. Play is started through screen 2 when the steps
            // run out.
            if (countdownTimer > 1000L) {
                countdownTimer = 0L;
                if (--countdownSteps <= 0) {
                    screen = 2;
                    return;
                }
            }
        } else {
            // Screen 2 lasts a single frame. It starts play with both timers at zero.
            if (screen == 2) {
                player.update(delta, 0);
                updateCamera(0);
                level.update(delta, cameraX, cameraY);
                GameCanvas.clearKeys();
                screen = 4;
                sessionTime = 0L;
                levelTime = 0L;
                return;
            }
            if (screen == 4) {
                // levelTime also counts while a dialog is open.
                levelTime += (long) delta;
                if (dialogActive) {
                    updateCamera(0);
                    level.update(delta, cameraX, cameraY);
                    if (!cameraPanning) {
                        if (GameCanvas.isKeyPressed(16)) {
                            dialogActive = false;
                            refreshHud(true, -20);
                        } else {
                            handleDialogInput(keys);
                        }
                        GameCanvas.clearKeys();
                    }
                    return;
                }
                if (currentLevel != 18) {
                    syncProgress(false, currentLevel);
                    // At most one item notice is shown per frame, and none while the kill flash is
                    // showing. Later items are announced on later frames.
                    for (int item = 0; item < savedCollected[currentLevel].length; item++) {
                        if (collected[item] && !collectedAnnounced[item] && killFlash == 0) {
                            collectedAnnounced[item] = true;
                            announcedItem = item;
                            showNotice(9);
                            break;
                        }
                    }
                }
                // Once three shots are out, fire (0x10) is masked, so the player cannot request a
                // fourth until the burst resets.
                if (shotsFired >= 3) {
                    keys &= ~0x10;
                }
                player.update(delta, keys);
                if (player.shotRequested) {
                    player.shotRequested = false;
                    if (shotsFired < 3) {
                        shotsFired++;
                        shotCooldown = 0;
                        if (shotsFired == 3) {
                            burstTimer = 0;
                        }
                        Projectile shot = new Projectile();
                        short[] gunOffset = player.getGunOffset();
                        int shotX = player.body.x + gunOffset[0];
                        int shotY = player.body.y + gunOffset[1];
                        shot.sprite.x = shotX;
                        shot.sprite.y = shotY;
                        shot.alive = true;
                        // Shots alternate direction: each new shot flips alternateShotSide. A shot
                        // moves 2 px per update to the left or right for 15 updates.
                        shot.facingLeft = alternateShotSide;
                        shot.velocityX = shot.facingLeft ? -2 : 2;
                        shot.hitIndex = -1;
                        shot.lifetime = 15;
                        alternateShotSide = !alternateShotSide;
                        projectiles.addElement(shot);
                    } else {
                        // A request that arrives with the burst already spent only resets the
                        // player's shoot timer.
                        player.shootTimer = 0;
                    }
                } else if (shotsFired >= 3) {
                    if ((shotCooldown += delta) >= 1500) {
                        shotsFired = 0;
                        shotCooldown = 0;
                    }
                } else if (shotsFired > 0 && (shotCooldown += delta) >= 1500) {
                    shotsFired = 0;
                    shotCooldown = 0;
                }
                updateCamera(keys);
                updateShots();
                updateEffects();
                // On level 18, energy is held full and fuel drain is held off on every frame.
                if (currentLevel == 18) {
                    player.energy = 100;
                    player.fuelDrain = 0;
                }
                // Reaching the exit switches to screen 6, but the rest of this frame still runs,
                // collisions included. savedLives carries the current lives into the next level.
                if (level.state == 1 && player.lifeState != 1) {
                    if (currentLevel == 18) {
                        setBonusPosition(player.getX(), player.getY());
                    }
                    panCameraTo(level.exit.x - GameCanvas.viewX, level.exit.y - GameCanvas.viewY, true);
                    savedLives = player.lives;
                    stateTimer = 0;
                    levelEndStep = 0;
                    screen = 6;
                }
                level.update(delta, cameraX, cameraY);
                // push the player back out of solid tiles at the hitbox corners
                GameSprite hitbox = player.hitbox;
                int left = hitbox.x + hitbox.boxX();
                int width = hitbox.boxWidth();
                int top = hitbox.y + hitbox.boxY();
                int height = hitbox.boxHeight();
                // Tile index is row * columns + column, where row and column are the pixel
                // position divided by the tile size. Example: 16-pixel tiles, 40 columns, left 35,
                // top 50 gives row 3, column 2, index 122.
                int topLeft = top / Assets.tileSet.tileHeight * level.columns + left / Assets.tileSet.tileWidth;
                int bottomLeft = (top + height) / Assets.tileSet.tileHeight * level.columns + left / Assets.tileSet.tileWidth;
                int topRight = top / Assets.tileSet.tileHeight * level.columns + (left + width) / Assets.tileSet.tileWidth;
                int bottomRight = (top + height) / Assets.tileSet.tileHeight * level.columns + (left + width) / Assets.tileSet.tileWidth;
                // Both bottom corners lie in the same row, so averaging their indices gives the
                // middle column of that row. Example: 122 and 126 give 124.
                int bottomMiddle = (bottomLeft + bottomRight) / 2;
                boolean pushed = false;
                boolean blockedLeft = false;
                try {
                    // A tile whose first flag is 0 counts as solid here. An index outside the map
                    // throws, the exception is caught, and that corner is treated as open.
                    if (level.tileFlags[level.tileMap[topLeft]][0] == 0) {
                        blockedLeft = true;
                    }
                    if (level.tileFlags[level.tileMap[bottomLeft]][0] == 0) {
                        blockedLeft = true;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {}
                if (blockedLeft) {
                    // The push distance is the gap between the sprite origin and the left edge of
                    // its box, not the depth of the overlap. Left corners are tested first. The
                    // right and middle tests run only while nothing has pushed yet.
                    player.move(Math.abs(hitbox.x - left), 0);
                    pushed = true;
                }
                if (!pushed) {
                    boolean blockedRight = false;
                    try {
                        if (level.tileFlags[level.tileMap[topRight]][0] == 0) {
                            blockedRight = true;
                        }
                        if (level.tileFlags[level.tileMap[bottomRight]][0] == 0) {
                            blockedRight = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {}
                    if (blockedRight) {
                        player.move(-Math.abs(hitbox.x - left), 0);
                        pushed = true;
                    }
                }
                // The middle test is skipped when the middle column is the left column, which
                // happens for narrow boxes.
                if (!pushed && bottomMiddle != bottomLeft) {
                    boolean blockedMiddle = false;
                    try {
                        if (level.tileFlags[level.tileMap[bottomMiddle]][0] == 0) {
                            blockedMiddle = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {}
                    if (blockedMiddle) {
                        player.move(-Math.abs(hitbox.x - left), 0);
                        pushed = true;
                    }
                }
                // Being pushed out of a wall costs 20 unless the player is invulnerable. Pending
                // keys are dropped as well.
                if (pushed) {
                    if (!player.isInvulnerable()) {
                        player.hurt(20);
                        onPlayerHurt();
                    }
                    GameCanvas.clearKeys();
                }
                // player shots against entities
                Vector shotTargets = level.entities;
                for (int s = 0; s < projectiles.size(); s++) {
                    Projectile shot = (Projectile) projectiles.elementAt(s);
                    for (int t = 0; t < shotTargets.size(); t++) {
                        Entity entity = (Entity) shotTargets.elementAt(t);
                        // Entities in state 1 are skipped by every shot and touch test.
                        if (entity.state != 1) {
                            if (shot.sprite.collidesWith(entity.sprite) && entity.shootable) {
                                enemiesKilled++;
                                if (entity.type == targetType) {
                                    targetKills++;
                                }
                                entity.destroy();
                                // A linked entity dies with its partner. linkId selects a slot of
                                // level.entityIds, and every entity whose index matches that slot
                                // is destroyed and counted as a kill.
                                if (entity.linkId != 0) {
                                    for (int m = 0; m < level.entities.size(); m++) {
                                        Entity linked = (Entity) level.entities.elementAt(m);
                                        if (linked.index == level.entityIds[entity.linkId]) {
                                            enemiesKilled++;
                                            if (linked.type == targetType) {
                                                targetKills++;
                                            }
                                            linked.destroy();
                                        }
                                    }
                                }
                                removeShot(s);
                                killFlashTime = 2;
                                killFlash = 1;
                            }
                            // A shot can also destroy an entity's own projectile. This counts as a
                            // kill, and as a target kill when the owner's type is the target type.
                            if (entity.projectile != null && entity.projectile.isVisible() && entity.projectileState != 1
                                    && shot.sprite.collidesWith(entity.projectile)) {
                                enemiesKilled++;
                                if (entity.type == targetType) {
                                    targetKills++;
                                }
                                entity.destroyProjectile();
                                removeShot(s);
                                killFlashTime = 2;
                                killFlash = 1;
                            }
                        }
                    }
                }
                // player touching entities
                Vector touched = level.entities;
                for (int t = 0; t < touched.size(); t++) {
                    Entity entity = (Entity) touched.elementAt(t);
                    if (entity.state != 1) {
                        if (hitbox.collidesWith(entity.sprite)) {
                            // Type 42 is left out here. It is counted further down, only while
                            // armed and only while the player can be hurt.
                            if (entity.type != 42 && entity.type == touchType) {
                                touchCount++;
                            }
                            if (entity.type == 6) {
                                byte kind = entity.itemKind;
                                if (kind == 2) {
                                    powerUps++;
                                    player.powerUp();
                                    // Adds a quarter of the current energy, capped at 100.
                                    // Examples: 60 becomes 75, and 90 becomes 100 instead of 112.
                                    player.energy += player.energy / 4;
                                    if (player.energy > 100) {
                                        player.energy = 100;
                                    }
                                    showNotice(0);
                                    Sound.play(3);
                                } else if (kind == 1) {
                                    player.powerDown();
                                    // Removes a sixth of the current energy, rounded down.
                                    // Examples: 60 becomes 50, and 5 stays 5.
                                    player.energy -= player.energy / 6;
                                    showNotice(1);
                                    Sound.play(4);
                                } else if (kind == 0) {
                                    coinFlash = 10;
                                    // Every 30th coin grants a life. Lives never rise above 9.
                                    if (++coins % 30 == 0) {
                                        player.lives++;
                                        if (player.lives > 9) {
                                            player.lives = 9;
                                        }
                                    }
                                    Sound.play(5);
                                } else if (kind == 3) {
                                    if (player.lives < 9) {
                                        player.lives++;
                                    }
                                    Sound.play(19);
                                }
                                if (entity.value > 10) {
                                    coins += 2;
                                }
                                score += (long) entity.value;
                                int popup = 0;
                                // The popup takes the first slot whose timer [1][2] is 0. If every
                                // slot is busy no popup is shown, but the score still counts.
                                while (popup < scorePopups.length) {
                                    if (scorePopups[popup][1][2] != 0) {
                                        popup++;
                                        continue;
                                    }
                                    // Two ASCII digits, tens then units, so the value must stay
                                    // within 0..99 to print as digits. Example: 25 gives '2' and
                                    // '5'.
                                    scorePopups[popup][0][0] = (byte) (48 + entity.value / 10);
                                    scorePopups[popup][0][1] = (byte) (48 + entity.value % 10);
                                    scorePopups[popup][1][2] = 10;
                                    // Popup positions are screen coordinates, so the camera offset
                                    // is subtracted here.
                                    scorePopups[popup][1][0] = player.getX() - cameraX - 5;
                                    scorePopups[popup][1][1] = player.getBottom() - cameraY - 3;
                                    break;
                                }
                                // A picked item stays in state 1 and plays its pickup animation
                                // until removeTimer runs out.
                                entity.sprite.setAnimation(entity.pickedAnimation, 1);
                                entity.state = 1;
                                entity.removeTimer = 90;
                            } else if (entity.type == 7) {
                                // checkpoint
                                if (hitbox.right() < entity.sprite.left() + 10) {
                                    player.move(5, 0);
                                } else if (hitbox.left() > entity.sprite.right() - 10) {
                                    player.move(-5, 0);
                                }
                                Sound.play(19);
                                checkpointReached = true;
                                checkpointCoins = coins;
                                checkpointTime = levelTime;
                                checkpointKills = enemiesKilled;
                                checkpointTargetKills = targetKills;
                                checkpointTouches = touchCount;
                                entity.state = 1;
                                entity.sprite.setAnimation(1, 1);
                            } else if (entity.type == 8) {
                                // Type 8 cancels boost and shield, knocks the player back in the
                                // entity's direction, and costs 1. It is replaced by a copy in
                                // state 1 that plays animation 1, while the original is frozen on
                                // animation 0, so the trap fires once.
                                if (!player.isInvulnerable()) {
                                    if (player.boostTime > 0) {
                                        player.boostTime = 0;
                                    }
                                    if (player.shieldTime > 0) {
                                        player.shieldTime = 0;
                                    }
                                    Sound.play(7);
                                    player.setFacing(entity.direction);
                                    player.knockedBack = true;
                                    player.hurt(1);
                                    onPlayerHurt();
                                    Entity sprung = new Entity(entity.sprite, entity.type);
                                    sprung.sprite.x = entity.sprite.x;
                                    sprung.sprite.y = entity.sprite.y;
                                    sprung.sprite.setAnimation(1, 1);
                                    sprung.state = 1;
                                    level.addEntity(sprung);
                                    entity.sprite.setAnimation(0, 0);
                                    entity.state = 1;
                                }
                            } else if (entity.type == 19) {
                                if (!Sound.isPlaying()) {
                                    Sound.play(6);
                                }
                                // Direction 0 pushes the player 12 px to the right; any other
                                // direction pushes 12 px to the left.
                                player.move(entity.direction == 0 ? 12 : -12, 0);
                            } else if (entity.type == 66) {
                                // Type 66 hurts only in phase 1.
                                if (entity.phase == 1 && !player.isInvulnerable()) {
                                    player.hurt(20);
                                    onPlayerHurt();
                                }
                            } else {
                                if (entity.type == 42) {
                                    if (entity.armed != 1) {
                                        break;
                                    }
                                    if (!player.isInvulnerable()) {
                                        if (entity.type == touchType) {
                                            touchCount++;
                                        }
                                        if (!Sound.isPlaying()) {
                                            Sound.play(8);
                                        }
                                    }
                                }
                                if (entity.type == 18) {
                                    if (!Sound.isPlaying()) {
                                        Sound.play(22);
                                    }
                                } else if (!Sound.isPlaying()) {
                                    Sound.play(2);
                                }
                                if (!player.isInvulnerable() && entity.damage > 0) {
                                    if (player.shieldTime > 0) {
                                        // An active shield cuts touch damage to a fifth, rounded
                                        // down. Example: 34 becomes 6.
                                        player.hurt(entity.damage / 5);
                                    } else {
                                        player.hurt(entity.damage);
                                    }
                                    onPlayerHurt();
                                }
                                // Only one way of dying applies per touch: diesOnTouch first, then
                                // the player's attack, then an active shield. A type 16 entity
                                // that survives all three bounces the player 10 px away.
                                if (entity.diesOnTouch) {
                                    enemiesKilled++;
                                    if (entity.type == targetType) {
                                        targetKills++;
                                    }
                                    entity.destroy();
                                    if (entity.linkId != 0) {
                                        for (int m = 0; m < level.entities.size(); m++) {
                                            Entity linked = (Entity) level.entities.elementAt(m);
                                            if (linked.index == level.entityIds[entity.linkId]) {
                                                enemiesKilled++;
                                                if (linked.type == targetType) {
                                                    targetKills++;
                                                }
                                                linked.destroy();
                                            }
                                        }
                                    }
                                } else if (player.isAttacking() && entity.killableByAttack) {
                                    enemiesKilled++;
                                    if (entity.type == targetType) {
                                        targetKills++;
                                    }
                                    entity.destroy();
                                    if (entity.linkId != 0) {
                                        for (int m = 0; m < level.entities.size(); m++) {
                                            Entity linked = (Entity) level.entities.elementAt(m);
                                            if (linked.index == level.entityIds[entity.linkId]) {
                                                enemiesKilled++;
                                                if (linked.type == targetType) {
                                                    targetKills++;
                                                }
                                                linked.destroy();
                                            }
                                        }
                                    }
                                } else if (player.shieldTime > 0 && entity.killableByShield) {
                                    enemiesKilled++;
                                    if (entity.type == targetType) {
                                        targetKills++;
                                    }
                                    entity.destroy();
                                    if (entity.linkId != 0) {
                                        for (int m = 0; m < level.entities.size(); m++) {
                                            Entity linked = (Entity) level.entities.elementAt(m);
                                            if (linked.index == level.entityIds[entity.linkId]) {
                                                enemiesKilled++;
                                                if (linked.type == targetType) {
                                                    targetKills++;
                                                }
                                                linked.destroy();
                                            }
                                        }
                                    }
                                } else if (entity.type == 16) {
                                    if (hitbox.x > entity.sprite.x) {
                                        player.move(10, 0);
                                    } else {
                                        player.move(-10, 0);
                                    }
                                }
                            }
                        }
                        if (entity.projectile != null && entity.projectile.isVisible() && entity.projectileState != 1
                                && hitbox.collidesWith(entity.projectile)) {
                            // Touching a type 20 projectile destroys it and counts as a kill.
                            // Other projectiles are left in place.
                            if (entity.type == 20) {
                                enemiesKilled++;
                                entity.destroyProjectile();
                            } else if (entity.type == 66 && entity.type == targetType) {
                                targetKills++;
                            }
                            if (!player.isInvulnerable()) {
                                if (player.shieldTime > 0) {
                                    // An active shield cuts projectile damage to a tenth, rounded
                                    // down. Example: 25 becomes 2.
                                    player.hurt(entity.projectileDamage / 10);
                                } else {
                                    player.hurt(entity.projectileDamage);
                                }
                                onPlayerHurt();
                            }
                        }
                    }
                }
                updateTimers(delta);
                // Respawn waits for the death animation to finish. Lives below 0, not at 0, end
                // the game.
                if (player.lifeState == 1 && player.body.animationDone) {
                    if (player.lives < 0) {
                        Sound.play(21);
                        if (isHighScore(finalScore, currentLevel == 20)) {
                            nameEntryStep = 0;
                            screen = 9;
                            return;
                        }
                        gameOverReason = 4;
                        screen = 8;
                        return;
                    }
                    if (level != null) {
                        level.reset();
                    }
                    // A respawn at the checkpoint restores the counters saved when it was touched.
                    // Otherwise every counter resets and the player starts at the horizontal
                    // middle of the level at y 0.
                    if (checkpointReached) {
                        int[] checkpoint = level.getCheckpoint();
                        player.setPosition(checkpoint[0], checkpoint[1]);
                        player.setVisible(true);
                        player.body.setAnimation(0, 0);
                        enemiesKilled = checkpointKills;
                        targetKills = checkpointTargetKills;
                        touchCount = checkpointTouches;
                        coins = checkpointCoins;
                        sessionTime = 0L;
                        levelTime = checkpointTime;
                    } else {
                        enemiesKilled = 0;
                        targetKills = 0;
                        touchCount = 0;
                        coins = 0;
                        sessionTime = 0L;
                        levelTime = 0L;
                        player.setPosition(level.getWidth() >> 1, 0);
                    }
                    // Collected items roll back to the saved state for this level. Everything
                    // collected is then marked as announced, so the respawn repeats no notices.
                    for (int item = 0; item < savedCollected[currentLevel].length; item++) {
                        collected[item] = savedCollected[currentLevel][item];
                        collectedAnnounced[item] = savedCollected[currentLevel][item];
                    }
                    syncProgress(false, currentLevel);
                    for (int item = 0; item < savedCollected[currentLevel].length; item++) {
                        if (collected[item]) {
                            collectedAnnounced[item] = true;
                        }
                    }
                    player.reset();
                    player.hitbox.setAnimation(0, 0);
                    player.knockedBack = false;
                    player.climbing = false;
                    refreshHud(false, -20);
                    updateCamera(0);
                    player.lifeState = 0;
                    player.setVisible(true);
                    return;
                }
                return;
            }
            if (screen == 5) {
                bossSwitch:
                switch (bossType) {
                    case 2:
                        {
                            int input = keys;
                            // Step 10 is set once the death animation has ended. This break leaves
                            // the outer switch, so nothing else runs this frame.
                            if (bossStep == 10) {
                                if (isHighScore(finalScore, true)) {
                                    nameEntryStep = 0;
                                    screen = 9;
                                    break;
                                }
                                gameOverReason = 5;
                                screen = 8;
                                break;
                            }
                            switch (bossStep) {
                                case 0:
                                    // During the intro the player is updated with no keys, so
                                    // input cannot move it.
                                    player.update(100, 0);
                                    updateCamera(0);
                                    panTimer = 0;
                                    cutscene = true;
                                    panCameraTo(boss.sprite.x - GameCanvas.viewX, boss.sprite.y - GameCanvas.viewY, true);
                                    bossStep = 1;
                                    player.update(100, 0);
                                    updateCamera(0);
                                    break;
                                case 1:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    if (!cameraPanning) {
                                        boss.setAnimation(5);
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                            bossStep = 2;
                                        }
                                    }
                                    break;
                                case 2:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    focusCamera(true, 0, cameraOffsetY);
                                    bossStep = 3;
                                    break;
                                case 3:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    if (!cameraPanning) {
                                        bossStep = 4;
                                    }
                                    break;
                                case 4:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    boss.move(0, 5);
                                    if (boss.getY() > bossBottomY) {
                                        boss.setPosition(boss.getX(), bossBottomY);
                                        cutscene = false;
                                        bossFight = true;
                                        bossMessage = text(79);
                                        showDialog(DIALOG_WIDTH - 20, 87, bossMessage);
                                        bossDialog = true;
                                        bossStep = 5;
                                    }
                                    break;
                                case 5:
                                    // Step 5 waits for fire. break bossSwitch skips everything
                                    // below, so the boss, bombs and items stay frozen while the
                                    // dialog is up.
                                    if ((input & 0x10) != 0) {
                                        bossDialog = false;
                                        bossStep = 6;
                                    }
                                    break bossSwitch;
                                case 6:
                                    {
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                        }
                                        if (player.jetpackOn) {
                                            // While the flame animation still runs and key 4 is
                                            // not held, an empty direction input is replaced by 8,
                                            // so the player keeps moving that way. The jetpack
                                            // ends when the flame finishes or key 4 is pressed.
                                            if (!jetpackFlame.animationDone && (input & 4) == 0) {
                                                if ((input & 0xf) == 0) {
                                                    input = 8;
                                                }
                                            } else {
                                                player.setJetpack(false);
                                                jetpackFlame.setVisible(false);
                                            }
                                            // The boss score counts frames survived: one per
                                            // frame, plus one more per frame on the jetpack.
                                            bossScore++;
                                        }
                                        updateBossPlayer(100, input);
                                        int distance = player.getX() + player.body.getWidth() - boss.getX();
                                        boss.speedX = chaseSpeed(distance);
                                        boss.playerSpeed = player.speedX;
                                        if (player.jetpackOn) {
                                            // The boss follows the player vertically: up 5 while
                                            // the jetpack is on, down 5 otherwise, clamped between
                                            // bossTopY and bossBottomY.
                                            boss.move(boss.speedX, -5);
                                            if (boss.getY() < bossTopY) {
                                                boss.setPosition(boss.getX(), bossTopY);
                                            }
                                        } else {
                                            boss.move(boss.speedX, 5);
                                            if (boss.getY() > bossBottomY) {
                                                boss.setPosition(boss.getX(), bossBottomY);
                                            }
                                            checkBossCollisions();
                                            updateBossShots();
                                            // The attack animation starts only when the boss has
                                            // stopped or is within half its width of the player,
                                            // is below the top of the view, and is past frame 40
                                            // of the 120-frame attack cycle.
                                            if ((boss.speedX == 0 || Math.abs(distance) <= boss.getWidth() / 2)
                                                    && boss.getY() > cameraY && bossAttackTimer > 40) {
                                                boss.setAnimation(5);
                                            }
                                        }
                                        // After 100 frames of chasing, the boss rises to drop
                                        // bombs.
                                        if (++bossPhaseTimer > 100) {
                                            bossPhaseTimer = 0;
                                            bossStep = 7;
                                        }
                                        if (++bossAttackTimer > 120) {
                                            bossAttackTimer = 0;
                                        }
                                        bossScore++;
                                        break;
                                    }
                                case 7:
                                    {
                                        // Difficulty follows the boss score: above 500 gives 1,
                                        // above 1500 gives 2, above 2500 gives 3, above 3500 gives
                                        // 4. Example: 1800 gives 2.
                                        if (bossScore > 3500) {
                                            bossDifficulty = 4;
                                        } else if (bossScore > 2500) {
                                            bossDifficulty = 3;
                                        } else if (bossScore > 1500) {
                                            bossDifficulty = 2;
                                        } else if (bossScore > 500) {
                                            bossDifficulty = 1;
                                        } else {
                                            bossDifficulty = 0;
                                        }
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                        }
                                        if (player.jetpackOn) {
                                            if (!jetpackFlame.animationDone && (input & 4) == 0) {
                                                if ((input & 0xf) == 0) {
                                                    input = 8;
                                                }
                                            } else {
                                                player.setJetpack(false);
                                                jetpackFlame.setVisible(false);
                                            }
                                            bossScore++;
                                        }
                                        updateBossPlayer(100, input);
                                        int distance = player.getX() + player.body.getWidth() - boss.getX();
                                        boss.speedX = chaseSpeed(distance);
                                        boss.playerSpeed = player.speedX;
                                        boss.move(boss.speedX, -5);
                                        // Bomb waves start only once the boss has reached
                                        // bossTopY.
                                        if (boss.getY() < bossTopY) {
                                            boss.setPosition(boss.getX(), bossTopY);
                                            bombWaves = 0;
                                            bombIndex = 0;
                                            launchBombWave();
                                            bossStep = 8;
                                        }
                                        checkBossCollisions();
                                        updateBossShots();
                                        bossScore++;
                                        break;
                                    }
                                case 8:
                                    if (boss.sprite.animationDone) {
                                        boss.setAnimation(0);
                                    }
                                    if (player.jetpackOn) {
                                        if (!jetpackFlame.animationDone && (input & 4) == 0) {
                                            if ((input & 0xf) == 0) {
                                                input = 8;
                                            }
                                        } else {
                                            player.setJetpack(false);
                                            jetpackFlame.setVisible(false);
                                        }
                                        bossScore++;
                                    }
                                    updateBossPlayer(100, input);
                                    // a finished warning turns into a falling bomb
                                    for (int b = 0; b < 3; b++) {
                                        if (bombWarnings[b].isVisible() && bombWarnings[b].animationDone) {
                                            bombWarnings[b].setVisible(false);
                                            bombColliders[b].setVisible(true);
                                            bombs[b].setVisible(true);
                                        }
                                    }
                                    // Difficulties 0 and 3 relaunch a wave each time bomb 0 is
                                    // past the bottom of the view. Difficulties 1 and 2 reveal
                                    // warnings one after another while the next bomb is not
                                    // falling, and finish once bomb 2 is past the bottom.
                                    // Difficulty 4 relaunches on bomb 2 and shows warning 2 while
                                    // warning 0 and bomb 2 are both hidden.
                                    switch (bossDifficulty) {
                                        case 0:
                                            if (bombs[0].y - bombs[0].getHeight() > cameraY + GameCanvas.height) {
                                                launchBombWave();
                                                bombWaves++;
                                            }
                                            break;
                                        case 1:
                                        case 2:
                                            if (!bombWarnings[bombIndex].isVisible() && bombIndex < 2 && !bombs[bombIndex + 1].isVisible()) {
                                                bombIndex++;
                                                bombWarnings[bombIndex].setVisible(true);
                                            }
                                            if (bombs[2].y - bombs[2].getHeight() > cameraY + GameCanvas.height) {
                                                bombWaves = 3;
                                            }
                                            break;
                                        case 3:
                                            if (bombs[0].y - bombs[0].getHeight() > cameraY + GameCanvas.height) {
                                                launchBombWave();
                                                bombWaves++;
                                            }
                                            break;
                                        case 4:
                                            if (!bombWarnings[0].isVisible() && !bombs[2].isVisible()) {
                                                bombWarnings[2].setVisible(true);
                                            }
                                            if (bombs[2].y - bombs[2].getHeight() > cameraY + GameCanvas.height) {
                                                launchBombWave();
                                                bombWaves++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    // After three waves every bomb is hidden and the chase
                                    // resumes.
                                    if (bombWaves >= 3) {
                                        for (int b = 0; b < 3; b++) {
                                            bombWarnings[b].setVisible(false);
                                            bombs[b].setVisible(false);
                                            bombColliders[b].setVisible(false);
                                        }
                                        bossStep = 6;
                                    }
                                    checkBossCollisions();
                                    updateBossShots();
                                    bossScore++;
                                    break;
                                case 9:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    if (player.body.animationDone) {
                                        finalScore = bossScore;
                                        bossStep = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // The score is capped at eight digits.
                            if (bossScore > 99999999) {
                                bossScore = 99999999;
                            }
                            boss.update(100);
                            for (int b = 0; b < 3; b++) {
                                if (bombs[b].isVisible()) {
                                    bombs[b].animate(100);
                                }
                                if (bombColliders[b].isVisible()) {
                                    bombColliders[b].animate(100);
                                }
                                if (bombWarnings[b].isVisible()) {
                                    bombWarnings[b].animate(100);
                                }
                                if (bombs[b].isVisible()) {
                                    if (player.jetpackOn) {
                                        // Bombs use a separate fall speed while the player is on
                                        // the jetpack. Each collider follows its bomb every frame.
                                        bombs[b].y += BOMB_JETPACK_SPEED;
                                    } else {
                                        bombs[b].y += BOMB_FALL_SPEED;
                                    }
                                    bombColliders[b].x = bombs[b].x;
                                    bombColliders[b].y = bombs[b].y;
                                }
                            }
                            if (jetpackItem.isVisible()) {
                                jetpackItem.animate(100);
                                jetpackItem.y -= JETPACK_ITEM_SPEED;
                                // The jetpack item is hidden once it rises JETPACK_ITEM_MARGIN
                                // above the top of the view.
                                if (jetpackItem.y < cameraY - JETPACK_ITEM_MARGIN) {
                                    jetpackItem.setVisible(false);
                                }
                            }
                            if (bonusItem.y > cameraY) {
                                bonusItem.y -= BONUS_ITEM_SPEED;
                                bonusItem.animate(100);
                            }
                            // The bonus disappears at the top of the view or when its pickup
                            // animation ends.
                            if (bonusItem.animationDone || bonusItem.y <= cameraY) {
                                bonusItem.setVisible(false);
                            }
                            if (jetpackFlame.isVisible()) {
                                jetpackFlame.animate(100);
                            }
                            // Pickups and hits count only during the active steps 6 to 8.
                            if (bossStep != 6 && bossStep != 7 && bossStep != 8) {
                                break;
                            }
                            if (jetpackItem.isVisible() && player.hitbox.collidesWith(jetpackItem)) {
                                player.setJetpack(true);
                                jetpackFlame.setVisible(true);
                                jetpackFlame.setAnimation(81, 6);
                            }
                            // Animation 7 marks a bonus already taken, so one pickup pays its 50
                            // only once.
                            if (bonusItem.isVisible() && player.hitbox.collidesWith(bonusItem) && bonusItem.getAnimation() != 7) {
                                if ((bossScore += 50) > 99999999) {
                                    bossScore = 99999999;
                                }
                                bonusItem.setAnimation(7, 1);
                                bonusItem.setVisible(true);
                                if (!Sound.isPlaying()) {
                                    Sound.play(5);
                                }
                            }
                            // A hit needs hitCooldown at 0. It costs 34 and drops the jetpack, and
                            // a hit that kills moves the fight to step 9.
                            if (player.hitCooldown == 0 && boss.weapon.isVisible() && player.hitbox.collidesWith(boss.weapon)) {
                                player.setJetpack(false);
                                jetpackFlame.setVisible(false);
                                player.hurt(34);
                                onPlayerHurt();
                                if (player.lifeState == 1) {
                                    bossStep = 9;
                                }
                            }
                            // After a fatal hit no bomb is tested, and the loop stops at the bomb
                            // that killed.
                            if (bossStep != 9 && player.hitCooldown == 0) {
                                for (int b = 0; b < 3; b++) {
                                    if (bombColliders[b].isVisible() && player.hitbox.collidesWith(bombColliders[b])) {
                                        player.setJetpack(false);
                                        jetpackFlame.setVisible(false);
                                        player.hurt(34);
                                        onPlayerHurt();
                                        if (player.lifeState == 1) {
                                            bossStep = 9;
                                            break;
                                        }
                                    }
                                }
                            }
                            break;
                        }
                    case 5:
                        {
                            int input = keys;
                            // The labelled block lets step 6 skip the boss and platform update,
                            // while the camera below still updates.
                            bossUpdate: {
                                switch (bossStep) {
                                    case 0:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        cutscene = true;
                                        panTimer = 0;
                                        panCameraTo(boss.getX() - GameCanvas.width + 20, boss.getY() - GameCanvas.height + 60, true);
                                        bossStep = 1;
                                        break;
                                    case 1:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            boss.playAnimation(6);
                                            bossStep = 2;
                                        }
                                        break;
                                    case 2:
                                        player.update(100, 0);
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                            focusCamera(true, 0, cameraOffsetY);
                                            bossStep = 3;
                                        }
                                        break;
                                    case 3:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            bossStep = 4;
                                        }
                                        break;
                                    case 4:
                                        player.update(100, 0);
                                        boss.move(-5, 0);
                                        // The boss walks left 5 px per frame until bossStopX, then
                                        // stops there and plays animation 6.
                                        if (boss.getX() <= bossStopX) {
                                            boss.playAnimation(6);
                                            boss.setPosition(bossStopX, boss.getY());
                                            bossStep = 5;
                                        }
                                        break;
                                    case 5:
                                        player.update(100, 0);
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                            cutscene = false;
                                            boss.active = false;
                                            bossFight = true;
                                            bossMessage = text(78);
                                            showDialog(DIALOG_WIDTH - 20, 87, bossMessage);
                                            bossDialog = true;
                                            bossStep = 6;
                                        }
                                        break;
                                    case 6:
                                        if ((input & 0x10) != 0) {
                                            bossDialog = false;
                                            bossStep = 7;
                                        }
                                        break bossUpdate;
                                    case 7:
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                        }
                                        // spawn a new row of rising platforms
                                        if (++platformTimer > 40) {
                                            GameSprite[] newPlatform = new GameSprite[3];
                                            int centerX = (0 + bossStopX) / 2;
                                            newPlatform[0] = new GameSprite(boss.sprite);
                                            newPlatform[1] = new GameSprite(boss.sprite);
                                            newPlatform[2] = new GameSprite(boss.sprite);
                                            newPlatform[2].setAnimation(12, 0);
                                            newPlatform[2].setVisible(true);
                                            int animOffset = 1;
                                            int frame = 1;
                                            // A roll above the chance gives a plain row: even
                                            // animations 6 and 8, frame from PLATFORM_FRAMES,
                                            // spikes hidden. Any other roll gives animations 7 and
                                            // 9 with spikes shown. Example: with a chance of 70, a
                                            // roll of 85 is plain.
                                            if (random(100) > PLATFORM_CHANCE[bossDifficulty]) {
                                                animOffset = 0;
                                                frame = PLATFORM_FRAMES[bossDifficulty];
                                                newPlatform[2].setVisible(false);
                                            }
                                            newPlatform[0].setAnimation(animOffset + 6, frame);
                                            newPlatform[1].setAnimation(animOffset + 8, frame);
                                            newPlatform[0].setPosition(centerX - 50, groundY + newPlatform[0].boxHeight());
                                            newPlatform[1].setPosition(centerX + 50, newPlatform[0].getY());
                                            newPlatform[2].setPosition(newPlatform[0].getX(), newPlatform[0].getY());
                                            risingPlatforms.addElement(newPlatform);
                                            platformTimer = 0;
                                        }
                                        updateBossPlayer(100, input);
                                        break;
                                    case 8:
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                        }
                                        // rockPattern of -1 means no drop is in progress. A new
                                        // pattern is picked at random and its first rock placed.
                                        if (rockPattern == -1) {
                                            rockPattern = random(ROCK_PATTERNS.length);
                                            rockIndex = 0;
                                            rockPhase = 0;
                                            fallingRock.setAnimation(5, 2);
                                            if (ROCK_PATTERNS[rockPattern][rockIndex] == 0) {
                                                // Example for a width of 240: columns 0, 1 and 2
                                                // drop at x 40, 120 and 200.
                                                fallingRock.setPosition(GameCanvas.width / 6, -fallingRock.boxHeight());
                                            } else if (ROCK_PATTERNS[rockPattern][rockIndex] == 1) {
                                                fallingRock.setPosition(GameCanvas.width / 2, -fallingRock.boxHeight());
                                            } else if (ROCK_PATTERNS[rockPattern][rockIndex] == 2) {
                                                fallingRock.setPosition(5 * GameCanvas.width / 6, -fallingRock.boxHeight());
                                            }
                                        }
                                        if (rockPattern != -1) {
                                            if (fallingRock.animationDone) {
                                                int rockX = 0;
                                                int rockY;
                                                // Each rock plays twice: first from just above the
                                                // screen, then at y 0 with the sound. Only then does
                                                // rockIndex move on. After three rocks the pattern
                                                // ends and platforms resume.
                                                if (rockPhase == 0) {
                                                    rockY = 0;
                                                    rockPhase = 1;
                                                    Sound.play(15);
                                                } else {
                                                    rockY = -fallingRock.boxHeight();
                                                    rockIndex++;
                                                    rockPhase = 0;
                                                }
                                                if (rockIndex < 3) {
                                                    if (ROCK_PATTERNS[rockPattern][rockIndex] == 0) {
                                                        rockX = GameCanvas.width / 6;
                                                    } else if (ROCK_PATTERNS[rockPattern][rockIndex] == 1) {
                                                        rockX = GameCanvas.width / 2;
                                                    } else if (ROCK_PATTERNS[rockPattern][rockIndex] == 2) {
                                                        rockX = 5 * GameCanvas.width / 6;
                                                    }
                                                    fallingRock.setAnimation(5, 2);
                                                    fallingRock.setPosition(rockX, rockY);
                                                } else {
                                                    rockPattern = -1;
                                                    rockIndex = -1;
                                                    rockPhase = -1;
                                                    bossStep = 7;
                                                }
                                            }
                                            fallingRock.animate(100);
                                        }
                                        updateBossPlayer(100, input);
                                        break;
                                    case 9:
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                        }
                                        player.update(100, 0);
                                        if (player.body.animationDone) {
                                            // Step 9 respawns the player above the screen. Step 10
                                            // lowers it 5 px per frame until it reaches viewY +
                                            // cameraOffsetY, with the offset reset to 0.
                                            cameraOffsetY = 0;
                                            player.setPosition(GameCanvas.viewX, 0 - player.hitbox.getHeight());
                                            player.lifeState = 0;
                                            player.hitbox.setAnimation(0, 0);
                                            bossStep = 10;
                                        }
                                        break;
                                    case 10:
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                        }
                                        player.update(100, 0);
                                        player.move(0, 5);
                                        if (player.getY() >= GameCanvas.viewY + cameraOffsetY) {
                                            bossStep = 7;
                                        }
                                        break;
                                    case 11:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            boss.die();
                                            bossStep = 12;
                                        }
                                        break;
                                    case 12:
                                        player.update(100, 0);
                                        if (boss.sprite.animationDone) {
                                            boss.setVisible(false);
                                            panCameraTo(player.getX() - GameCanvas.viewX,
                                                    player.getY() - GameCanvas.viewY - player.body.getHeight() / 2, true);
                                            bossStep = 13;
                                        }
                                        break;
                                    case 13:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            player.playVictory();
                                            bossStep = 14;
                                        }
                                        break;
                                    case 14:
                                        player.update(100, 0);
                                        if (player.body.animationDone) {
                                            player.body.setAnimation(0, 0);
                                            bossStep = 15;
                                        }
                                        break;
                                    case 15:
                                        player.update(100, 0);
                                        player.move(0, 5);
                                        // On victory the player falls until its bottom passes
                                        // groundY. Then the level ends and the next one is set up.
                                        if (player.getBottom() > groundY) {
                                            endLevel(5);
                                            completedLevel = currentLevel;
                                            levelCompleted = true;
                                            advanceLevel();
                                        }
                                        break;
                                    case 16:
                                        player.update(100, 0);
                                        if (player.body.animationDone) {
                                            player.setVisible(false);
                                            panTimer = 0;
                                            cutscene = true;
                                            bossFight = false;
                                            panCameraTo(boss.getX() - GameCanvas.width + 20, boss.getY() - GameCanvas.height + 60, true);
                                            bossStep = 17;
                                        }
                                        break;
                                    case 17:
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            boss.playAnimation(6);
                                            bossStep = 18;
                                        }
                                        break;
                                    case 18:
                                        if (boss.sprite.animationDone) {
                                            boss.setAnimation(0);
                                            bossStep = 19;
                                        }
                                        break;
                                    case 19:
                                        boss.move(5, 0);
                                        // The boss leaves once it is 100 px past the right edge of
                                        // the view. With lives below 0 the game ends through name
                                        // entry or game over; otherwise boss stage 4 is loaded.
                                        if (boss.getX() - 100 > cameraX + GameCanvas.width) {
                                            if (player.lives < 0) {
                                                cutscene = false;
                                                gameOverReason = 5;
                                                gameFinished = true;
                                                if (isHighScore(finalScore, currentLevel == 20)) {
                                                    nameEntryStep = 0;
                                                    screen = 9;
                                                    break;
                                                }
                                                gameOverReason = 5;
                                                screen = 8;
                                                break;
                                            }
                                            loadBossStage(4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                if (boss != null) {
                                    boss.update(100);
                                    for (int p = 0; p < risingPlatforms.size(); p++) {
                                        GameSprite[] platform = (GameSprite[]) risingPlatforms.elementAt(p);
                                        platform[0].animate(100);
                                        platform[1].animate(100);
                                        platform[2].animate(100);
                                        // Each time a row's animation ends it rolls again between
                                        // plain and spiked.
                                        if (platform[0].animationDone) {
                                            int animOffset = 1;
                                            int frame = 1;
                                            platform[2].setAnimation(12, 0);
                                            platform[2].setVisible(true);
                                            if (random(100) > PLATFORM_CHANCE[bossDifficulty]) {
                                                animOffset = 0;
                                                frame = PLATFORM_FRAMES[bossDifficulty];
                                                platform[2].setVisible(false);
                                            }
                                            platform[0].setAnimation(animOffset + 6, frame);
                                            platform[1].setAnimation(animOffset + 8, frame);
                                        }
                                        // Rows rise 4 px per frame, with [1] and [2] kept level
                                        // with [0]. A row whose bottom is above -80 is dropped,
                                        // and the player's standing platform is cleared if it
                                        // belonged to that row.
                                        platform[0].setPosition(platform[0].getX(), platform[0].getY() - 4);
                                        platform[1].setPosition(platform[1].getX(), platform[0].getY());
                                        platform[2].setPosition(platform[0].getX(), platform[0].getY());
                                        if (platform[0].getY() + platform[0].boxHeight() < -80) {
                                            if (standingPlatform == platform[0] || standingPlatform == platform[1]) {
                                                standingPlatformIndex = -1;
                                                standingPlatform = null;
                                            }
                                            risingPlatforms.removeElementAt(p);
                                        }
                                    }
                                    for (int p = 0; p < risingPlatforms.size(); p++) {
                                        GameSprite[] platform = (GameSprite[]) risingPlatforms.elementAt(p);
                                        // odd animations carry spikes
                                        int spiked = platform[0].getAnimation() % 2;
                                        updatePlatform(platform[0], 0, spiked);
                                        updatePlatform(platform[1], 1, spiked);
                                        if (spiked == 1 && player.hitbox.collidesWith(platform[2])) {
                                            hurtPlayerInBoss();
                                        }
                                    }
                                    if (rockPattern != -1 && player.hitbox.collidesWith(fallingRock)) {
                                        hurtPlayerInBoss();
                                    }
                                }
                            }
                            updateCamera(0);
                            break;
                        }
                    default:
                        break;
                }
                // The boss dialog reads keys every frame, including frames where a step has
                // already acted on fire.
                if (bossDialog) {
                    handleDialogInput(keys);
                }
                return;
            }
            if (screen == 6) {
                // As in play, key 16 closes the dialog, but here the HUD is not refreshed.
                if (dialogActive) {
                    updateCamera(0);
                    level.update(delta, cameraX, cameraY);
                    if (!cameraPanning) {
                        if (GameCanvas.isKeyPressed(16)) {
                            dialogActive = false;
                        } else {
                            handleDialogInput(keys);
                        }
                        GameCanvas.clearKeys();
                    }
                    return;
                }
                player.update(delta, 0);
                updateCamera(0);
                level.update(delta, cameraX, cameraY);
                updateShots();
                updateEffects();
                updateTimers(delta);
                // Level end runs in four steps: 0 waits for the pan, then shows the exit and plays
                // the jingle; 1 waits for the exit animation, then prepares the level; 2 waits 500
                // ms after the camera settles; 3 ends the level.
                if (levelEndStep == 0) {
                    if (!cameraPanning) {
                        level.exit.setVisible(true);
                        level.exit.setAnimation(0, 1);
                        Sound.stopAll();
                        Sound.play(1);
                        levelEndStep = 1;
                        return;
                    }
                } else if (levelEndStep == 1) {
                    if (level.exit.animationDone) {
                        if (currentLevel == 18) {
                            setBonusPosition(cameraX, cameraY);
                        }
                        prepareLevel(true);
                        levelEndStep = 2;
                        return;
                    }
                } else if (levelEndStep == 2) {
                    if (!cameraPanning) {
                        stateTimer += delta;
                        player.update(delta, 0);
                        if (stateTimer > 500) {
                            stateTimer = 500;
                            levelEndStep = 3;
                            return;
                        }
                    }
                } else if (levelEndStep == 3) {
                    if (currentLevel == 18) {
                        endLevel(1);
                    } else {
                        // progressSaved stays true after a successful save, so later frames do not
                        // save again. Level 18 ends with endLevel(1) and saves no progress.
                        if (!progressSaved) {
                            progressSaved = syncProgress(true, currentLevel);
                        }
                        levelWon = true;
                        endLevel(4);
                    }
                    GameCanvas.clearKeys();
                    return;
                }
            } else {
                if (screen == 7) {
                    // Session and level time keep running while paused.
                    sessionTime += (long) delta;
                    levelTime += (long) delta;
                    if (pauseStep == 0) {
                        boolean chosen;
                        if (chosen = pauseMenu.handleKeys(keys)) {
                            if (pauseMenu.selected == 0) {
                                GameCanvas.clearKeys();
                                closePause();
                                screen = screenBeforePause;
                                resumeMusic();
                            } else if (pauseMenu.selected == 1) {
                                openOptions(false);
                                pauseStep = 1;
                            } else if (pauseMenu.selected == 2) {
                                // Help replaces the current dialog. The old dialog state is saved
                                // here and restored on 0x80.
                                savedDialogText = dialogText;
                                savedDialogLines = dialogLines;
                                savedDialogLine = dialogLine;
                                savedDialogMode = dialogMode;
                                // The box is at most 135 by 155 pixels, less padding and the title
                                // line. Example: a width of 176 gives min(135, 172) - 10 = 125.
                                showDialog(Math.min(135, GameCanvas.width - 4) - 5 - 5,
                                        Math.min(155, GameCanvas.height - 7 - TextRenderer.lineHeight(1)) - 5 - (7 + TextRenderer.lineHeight(1)), text(13));
                                pauseStep = 2;
                            } else if (pauseMenu.selected == 3) {
                                pauseStep = 3;
                            }
                        } else if ((keys & 0x80) != 0) {
                            GameCanvas.clearKeys();
                            closePause();
                            screen = screenBeforePause;
                            resumeMusic();
                        }
                    } else if (pauseStep == 1) {
                        updateOptions(delta, keys);
                        if ((keys & 0x80) != 0) {
                            closeOptions();
                            pauseStep = 0;
                        }
                    } else if (pauseStep == 2) {
                        handleDialogInput(keys);
                        GameCanvas.clearKeys();
                        if ((keys & 0x80) != 0) {
                            dialogText = savedDialogText;
                            dialogLines = savedDialogLines;
                            dialogLine = savedDialogLine;
                            dialogMode = savedDialogMode;
                            pauseStep = 0;
                        }
                    } else if (pauseStep == 3) {
                        boolean chosen = quitMenu.handleKeys(keys);
                        // 0x80 cancels. Item 1 confirms quitting to menu 4, and any other item
                        // returns to the pause menu.
                        if ((keys & 0x80) == 0) {
                            if (chosen) {
                                if (quitMenu.selected == 1) {
                                    closePause();
                                    showMenu(4, 0);
                                } else {
                                    pauseStep = 0;
                                }
                            }
                        } else {
                            pauseStep = 0;
                        }
                    }
                    // Keys are consumed every paused frame, so a press never reaches two steps.
                    GameCanvas.clearKeys();
                    return;
                }
                if (screen == 8) {
                    if (player != null) {
                        player.setVisible(false);
                    }
                    boolean chosen = gameOverMenu.handleKeys(keys);
                    GameCanvas.clearKeys();
                    if (chosen) {
                        // Item 1 retries with fresh lives and zero score. Any other choice returns
                        // to menu 4.
                        if (gameOverMenu.selected == 1) {
                            // retry the current level
                            player.resetLives();
                            savedLives = player.lives;
                            score = 0L;
                            finalScore = 0L;
                            // Level 20, and every level with currentLevel % 4 == 3 (3, 7, 11, 15,
                            // 19), skips the level reset and item rollback in this block.
                            if (currentLevel != 20 && currentLevel % 4 != 3) {
                                if (level != null) {
                                    level.reset();
                                }
                                if (checkpointReached) {
                                    int[] checkpoint = level.getCheckpoint();
                                    player.setPosition(checkpoint[0], checkpoint[1]);
                                    player.setVisible(true);
                                    player.body.setAnimation(0, 0);
                                    enemiesKilled = checkpointKills;
                                    targetKills = checkpointTargetKills;
                                    touchCount = checkpointTouches;
                                    coins = checkpointCoins;
                                    sessionTime = 0L;
                                    levelTime = checkpointTime;
                                } else {
                                    enemiesKilled = 0;
                                    targetKills = 0;
                                    touchCount = 0;
                                    coins = 0;
                                    sessionTime = 0L;
                                    levelTime = 0L;
                                    player.setPosition(level.getWidth() >> 1, 0);
                                }
                                for (int item = 0; item < savedCollected[currentLevel].length; item++) {
                                    collected[item] = savedCollected[currentLevel][item];
                                    collectedAnnounced[item] = savedCollected[currentLevel][item];
                                }
                                syncProgress(false, currentLevel);
                                for (int item = 0; item < savedCollected[currentLevel].length; item++) {
                                    if (collected[item]) {
                                        collectedAnnounced[item] = true;
                                    }
                                }
                            }
                            player.reset();
                            player.hitbox.setAnimation(0, 0);
                            player.knockedBack = false;
                            player.climbing = false;
                            refreshHud(false, -20);
                            updateCamera(0);
                            player.lifeState = 0;
                            player.setVisible(true);
                            // Boss levels reload their boss stage and return early, skipping
                            // prepareLevel and the switch to screen 4.
                            if (bossLevel && boss != null) {
                                loadBossStage(bossType);
                                player.setVisible(true);
                                return;
                            }
                            // Placement from the checkpoint or the start is repeated after the
                            // reset. Then the level is prepared and play resumes on screen 4.
                            if (checkpointReached) {
                                int[] checkpoint = level.getCheckpoint();
                                player.setPosition(checkpoint[0], checkpoint[1]);
                                player.setVisible(true);
                                player.body.setAnimation(0, 0);
                                enemiesKilled = checkpointKills;
                                targetKills = checkpointTargetKills;
                                touchCount = checkpointTouches;
                                coins = checkpointCoins;
                                sessionTime = 0L;
                                levelTime = checkpointTime;
                            } else {
                                enemiesKilled = 0;
                                targetKills = 0;
                                touchCount = 0;
                                coins = 0;
                                sessionTime = 0L;
                                levelTime = 0L;
                                player.setPosition(level.getWidth() >> 1, 0);
                            }
                            player.reset();
                            player.hitbox.setAnimation(0, 0);
                            player.knockedBack = false;
                            player.climbing = false;
                            prepareLevel(false);
                            updateCamera(0);
                            player.lifeState = 0;
                            player.setVisible(true);
                            screen = 4;
                            return;
                        }
                        showMenu(4, 0);
                        enterMenu(4, false);
                    }
                }
            }
        }
    }
}
