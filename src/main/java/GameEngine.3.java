import app.GameConfig;
import app.font.tables.FontSource;
import java.io.ByteArrayOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

// Core game engine: menus, level selection and mode changes.
public final class GameEngine implements FontSource {
	private static boolean smallVariant = "small_reduced_even_more".startsWith("small");
	private static ResourceBlock bannerBlock;
	public static int levelIndex;
	private static int progressState;
	private static boolean busy;
	private static boolean altLayout;
	private static boolean ready;
	private static boolean[][] cellVisited;
	private static boolean[] levelFlags;
	private static byte[][] icons;
	private static byte[][] menuStrings;
	private static byte[] dataBuffer;
	private static byte[][] textLines;
	private static boolean started;
	private static ResourceBlock backBuffer;
	private static MenuList continuePanel;
	private static byte[] menuData;
	private static byte[][] tileData;
	private static byte difficulty;
	private static MenuList bulletSprites;
	private static MenuList clipPanel;
	private static byte[][] optionRows;
	private static byte[] deleteBytes;
	private static byte[][] deleteData;
	private static boolean optionsActive;
	private static boolean showExtraOption;
	private static byte playMode;
	private static byte[] auxBytes;
	private static int mode;
	private static boolean bonusCollected;
	private static boolean completedA;
	private static int lastSelected;
	private static byte[] lifeText;
	private static MenuList bossSprites;
	private static byte[] dataR;
	public static PlayerController player;
	public static AnimSprite explosionSprite;
	private static MenuList pauseMenu;
	private static Level currentLevel;
	private static int frameCount;
	private static long startTime;
	private static long endTime;
	private static long score;
	private static int[][][] effectSlots;
	private static int clickCount;
	public static boolean gameOver;
	private static int coinScore;
	private static int hintIndex;
	private static char[] gradeLetters;
	private static Vector customEntities;
	private static AnimSprite hudSprite;
	public static ResourceBlock fontBlock;
	private static byte[] timeText;
	private static byte[] scoreText;
	private static byte[] itemText;
	private static byte[] multiplierText;
	private static byte[] bonusText;
	private static ResourceBlock cancelPanel;
	private static ResourceBlock glyphMapB;
	private static long shownScore;
	private static long coinBonus;
	private static long timeBonus;
	private static long savedScore;
	private static int bonusStep;
	private static int bonusPhase;
	private static boolean keyLatch;
	private static boolean menuLatch;
	private static BackgroundImage backgroundImage;
	private static int currentBoss;
	private static boolean ATTACK_2_ENQUEUED;
	private static AnimSprite bossSpikeA;
	private static AnimSprite bossShieldA;
	private static AnimSprite bossDoor;
	private static AnimSprite[] bossBlades;
	private static AnimSprite[] bossBladeShadows;
	private static AnimSprite[] bossLamps;
	private static AnimSprite bonusSprite;
	private static AnimSprite aimMarker;
	private static AnimSprite bossSpriteC;
	private static Vector bossShots;

	private static final void handleSelect(int keyCode, int keyState) {
		boolean clicked = continuePanel.handleKey(keyState);
		// Keys are cleared after the panel reads them so the same press is not handled again next
		// frame.
		GameScreen.clearAllKeys();
		if (difficulty == 0) {
			if (clicked) {
				if (continuePanel.selectedIndex == 1) {
					/* New Game - wipe progress and ask to confirm */
					savedScore = 0L;
					altLayout = false;
					progressState = 1;
					// Rows may be null and are skipped.
					for (int i = 0; i < cellVisited.length; i++) {
						if (cellVisited[i] != null) {
							for (int j = 0; j < cellVisited[i].length; j++) {
								cellVisited[i][j] = false;
							}
						}
					}
					// The wiped progress is saved before the confirmation panel is shown.
					saveProgress();
					// difficulty tracks the panel stage here: 0 is the first choice, 1 is the
					// confirmation.
					difficulty = 1;
					menuData = getLevelText(34);
					tileData = icons;
					continuePanel.text = menuData;
					continuePanel.fontId = 1;
					continuePanel.textAlign = 5;
					continuePanel.itemTextAlign = 5;
					continuePanel.currentFont = 1;
					continuePanel.items = tileData;
					continuePanel.itemHeaderAlign = 5;
					continuePanel.itemContentAlign = 5;
					continuePanel.selectedIndex = 0;
					continuePanel.highlighted = true;
					continuePanel.laidOut = false;
					continuePanel.updateItemCount();
					return;
				}
				setupMainMenu();
				exitMenu(false);
				return;
			}
		} else if (difficulty == 1 && clicked) {
			// Row 1 starts level 18 through changeState(5, 2); any other row resets savedScore and
			// uses changeState(5, 1).
			if (continuePanel.selectedIndex == 1) {
				levelIndex = 18;
				clickCount = 22;
				changeState(5, 2);
				loadLevelFile(0);
				return;
			}
			savedScore = 0L;
			changeState(5, 1);
		}
	}

	private static final void setupOptions(boolean withExtra) {
		showExtraOption = withExtra;
		byte[] itemTypes = null;
		// row of the extra option; only reachable when that row is shown
		byte extraIndex = (byte) ((showExtraOption ? 2 : -1) - 1);
		try {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(2);
			if (showExtraOption) {
				stream.write(0);
			}
			itemTypes = stream.toByteArray();
			stream.close();
			optionRows = new byte[1 + (showExtraOption ? 1 : 0)][];
			ByteArrayOutputStream soundRow = new ByteArrayOutputStream();
			soundRow.write((byte) SoundManager.mode);
			soundRow.write(getLevelText(91).length);
			soundRow.write(getLevelText(91));
			soundRow.write(getLevelText(92).length);
			soundRow.write(getLevelText(92));
			soundRow.write(getLevelText(93).length);
			soundRow.write(getLevelText(93));
			optionRows[0] = soundRow.toByteArray();
			soundRow.close();
			if (showExtraOption) {
				ByteArrayOutputStream extraRow = new ByteArrayOutputStream();
				extraRow.write(getLevelText(5));
				optionRows[extraIndex] = extraRow.toByteArray();
				extraRow.close();
			}
		} catch (Exception e) {}
		optionsActive = true;
		bulletSprites = new MenuList();
		bulletSprites.items = optionRows;
		bulletSprites.currentFont = 1;
		bulletSprites.itemTypes = itemTypes;
		bulletSprites.itemHeaderAlign = 5;
		bulletSprites.itemContentAlign = 5;
		bulletSprites.updateItemCount();
		deleteBytes = getLevelText(88);
		deleteData = icons;
		clipPanel = new MenuList();
		clipPanel.text = deleteBytes;
		clipPanel.fontId = 1;
		clipPanel.textAlign = 5;
		clipPanel.titleAlign = 5;
		clipPanel.items = deleteData;
		clipPanel.currentFont = 1;
		clipPanel.selectedIndex = 0;
		clipPanel.itemHeaderAlign = 5;
		clipPanel.itemContentAlign = 5;
		clipPanel.highlighted = true;
		clipPanel.updateItemCount();
	}

	private static final void handleOptions(int keyCode, int keyState) {
		// Yields 1 when the extra row is shown and -2 otherwise, so with no extra row no selected
		// index can ever match it.
		byte extraIndex = (byte) ((showExtraOption ? 2 : -1) - 1);
		if (optionsActive) {
			if (bulletSprites.handleKey(keyState)) {
				if (bulletSprites.selectedIndex == 0) {
					// Flips the sound setting between 0 and 1.
					optionRows[0][0] = (byte) (1 - optionRows[0][0]);
				}
				if (bulletSprites.selectedIndex == extraIndex) {
					optionsActive = false;
				}
			} else if ((keyState & 1) != 0) {
				if (bulletSprites.selectedIndex == 0) {
					bulletSprites.setToggle(false);
					optionRows[0][0] = 0;
				}
			} else if ((keyState & 2) != 0) {
				if (bulletSprites.selectedIndex == 0) {
					bulletSprites.setToggle(true);
					optionRows[0][0] = 1;
				}
			} else if ((keyState & 0x80) != 0) {
				SoundManager.setMode(optionRows[0][0]);
				SoundManager.applyMode(optionRows[0][0]);
			}
			GameScreen.clearAllKeys();
			return;
		}
		boolean clicked = clipPanel.handleKey(keyState);
		GameScreen.clearAllKeys();
		if (clicked) {
			if (clipPanel.selectedIndex == 1) {
				/* delete saved progress */
				try {
					// Any failure here, such as the store not existing, is ignored so the reset
					// below still runs.
					RecordStore.deleteRecordStore("wwwfools");
				} catch (Exception e) {}
				loadProgress();
				savedScore = 0L;
				altLayout = false;
				setupMainMenu();
			}
			// Whichever answer is picked, control returns to the options list.
			optionsActive = true;
		}
	}

	private static final void disposeMenus() {
		// Progress is saved before the menus are released.
		saveProgress();
		if (clipPanel != null) {
			clipPanel.clear();
			clipPanel = null;
		}
		// There is no null check here, so setupOptions must have run before this.
		bulletSprites.clear();
		bulletSprites = null;
		deleteBytes = null;
		deleteData = null;
	}

	private static final void switchMode(int newMode) {
		bonusCollected = false;
		int oldMode = mode;
		// mode reads 0 while the old mode is torn down and the new one is built, and only takes
		// newMode at the end.
		mode = 0;
		// The old mode's resources are released and collected before the new mode loads.
		switch (oldMode) {
		case 1:
			if (bossSprites != null) {
				bossSprites.clear();
				bossSprites = null;
			}
			if (backBuffer != null) {
				backBuffer.data = null;
				backBuffer = null;
			}
			ResourceLoader.close();
			break;
		case 2:
			if (player != null) {
				player.dispose();
				player = null;
			}
			if (currentLevel != null) {
				currentLevel.dispose();
				currentLevel = null;
			}
			ATTACK_2_ENQUEUED = false;
			bonusCollected = false;
			if (currentBoss == 5) {
				if (bonusSprite != null) {
					bonusSprite.unload();
					bonusSprite = null;
				}
				if (aimMarker != null) {
					aimMarker.unload();
					aimMarker = null;
				}
				if (bossSpriteC != null) {
					bossSpriteC.unload();
					bossSpriteC = null;
				}
				if (bossShots != null) {
					bossShots.removeAllElements();
					bossShots = null;
				}
				System.gc();
			} else if (currentBoss == 2) {
				if (bossSpikeA != null) {
					bossSpikeA.unload();
					bossSpikeA = null;
				}
				if (bossShieldA != null) {
					bossShieldA.unload();
					bossShieldA = null;
				}
				if (bossDoor != null) {
					bossDoor.unload();
					bossDoor = null;
				}
				if (bossBlades != null) {
					for (int i = 0; i < bossBlades.length; i++) {
						if (bossBlades[i] != null) {
							bossBlades[i].unload();
							bossBlades[i] = null;
						}
					}
				}
				if (bossBladeShadows != null) {
					for (int i = 0; i < bossBladeShadows.length; i++) {
						if (bossBladeShadows[i] != null) {
							bossBladeShadows[i].unload();
							bossBladeShadows[i] = null;
						}
					}
				}
				if (bossLamps != null) {
					for (int i = 0; i < bossLamps.length; i++) {
						if (bossLamps[i] != null) {
							bossLamps[i].unload();
							bossLamps[i] = null;
						}
					}
				}
			}
			System.gc();
			if (backgroundImage != null) {
				backgroundImage.release();
				backgroundImage = null;
			}
			// Player and level were already released above, so these null checks stop a second
			// dispose.
			if (currentLevel != null) {
				currentLevel.dispose();
				currentLevel = null;
			}
			if (player != null) {
				player.dispose();
				player = null;
			}
			System.gc();
			System.gc();
			break;
		case 4:
			if (glyphMapB != null) {
				glyphMapB.data = null;
				glyphMapB = null;
			}
			if (cancelPanel != null) {
				cancelPanel.data = null;
				cancelPanel = null;
			}
			break;
		case 5:
			prepareTransition(true, true);
			break;
		default:
			break;
		}
		System.gc();
		GameScreen.clearAllKeys();
		switch (newMode) {
		case 1: {
			startProgress(100);
			int length = 0;
			// dataR maps a level index to its menu row, with -1 meaning the level is not listed;
			// the count of listed levels sets the number of rows.
			for (int i = 0; i < 16; i++) {
				if (dataR[i] != -1) {
					length++;
				}
			}
			byte[][] levelStrings = new byte[length][];
			// Every row except the last names a level; the last row is filled separately below
			// with the unlock state.
			for (int row = 0; row < length - 1; row++) {
				int level = 0;
				// Finds the level shown on this row; if no entry matches, level stays 0.
				for (int j = row; j < 16; j++) {
					if (dataR[j] == row) {
						level = j;
					}
				}
				// Four stages per section, so level 6 is section 1, stage 2, shown as "-3".
				int section = level / 4;
				int stage = level % 4;
				// These two different literals never compare equal, so only the else branch builds
				// the label.
				if ("small".equals("small_extended")) {
					levelStrings[row] = new StringBuffer().append(new String(getLevelText(38))).append("-")
							.append(row + 1).append(" (").append(countSolved(level)).append("/")
							.append(cellVisited[level].length).append(")").toString().getBytes();
				} else {
					String sectionName;
					switch (section) {
					case 1:
						sectionName = new String(getLevelText(39));
						break;
					case 2:
						sectionName = new String(getLevelText(40));
						break;
					case 3:
						sectionName = new String(getLevelText(41));
						break;
					default:
						sectionName = new String(getLevelText(38));
						break;
					}
					levelStrings[row] = new StringBuffer().append(sectionName).append("-").append(stage + 1)
							.append(" (").append(countSolved(level)).append("/")
							.append(cellVisited[level].length).append(")").toString().getBytes();
				}
				// Rows beyond the last unlocked level's row show the locked text instead of the
				// progress count.
				if (row > dataR[lastUnlockedIndex()]) {
					levelStrings[row] = getLevelText(42);
				}
			}
			int totalCompleted = countAllSolved();
			// The final row opens only once the total solved count reaches thresholds[3]; until
			// then it shows how many are still needed.
			if (totalCompleted >= GameConfig.thresholds[3]) {
				if (length - 1 == dataR[lastUnlockedIndex()]) {
					levelStrings[length - 1] = getLevelText(97);
				} else {
					levelStrings[length - 1] = getLevelText(42);
				}
			} else {
				levelStrings[length - 1] = new StringBuffer().append(new String(getLevelText(95))).append(" ")
						.append(GameConfig.thresholds[3] - totalCompleted).append(" ")
						.append(new String(getLevelText(96))).toString().getBytes();
			}
			bossSprites = new MenuList();
			bossSprites.items = levelStrings;
			bossSprites.currentFont = 1;
			bossSprites.itemHeaderAlign = 0;
			bossSprites.itemContentAlign = 4;
			bossSprites.rightIconAlign = 0;
			// Example: a 320 px screen with a 16 px baseline gives 20 - 4 = 16 visible rows.
			bossSprites.visibleCount = GameScreen.height / BitmapFont.getBaseline(1) - 4;
			bossSprites.highlighted = true;
			bossSprites.iconMarginRight = 10;
			bossSprites.iconMarginLeft = 10;
			// The cursor starts on the row of the last unlocked level.
			bossSprites.selectedIndex = dataR[lastUnlockedIndex()];
			bossSprites.updateItemCount();
			updateProgress(20);
			break;
		}
		case 2:
			initGame();
			break;
		case 4:
			loadLevel(completedA);
			break;
		case 5:
			shownScore = score;
			// Each coin is worth 100, so 7 coins give 700.
			coinBonus = coinScore * 100;
			// 25 points for every second left of two minutes
			if ((timeBonus = (120L - (endTime - startTime) / 1000L) * 25L) < 0L) {
				timeBonus = 0L;
			}
			bonusPhase = 0;
			bonusStep = 0;
			break;
		default:
			break;
		}
		mode = newMode;
	}

	private static final int countSolved(int level) {
		int done = 0;
		for (int i = 0; i < cellVisited[level].length; i++) {
			if (cellVisited[level][i]) {
				done++;
			}
		}
		return done;
	}

	private static final int lastUnlockedIndex() {
		for (int i = 15; i > 0; i--) {
			if (dataR[i] != -1) {
				int previous = i - 1;
				// Steps back over entries of -1 to the nearest earlier level that has a menu row;
				// level i counts as unlocked once that level has at least one solved cell. Returns
				// 0 when no level qualifies.
				for (byte order = dataR[previous]; order == -1; order = dataR[--previous]) {}
				if (countSolved(previous) > 0) {
					return i;
				}
			}
		}
		return 0;
	}

	private static final int countAllSolved() {
		int totalCompleted = 0;
		for (int i = 0; i < 16; i++) {
			totalCompleted += countSolved(i);
		}
		return totalCompleted;
	}

	private static final void handleLevelInput(int keyCode, int keyState) {
		boolean clicked = bossSprites.handleKey(keyState);
		// Key bit 0x80 leaves the list before any selection is handled.
		if ((keyState & 0x80) != 0) {
			changeState(4, 0);
		} else if (clicked) {
			// Maps the selected row back to a level index; when several levels share a row, the
			// last one wins.
			for (int i = 0; i < 16; i++) {
				if (dataR[i] == bossSprites.selectedIndex) {
					levelIndex = i;
				}
			}
			lastSelected = levelIndex;
			boolean locked = true;
			if (levelIndex <= lastUnlockedIndex()) {
				// Every fourth level (index % 4 == 3) is a boss stage and needs thresholds[3]
				// solved cells in total.
				if (levelIndex % 4 == 3) {
					/* Boss */
					if (GameConfig.thresholds[3] <= countAllSolved()) {
						switchMode(2);
						int screenId = -1;
						int section = lastSelected / 4;
						// Each section opens its own boss screen: 0→4, 1→3, 2→1, 3→5.
						if (section == 0) {
							screenId = 4;
						} else if (section == 1) {
							screenId = 3;
						} else if (section == 2) {
							screenId = 1;
						} else if (section == 3) {
							screenId = 5;
						}
						locked = false;
						startScreen(screenId);
					}
				} else {
					locked = false;
					completedA = false;
					switchMode(4);
				}
			}
			// Picking a locked entry starts a cooldown instead of a level.
			if (locked) {
				triggerCooldown(2);
			}
		}
		GameScreen.clearAllKeys();
	}

	private static final void initGame() {
		frameCount = 0;
		playMode = 1;
		// These are ASCII digits, so the HUD starts as "0", "00:00", "00000", "00" and "+00".
		lifeText = new byte[] { 48 };
		itemText = new byte[] { 48 };
		timeText = new byte[] { 48, 48, 58, 48, 48 };
		scoreText = new byte[] { 48, 48, 48, 48, 48 };
		multiplierText = new byte[] { 48, 48 };
		bonusText = new byte[] { 43, 48, 48 };
		startProgress(100);
		ResourceLoader.open(17);
		customEntities = new Vector();
		updateProgress(5);
		effectSlots = new int[10][2][3];
		updateProgress(5);
		try {
			updateProgress(10);
			fontBlock = new ResourceBlock(1114115);
			updateProgress(10);
			ResourceLoader.close();
			ResourceLoader.open(7);
			hudSprite = new AnimSprite("03huds");
			explosionSprite = new AnimSprite("01explosion_dynamite");
			updateProgress(10);
			ResourceLoader.close();
		} catch (Exception e) {}
		currentLevel = new Level();
		currentLevel.init();
		ResourceLoader.open(6);
		// An existing player is kept, so its state carries over into the new game.
		if (player == null) {
			player = new PlayerController();
			player.setup(!altLayout);
		}
		pauseMenu = new MenuList();
		pauseMenu.text = getLevelText(44);
		pauseMenu.fontId = 1;
		pauseMenu.textAlign = 5;
		pauseMenu.itemTextAlign = 5;
		pauseMenu.items = icons;
		pauseMenu.currentFont = 1;
		pauseMenu.itemHeaderAlign = 5;
		pauseMenu.itemContentAlign = 5;
		pauseMenu.selectedIndex = 1;
		pauseMenu.highlighted = true;
		pauseMenu.updateItemCount();
		gameOver = false;
		clickCount = 22;
		hintIndex = 0;
		gradeLetters = new char[3];
		gradeLetters[0] = 'G';
		gradeLetters[1] = 'L';
		gradeLetters[2] = 'U';
		// The caption sits 30 px in from the right edge.
		setCaption(GameScreen.width - 10 - 20, 85, getLevelText(clickCount));
		ResourceLoader.close();
		// Level 20 skips level selection and opens screen 2 in play mode 2.
		if (levelIndex == 20) {
			playMode = 2;
			startScreen(2);
			return;
		}
		if (levelIndex % 4 != 3) {
			selectLevel(levelIndex);
			if (levelIndex != 20 && levelIndex != 18) {
				if ("small".equals("small_extended")) {
					if (levelIndex == 0) {
						clickCount = 17;
						registerClick(player.getX(), player.getY());
						return;
					}
				} else if (levelIndex % 4 == 0) {
					// first stage of a section shows that section's intro text
					clickCount = 18 + levelIndex / 4 - 1;
					registerClick(player.getX(), player.getY());
				}
			}
		}
	}
}
