import app.font.tables.FontSource;
import java.io.ByteArrayOutputStream;
import java.util.Random;
import java.util.Vector;

public final class GameEngine implements FontSource {

	private static ItemIcon bannerStore;
	private static ItemIcon bannerSprite;
	public static int currentLevel2;
	public static int menuCursor;
	private static int difficulty;
	private static boolean altLayout;
	private static boolean gameOver;
	private static boolean[][] cellVisited;
	private static MenuList backgroundPanel;
	private static boolean fullRedraw;
	private static byte[][] tileData;
	private static boolean dirty2;
	private static boolean advanceRequested;
	private static long elapsedA;
	private static long currentTime;
	private static long coinScore;
	private static int clickCount;
	private static boolean hasCheckpoint;
	public static boolean debugMode;
	private static boolean bossActive;

	// record times section
	private static byte[][] dataTableA;
	// record initials section
	private static byte[][] dataTableB;
	private static byte[][] bestTimes;
	private static byte[][] bestInitials;

	private static Random random;

	//////////////////////////////////////////////////////////
	/// TEXT PARSING VARIABLES                             ///
	//////////////////////////////////////////////////////////
	// Style codes: 11 = '}', 12 = '&', 13 = '{'.
	// Font selectors: 20 = '^', 21 = '~', 22 = '|'.
	/**
	 * Holds the breaks of the wrapped text. Column 0 is the character position,
	 * column 1 the break type (1 = line break, 2 = page break).
	 */
	private static int[][] lineBreaks;
	/*
	 * Used to keep track of style changes. The column 0 is used to store the
	 * character position and the column 1 is used to store the new style code.
	 */
	private static int[][] charTable;
	/*
	 * Used to keep track of font changes. The column 0 is used to store the
	 * character position and the column 1 is used to store the new font to
	 * apply.
	 */
	private static int[][] rewardTable;
	/**
	 * Positions of characters that are not drawn (break positions and skipped spaces).
	 */
	private static int[] indexTable;
	private static int cursorIndex2;
	/**
	 * Number of pages found in the wrapped text.
	 */
	private static int frameIndexB;
	/**
	 * When set, a page break makes the text be wrapped again with a narrower width.
	 */
	private static boolean fallbackUsed;

	/**
	 * Record 1 layout: byte 0 difficulty capped at 16, byte 1 menuCursor, bytes 2 to 9 coinScore,
	 * byte 10 music volume, then one byte per cell in row order. loadProgress reads the same
	 * offsets, so both must change together.
	 */
	private static final void saveProgress() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = null;

			//save difficulty
			out.write(Math.min(16, difficulty));

			//save selected menu
			out.write(menuCursor);

			//////////////////////////////////////////////////////////
			/// save total score                                   ///
			//////////////////////////////////////////////////////////
			out.write(longToBytes(coinScore));

			//////////////////////////////////////////////////////////
			/// save SoundManager.musicVolume                      ///
			//////////////////////////////////////////////////////////
			out.write(SoundManager.musicVolume);

			//////////////////////////////////////////////////////////
			/// save table                                         ///
			//////////////////////////////////////////////////////////
			for (int i = 0; i < cellVisited.length; i++) {
				for (int j = 0; j < cellVisited[i].length; j++) {
					out.write(cellVisited[i][j] ? (byte) 1 : (byte) 0);
				}
			}

			buffer = out.toByteArray();
			out.close();

			SaveStorage.open();
			SaveStorage.writeRecord(1, buffer);
			SaveStorage.close();

			System.gc();

		} catch (Exception e) {
		}
	}

	/**
	 * Record 2 layout: five entries of 3 initials plus an 8 byte time, then five more for the best
	 * table, 110 bytes in all. A missing or short record falls back to defaults.
	 */
	private static final void loadTimeTables() {
		try {
			//////////////////////////////////////////////////////////
			/// load records                                       ///
			//////////////////////////////////////////////////////////
			int cursor = 0;
			byte[] buffer = null;

			SaveStorage.open();
			buffer = SaveStorage.readRecord(2);
			SaveStorage.close();

			dataTableA = new byte[5][8];
			dataTableB = new byte[5][3];

			for (int i = 0; i < 5; i++) {
				dataTableB[i][0] = buffer[cursor++];
				dataTableB[i][1] = buffer[cursor++];
				dataTableB[i][2] = buffer[cursor++];

				for (int j = 0; j < 8; j++) {
					dataTableA[i][j] = buffer[cursor++];
				}
			}

			bestTimes = new byte[5][8];
			bestInitials = new byte[5][3];

			for (int i = 0; i < 5; i++) {

				bestInitials[i][0] = buffer[cursor++];
				bestInitials[i][1] = buffer[cursor++];
				bestInitials[i][2] = buffer[cursor++];

				for (int j = 0; j < 8; j++) {
					bestTimes[i][j] = buffer[cursor++];
				}
			}

		} catch (Exception e) {
			/////////////default values/////////////////////////
			dataTableA = new byte[5][8];
			dataTableB = new byte[5][3];

			for (int i = 0; i < 5; i++) {
				dataTableB[i][0] = 'G';
				dataTableB[i][1] = 'L';
				dataTableB[i][2] = 'U';
				// Default times are 1000, 975, 950, 925 and 900.
				dataTableA[i] = longToBytes(1000 - (i * 25));
			}

			bestTimes = new byte[5][8];
			bestInitials = new byte[5][3];

			for (int i = 0; i < 5; i++) {
				bestInitials[i][0] = 'U';
				bestInitials[i][1] = 'L';
				bestInitials[i][2] = 'G';
				// Default best times are 2000, 1950, 1900, 1850 and 1800.
				bestTimes[i] = longToBytes(2000 - (i * 50));
			}
		}
	}

	/**
	 * Every row must be exactly 3 and 8 bytes long, or the offsets read by loadTimeTables shift.
	 */
	private static final void saveTimeTables() {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = null;

			for (int i = 0; i < 5; i++) {

				out.write(dataTableB[i]);
				out.write(dataTableA[i]);

			}

			for (int i = 0; i < 5; i++) {
				out.write(bestInitials[i]);
				out.write(bestTimes[i]);

			}

			buffer = out.toByteArray();
			out.close();

			SaveStorage.open();
			SaveStorage.writeRecord(2, buffer);
			SaveStorage.close();

			System.gc();

		} catch (Exception e) {
		}
	}

	/**
	 * Load game progress from record 1.
	 * @see #saveProgress()
	 */
	private static final void loadProgress() {
		try {
			byte[] buffer = null;

			///////////////////////////////////////////////////////////////
			/// load                                                    ///
			///////////////////////////////////////////////////////////////
			SaveStorage.open();
			buffer = SaveStorage.readRecord(1);
			SaveStorage.close();

			if (buffer == null) {
				resetProgress();
				return;
			}

			///////////////////////////////////////////////////////////////
			/// load  difficulty                                        ///
			///////////////////////////////////////////////////////////////
			difficulty = buffer[0];
			// altLayout is only ever set here, never cleared. resetProgress is what clears it.
			if (difficulty > 1) {
				altLayout = true;
			}

			//////////////////////////////////////////////////////////////////
			/// load  selected menu                                        ///
			//////////////////////////////////////////////////////////////////
			menuCursor = buffer[1];

			///////////////////////////////////////////////////////////////
			/// load total score                                        ///
			///////////////////////////////////////////////////////////////
			coinScore = bytesToLong(buffer, 2, 8);

			///////////////////////////////////////////////////////////////
			/// load SoundManager.musicVolume                           ///
			///////////////////////////////////////////////////////////////
			SoundManager.setMusicVolume(buffer[10]);
			// Only the music volume is stored, so the effects volume is restored from the same
			// byte.
			SoundManager.setSfxVolume(buffer[10]);

			///////////////////////////////////////////////////////////////
			/// load table                                              ///
			///////////////////////////////////////////////////////////////
			int m = 11; // byte to read from
			for (int i = 0; i < cellVisited.length; i++) {
				if (cellVisited[i] == null) {
					continue;
				}
				for (int j = 0; j < cellVisited[i].length; j++) {
					cellVisited[i][j] = buffer[m] == 1 ? true : false;
					m++;
				}
			}

		} catch (Exception e) {
			// A short record throws here and triggers a reset. coinScore and the volumes keep
			// whatever was already read.
			resetProgress();
		}
	}

	private static final void resetProgress() {
		menuCursor = 2;
		currentLevel2 = 0;
		difficulty = 1;

		for (int i = 0; i < cellVisited.length; i++) {
			if (cellVisited[i] == null) {
				continue;
			}
			for (int j = 0; j < cellVisited[i].length; j++) {
				cellVisited[i][j] = false;
			}
		}

		altLayout = false;
	}

	///////////////////////////////////////////////////////////////
	/// aux                                                     ///
	///////////////////////////////////////////////////////////////
	private static final byte[] longToBytes(long value) {
		// Big-endian, so 258 becomes 00 00 00 00 00 00 01 02.
		byte[] buffer = new byte[8];
		for (int i = buffer.length - 1; i >= 0; i--) {
			buffer[i] = (byte) (value & 0xFF);
			value >>= 8;
		}

		return buffer;
	}

	/**
	 * Always reads eight bytes from pos, whatever num is.
	 */
	private static final long bytesToLong(byte[] buffer, int pos, int num) {
		long value = 0;
		for (int i = 0; i < 8; i++) {
			value = value << 8;
			value += (buffer[pos + i] & 0xFF);
		}
		return value;
	}

	/**
	 * Returns a random integer value.
	 * @param num the max value. Note that if a negative number is provided, an unexpected value will be returned.
	 * @return the random integer value
	 */
	public static int randomBelow(int num) {
		// The remainder lies in (-num, num), so the result is 0 to num - 1. When num is 0, %
		// throws ArithmeticException.
		return (Math.abs(random.nextInt() % num));
	}

	//////////////////////////////////////////////////////////////////////////
	/// mouse                                                              ///
	//////////////////////////////////////////////////////////////////////////

	public static void registerClick(int x, int y) {
		// Coordinates are made relative to GameScreen.halfWidth and halfHeight.
		int cx = (x - GameScreen.halfWidth);
		int cy = (y - GameScreen.halfHeight);

		moveCameraTo(cx, cy, true);

		debugMode = true;
		clickCount++;
		loadMapData(GameScreen.width - 10 - 20, 85, longToBytes(clickCount));
	}

	/**
	 * Marks the game as over.
	 * @param score not used
	 */
	public static void markFinished(int score) {
		elapsedA = elapsedA;
		currentTime = currentTime;

		gameOver = true;
	}

	/**
	 * Returns the last entry whose position is <= position, assuming the entries ascend. For
	 * example, positions {0,5,12} with position 7 give 1. Index 0 is the fallback even if its
	 * position is larger.
	 */
	private static int findSegment(int position, int[][] table) {
		for (int i = table.length - 1; i > 0; i--) {
			if (table[i][0] <= position) {
				return i;
			}
		}
		return 0;
	}

	private static boolean isMarkupChar(char chara) {
		return chara == '#' || chara == '`' || chara == '}' || chara == '&' || chara == '{' || chara == '^'
				|| chara == '~' || chara == '|';
	}

	private static boolean isInSkipList(int index) {
		if (indexTable != null) {
			for (int i = 0; i < indexTable.length; i++) {
				if (indexTable[i] == index) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Subtracts the widths of characters from start until the end of the text, the next line break
	 * or the next style change, whichever comes first. At least one character is always measured.
	 * A negative result means the word overflows. charTable and rewardTable must have been built
	 * by wrapText.
	 */
	private static int measureWord(int start, byte[] text, int remainingWidth,
			int startLine, int startBase, int startIndex) {

		int width = remainingWidth;

		int i = start;
		boolean keep = true;
		// subtract the width of the current word from the remaining space on the line
		do {
			// markup characters and skipped positions take no space
			if (isMarkupChar((char) text[i]) || isInSkipList(i)) {
			} else {
				width -= BitmapFont.charWidth(text[i], rewardTable[startBase][1]);
			}

			i++;

			//if end of text is reached
			if (i == text.length) {
				keep = false;
			} else if (lineBreaks != null && startLine + 1 < lineBreaks.length && i == lineBreaks[startLine + 1][0]) {
				//here we check if a line break is coming
				keep = false;
			} else if (startIndex + 1 < charTable.length && i == charTable[startIndex + 1][0]) {
				//here we check if a style change is coming. If so, the word is considered as finished
				keep = false;
			}

		} while (keep == true);

		return width;
	}

	/*
	 * Splits the text into lines and pages that fit within remainingWidth and lineHeight,
	 * and collects the style and font changes found in the text.
	 * '#' forces a line break, '`' forces a page break.
	 */
	private static void wrapText(int remainingWidth, int lineHeight, byte[] text, int boundX, int boundY, int startLine, boolean breaked) {
		// The previous tables are cleared first, so a null text leaves every table null and
		// frameIndexB at 0.
		resetWrapState(false, false);

		if (text == null) {
			return;
		}

		// Counts one page plus one for each kept page break. The style table always starts with
		// style 11 at position 0, so findSegment has a default entry.
		frameIndexB = 1;

		// break positions with their types (1 = line break, 2 = page break)
		Vector typeVector = new Vector();
		// style changes: position, style code
		Vector settings_fonts = new Vector();
		// font changes: position, font
		Vector settings_dimensions = new Vector();
		// positions of characters that are not drawn
		Vector positionVector = new Vector();
		Vector lineVector = new Vector();

		//position, value
		settings_fonts.addElement(new int[] { 0, 11 });

		int i;
		int usedHeight = 0;
		int lineStep = -1;
		int margin = 0;
		int lastProcessPos = -1;
		int lastSpaceWidth = 0;
		int tempPosition = 0;
		int primaryResult = -1;
		boolean simpleBreak = false;
		boolean forceSegment = false;
		boolean needsFallback = false;

		/////////parsing///////////////
		for (i = 0; i < text.length; i++) {

			if (text[i] == '}') {
				settings_fonts.addElement(new int[] { i, 11 });
				lastProcessPos = i;
				tempPosition = 0;

			} else if (text[i] == '&') {
				settings_fonts.addElement(new int[] { i, 12 });
				lastProcessPos = i;
				tempPosition = 0;

			} else if (text[i] == '{') {
				settings_fonts.addElement(new int[] { i, 13 });
				lastProcessPos = i;
				tempPosition = 0;

			} else if (text[i] == '^') {
				settings_dimensions.addElement(new int[] { i, boundX });
				lineStep = measureStyle(20, boundX, boundY, startLine);

			} else if (text[i] == '~') {
				settings_dimensions.addElement(new int[] { i, boundY });
				lineStep = measureStyle(21, boundX, boundY, startLine);

			} else if (text[i] == '|') {
				settings_dimensions.addElement(new int[] { i, startLine });
				lineStep = measureStyle(22, boundX, boundY, startLine);

			} else if (text[i] == '#') {
				lastProcessPos = i;
				lastSpaceWidth = 0;
				forceSegment = true;

			} else if (text[i] == '`') {
				lastProcessPos = i;
				lastSpaceWidth = 0;
				simpleBreak = true;

			} else if (text[i] == ' ') {
				lastProcessPos = i;
				tempPosition = 0;

				if (settings_dimensions.isEmpty()) {
					settings_dimensions.addElement(new int[] { 0, boundX });
				}

				// A space that does not fit at the end of a line is hidden instead of being
				// wrapped, and it is not counted in lastSpaceWidth.
				primaryResult = measureStyleByte(text[i],
						((int[]) settings_dimensions.lastElement())[1], boundX, boundY, startLine);

				//a space that doesn't fit on the line is not drawn
				if (margin + primaryResult >= remainingWidth) {
					positionVector.addElement(new Integer(i));
					primaryResult = -1;
				} else {
					lastSpaceWidth = primaryResult;
				}

			} else {

				//no font was set yet, so use the default one
				if (settings_dimensions.isEmpty()) {
					settings_dimensions.addElement(new int[] { 0, boundX });
				}

				primaryResult = measureStyleByte(text[i],
						((int[]) settings_dimensions.lastElement())[1], boundX, boundY, startLine);

			}

			//if it is a real character
			if (primaryResult > 0) {

				// The test is >=, so a character that would exactly fill the line still breaks.
				// For example, with width 100, margin 95 and a 5 wide character, the line breaks.
				if (margin + primaryResult >= remainingWidth) {
					//the character doesn't fit: break the line at the last break candidate
					if (lastProcessPos != -1) {
						// If no break candidate has been seen yet, a word longer than the line is
						// not split. Its overflowing characters are simply not added to margin.
						forceSegment = true;
					}
				} else {
					margin += primaryResult;
					tempPosition += primaryResult;
				}
				//set back after read
				primaryResult = -1;
			}

			if (forceSegment == true) {

				boolean canSkip = false;

				// This walks back from the break, hiding the spaces before it. It stops at the
				// last visible character, or at a preceding page break, in which case the line
				// break is dropped so the page does not open blank.
				if (i > 0 && !typeVector.isEmpty()) {

					for (int k = lastProcessPos; k > 0; k--) {
						//a line break right after a page break would give a blank line
						if (k == ((int[]) typeVector.lastElement())[0]
								&& ((int[]) typeVector.lastElement())[1] == 2) {
							canSkip = true;
							break;
						}

						if ((char) text[k] == ' ') {

							boolean dup = false;

							if (!positionVector.isEmpty()) {
								for (int j = 0; j < positionVector.size(); j++) {
									if (i == ((Integer) positionVector.elementAt(j)).intValue()) {
										dup = true;
									}
								}
							}

							if (dup == false) {
								positionVector.addElement(new Integer(k));
							}
						}

						if (!isMarkupChar((char) text[k]) && !positionVector.isEmpty()) {

							boolean jdup = false;

							for (int j = 0; j < positionVector.size(); j++) {
								if (k == ((Integer) positionVector.elementAt(j)).intValue()) {
									jdup = true;
								}
							}
							if (jdup == false) {
								break;
							}
						}
					}
				}

				if (canSkip == false) {
					if (settings_dimensions.isEmpty()) {
						settings_dimensions.addElement(new int[] { 0, boundX });
					}

					if (lineStep == -1) {
						lineStep = measureStyle(
								((int[]) settings_dimensions.lastElement())[1],
								boundX, boundY, startLine);
					}

					// A line break is kept only while one more line still fits below it. Otherwise
					// it becomes a page break. For example, with lineStep 10 and lineHeight 35 the
					// first two breaks stay line breaks, and the third gives 30 + 10 = 40, which
					// starts a new page.
					usedHeight += lineStep;
					//the next line still fits on the page
					if (usedHeight + lineStep < lineHeight) {
						typeVector.addElement(new int[] { lastProcessPos, 1 });
						positionVector.addElement(new Integer(lastProcessPos));

						// tempPosition holds the width written since the last break candidate.
						// Minus the trailing space, that width becomes the starting margin of the
						// new line.
						tempPosition -= lastSpaceWidth;

						if (!isMarkupChar((char) text[i])) {
							tempPosition += measureStyleByte(text[i],
									((int[]) settings_dimensions.lastElement())[1], boundX, boundY, startLine);
						}
						margin = tempPosition;
					} else {
						simpleBreak = true;
					}
				}
				forceSegment = false;
			}

			if (simpleBreak == true) {

				// With fallbackUsed set and no retry yet, the first page break aborts the pass so
				// that wrapText runs again with a width 8 narrower. The retry passes breaked =
				// true, so it never retries a second time.
				if (fallbackUsed == true && breaked == false) {
					needsFallback = true;
					break;
				}

				typeVector.addElement(new int[] { lastProcessPos, 2 });
				positionVector.addElement(new Integer(lastProcessPos));

				if (settings_dimensions.isEmpty()) {
					settings_dimensions.addElement(new int[] { 0, boundX });
				}

				tempPosition -= lastSpaceWidth;

				if (!isMarkupChar((char) text[i])) {
					tempPosition += measureStyleByte(text[i],
							((int[]) settings_dimensions.lastElement())[1], boundX, boundY, startLine);
				}
				usedHeight = 0;
				margin = tempPosition;
				simpleBreak = false;
			}

		}

		//spaces that only follow markup up to the previous break are not drawn either
		for (i = 0; i < text.length; i++) {

			// Second pass: a space preceded only by markup or hidden characters back to the
			// previous break is hidden too. Index 0 is never examined, so a space at position 0 is
			// always hidden.
			if (text[i] == ' ') {

				boolean skipMe = true;

				for (int k = i - 1; k > 0; k--) {
					if (!isMarkupChar((char) text[k])) {
						boolean dup = false;

						if (!positionVector.isEmpty()) {
							for (int j = 0; j < positionVector.size(); j++) {
								if (i == ((Integer) positionVector.elementAt(j)).intValue()) {
									dup = true;
								}
							}
						}
						if (dup == false) {
							skipMe = false;
							break;
						}
					}

					if (!typeVector.isEmpty()) {
						boolean dup = false;

						for (int j = 0; j < typeVector.size(); j++) {
							if (((int[]) typeVector.elementAt(j))[0] == k) {
								dup = true;
								break;
							}
						}
						//the previous break was reached
						if (dup == true) {
							break;
						}
					}
				}
				if (skipMe == true) {
					positionVector.addElement(new Integer(i));
				}
			}
		}

		// indexTable stays null when nothing is hidden. isInSkipList accepts that.
		if (!positionVector.isEmpty()) {
			indexTable = new int[positionVector.size()];

			for (int j = 0; j < positionVector.size(); j++) {
				indexTable[j] = ((Integer) positionVector.elementAt(j)).intValue();
			}
		}

		if (!typeVector.isEmpty()) {

			int last = -1;
			int lastPos = -1;

			for (i = 0; i < typeVector.size(); i++) {

				boolean append = true;

				int value = ((int[]) typeVector.elementAt(i))[1];
				int pos = ((int[]) typeVector.elementAt(i))[0];

				//drop page breaks that would give an empty page
				if (value == 2) {

					// indexTable is built before this filter because hasVisibleChar consults it. A
					// page break is dropped when only markup or hidden characters lie since the
					// previous page break, or when nothing visible follows it, so no empty page is
					// counted.
					if (value == last && !hasVisibleChar(text, lastPos, pos)) {
						append = false;
					}

					if (!hasVisibleChar(text, pos, text.length)) {
						append = false;
					}
				}

				if (append) {
					lineVector.addElement(new int[] { pos, value });
				}

				last = value;
				lastPos = ((int[]) typeVector.elementAt(i))[0];

			}

			lineBreaks = new int[lineVector.size()][2];

			for (int j = 0; j < lineVector.size(); j++) {

				lineBreaks[j][0] = ((int[]) lineVector.elementAt(j))[0];
				lineBreaks[j][1] = ((int[]) lineVector.elementAt(j))[1];

				if (lineBreaks[j][1] == 2) {
					frameIndexB++;
				}

			}

			lineVector.removeAllElements();

		}

		//style parsing
		int lastFont = -1;

		if (settings_fonts.isEmpty()) {
			settings_fonts.addElement(new int[] { 0, 11 });
		}

		//remove the useless ones
		for (int j = 0; j < settings_fonts.size(); j++) {

			int value = ((int[]) settings_fonts.elementAt(j))[1];

			// Consecutive entries with the same value are merged. For example,
			// {0,11},{4,11},{9,12} becomes {0,11},{9,12}.
			if (value != lastFont) {
				lineVector.addElement(settings_fonts.elementAt(j));
			}
			lastFont = value;

		}

		charTable = new int[lineVector.size()][2];

		for (int j = 0; j < lineVector.size(); j++) {
			charTable[j][0] = ((int[]) lineVector.elementAt(j))[0];
			charTable[j][1] = ((int[]) lineVector.elementAt(j))[1];

		}

		lineVector.removeAllElements();

		//font parsing
		int lastDim = -1;

		if (settings_dimensions.isEmpty()) {
			settings_dimensions.addElement(new int[] { 0, 20 });
		}

		//remove the useless ones, again like styles
		for (int j = 0; j < settings_dimensions.size(); j++) {

			int value = ((int[]) settings_dimensions.elementAt(j))[1];

			if (value != lastDim) {
				lineVector.addElement(settings_dimensions.elementAt(j));
			}
			lastDim = value;

		}

		rewardTable = new int[lineVector.size()][2];

		for (int j = 0; j < lineVector.size(); j++) {
			rewardTable[j][0] = ((int[]) lineVector.elementAt(j))[0];
			rewardTable[j][1] = ((int[]) lineVector.elementAt(j))[1];
		}

		lineVector.removeAllElements();

		typeVector.removeAllElements();
		settings_fonts.removeAllElements();
		settings_dimensions.removeAllElements();
		typeVector.removeAllElements();
		System.gc();

		//wrap again with a narrower width
		if (needsFallback) {
			// This runs only after the tables from the aborted pass are built, so the recursive
			// call replaces them. resetWrapState(false, ...) leaves fallbackUsed set, so the retry
			// depends on the breaked argument to stop.
			resetWrapState(false, true);
			remainingWidth -= 8;
			wrapText(remainingWidth, lineHeight, text, boundX, boundY, startLine, true);
		}
	}

	private static boolean hasVisibleChar(byte[] text, int start, int end) {
		for (int i = start; i < end; i++) {
			if (!isMarkupChar((char) text[i]) && !isInSkipList(i)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * important only ever sets fallbackUsed and never clears it.
	 */
	private static void resetWrapState(boolean important, boolean forced) {
		lineBreaks = null;
		charTable = null;
		rewardTable = null;
		indexTable = null;
		cursorIndex2 = 0;
		frameIndexB = 0;
		if (important) {
			fallbackUsed = true;
		}

		if (forced) {
			System.gc();
		}
	}


	/**
	 * Code 22 selects the font passed as word and 21 the one passed as newLine. Any other value
	 * uses startSize. The result is used as the line height step.
	 */
	private static int measureStyle(int startBase, int startSize, int newLine, int word) {
		int max = -1;
		switch (startBase){
		case 22:
			max = BitmapFont.getBaseline(word);
			break;
		case 21:
			max = BitmapFont.getBaseline(newLine);
			break;
		case 20:
		default:
		case 11:
			max = BitmapFont.getBaseline(startSize);
			break;
		}
		return max;
	}


	/**
	 * The character width counterpart of measureStyle, with the same code to font mapping.
	 */
	private static int measureStyleByte(byte t, int startBase, int startSize, int newLine, int word) {
		int max = -1;
		switch (startBase){
		case 22:
			max = BitmapFont.charWidth(t, word);
			break;
		case 21:
			max = BitmapFont.charWidth(t, newLine);
			break;
		case 20:
		default:
		case 11:
			max = BitmapFont.charWidth(t, startSize);
			break;
		}
		return max;
	}

}
