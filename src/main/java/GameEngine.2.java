import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;

import app.font.tables.FontSource;

public final class GameEngine implements FontSource {

	private static boolean smallLayout = "small_reduced_even_more".startsWith("small");

	public static ItemIcon bufferSmall;

	private static ItemIcon bufferLarge;

	private static ItemIcon extraIcon;

	private static String[] labelTexts;

	public static int currentLevel2;

	private static int state;

	private static int difficulty;

	private static int cooldown;

	private static boolean initialized;

	private static boolean paused;

	private static boolean altLayout;

	private static boolean hasResult;

	private static boolean gameOver;

	private static byte[][] entries;

	private static byte[][] icons;

	private static MenuList backgroundPanel;

	private static int levelIndex;

	private static byte[][] mapRows;

	private static byte[][] frames;

	private static boolean autoLoaded;

	private static MenuList gameOverPanel;

	private static int menuIndex;

	private static byte[] bytesB;

	private static byte[][] animFrames;

	private static boolean dirty;

	private static ItemIcon[] bufferPool;

	private static int animFrame;

	private static byte fadeLevel;

	private static ItemIcon backBuffer;

	private static MenuList bottomBar;

	private static int offsetY;

	private static int subState;

	private static int command;

	private static byte[][] buttons;

	private static String pendingMessage = null;

	private static MenuList continuePanel;

	private static byte[] menuData;

	private static byte[][] tileData;

	private static byte itemKind;

	private static byte[] deleteBytes;

	private static byte[] outputBuffer;

	private static byte menuMode;

	private static MenuList menuE;

	private static byte[] hudData;

	private static byte[][] lineTable;

	private static int mode;

	private static int borderSize;

	private static boolean cutsceneActive;

	private static boolean dirty2;

	private static int lastSelected;

	private static byte[] dataR;

	private static long elapsedA;

	private static long currentTime;

	private static byte[] clockText;

	private static byte[] dataT;

	private static boolean active;

	private static boolean dirty3;

	private static Random random;

	private static byte[][] dataTableA;

	private static byte[][] dataTableB;

	private static byte[][] bestTimes;

	private static byte[][] bestInitials;

	private static boolean fallbackUsed;

	public static final void update(int delta, int keys)
	{
		if (gameOver) {
			// Clocks keep running until the '*' key (code 42) is pressed
			elapsedA += delta;
			currentTime += delta;
			if (GameScreen.lastKeyCode == 42) {
				GameScreen.lastKeyCode = -1;
				gameOver = false;
				GameScreen.clearAllKeys();
			}
			return;
		}
		if (paused) {
			advanceProgress(10);
			return;
		}
		switch (state) {
			case 0 :
				return;
			case 2 :
				// menuIndex -1 means nothing is chosen yet. The chosen index is applied on the
				// following update: only index 1 enables sound.
				if (menuIndex == -1) {
					boolean bool = gameOverPanel.handleKey(keys);
					GameScreen.clearAllKeys();
					if (bool) {
						menuIndex = gameOverPanel.selectedIndex;
						setMode((byte)1, 0);
					}
				} else {
					SoundManager.setSoundEnabled(menuIndex == 1);
					changeState(3, 0);
				}
				dirty3 = false;
				break;
			case 4 :
				// subStates 4 and 6 last one update and then move to 2 and 0. subState 5 releases
				// the finished command and returns to the bar.
				switch (subState) {
					case 4 :
						dirty3 = false;
						subState = 2;
						break;
					case 0 :
						boolean bool1 = bottomBar.handleKey(keys);
						GameScreen.clearAllKeys();
						if (bool1) {
							selectMenu(bottomBar.selectedIndex, true);
							break;
						}
						break;
					case 5 :
						dirty3 = false;
						cleanupMenu(command);
						command = -1;
						subState = 0;
						break;
					case 2 :
						// Commands 1 and 7 clear fromUser, so a back key cleans them up at once.
						// Other commands defer cleanup to subState 5 on the next update.
						boolean fromUser = true;
						switch (command) {
							case 5 :
								updateSwing(keys);
								GameScreen.clearAllKeys();
								break;
							case 3 :
								handleConfirmInput(delta, keys);
								break;
							case 6 :
								updateSwing(keys);
								GameScreen.clearAllKeys();
								break;
							case 1 :
								fromUser = false;
								handleSelect(delta, keys);
								break;
							case 4 :
								updateSwing(keys);
								GameScreen.clearAllKeys();
								break;
							case 7 :
								fromUser = false;
								boolean bool2 = menuE.handleKey(keys);
								GameScreen.clearAllKeys();
								if (bool2) {
									if (menuE.selectedIndex == 1) {
										GameMIDlet.instance.shutdown();
										break;
									}
									exitMenu(false);
								}
								break;
						}
						// Bit 0x80 leaves any command screen. The bottom bar is rebuilt before
						// exitMenu so the main menu has items again.
						if ((keys & 0x80) != 0) {
							setupMainMenu();
							exitMenu(fromUser);
						}
						GameScreen.clearAllKeys();
						break;
					case 6 :
						dirty3 = false;
						subState = 0;
				}
				break;
			case 3 :
				// Bit 0x40 skips the rest of the splash sequence.
				if ((keys & 0x40) != 0) {
					GameScreen.clearAllKeys();
					changeState(4, 0);
					SoundManager.playSfx(1, 1);
				} else {
					dirty3 = false;
					if (animFrame > 0) {
						// animFrame counts down by delta. When it reaches 0, the next update loads
						// the next frame. For example, 3000 ms at 50 ms per update lasts 60
						// updates.
						if ((animFrame -= delta) <= 0) {
							animFrame = 0;
							setMode((byte)1, 0);
						}
					} else {
						// Each splash frame shows for 3000 ms. Music 25 starts with frame 2, and
						// frame 3 hands over to state 4.
						animFrame = 3000;
						loadFrame(++fadeLevel);
						if (fadeLevel == 2) {
							SoundManager.stopAll();
							SoundManager.playMusic(25);
						} else if (fadeLevel == 3) {
							changeState(4, 0);
							SoundManager.playSfx(1, 1);
						}
						setMode((byte)0, 0);
					}
				}
				break;
			case 1 :
				if (autoLoaded) {
					changeState(2, 0);
				} else {
					if (levelIndex == -1) {
						boolean bool = backgroundPanel.handleKey(keys);
						GameScreen.clearAllKeys();
						if (bool) {
							levelIndex = backgroundPanel.selectedIndex;
							setMode((byte)1, 0);
						}
					} else {
						if ("es".equals("multi"))
							pendingMessage = (pendingMessage = new String(frames[levelIndex])).substring(0, pendingMessage.length() - 4);
						loadEntries(frames[levelIndex]);
						changeState(2, 0);
					}
					dirty3 = false;
				}
				break;
			case 5 :
				if (cutsceneActive) {
					// The border moves 3 per update toward 20 or 0 and is clamped, e.g. 18 becomes
					// 21 and is cut to 20.
					if (borderSize < 20 && (borderSize += 3) > 20)
						borderSize = 20;
				} else if (borderSize > 0 && (borderSize -= 3) < 0) {
					borderSize = 0;
				}
				switch (mode) {
					case 1 :
						handleLevelInput(delta, keys);
						break;
					case 2 :
						updateState(delta, keys);
						break;
					case 4 :
						if ((keys & 0x80) != 0) {
							if (!dirty2) {
								// The selection from before the mode switch is restored
								// afterwards, so it survives switchMode(1).
								int savedSelected = lastSelected;
								switchMode(1);
								lastSelected = savedSelected;
							}
						} else if ((keys & 0x10) != 0) {
							if (dirty2)
								switchMode(5);
							else {
								switchMode(2);
							}
						}
						break;
					case 5 :
						updateEndOfLevel(keys);
						break;
					case 6 :
						break;
				}
				break;
		}
	}

	/**
	 * Dropping random and switching to state 0 releases the current state's resources.
	 */
	public static final void reset()
	{
		initialized = false;
		random = null;
		changeState(0, 0);
	}

	/**
	 * Tears down whatever the old state built, collects garbage, clears keys, then builds the new
	 * state. Passing the current state rebuilds it from scratch.
	 */
	private static final void changeState(int newState, int arg)
	{
		int oldState = state;
		// State reads 0 for the whole transition, so an update arriving mid-switch hits case 0 and
		// does nothing.
		state = 0;
		// Release the resources of the state being left
		switch (oldState) {
			case 1 :
				mapRows = null;
				frames = null;
				if (backgroundPanel != null) {
					backgroundPanel.clear();
					backgroundPanel = null;
				}
				break;
			case 2 :
				bytesB = null;
				animFrames = null;
				if (gameOverPanel != null) {
					gameOverPanel.clear();
					gameOverPanel = null;
				}
				break;
			case 3 :
				if (bufferPool != null) {
					for (int index = 0; index < bufferPool.length; index++) {
						if (bufferPool[index] != null) {
							ItemIcon bufferIcon;
							(bufferIcon = bufferPool[index]).image = null;
							bufferPool[index] = null;
						}
					}
					bufferPool = null;
				}
				ResourceLoader.close();
				break;
			case 4 :
				if (bottomBar != null) {
					bottomBar.clear();
					bottomBar = null;
				}
				if (backBuffer != null) {
					ItemIcon oldBack;
					(oldBack = backBuffer).image = null;
					backBuffer = null;
				}
				break;
			case 5 :
				switchMode(0);
				break;
			default :
				break;
		}
		// Collecting after dropping the old state's references frees memory before the next state
		// loads its images.
		System.gc();
		GameScreen.clearAllKeys();
		switch (newState) {
			case 1 :
				autoLoaded = false;
				if ("es".equals("multi")) {
					levelIndex = -1;
					loadMultiData();
					(backgroundPanel = new MenuList()).items = mapRows;
					backgroundPanel.currentFont = 1;
					backgroundPanel.rightIcon = bufferLarge;
					backgroundPanel.rightIconAlign = 5;
					backgroundPanel.itemHeaderAlign = 5;
					backgroundPanel.itemContentAlign = 5;
					backgroundPanel.updateItemCount();
					setMode((byte)0, 0);
					break;
				}
				// autoLoaded makes the next update in state 1 go straight to state 2.
				autoLoaded = true;
				loadEntries("es.dat".getBytes());
				break;
			case 2 :
				dirty = false;
				menuIndex = -1;
				bytesB = getLevelText(1);
				animFrames = icons;
				(gameOverPanel = new MenuList()).text = bytesB;
				gameOverPanel.icon = bufferLarge;
				gameOverPanel.iconAlign = 5;
				gameOverPanel.fontId = 1;
				gameOverPanel.textAlign = 5;
				gameOverPanel.itemTextAlign = 5;
				gameOverPanel.items = animFrames;
				gameOverPanel.currentFont = 1;
				gameOverPanel.rightIcon = bufferLarge;
				gameOverPanel.rightIconAlign = 5;
				gameOverPanel.itemHeaderAlign = 5;
				gameOverPanel.itemContentAlign = 5;
				gameOverPanel.selectedIndex = 0;
				gameOverPanel.updateItemCount();
				setMode((byte)0, 0);
				break;
			case 3 :
				fadeLevel = 0;
				animFrame = 3000;
				ResourceLoader.openPack(2);
				startProgress(100);
				loadFrame(fadeLevel);
				updateProgress(100);
				SoundManager.playSfx(0, 1);
				setMode((byte)0, 0);
				break;
			case 4 :
				startProgress(100);
				ResourceLoader.openPack(3);
				setupMainMenu();
				updateProgress(10);
				try {
					if ("es".equals("multi"))
						backBuffer = new ItemIcon("title_screen_" + pendingMessage + ".png");
					else
						backBuffer = new ItemIcon("title_screen_es.png");
					updateProgress(40);
					updateProgress(40);
				} catch (Exception ex) {
				}
				updateProgress(10);
				setMode((byte)0, 0);
				ResourceLoader.close();
				subState = 6;
				break;
			case 5 :
				mode = 0;
				switchMode(arg);
		}
		// The new state is published only after its setup has finished.
		state = newState;
	}

	private static final void drawBackground(Graphics graphics)
	{
		if (bufferSmall != null) {
			bufferSmall.draw(graphics, 0, 10, 7, 6, GameScreen.width - 4, GameScreen.height - 4, 40);
		}
	}

	private static final void drawOverlay(Graphics graphics)
	{
		if (bufferSmall != null) {
			bufferSmall.draw(graphics, 13, 10, 6, 3, GameScreen.width - 4, GameScreen.height - 4, 40);
		}
	}

	private static final void triggerCooldown(int duration)
	{
		if (cooldown <= 0) {
			// The stored cooldown is twice the duration, e.g. 150 becomes 300. While it is still
			// positive, further triggers neither reset it nor vibrate.
			cooldown = duration << 1;
			SoundManager.vibrate2(200);
		}
	}

	/**
	 * The format is a count byte, then per entry a length byte with its row bytes and a length
	 * byte with its frame bytes. Lengths are 0 to 255. Any failure is swallowed, which can leave
	 * the arrays partly filled.
	 */
	private static final void loadMultiData()
	{
		try {
			InputStream stream;
			int count;
			mapRows = new byte[count = (stream = GameMIDlet.instance
					.getClass().getResourceAsStream("/multi.dat")).read()][];
			frames = new byte[count][];
			for (int index = 0; index < count; index++) {
				byte[] rowBytes = new byte[stream.read()];
				stream.read(rowBytes);
				mapRows[index] = rowBytes;
				byte[] frameBytes = new byte[stream.read()];
				stream.read(frameBytes);
				frames[index] = frameBytes;
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	private static final void loadEntries(byte[] nameBytes)
	{
		try {
			String path = new String("/"
					+ new String(nameBytes));
			DataInputStream stream;
			int count;
			// The format is an int count, then per entry a short size followed by that many bytes.
			entries = new byte[count = (stream = new DataInputStream(
					GameMIDlet.instance.getClass().getResourceAsStream(path)))
					.readInt()][];
			// The progress total has one step per entry plus one for the label texts loaded after
			// the stream.
			startProgress(count + 1);
			for (int index = 0; index < count; index++) {
				short size = stream.readShort();
				entries[index] = new byte[size];
				stream.read(entries[index]);
				updateProgress(1);
			}
			stream.close();
			(icons = new byte[2][])[0] = getLevelText(17);
			icons[1] = getLevelText(16);
			(labelTexts = new String[2])[0] = new String(getLevelText(89));
			labelTexts[1] = new String(getLevelText(90));
			updateProgress(1);
		} catch (Exception ex) {
		}
	}

	private static final void loadFrame(int index)
	{
		// Only slot 0 is used. The previous image is released before the next loads, so two frames
		// are never held together.
		if (bufferPool == null) {
			bufferPool = new ItemIcon[1];
		} else if (bufferPool[0] != null) {
			ItemIcon oldIcon;
			(oldIcon = bufferPool[0]).image = null;
			bufferPool[0] = null;
		}
		try {
			// The resource id is offset from the frame index, e.g. frame 2 loads id 131074.
			bufferPool[0] = new ItemIcon(ResourceLoader
					.getResourceById(index + 131072));
		} catch (Exception ex) {
		}
	}

	private static final void setupMainMenu()
	{
		if (buttons != null) {
			buttons = null;
		}
		if (bottomBar != null) {
			bottomBar.clear();
			bottomBar = null;
		}
		System.gc();
		int count = 7;
		// Without altLayout there are 7 items and the offset of 1 shifts each text down a slot.
		// For example, text 9 lands at index 0 and text 10 is left out.
		int offset = 1;
		if (altLayout) {
			count = 8;
			offset = 0;
		}
		buttons = new byte[count][];
		if (altLayout) {
			buttons[0 - offset] = getLevelText(10);
		}
		buttons[1 - offset] = getLevelText(9);
		buttons[2 - offset] = getLevelText(22);
		buttons[3 - offset] = getLevelText(6);
		buttons[4 - offset] = getLevelText(12);
		buttons[5 - offset] = getLevelText(7);
		buttons[6 - offset] = getLevelText(8);
		buttons[7 - offset] = getLevelText(11);
		(bottomBar = new MenuList()).items = buttons;
		bottomBar.currentFont = 1;
		bottomBar.itemHeaderAlign = 5;
		bottomBar.itemContentAlign = 5;
		bottomBar.rightIconAlign = 5;
		bottomBar.visibleCount = 1;
		bottomBar.highlighted = true;
		bottomBar.iconMarginLeft = 0;
		bottomBar.iconMarginRight = 0;
		bottomBar.updateItemCount();
	}

	private static final void selectMenu(int selection, boolean fromUser)
	{
		// Without the extra first entry, menu positions are shifted by one
		if (!altLayout && fromUser)
			if (selection >= 0) {
				command = selection + 1;
			} else {
				command = selection;
			}
		else {
			command = selection;
		}
		switch (command) {
			case 0 :
				changeState(5, 1);
				lastSelected = difficulty - 1;
				break;
			case 1 :
				offsetY = GameScreen.height;
				if (altLayout) {
					continuePanel = new MenuList();
					menuData = getLevelText(33);
					tileData = icons;
					continuePanel.text = menuData;
					continuePanel.textAlign = 5;
					continuePanel.itemTextAlign = 5;
					continuePanel.fontId = 1;
					continuePanel.items = tileData;
					continuePanel.currentFont = 1;
					continuePanel.itemHeaderAlign = 5;
					continuePanel.itemContentAlign = 5;
					continuePanel.highlighted = true;
					continuePanel.laidOut = false;
					continuePanel.selectedIndex = 0;
					continuePanel.updateItemCount();
					// itemKind and the preselected item differ by layout: index 0 with text 33, or
					// index 1 with text 34.
					itemKind = 0;
				} else {
					(continuePanel = new MenuList()).text = (menuData = getLevelText(34));
					continuePanel.textAlign = 5;
					continuePanel.itemTextAlign = 5;
					continuePanel.fontId = 1;
					continuePanel.items = (tileData = icons);
					continuePanel.currentFont = 1;
					continuePanel.itemHeaderAlign = 5;
					continuePanel.itemContentAlign = 5;
					continuePanel.selectedIndex = 1;
					continuePanel.highlighted = true;
					continuePanel.laidOut = false;
					continuePanel.updateItemCount();
					itemKind = 1;
				}
				subState = 2;
				break;
			case 2 :
				offsetY = GameScreen.height;
				// Enters state 5 directly rather than through changeState, so the state-4 teardown
				// does not run here.
				state = 5;
				mode = 2;
				currentLevel2 = 20;
				startLevel();
				break;
			case 3 :
				setupConfirm(true);
				offsetY = 0;
				setMode((byte)0, 8866070);
				subState = 4;
				break;
			case 5 :
				fallbackUsed = true;
				loadMapData(GameScreen.width - 10, 98, getLevelText(13));
				offsetY = 0;
				setMode((byte)0, 8866070);
				subState = 4;
				break;
			case 6 :
				fallbackUsed = true;
				loadMapData(GameScreen.width - 10, 98, getLevelText(14));
				offsetY = 0;
				setMode((byte)0, 8866070);
				subState = 4;
				break;
			case 7 :
				offsetY = GameScreen.height;
				hudData = getLevelText(37);
				lineTable = icons;
				(menuE = new MenuList()).text = hudData;
				menuE.fontId = 1;
				menuE.textAlign = 5;
				menuE.itemTextAlign = 5;
				menuE.items = lineTable;
				menuE.currentFont = 1;
				menuE.itemHeaderAlign = 5;
				menuE.itemContentAlign = 5;
				menuE.selectedIndex = 0;
				menuE.highlighted = true;
				menuE.laidOut = false;
				menuE.updateItemCount();
				subState = 2;
				break;
			case 4 :
				if (fromUser) {
					menuMode = 3;
				}
				// Build the score table text: bit 0 selects the first table, bit 1 the second
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					// menuMode is a bit mask, and a user request sets 3, which shows both tables.
					if ((menuMode & 1) != 0) {
						stream.write(getLevelText(35));
						for (int row = 0; row < 5; row++) {
							stream
									.write(dataTableB[row][0] + 0);
							stream
									.write(dataTableB[row][1] + 0);
							stream
									.write(dataTableB[row][2]
											+ 0);
							stream.write(' ');
							stream.write('{');
							// Each row is three initial bytes, a space, '{', the 8-byte value in
							// decimal and '#'. A '}' follows rows 0 to 3, and also row 4 when the
							// second table comes next.
							long value = bytesToLong(
									dataTableA[row], 0, 8);
							stream.write(("" + value).getBytes());
							stream.write('#');
							if (row < 4) {
								stream.write('}');
							} else if ((menuMode & 2) != 0 && (menuMode & 1) != 0) {
								stream.write('}');
							} else {
								stream.write(' ');
							}
						}
					}
					// The '`' separator is written only when both tables are present.
					if ((menuMode & 2) != 0 && (menuMode & 1) != 0) {
						stream.write('`');
					}
					if ((menuMode & 2) != 0) {
						stream.write(getLevelText(36));
						for (int row = 0; row < 5; row++) {
							stream
									.write(bestInitials[row][0]
											+ 0);
							stream
									.write(bestInitials[row][1]
											+ 0);
							stream
									.write(bestInitials[row][2]
											+ 0);
							stream.write(' ');
							stream.write('{');
							long value = bytesToLong(
									bestTimes[row], 0, 8);
							stream.write(("" + value).getBytes());
							stream.write('#');
							if (row < 4) {
								stream.write('}');
							} else {
								stream.write(' ');
							}
						}
					}
					outputBuffer = stream.toByteArray();
					((ByteArrayOutputStream)null).close();
				} catch (Exception ex) {
				}
				fallbackUsed = true;
				loadMapData(GameScreen.width - 10, 98, outputBuffer);
				offsetY = 0;
				setMode((byte)0, 8866070);
				subState = 4;
		}
	}

	/**
	 * Releases what selectMenu built for the given command. Commands without a case have nothing
	 * released here.
	 */
	private static final void cleanupMenu(int which)
	{
		switch (which) {
			case 1 :
				if (continuePanel != null) {
					continuePanel.clear();
					continuePanel = null;
				}
				tileData = null;
				menuData = null;
				break;
			case 4 :
				resetWrapState(true, true);
				break;
			case 3 :
				disposeMenus();
				break;
			case 6 :
				resetWrapState(true, true);
				break;
			case 7 :
				if (menuE != null) {
					menuE.clear();
					menuE = null;
				}
				hudData = null;
				lineTable = null;
		}
	}

	/**
	 * With toSubMenu, cleanup waits for subState 5 on the next update. Otherwise the command's
	 * resources are released immediately and command is reset to -1.
	 */
	private static final void exitMenu(boolean toSubMenu)
	{
		setMode((byte)1, 8866070);
		if (toSubMenu) {
			subState = 5;
		} else {
			int previous = command;
			command = -1;
			subState = 0;
			cleanupMenu(previous);
		}
	}
}
