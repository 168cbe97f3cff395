import app.GameData;
import app.font.tables.FontSource;
import java.util.Random;
import java.util.Vector;

// Core game class: the shared static state, the static setup block and the start-up routine
// that loads the resources, the level files and the saved data.
public final class GameEngine
        implements FontSource {
    /**
     * The literal starts with "small", so this is always true.
     */
    private static boolean reducedVersion = "small_reduced_even_more".startsWith("small");
    public static Picture backgroundPicture;
    private static Picture fontPicture;
    private static Picture framePicture;
    private static Picture logoPicture;
    private static String[] messages;
    public static int score;
    private static int state;
    public static int level;
    private static int nextState;
    private static int stateTimer;
    private static boolean initialized;
    private static boolean paused;
    private static boolean soundOn;
    private static boolean vibrationOn;
    private static boolean redraw;
    private static boolean[][] levelProgress;
    private static boolean[] levelUnlocked;
    private static boolean[] levelVisited;
    private static byte[][] tileMap;
    private static byte[][] backupMap;
    private static Actor player;
    private static int playerDirection;
    private static byte[][] targetMap;
    private static byte[][] overlayMap;
    private static boolean moving;
    private static Actor cursor;
    private static int moveCount;
    private static byte[] moveHistory;
    private static byte[][] undoMaps;
    private static boolean undoAvailable;
    private static Picture[] tilePictures;
    private static int animationFrame;
    private static byte currentWorld;
    private static Picture hudPicture;
    private static Actor selector;
    private static int selectorX;
    private static int selectorY;
    private static int selectorTimer;
    private static byte[][] worldMap;
    private static String statusText = null;
    private static Actor marker;
    private static byte[] levelOrder;
    private static byte[][] levelGrid;
    private static byte selectedLevel;
    private static Actor arrowLeft;
    private static Actor arrowRight;
    private static byte[][] previewMap;
    private static byte[] levelScores;
    private static byte[][] bestMoves;
    private static boolean showPreview;
    private static boolean levelSolved;
    private static byte[] levelStars;
    private static byte menuIndex;
    private static Actor menuPointer;
    private static byte[] menuItems;
    private static byte[][] menuPages;
    private static int menuScroll;
    private static int menuTimer;
    private static boolean menuOpen;
    private static boolean confirmOpen;
    private static int confirmChoice;
    private static byte[] optionValues;
    private static boolean optionsChanged;
    private static Actor optionPointer;
    private static byte[] levelFileIndex;
    public static Metrics layout;
    public static Button okButton;
    private static Actor helpPointer;
    private static Effects effects;
    private static Picture helpPicture;
    private static Picture arrowPicture;
    private static int scrollX;
    private static int scrollY;
    private static int targetScrollX;
    private static int targetScrollY;
    private static int scrollSpeed;
    private static long startTime;
    private static long pauseTime;
    private static long elapsedTime;
    private static long lastFrameTime;
    private static int[][][] animationTable;
    private static int animationIndex;
    private static int animationStep;
    private static int animationLength;
    private static boolean animationRunning;
    private static boolean keyRepeat;
    public static boolean exitRequested;
    private static int keyCode;
    private static int keyState;
    private static int lastKey;
    private static int repeatDelay;
    private static int pointerX;
    private static int pointerY;
    private static int dragStartX;
    private static int dragStartY;
    private static int dragOffsetX;
    private static int dragOffsetY;
    private static int dragTimer;
    private static int tapCount;
    public static int frameCount;
    private static int highlightColor;
    private static int blinkTimer;
    private static char[] textBuffer;
    private static Vector particles;
    private static Button backButton;
    public static Picture screenPicture;
    private static Picture shadowPicture;
    private static Picture iconPicture;
    private static int dialogX;
    private static int dialogY;
    private static int dialogWidth;
    private static int dialogHeight;
    private static int dialogLines;
    private static int dialogScroll;
    private static long dialogTime;
    private static int hintX;
    private static int hintY;
    private static int hintStep;
    private static int hintTimer;
    private static long hintTime;
    private static int hintIndex;
    private static byte[] hintMoves;
    private static byte[] solutionMoves;
    private static byte[] recordMoves;
    private static byte[] replayMoves;
    private static byte[] tempMoves;
    private static Actor ghost;
    private static byte[][] replayMap;
    private static byte[] replayBuffer;
    private static int[] replayTimes;
    private static int replayIndex;
    private static byte replayDirection;
    private static Actor replayActor;
    private static byte replaySpeed;
    private static Picture starPicture;
    private static Picture lockPicture;
    private static byte[] levelData;
    private static byte[][] levelRows;
    private static byte[] levelHeader;
    private static long totalTime;
    private static long bestTime;
    private static long levelStartTime;
    private static long levelTime;
    private static int totalMoves;
    private static int bestTotal;
    private static int levelCount;
    public static int offsetX;
    public static int offsetY;
    private static int viewWidth;
    private static int viewHeight;
    private static int mapWidth;
    private static int mapHeight;
    private static int cameraX;
    private static int cameraY;
    private static int cameraTargetX;
    private static int cameraTargetY;
    private static int cameraSpeed;
    private static boolean zoomed;
    private static boolean zoomChanged;
    private static boolean showGrid;
    private static boolean showHints;
    private static int zoomLevel;
    private static int zoomTimer;
    private static int shakeTimer;
    private static int shakeAmount;
    private static int[] colors;
    private static byte[] pendingMoves;
    private static int pendingCount;
    private static byte pushDirection;
    private static int pushTimer;
    private static boolean pushing;
    private static boolean blocked;
    private static byte lastDirection;
    private static byte inputDirection;
    /**
     * The panel spans the screen less a fixed margin. On a 240 by 320 screen it is 230 wide and
     * 320 - 100 - 18 = 202 high.
     */
    private static final int panelWidth = Screen.width - 10;
    private static final int panelHeight = Screen.height - 100 - 18;
    private static TextBox textBox;
    private static int textBoxX;
    private static int textBoxY;
    private static byte[] textBoxFlags;
    private static boolean textBoxVisible;
    private static boolean textBoxScroll;
    private static boolean textBoxDone;
    private static int textBoxPage;
    private static final int[][] permutations;
    private static int permutationIndex;
    private static final int stepX;
    private static final int stepY;
    private static final int maxOffset;
    private static final int rowHeight;
    private static final int doubleRowHeight;
    private static Button playButton;
    private static Button optionsButton;
    private static Button exitButton;
    private static Button[] menuButtons;
    private static Button[] optionButtons;
    private static Button[] levelButtons;
    private static int buttonX;
    private static int buttonY;
    private static int buttonWidth;
    private static int buttonHeight;
    private static int buttonSpacing;
    private static int buttonCount;
    private static int focusedButton;
    private static int pressedButton;
    private static final int[] worldColumns;
    private static final int[] worldSpacing;
    private static Button nextButton;
    private static Button previousButton;
    private static Button retryButton;
    private static Vector effectsQueue;
    private static int fadeLevel;
    private static int fadeTarget;
    private static int fadeStep;
    private static int fadeColor;
    private static int transitionState;
    private static int transitionTimer;
    private static byte transitionType;
    private static boolean fadingIn;
    private static boolean fadingOut;
    private static Random random;
    private static byte[][] starField;
    private static byte[][] cloudMap;
    private static byte[][] decorMap;
    private static byte[][] shadowMap;
    private static int[][] starPositions;
    private static int[][] cloudPositions;
    private static int[][] decorPositions;
    private static int[] starSpeeds;
    private static int creditsScroll;
    private static int creditsLine;
    private static boolean firstRun;
    private static String titleMarker;

    static {
        int[] gridWidths = {4, 5, 5, 5};
        int[] gridHeights = {3, 4, 4, 5};
        int[] timeLimits = {25, 23, 21, 20};
        // every ordering of three items
        permutations = new int[][]{{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        int[][] difficultyTable = {{3, 5, 10, 3000}, {3, 7, 8, 2900}, {4, 8, 7, 2800}, {4, 8, 6, 2700}, {5, 10, 5, 2400},
                {5, 10, 3, 2000}, {5, 10, 1, 1500}};
        int[] scoreSteps = {500, 300, 200, 100, 50, 25};
        // Both steps use the unit width. maxOffset is 150 of those steps, so a unit width of 16
        // gives 2400.
        stepX = Metrics.unitWidth;
        stepY = Metrics.unitWidth;
        maxOffset = 150 * stepX;
        rowHeight = Metrics.unitHeight;
        // This is always exactly two row heights.
        doubleRowHeight = 2 * Metrics.unitHeight;
        worldColumns = new int[]{6, 6, 5, 5};
        worldSpacing = new int[]{30, 33, 35, 40};
        creditsScroll = 0;
        creditsLine = 0;
        firstRun = true;
        titleMarker = "}~GLU^& TITLE ~{950##^}GLU&~TITLE{^900";
        "}~GLU^& TITLE ~{950##^}GLU&~TITLE{^900".getBytes();
    }

    /**
     * Runs start-up once, in this order: the slot-to-file table, palette and pictures, per-slot
     * level loading, the unlock threshold, settings, then saved data. State is 0 until
     * changeState(1, 0) at the very end, after initialized is set.
     */
    public static final void init() {
        state = 0;
        highlightColor = 56296;
        int counter = 0;
        // level file for each of the 16 menu slots; -1 marks an empty slot
        (levelFileIndex = new byte[16])[0] = 0;
        levelFileIndex[1] = 1;
        levelFileIndex[2] = 2;
        // Slots 3, 7 and 11 are the empty slots, one in every group of four; the counting loop
        // below relies on this.
        levelFileIndex[3] = -1;
        levelFileIndex[4] = 3;
        levelFileIndex[5] = 4;
        byte[] slot6Table = levelFileIndex;
        int nextFile = 6;
        slot6Table[6] = 5;
        // The two literals differ, so this test is false. Slots 4 to 6 keep files 3 to 5, and
        // nextFile stays 6.
        if ("small".equals("small_extended")) {
            levelFileIndex[4] = 6;
            levelFileIndex[5] = 7;
            byte[] extendedSlot6Table = levelFileIndex;
            nextFile = 9;
            extendedSlot6Table[6] = 8;
        }
        // Each later slot takes the next file number, with slot 11 left empty. With nextFile at 6,
        // slots 8, 9 and 10 get files 6, 7 and 8, and slots 12 to 15 get files 9 to 12.
        levelFileIndex[7] = -1;
        byte[] slot8Table = levelFileIndex;
        byte slot9File = (byte) (nextFile + 1);
        slot8Table[8] = (byte) nextFile;
        byte[] slot9Table = levelFileIndex;
        byte slot10File = (byte) (slot9File + 1);
        slot9Table[9] = slot9File;
        byte[] slot10Table = levelFileIndex;
        byte slot12File = (byte) (slot10File + 1);
        slot10Table[10] = slot10File;
        levelFileIndex[11] = -1;
        byte[] slot12Table = levelFileIndex;
        byte slot13File = (byte) (slot12File + 1);
        slot12Table[12] = slot12File;
        byte[] slot13Table = levelFileIndex;
        byte slot14File = (byte) (slot13File + 1);
        slot13Table[13] = slot13File;
        byte[] slot14Table = levelFileIndex;
        byte slot15File = (byte) (slot14File + 1);
        slot14Table[14] = slot14File;
        levelFileIndex[15] = slot15File;
        Loader.begin(1);
        Palette.create(2);
        // Each palette colour takes three consecutive bytes of GameData.palette, so colours 0 and
        // 1 read bytes 0 to 5.
        for (int color = 0; color < 2; color++) {
            Palette.set(color, GameData.palette[color * 3], GameData.palette[color * 3 + 1], GameData.palette[color * 3 + 2]);
        }
        // The pictures are built in this order. If one throws, the error is swallowed, and it and
        // any later picture stay null while start-up carries on.
        try {
            backgroundPicture = new Picture(65543);
            logoPicture = new Picture(65542);
            framePicture = new Picture(65545);
            fontPicture = new Picture(65544);
        } catch (Exception ignored) {}
        Loader.end();
        // Each slot gets one progress flag per loaded level row. A slot whose load leaves
        // levelRows null keeps a null entry.
        levelProgress = new boolean[16][];
        for (byte levelNumber = 0; levelNumber < levelProgress.length; levelNumber++) {
            loadLevelFile(levelNumber);
            if (levelRows != null) {
                levelProgress[levelNumber] = new boolean[levelRows.length];
            }
        }
        byte[] thresholds = GameData.thresholds;
        int entryCount = 0;
        // Counts level entries over the slots that have a file. Slots with slot % 4 == 3 are
        // skipped, which matches the -1 entries filled in above. Every counted slot must have
        // loaded rows, or the length read below meets a null array.
        for (int slot = 0; slot < 16; slot++) {
            int slotCopy = slot;
            if (slot % 4 != 3 && levelFileIndex[slot] != -1) {
                entryCount += levelProgress[slot].length;
            }
        }
        // 80% of all level entries
        thresholds[3] = (byte) (80 * entryCount / 100);
        // Settings are created, loaded from storage and then applied, in that order, so the apply
        // step sees the loaded values.
        Loader.begin(23);
        Settings.init();
        Settings.load();
        Settings.apply(false);
        Loader.end();
        random = new Random();
        // Time tables are written before progress is read, and read back only after progress has
        // been saved. Keep this order when moving any of these calls.
        saveTimeTables();
        loadProgress();
        saveProgress();
        loadTimeTables();
        // This is set before the first state change, so code reached from changeState sees
        // start-up as complete.
        initialized = true;
        int firstState = 1;
        changeState(1, 0);
    }
}
