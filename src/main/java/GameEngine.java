/*
 * Runs a J2ME game as one static state machine. The canvas calls update(delta, keys) and paint(g)
 * each frame, and both dispatch on state: language choice, sound question, splash frames, main
 * menu and game. Inside the game they dispatch on mode (level list, play, briefing, score tally),
 * and during play on screen (intro, countdown, play, stage of kind 2 or 5, level end, pause, game
 * over, name entry, ending picture). changeState and switchMode first free what the old state or
 * mode built and hold it at 0, then build the new one, so init must run before any update. All
 * data lives in shared static fields: wrapText fills the line, style and font tables that
 * drawScrollingText and measureWord read, and goal progress and the two score tables go to
 * SaveStorage records 1 and 2.
 */
import app.GameConfig;
import app.font.tables.FontSource;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

// Core game class: the shared static state, the static setup block and the start-up routine
// that loads the resources, the level files and the saved data.
public final class GameEngine
        implements FontSource {
    /**
     * Set once from a string literal test; drawScene reads it to choose between two placements of
     * the goal notice text and its icon.
     */
    private static boolean smallLayout = "small_reduced_even_more".startsWith("small");
    /**
     * Sentinel stored in rockPattern, rockIndex and rockPhase while no rock is falling in the
     * stage of kind 5; paintFinalBoss and the rock collision test skip the rock while rockPattern
     * holds it.
     */
    private static final int DISABLED_ELEMENT = -1;

    /** Keys states */
    private static final int KEY_STATE_UP = 1 << 2;
    /**
     * KEY_STATE_UP (bit value 4) and KEY_STATE_DOWN (bit value 8) are tested against the key word
     * and with isKeyHeld; they turn dialog pages, shift the camera offset, change the name letters
     * and move the player vertically in the stages.
     */
    private static final int KEY_STATE_DOWN = 1 << 3;
    /**
     * Shared sheet for the skip and back icons and the dialog page arrows. It is loaded once in
     * init, and every draw checks it for null because a failed load leaves it unset.
     */
    public static ItemIcon uiSprites;
    /**
     * Row background icon of the language and sound menus, loaded in init.
     */
    private static ItemIcon itemBackdrop;
    /**
     * Frame image that drawPanel cuts into 4-pixel corners and edge strips; when it is null
     * drawPanel falls back to a plain white outline.
     */
    private static ItemIcon panelFrame;
    private static ItemIcon logoPicture;
    private static String[] softKeyLabels;
    /**
     * Index of the level in play. Values 0 to 15 form four sections of four stages (levelIndex / 4
     * and levelIndex % 4). The second new-game question starts 18, main menu command 2 starts 20,
     * and many checks single out these two values.
     */
    public static int levelIndex;
    /**
     * Top-level state read by update and paint: 0 idle, 1 language list, 2 sound question, 3
     * splash frames, 4 main menu, 5 game. changeState switches it, except selectMenu command 2,
     * which sets 5 directly.
     */
    private static int state;
    /**
     * Lives carried between levels. It is copied from player.lives when a level ends or is
     * retried, and stored as byte 1 of progress record 1.
     */
    public static int initialLives;
    /**
     * One more than the highest level index reached, 1 on a fresh game. It is stored capped at 16,
     * and selectMenu command 0 opens the level list with selectedLevel at levelsReached - 1.
     */
    private static int levelsReached;
    /**
     * Gate for vibrate: a vibration starts only while this is at or below 0, and each one sets it
     * to twice the requested duration.
     */
    private static int cooldown;
    /**
     * Set when init has finished and cleared by reset.
     */
    private static boolean initialized;
    /**
     * While set, update only advances the bar by 10 and paint draws the loading bar in place of
     * the state.
     */
    private static boolean loading;
    /**
     * Set when saved progress exists. It adds the extra first main menu entry (text 10), shifts
     * selectMenu positions, picks which new-game question comes first and is passed negated to
     * player.load.
     */
    private static boolean hasProgress;
    private static boolean hasResult;
    /**
     * Set by holdGame; update then only advances both clocks until the star key is pressed.
     */
    private static boolean interrupted;
    /**
     * Goals met per level, as saved. A respawn or retry copies the row for levelIndex back into
     * goalsMet and goalsAnnounced, so those two arrays must be at least as long as that row.
     */
    private static boolean[][] savedGoalsMet;
    /**
     * Goal flags of the level being played, filled from its saved row; evaluateConditions sets
     * entries during play without touching savedGoalsMet.
     */
    private static boolean[] goalsMet;
    /**
     * Goals whose notice has already started, so each met goal slides its notice in once.
     */
    private static boolean[] goalsAnnounced;
    /**
     * Every string of the loaded language file, indexed by getText; null until loadTexts succeeds.
     */
    private static byte[][] texts;
    /**
     * Texts 17 and 16, in that order, shared by every yes/no panel. Index 1 is the choice that
     * acts: shut down, quit, delete, erase, retry, enable sound or start level 18.
     */
    private static byte[][] yesNoItems;
    /**
     * Language list shown in state 1; languageIndex is the confirmed row, or -1 while none is
     * confirmed.
     */
    private static MenuList languageMenu;
    private static int languageIndex;
    /**
     * Display names and file names, read in pairs from the language index resource by
     * loadLanguages; languageFiles[i] is the text file for row i.
     */
    private static byte[][] languageNames;
    private static byte[][] languageFiles;
    /**
     * True when entering state 1 already loaded the fixed text file, so the next update moves
     * straight on to state 2.
     */
    private static boolean autoLoaded;
    private static MenuList soundMenu;
    private static int soundChoice;
    private static byte[] soundQuestion;
    private static byte[][] soundMenuItems;
    private static boolean dirty;
    /**
     * A single-slot array. loadFrame drops the previous frame's image before loading the next, so
     * only one splash frame is held at a time.
     */
    private static ItemIcon[] splashPictures;
    /**
     * Milliseconds left on the current splash frame, 3000 per frame.
     */
    private static int splashTimer;
    /**
     * Index of the splash frame on screen. Frame 2 also stops the music and plays effect 25, and
     * reaching 3 opens the main menu.
     */
    private static byte splashIndex;
    /**
     * Title picture behind the main menu, released when state 4 or mode 1 ends.
     */
    private static ItemIcon titlePicture;
    private static MenuList mainMenu;
    /**
     * Vertical offset of the sliding panels. It is set to the screen height so a panel starts
     * below the bottom edge, and paint shrinks it toward 0.
     */
    private static int panelSlideY;
    /**
     * Sub-step of the main menu. 6 lasts one update right after entering, then becomes 0, where
     * the list takes keys. 4 lasts one update while a command screen starts, then becomes 2, where
     * that screen takes keys. 5 lasts one update to release the screen, then returns to 0.
     */
    private static int subState;
    /**
     * Command chosen from the main menu, already shifted by selectMenu so that 0 is always the
     * progress entry; -1 when none is open.
     */
    private static int command;
    private static byte[][] mainMenuItems;
    private static String languageCode = null;
    /**
     * Yes/no panel for the new-game questions; its text and preselection change when newGameStep
     * moves from 0 to 1.
     */
    private static MenuList newGamePanel;
    private static byte[] newGameQuestion;
    private static byte[][] newGameItems;
    private static byte newGameStep;
    private static MenuList optionsMenu;
    /**
     * Yes/no panel asking text 88; handleOptions gives it the keys only while optionsActive is
     * false.
     */
    private static MenuList deletePanel;
    /**
     * Rows of optionsMenu. Row 0 is the sound toggle, whose byte 0 holds the on/off value, and row
     * 1 (only with showDeleteOption) is text 5.
     */
    private static byte[][] optionRows;
    private static byte[] deleteQuestion;
    private static byte[][] deleteItems;
    /**
     * True while optionsMenu takes the keys, false while the delete question is shown in its
     * place.
     */
    private static boolean optionsActive;
    /**
     * Whether the options list has its second row: setupOptions gets true from the main menu and
     * false from the pause menu.
     */
    private static boolean showDeleteOption;
    /**
     * Text built by selectMenu command 4 with alignment, line and page markup, then wrapped into
     * the dialog tables.
     */
    private static byte[] scoreTableText;
    /**
     * Bit mask of score tables to show: bit 0 is the normal table and bit 1 the bonus table.
     * initGame sets 1, or 2 for level 20, so the table shown after a game matches the game played.
     */
    private static byte scoreTableMask;
    private static MenuList exitPanel;
    private static byte[] exitQuestion;
    private static byte[][] exitItems;
    /**
     * Sub-mode inside state 5: 1 level list, 2 play, 4 goal briefing or results, 5 score tally.
     * switchMode keeps it at 0 while it releases the old mode.
     */
    private static int mode;
    /**
     * Height of the black letterbox bars paintGame draws at top and bottom. update moves it 3
     * pixels per frame toward 20 while cutsceneActive is set, and toward 0 otherwise.
     */
    private static int borderSize;
    /**
     * Set during scripted camera moves. It grows the bars, blocks the pause key and hides the
     * status drawing of both stages.
     */
    private static boolean cutsceneActive;
    /**
     * False for the briefing before a level, true for the results after one. It picks the title,
     * hides the back icon on results and decides whether key 0x10 starts play or the tally.
     */
    private static boolean showingResults;
    /**
     * Level whose briefing is shown and whose goals are loaded.
     */
    private static int selectedLevel;
    private static byte[] countdownDigit;
    /**
     * Set at the level end when evaluateConditions reports at least one goal met. The next confirm
     * on the tally screen then moves levelIndex on to the next listed level.
     */
    private static boolean advanceRequested;
    private static MenuList levelListMenu;
    /**
     * Maps each of the 16 level slots to its row in the level list, or -1 when the slot has no
     * row.
     */
    private static byte[] levelMenuRow;
    public static PlayerController player;
    public static Sprite explosionSprite;
    private static MenuList gameOverMenu;
    /**
     * Map, layers and entities of the level in play; initGame builds it and it is disposed when
     * mode 2 ends.
     */
    private static Level currentLevel;
    private static ItemIcon endingPicture;
    private static ItemIcon arrowPicture;
    /**
     * Sub-screen of mode 2: 1 intro fade, 3 countdown, 2 one-frame handover, 4 play, 5 stage of
     * kind 2 or 5, 6 level end, 7 pause, 8 game over menu, 9 name entry, 10 ending picture.
     */
    private static int screen;
    /**
     * Screen to return to when the pause menu closes.
     */
    private static int screenBeforePause;
    private static int gameOverReason;
    /**
     * Frames left to draw the hit icon next to the player.
     */
    private static int hitIconTimer;
    /**
     * Slide-in offset of the HUD during the countdown; it grows by 5 per frame.
     */
    private static int hudOffset;
    /**
     * Milliseconds spent paused. The clock and the time goals use currentTime - pausedTime, and
     * pause adds delta to both, so the shown time stands still while paused.
     */
    private static long pausedTime;
    /**
     * Milliseconds since play began; respawns restore it from checkpointTime or set it to 0.
     */
    private static long currentTime;
    /**
     * Points from pickups during the level; it is shown as five digits and tallied into
     * finalScore.
     */
    private static long levelScore;
    /**
     * Milliseconds into the current countdown step; each full 1000 ms ends a step.
     */
    private static long countdownTimer;
    /**
     * Ten score popups. [i][0] holds the two digit characters and [i][1] holds x, y and frames
     * left. A slot with 0 frames left is free, and updatePopups moves every slot up 2 pixels a
     * frame.
     */
    private static int[][][] scorePopups;
    /**
     * Step of the level end: 0 waits for the pan to the exit, 1 plays the exit animation, 2 pans
     * back and waits 500 ms, 3 leaves.
     */
    private static int levelEndStep;
    private static int nameEntryStep;
    /**
     * Index of the last dialog text shown. showNextDialog adds one before reading, so setting it
     * to n shows text n + 1 next.
     */
    private static int dialogTextIndex;
    /**
     * Flips after each shot, so shots alternate between moving right and left.
     */
    private static boolean alternateShotSide;
    /**
     * Set when a checkpoint entity is touched; deaths and retries then restore the counters saved
     * with it.
     */
    private static boolean checkpointReached;
    /**
     * While set, play, countdown and level end only move the camera, update the level and page the
     * dialog; key 16 closes it.
     */
    public static boolean dialogActive;
    /**
     * Countdown steps left before play. The band shows text 55 on the last step and the digit
     * countdownSteps - 1 otherwise.
     */
    private static int countdownSteps;
    /**
     * Shots in the current burst, at most 3. At 3 the fire bit is removed from the keys until 1500
     * ms pass.
     */
    private static int shotsFired;
    /**
     * Milliseconds since the last shot; reaching 1500 resets the burst.
     */
    private static int shotCooldown;
    /**
     * Frame count that drives the blink of the burst icon in drawScene; it is reset when the third
     * shot is fired.
     */
    private static int burstTimer;
    /**
     * Entities destroyed in the level by shot, touch, hop or shield, linked entities included.
     */
    private static int enemiesKilled;
    /**
     * Kills counted for goal type 2: each destroyed entity whose type equals targetType adds one.
     */
    private static int targetKills;
    /**
     * Entity type named by byte 2 of the level's tag-2 goal record.
     */
    private static int targetType;
    /**
     * Entity type named by the tag-4 goal record; touching such an entity adds to touchCount.
     */
    private static int touchType;
    /**
     * Touches of touchType entities; goal type 4 needs it to be 0 at the level end.
     */
    private static int touchCount;
    /**
     * Kill, target and touch counts saved when the checkpoint was touched; a respawn copies them
     * back.
     */
    private static int checkpointKills;
    private static int checkpointTargetKills;
    private static int checkpointTouches;
    public static int hitCount;
    /** Background colour of the current stage */
    private static int backgroundColor;
    /**
     * Cursor of the name entry: 0 to 2 select a letter and 3 is the confirm slot.
     */
    private static int nameCursor;
    /**
     * The three letters entered for the score table, reset to the default initials by initGame.
     */
    private static char[] playerName;
    /**
     * Player shots as GameEngineEntry objects; updateProjectiles moves and removes them.
     */
    private static Vector projectiles;
    /**
     * Sprite of the notices that slide in from the right edge; noticeAnimation selects its
     * animation.
     */
    private static Sprite hudSprite;
    /**
     * Sheet of the status panel: portrait, life marker, energy bars, level progress bar and the
     * burst and hit icons.
     */
    public static ItemIcon hudSheet;
    /**
     * Sheet of the coin and goal icons, reloaded by startLevel; it may be null after a failed
     * load.
     */
    private static ItemIcon hudIcons;
    /**
     * Meter sheet of the kind-5 stage. Its two frames sit side by side, and paintFinalBoss picks
     * one by clipping.
     */
    private static ItemIcon meterSheet;
    /**
     * Frames left of the status panel shake; shakeStatusPanel sets it to 8.
     */
    private static int panelShakeTimer;
    /**
     * Horizontal offset of the notice: 0 at rest and -45 when fully in.
     */
    private static int bounceOffset;
    /**
     * Notice slide state: 0 idle, 1 sliding in, 2 holding, 3 sliding out. Play waits for 0 before
     * starting the next goal notice.
     */
    private static int bounceState;
    /**
     * Animation of hudSprite for the current notice. 9 is the goal notice, which also draws text
     * 56 and the goal icon.
     */
    private static int noticeAnimation;
    /**
     * Milliseconds the notice has been held.
     */
    private static int bounceTimer;
    /**
     * Row of goalRows whose notice is showing, used to pick its icon.
     */
    private static int announcedItem;
    /**
     * Hold time of the notice: 750 ms, or 1500 ms for a goal notice.
     */
    private static long bounceDuration;
    /**
     * Frames left to show the coin counter after a coin is picked up.
     */
    private static int coinFlash;
    /**
     * Coins in the level. Every 30th adds a life, and goal type 0 and the coin bonus read it.
     */
    private static int coins;
    private static int checkpointCoins;
    /** Counts down while the status meter shakes */
    private static int meterShakeTimer;
    private static long checkpointTime;
    /**
     * Kind-2 pickups collected in the level, compared against the threshold of goal type 6.
     */
    private static int powerUps;
    /**
     * Digit buffers reused each frame for the clock, score, lives, coins and popups, so drawing
     * builds no new arrays.
     */
    private static byte[] clockText;
    private static byte[] scoreText;
    private static byte[] livesText;
    private static byte[] coinText;
    private static byte[] popupText;
    /**
     * Pause list and quit question, built when the pause key is pressed and released by
     * disposePauseMenus.
     */
    private static MenuList pauseMenu;
    private static byte[][] pauseItems;
    /**
     * Dialog state saved while the pause menu shows text 13, put back when that text is closed.
     */
    private static byte[] savedDialogText;
    private static int[] savedDialogLines;
    private static int savedDialogLine;
    private static byte savedDialogMode;
    private static MenuList quitMenu;
    /**
     * Step of the pause screen: 0 pause list, 1 options, 2 text 13, 3 quit question.
     */
    private static byte pauseStep;
    /**
     * Mark drawn next to each met goal on the briefing screen.
     */
    private static ItemIcon goalDoneMark;
    private static ItemIcon goalIcons;
    private static byte[] enemyData;
    /**
     * Records of the chapter last read by loadLevelFile. Byte 0 is the goal type and byte 1 its
     * threshold; a type 2 record adds the target type in byte 2.
     */
    private static byte[][] goalRows;
    /**
     * Title of the briefing screen: text 60 after a level, or section number, stage name and text
     * 61 before one.
     */
    private static byte[] briefingTitle;
    /**
     * Tally values. shownScore, coinBonus and timeBonus count down while finalScore counts up by
     * the same amounts; finalScore is also saved with progress and offered to the score tables.
     */
    private static long shownScore;
    private static long coinBonus;
    private static long timeBonus;
    private static long finalScore;
    /**
     * Part being tallied: 0 level score, 1 coin bonus, 2 time bonus, 3 done.
     */
    private static int tallyPhase;
    /**
     * Amount moved in the current tally frame; it grows by 3 each frame and restarts at 0 for each
     * part.
     */
    private static int tallyStep;
    /**
     * Frame counter of the blinking prompt drawn by drawPressHint.
     */
    private static int blinkCounter;
    /**
     * Top-left of the view in level pixels; everything is drawn at its position minus the camera.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * Fixed camera target, used while fixedTarget is set.
     */
    private static int targetX;
    private static int targetY;
    /**
     * Limits for the camera clamp and for stage layout. startLevel sets them to the level size and
     * initStage to the screen size.
     */
    private static int boundsLeft;
    private static int boundsRight;
    private static int boundsTop;
    private static int boundsBottom;
    /**
     * Frames left in the current pan, and the step added each frame.
     */
    private static int panFrames;
    private static int panStepX;
    private static int panStepY;
    /**
     * True while a pan runs; many script steps wait for it to be false before going on.
     */
    private static boolean cameraPanning;
    /**
     * followingPlayer and fixedTarget choose what updateCamera tracks when no pan runs: the player
     * with offsets, or targetX and targetY.
     */
    private static boolean followingPlayer;
    private static boolean fixedTarget;
    /**
     * When set, updateCamera keeps the view inside 0..boundsRight and 0..boundsBottom.
     */
    private static boolean cameraClamped;
    /**
     * Extra downward shift of the follow position, 0 to halfHeight / 2, changed with the up and
     * down keys.
     */
    private static int cameraOffsetY;
    /**
     * Rate at which the up and down keys change cameraOffsetY; it grows by 1 per frame while a key
     * is held.
     */
    private static int cameraSpeed;
    /**
     * Total and current value of the loading bar.
     */
    private static int barMax;
    private static int barValue;
    private static int[] dialogLines;
    /**
     * Private copy of the text last wrapped; drawScrollingText draws it with the wrap tables.
     */
    private static byte[] dialogText;
    private static int dialogLine;
    private static byte dialogMode;
    /**
     * Updates left before a pending page turn happens.
     */
    private static int pageTurnDelay;
    /**
     * Set by a page key and cleared when the turn happens; while set, the arrow for that direction
     * is drawn without bobbing.
     */
    private static boolean pageDownPending;
    private static boolean pageUpPending;
    /**
     * Bob direction and offset of the page arrows.
     */
    private static byte arrowBobDirection;
    private static byte arrowBobOffset;
    /**
     * Computed once, when the class initialises, from GameScreen.width at that moment. A later
     * change of canvas width does not update it.
     */
    private static final int panelWidth = GameScreen.width - 10;
    /**
     * Top of the stage dialog panel, 118 pixels above the bottom edge, fixed at class
     * initialisation like panelWidth.
     */
    private static final int panelY = GameScreen.height - 100 - 18;
    /**
     * Opponent actor of the stage of kind 2 or 5.
     */
    private static PlayerActor boss;
    /**
     * Step of the stage script; each update runs one case of the switch for bossKind.
     */
    private static int bossStep;
    /**
     * Kind of the stage set up by initStage; switchMode and rewrapDialog use it to pick which
     * sprites to free and which text to wrap again.
     */
    private static int bossKind;
    /**
     * Text shown in the stage dialog, wrapped again when the pause menu closes.
     */
    private static byte[] bossText;
    /**
     * Set by initStage. paintGame then draws the stage in place of the level, and the game over
     * retry sets the stage up again.
     */
    private static boolean stageActive;
    /**
     * While set, the stage dialog panel is drawn and update pages it.
     */
    private static boolean bossDialog;
    /**
     * Set when the kind-5 stage is lost with no lives left; after the name entry it leads to the
     * game over screen.
     */
    private static boolean gameFinished;
    /**
     * Difficulty of the stage. Kind 2 derives 0 to 4 from the distance; kind 5 raises it by one
     * per hit up to 3 and uses it to index PLATFORM_FRAMES and PLATFORM_CHANCE.
     */
    private static int bossDifficulty;
    private static final int[][] lanePositions;
    /**
     * Row of lanePositions in use. In the kind-5 stage DISABLED_ELEMENT means no rock falls;
     * randomizeLanes also writes it for the kind-2 bombs.
     */
    private static int rockPattern;
    /**
     * Per-frame speeds and the distance limit of the kind-2 stage, derived in the static block
     * from PlayerController speeds.
     */
    private static final int JETPACK_ITEM_SPEED;
    private static final int BONUS_ITEM_SPEED;
    private static final int JETPACK_ITEM_MARGIN;
    private static final int BOMB_JETPACK_SPEED;
    private static final int BOMB_FALL_SPEED;
    /**
     * Rising pickup of the kind-2 stage that starts turbo.
     */
    private static Sprite jetpackItem;
    /**
     * Copy of the player sprite drawn at the player's position while turbo runs; when its
     * animation ends, turbo ends.
     */
    private static Sprite jetpackFlame;
    /**
     * Rising pickup worth 50 metres.
     */
    private static Sprite bonusItem;
    /**
     * Three bombs, one per lane. Each has an invisible collider copy that follows it and a warning
     * that plays before it falls.
     */
    private static Sprite[] bombs;
    private static Sprite[] bombColliders;
    private static Sprite[] bombWarnings;
    /**
     * Frames spent in step 6; after 100 the stage moves to step 7.
     */
    private static int bossPhaseTimer;
    /**
     * Frame counter that wraps at 120; the opponent attacks only while it is above 40.
     */
    private static int bossAttackTimer;
    /**
     * Bomb waves dropped in step 8; 3 waves send the stage back to step 6.
     */
    private static int bombWaves;
    /**
     * Bomb whose warning was shown last, at difficulty 1 or 2.
     */
    private static int bombIndex;
    /** Vertical offset of the player from the screen centre */
    private static int playerOffsetY;
    /**
     * Vertical stops of the opponent in the kind-2 stage: above the top of the screen, and just
     * below its own height.
     */
    private static int bossTopY;
    private static int bossBottomY;
    /** Distance shown in metres */
    private static int distanceMetres;
    private static final int[] PLATFORM_FRAMES;
    private static final int[] PLATFORM_CHANCE;
    /**
     * Platform sprite the player last touched; touchPlatform ignores repeated touches of it until
     * something clears it.
     */
    private static Sprite standingPlatform;
    /**
     * Sprite drawn on the player while one platform side is picked.
     */
    private static Sprite touchMarker;
    /**
     * Rock of the kind-5 stage, which drops into three lanes in turn.
     */
    private static Sprite fallingRock;
    /**
     * Rows of rising platforms, each a Sprite[3]: left part, right part, and the spike drawn over
     * the left part.
     */
    private static Vector risingPlatforms;
    /**
     * Frames since the last platform row; a new row starts when it passes 40.
     */
    private static int platformTimer;
    /**
     * Position in the current rock pattern (0 to 2), and whether the rock is at its first or
     * second placement in that lane.
     */
    private static int rockIndex;
    private static int rockPhase;
    /**
     * Side (0 or 1) of the first platform part touched, or -1 while none is picked.
     */
    private static int touchedSide;
    /**
     * Transition clock in milliseconds, capped at 500. It also times the intro fade and the level
     * end pause.
     */
    private static int stateTimer;
    /**
     * Colour and type passed to BaseCanvas.drawTransition for the menu fades.
     */
    private static int transitionColor;
    private static byte transitionType;
    private static boolean bossDefeated;
    private static boolean dirty3;
    /**
     * Source for randomBelow; init creates it and reset sets it to null.
     */
    private static Random random;
	// normal high-score values
    private static byte[][] highScores;
	// initials for the normal high scores
    private static byte[][] highScoreInitials;
    /**
     * Bonus stage table: five rows of an 8-byte big-endian score and three initials.
     */
    private static byte[][] bonusScores;
    private static byte[][] bonusInitials;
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
    private static int[][] styleChanges;
	/*
	 * Used to keep track of font changes. The column 0 is used to store the
	 * character position and the column 1 is used to store the new font to
	 * apply.
	 */
    private static int[][] fontChanges;
	/**
	 * Positions of characters that are not drawn (break positions and skipped spaces).
	 */
    private static int[] skippedPositions;
    /**
     * Page of the wrapped text on screen; drawScrollingText clamps it to the pages found.
     */
    private static int currentPage;
	/**
	 * Number of pages found in the wrapped text.
	 */
    private static int pageCount;
	/**
	 * When set, a page break makes the text be wrapped again with a narrower width.
	 */
    private static boolean pagingEnabled;
    private static String titleMarker;

    static {
        int[] gridWidths = {4, 5, 5, 5};
        int[] gridHeights = {3, 4, 4, 5};
        int[] timeLimits = {25, 23, 21, 20};
        // every ordering of three items
        lanePositions = new int[][]{{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
        int[][] difficultyTable = {{3, 5, 10, 3000}, {3, 7, 8, 2900}, {4, 8, 7, 2800}, {4, 8, 6, 2700}, {5, 10, 5, 2400},
                {5, 10, 3, 2000}, {5, 10, 1, 1500}};
        int[] scoreSteps = {500, 300, 200, 100, 50, 25};
        // These take PlayerController's speeds at class initialisation; a later change of those
        // fields does not reach these constants.
        JETPACK_ITEM_SPEED = PlayerController.normalSpeed;
        BONUS_ITEM_SPEED = PlayerController.normalSpeed;
        // Items are hidden once they rise 150 frames' travel above the view; a speed of 3 gives
        // 450 pixels.
        JETPACK_ITEM_MARGIN = 150 * JETPACK_ITEM_SPEED;
        BOMB_JETPACK_SPEED = PlayerController.maxSpeed;
        // Bombs fall at twice the top speed normally and at the top speed during turbo.
        BOMB_FALL_SPEED = 2 * PlayerController.maxSpeed;
        // Both arrays are indexed by bossDifficulty 0 to 3. PLATFORM_CHANCE is the highest roll in
        // 0..99 that still gives a spiked row: 30 gives 31 spiked rolls in 100. PLATFORM_FRAMES is
        // the start frame of a plain row.
        PLATFORM_FRAMES = new int[]{6, 6, 5, 5};
        PLATFORM_CHANCE = new int[]{30, 33, 35, 40};
        // Fresh wrap state: no pages, and paging on, so the first wrap that needs a page break
        // retries with a narrower width.
        currentPage = 0;
        pageCount = 0;
        pagingEnabled = true;
        titleMarker = "}~GLU^& TITLE ~{950##^}GLU&~TITLE{^900";
        "}~GLU^& TITLE ~{950##^}GLU&~TITLE{^900".getBytes();
    }

    /**
     * Loads everything before the first frame: level rows, fonts, UI images, each level file's
     * goal count, the goal threshold, sounds, saved progress and score tables, then enters state
     * 1. Each resource pack is opened just before its loads and closed after them.
     */
    public static final void init() {
        // State 0 keeps paint on the black screen while init runs.
        state = 0;
        backgroundColor = 56296;
        // menu row of each of the 16 levels; -1 marks a level without a row
        (levelMenuRow = new byte[16])[0] = 0;
        levelMenuRow[1] = 1;
        levelMenuRow[2] = 2;
        levelMenuRow[3] = -1;
        levelMenuRow[4] = 3;
        levelMenuRow[5] = 4;
        // Next unused list row. The three playable slots of each later section take the next three
        // rows, and slot 15 takes one more. Tracing it gives rows 0-2, 3-5, 6-8 and 9-12 for the
        // four sections: 13 rows, with slots 3, 7 and 11 unlisted.
        int nextFile = 6;
        levelMenuRow[6] = 5;
        if ("small".equals("small_extended")) {
            levelMenuRow[4] = 6;
            levelMenuRow[5] = 7;
            nextFile = 9;
            levelMenuRow[6] = 8;
        }
        levelMenuRow[7] = -1;
        byte slot9File = (byte) (nextFile + 1);
        levelMenuRow[8] = (byte) nextFile;
        byte slot10File = (byte) (slot9File + 1);
        levelMenuRow[9] = slot9File;
        byte slot12File = (byte) (slot10File + 1);
        levelMenuRow[10] = slot10File;
        levelMenuRow[11] = -1;
        byte slot13File = (byte) (slot12File + 1);
        levelMenuRow[12] = slot12File;
        byte slot14File = (byte) (slot13File + 1);
        levelMenuRow[13] = slot13File;
        byte slot15File = (byte) (slot14File + 1);
        levelMenuRow[14] = slot14File;
        levelMenuRow[15] = slot15File;
        // Pack 1 holds the fonts and the four UI images, and is closed once they are loaded.
        ResourceLoader.openPack(1);
        BitmapFont.allocate(2);
        // Each font takes three consecutive entries of GameConfig.fontResources (image, palette chunk and
        // glyph table), so fonts 0 and 1 read entries 0 to 5.
        for (int fontId = 0; fontId < 2; fontId++) {
            BitmapFont.loadFont(fontId, GameConfig.fontResources[fontId * 3], GameConfig.fontResources[fontId * 3 + 1], GameConfig.fontResources[fontId * 3 + 2]);
        }
        try {
            // A failure skips the remaining loads of this block; the draws that use uiSprites and
            // panelFrame check them for null.
            uiSprites = new ItemIcon(65543);
            logoPicture = new ItemIcon(65542);
            panelFrame = new ItemIcon(65545);
            itemBackdrop = new ItemIcon(65544);
        } catch (Exception ignored) {}
        ResourceLoader.close();
        // Each slot gets one progress flag per loaded level row. A slot whose load leaves
        // goalRows null keeps a null entry.
        savedGoalsMet = new boolean[16][];
        // Each call reads the chapter levelNumber % 4 of file levelNumber / 4 into goalRows, so
        // the row length is that level's goal count.
        for (byte levelNumber = 0; levelNumber < savedGoalsMet.length; levelNumber++) {
            loadLevelFile(levelNumber);
            if (goalRows != null) {
                savedGoalsMet[levelNumber] = new boolean[goalRows.length];
            }
        }
        // Boss slots (slot % 4 == 3) and unlisted slots are left out. Every counted slot needs a
        // row here, or reading its length fails.
        int entryCount = 0;
        for (int slot = 0; slot < 16; slot++) {
            if (slot % 4 != 3 && levelMenuRow[slot] != -1) {
                entryCount += savedGoalsMet[slot].length;
            }
        }
        // 80% of all level entries
        GameConfig.thresholds[3] = (byte) (80 * entryCount / 100);
        // Pack 23 holds the sounds, and all of them are preloaded while it is open.
        ResourceLoader.openPack(23);
        SoundManager.init();
        SoundManager.preloadAll();
        SoundManager.setVibrationEnabled(false);
        ResourceLoader.close();
        // random must exist before any randomBelow call in the stages.
        random = new Random();
        saveTimeTables();
        // loadProgress falls back to resetProgress when no record can be read, and the
        // saveProgress after it writes the resulting state straight back.
        loadProgress();
        saveProgress();
        // Score tables come from record 2, or from defaults if it cannot be read.
        loadTimeTables();
        initialized = true;
        // The language choice comes first; changeState sets state last, after building its screen.
        changeState(1, 0);
    }


	/**
	 * Advances one frame: delta is the elapsed milliseconds and keys the key bits of this frame.
	 * The hold and loading flags take priority over every state; otherwise the fade clock advances
	 * and the branch of the current state runs.
	 */
	public static final void update(int delta, int keys)
	{
		if (interrupted) {
			// Clocks keep running until the '*' key (code 42) is pressed
			pausedTime += delta;
			currentTime += delta;
			if (GameScreen.lastPressedKey == GameScreen.KEY_STAR) {
				GameScreen.lastPressedKey = -1;
				interrupted = false;
				GameScreen.clearAllKeys();
			}
			return;
		}
		// Loading advances the bar by 10 per update, so a bar of 100 clears after ten updates.
		if (loading) {
			advanceProgress(10);
			return;
		}
		// The fade of the menus runs for 500 ms.
		if (state != 5 && (stateTimer += delta) > 500) {
			stateTimer = 500;
		}
		// Each branch consumes its keys with clearAllKeys, so one press acts once.
		switch (state) {
			case 0 :
				return;
			case 2 :
				// soundChoice -1 means nothing is chosen yet. The chosen index is applied on the
				// following update: only index 1 enables sound.
				if (soundChoice == -1) {
					boolean chosen = soundMenu.handleKey(keys);
					GameScreen.clearAllKeys();
					if (chosen) {
						soundChoice = soundMenu.selectedIndex;
						startTransition((byte)1, 0);
					}
				} else {
					SoundManager.setSoundEnabled(soundChoice == 1);
					changeState(3, 0);
				}
				dirty3 = false;
				break;
			// Main menu: subState decides whether the list, a command screen or a one-update
			// transition handles this frame.
			case 4 :
				switch (subState) {
					// After a command screen starts, one update passes before it takes keys, so
					// the confirming press does not also act on it.
					case 4 :
						dirty3 = false;
						subState = 2;
						break;
					case 0 :
						// handleKey reports a confirmed item, and selectMenu maps its position to
						// a command.
						boolean itemChosen = mainMenu.handleKey(keys);
						GameScreen.clearAllKeys();
						if (itemChosen) {
							selectMenu(mainMenu.selectedIndex, true);
							break;
						}
						break;
					// Deferred release of the command screen, one update after exitMenu started
					// the fade.
					case 5 :
						dirty3 = false;
						cleanupMenu(command);
						command = -1;
						subState = 0;
						break;
					case 2 :
						// Text screens and options wait for subState 5 to be released; the
						// new-game and exit panels release at once.
						boolean deferCleanup = true;
						switch (command) {
							case 5 :
								updateDialogPaging(keys);
								GameScreen.clearAllKeys();
								break;
							case 3 :
								handleOptions(delta, keys);
								break;
							case 6 :
								updateDialogPaging(keys);
								GameScreen.clearAllKeys();
								break;
							case 1 :
								deferCleanup = false;
								handleNewGame(delta, keys);
								break;
							case 4 :
								updateDialogPaging(keys);
								GameScreen.clearAllKeys();
								break;
							case 7 :
								deferCleanup = false;
								boolean exitChosen = exitPanel.handleKey(keys);
								GameScreen.clearAllKeys();
								if (exitChosen) {
									// Index 1 of yesNoItems confirms leaving the application;
									// index 0 returns to the list.
									if (exitPanel.selectedIndex == 1) {
										GameMIDlet.instance.shutdown();
										break;
									}
									exitMenu(false);
								}
								break;
						}
						// The back bit rebuilds the main menu first, because new-game and options
						// may have changed hasProgress and with it the entries.
						if ((keys & 0x80) != 0) {
							setupMainMenu();
							exitMenu(deferCleanup);
						}
						GameScreen.clearAllKeys();
						break;
					case 6 :
						dirty3 = false;
						subState = 0;
				}
				break;
			// Splash frames: key 0x40 skips straight to the main menu and its music.
			case 3 :
				if ((keys & 0x40) != 0) {
					GameScreen.clearAllKeys();
					changeState(4, 0);
					SoundManager.playMusic(1, 1);
				} else {
					dirty3 = false;
					if (splashTimer > 0) {
						// splashTimer counts down by delta. When it reaches 0, the next update loads
						// the next frame. For example, 3000 ms at 50 ms per update lasts 60
						// updates.
						if ((splashTimer -= delta) <= 0) {
							splashTimer = 0;
							startTransition((byte)1, 0);
						}
					} else {
						// A finished frame's timer restarts at 3000 and the next frame replaces
						// it.
						splashTimer = 3000;
						loadFrame(++splashIndex);
						if (splashIndex == 2) {
							SoundManager.stopAll();
							SoundManager.playEffect(25);
						} else if (splashIndex == 3) {
							changeState(4, 0);
							SoundManager.playMusic(1, 1);
						}
						startTransition((byte)0, 0);
					}
				}
				break;
			// Language list: after a row is confirmed the fade starts, and the following update
			// loads that language's texts.
			case 1 :
				if (autoLoaded) {
					changeState(2, 0);
				} else {
					if (languageIndex == -1) {
						boolean chosen = languageMenu.handleKey(keys);
						GameScreen.clearAllKeys();
						if (chosen) {
							languageIndex = languageMenu.selectedIndex;
							startTransition((byte)1, 0);
						}
					} else {
						if ("es".equals("multi"))
							languageCode = (languageCode = new String(languageFiles[languageIndex])).substring(0, languageCode.length() - 4);
						// loadTexts calls startProgress, so the bar shows while the texts load.
						loadTexts(languageFiles[languageIndex]);
						changeState(2, 0);
					}
					dirty3 = false;
				}
				break;
			// The game: the letterbox bars ease toward 20 or 0 by 3 pixels per update, e.g. 0, 3,
			// 6, ..., 18, then 20.
			case 5 :
				if (cutsceneActive) {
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
						updateGame(delta, keys);
						break;
					case 4 :
						// On the briefing the back bit returns to the level list with the same
						// level selected; on the results screen it is ignored.
						if ((keys & 0x80) != 0) {
							if (!showingResults) {
								int savedSelected = selectedLevel;
								switchMode(1);
								selectedLevel = savedSelected;
							}
						} else if ((keys & 0x10) != 0) {
							if (showingResults)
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
	 * Stops the game: clears the init flag, drops the random source and leaves the current state
	 * through changeState, which frees its resources and ends in state 0.
	 */
	public static final void reset()
	{
		initialized = false;
		random = null;
		changeState(0, 0);
	}

	/**
	 * Leaves the current state, freeing what it built, then builds newState; firstMode is the mode
	 * used when entering state 5. state stays 0 in between, so update and paint treat the switch
	 * as idle.
	 */
	private static final void changeState(int newState, int firstMode)
	{
		int oldState = state;
		state = 0;
		// Release the resources of the state being left
		switch (oldState) {
			case 1 :
				languageNames = null;
				languageFiles = null;
				if (languageMenu != null) {
					languageMenu.clear();
					languageMenu = null;
				}
				break;
			case 2 :
				soundQuestion = null;
				soundMenuItems = null;
				if (soundMenu != null) {
					soundMenu.clear();
					soundMenu = null;
				}
				break;
			case 3 :
				if (splashPictures != null) {
					for (int index = 0; index < splashPictures.length; index++) {
						if (splashPictures[index] != null) {
							// The bitmap reference is cleared too, so the System.gc below can
							// reclaim it.
							splashPictures[index].image = null;
							splashPictures[index] = null;
						}
					}
					splashPictures = null;
				}
				// Pack 2 stays open for the whole splash because loadFrame reads each frame from
				// it; it is closed here on leaving.
				ResourceLoader.close();
				break;
			case 4 :
				if (mainMenu != null) {
					mainMenu.clear();
					mainMenu = null;
				}
				if (titlePicture != null) {
					titlePicture.image = null;
					titlePicture = null;
				}
				break;
			case 5 :
				// Leaving the game ends its mode, so switchMode frees the list, play or briefing
				// resources.
				switchMode(0);
				break;
			default :
				break;
		}
		// Collected before the new state loads, so old and new images are not held at the same
		// time.
		System.gc();
		GameScreen.clearAllKeys();
		switch (newState) {
			case 1 :
				autoLoaded = false;
				if ("es".equals("multi")) {
					languageIndex = -1;
					loadLanguages();
					(languageMenu = new MenuList()).items = languageNames;
					languageMenu.itemFont = 1;
					languageMenu.rowIcon = itemBackdrop;
					languageMenu.rowIconAlign = 5;
					languageMenu.listAlign = 5;
					languageMenu.itemAlign = 5;
					languageMenu.updateItemCount();
					startTransition((byte)0, 0);
					break;
				}
				// Without a language list the fixed text file is loaded at once, and the next
				// update passes to state 2.
				autoLoaded = true;
				loadTexts("es.dat".getBytes());
				break;
			case 2 :
				dirty = false;
				// -1 means the question is still open.
				soundChoice = -1;
				soundQuestion = getText(1);
				soundMenuItems = yesNoItems;
				(soundMenu = new MenuList()).text = soundQuestion;
				soundMenu.icon = itemBackdrop;
				soundMenu.iconAlign = 5;
				soundMenu.textFont = 1;
				soundMenu.textAlign = 5;
				soundMenu.headingTextAlign = 5;
				soundMenu.items = soundMenuItems;
				soundMenu.itemFont = 1;
				soundMenu.rowIcon = itemBackdrop;
				soundMenu.rowIconAlign = 5;
				soundMenu.listAlign = 5;
				soundMenu.itemAlign = 5;
				soundMenu.selectedIndex = 0;
				soundMenu.updateItemCount();
				startTransition((byte)0, 0);
				break;
			case 3 :
				splashIndex = 0;
				splashTimer = 3000;
				// The splash pack is opened here and closed when state 3 ends.
				ResourceLoader.openPack(2);
				// The bar shows while the first frame loads, and updateProgress(100) then fills
				// it.
				startProgress(100);
				loadFrame(splashIndex);
				updateProgress(100);
				SoundManager.playMusic(0, 1);
				startTransition((byte)0, 0);
				break;
			case 4 :
				// The loading steps add up to 100: 10 for the menu, 40 twice for the title picture
				// and 10 at the end.
				startProgress(100);
				ResourceLoader.openPack(3);
				setupMainMenu();
				updateProgress(10);
				try {
					if ("es".equals("multi"))
						titlePicture = new ItemIcon("title_screen_" + languageCode + ".png");
					else
						titlePicture = new ItemIcon("title_screen_es.png");
					updateProgress(40);
					updateProgress(40);
				} catch (Exception ex) {
				}
				updateProgress(10);
				startTransition((byte)0, 0);
				ResourceLoader.close();
				// Entering at 6 gives one update before the list takes keys.
				subState = 6;
				break;
			case 5 :
				// mode is set to 0 first, so switchMode frees nothing left from an earlier game.
				mode = 0;
				switchMode(firstMode);
		}
		// Set last, so update and paint see the new state only once it is built.
		state = newState;
	}

	/**
	 * Draws a 7x6 region of uiSprites anchored by its bottom-right corner, 4 pixels in from the
	 * screen's bottom-right corner; anchor 40 is BOTTOM | RIGHT.
	 */
	private static final void drawSkipIcon(Graphics graphics)
	{
		if (uiSprites != null) {
			uiSprites.drawRegion(graphics, 0, 10, 7, 6, GameScreen.width - 4, GameScreen.height - 4, 40);
		}
	}

	/**
	 * Same placement as the skip icon, with the 6x3 back icon region.
	 */
	private static final void drawBackIcon(Graphics graphics)
	{
		if (uiSprites != null) {
			uiSprites.drawRegion(graphics, 13, 10, 6, 3, GameScreen.width - 4, GameScreen.height - 4, 40);
		}
	}

	/**
	 * duration is doubled into cooldown, while SoundManager.vibrate always gets 200.
	 */
	private static final void vibrate(int duration)
	{
		if (cooldown <= 0) {
			cooldown = duration << 1;
			SoundManager.vibrate(200);
		}
	}

	/**
	 * Reads the language index resource: a count byte, then for each language a length-prefixed
	 * name and a length-prefixed file name. A read failure leaves the arrays as filled so far.
	 */
	private static final void loadLanguages()
	{
		try {
			InputStream stream;
			int count;
			languageNames = new byte[count = (stream = GameMIDlet.instance
					.getClass().getResourceAsStream("/multi.dat")).read()][];
			languageFiles = new byte[count][];
			for (int index = 0; index < count; index++) {
				byte[] rowBytes = new byte[stream.read()];
				stream.read(rowBytes);
				languageNames[index] = rowBytes;
				byte[] frameBytes = new byte[stream.read()];
				stream.read(frameBytes);
				languageFiles[index] = frameBytes;
			}
			stream.close();
		} catch (Exception ex) {
		}
	}

	/**
	 * Loads all texts of the named file: an int count, then for each text a short length and that
	 * many bytes. After the texts it builds the yes/no items (texts 17 and 16) and the two
	 * soft-key labels (texts 89 and 90). The bar moves one step per text and one more at the end.
	 */
	private static final void loadTexts(byte[] nameBytes)
	{
		try {
			String path = new String("/"
					+ new String(nameBytes));
			DataInputStream stream;
			int count;
			texts = new byte[count = (stream = new DataInputStream(
					GameMIDlet.instance.getClass().getResourceAsStream(path)))
					.readInt()][];
			startProgress(count + 1);
			for (int index = 0; index < count; index++) {
				short size = stream.readShort();
				texts[index] = new byte[size];
				stream.read(texts[index]);
				updateProgress(1);
			}
			stream.close();
			(yesNoItems = new byte[2][])[0] = getText(17);
			yesNoItems[1] = getText(16);
			(softKeyLabels = new String[2])[0] = new String(getText(89));
			softKeyLabels[1] = new String(getText(90));
			updateProgress(1);
		} catch (Exception ex) {
		}
	}

	/**
	 * Shows splash frame index in the single slot, releasing the previous frame's image first. The
	 * resource id is a fixed base plus the index; a failed load leaves the slot empty, and paint
	 * then draws nothing there.
	 */
	private static final void loadFrame(int index)
	{
		if (splashPictures == null) {
			splashPictures = new ItemIcon[1];
		} else if (splashPictures[0] != null) {
			splashPictures[0].image = null;
			splashPictures[0] = null;
		}
		try {
			splashPictures[0] = new ItemIcon(ResourceLoader
					.getResourceById(index + 131072));
		} catch (Exception ex) {
		}
	}

	/**
	 * Rebuilds the main menu list, with the extra first entry only when hasProgress is set.
	 */
	private static final void setupMainMenu()
	{
		if (mainMenuItems != null) {
			mainMenuItems = null;
		}
		if (mainMenu != null) {
			mainMenu.clear();
			mainMenu = null;
		}
		System.gc();
		int count = 7;
		// Without hasProgress there are 7 items and the offset of 1 shifts each text down a slot.
		// For example, text 9 lands at index 0 and text 10 is left out.
		int offset = 1;
		if (hasProgress) {
			count = 8;
			offset = 0;
		}
		mainMenuItems = new byte[count][];
		if (hasProgress) {
			mainMenuItems[0 - offset] = getText(10);
		}
		mainMenuItems[1 - offset] = getText(9);
		mainMenuItems[2 - offset] = getText(22);
		mainMenuItems[3 - offset] = getText(6);
		mainMenuItems[4 - offset] = getText(12);
		mainMenuItems[5 - offset] = getText(7);
		mainMenuItems[6 - offset] = getText(8);
		mainMenuItems[7 - offset] = getText(11);
		(mainMenu = new MenuList()).items = mainMenuItems;
		// The list shows one item at a time (visibleCount 1), and paint places it across the
		// bottom quarter of the screen.
		mainMenu.itemFont = 1;
		mainMenu.listAlign = 5;
		mainMenu.itemAlign = 5;
		mainMenu.rowIconAlign = 5;
		mainMenu.visibleCount = 1;
		mainMenu.highlighted = true;
		mainMenu.panelMarginLeft = 0;
		mainMenu.panelMarginRight = 0;
		mainMenu.updateItemCount();
	}

	/**
	 * Runs a main menu command. With fromUser, selection is a list position that still needs the
	 * hasProgress shift; internal calls pass a command number directly.
	 */
	private static final void selectMenu(int selection, boolean fromUser)
	{
		// Without the extra first entry, menu positions are shifted by one
		if (!hasProgress && fromUser)
			if (selection >= 0) {
				command = selection + 1;
			} else {
				command = selection;
			}
		else {
			command = selection;
		}
		switch (command) {
			// Continue: opens the level list. selectedLevel is set after changeState, because
			// entering the list runs switchMode.
			case 0 :
				changeState(5, 1);
				selectedLevel = levelsReached - 1;
				break;
			case 1 :
				// The panel starts one screen height down and slides up in paint.
				panelSlideY = GameScreen.height;
				if (hasProgress) {
					newGamePanel = new MenuList();
					newGameQuestion = getText(33);
					newGameItems = yesNoItems;
					newGamePanel.text = newGameQuestion;
					newGamePanel.textAlign = 5;
					newGamePanel.headingTextAlign = 5;
					newGamePanel.textFont = 1;
					newGamePanel.items = newGameItems;
					newGamePanel.itemFont = 1;
					newGamePanel.listAlign = 5;
					newGamePanel.itemAlign = 5;
					newGamePanel.highlighted = true;
					newGamePanel.laidOut = false;
					newGamePanel.selectedIndex = 0;
					newGamePanel.updateItemCount();
					// newGameStep and the preselected item differ by layout: index 0 with text 33, or
					// index 1 with text 34.
					newGameStep = 0;
				} else {
					(newGamePanel = new MenuList()).text = (newGameQuestion = getText(34));
					newGamePanel.textAlign = 5;
					newGamePanel.headingTextAlign = 5;
					newGamePanel.textFont = 1;
					newGamePanel.items = (newGameItems = yesNoItems);
					newGamePanel.itemFont = 1;
					newGamePanel.listAlign = 5;
					newGamePanel.itemAlign = 5;
					newGamePanel.selectedIndex = 1;
					newGamePanel.highlighted = true;
					newGamePanel.laidOut = false;
					newGamePanel.updateItemCount();
					newGameStep = 1;
				}
				subState = 2;
				break;
			// Starts the bonus stage directly: state and mode are set by hand, and initGame sees
			// levelIndex 20, sets the bonus score mask and calls initStage(2).
			case 2 :
				panelSlideY = GameScreen.height;
				state = 5;
				mode = 2;
				levelIndex = 20;
				initGame();
				break;
			// Options opened from the main menu include the delete row.
			case 3 :
				setupOptions(true);
				panelSlideY = 0;
				// Every command screen starts with a fade in the same colour.
				startTransition((byte)0, 8866070);
				subState = 4;
				break;
			// Commands 5 and 6 show texts 13 and 14 in a panel 10 pixels narrower than the screen
			// and 98 pixels high.
			case 5 :
				pagingEnabled = true;
				setDialogText(GameScreen.width - 10, 98, getText(13));
				panelSlideY = 0;
				startTransition((byte)0, 8866070);
				subState = 4;
				break;
			case 6 :
				pagingEnabled = true;
				setDialogText(GameScreen.width - 10, 98, getText(14));
				panelSlideY = 0;
				startTransition((byte)0, 8866070);
				subState = 4;
				break;
			// Exit question, preselecting index 0, the answer that stays.
			case 7 :
				panelSlideY = GameScreen.height;
				exitQuestion = getText(37);
				exitItems = yesNoItems;
				(exitPanel = new MenuList()).text = exitQuestion;
				exitPanel.textFont = 1;
				exitPanel.textAlign = 5;
				exitPanel.headingTextAlign = 5;
				exitPanel.items = exitItems;
				exitPanel.itemFont = 1;
				exitPanel.listAlign = 5;
				exitPanel.itemAlign = 5;
				exitPanel.selectedIndex = 0;
				exitPanel.highlighted = true;
				exitPanel.laidOut = false;
				exitPanel.updateItemCount();
				subState = 2;
				break;
			// Score tables. Each row is three initials, a space, '{' so the score aligns right,
			// the digits and '#' to end the line, then '}' back to left alignment. A '`' page
			// break separates the two tables when both are shown.
			case 4 :
				if (fromUser) {
					scoreTableMask = 3;
				}
				// Build the score table text: bit 0 selects the first table, bit 1 the second
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				try {
					// scoreTableMask is a bit mask, and a user request sets 3, which shows both tables.
					if ((scoreTableMask & 1) != 0) {
						stream.write(getText(35));
						for (int row = 0; row < 5; row++) {
							stream
									.write(highScoreInitials[row][0] + 0);
							stream
									.write(highScoreInitials[row][1] + 0);
							stream
									.write(highScoreInitials[row][2]
											+ 0);
							stream.write(' ');
							stream.write('{');
							// Scores are 8-byte big-endian values, read back by bytesToLong.
							long value = bytesToLong(
									highScores[row], 0, 8);
							stream.write(("" + value).getBytes());
							stream.write('#');
							if (row < 4) {
								stream.write('}');
							} else if ((scoreTableMask & 2) != 0 && (scoreTableMask & 1) != 0) {
								stream.write('}');
							} else {
								stream.write(' ');
							}
						}
					}
					if ((scoreTableMask & 2) != 0 && (scoreTableMask & 1) != 0) {
						stream.write('`');
					}
					if ((scoreTableMask & 2) != 0) {
						stream.write(getText(36));
						for (int row = 0; row < 5; row++) {
							stream
									.write(bonusInitials[row][0]
											+ 0);
							stream
									.write(bonusInitials[row][1]
											+ 0);
							stream
									.write(bonusInitials[row][2]
											+ 0);
							stream.write(' ');
							stream.write('{');
							long value = bytesToLong(
									bonusScores[row], 0, 8);
							stream.write(("" + value).getBytes());
							stream.write('#');
							if (row < 4) {
								stream.write('}');
							} else {
								stream.write(' ');
							}
						}
					}
					scoreTableText = stream.toByteArray();
					((ByteArrayOutputStream)null).close();
				} catch (Exception ex) {
				}
				pagingEnabled = true;
				setDialogText(GameScreen.width - 10, 98, scoreTableText);
				panelSlideY = 0;
				startTransition((byte)0, 8866070);
				subState = 4;
		}
	}

	/**
	 * Frees what command 'which' built. Text commands drop the wrap tables, and options save
	 * progress and drop their panels.
	 */
	private static final void cleanupMenu(int which)
	{
		switch (which) {
			case 1 :
				if (newGamePanel != null) {
					newGamePanel.clear();
					newGamePanel = null;
				}
				newGameItems = null;
				newGameQuestion = null;
				break;
			case 4 :
				resetWrapState(true, true);
				break;
			case 3 :
				disposeOptions();
				break;
			case 5 :
			case 6 :
				resetWrapState(true, true);
				break;
			case 7 :
				if (exitPanel != null) {
					exitPanel.clear();
					exitPanel = null;
				}
				exitQuestion = null;
				exitItems = null;
		}
	}

	/**
	 * With deferCleanup, cleanup waits for subState 5 on the next update. Otherwise the command's
	 * resources are released immediately and command is reset to -1.
	 */
	private static final void exitMenu(boolean deferCleanup)
	{
		startTransition((byte)1, 8866070);
		if (deferCleanup) {
			subState = 5;
		} else {
			int previous = command;
			command = -1;
			subState = 0;
			cleanupMenu(previous);
		}
	}


	/**
	 * Handles the two new-game questions. At step 0, shown only with saved progress, index 1
	 * erases it and moves to step 1. At step 1, index 1 starts level 18 and any other answer opens
	 * the level list.
	 */
	private static final void handleNewGame(int delta, int keyState) {
		boolean clicked = newGamePanel.handleKey(keyState);
		GameScreen.clearAllKeys();
		if (newGameStep == 0) {
			if (clicked) {
				if (newGamePanel.selectedIndex == 1) {
					/* New Game - wipe progress and ask to confirm */
					finalScore = 0L;
					hasProgress = false;
					levelsReached = 1;
					for (int i = 0; i < savedGoalsMet.length; i++) {
						if (savedGoalsMet[i] != null) {
							for (int j = 0; j < savedGoalsMet[i].length; j++) {
								savedGoalsMet[i][j] = false;
							}
						}
					}
					// The erase is written to storage at once, so it holds even if the player
					// leaves now.
					saveProgress();
					// newGameStep tracks the panel stage: 0 is the erase question, 1 the tutorial
					// question.
					newGameStep = 1;
					newGameQuestion = getText(34);
					newGameItems = yesNoItems;
					newGamePanel.text = newGameQuestion;
					newGamePanel.textFont = 1;
					newGamePanel.textAlign = 5;
					newGamePanel.headingTextAlign = 5;
					newGamePanel.itemFont = 1;
					newGamePanel.items = newGameItems;
					newGamePanel.listAlign = 5;
					newGamePanel.itemAlign = 5;
					newGamePanel.selectedIndex = 0;
					newGamePanel.highlighted = true;
					newGamePanel.laidOut = false;
					newGamePanel.updateItemCount();
					return;
				}
				// Index 0 keeps the progress and returns to the main menu.
				setupMainMenu();
				exitMenu(false);
				return;
			}
		} else if (newGameStep == 1 && clicked) {
			// Row 1 starts level 18 through changeState(5, 2); any other row resets finalScore and
			// uses changeState(5, 1).
			if (newGamePanel.selectedIndex == 1) {
				levelIndex = 18;
				dialogTextIndex = 22;
				changeState(5, 2);
				// After the game is set up, goalRows is loaded from chapter 0 of file 0.
				loadLevelFile(0);
				return;
			}
			finalScore = 0L;
			// Entering state 5 with mode 1 opens the level list.
			changeState(5, 1);
		}
	}

	/**
	 * Builds the options list and the delete question. withExtra adds the second row, which leads
	 * to the delete question.
	 */
	private static final void setupOptions(boolean withExtra) {
		showDeleteOption = withExtra;
		byte[] itemTypes = null;
		// row of the extra option; only reachable when that row is shown
		byte extraIndex = (byte) ((showDeleteOption ? 2 : -1) - 1);
		try {
			// itemTypes holds one type byte per row: 2 for the sound toggle and 0 for the plain
			// extra row.
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			stream.write(2);
			if (showDeleteOption) {
				stream.write(0);
			}
			itemTypes = stream.toByteArray();
			stream.close();
			optionRows = new byte[1 + (showDeleteOption ? 1 : 0)][];
			// Toggle row layout: the current value byte (1 when effectVolume > 0), then texts 91,
			// 92 and 93, each after a length byte.
			ByteArrayOutputStream soundRow = new ByteArrayOutputStream();
			soundRow.write((byte) (SoundManager.effectVolume > 0 ? 1 : 0));
			soundRow.write(getText(91).length);
			soundRow.write(getText(91));
			soundRow.write(getText(92).length);
			soundRow.write(getText(92));
			soundRow.write(getText(93).length);
			soundRow.write(getText(93));
			optionRows[0] = soundRow.toByteArray();
			soundRow.close();
			if (showDeleteOption) {
				ByteArrayOutputStream extraRow = new ByteArrayOutputStream();
				extraRow.write(getText(5));
				optionRows[extraIndex] = extraRow.toByteArray();
				extraRow.close();
			}
		} catch (Exception e) {}
		optionsActive = true;
		optionsMenu = new MenuList();
		optionsMenu.items = optionRows;
		optionsMenu.itemFont = 1;
		optionsMenu.itemTypes = itemTypes;
		optionsMenu.listAlign = 5;
		optionsMenu.itemAlign = 5;
		optionsMenu.updateItemCount();
		deleteQuestion = getText(88);
		deleteItems = yesNoItems;
		deletePanel = new MenuList();
		deletePanel.text = deleteQuestion;
		deletePanel.textFont = 1;
		deletePanel.textAlign = 5;
		deletePanel.headingTextAlign = 5;
		deletePanel.items = deleteItems;
		deletePanel.itemFont = 1;
		deletePanel.selectedIndex = 0;
		deletePanel.listAlign = 5;
		deletePanel.itemAlign = 5;
		deletePanel.highlighted = true;
		deletePanel.updateItemCount();
	}

	/**
	 * While the list is active, confirm toggles row 0 or switches to the delete question from the
	 * extra row. Key bits 1 and 2 set the toggle off and on, and the back bit writes the toggle
	 * value to both volumes. While the question is active, index 1 deletes the saved progress.
	 */
	private static final void handleOptions(int delta, int keyState) {
		byte extraIndex = (byte) ((showDeleteOption ? 2 : -1) - 1);
		if (optionsActive) {
			if (optionsMenu.handleKey(keyState)) {
				if (optionsMenu.selectedIndex == 0) {
					// 1 - value flips between 0 and 1.
					optionRows[0][0] = (byte) (1 - optionRows[0][0]);
				}
				if (optionsMenu.selectedIndex == extraIndex) {
					optionsActive = false;
				}
			} else if ((keyState & 1) != 0) {
				if (optionsMenu.selectedIndex == 0) {
					optionsMenu.setPressed(false);
					optionRows[0][0] = 0;
				}
			} else if ((keyState & 2) != 0) {
				if (optionsMenu.selectedIndex == 0) {
					optionsMenu.setPressed(true);
					optionRows[0][0] = 1;
				}
			} else if ((keyState & 0x80) != 0) {
				SoundManager.setEffectVolume(optionRows[0][0]);
				SoundManager.setMusicVolume(optionRows[0][0]);
			}
			GameScreen.clearAllKeys();
			return;
		}
		boolean clicked = deletePanel.handleKey(keyState);
		GameScreen.clearAllKeys();
		if (clicked) {
			if (deletePanel.selectedIndex == 1) {
				/* delete saved progress */
				try {
					// The record store is deleted by name; failures, such as a store that does not
					// exist, are ignored.
					RecordStore.deleteRecordStore("wwwfools");
				} catch (Exception e) {}
				// Progress is reloaded from storage, then the score and flag are cleared and the
				// main menu is rebuilt without its extra entry.
				loadProgress();
				finalScore = 0L;
				hasProgress = false;
				setupMainMenu();
			}
			optionsActive = true;
		}
	}

	/**
	 * Saves progress, which stores the volume byte, then drops the options panels; optionsMenu
	 * must exist when this runs.
	 */
	private static final void disposeOptions() {
		saveProgress();
		if (deletePanel != null) {
			deletePanel.clear();
			deletePanel = null;
		}
		optionsMenu.clear();
		optionsMenu = null;
		deleteQuestion = null;
		deleteItems = null;
	}

	/**
	 * Leaves the current mode of state 5, freeing its resources, then enters newMode; mode stays 0
	 * while this runs.
	 */
	private static final void switchMode(int newMode) {
		cutsceneActive = false;
		int oldMode = mode;
		mode = 0;
		switch (oldMode) {
		case 1:
			if (levelListMenu != null) {
				levelListMenu.clear();
				levelListMenu = null;
			}
			if (titlePicture != null) {
				titlePicture.image = null;
				titlePicture = null;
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
			stageActive = false;
			cutsceneActive = false;
			// The kind-5 and kind-2 stages own extra sprites that only these branches free.
			if (bossKind == 5) {
				if (standingPlatform != null) {
					standingPlatform.dispose();
					standingPlatform = null;
				}
				if (touchMarker != null) {
					touchMarker.dispose();
					touchMarker = null;
				}
				if (fallingRock != null) {
					fallingRock.dispose();
					fallingRock = null;
				}
				if (risingPlatforms != null) {
					risingPlatforms.removeAllElements();
					risingPlatforms = null;
				}
				System.gc();
			} else if (bossKind == 2) {
				if (jetpackItem != null) {
					jetpackItem.dispose();
					jetpackItem = null;
				}
				if (jetpackFlame != null) {
					jetpackFlame.dispose();
					jetpackFlame = null;
				}
				if (bonusItem != null) {
					bonusItem.dispose();
					bonusItem = null;
				}
				if (bombs != null) {
					for (int i = 0; i < bombs.length; i++) {
						if (bombs[i] != null) {
							bombs[i].dispose();
							bombs[i] = null;
						}
					}
				}
				if (bombColliders != null) {
					for (int i = 0; i < bombColliders.length; i++) {
						if (bombColliders[i] != null) {
							bombColliders[i].dispose();
							bombColliders[i] = null;
						}
					}
				}
				if (bombWarnings != null) {
					for (int i = 0; i < bombWarnings.length; i++) {
						if (bombWarnings[i] != null) {
							bombWarnings[i].dispose();
							bombWarnings[i] = null;
						}
					}
				}
			}
			System.gc();
			if (boss != null) {
				boss.release();
				boss = null;
			}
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
			if (goalIcons != null) {
				goalIcons.image = null;
				goalIcons = null;
			}
			if (goalDoneMark != null) {
				goalDoneMark.image = null;
				goalDoneMark = null;
			}
			break;
		case 5:
			resetWrapState(true, true);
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
			// levelMenuRow maps a level index to its menu row, with -1 meaning the level is not listed;
			// the count of listed levels sets the number of rows.
			for (int i = 0; i < 16; i++) {
				if (levelMenuRow[i] != -1) {
					length++;
				}
			}
			byte[][] levelStrings = new byte[length][];
			// Every row but the last names a normal level; the last row is built after the loop.
			for (int row = 0; row < length - 1; row++) {
				int level = 0;
				// Searches for the slot listed at this row. Starting at j = row works because no
				// slot's row is larger than its index.
				for (int j = row; j < 16; j++) {
					if (levelMenuRow[j] == row) {
						level = j;
					}
				}
				// Example: row 3 is slot 4, so section 1, stage 0 gives text 39, "-1" and the
				// solved count of slot 4 out of its goal count.
				int section = level / 4;
				int stage = level % 4;
				if ("small".equals("small_extended")) {
					levelStrings[row] = new StringBuffer().append(new String(getText(38))).append("-")
							.append(row + 1).append(" (").append(countSolved(level)).append("/")
							.append(savedGoalsMet[level].length).append(")").toString().getBytes();
				} else {
					String sectionName;
					switch (section) {
					case 1:
						sectionName = new String(getText(39));
						break;
					case 2:
						sectionName = new String(getText(40));
						break;
					case 3:
						sectionName = new String(getText(41));
						break;
					default:
						sectionName = new String(getText(38));
						break;
					}
					levelStrings[row] = new StringBuffer().append(sectionName).append("-").append(stage + 1)
							.append(" (").append(countSolved(level)).append("/")
							.append(savedGoalsMet[level].length).append(")").toString().getBytes();
				}
				// Rows past the last unlocked level show text 42 in place of their name.
				if (row > levelMenuRow[lastUnlockedIndex()]) {
					levelStrings[row] = getText(42);
				}
			}
			// The last row (slot 15) opens once the solved goals reach GameConfig.thresholds[3].
			// Until then it shows how many are missing: a threshold of 32 with 20 solved shows 12.
			int totalCompleted = countAllSolved();
			if (totalCompleted >= GameConfig.thresholds[3]) {
				if (length - 1 == levelMenuRow[lastUnlockedIndex()]) {
					levelStrings[length - 1] = getText(97);
				} else {
					levelStrings[length - 1] = getText(42);
				}
			} else {
				levelStrings[length - 1] = new StringBuffer().append(new String(getText(95))).append(" ")
						.append(GameConfig.thresholds[3] - totalCompleted).append(" ")
						.append(new String(getText(96))).toString().getBytes();
			}
			levelListMenu = new MenuList();
			levelListMenu.items = levelStrings;
			levelListMenu.itemFont = 1;
			levelListMenu.listAlign = 0;
			levelListMenu.itemAlign = 4;
			levelListMenu.rowIconAlign = 0;
			// Example: a 320 px screen with a 16 px line height gives 20 - 4 = 16 visible rows.
			levelListMenu.visibleCount = GameScreen.height / BitmapFont.getLineHeight(1) - 4;
			levelListMenu.highlighted = true;
			levelListMenu.panelMarginRight = 10;
			levelListMenu.panelMarginLeft = 10;
			// The list opens on the last unlocked row.
			levelListMenu.selectedIndex = levelMenuRow[lastUnlockedIndex()];
			levelListMenu.updateItemCount();
			updateProgress(20);
			break;
		}
		case 2:
			initGame();
			break;
		case 4:
			setupBriefing(showingResults);
			break;
		// Tally start: shownScore starts at the level score and coinBonus at 100 per coin, so 12
		// coins give 1200.
		case 5:
			shownScore = levelScore;
			coinBonus = coins * 100;
			// 25 points for every second left of two minutes
			if ((timeBonus = (120L - (currentTime - pausedTime) / 1000L) * 25L) < 0L) {
				timeBonus = 0L;
			}
			// For example, 50 s of play give (120 - 50) * 25 = 1750, and any time past 120 s gives
			// 0.
			tallyStep = 0;
			tallyPhase = 0;
			break;
		default:
			break;
		}
		mode = newMode;
	}

	/**
	 * Counts the true flags in the saved row of level; the row must not be null.
	 */
	private static final int countSolved(int level) {
		int done = 0;
		for (int i = 0; i < savedGoalsMet[level].length; i++) {
			if (savedGoalsMet[level][i]) {
				done++;
			}
		}
		return done;
	}

	/**
	 * Returns the highest listed slot whose nearest listed slot below it has at least one solved
	 * goal, or 0. Example: if slot 2 has a solved goal and no higher slot qualifies, slot 4 is
	 * returned, since the scan steps past unlisted slot 3.
	 */
	private static final int lastUnlockedIndex() {
		for (int i = 15; i > 0; i--) {
			if (levelMenuRow[i] != -1) {
				int previous = i - 1;
				// The empty loop walks down past unlisted slots; slot 0 is listed, so it always
				// stops.
				for (byte order = levelMenuRow[previous]; order == -1; order = levelMenuRow[--previous]) {}
				if (countSolved(previous) > 0) {
					return i;
				}
			}
		}
		return 0;
	}

	/**
	 * Sums solved goals over all 16 slots; every slot needs a row.
	 */
	private static final int countAllSolved() {
		int totalCompleted = 0;
		for (int i = 0; i < 16; i++) {
			totalCompleted += countSolved(i);
		}
		return totalCompleted;
	}

	/**
	 * Handles the level list. Back returns to the main menu; a confirmed row is mapped to its
	 * slot, which opens only up to the last unlocked one. Normal slots open their briefing, the
	 * boss slot starts its stage at once when enough goals are solved, and a locked choice
	 * vibrates.
	 */
	private static final void handleLevelInput(int delta, int keyState) {
		boolean clicked = levelListMenu.handleKey(keyState);
		if ((keyState & 0x80) != 0) {
			changeState(4, 0);
		} else if (clicked) {
			for (int i = 0; i < 16; i++) {
				if (levelMenuRow[i] == levelListMenu.selectedIndex) {
					levelIndex = i;
				}
			}
			selectedLevel = levelIndex;
			boolean locked = true;
			if (levelIndex <= lastUnlockedIndex()) {
				if (levelIndex % 4 == 3) {
					/* Boss */
					if (GameConfig.thresholds[3] <= countAllSolved()) {
						// Only slot 15 of the slots with index % 4 == 3 has a row, so its section
						// 3 gives stage kind 5. Play mode is entered first, so initGame builds the
						// level and player before initStage takes over the screen.
						switchMode(2);
						int screenId = -1;
						int section = selectedLevel / 4;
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
						initStage(screenId);
					}
				} else {
					locked = false;
					showingResults = false;
					switchMode(4);
				}
			}
			if (locked) {
				vibrate(2);
			}
		}
		GameScreen.clearAllKeys();
	}

	/**
	 * Sets up mode 2: HUD buffers, projectile list, popups, HUD sprites, level, player, game over
	 * menu and default initials. Level 20 starts stage kind 2. Other non-boss levels start through
	 * startLevel, and the first stage of a section also opens its intro dialog.
	 */
	private static final void initGame() {
		hudOffset = 0;
		scoreTableMask = 1;
		// The buffers start as ASCII characters: '0' is 48, ':' is 58 and '+' is 43, so the clock
		// reads "00:00".
		countdownDigit = new byte[] { 48 };
		livesText = new byte[] { 48 };
		clockText = new byte[] { 48, 48, 58, 48, 48 };
		scoreText = new byte[] { 48, 48, 48, 48, 48 };
		coinText = new byte[] { 48, 48 };
		popupText = new byte[] { 43, 48, 48 };
		startProgress(100);
		// Pack 17 holds the HUD sheet, pack 7 the HUD and explosion sprites, and pack 6 the
		// player.
		ResourceLoader.openPack(17);
		projectiles = new Vector();
		updateProgress(5);
		scorePopups = new int[10][2][3];
		updateProgress(5);
		try {
			updateProgress(10);
			hudSheet = new ItemIcon(1114115);
			updateProgress(10);
			ResourceLoader.close();
			ResourceLoader.openPack(7);
			hudSprite = new Sprite("03huds");
			explosionSprite = new Sprite("01explosion_dynamite");
			updateProgress(10);
			ResourceLoader.close();
		} catch (Exception e) {}
		currentLevel = new Level();
		currentLevel.init();
		ResourceLoader.openPack(6);
		// An existing player object is reused rather than loaded again.
		if (player == null) {
			player = new PlayerController();
			player.load(!hasProgress);
		}
		gameOverMenu = new MenuList();
		gameOverMenu.text = getText(44);
		gameOverMenu.textFont = 1;
		gameOverMenu.textAlign = 5;
		gameOverMenu.headingTextAlign = 5;
		gameOverMenu.items = yesNoItems;
		gameOverMenu.itemFont = 1;
		gameOverMenu.listAlign = 5;
		gameOverMenu.itemAlign = 5;
		// The game over menu preselects index 1, the retry.
		gameOverMenu.selectedIndex = 1;
		gameOverMenu.highlighted = true;
		gameOverMenu.updateItemCount();
		dialogActive = false;
		dialogTextIndex = 22;
		nameCursor = 0;
		playerName = new char[3];
		playerName[0] = 'G';
		playerName[1] = 'L';
		playerName[2] = 'U';
		// The default dialog is wrapped now, so drawScrollingText has tables before any dialog
		// opens.
		setDialogText(GameScreen.width - 10 - 20, 85, getText(dialogTextIndex));
		ResourceLoader.close();
		if (levelIndex == 20) {
			scoreTableMask = 2;
			initStage(2);
			return;
		}
		if (levelIndex % 4 != 3) {
			startLevel(levelIndex);
			if (levelIndex != 20 && levelIndex != 18) {
				if ("small".equals("small_extended")) {
					if (levelIndex == 0) {
						dialogTextIndex = 17;
						showNextDialog(player.getX(), player.getY());
						return;
					}
				} else if (levelIndex % 4 == 0) {
					// first stage of a section shows that section's intro text
					dialogTextIndex = 18 + levelIndex / 4 - 1;
					// Example: level 8 sets 19, and showNextDialog raises it to 20 before reading,
					// so text 20 is shown.
					showNextDialog(player.getX(), player.getY());
				}
			}
		}
	}


    /**
     * Runs one frame of mode 2. Name entry and the ending picture take all keys; otherwise the
     * pause key is checked, then the branch for the current screen runs. Most branches return as
     * soon as they change screen, so the new screen starts on the next update.
     */
    private static final void updateGame(int delta, int keys) {
        if (screen == 9) {
            // high score name entry: three letters, then a confirm slot
            if (GameScreen.isKeyHeld(1)) {
                // isKeyHeld(1) and isKeyHeld(2) move the cursor across the three letters and the
                // confirm slot, clamped to 0..3.
                if (--nameCursor < 0) {
                    nameCursor = 0;
                }
                GameScreen.clearAllKeys();
                return;
            }
            if (GameScreen.isKeyHeld(2)) {
                if (++nameCursor > 3) {
                    nameCursor = 3;
                }
                GameScreen.clearAllKeys();
                return;
            }
            if (GameScreen.isKeyHeld(KEY_STATE_UP)) {
                if (nameCursor < 3) {
                    playerName[nameCursor]--;
                    // Letters stay within 'A' to 'Z'.
                    if (playerName[nameCursor] < 'A') {
                        playerName[nameCursor] = 'A';
                    }
                }
                GameScreen.clearAllKeys();
                return;
            }
            if (GameScreen.isKeyHeld(KEY_STATE_DOWN)) {
                if (nameCursor < 3) {
                    playerName[nameCursor]++;
                    if (playerName[nameCursor] >= 'Z') {
                        playerName[nameCursor] = 'Z';
                    }
                }
                GameScreen.clearAllKeys();
                return;
            }
            if (GameScreen.isKeyHeld(16) && nameCursor == 3) {
                // The letters become bytes for the 3-byte initials field.
                byte[] name = new byte[playerName.length];
                for (int c = 0; c < name.length; c++) {
                    name[c] = (byte) playerName[c];
                }
                long newScore = finalScore;
                // Level 20 uses the bonus table, every other level the normal one.
                boolean bonusTable = levelIndex == 20;
                byte[] scoreBytes = longToBytes(newScore);
                byte[][] scores;
                byte[][] names;
                if (bonusTable) {
                    scores = bonusScores;
                    names = bonusInitials;
                } else {
                    scores = highScores;
                    names = highScoreInitials;
                }
                byte[] carriedScore = new byte[8];
                byte[] carriedName = new byte[3];
                // Example: with 1000, 975, 950, 925 and 900, a new 960 leaves rows 0 and 1, takes
                // row 2, moves 950 and 925 down one and drops 900. A tie goes below the existing
                // entry.
                int row = 0;
                // find the first entry beaten by the new score and put the new score there
                while (row < scores.length) {
                    System.arraycopy(scores[row], 0, carriedScore, 0, 8);
                    System.arraycopy(names[row], 0, carriedName, 0, 3);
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
                // The changed table is written to record 2 at once.
                saveTimeTables();
                GameScreen.clearAllKeys();
                // levelsReached can pass 16 after the last level; it is brought back to 16 before
                // anything saves it.
                if (levelsReached == 17) {
                    levelsReached = 16;
                }
                if (gameFinished) {
                    gameOverReason = 4;
                    screen = 8;
                    return;
                }
                // After the last level the main menu opens on the score tables, using the mask
                // initGame set.
                if (levelIndex == 15) {
                    changeState(4, 0);
                    selectMenu(4, false);
                    return;
                }
                gameOverReason = 4;
                screen = 8;
                return;
            }
            return;
        }
        // Ending picture: key 16 moves on to the name entry and frees the picture.
        if (screen == 10) {
            if (GameScreen.isKeyHeld(16)) {
                GameScreen.clearAllKeys();
                nameEntryStep = 0;
                screen = 9;
                if (endingPicture != null) {
                    endingPicture.image = null;
                    endingPicture = null;
                    System.gc();
                }
            }
            return;
        }
        // open the pause menu
        if (!cutsceneActive && (keys & 0x80) != 0 && screen != 7 && screen != 8) {
            screenBeforePause = screen;
            GameScreen.clearAllKeys();
            // keys is cleared so the same press does not act on the screen below.
            keys = 0;
            SoundManager.stopAll();
            pauseItems = null;
            // Pause items: index 0 returns to the game, 1 opens options, 2 shows text 13 and 3
            // asks text 59 before quitting.
            pauseItems = new byte[][]{getText(57), getText(6), getText(7), getText(58)};
            pauseMenu = new MenuList();
            pauseMenu.items = pauseItems;
            pauseMenu.itemFont = 1;
            pauseMenu.itemAlign = 5;
            pauseMenu.listAlign = 5;
            pauseMenu.highlighted = true;
            pauseMenu.updateItemCount();
            quitMenu = new MenuList();
            quitMenu.text = getText(59);
            quitMenu.textFont = 1;
            quitMenu.textAlign = 5;
            quitMenu.headingTextAlign = 5;
            // The quit dialog uses the shared yesNoItems. Item 1 of that list confirms
            // quitting.
            quitMenu.items = yesNoItems;
            quitMenu.itemFont = 1;
            quitMenu.listAlign = 5;
            quitMenu.itemAlign = 5;
            quitMenu.selectedIndex = 0;
            quitMenu.panelMarginLeft = 5;
            quitMenu.panelMarginRight = 5;
            quitMenu.highlighted = true;
            quitMenu.updateItemCount();
            pauseStep = 0;
            screen = 7;
        }
        // Intro: once stateTimer passes 500 ms the countdown starts. Level 18 instead shows its
        // next dialog and starts play at once with fresh clocks.
        if (screen == 1) {
            if ((stateTimer += delta) > 500) {
                stateTimer = 500;
                countdownTimer = 0L;
                if ("small".startsWith("small")) {
                    countdownSteps = 1;
                } else {
                    countdownSteps = 4;
                }
                if (levelIndex == 18) {
                    showNextDialog(player.getX(), player.getY());
                    GameScreen.clearAllKeys();
                    screen = 4;
                    pausedTime = 0L;
                    currentTime = 0L;
                    return;
                }
                screen = 3;
                return;
            }
        } else if (screen == 3) {
            if (dialogActive) {
                updateCamera(0);
                currentLevel.update(delta, cameraX, cameraY);
                if (!cameraPanning) {
                    if (GameScreen.isKeyHeld(16)) {
                        dialogActive = false;
                        panCameraToPlayer(true, -20);
                    } else {
                        updateDialogPaging(keys);
                    }
                    GameScreen.clearAllKeys();
                }
                return;
            }
            countdownTimer += delta;
            player.update(delta, 0);
            updateCamera(0);
            currentLevel.update(delta, cameraX, cameraY);
            // Example with a line height of 12: 0, then 5, then 10, which passes 7 and is set to
            // 7, where it stays.
            if (hudOffset < BitmapFont.getLineHeight(0) && (hudOffset += 5) > BitmapFont.getLineHeight(0) - 5) {
                hudOffset = BitmapFont.getLineHeight(0) - 5;
            }
            if (countdownTimer > 1000L) {
                countdownTimer = 0L;
                if (--countdownSteps <= 0) {
                    screen = 2;
                    return;
                }
            }
        } else {
            // One frame with no keys hands over to play and zeroes both clocks.
            if (screen == 2) {
                player.update(delta, 0);
                updateCamera(0);
                currentLevel.update(delta, cameraX, cameraY);
                GameScreen.clearAllKeys();
                screen = 4;
                pausedTime = 0L;
                currentTime = 0L;
                return;
            }
            if (screen == 4) {
                // currentTime also counts while a dialog is open.
                currentTime += delta;
                if (dialogActive) {
                    updateCamera(0);
                    currentLevel.update(delta, cameraX, cameraY);
                    if (!cameraPanning) {
                        if (GameScreen.isKeyHeld(16)) {
                            dialogActive = false;
                            panCameraToPlayer(true, -20);
                        } else {
                            updateDialogPaging(keys);
                        }
                        GameScreen.clearAllKeys();
                    }
                    return;
                }
                if (levelIndex != 18) {
                    evaluateConditions(false, levelIndex);
                    for (int item = 0; item < savedGoalsMet[levelIndex].length; item++) {
                        // Only one goal notice runs at a time; the others wait for bounceState to
                        // return to 0.
                        if (goalsMet[item] && !goalsAnnounced[item] && bounceState == 0) {
                            goalsAnnounced[item] = true;
                            announcedItem = item;
                            startBounce(9);
                            break;
                        }
                    }
                }
                if (shotsFired >= 3) {
                    // With three shots out, the fire bit is removed before the player sees the
                    // keys.
                    keys &= ~0x10;
                }
                player.update(delta, keys);
                // throwReleased marks a finished throw, and each one fires a shot from the first
                // collision box offset while the burst allows.
                if (player.throwReleased) {
                    player.throwReleased = false;
                    if (shotsFired < 3) {
                        shotsFired++;
                        shotCooldown = 0;
                        if (shotsFired == 3) {
                            burstTimer = 0;
                        }
                        GameEngineEntry shot = new GameEngineEntry();
                        short[] gunOffset = player.getCollisionBoxes();
                        int shotX = player.woodySprite.x + gunOffset[0];
                        int shotY = player.woodySprite.y + gunOffset[1];
                        shot.sprite.x = shotX;
                        shot.sprite.y = shotY;
                        shot.alive = true;
                        shot.movingRight = !alternateShotSide;
                        // Shots start at 2 pixels per frame toward the side chosen by
                        // alternateShotSide and move for 15 frames.
                        shot.velocityX = shot.movingRight ? 2 : -2;
                        shot.hitIndex = -1;
                        shot.remaining = 15;
                        alternateShotSide = !alternateShotSide;
                        projectiles.addElement(shot);
                    } else {
                        player.actionCount = 0;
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
                updateProjectiles();
                updatePopups();
                if (levelIndex == 18) {
                    // Level 18 keeps the player at full health with no damage.
                    player.health = 100;
                    player.damageLevel = 0;
                }
                // Reaching the exit switches to screen 6, but the rest of this frame still runs,
                // collisions included. initialLives carries the current lives into the next level.
                if (currentLevel.state == 1 && player.mode != 1) {
                    if (levelIndex == 18) {
                        showNextDialog(player.getX(), player.getY());
                    }
                    moveCameraTo(currentLevel.exit.x - GameScreen.halfWidth, currentLevel.exit.y - GameScreen.halfHeight, true);
                    initialLives = player.lives;
                    stateTimer = 0;
                    levelEndStep = 0;
                    screen = 6;
                }
                currentLevel.update(delta, cameraX, cameraY);
                // push the player back out of solid tiles at the hitbox corners
                Sprite hitbox = player.barrelSprite;
                int left = hitbox.x + hitbox.boxX();
                int width = hitbox.boxWidth();
                int top = hitbox.y + hitbox.boxY();
                int height = hitbox.boxHeight();
                // Tile indices are row * columns + column: with 16-pixel tiles and 20 columns,
                // left 35 and top 50 give 3 * 20 + 2 = 62. A tile whose flag column 0 is 0 counts
                // as blocked.
                int topLeft = top / Assets.currentLevel.tileHeight * currentLevel.columns + left / Assets.currentLevel.tileWidth;
                int bottomLeft = (top + height) / Assets.currentLevel.tileHeight * currentLevel.columns + left / Assets.currentLevel.tileWidth;
                int topRight = top / Assets.currentLevel.tileHeight * currentLevel.columns + (left + width) / Assets.currentLevel.tileWidth;
                int bottomRight = (top + height) / Assets.currentLevel.tileHeight * currentLevel.columns + (left + width) / Assets.currentLevel.tileWidth;
                int bottomMiddle = (bottomLeft + bottomRight) / 2;
                boolean pushed = false;
                boolean blockedLeft = false;
                // A corner outside the map throws, which leaves that corner counted as open.
                try {
                    if (currentLevel.tileFlags[currentLevel.tileMap[topLeft]][0] == 0) {
                        blockedLeft = true;
                    }
                    if (currentLevel.tileFlags[currentLevel.tileMap[bottomLeft]][0] == 0) {
                        blockedLeft = true;
                    }
                } catch (ArrayIndexOutOfBoundsException e) {}
                if (blockedLeft) {
                    // A blocked left side pushes right by the hitbox's own x offset; the right
                    // side or bottom middle push left by the same amount.
                    player.move(Math.abs(hitbox.x - left), 0);
                    pushed = true;
                }
                if (!pushed) {
                    boolean blockedRight = false;
                    try {
                        if (currentLevel.tileFlags[currentLevel.tileMap[topRight]][0] == 0) {
                            blockedRight = true;
                        }
                        if (currentLevel.tileFlags[currentLevel.tileMap[bottomRight]][0] == 0) {
                            blockedRight = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {}
                    if (blockedRight) {
                        player.move(-Math.abs(hitbox.x - left), 0);
                        pushed = true;
                    }
                }
                if (!pushed && bottomMiddle != bottomLeft) {
                    boolean blockedMiddle = false;
                    try {
                        if (currentLevel.tileFlags[currentLevel.tileMap[bottomMiddle]][0] == 0) {
                            blockedMiddle = true;
                        }
                    } catch (ArrayIndexOutOfBoundsException e) {}
                    if (blockedMiddle) {
                        player.move(-Math.abs(hitbox.x - left), 0);
                        pushed = true;
                    }
                }
                // Any push costs 20 health unless the player is stunned, and shakes the panel.
                if (pushed) {
                    if (!player.isStunned()) {
                        player.takeDamage(20);
                        shakeStatusPanel();
                    }
                    GameScreen.clearAllKeys();
                }
                // player shots against entities
                Vector shotTargets = currentLevel.entities;
                for (int s = 0; s < projectiles.size(); s++) {
                    GameEngineEntry shot = (GameEngineEntry) projectiles.elementAt(s);
                    for (int t = 0; t < shotTargets.size(); t++) {
                        Pickup entity = (Pickup) shotTargets.elementAt(t);
                        if (entity.state != 1) {
                            // Only shootable entities are hit. A destroyed entity also destroys
                            // the entity whose index matches entityIds at its linkId, and both are
                            // counted.
                            if (shot.sprite.collidesWith(entity.mainSprite) && entity.shootable) {
                                enemiesKilled++;
                                if (entity.type == targetType) {
                                    targetKills++;
                                }
                                entity.destroy();
                                if (entity.linkId != 0) {
                                    for (int m = 0; m < currentLevel.entities.size(); m++) {
                                        Pickup linked = (Pickup) currentLevel.entities.elementAt(m);
                                        if (linked.index == currentLevel.entityIds[entity.linkId]) {
                                            enemiesKilled++;
                                            if (linked.type == targetType) {
                                                targetKills++;
                                            }
                                            linked.destroy();
                                        }
                                    }
                                }
                                stopProjectile(s);
                                noticeAnimation = 2;
                                bounceState = 1;
                            }
                            // A shot can also destroy an entity's projectile, which counts as a
                            // kill.
                            if (entity.projectileSprite != null && entity.projectileSprite.isVisible() && entity.projectileSpent != 1
                                    && shot.sprite.collidesWith(entity.projectileSprite)) {
                                enemiesKilled++;
                                if (entity.type == targetType) {
                                    targetKills++;
                                }
                                entity.destroyProjectile();
                                stopProjectile(s);
                                noticeAnimation = 2;
                                bounceState = 1;
                            }
                        }
                    }
                }
                // player touching entities
                Vector touched = currentLevel.entities;
                for (int t = 0; t < touched.size(); t++) {
                    Pickup entity = (Pickup) touched.elementAt(t);
                    if (entity.state != 1) {
                        if (hitbox.collidesWith(entity.mainSprite)) {
                            if (entity.type != 42 && entity.type == touchType) {
                                touchCount++;
                            }
                            // Type 6 pickups by kind: 2 heals a quarter of the current health up
                            // to 100 (60 becomes 75), 1 takes a sixth, 0 is a coin that adds a
                            // life on every 30th, 3 adds a life. Lives stop at 9.
                            if (entity.type == 6) {
                                byte kind = entity.kind;
                                if (kind == 2) {
                                    powerUps++;
                                    player.startHop();
                                    player.health += player.health / 4;
                                    if (player.health > 100) {
                                        player.health = 100;
                                    }
                                    startBounce(0);
                                    SoundManager.playEffect(3);
                                } else if (kind == 1) {
                                    player.startPush();
                                    player.health -= player.health / 6;
                                    startBounce(1);
                                    SoundManager.playEffect(4);
                                } else if (kind == 0) {
                                    coinFlash = 10;
                                    if (++coins % 30 == 0) {
                                        player.lives++;
                                        if (player.lives > 9) {
                                            player.lives = 9;
                                        }
                                    }
                                    SoundManager.playEffect(5);
                                } else if (kind == 3) {
                                    if (player.lives < 9) {
                                        player.lives++;
                                    }
                                    SoundManager.playEffect(19);
                                }
                                // Pickups worth more than 10 points also count as two coins.
                                if (entity.score > 10) {
                                    coins += 2;
                                }
                                levelScore += entity.score;
                                // The first free popup slot shows the tens and units of the score
                                // above the player; if all ten are busy, no popup appears.
                                int popup = 0;
                                while (popup < scorePopups.length) {
                                    if (scorePopups[popup][1][2] != 0) {
                                        popup++;
                                        continue;
                                    }
                                    scorePopups[popup][0][0] = (byte) (48 + entity.score / 10);
                                    scorePopups[popup][0][1] = (byte) (48 + entity.score % 10);
                                    scorePopups[popup][1][2] = 10;
                                    scorePopups[popup][1][0] = player.getX() - cameraX - 5;
                                    scorePopups[popup][1][1] = player.getTop() - cameraY - 3;
                                    break;
                                }
                                // A picked item stays in state 1 and plays its pickup animation
                                // until lifeTicks runs out.
                                entity.mainSprite.setAnimation(entity.hitAnimation, 1);
                                entity.state = 1;
                                entity.lifeTicks = 90;
                            } else if (entity.type == 7) {
                                // checkpoint
                                if (hitbox.right() < entity.mainSprite.left() + 10) {
                                    player.move(5, 0);
                                } else if (hitbox.left() > entity.mainSprite.right() - 10) {
                                    player.move(-5, 0);
                                }
                                // Touching a checkpoint saves the counters and the clock for
                                // respawns; an overlap within 10 pixels of either edge first
                                // pushes the player 5 pixels back out.
                                SoundManager.playEffect(19);
                                checkpointReached = true;
                                checkpointCoins = coins;
                                checkpointTime = currentTime;
                                checkpointKills = enemiesKilled;
                                checkpointTargetKills = targetKills;
                                checkpointTouches = touchCount;
                                entity.state = 1;
                                entity.mainSprite.setAnimation(1, 1);
                            } else if (entity.type == 8) {
                                // Type 8: the player is stunned in the entity's direction, frozen
                                // and takes 1 damage. A copy in state 1 plays animation 1 at the
                                // same spot, while the original goes to animation 0 and state 1.
                                if (!player.isStunned()) {
                                    if (player.pushTimer > 0) {
                                        player.pushTimer = 0;
                                    }
                                    if (player.attackTimer > 0) {
                                        player.attackTimer = 0;
                                    }
                                    SoundManager.playEffect(7);
                                    player.stun(entity.direction);
                                    player.frozen = true;
                                    player.takeDamage(1);
                                    shakeStatusPanel();
                                    Pickup sprung = new Pickup(entity.mainSprite, entity.type);
                                    sprung.mainSprite.x = entity.mainSprite.x;
                                    sprung.mainSprite.y = entity.mainSprite.y;
                                    sprung.mainSprite.setAnimation(1, 1);
                                    sprung.state = 1;
                                    currentLevel.addEntity(sprung);
                                    entity.mainSprite.setAnimation(0, 0);
                                    entity.state = 1;
                                }
                            } else if (entity.type == 19) {
                                if (!SoundManager.isEffectPlaying()) {
                                    SoundManager.playEffect(6);
                                }
                                // Type 19 pushes the player 12 pixels on each frame of contact,
                                // right for direction 0 and left otherwise.
                                player.move(entity.direction == 0 ? 12 : -12, 0);
                            } else if (entity.type == 66) {
                                // Type 66 hurts only in phase 1.
                                if (entity.phase == 1 && !player.isStunned()) {
                                    player.takeDamage(20);
                                    shakeStatusPanel();
                                }
                            } else {
                                // Type 42 acts only when armed is 1.
                                if (entity.type == 42) {
                                    if (entity.armed != 1) {
                                        break;
                                    }
                                    if (!player.isStunned()) {
                                        if (entity.type == touchType) {
                                            touchCount++;
                                        }
                                        if (!SoundManager.isEffectPlaying()) {
                                            SoundManager.playEffect(8);
                                        }
                                    }
                                }
                                if (entity.type == 18) {
                                    if (!SoundManager.isEffectPlaying()) {
                                        SoundManager.playEffect(22);
                                    }
                                } else if (!SoundManager.isEffectPlaying()) {
                                    SoundManager.playEffect(2);
                                }
                                // A running attack cuts touch damage to a fifth, so 20 becomes 4.
                                if (!player.isStunned() && entity.damage > 0) {
                                    if (player.attackTimer > 0) {
                                        player.takeDamage(entity.damage / 5);
                                    } else {
                                        player.takeDamage(entity.damage);
                                    }
                                    shakeStatusPanel();
                                }
                                // The entity is destroyed and counted if it dies on touch, if the
                                // player hops and it is killableByAttack, or if an attack runs and
                                // it is killableByShield. Otherwise type 16 pushes the player 10
                                // pixels away.
                                if (entity.diesOnTouch) {
                                    enemiesKilled++;
                                    if (entity.type == targetType) {
                                        targetKills++;
                                    }
                                    entity.destroy();
                                    if (entity.linkId != 0) {
                                        for (int m = 0; m < currentLevel.entities.size(); m++) {
                                            Pickup linked = (Pickup) currentLevel.entities.elementAt(m);
                                            if (linked.index == currentLevel.entityIds[entity.linkId]) {
                                                enemiesKilled++;
                                                if (linked.type == targetType) {
                                                    targetKills++;
                                                }
                                                linked.destroy();
                                            }
                                        }
                                    }
                                } else if (player.isHopping() && entity.killableByAttack) {
                                    enemiesKilled++;
                                    if (entity.type == targetType) {
                                        targetKills++;
                                    }
                                    entity.destroy();
                                    if (entity.linkId != 0) {
                                        for (int m = 0; m < currentLevel.entities.size(); m++) {
                                            Pickup linked = (Pickup) currentLevel.entities.elementAt(m);
                                            if (linked.index == currentLevel.entityIds[entity.linkId]) {
                                                enemiesKilled++;
                                                if (linked.type == targetType) {
                                                    targetKills++;
                                                }
                                                linked.destroy();
                                            }
                                        }
                                    }
                                } else if (player.attackTimer > 0 && entity.killableByShield) {
                                    enemiesKilled++;
                                    if (entity.type == targetType) {
                                        targetKills++;
                                    }
                                    entity.destroy();
                                    if (entity.linkId != 0) {
                                        for (int m = 0; m < currentLevel.entities.size(); m++) {
                                            Pickup linked = (Pickup) currentLevel.entities.elementAt(m);
                                            if (linked.index == currentLevel.entityIds[entity.linkId]) {
                                                enemiesKilled++;
                                                if (linked.type == targetType) {
                                                    targetKills++;
                                                }
                                                linked.destroy();
                                            }
                                        }
                                    }
                                } else if (entity.type == 16) {
                                    if (hitbox.x > entity.mainSprite.x) {
                                        player.move(10, 0);
                                    } else {
                                        player.move(-10, 0);
                                    }
                                }
                            }
                        }
                        // An enemy projectile touching the player hurts unless the player is
                        // stunned, at a tenth of its damage during an attack; a type 20 projectile
                        // is also destroyed and counted.
                        if (entity.projectileSprite != null && entity.projectileSprite.isVisible() && entity.projectileSpent != 1
                                && hitbox.collidesWith(entity.projectileSprite)) {
                            if (entity.type == 20) {
                                enemiesKilled++;
                                entity.destroyProjectile();
                            } else if (entity.type == 66 && entity.type == targetType) {
                                targetKills++;
                            }
                            if (!player.isStunned()) {
                                if (player.attackTimer > 0) {
                                    player.takeDamage(entity.projectileDamage / 10);
                                } else {
                                    player.takeDamage(entity.projectileDamage);
                                }
                                shakeStatusPanel();
                            }
                        }
                    }
                }
                updateBounce(delta);
                // Death: once the dying animation ends, negative lives end the game; otherwise the
                // level resets to the checkpoint or the start.
                if (player.mode == 1 && player.woodySprite.animationDone) {
                    if (player.lives < 0) {
                        SoundManager.playEffect(21);
                        // A score that beats a row of the matching table goes to name entry first.
                        if (isHighScore(finalScore, levelIndex == 20)) {
                            nameEntryStep = 0;
                            screen = 9;
                            return;
                        }
                        gameOverReason = 4;
                        screen = 8;
                        return;
                    }
                    if (currentLevel != null) {
                        currentLevel.reset();
                    }
                    if (checkpointReached) {
                        int[] checkpoint = currentLevel.getCheckpoint();
                        player.setPosition(checkpoint[0], checkpoint[1]);
                        player.setVisible(true);
                        player.woodySprite.setAnimation(0, 0);
                        enemiesKilled = checkpointKills;
                        targetKills = checkpointTargetKills;
                        touchCount = checkpointTouches;
                        coins = checkpointCoins;
                        pausedTime = 0L;
                        currentTime = checkpointTime;
                    } else {
                        enemiesKilled = 0;
                        targetKills = 0;
                        touchCount = 0;
                        coins = 0;
                        pausedTime = 0L;
                        currentTime = 0L;
                        player.setPosition(currentLevel.getWidth() >> 1, 0);
                    }
                    for (int item = 0; item < savedGoalsMet[levelIndex].length; item++) {
                        goalsMet[item] = savedGoalsMet[levelIndex][item];
                        goalsAnnounced[item] = savedGoalsMet[levelIndex][item];
                    }
                    // Goals met by the restored counters are marked announced, so their notices do
                    // not repeat.
                    evaluateConditions(false, levelIndex);
                    for (int item = 0; item < savedGoalsMet[levelIndex].length; item++) {
                        if (goalsMet[item]) {
                            goalsAnnounced[item] = true;
                        }
                    }
                    player.reset();
                    player.barrelSprite.setAnimation(0, 0);
                    player.frozen = false;
                    player.locked = false;
                    // The camera jumps to the player without a pan.
                    panCameraToPlayer(false, -20);
                    updateCamera(0);
                    player.mode = 0;
                    player.setVisible(true);
                    return;
                }
                return;
            }
            if (screen == 5) {
                // The stage script, one case per kind.
                bossSwitch:
                switch (bossKind) {
                    case 2:
                        {
                            // input may be rewritten during turbo, while keys keeps the real bits
                            // for the dialog paging after the switch.
                            int input = keys;
                            // Step 10, after the dying animation, leads to name entry or game
                            // over, each screen taking over on the next frame.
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
                                // Step 0 starts a cutscene pan to the opponent; step 1 plays its
                                // action 5 once the pan ends; steps 2 and 3 pan back to the
                                // player's hold position; step 4 lowers the opponent 5 pixels a
                                // frame to bossBottomY and opens text 79.
                                case 0:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    borderSize = 0;
                                    cutsceneActive = true;
                                    moveCameraTo(boss.mainSprite.x - GameScreen.halfWidth, boss.mainSprite.y - GameScreen.halfHeight, true);
                                    bossStep = 1;
                                    player.update(100, 0);
                                    updateCamera(0);
                                    break;
                                case 1:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    if (!cameraPanning) {
                                        boss.performAction(5);
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                            bossStep = 2;
                                        }
                                    }
                                    break;
                                case 2:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    holdCameraAt(true, 0, playerOffsetY);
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
                                        cutsceneActive = false;
                                        cameraClamped = true;
                                        bossText = getText(79);
                                        setDialogText(panelWidth - 20, 87, bossText);
                                        bossDialog = true;
                                        bossStep = 5;
                                    }
                                    break;
                                case 5:
                                    // The dialog closes on key 0x10, and break bossSwitch skips
                                    // all stage updates while it is open.
                                    if ((input & 0x10) != 0) {
                                        bossDialog = false;
                                        bossStep = 6;
                                    }
                                    break bossSwitch;
                                case 6:
                                    {
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                        }
                                        // During turbo, while the flame still plays and up is not
                                        // pressed, a frame with no direction bits is forced to
                                        // down; up or the end of the flame stops turbo. Each turbo
                                        // frame adds one extra metre.
                                        if (player.turbo) {
                                            if (!jetpackFlame.animationDone && (input & KEY_STATE_UP) == 0) {
                                                if ((input & 0xf) == 0) {
                                                    input = KEY_STATE_DOWN;
                                                }
                                            } else {
                                                player.setTurbo(false);
                                                jetpackFlame.setVisible(false);
                                            }
                                            distanceMetres++;
                                        }
                                        updatePlayer(100, input);
                                        // distance is the gap from the opponent's x to the
                                        // player's right edge. stepBossVelocity moves its speed by
                                        // 1 toward that sign each frame, so it swings back and
                                        // forth over the player.
                                        int distance = player.getX() + player.woodySprite.getWidth() - boss.getX();
                                        boss.velocityX = stepBossVelocity(distance);
                                        boss.velocityY = player.vy;
                                        // In turbo the opponent rises toward bossTopY. Otherwise
                                        // it sinks toward bossBottomY, new pickups may appear, and
                                        // it attacks when stopped or within half its width, below
                                        // the top of the view and past 40 attack frames.
                                        if (player.turbo) {
                                            boss.move(boss.velocityX, -5);
                                            if (boss.getY() < bossTopY) {
                                                boss.setPosition(boss.getX(), bossTopY);
                                            }
                                        } else {
                                            boss.move(boss.velocityX, 5);
                                            if (boss.getY() > bossBottomY) {
                                                boss.setPosition(boss.getX(), bossBottomY);
                                            }
                                            showBonusItem();
                                            showSpeedUp();
                                            if ((boss.velocityX == 0 || Math.abs(distance) <= boss.getWidth() / 2)
                                                    && boss.getY() > cameraY && bossAttackTimer > 40) {
                                                boss.performAction(5);
                                            }
                                        }
                                        // Example: the 101st frame of step 6 moves the stage to
                                        // step 7.
                                        if (++bossPhaseTimer > 100) {
                                            bossPhaseTimer = 0;
                                            bossStep = 7;
                                        }
                                        if (++bossAttackTimer > 120) {
                                            bossAttackTimer = 0;
                                        }
                                        distanceMetres++;
                                        break;
                                    }
                                case 7:
                                    {
                                        // Example: 1800 metres give difficulty 2.
                                        if (distanceMetres > 3500) {
                                            bossDifficulty = 4;
                                        } else if (distanceMetres > 2500) {
                                            bossDifficulty = 3;
                                        } else if (distanceMetres > 1500) {
                                            bossDifficulty = 2;
                                        } else if (distanceMetres > 500) {
                                            bossDifficulty = 1;
                                        } else {
                                            bossDifficulty = 0;
                                        }
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                        }
                                        if (player.turbo) {
                                            if (!jetpackFlame.animationDone && (input & KEY_STATE_UP) == 0) {
                                                if ((input & 0xf) == 0) {
                                                    input = KEY_STATE_DOWN;
                                                }
                                            } else {
                                                player.setTurbo(false);
                                                jetpackFlame.setVisible(false);
                                            }
                                            distanceMetres++;
                                        }
                                        updatePlayer(100, input);
                                        int distance = player.getX() + player.woodySprite.getWidth() - boss.getX();
                                        boss.velocityX = stepBossVelocity(distance);
                                        boss.velocityY = player.vy;
                                        // Step 7 raises the opponent 5 pixels a frame; at bossTopY
                                        // the bomb waves of step 8 start.
                                        boss.move(boss.velocityX, -5);
                                        if (boss.getY() < bossTopY) {
                                            boss.setPosition(boss.getX(), bossTopY);
                                            bombWaves = 0;
                                            bombIndex = 0;
                                            randomizeLanes();
                                            bossStep = 8;
                                        }
                                        showBonusItem();
                                        showSpeedUp();
                                        distanceMetres++;
                                        break;
                                    }
                                case 8:
                                    if (boss.mainSprite.animationDone) {
                                        boss.performAction(0);
                                    }
                                    if (player.turbo) {
                                        if (!jetpackFlame.animationDone && (input & KEY_STATE_UP) == 0) {
                                            if ((input & 0xf) == 0) {
                                                input = KEY_STATE_DOWN;
                                            }
                                        } else {
                                            player.setTurbo(false);
                                            jetpackFlame.setVisible(false);
                                        }
                                        distanceMetres++;
                                    }
                                    updatePlayer(100, input);
                                    // a finished warning turns into a falling bomb
                                    for (int b = 0; b < 3; b++) {
                                        if (bombWarnings[b].isVisible() && bombWarnings[b].animationDone) {
                                            bombWarnings[b].setVisible(false);
                                            bombColliders[b].setVisible(true);
                                            bombs[b].setVisible(true);
                                        }
                                    }
                                    // At difficulties 0 and 3 a new wave starts whenever bomb 0
                                    // leaves the bottom. At 1 and 2 the warnings show one lane at
                                    // a time, and bomb 2 leaving ends the whole run. At 4 the
                                    // third lane's warning shows once the first warning is gone
                                    // and bomb 2 is not falling.
                                    switch (bossDifficulty) {
                                        case 0:
                                            if (bombs[0].y - bombs[0].getHeight() > cameraY + GameScreen.height) {
                                                randomizeLanes();
                                                bombWaves++;
                                            }
                                            break;
                                        case 1:
                                        case 2:
                                            if (!bombWarnings[bombIndex].isVisible() && bombIndex < 2 && !bombs[bombIndex + 1].isVisible()) {
                                                bombIndex++;
                                                bombWarnings[bombIndex].setVisible(true);
                                            }
                                            if (bombs[2].y - bombs[2].getHeight() > cameraY + GameScreen.height) {
                                                bombWaves = 3;
                                            }
                                            break;
                                        case 3:
                                            if (bombs[0].y - bombs[0].getHeight() > cameraY + GameScreen.height) {
                                                randomizeLanes();
                                                bombWaves++;
                                            }
                                            break;
                                        case 4:
                                            if (!bombWarnings[0].isVisible() && !bombs[2].isVisible()) {
                                                bombWarnings[2].setVisible(true);
                                            }
                                            if (bombs[2].y - bombs[2].getHeight() > cameraY + GameScreen.height) {
                                                randomizeLanes();
                                                bombWaves++;
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                    if (bombWaves >= 3) {
                                        for (int b = 0; b < 3; b++) {
                                            bombWarnings[b].setVisible(false);
                                            bombs[b].setVisible(false);
                                            bombColliders[b].setVisible(false);
                                        }
                                        bossStep = 6;
                                    }
                                    showBonusItem();
                                    showSpeedUp();
                                    distanceMetres++;
                                    break;
                                case 9:
                                    player.update(100, 0);
                                    updateCamera(0);
                                    if (player.woodySprite.animationDone) {
                                        finalScore = distanceMetres;
                                        bossStep = 10;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            // distanceMetres is capped at 99999999, so the shown figure stays at
                            // eight digits.
                            if (distanceMetres > 99999999) {
                                distanceMetres = 99999999;
                            }
                            // Sprites update every frame; visible bombs fall, and their colliders
                            // follow them.
                            boss.update(100);
                            for (int b = 0; b < 3; b++) {
                                if (bombs[b].isVisible()) {
                                    bombs[b].update(100);
                                }
                                if (bombColliders[b].isVisible()) {
                                    bombColliders[b].update(100);
                                }
                                if (bombWarnings[b].isVisible()) {
                                    bombWarnings[b].update(100);
                                }
                                if (bombs[b].isVisible()) {
                                    if (player.turbo) {
                                        bombs[b].y += BOMB_JETPACK_SPEED;
                                    } else {
                                        bombs[b].y += BOMB_FALL_SPEED;
                                    }
                                    bombColliders[b].x = bombs[b].x;
                                    bombColliders[b].y = bombs[b].y;
                                }
                            }
                            // The jetpack item rises at JETPACK_ITEM_SPEED and is hidden once it
                            // is more than JETPACK_ITEM_MARGIN above the view.
                            if (jetpackItem.isVisible()) {
                                jetpackItem.update(100);
                                jetpackItem.y -= JETPACK_ITEM_SPEED;
                                if (jetpackItem.y < cameraY - JETPACK_ITEM_MARGIN) {
                                    jetpackItem.setVisible(false);
                                }
                            }
                            // The bonus item rises until the top of the view, then hides; it also
                            // hides when its pickup animation ends.
                            if (bonusItem.y > cameraY) {
                                bonusItem.y -= BONUS_ITEM_SPEED;
                                bonusItem.update(100);
                            }
                            if (bonusItem.animationDone || bonusItem.y <= cameraY) {
                                bonusItem.setVisible(false);
                            }
                            if (jetpackFlame.isVisible()) {
                                jetpackFlame.update(100);
                            }
                            // Pickups and hits count only in steps 6 to 8.
                            if (bossStep != 6 && bossStep != 7 && bossStep != 8) {
                                break;
                            }
                            if (jetpackItem.isVisible() && player.barrelSprite.collidesWith(jetpackItem)) {
                                player.setTurbo(true);
                                jetpackFlame.setVisible(true);
                                jetpackFlame.setAnimation(81, 6);
                            }
                            // Animation 7 marks a collected bonus, so it adds 50 metres only once.
                            if (bonusItem.isVisible() && player.barrelSprite.collidesWith(bonusItem) && bonusItem.getAnimation() != 7) {
                                if ((distanceMetres += 50) > 99999999) {
                                    distanceMetres = 99999999;
                                }
                                bonusItem.setAnimation(7, 1);
                                bonusItem.setVisible(true);
                                if (!SoundManager.isEffectPlaying()) {
                                    SoundManager.playEffect(5);
                                }
                            }
                            // A hit needs player.hurtTimer at 0. It costs 34 and drops the jetpack,
                            // and a hit that kills moves the fight to step 9.
                            if (player.hurtTimer == 0 && boss.attackSprite.isVisible() && player.barrelSprite.collidesWith(boss.attackSprite)) {
                                player.setTurbo(false);
                                jetpackFlame.setVisible(false);
                                player.takeDamage(34);
                                shakeStatusPanel();
                                if (player.mode == 1) {
                                    bossStep = 9;
                                }
                            }
                            if (bossStep != 9 && player.hurtTimer == 0) {
                                for (int b = 0; b < 3; b++) {
                                    // Bomb hits follow the same rule as the attack, and the loop
                                    // stops at the hit that kills.
                                    if (bombColliders[b].isVisible() && player.barrelSprite.collidesWith(bombColliders[b])) {
                                        player.setTurbo(false);
                                        jetpackFlame.setVisible(false);
                                        player.takeDamage(34);
                                        shakeStatusPanel();
                                        if (player.mode == 1) {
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
                            // The kind-5 stage: rising platform rows and falling rocks.
                            int input = keys;
                            bossUpdate: {
                                // Steps 0 to 5 pan to the opponent waiting off screen, play its
                                // jump, pan back, walk it left to boundsRight, play another jump,
                                // then open text 78.
                                switch (bossStep) {
                                    case 0:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        cutsceneActive = true;
                                        borderSize = 0;
                                        moveCameraTo(boss.getX() - GameScreen.width + 20, boss.getY() - GameScreen.height + 60, true);
                                        bossStep = 1;
                                        break;
                                    case 1:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            boss.jump(6);
                                            bossStep = 2;
                                        }
                                        break;
                                    case 2:
                                        player.update(100, 0);
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                            holdCameraAt(true, 0, playerOffsetY);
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
                                        // The boss walks left 5 px per frame until boundsRight, then
                                        // stops there and plays animation 6.
                                        if (boss.getX() <= boundsRight) {
                                            boss.jump(6);
                                            boss.setPosition(boundsRight, boss.getY());
                                            bossStep = 5;
                                        }
                                        break;
                                    case 5:
                                        player.update(100, 0);
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                            cutsceneActive = false;
                                            boss.tracking = false;
                                            cameraClamped = true;
                                            bossText = getText(78);
                                            setDialogText(panelWidth - 20, 87, bossText);
                                            bossDialog = true;
                                            bossStep = 6;
                                        }
                                        break;
                                    case 6:
                                        // The dialog waits for key 0x10, and break bossUpdate
                                        // skips the platform and rock updates while it is open.
                                        if ((input & 0x10) != 0) {
                                            bossDialog = false;
                                            bossStep = 7;
                                        }
                                        break bossUpdate;
                                    case 7:
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                        }
                                        // spawn a new row of rising platforms
                                        if (++platformTimer > 40) {
                                            Sprite[] newPlatform = new Sprite[3];
                                            // Rows are centred in the stage: the parts start 50
                                            // pixels left and right of boundsRight / 2, below
                                            // boundsBottom.
                                            int centerX = (0 + boundsRight) / 2;
                                            newPlatform[0] = new Sprite(boss.mainSprite);
                                            newPlatform[1] = new Sprite(boss.mainSprite);
                                            newPlatform[2] = new Sprite(boss.mainSprite);
                                            newPlatform[2].setAnimation(12, 0);
                                            newPlatform[2].setVisible(true);
                                            int animOffset = 1;
                                            int frame = 1;
                                            // Example at difficulty 0: rolls 0 to 30 keep the
                                            // spiked animations 7 and 9 from frame 1, while rolls
                                            // 31 to 99 give plain animations 6 and 8 from frame 6
                                            // with the spike hidden.
                                            if (randomBelow(100) > PLATFORM_CHANCE[bossDifficulty]) {
                                                animOffset = 0;
                                                frame = PLATFORM_FRAMES[bossDifficulty];
                                                newPlatform[2].setVisible(false);
                                            }
                                            newPlatform[0].setAnimation(animOffset + 6, frame);
                                            newPlatform[1].setAnimation(animOffset + 8, frame);
                                            newPlatform[0].setPosition(centerX - 50, boundsBottom + newPlatform[0].boxHeight());
                                            newPlatform[1].setPosition(centerX + 50, newPlatform[0].getY());
                                            newPlatform[2].setPosition(newPlatform[0].getX(), newPlatform[0].getY());
                                            risingPlatforms.addElement(newPlatform);
                                            platformTimer = 0;
                                        }
                                        updatePlayer(100, input);
                                        break;
                                    case 8:
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                        }
                                        // A rock run picks one of the six lane orders and visits
                                        // its three lanes in turn.
                                        if (rockPattern == DISABLED_ELEMENT) {
                                            rockPattern = randomBelow(lanePositions.length);
                                            rockIndex = 0;
                                            rockPhase = 0;
                                            fallingRock.setAnimation(5, 2);
                                            if (lanePositions[rockPattern][rockIndex] == 0) {
                                                // Lane x positions are a sixth, a half and five
                                                // sixths of the screen width: 40, 120 and 200 on a
                                                // 240-pixel screen.
                                                fallingRock.setPosition(GameScreen.width / 6, -fallingRock.boxHeight());
                                            } else if (lanePositions[rockPattern][rockIndex] == 1) {
                                                fallingRock.setPosition(GameScreen.width / 2, -fallingRock.boxHeight());
                                            } else if (lanePositions[rockPattern][rockIndex] == 2) {
                                                fallingRock.setPosition(5 * GameScreen.width / 6, -fallingRock.boxHeight());
                                            }
                                        }
                                        if (rockPattern != DISABLED_ELEMENT) {
                                            // Each lane takes two animations: the first starts
                                            // above the screen, the second at y 0 with effect 15.
                                            // After the third lane the rock is disabled and the
                                            // platforms of step 7 resume.
                                            if (fallingRock.animationDone) {
                                                int rockX = 0;
                                                int rockY;
                                                if (rockPhase == 0) {
                                                    rockY = 0;
                                                    rockPhase = 1;
                                                    SoundManager.playEffect(15);
                                                } else {
                                                    rockY = -fallingRock.boxHeight();
                                                    rockIndex++;
                                                    rockPhase = 0;
                                                }
                                                if (rockIndex < 3) {
                                                    if (lanePositions[rockPattern][rockIndex] == 0) {
                                                        rockX = GameScreen.width / 6;
                                                    } else if (lanePositions[rockPattern][rockIndex] == 1) {
                                                        rockX = GameScreen.width / 2;
                                                    } else if (lanePositions[rockPattern][rockIndex] == 2) {
                                                        rockX = 5 * GameScreen.width / 6;
                                                    }
                                                    fallingRock.setAnimation(5, 2);
                                                    fallingRock.setPosition(rockX, rockY);
                                                } else {
                                                    rockPattern = DISABLED_ELEMENT;
                                                    rockIndex = DISABLED_ELEMENT;
                                                    rockPhase = DISABLED_ELEMENT;
                                                    bossStep = 7;
                                                }
                                            }
                                            fallingRock.update(100);
                                        }
                                        updatePlayer(100, input);
                                        break;
                                    case 9:
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                        }
                                        player.update(100, 0);
                                        if (player.woodySprite.animationDone) {
                                            // Step 9 respawns the player above the screen. Step 10
                                            // lowers it 5 px per frame until it reaches viewY +
                                            // playerOffsetY, with the offset reset to 0.
                                            playerOffsetY = 0;
                                            player.setPosition(GameScreen.halfWidth, 0 - player.barrelSprite.getHeight());
                                            player.mode = 0;
                                            player.barrelSprite.setAnimation(0, 0);
                                            bossStep = 10;
                                        }
                                        break;
                                    case 10:
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                        }
                                        player.update(100, 0);
                                        player.move(0, 5);
                                        if (player.getY() >= GameScreen.halfHeight + playerOffsetY) {
                                            bossStep = 7;
                                        }
                                        break;
                                    case 11:
                                        // Steps 11 to 15 play the win: the opponent guards after
                                        // the pan and is hidden, the camera pans to the player,
                                        // the player celebrates, then drops out of the stage.
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            boss.guard();
                                            bossStep = 12;
                                        }
                                        break;
                                    case 12:
                                        player.update(100, 0);
                                        if (boss.mainSprite.animationDone) {
                                            boss.setVisible(false);
                                            moveCameraTo(player.getX() - GameScreen.halfWidth,
                                                    player.getY() - GameScreen.halfHeight - player.woodySprite.getHeight() / 2, true);
                                            bossStep = 13;
                                        }
                                        break;
                                    case 13:
                                        player.update(100, 0);
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            player.celebrate();
                                            bossStep = 14;
                                        }
                                        break;
                                    case 14:
                                        player.update(100, 0);
                                        if (player.woodySprite.animationDone) {
                                            player.woodySprite.setAnimation(0, 0);
                                            bossStep = 15;
                                        }
                                        break;
                                    case 15:
                                        player.update(100, 0);
                                        player.move(0, 5);
                                        // On victory the player falls until its bottom passes
                                        // boundsBottom. Then the level ends and the next one is set up.
                                        if (player.getTop() > boundsBottom) {
                                            switchMode(5);
                                            selectedLevel = levelIndex;
                                            hasProgress = true;
                                            saveProgress();
                                        }
                                        break;
                                    case 16:
                                        // Steps 16 to 19 play the loss: the player is hidden, the
                                        // camera pans to the opponent, which jumps and then walks
                                        // right until it is 100 pixels past the view.
                                        player.update(100, 0);
                                        if (player.woodySprite.animationDone) {
                                            player.setVisible(false);
                                            borderSize = 0;
                                            cutsceneActive = true;
                                            cameraClamped = false;
                                            moveCameraTo(boss.getX() - GameScreen.width + 20, boss.getY() - GameScreen.height + 60, true);
                                            bossStep = 17;
                                        }
                                        break;
                                    case 17:
                                        updateCamera(0);
                                        if (!cameraPanning) {
                                            boss.jump(6);
                                            bossStep = 18;
                                        }
                                        break;
                                    case 18:
                                        if (boss.mainSprite.animationDone) {
                                            boss.performAction(0);
                                            bossStep = 19;
                                        }
                                        break;
                                    case 19:
                                        boss.move(5, 0);
                                        // With no lives left the game ends through name entry or
                                        // game over; otherwise initStage(4) runs.
                                        if (boss.getX() - 100 > cameraX + GameScreen.width) {
                                            if (player.lives < 0) {
                                                cutsceneActive = false;
                                                gameOverReason = 5;
                                                gameFinished = true;
                                                if (isHighScore(finalScore, levelIndex == 20)) {
                                                    nameEntryStep = 0;
                                                    screen = 9;
                                                    break;
                                                }
                                                gameOverReason = 5;
                                                screen = 8;
                                                break;
                                            }
                                            initStage(4);
                                        }
                                        break;
                                    default:
                                        break;
                                }
                                // Platforms rise 4 pixels a frame and take a new random type each
                                // time the left part's animation ends. A row more than 80 pixels
                                // above the top is removed, and if it held the pick, the pick is
                                // cleared.
                                if (boss != null) {
                                    boss.update(100);
                                    for (int p = 0; p < risingPlatforms.size(); p++) {
                                        Sprite[] platform = (Sprite[]) risingPlatforms.elementAt(p);
                                        platform[0].update(100);
                                        platform[1].update(100);
                                        platform[2].update(100);
                                        if (platform[0].animationDone) {
                                            int animOffset = 1;
                                            int frame = 1;
                                            platform[2].setAnimation(12, 0);
                                            platform[2].setVisible(true);
                                            if (randomBelow(100) > PLATFORM_CHANCE[bossDifficulty]) {
                                                animOffset = 0;
                                                frame = PLATFORM_FRAMES[bossDifficulty];
                                                platform[2].setVisible(false);
                                            }
                                            platform[0].setAnimation(animOffset + 6, frame);
                                            platform[1].setAnimation(animOffset + 8, frame);
                                        }
                                        platform[0].setPosition(platform[0].getX(), platform[0].getY() - 4);
                                        platform[1].setPosition(platform[1].getX(), platform[0].getY());
                                        platform[2].setPosition(platform[0].getX(), platform[0].getY());
                                        if (platform[0].getY() + platform[0].boxHeight() < -80) {
                                            if (standingPlatform == platform[0] || standingPlatform == platform[1]) {
                                                touchedSide = -1;
                                                standingPlatform = null;
                                            }
                                            risingPlatforms.removeElementAt(p);
                                        }
                                    }
                                    for (int p = 0; p < risingPlatforms.size(); p++) {
                                        Sprite[] platform = (Sprite[]) risingPlatforms.elementAt(p);
                                        // odd animations carry spikes
                                        int spiked = platform[0].getAnimation() % 2;
                                        // Both parts are tested, and the spike sprite of a spiked
                                        // row also hurts on contact.
                                        touchPlatform(platform[0], 0, spiked);
                                        touchPlatform(platform[1], 1, spiked);
                                        if (spiked == 1 && player.barrelSprite.collidesWith(platform[2])) {
                                            hurtPlayer();
                                        }
                                    }
                                    if (rockPattern != DISABLED_ELEMENT && player.barrelSprite.collidesWith(fallingRock)) {
                                        hurtPlayer();
                                    }
                                }
                            }
                            updateCamera(0);
                            break;
                        }
                    default:
                        break;
                }
                if (bossDialog) {
                    updateDialogPaging(keys);
                }
                return;
            }
            // Level end: an open dialog holds it, otherwise the four levelEndStep steps run.
            if (screen == 6) {
                if (dialogActive) {
                    updateCamera(0);
                    currentLevel.update(delta, cameraX, cameraY);
                    if (!cameraPanning) {
                        if (GameScreen.isKeyHeld(16)) {
                            dialogActive = false;
                        } else {
                            updateDialogPaging(keys);
                        }
                        GameScreen.clearAllKeys();
                    }
                    return;
                }
                player.update(delta, 0);
                updateCamera(0);
                currentLevel.update(delta, cameraX, cameraY);
                updateProjectiles();
                updatePopups();
                updateBounce(delta);
                // Step 0 waits for the pan to the exit, then plays the exit animation and effect
                // 1.
                if (levelEndStep == 0) {
                    if (!cameraPanning) {
                        currentLevel.exit.setVisible(true);
                        currentLevel.exit.setAnimation(0, 1);
                        SoundManager.stopAll();
                        SoundManager.playEffect(1);
                        levelEndStep = 1;
                        return;
                    }
                } else if (levelEndStep == 1) {
                    // Step 1: after the exit animation the camera pans back to the player.
                    if (currentLevel.exit.animationDone) {
                        if (levelIndex == 18) {
                            showNextDialog(cameraX, cameraY);
                        }
                        centerCameraOnPlayer(true);
                        levelEndStep = 2;
                        return;
                    }
                } else if (levelEndStep == 2) {
                    // Step 2 waits 500 ms with the player still updating.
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
                    if (levelIndex == 18) {
                        switchMode(1);
                    } else {
                        // advanceRequested stays true after a successful save, so later frames do not
                        // save again. Level 18 ends with switchMode(1) and saves no progress.
                        if (!advanceRequested) {
                            advanceRequested = evaluateConditions(true, levelIndex);
                        }
                        showingResults = true;
                        switchMode(4);
                    }
                    GameScreen.clearAllKeys();
                    return;
                }
            } else {
                if (screen == 7) {
                    // Both clocks advance, so their difference, the shown time, stands still.
                    pausedTime += delta;
                    currentTime += delta;
                    if (pauseStep == 0) {
                        boolean chosen;
                        if (chosen = pauseMenu.handleKey(keys)) {
                            if (pauseMenu.selectedIndex == 0) {
                                GameScreen.clearAllKeys();
                                disposePauseMenus();
                                screen = screenBeforePause;
                                // The dialog is wrapped again, since the pause menu's texts may
                                // have replaced the wrap tables.
                                rewrapDialog();
                            } else if (pauseMenu.selectedIndex == 1) {
                                setupOptions(false);
                                pauseStep = 1;
                            } else if (pauseMenu.selectedIndex == 2) {
                                // The current dialog is saved, then text 13 is wrapped to the
                                // small pause panel; the width min(135, w - 4) - 10 gives 125 on a
                                // 240-pixel screen.
                                savedDialogText = dialogText;
                                savedDialogLines = dialogLines;
                                savedDialogLine = dialogLine;
                                savedDialogMode = dialogMode;
                                setDialogText(Math.min(135, GameScreen.width - 4) - 5 - 5,
                                        Math.min(155, GameScreen.height - 7 - BitmapFont.getLineHeight(1)) - 5 - (7 + BitmapFont.getLineHeight(1)), getText(13));
                                pauseStep = 2;
                            } else if (pauseMenu.selectedIndex == 3) {
                                pauseStep = 3;
                            }
                        } else if ((keys & 0x80) != 0) {
                            GameScreen.clearAllKeys();
                            disposePauseMenus();
                            screen = screenBeforePause;
                            rewrapDialog();
                        }
                    } else if (pauseStep == 1) {
                        handleOptions(delta, keys);
                        if ((keys & 0x80) != 0) {
                            // Back from options frees them, which also saves progress.
                            disposeOptions();
                            pauseStep = 0;
                        }
                    } else if (pauseStep == 2) {
                        updateDialogPaging(keys);
                        GameScreen.clearAllKeys();
                        if ((keys & 0x80) != 0) {
                            // Back from text 13 puts back the saved text; rewrapDialog rebuilds
                            // its tables when the pause closes.
                            dialogText = savedDialogText;
                            dialogLines = savedDialogLines;
                            dialogLine = savedDialogLine;
                            dialogMode = savedDialogMode;
                            pauseStep = 0;
                        }
                    } else if (pauseStep == 3) {
                        boolean chosen = quitMenu.handleKey(keys);
                        // The back bit cancels the quit question, and index 1 quits to the main
                        // menu.
                        if ((keys & 0x80) == 0) {
                            if (chosen) {
                                if (quitMenu.selectedIndex == 1) {
                                    disposePauseMenus();
                                    changeState(4, 0);
                                } else {
                                    pauseStep = 0;
                                }
                            }
                        } else {
                            pauseStep = 0;
                        }
                    }
                    GameScreen.clearAllKeys();
                    return;
                }
                if (screen == 8) {
                    // The player is hidden behind the game over menu.
                    if (player != null) {
                        player.setVisible(false);
                    }
                    boolean chosen = gameOverMenu.handleKey(keys);
                    GameScreen.clearAllKeys();
                    if (chosen) {
                        if (gameOverMenu.selectedIndex == 1) {
                            // retry the current level
                            player.restoreHealth();
                            // Retry: health is restored, the current lives carry over and both
                            // scores restart at 0.
                            initialLives = player.lives;
                            levelScore = 0L;
                            finalScore = 0L;
                            // Level 20, and every level with levelIndex % 4 == 3 (3, 7, 11, 15,
                            // 19), skips the level reset and item rollback in this block.
                            if (levelIndex != 20 && levelIndex % 4 != 3) {
                                if (currentLevel != null) {
                                    currentLevel.reset();
                                }
                                if (checkpointReached) {
                                    int[] checkpoint = currentLevel.getCheckpoint();
                                    player.setPosition(checkpoint[0], checkpoint[1]);
                                    player.setVisible(true);
                                    player.woodySprite.setAnimation(0, 0);
                                    enemiesKilled = checkpointKills;
                                    targetKills = checkpointTargetKills;
                                    touchCount = checkpointTouches;
                                    coins = checkpointCoins;
                                    pausedTime = 0L;
                                    currentTime = checkpointTime;
                                } else {
                                    enemiesKilled = 0;
                                    targetKills = 0;
                                    touchCount = 0;
                                    coins = 0;
                                    pausedTime = 0L;
                                    currentTime = 0L;
                                    player.setPosition(currentLevel.getWidth() >> 1, 0);
                                }
                                for (int item = 0; item < savedGoalsMet[levelIndex].length; item++) {
                                    goalsMet[item] = savedGoalsMet[levelIndex][item];
                                    goalsAnnounced[item] = savedGoalsMet[levelIndex][item];
                                }
                                evaluateConditions(false, levelIndex);
                                for (int item = 0; item < savedGoalsMet[levelIndex].length; item++) {
                                    if (goalsMet[item]) {
                                        goalsAnnounced[item] = true;
                                    }
                                }
                            }
                            player.reset();
                            player.barrelSprite.setAnimation(0, 0);
                            player.frozen = false;
                            player.locked = false;
                            panCameraToPlayer(false, -20);
                            updateCamera(0);
                            player.mode = 0;
                            player.setVisible(true);
                            // Boss levels reload their boss stage and return early, skipping
                            // the placement below and the switch to screen 4.
                            if (stageActive && boss != null) {
                                initStage(bossKind);
                                player.setVisible(true);
                                return;
                            }
                            if (checkpointReached) {
                                int[] checkpoint = currentLevel.getCheckpoint();
                                player.setPosition(checkpoint[0], checkpoint[1]);
                                player.setVisible(true);
                                player.woodySprite.setAnimation(0, 0);
                                enemiesKilled = checkpointKills;
                                targetKills = checkpointTargetKills;
                                touchCount = checkpointTouches;
                                coins = checkpointCoins;
                                pausedTime = 0L;
                                currentTime = checkpointTime;
                            } else {
                                enemiesKilled = 0;
                                targetKills = 0;
                                touchCount = 0;
                                coins = 0;
                                pausedTime = 0L;
                                currentTime = 0L;
                                player.setPosition(currentLevel.getWidth() >> 1, 0);
                            }
                            player.reset();
                            player.barrelSprite.setAnimation(0, 0);
                            player.frozen = false;
                            player.locked = false;
                            centerCameraOnPlayer(false);
                            updateCamera(0);
                            player.mode = 0;
                            player.setVisible(true);
                            screen = 4;
                            return;
                        }
                        // Any other choice ends the game and shows the score tables.
                        changeState(4, 0);
                        selectMenu(4, false);
                    }
                }
            }
        }
    }


    /**
     * Checks every goal row against the current counters. Column 0 of a row is the goal type and
     * column 1 is its threshold. A met goal is written to savedGoalsMet[slot] when atLevelEnd is
     * set, and to goalsMet otherwise. Returns true if any row was met.
     */
    private static boolean evaluateConditions(boolean atLevelEnd, int slot) {
        boolean anyMet = false;
        for (int i = 0; i < goalRows.length; i++) {
            boolean met = false;
            switch (goalRows[i][0]) {
                case 0:
                    if (coins >= goalRows[i][1]) {
                        met = true;
                    }
                    break;
                case 1:
                    // Example: a threshold of 90 with 75 seconds of play counts only once the
                    // level state is 1.
                    if (currentLevel.state == 1 && (currentTime - pausedTime) / 1000L <= goalRows[i][1]) {
                        met = true;
                    }
                    break;
                case 2:
                    if (targetKills >= goalRows[i][1]) {
                        met = true;
                    }
                    break;
                case 4:
                    // Can only pass in the end-of-level check, and only when touchCount is exactly
                    // 0. The threshold is not used.
                    if (atLevelEnd && touchCount == 0) {
                        met = true;
                    }
                    break;
                case 6:
                    if (powerUps >= goalRows[i][1]) {
                        met = true;
                    }
                    break;
                default:
                    break;
            }

            if (atLevelEnd) {
                if (met) {
                    savedGoalsMet[slot][i] = true;
                }
            } else if (met) {
                goalsMet[i] = true;
            }

            anyMet |= met;
        }

        return anyMet;
    }

    /**
     * drawScene draws the hit icon for the next 6 frames.
     */
    public static void showHitIcon(int value) {
        hitIconTimer = 6;
    }

    /**
     * Resets all per-level state, loads the world's assets and map, places the player, then sets
     * screen to 1 to start the intro. World is level / 4 and the map within the world is level
     * % 4. Example: level 9 gives world 2 and map "c1".
     */
    private static final void startLevel(int level) {
        stageActive = false;
        cutsceneActive = false;
        screen = 0;
        levelIndex = level;
        coins = 0;
        levelScore = 0L;
        targetKills = 0;
        touchCount = 0;
        enemiesKilled = 0;
        hitCount = 0;
        powerUps = 0;
        coins = 0;
        coinBonus = 0L;
        timeBonus = 0L;
        bounceOffset = 0;
        bounceState = 0;
        bounceTimer = 0;
        // The notice sprite is shown again for the new level.
        hudSprite.setVisible(true);
        shotsFired = 0;
        shotCooldown = 0;
        // Shots from the previous try are dropped.
        projectiles.removeAllElements();

        for (int i = 0; i < scorePopups.length; i++) {
            for (int j = 0; j < scorePopups[i].length; j++) {
                for (int k = 0; k < scorePopups[i][j].length; k++) {
                    scorePopups[i][j][k] = 0;
                }
            }
        }

        // The old ending and background images are dropped and collected before the new ones load.
        endingPicture = null;
        currentLevel.backgroundImage = null;
        System.gc();

        try {
            // A failed load leaves hudIcons null. The HUD code checks for null before drawing
            // with it.
            hudIcons = new ItemIcon(1114112);
        } catch (Exception ignored) {
        }

        // Worlds 0 to 3 open packs 18 to 21, and the pack stays open until the map is loaded.
        int world = levelIndex / 4;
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
            if (levelIndex != 18) {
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

                currentLevel.backgroundImage = new ItemIcon(resourceId);
            } else {
                currentLevel.backgroundImage = new ItemIcon(1179648);
            }
        } catch (Exception ignored) {
        }

        // The fill colour behind the level depends on the world.
        if (world == 0) {
            backgroundColor = 56296;
        } else if (world == 1) {
            backgroundColor = 1440163;
        } else if (world == 2) {
            backgroundColor = 52223;
        } else if (world == 3) {
            backgroundColor = 13546496;
        }

        if (levelIndex == 18) {
            backgroundColor = 56296;
        }

        currentLevel.reset();
        ResourceLoader.getResourceById(393262);
        int mapLetter = 48;
        int mapIndex = levelIndex % 4;
        if (world == 0) {
            mapLetter = 97;
        } else if (world == 1) {
            mapLetter = 98;
        } else if (world == 2) {
            mapLetter = 99;
        } else if (world == 3) {
            mapLetter = 100;
        }

        if ("small".equals("small_extended") && levelIndex != 20 && levelIndex != 18 && levelIndex > 3) {
            mapLetter = 97;
            mapIndex += 3;
        }

        if (levelIndex == 18) {
            currentLevel.loadMap("t", 1);
        } else if (mapIndex != 3) {
            currentLevel.loadMap("" + (char) mapLetter + mapIndex, 1);
        } else if ("small".equals("small_extended")) {
            currentLevel.loadMap("" + (char) mapLetter + mapIndex, 1);
        }

        // The player starts centred, just above the top of the level, and the camera jumps to it.
        player.reset();
        player.setPosition(currentLevel.getWidth() >> 1, -player.barrelSprite.getHeight());
        cameraClamped = true;
        boundsLeft = 0;
        boundsTop = 0;
        boundsRight = currentLevel.getWidth();
        boundsBottom = currentLevel.getHeight();
        panCameraToPlayer(false, -20);
        updateCamera(0);
        pausedTime = 0L;
        currentTime = 0L;
        if (levelIndex != 20 && levelIndex != 18) {
            int stage = levelIndex % 4;
            String subtitle = null;
            if (stage == 0) {
                subtitle = new String(getText(47));
            } else if (stage == 1) {
                subtitle = new String(getText(48));
            } else if (stage == 2) {
                subtitle = new String(getText(49));
            }

            if (world == 0) {
                (new String(getText(38)) + " - " + subtitle).getBytes();
            } else if (world == 1) {
                (new String(getText(39)) + " - " + subtitle).getBytes();
            } else if (world == 2) {
                (new String(getText(40)) + " - " + subtitle).getBytes();
            } else if (world == 3) {
                (new String(getText(41)) + " - " + subtitle).getBytes();
            }
        }

        hudOffset = 0;
        // A new level starts with no checkpoint.
        checkpointReached = false;
        ResourceLoader.close();
        stateTimer = 0;
        // Screen 1 runs the intro fade from the next update, since stateTimer is 0.
        screen = 1;
        // Music track 2 + world, so level 9 plays track 4.
        if (!"one_sound".equals("one_sound_alternative")) {
            SoundManager.playMusic(2 + levelIndex / 4, 1);
        } else {
            SoundManager.playMusic(2, 1);
        }

    }

    /**
     * Setting remaining to 0 stops the entry's movement in updateProjectiles. It is removed once its
     * animation finishes.
     */
    private static void stopProjectile(int index) {
        GameEngineEntry entry = (GameEngineEntry) projectiles.elementAt(index);
        entry.remaining = 0;
        entry.sprite.setAnimation(5, 1);
        if (!SoundManager.isEffectPlaying()) {
            SoundManager.playEffect(0);
        }

        // vibrate(5) asks for a cooldown of 10.
        vibrate(5);
    }

    /**
     * Counts down each popup's frames and moves every slot up 2 pixels whether shown or not; a
     * slot is reused once its count reaches 0.
     */
    private static void updatePopups() {
        int count = scorePopups.length;

        for (int i = 0; i < count; ++i) {
            if (scorePopups[i][1][2] > 0) {
                scorePopups[i][1][2]--;
            }

            scorePopups[i][1][1] -= 2;
        }

    }

    /**
     * Draws a play frame: the level layers with the player, burst icon and entities between them,
     * then shots, HUD, clock, progress bar, popups, the intro, exit or countdown overlay and the
     * dialog panel. x, y, width and height give the area of the overlays.
     */
    private static void drawScene(Graphics graphics, int x, int y, int width, int height) {
        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        clearBackground(graphics);
        if (currentLevel != null) {
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            // Layers 0-50 go behind the player, 50-100 between the player and the entities, and
            // 100-200 in front of the entities.
            currentLevel.paintLayers(graphics, -cameraX, -cameraY, 0, 50);
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            player.paint(graphics, -cameraX, -cameraY);
            // burstTimer only advances while shotsFired >= 3. The icon shows on counts 2 and
            // 4, is hidden on 6, and stays on from 7 onward, so it blinks before settling.
            if (shotsFired >= 3 && (++burstTimer < 6 && burstTimer % 2 == 0 || burstTimer > 6)) {
                try {
                    if (hudSheet != null) {
                        hudSheet.drawRegion(graphics, 10, 44, 16, 16, player.woodySprite.x - cameraX, player.getTop() - 15 - cameraY, 17);
                    }
                } catch (Exception ignored) {
                }
            }

            currentLevel.paintLayers(graphics, -cameraX, -cameraY, 50, 100);
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            currentLevel.paintEntities(graphics, cameraX, cameraY);
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
            currentLevel.paintLayers(graphics, -cameraX, -cameraY, 100, 110);
            currentLevel.paintLayers(graphics, -cameraX, -cameraY, 110, 200);
        }

        int entryCount = projectiles.size();
        for (int i = 0; i < entryCount; ++i) {
            GameEngineEntry entry = (GameEngineEntry) projectiles.elementAt(i);
            entry.sprite.paint(graphics, -cameraX, -cameraY);
        }

        // hitIconTimer acts as a frame countdown: the icon is drawn while it is above 0.
        if (hitIconTimer > 0) {
            --hitIconTimer;
            if (hudSheet != null) {
                hudSheet.drawRegion(graphics, 26, 44, 14, 16, player.getX() - cameraX + 10, player.getTop() - cameraY - 10, 20);
            }
        }

        drawStatusPanel(graphics, 2, 4, panelShakeTimer > 0);

        // Five-digit score, right aligned
        long score = levelScore;
        // Example: 12345 gives the digits 1, 2, 3, 4, 5.
        scoreText[0] = (byte) (48L + score / 10000L);
        score %= 10000L;
        scoreText[1] = (byte) (48L + score / 1000L);
        score %= 1000L;
        scoreText[2] = (byte) (48L + score / 100L);
        score %= 100L;
        scoreText[3] = (byte) (48L + score / 10L);
        score %= 10L;
        scoreText[4] = (byte) (score + 48L);
        BitmapFont.drawText(0, graphics, scoreText, GameScreen.width - 4, 2, 8);

        int rightEdge = GameScreen.width - 4;
        // coinFlash is a frame countdown for the bonus counter. Only two digits are shown, so
        // coins is expected to stay in 0-99.
        if (coinFlash > 0) {
            --coinFlash;
            coinText[0] = (byte) (48 + coins / 10);
            coinText[1] = (byte) (48 + coins % 10);
            int textWidth = BitmapFont.textWidth(0, coinText) + 2 + 5;
            int world = levelIndex / 4;
            int srcX = 0;
            int srcY = 0;
            int srcW = 0;
            int srcH = 0;
            // The coin icon region depends on the world; level 18 uses the world 0 region.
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

            if (levelIndex == 18) {
                srcX = 0;
                srcY = 11;
                srcW = 9;
                srcH = 9;
            }

            // The counter is right-aligned: icon, a 5-pixel marker and the digits end 4 pixels
            // from the edge.
            int drawX = rightEdge - (textWidth + srcW + 4);
            if (hudIcons != null) {
                hudIcons.drawRegion(graphics, srcX, srcY, srcW, srcH, drawX, 38, 20);
            }

            drawX += srcW + 2;
            int drawY = 38 + (srcH >> 1);
            if (hudSheet != null) {
                hudSheet.drawRegion(graphics, 16, 6, 5, 5, drawX, drawY, 6);
            }

            drawX += 7;
            BitmapFont.drawText(0, graphics, coinText, drawX, drawY, 2);
        }

        int popupBaseX = GameScreen.width + 10;
        // The goal popup: the icon source depends on the goal type of row announcedItem, and goal
        // types 4 and 6 share the same icon.
        if (bounceState != 0) {
            if (noticeAnimation == 9) {
                hudSprite.paint(graphics, GameScreen.width - BitmapFont.textWidth(1, getText(56)) + 8, 55);
            } else {
                hudSprite.paint(graphics, popupBaseX + bounceOffset, 55);
            }

            if (noticeAnimation == 9) {
                int textWidth = BitmapFont.textWidth(1, getText(56));
                int lineHeight = BitmapFont.getLineHeight(1);
                int textX = popupBaseX + bounceOffset - 7;
                if (smallLayout) {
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

                BitmapFont.drawText(1, graphics, getText(56), textX + hudSprite.frameOffsetX[1], 54 + hudSprite.frameOffsetY[1], 2);
                byte goalType = goalRows[announcedItem][0];
                int world = levelIndex / 4;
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

                if (hudIcons != null) {
                    if (smallLayout) {
                        hudIcons.drawRegion(graphics, srcX, srcY, srcW, srcH, textX + textWidth / 2, lineHeight + 54, 3);
                    } else {
                        hudIcons.drawRegion(graphics, srcX, srcY, srcW, srcH, textX - 18, 76, 3);
                    }
                }
            }
        }

        int timerX = GameScreen.halfWidth - 4;
        if (currentTime > 0L) {
            // Example: currentTime 130000 and pausedTime 5000 give 125 seconds, drawn as "02:05".
            long totalSeconds = (currentTime - pausedTime) / 1000L;
            int seconds = (int) (totalSeconds % 60L);
            int minutes = (int) (totalSeconds / 60L);
            clockText[0] = (byte) (48 + minutes / 10);
            clockText[1] = (byte) (48 + minutes % 10);
            clockText[3] = (byte) (48 + seconds / 10);
            clockText[4] = (byte) (48 + seconds % 10);
            BitmapFont.drawText(0, graphics, clockText, timerX, 2, 1);
        }

        // The bar on the left tracks the player's height in the level.
        drawLevelProgress(graphics, 8, 60, currentLevel.getHeight());
        int cellCount = scorePopups.length;

        for (int i = 0; i < cellCount; ++i) {
            if (scorePopups[i][1][2] != 0) {
                popupText[1] = (byte) scorePopups[i][0][0];
                popupText[2] = (byte) scorePopups[i][0][1];
                int textX = scorePopups[i][1][0];
                int textY = scorePopups[i][1][1];
                BitmapFont.drawText(1, graphics, popupText, textX, textY, 0);
            }
        }

        // The back icon is hidden while paused.
        if (screen != 7) {
            drawBackIcon(graphics);
        }

        // Intro and exit transitions run only while stateTimer is at or below 500, the transition's
        // full length.
        if (screen == 1) {
            if (stateTimer <= 500) {
                BaseCanvas.drawTransition(graphics, 0, stateTimer, 500, 3, null, x, y, width, height);
            }
        } else if (screen == 6) {
            if (stateTimer <= 500) {
                BaseCanvas.drawTransition(graphics, 0, stateTimer, 500, 2, null, x, y, width, height);
            }
        } else if (screen == 3) {
            // Countdown band: a filled strip across the middle, with light and dark lines above
            // and below it.
            int bandY = y + (height >> 1);
            graphics.setColor(103 << 8 | 171);
            graphics.fillRect(x, bandY, width, BitmapFont.getLineHeight(0));
            graphics.setColor(184 << 16 | 208 << 8 | 224);
            graphics.drawLine(x, bandY - 1, width, bandY - 1);
            graphics.drawLine(x, bandY + BitmapFont.getLineHeight(0), width, bandY + BitmapFont.getLineHeight(0));
            graphics.setColor(0);
            graphics.drawLine(x, bandY - 2, width, bandY - 2);
            graphics.drawLine(x, bandY + BitmapFont.getLineHeight(0) + 1, width, bandY + BitmapFont.getLineHeight(0) + 1);
            if (countdownSteps == 1) {
                BitmapFont.drawText(0, graphics, getText(55), x + (width >> 1), bandY + (BitmapFont.getLineHeight(0) >> 1), 3);
            } else {
                countdownDigit[0] = (byte) (48 + (countdownSteps - 1));
                BitmapFont.drawText(0, graphics, countdownDigit, x + (width >> 1), bandY + (BitmapFont.getLineHeight(0) >> 1), 3);
            }
        }

        if (dialogActive && screen != 7) {
            // The dialog panel is 100 pixels high near the bottom, with the text inset 15 pixels.
            int panelY = height - 100 - 18;
            drawPanel(graphics, 5, panelY, width - 10, 100);
            drawScrollingText(graphics, 1 + 10 + 4, panelY + 1 + 4, width - 10 - 2 - 18, 85);
        }

    }

    /**
     * Moves every live shot and removes finished or fallen ones. A flying shot rises by curve *
     * velocityX squared plus velocityY, and its speed grows by 1 each frame in its direction. A
     * dropping shot falls straight, speeding up by 2 each frame.
     */
    private static void updateProjectiles() {
        int count = projectiles.size();

        for (int i = 0; i < count; ++i) {
            GameEngineEntry entry = (GameEngineEntry) projectiles.elementAt(i);
            if (entry.state != 2) {
                entry.sprite.update(100);
                int rise;
                // Arc while flying; straight fall once dropping
                if (!entry.dropping) {
                    rise = entry.curve * entry.velocityX * entry.velocityX + entry.velocityY;
                    if (entry.movingRight) {
                        ++entry.velocityX;
                    } else {
                        --entry.velocityX;
                    }
                } else {
                    entry.velocityX = 0;
                    rise = entry.velocityY;
                    entry.velocityY += 2;
                }

                if (entry.remaining > 0) {
                    if (!entry.dropping) {
                        entry.sprite.x += entry.velocityX;
                        entry.sprite.y -= rise;
                    } else {
                        entry.sprite.y += rise;
                    }

                    // Every 15 frames the animation stage moves up, to at most 4.
                    --entry.remaining;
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

        // Removal steps back after each removal so no shot is skipped; a shot goes when its
        // animation ends or it is 5 pixels below the view.
        for (int i = 0; i < projectiles.size(); ++i) {
            GameEngineEntry entry = (GameEngineEntry) projectiles.elementAt(i);
            if (entry.sprite.animationDone) {
                projectiles.removeElementAt(i);
                --i;
            } else if (entry.sprite.y >= cameraY + GameScreen.height + 5) {
                projectiles.removeElementAt(i);
                --i;
            }
        }

    }

    /**
     * A running shake is not restarted, so several hits within 8 frames give one shake.
     */
    private static final void shakeStatusPanel() {
        if (panelShakeTimer == 0) {
            panelShakeTimer = 8;
        }

    }


    /**
     * While panelShakeTimer counts down, the panel shifts one pixel one way on even values and the
     * other way on odd ones, making it shake.
     */
    private static final void drawStatusPanel(Graphics g, int x, int y, boolean hurt) {
        int xOffs = 0;
        int yOffs = 0;
        if (panelShakeTimer > 0) {
            panelShakeTimer--;
            if (panelShakeTimer % 2 == 0) {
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
            // The portrait region starts at x 25 when hurt and at 10 otherwise.
            int frame = hurt ? 25 : 10;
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
        // Negative lives show as 0.
        byte lives = 0;
        if (player.lives > 0) {
            lives = player.lives;
        }
        livesText[0] = (byte) (lives + 48);
        BitmapFont.drawText(0, g, livesText, x, y + 4, Graphics.BOTTOM);
        x = left;
        y = y + 2;
        // Example: health 50 gives a 13-pixel bar out of 27.
        int energyWidth = player.health * 27 / 100;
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
        // A red extension follows the bar while hurtTimer runs: 45 gives 3 pixels.
        if (player.hurtTimer > 0 && player.health < 100) {
            int regenWidth = player.hurtTimer * 2 / 30;
            g.setColor(0xFF0000);
            if ("small".startsWith("small")) {
                g.fillRect(x + energyWidth, y + 1, regenWidth, 3);
            } else {
                g.fillRect(x + energyWidth, y, regenWidth, 3);
            }
        }
    }

    /**
     * Example of the slide: -20, -40, then -60, clamped to -45 on the third update. The hold lasts
     * bounceDuration ms, then the notice moves back 20 pixels a frame to 0.
     */
    private static final void updateBounce(int delta) {
        if (bounceState == 0) {
            return;
        }
        if (bounceState == 1) { // rising
            hudSprite.setAnimation(noticeAnimation, 0);
            hudSprite.update(delta);
            bounceOffset -= 20L;
            if (bounceOffset <= -45) {
                bounceState = 2;
                bounceOffset = -45;
                bounceTimer = 0;
            }
        } else if (bounceState == 2) { // hold
            bounceTimer += delta;
            hudSprite.update(delta);
            if (bounceTimer >= bounceDuration) {
                bounceState = 3;
            }
        } else if (bounceState == 3) { // falling
            bounceOffset += 20L;
            hudSprite.update(delta);
            if (bounceOffset >= 0) {
                bounceState = 0;
                bounceOffset = 0;
            }
        }
    }

    /**
     * filled scales position.y against levelHeight onto a 73-pixel bar: y 50 with levelHeight 100
     * gives 36. A levelHeight of 0 throws ArithmeticException, which the catch turns into drawing
     * nothing.
     */
    private static final void drawLevelProgress(Graphics g, int x, int y, int levelHeight) {
        try {
            int filled = player.getY() * 73 / levelHeight;
            if (filled <= 0) {
                filled = 1;
            } else if (filled > 73) {
                filled = 73;
            }
            if (hudSheet != null) {
                hudSheet.drawRegion(g, 0, 6, 5, 73, 8, 45, 20);
                hudSheet.drawRegion(g, 5, 6, 5, filled, 8, 45, 20);
            }
            // The marker sits at the top of the filled part: filled 36 draws it at y 78.
            x = 60 + (filled - 3);
            if (hudSheet != null) {
                hudSheet.drawRegion(g, 10, 6, 6, 6, 14, x - 15, 20);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Starts a notice from offset 0; the goal notice (9) holds twice as long and plays effect 19.
     */
    private static final void startBounce(int animation) {
        bounceOffset = 0;
        noticeAnimation = animation;
        bounceState = 1;
        bounceTimer = 0;
        bounceDuration = 750L;
        if (animation == 9) {
            bounceDuration = 1500L;
            SoundManager.playEffect(19);
        }
    }

    /**
     * Ends the player's stun and unfreezes it.
     */
    public static final void recoverPlayer() {
        player.recover();
        player.frozen = false;
    }

    /**
     * Outside mode 5 the text comes from dialogTextIndex; in mode 5, bossKind values other than 1, 3
     * and 5 reuse the previous bossText.
     */
    private static final void rewrapDialog() {
        if (screen != 5) {
            setDialogText(GameScreen.width - 10 - 20, 85, getText(dialogTextIndex));
            return;
        }
        switch (bossKind) {
            default:
                break;
            case 1:
                bossText = getText(77);
                break;
            case 3:
                bossText = getText(76);
                break;
            case 5:
                bossText = getText(78);
                break;
        }
        setDialogText(panelWidth - 20, 87, bossText);
    }

    /**
     * Frees both pause panels; called when play resumes or the game is left.
     */
    private static final void disposePauseMenus() {
        if (quitMenu != null) {
            quitMenu.clear();
            quitMenu = null;
        }
        if (pauseMenu != null) {
            pauseMenu.clear();
            pauseMenu = null;
        }
    }

    /**
     * Prepares mode 4: loads the goal icons, sets the title, loads the selected level's goals and
     * copies its saved flags.
     */
    private static final void setupBriefing(boolean levelFinished) {
        cutsceneActive = false;
        enemyData = new byte[255];
        try {
            goalDoneMark = new ItemIcon(1114113);
            goalIcons = new ItemIcon(1114112);
        } catch (Exception e) {
        }
        if (levelFinished) {
            briefingTitle = getText(60);
        } else {
            // selectedLevel 5 gives "2-", the name text for stage 1, then text 61. Stage 3 adds no
            // name.
            int section = selectedLevel / 4;
            int stage = selectedLevel % 4;
            String label = (section + 1) + "-";
            if (stage == 0) {
                label = label + new String(getText(47));
            } else if (stage == 1) {
                label = label + new String(getText(48));
            } else if (stage == 2) {
                label = label + new String(getText(49));
            }
            label = label + " " + new String(getText(61));
            briefingTitle = label.getBytes();
        }
        loadLevelFile(selectedLevel);
        // goalsMet and goalsAnnounced are separate copies of the saved row, so changing one changes neither
        // the other nor savedGoalsMet.
        goalsMet = new boolean[savedGoalsMet[selectedLevel].length];
        goalsAnnounced = new boolean[savedGoalsMet[selectedLevel].length];
        for (int i = 0; i < savedGoalsMet[selectedLevel].length; i++) {
            goalsMet[i] = savedGoalsMet[selectedLevel][i];
            goalsAnnounced[i] = savedGoalsMet[selectedLevel][i];
        }
    }

    /**
     * Blinks text 71, centred in the space below y 112. It is drawn on counts 1 to 17 and 20 and
     * hidden on 18, 19 and 21, then the count starts again.
     */
    private static final void drawPressHint(Graphics g, int x, int w) {
        blinkCounter++;
        if (blinkCounter < 18) {
            BitmapFont.drawText(1, g, getText(71), x + (w >> 1), 112 + (GameScreen.height - 112 >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
        } else if (blinkCounter == 20) {
            BitmapFont.drawText(1, g, getText(71), x + (w >> 1), 112 + (GameScreen.height - 112 >> 1) - 5, Graphics.HCENTER | Graphics.VCENTER);
        } else if (blinkCounter > 20) {
            blinkCounter = 0;
        }
    }

    /**
     * idx packs file and chapter as idx / 4 and idx % 4; idx 6 reads chapter 2 of "/m.1". The file
     * holds a chapter count, then for each chapter a record count and length-prefixed records.
     * Reading stops after the wanted chapter, so goalRows ends up holding its records. Returns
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
            if (levelIndex == 18) {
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
                goalRows = new byte[count][];
                for (int k = 0; k < count; k++) {
                    int len = is.read();
                    goalRows[k] = new byte[len];
                    int v;
                    for (int j = 0; j < len; j++) {
                        v = is.read();
                        goalRows[k][j] = (byte) v;
                    }
                    // Record tag 2 carries targetKills and targetType, tag 4 carries touchType; other
                    // tags are only stored.
                    if (goalRows[k][0] == 2) {
                        targetKills = goalRows[k][1];
                        targetType = goalRows[k][2];
                    } else if (goalRows[k][0] == 4) {
                        touchType = goalRows[k][1];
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
     * Tallies the three remaining counters into finalScore one at a time, with a step that grows
     * by 3 each frame (3, 6, 9, ...). Key 0x10 while tallying adds all that is left at once; after
     * the tally it leaves the screen.
     */
    private static final void updateEndOfLevel(int keys) {
        if (tallyPhase < 3) {
            tallyStep += 3;
            // Example: a level score of 10 moves 3, then 6, then 9, which pushes shownScore to -8;
            // that part is taken back, so exactly 10 reaches finalScore.
            if (tallyPhase == 0) {
                shownScore -= tallyStep;
                finalScore += tallyStep;
                if (shownScore < 0) {
                    // take back the part counted past zero
                    finalScore += shownScore;
                    shownScore = 0;
                    tallyStep = 0;
                    tallyPhase++;
                }
            } else if (tallyPhase == 1) {
                coinBonus -= tallyStep;
                finalScore += tallyStep;
                if (coinBonus < 0) {
                    finalScore += coinBonus;
                    coinBonus = 0;
                    tallyStep = 0;
                    tallyPhase++;
                }
            } else if (tallyPhase == 2) {
                timeBonus -= tallyStep;
                finalScore += tallyStep;
                if (timeBonus < 0) {
                    finalScore += timeBonus;
                    timeBonus = 0;
                    tallyStep = 0;
                    tallyPhase++;
                    SoundManager.stopAll();
                }
            }
            if ((keys & 0x10) != 0) {
                finalScore += shownScore;
                finalScore += coinBonus;
                finalScore += timeBonus;
                timeBonus = 0;
                coinBonus = 0;
                shownScore = 0;
                tallyPhase = 3;
                SoundManager.stopAll();
            }
        } else {
            if ((keys & 0x10) != 0) {
                SoundManager.stopAll();
                boolean advanced = false;
                // Advancing raises levelsReached to at least levelIndex + 1, then steps past every
                // levelMenuRow entry equal to -1, raising levelsReached along the way.
                if (advanceRequested) {
                    advanced = true;
                    advanceRequested = false;
                    // Example: leaving level 2 when it was the furthest reached moves to 3, which
                    // is unlisted, so on to 4, and levelsReached becomes at least 5.
                    levelIndex++;
                    levelsReached = Math.max(levelsReached, levelIndex + 1);
                    // skip levels marked as unavailable
                    if (levelIndex >= levelsReached - 1 && levelMenuRow != null) {
                        while (levelMenuRow[levelIndex] == -1) {
                            levelIndex++;
                            levelsReached = Math.max(levelsReached, levelIndex + 1);
                        }
                    }
                }
                // Progress is saved on every confirm.
                hasProgress = true;
                saveProgress();
                // Level 15 goes to mode 2 only when no advance was requested; otherwise play goes
                // on with the current level.
                if (!advanced && levelIndex == 15) {
                    switchMode(2);
                    try {
                        endingPicture = new ItemIcon(1376257);
                    } catch (Exception e) {
                    }
                    SoundManager.playMusic(6, 1);
                    screen = 10;
                } else {
                    // selectedLevel is set both before and after switchMode(1), so it holds
                    // levelIndex whichever value changeState leaves behind.
                    selectedLevel = levelIndex;
                    switchMode(1);
                    selectedLevel = levelIndex;
                }
            }
        }
        GameScreen.clearAllKeys();
    }

    /**
     * Follows the player with a downward offset of a quarter screen minus 20 pixels; pan true
     * moves there over 10 frames, false jumps.
     */
    private static final void panCameraToPlayer(boolean pan, int speed) {
        fixedTarget = false;
        followingPlayer = true;
        cameraOffsetY = GameScreen.halfHeight / 2 - 20;
        setCameraTarget(player.getX() - GameScreen.halfWidth,
                        player.getY() - GameScreen.halfHeight,
                        pan ? 10 : 0);
    }

    /**
     * Same as panCameraToPlayer, with the full quarter-screen offset.
     */
    private static final void centerCameraOnPlayer(boolean pan) {
        fixedTarget = false;
        followingPlayer = true;
        cameraOffsetY = GameScreen.halfHeight / 2;
        setCameraTarget(player.getX() - GameScreen.halfWidth,
                        player.getY() - GameScreen.halfHeight,
                        pan ? 10 : 0);
    }

    /**
     * Fixes the camera on the player's position shifted up by offset, without following.
     */
    private static final void holdCameraAt(boolean pan, int idx, int offset) {
        followingPlayer = false;
        targetX = player.getX() - GameScreen.halfWidth;
        targetY = player.getY() - GameScreen.halfHeight - offset;
        fixedTarget = true;
        setCameraTarget(targetX, targetY, pan ? 10 : 0);
    }

    /**
     * Fixes the camera at x, y, panning over 10 frames when pan is set.
     */
    private static final void moveCameraTo(int x, int y, boolean pan) {
        followingPlayer = false;
        targetX = x;
        targetY = y;
        fixedTarget = true;
        setCameraTarget(x, y, pan ? 10 : 0);
    }

    /**
     * frames == 0 jumps at once. Otherwise panStepX and panStepY hold the step per frame.
     * Integer division drops the remainder, so updateCamera snaps to the target on the last frame:
     * 105 pixels over 10 frames moves 10 per frame, and the snap adds the last 5.
     */
    private static final void setCameraTarget(int tx, int ty, int frames) {
        panFrames = frames;
        if (frames == 0) {
            cameraPanning = false;
            cameraX = tx;
            cameraY = ty;
        } else {
            cameraPanning = true;
            panStepX = (tx - cameraX) / frames;
            panStepY = (ty - cameraY) / frames;
        }
    }

    /**
     * One camera frame: with no pan it follows the player or holds the fixed target; during a pan
     * it steps, and on the last frame snaps to the target or the player's centre. Clamping
     * follows.
     */
    private static final void updateCamera(int keys) {
        if (!cameraPanning) {
            if (followingPlayer) {
                // Key 4 raises the offset with speed capped at 4, key 8 lowers it with speed
                // capped at 2. With neither held the speed starts again from 0.
                if ((keys & KEY_STATE_UP) != 0) {
                    if (cameraSpeed < 4) {
                        cameraSpeed++;
                    }
                    cameraOffsetY += cameraSpeed;
                    if (cameraOffsetY > GameScreen.halfHeight / 2) {
                        cameraOffsetY = GameScreen.halfHeight / 2;
                    }
                } else if ((keys & KEY_STATE_DOWN) != 0) {
                    if (cameraSpeed < 2) {
                        cameraSpeed++;
                    }
                    cameraOffsetY -= cameraSpeed;
                    if (cameraOffsetY < 0) {
                        cameraOffsetY = 0;
                    }
                } else {
                    cameraSpeed = 0;
                }
                // The follow position is offset by twice player.vx; cameraOffsetY shifts it down,
                // from 0 up to halfHeight / 2.
                cameraX = player.getX() - GameScreen.halfWidth - (player.vx << 1);
                cameraY = player.getY() - GameScreen.halfHeight + cameraOffsetY;
            } else if (fixedTarget) {
                cameraX = targetX;
                cameraY = targetY;
            }
        } else {
            panFrames--;
            cameraX += panStepX;
            cameraY += panStepY;
            if (panFrames <= 0) {
                cameraPanning = false;
                if (fixedTarget) {
                    cameraX = targetX;
                    cameraY = targetY;
                } else if (followingPlayer) {
                    // A pan toward the player ends on the plain centre, without the follow
                    // offsets, until the next frame adds them.
                    cameraX = player.getX() - GameScreen.halfWidth;
                    cameraY = player.getY() - GameScreen.halfHeight;
                }
            }
        }
        // Edge clamping applies only while cameraClamped is set.
        if (cameraClamped) {
            // Example: a 240-pixel view with boundsRight 600 keeps cameraX between 0 and 360.
            if (cameraX < 0) {
                cameraX = 0;
            } else if (cameraX + GameScreen.width > boundsRight) {
                cameraX = boundsRight - GameScreen.width;
            }
            if (cameraY < 0) {
                cameraY = 0;
            } else if (cameraY + GameScreen.height > boundsBottom) {
                cameraY = boundsBottom - GameScreen.height;
            }
        }
    }

    /**
     * Fills the screen with the current background colour.
     */
    private static final void clearBackground(Graphics g) {
        g.setClip(0, 0, GameScreen.width, GameScreen.height);
        g.setColor(backgroundColor);
        g.fillRect(0, 0, GameScreen.width, GameScreen.height);
    }

    /**
     * loading stays set until advanceProgress fills the bar exactly to barMax; overshoot is
     * clamped.
     */
    public static final void startProgress(int total) {
        barMax = total;
        barValue = 0;
        loading = true;
    }

    /**
     * Example: startProgress(100) followed by steps of 10, 40, 40 and 10 ends loading exactly at
     * 100.
     */
    private static final void advanceProgress(int step) {
        barValue += step;
        if (barValue >= barMax) {
            barValue = barMax;
        }
        if (barValue == barMax) {
            loading = false;
        }
    }

    /**
     * Forces a repaint after each step while the bar is unfilled, so the bar moves during loads
     * that run inside one update.
     */
    public static final void updateProgress(int step) {
        advanceProgress(step);
        if (barValue < barMax) {
            GameMIDlet.gameScreen.repaintNow();
        }
    }

    /**
     * Returns the text at idx, or null before texts are loaded; an idx outside the table throws.
     */
    private static final byte[] getText(int idx) {
        if (texts != null) {
            return texts[idx];
        }
        return null;
    }

    /**
     * Copies text and wraps the copy with font 1 for '^' and '~' and font 0 for '|'; the page
     * arrows start rising.
     */
    private static void setDialogText(int width, int height, byte[] text) {
        dialogText = null;
        System.gc();
        dialogText = new byte[text.length];
        System.arraycopy(text, 0, dialogText, 0, text.length);
        wrapText(width, height, dialogText, 1, 1, 0, false);
        arrowBobDirection = 1;
    }

    /**
     * A page key is remembered and acted on after 5 more updates; the page then moves by one, and
     * drawScrollingText clamps it to the pages that exist.
     */
    private static final void updateDialogPaging(int keys) {
        if (pageTurnDelay <= 0) {
            if ((keys & KEY_STATE_DOWN) != 0) {
                pageDownPending = true;
                pageUpPending = false;
                pageTurnDelay = 5;
            } else if ((keys & KEY_STATE_UP) != 0) {
                pageDownPending = false;
                pageUpPending = true;
                pageTurnDelay = 5;
            }
        } else {
            pageTurnDelay--;
            if (pageTurnDelay <= 0) {
                pageTurnDelay = 0;
                if (pageDownPending) {
                    currentPage++;
                } else if (pageUpPending) {
                    currentPage--;
                }
                pageDownPending = false;
                pageUpPending = false;
            }
        }
        GameScreen.clearAllKeys();
    }

    /**
     * currentPage is a page number: page n starts at the nth lineBreaks entry of kind 2 and
     * drawing stops at the next kind-2 entry. A kind-1 entry moves down one line of the current
     * font.
     */
    private static void drawScrollingText(Graphics g, int x, int y, int w, int h) {
        byte[] msg = dialogText;
        if (msg == null) {
            return;
        }
        int len = msg.length;
        if (msg == null) {
            return;
        }
        int lineIdx = -1;
        int lineBreakIdx = -1;
        int styleIdx = 0;
        int fontIdx = 0;
        // With several pages, 8 pixels are kept for the arrows.
        if (pageCount > 1) {
            w -= 8;
        }
        if (currentPage < 0) {
            currentPage = 0;
        }
        if (currentPage > 0) {
            if (lineBreaks != null) {
                int breakCount = 0;
                int lastBreakIdx = -1;
                for (int i = 0; i < lineBreaks.length; i++) {
                    if (lineBreaks[i][1] == 2) {
                        breakCount++;
                        lastBreakIdx = i;
                        if (breakCount == currentPage) {
                            lineIdx = i;
                            lineBreakIdx = i;
                        }
                    }
                }
                if (breakCount < currentPage) {
                    currentPage = breakCount;
                    lineIdx = lastBreakIdx;
                    lineBreakIdx = lastBreakIdx;
                }
            } else {
                currentPage = 0;
            }
        }
        // The style and font in force at the first character of the page are found before drawing.
        if (lineIdx != -1) {
            styleIdx = findSegment(lineBreaks[lineIdx][0], styleChanges);
            fontIdx = findSegment(lineBreaks[lineIdx][0], fontChanges);
        }
        int start = 0;
        if (lineBreaks != null && currentPage > 0) {
            start = lineBreaks[lineIdx][0];
        }
        int xOffset = 0;
        int yOffset = 0;
        boolean needOffset = true;
        // Each character is checked against the next line break, style change and font change;
        // reaching a page break ends the drawing.
        for (int i = start; i <= len - 1; i++) {
            if (lineBreaks != null && lineBreakIdx + 1 < lineBreaks.length) {
                if (i == lineBreaks[lineBreakIdx + 1][0]) {
                    lineBreakIdx++;
                    if (lineBreaks[lineBreakIdx][1] == 1) {
                        needOffset = true;
                        yOffset += BitmapFont.getLineHeight(fontChanges[fontIdx][1]);
                    } else {
                        break;
                    }
                }
            }
            if (styleIdx + 1 < styleChanges.length && i == styleChanges[styleIdx + 1][0]) {
                styleIdx++;
                needOffset = true;
            }
            // After a new line or a new styleChanges segment, the start x is recomputed: kind 11
            // starts at x, kind 13 shifts by the full measureWord value, and any other kind
            // shifts by half of it.
            if (needOffset) {
                needOffset = false;
                if (styleChanges[styleIdx][1] == 11) {
                    xOffset = 0;
                } else if (styleChanges[styleIdx][1] == 13) {
                    xOffset = measureWord(i, msg, w, lineBreakIdx, fontIdx, styleIdx);
                } else {
                    xOffset = measureWord(i, msg, w, lineBreakIdx, fontIdx, styleIdx) / 2;
                }
            }
            if (fontIdx + 1 < fontChanges.length && i == fontChanges[fontIdx + 1][0]) {
                fontIdx++;
            }
            // Markup characters and skipped positions are not drawn and take no width.
            if (!isMarkupChar((char) msg[i]) && !isInSkipList(i)) {
                BitmapFont.drawTextRange(fontChanges[fontIdx][1], g, msg, i, i + 1, x + xOffset, y + yOffset, 0);
                xOffset += BitmapFont.charWidth(msg[i], fontChanges[fontIdx][1]);
            }
        }
        // arrowBobOffset swings between 0 and 3 to bob the arrows; arrowBobDirection is the direction, and
        // setDialogText sets it to 1 so each new text starts rising. The up arrow shows past the
        // first page and the down arrow before the last one. While a move is pending, the pressed
        // arrow is drawn still.
        if (pagingEnabled && pageCount > 0) {
            if (arrowBobDirection == 1) {
                arrowBobOffset++;
                if (arrowBobOffset >= 3) {
                    arrowBobDirection = -1;
                }
            } else if (arrowBobDirection == -1) {
                arrowBobOffset--;
                if (arrowBobOffset <= 0) {
                    arrowBobDirection = 1;
                }
            }
            if (uiSprites != null) {
                if (currentPage > 0) {
                    if (pageUpPending) {
                        uiSprites.drawRegion(g, 3, 5, 5, 5, x + w + 3, y + 5, 20);
                    } else {
                        uiSprites.drawRegion(g, 3, 0, 5, 5, x + w + 3, y + 5 - arrowBobOffset, 20);
                    }
                }
                if (currentPage < pageCount - 1) {
                    if (pageDownPending) {
                        uiSprites.drawRegion(g, 8, 5, 5, 5, x + w + 3, y + h - 10, 20);
                    } else {
                        uiSprites.drawRegion(g, 8, 0, 5, 5, x + w + 3, y + h - 10 + arrowBobOffset, 20);
                    }
                }
            }
        }
    }


    /**
     * Replaces the PLTE chunk of a PNG image with the given chunk.
     *
     * @param png     the PNG data
     * @param palette the complete replacement chunk (length, type, data and CRC)
     *
     * @return the new PNG data
     */
    public static byte[] replacePalette(byte[] png, byte[] palette) {
        int chunkStart = 37;
        // Scans for the chunk type bytes P, L, T, E (80, 76, 84, 69); the 4 bytes before them hold
        // the big-endian data length.
        for (int pos = 0; pos < png.length - 4; pos++) {
            if (png[pos] == 80 && png[pos + 1] == 76 && png[pos + 2] == 84 && png[pos + 3] == 69) {
                chunkStart = pos;
                break;
            }
        }
        int lengthPos = chunkStart - 4;
        int chunkSize = (png[lengthPos] & 0xff) << 24 | (png[lengthPos + 1] & 0xff) << 16
                | (png[lengthPos + 2] & 0xff) << 8 | png[lengthPos + 3] & 0xff;
        // length, type and CRC fields
        chunkSize += 12;
        // Example: a chunk with 48 data bytes takes 60 bytes with its fields, so the result is
        // png.length - 60 + palette.length long.
        byte[] result = new byte[png.length - chunkSize + palette.length];
        System.arraycopy(png, 0, result, 0, lengthPos);
        System.arraycopy(palette, 0, result, lengthPos, palette.length);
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
        bossDialog = false;
        gameFinished = false;
        bossDifficulty = 0;
        // A player is created when none exists yet.
        if (player == null) {
            (player = new PlayerController()).load(false);
        }
        player.reset();
        // The stage sprites are in pack 18.
        ResourceLoader.openPack(18);
        bossKind = kind;
        switch (kind) {
            case 2:
                // Stage bounds are the screen, and the camera is not clamped.
                boundsLeft = 0;
                boundsTop = 0;
                boundsRight = GameScreen.width;
                boundsBottom = GameScreen.height;
                cameraClamped = false;
                // Example: a 320-pixel screen and a 48-pixel sprite give 320 - 32 - 160 = 128.
                playerOffsetY = GameScreen.height - 2 * player.barrelSprite.getHeight() / 3 - GameScreen.height / 2;
                player.setPosition(GameScreen.halfWidth, GameScreen.halfHeight + playerOffsetY);
                player.lives = 0;
                cameraX = 0;
                cameraY = 0;
                bossBottomY = (boss = new PlayerActor(2, player.barrelSprite)).getHeight() + 2;
                bossTopY = -boss.getHeight() - 2;
                boss.setPosition(player.getX(), bossTopY);
                // leftBound and rightBound are the left and right limits of the player's x, 25 pixels
                // in from each side.
                boss.leftBound = 25;
                boss.rightBound = boundsRight - 25;
                try {
                    (bonusItem = new Sprite("02items")).setVisible(false);
                    showBonusItem();
                    // The item sprite is pushed down one JETPACK_ITEM_MARGIN and the speed-up sprite two,
                    // so the two do not spawn at the same height.
                    bonusItem.setPosition(bonusItem.x, bonusItem.y + JETPACK_ITEM_MARGIN);
                    (jetpackItem = new Sprite("02speed_up")).setVisible(false);
                    showSpeedUp();
                    jetpackItem.setPosition(jetpackItem.x, jetpackItem.y + 2 * JETPACK_ITEM_MARGIN);
                    (jetpackFlame = new Sprite(player.woodySprite)).setVisible(false);
                    bombColliders = new Sprite[3];
                    bombs = new Sprite[3];
                    bombWarnings = new Sprite[3];
                    for (int i = 0; i < 3; i++) {
                        if (i == 0) {
                            // The first bomb loads the image once; the others copy it.
                            bombs[0] = new Sprite("03little_yellow_guys");
                        } else {
                            bombs[i] = new Sprite(bombs[0]);
                        }
                        bombColliders[i] = new Sprite(player.barrelSprite);
                        bombWarnings[i] = new Sprite(bombs[i]);
                        bombs[i].setVisible(false);
                        bombColliders[i].setVisible(false);
                        bombWarnings[i].setVisible(false);
                    } // end for
                } catch (Exception ex) {
                }
                bossAttackTimer = 0;
                bossPhaseTimer = 0;
                bombWaves = 0;
                bombIndex = 0;
                rockPattern = 0;
                distanceMetres = 0;
                // The script starts at step 0, the intro cutscene.
                bossStep = 0;
                meterId = -1;
                break;

            case 5:
                boundsLeft = 0;
                boundsTop = 0;
                boundsRight = GameScreen.width;
                boundsBottom = GameScreen.height;
                cameraClamped = false;
                playerOffsetY = 0;
                bossDifficulty = 0;
                player.setPosition(GameScreen.halfWidth, GameScreen.halfHeight);
                touchedSide = -1;
                cameraX = 0;
                cameraY = 0;
                (boss = new PlayerActor(5, null)).setPosition(boundsRight + GameScreen.width, boundsBottom);
                boss.leftBound = 25;
                boss.rightBound = boundsRight - 25;
                bossStep = 0;
                risingPlatforms = new Vector();
                // A timer of 20 gives the first row after 21 more frames of step 7.
                platformTimer = 20;
                touchMarker = new Sprite(boss.mainSprite);
                fallingRock = new Sprite(boss.mainSprite);
                rockPattern = DISABLED_ELEMENT;
                rockIndex = DISABLED_ELEMENT;
                rockPhase = DISABLED_ELEMENT;
                bossDifficulty = 0;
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
            ResourceLoader.openPack(17);
            if (hudSheet == null) {
                hudSheet = new ItemIcon(1114115);
            }
            ResourceLoader.close();
            ResourceLoader.openPack(18);
            meterSheet = new ItemIcon(meterId);
        } catch (Exception ex) {
        }
        // Both kinds play music 7, and screen 5 hands the next updates to the stage script.
        SoundManager.playMusic(7, 1);
        screen = 5;
    }

    /** Scene drawing */
    private static final void paintStage(Graphics graphics) {
        switch (bossKind) {
            case 2:
                // Step 10 draws only the opponent. Otherwise pickups, opponent, bombs, player with
                // flame and the attack sprite are drawn, and outside cutscenes the distance and
                // status panel too.
                if (bossStep != 10) {
                    graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
                    clearBackground(graphics);

                    jetpackItem.paint(graphics, -cameraX, -cameraY);

                    bonusItem.paint(graphics, -cameraX, -cameraY);

                    paintBoss(graphics);

                    for (int i = 0; i < 3; i++) {
                        bombColliders[i].paint(graphics, -cameraX, -cameraY);
                        bombs[i].paint(graphics, -cameraX, -cameraY);
                        bombWarnings[i].paint(graphics, -cameraX, -cameraY);
                    }

                    player.paint(graphics, -cameraX, -cameraY);

                    jetpackFlame.x = player.getX();
                    jetpackFlame.y = player.getY();
                    jetpackFlame.paint(graphics, -cameraX, -cameraY);

                    boss.paintAttack(graphics, -cameraX, -cameraY);

                    if (!cutsceneActive) {
                        BitmapFont.drawText(0, graphics, new StringBuffer().append(distanceMetres).append(" m").toString().getBytes(), GameScreen.width - 5, 5, 8);

                        drawStatusPanel(graphics, 2, 4, panelShakeTimer > 0);
                    }
                } else {
                    paintBoss(graphics);
                }

                // An overlay is not drawn while screen is 7.
                if (screen != 7) {
                    drawBackIcon(graphics);
                }
                break;

            case 5:
                paintFinalBoss(graphics);
                break;
        } // end switch

        if (bossDialog && screen != 7) {
            drawPanel(graphics, 5, panelY, panelWidth, 100);

            drawScrollingText(graphics, 15, panelY + 4, panelWidth - 20, 87);
        }

        if (screen != 7) {
            drawBackIcon(graphics);
        }
    }

    private static void randomizeLanes() {
        rockPattern = randomBelow(lanePositions.length);

        for (int i = 0; i < 3; i++) {

            int x;
            // Below speed 2 each bomb gets a random lane; from speed 2 the lanes come from one
            // random row of lanePositions.
            if (bossDifficulty < 2) {
                x = laneX(randomBelow(3));
            } else {
                x = laneX(lanePositions[rockPattern][i]);
            }

            // Each lane resets to its warning animation and is hidden; bomb 0's warning is then
            // shown first.
            bombWarnings[i].setAnimation(3, 1);
            bombColliders[i].setAnimation(0, 0);
            bombs[i].setAnimation(2, 0);
            bombWarnings[i].setPosition(x, 0);
            bombColliders[i].setPosition(x, 0);
            bombs[i].setPosition(x, 0);
            bombWarnings[i].setVisible(false);
            bombColliders[i].setVisible(false);
            bombs[i].setVisible(false);
        }

        bombWarnings[0].setVisible(true);

        // At the top speed a second warning is shown.
        if (bossDifficulty >= 3) {
            bombWarnings[1].setVisible(true);
        } // end if
    } // randomizeLanes

    /**
     * Example: on a 240-pixel screen lanes 0, 1 and 2 give 40, 120 and 200; any other lane gives
     * 0.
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

    /**
     * Updates the player in a stage. x is kept inside the opponent's bounds, the up and down keys
     * move the vertical offset by vy within minY..maxY, and the player is placed at the screen
     * centre plus that offset with the camera held on it.
     */
    private static void updatePlayer(int time, int keys) {
        final int topMargin = 27 + 1;

        player.update(time, keys);

        if (player.getX() < boss.leftBound) {
            player.setPosition(boss.leftBound, player.getY());
            player.vx = 0;
        } else if (player.getX() > boss.rightBound) {
            player.setPosition(boss.rightBound, player.getY());
            player.vx = 0;
        } // end if

        // The player's smallest vertical offset (upper limit)
        final int minY = topMargin + player.barrelSprite.getHeight() / 2 - GameScreen.height / 2;

        // The player's largest vertical offset (lower limit)
        final int maxY = (GameScreen.height - 2 * player.barrelSprite.getHeight() / 3) - GameScreen.height / 2;

        // Example: a 320-pixel screen and a 48-pixel sprite give minY = 28 + 24 - 160 = -108 and
        // maxY = 320 - 32 - 160 = 128.
        if ((keys & KEY_STATE_UP) != 0) {
            if (playerOffsetY > minY) {
                playerOffsetY -= player.vy;
            }

            if (playerOffsetY < minY) {
                playerOffsetY = minY;
            } // end if
        } else if ((keys & KEY_STATE_DOWN) != 0) {
            if (playerOffsetY < maxY) {
                playerOffsetY += player.vy;
            }

            if (playerOffsetY > maxY) {
                playerOffsetY = maxY;
            } // end if
        } // end else

        player.setPosition(player.getX(), GameScreen.halfHeight + playerOffsetY);

        holdCameraAt(false, 0, playerOffsetY);

        updateCamera(0);
    } // updatePlayer

    /** Places the speed up sprite below the screen at a random x position, unless it is already visible */
    private static void showSpeedUp() {
        if (!jetpackItem.isVisible()) {
            int offset = 10 + 5;
            // Example: on a 240-pixel screen x is 15 plus 0 to 209, so 15 to 224.
            offset += randomBelow(GameScreen.width - offset * 2);

            jetpackItem.x = cameraX + offset;
            jetpackItem.y = cameraY + GameScreen.height + jetpackItem.getHeight();

            jetpackItem.setAnimation(0, 0);
            jetpackItem.setVisible(true);
        }
    }

    /** Places the item sprite below the screen at a random x position, unless it is already visible */
    private static void showBonusItem() {
        if (!bonusItem.isVisible()) {
            int offset = 10 + 5;
            offset += randomBelow(GameScreen.width - offset * 2);

            bonusItem.x = cameraX + offset;
            bonusItem.y = cameraY + GameScreen.height + bonusItem.getHeight();

            // The item gets one of three random animations.
            bonusItem.setAnimation(randomBelow(3), 0);
            bonusItem.setVisible(true);
        }
    }

    /**
     * Returns the actor's horizontal velocity changed by one step in the given direction.
     *
     * @param dir direction command received
     *
     * @return the new velocity, limited to -5..5
     */
    private static int stepBossVelocity(int dir) {
        int velocity = boss.velocityX;

        // Example: velocity 5 with a positive dir stays 5, and a dir of 0 leaves the velocity
        // unchanged.
        if (dir > 0) {
            velocity++;
        } else if (dir < 0) {
            velocity--;
        } // end else if

        if (velocity > 5) {
            velocity = 5;
        } else if (velocity < -5) {
            velocity = -5;
        }

        return velocity;
    } // stepBossVelocity

    /**
     * Paints the actor unless the stage is in phase 10.
     */
    private static final void paintBoss(Graphics graphics) {
        if (bossStep != 10) {
            boss.paint(graphics, -cameraX, -cameraY);
        } // end if
    } // paintBoss

    /**
     * Handles contact with one platform part in the kind-5 stage, only while the player is in mode
     * 0. Spiked rows hurt. A first touch records the part's side; a second touch on the same side
     * hurts and one on the other side hits the opponent. The touched part is then remembered, so
     * staying on it does not count again.
     */
    private static void touchPlatform(Sprite platform, int side, int spiked) {
        if (player.mode != 0 ||
                !player.barrelSprite.collidesWith(platform)) {
            return;
        }

        if (spiked == 1) {
            hurtPlayer();
        } else if (standingPlatform == platform) {
            return;
        } else {
            // touchedSide -1 means no target has been picked yet; the first tap only records its
            // flag, and the second tap succeeds when its flag matches the first and fails
            // otherwise.
            switch (touchedSide) {
                case -1:
                    touchedSide = side;
                    break;

                case 0:
                    if (side == 0) {
                        hurtPlayer();
                    } else {
                        hitBoss();
                    }
                    break;

                case 1:
                    if (side == 1) {
                        hurtPlayer();
                    } else {
                        hitBoss();
                    }
                    break;
            } // end switch
        } // end else

        standingPlatform = platform;
    }

    /**
     * Clears the pick. Unless the opponent is blinking or the stage is outside steps 7 and 8, it
     * then clears the platforms and applies takeHit(15). At 0 health or less the win cutscene
     * starts at step 11; otherwise difficulty rises and a rock run starts at step 8.
     */
    private static final void hitBoss() {
        touchedSide = -1;
        standingPlatform = null;

        if (boss.blinkTimer > 0 || (bossStep != 7 && bossStep != 8)) {
            return;
        }

        risingPlatforms.removeAllElements();
        boss.takeHit(15);

        // start shaking the status meter
        if (meterShakeTimer == 0) {
            meterShakeTimer = 8;
        }
        if (boss.health <= 0) {
            player.woodySprite.setAnimation(0, 0);
            player.barrelSprite.setAnimation(0 + player.damageLevel, 0);
            player.hurtTimer = 0;
            cameraClamped = false;

            boss.tracking = true;
            cutsceneActive = true;

            borderSize = 0;
            moveCameraTo(boss.getX() - GameScreen.width + 20, boss.getY()
                    - GameScreen.height + 60, true);

            rockPattern = DISABLED_ELEMENT;
            rockIndex = DISABLED_ELEMENT;
            rockPhase = DISABLED_ELEMENT;
            bossStep = 11;
        } else {
            // Each hit that does not end the stage raises bossDifficulty, capped at 3, which
            // randomizeLanes reads.
            if (bossDifficulty < 3) {
                bossDifficulty++;
            }

            bossStep = 8;
        } // end if
    }

    /**
     * Costs the player 20 health in steps 7 and 8 while not already hurt. A hit that kills stops
     * the rock and picks step 9 or 16, and the opponent jumps after any hit that passes the guard.
     */
    private static final void hurtPlayer() {
        // As in hitBoss, the pick is cleared before the guard.
        touchedSide = -1;
        standingPlatform = null;

        if (player.hurtTimer > 0 || (bossStep != 7 && bossStep != 8)) {
            return;
        } // end if

        player.takeDamage(20);
        shakeStatusPanel();

        if (player.mode == 1) {
            rockPattern = DISABLED_ELEMENT;
            rockIndex = DISABLED_ELEMENT;
            rockPhase = DISABLED_ELEMENT;

            // With lives left the stage goes to phase 9; otherwise the actor is reset and the
            // stage goes to phase 16 with no platforms left.
            if (player.lives >= 0) {
                bossStep = 9;
            } else {
                boss.blinkTimer = 0;
                boss.performAction(0);
                boss.tracking = true;
                risingPlatforms.removeAllElements();
                bossStep = 16;
            } // end if
        } // end if

        boss.jump(6);
    }

    /**
     * Paints the stage of kind 5.
     *
     * @param graphics The level graphics context
     */
    private static final void paintFinalBoss(Graphics graphics) {

        graphics.setClip(0, 0, GameScreen.width, GameScreen.height);
        clearBackground(graphics);

        Sprite[] platform = null;

        for (int i = 0; i < risingPlatforms.size(); i++) {
            platform = (Sprite[]) risingPlatforms.elementAt(i);

            // Each platform is a three-sprite array painted in the order 2, 0, 1.
            platform[2].paint(graphics, -cameraX, -cameraY);
            platform[0].paint(graphics, -cameraX, -cameraY);
            platform[1].paint(graphics, -cameraX, -cameraY);
        } // end for

        // line between the player and the current target
        if (touchedSide != -1) {
            // touchPlatform sets standingPlatform whenever it sets touchedSide, so the line has an
            // end point.
            int bx = standingPlatform.x - cameraX;
            int by = standingPlatform.y - cameraY;
            int px = player.getX() - cameraX;
            int py = player.getY() - cameraY;

            graphics.setColor(0x4898F8);
            graphics.drawLine(bx, by - 2, px, py - 2);
            graphics.drawLine(bx, by + 2, px, py + 2);

            graphics.setColor(0x80F8F8);
            graphics.drawLine(bx, by - 1, px, py - 1);
            graphics.drawLine(bx, by + 1, px, py + 1);

            graphics.setColor(0xFFFFFF);
            graphics.drawLine(bx, by, px, py);
        }

        player.paint(graphics, -cameraX, -cameraY);

        if (touchedSide != -1) {
            touchMarker.setPosition(player.getX(), player.getY());
            // The marker uses animation 11 for side 0 and 10 for side 1.
            touchMarker.setAnimation(10 + (1 - touchedSide), 0);
            touchMarker.paint(graphics, -cameraX, -cameraY);
        } // end if

        if (rockPattern != DISABLED_ELEMENT) {
            fallingRock.paint(graphics, -cameraX, -cameraY);
        }

        boss.paint(graphics, -cameraX, -cameraY);

        if (!cutsceneActive) {
            boolean hurt = player.hurtTimer > 0;
            boolean cooling = boss.blinkTimer > 0;

            drawStatusPanel(graphics, 2, 4, hurt);

            // Meter at the top right: an icon from meterSheet, frame 1 while the opponent blinks,
            // above a 27-pixel health bar.
            int barX = GameScreen.width - 27 - 2;
            int icon = (cooling ? 1 : 0);

            // shake offset while the shake timer runs
            int hurtDX = 0;
            int hurtDY = 0;
            if (meterShakeTimer > 0) {
                // meterShakeTimer drops by one each frame down to 0, and the meter moves one pixel one way
                // on even counts and the other way on odd ones.
                if (--meterShakeTimer % 2 == 0) {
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
            // The sheet holds two frames side by side; clipping to one frame width and shifting
            // the image left by icon * iconW shows the chosen frame.
            int iconW = meterSheet.width >> 1;
            short iconH = meterSheet.height;
            int iconX = barX + (27 - iconW) / 2;

            graphics.setClip(iconX, y, iconW, iconH);
            if (meterSheet != null) {
                meterSheet.draw(graphics, iconX - icon * iconW, y, 4 | 16);
            }

            // health bar
            int barY = y + iconH;
            // Example: health 60 gives a 16-pixel bar.
            int hp = boss.health * 27 / 100;
            if (hp < 0) {
                hp = 1;
            }

            // reset clip
            graphics.setClip(0, 0, GameScreen.width, GameScreen.height);

            if (hudSheet != null) {
                hudSheet.drawRegion(graphics, 0, 3, 27, 3, barX, barY, 4 | 16);
                hudSheet.drawRegion(graphics, 0, 0, hp, 3, barX, barY, 4 | 16);
            }

            // cooldown bar after the health
            if (boss.blinkTimer > 0 && boss.health < 100) {
                // The cooldown extension is blinkTimer * 2 / 30 pixels wide, e.g. cooldown 45
                // gives 3 pixels.
                int cooldownWidth = (boss.blinkTimer << 1) / 30;
                graphics.setColor(0xFF0000);
                graphics.fillRect(barX + hp, barY, cooldownWidth, 3);
            } // end if
        } // end if
    }

    /**
     * Starts the menu transition of the given type and colour from the beginning.
     *
     * @param type  the transition type passed to drawTransition
     * @param color the colour of its bands
     */
    private static final void startTransition(byte type, int color) {
        // Starting a transition restarts its clock and clears both completion flags.
        transitionType = type;
        stateTimer = 0;
        transitionColor = color;
        bossDefeated = false;
        dirty3 = false;
    }

    /**
     * Draws a panel: a fill one pixel larger on each side, then the frame's corners and edges cut
     * from panelFrame.
     */
    public static final void drawPanel(Graphics graphics, int x, int y, int w, int height) {
        fillFadedRect(graphics, x - 1, y - 1, w + 2, height + 2, 35);

        if (panelFrame != null) {
            panelFrame.drawRegion(graphics, 0, 0, 4, 4, x, y, Graphics.TOP | Graphics.LEFT);
            panelFrame.drawRegion(graphics, 0, 4 * 3, 4, 4, x, y + height, Graphics.BOTTOM | Graphics.LEFT);

            int i, j, k;
            // Top and bottom edges are drawn in pieces up to 29 pixels wide, the last cut to fit:
            // w 100 gives 29, 29, 29 and 5.
            for (i = x + 4, j = y + 4; i < x + w - 4; i += k) {
                k = 33 - 4;

                if (x + w - 4 - i < k) {
                    k = x + w - 4 - i;
                }

                panelFrame.drawRegion(graphics, 4, 0, k, 4, i, y, Graphics.TOP | Graphics.LEFT);
                panelFrame.drawRegion(graphics, 4, 4 * 3, k, 4, i, y + height, Graphics.BOTTOM | Graphics.LEFT);
            }

            panelFrame.drawRegion(graphics, 33, 0, 4, 4, i, y, Graphics.TOP | Graphics.LEFT);
            panelFrame.drawRegion(graphics, 33, 4 * 3, 4, 4, i, y + height, Graphics.BOTTOM | Graphics.LEFT);

            // Side edges use 8-pixel pieces the same way, with the right edge anchored at x + w.
            for (i = x, k = 0; j < y + height - 4; j += k) {
                k = 12 - 4;

                if (y + height - 4 - j < k) {
                    k = y + height - 4 - j;
                }

                panelFrame.drawRegion(graphics, 0, 4, 4, k, i, j, Graphics.TOP | Graphics.LEFT);
                panelFrame.drawRegion(graphics, 33, 4, 4, k, i + w, j, Graphics.TOP | Graphics.RIGHT);
            }
        } else {
            // Without the frame image, a white outline is drawn instead.
            graphics.setColor(0xFFFFFF);
            graphics.drawRect(x - 1, y - 1, w + 2, height + 2);
        }
    }

    /**
     * Fills with a colour blended from FROM to TO by a fade percentage. FROM 0xFF sets only the
     * blue channel, so fade 35 gives blue (0 - 255) * 35 / 100 + 255 = 166, colour 0x0000A6; fade
     * 0 gives 0xFF and 100 gives black.
     */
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
            int r1 = (FROM >> 16) & 0xFF;
            int g1 = (FROM >> 8) & 0xFF;
            int b1 = FROM & 0xFF;
            int r2 = (TO >> 16) & 0xFF;
            int g2 = (TO >> 8) & 0xFF;
            int b2 = TO & 0xFF;
            int r = ((r2 - r1) * fade / MAX) + r1;
            int g = ((g2 - g1) * fade / MAX) + g1;
            int b = ((b2 - b1) * fade / MAX) + b1;
            color = (r << 16) | (g << 8) | b;
        }

        graphics.setColor(color);
        graphics.fillRect(x, y, w, height);
    }

    /**
     * True when score is strictly greater than any row of the chosen table.
     */
    private static final boolean isHighScore(long score, boolean bonusTable) {
        boolean found = false;

        byte[][] scores;

        if (bonusTable) {
            scores = bonusScores;
        } else {
            scores = highScores;
        }

        byte[] entry = new byte[8];

        for (int i = 0; i < scores.length; i++) {
            System.arraycopy(scores[i], 0, entry, 0, 8);

            if (score > bytesToLong(entry, 0, 8)) {
                found = true;
                break;
            } // end if
        } // end for

        return found;
    } // end isHighScore()



	/**
	 * Record 1 layout: byte 0 levelsReached capped at 16, byte 1 initialLives, bytes 2 to 9 finalScore,
	 * byte 10 music volume, then one byte per cell in row order. loadProgress reads the same
	 * offsets, so both must change together.
	 */
	private static final void saveProgress() {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = null;

			//save levelsReached
			out.write(Math.min(16, levelsReached));

			//save initialLives
			out.write(initialLives);

			//////////////////////////////////////////////////////////
			/// save total score                                   ///
			//////////////////////////////////////////////////////////
			out.write(longToBytes(finalScore));

			//////////////////////////////////////////////////////////
			/// save SoundManager.effectVolume                     ///
			//////////////////////////////////////////////////////////
			out.write(SoundManager.effectVolume);

			//////////////////////////////////////////////////////////
			/// save table                                         ///
			//////////////////////////////////////////////////////////
			for (int i = 0; i < savedGoalsMet.length; i++) {
				// One byte per goal flag, in slot order, matching the offsets loadProgress reads.
				for (int j = 0; j < savedGoalsMet[i].length; j++) {
					out.write(savedGoalsMet[i][j] ? 1 : 0);
				}
			}

			buffer = out.toByteArray();
			out.close();

			// SaveStorage is opened and closed around each write.
			SaveStorage.open();
			SaveStorage.writeRecord(1, buffer);
			SaveStorage.close();

			System.gc();

		} catch (Exception e) {
		}
	}

	/**
	 * Reads record 2: five normal rows, then five bonus rows, each three initial bytes and an
	 * 8-byte score, 110 bytes in all. Any failure, such as a missing or short record, installs
	 * default rows.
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

			highScores = new byte[5][8];
			highScoreInitials = new byte[5][3];

			for (int i = 0; i < 5; i++) {
				highScoreInitials[i][0] = buffer[cursor++];
				highScoreInitials[i][1] = buffer[cursor++];
				highScoreInitials[i][2] = buffer[cursor++];

				for (int j = 0; j < 8; j++) {
					highScores[i][j] = buffer[cursor++];
				}
			}

			bonusScores = new byte[5][8];
			bonusInitials = new byte[5][3];

			for (int i = 0; i < 5; i++) {

				bonusInitials[i][0] = buffer[cursor++];
				bonusInitials[i][1] = buffer[cursor++];
				bonusInitials[i][2] = buffer[cursor++];

				for (int j = 0; j < 8; j++) {
					bonusScores[i][j] = buffer[cursor++];
				}
			}

		} catch (Exception e) {
			/////////////default values/////////////////////////
			highScores = new byte[5][8];
			highScoreInitials = new byte[5][3];

			for (int i = 0; i < 5; i++) {
				highScoreInitials[i][0] = 'G';
				highScoreInitials[i][1] = 'L';
				highScoreInitials[i][2] = 'U';
				// Default scores descend 1000, 975, 950, 925, 900, and bonus ones 2000, 1950,
				// 1900, 1850, 1800.
				highScores[i] = longToBytes(1000 - (i * 25));
			}

			bonusScores = new byte[5][8];
			bonusInitials = new byte[5][3];

			for (int i = 0; i < 5; i++) {
				bonusInitials[i][0] = 'U';
				bonusInitials[i][1] = 'L';
				bonusInitials[i][2] = 'G';
				bonusScores[i] = longToBytes(2000 - (i * 50));
			}
		}
	}

	/**
	 * Writes both tables to record 2 in the layout loadTimeTables reads.
	 */
	private static final void saveTimeTables() {
		try {

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = null;

			for (int i = 0; i < 5; i++) {

				out.write(highScoreInitials[i]);
				out.write(highScores[i]);

			}

			for (int i = 0; i < 5; i++) {
				out.write(bonusInitials[i]);
				out.write(bonusScores[i]);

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

			// No record means a fresh game.
			if (buffer == null) {
				resetProgress();
				return;
			}

			///////////////////////////////////////////////////////////////
			/// load  levelsReached                                     ///
			///////////////////////////////////////////////////////////////
			levelsReached = buffer[0];
			// hasProgress is only ever set here, never cleared. resetProgress is what clears it.
			if (levelsReached > 1) {
				hasProgress = true;
			}

			//////////////////////////////////////////////////////////////////
			/// load initialLives                                          ///
			//////////////////////////////////////////////////////////////////
			initialLives = buffer[1];

			///////////////////////////////////////////////////////////////
			/// load total score                                        ///
			///////////////////////////////////////////////////////////////
			finalScore = bytesToLong(buffer, 2, 8);

			///////////////////////////////////////////////////////////////
			/// load SoundManager.effectVolume                          ///
			///////////////////////////////////////////////////////////////
			SoundManager.setEffectVolume(buffer[10]);
			// Only the effect volume is stored, so the music volume is restored from the same
			// byte.
			SoundManager.setMusicVolume(buffer[10]);

			///////////////////////////////////////////////////////////////
			/// load table                                              ///
			///////////////////////////////////////////////////////////////
			int cursor = 11; // byte to read from
			for (int i = 0; i < savedGoalsMet.length; i++) {
				if (savedGoalsMet[i] == null) {
					continue;
				}
				for (int j = 0; j < savedGoalsMet[i].length; j++) {
					// Only the value 1 counts as met.
					savedGoalsMet[i][j] = buffer[cursor] == 1 ? true : false;
					cursor++;
				}
			}

		} catch (Exception e) {
			// A short record throws here and triggers a reset. levelScore and the volumes keep
			// whatever was already read.
			resetProgress();
		}
	}

	/**
	 * Fresh progress: 2 lives, level index 0, levelsReached 1 and every goal flag cleared.
	 */
	private static final void resetProgress() {
		initialLives = 2;
		levelIndex = 0;
		levelsReached = 1;

		for (int i = 0; i < savedGoalsMet.length; i++) {
			if (savedGoalsMet[i] == null) {
				continue;
			}
			for (int j = 0; j < savedGoalsMet[i].length; j++) {
				savedGoalsMet[i][j] = false;
			}
		}

		hasProgress = false;
	}

	/**
	 * Big-endian: the last byte gets the lowest 8 bits, so 1000 ends in 0x03, 0xE8.
	 */
	private static final byte[] longToBytes(long value) {
		byte[] buffer = new byte[8];
		for (int i = buffer.length - 1; i >= 0; i--) {
			buffer[i] = (byte) (value & 0xFF);
			value >>= 8;
		}

		return buffer;
	}

	/**
	 * Reads 8 big-endian bytes from pos; & 0xFF keeps each byte unsigned, so 0x03, 0xE8 at the end
	 * give 1000.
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
		// Example: nextInt of -7 with num 3 gives -1, returned as 1. Results run 0 to num - 1 for
		// positive num, and num 0 throws ArithmeticException.
		return (Math.abs(random.nextInt() % num));
	}

	/**
	 * Pans the camera over 10 frames to centre on x, y, opens the dialog and wraps the next text.
	 */
	public static void showNextDialog(int x, int y) {
		int cx = (x - GameScreen.halfWidth);
		int cy = (y - GameScreen.halfHeight);

		moveCameraTo(cx, cy, true);

		dialogActive = true;
		dialogTextIndex++;
		setDialogText(GameScreen.width - 10 - 20, 85, getText(dialogTextIndex));
	}

	/**
	 * Holds the game until the '*' key is pressed.
	 * @param score not used
	 */
	public static void holdGame(int score) {
		interrupted = true;
	}

	/**
	 * Returns the last entry that starts at or before position, or 0: starts 0, 5 and 12 with
	 * position 7 give 1.
	 */
	private static int findSegment(int position, int[][] table) {
		for (int i = table.length - 1; i > 0; i--) {
			if (table[i][0] <= position) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * These eight characters drive layout and are never drawn.
	 */
	private static boolean isMarkupChar(char ch) {
		return ch == '#' || ch == '`' || ch == '}' || ch == '&' || ch == '{' || ch == '^'
				|| ch == '~' || ch == '|';
	}

	/**
	 * Linear search; a null list means nothing is skipped.
	 */
	private static boolean isInSkipList(int index) {
		if (skippedPositions != null) {
			for (int i = 0; i < skippedPositions.length; i++) {
				if (skippedPositions[i] == index) {
					return true;
				}
			}
		}
		return false;
	}


	/**
	 * Subtracts the widths of characters from start until the end of the text, the next line break
	 * or the next style change, whichever comes first. At least one character is always measured.
	 * A negative result means the word overflows. styleChanges and fontChanges must have been built
	 * by wrapText.
	 */
	private static int measureWord(int start, byte[] text, int remainingWidth,
			int lineBreakIdx, int fontIdx, int styleIdx) {

		int width = remainingWidth;

		int i = start;
		boolean keep = true;
		// subtract the width of the current word from the remaining space on the line
		do {
			// markup characters and skipped positions take no space
			if (isMarkupChar((char) text[i]) || isInSkipList(i)) {
			} else {
				width -= BitmapFont.charWidth(text[i], fontChanges[fontIdx][1]);
			}

			i++;

			//if end of text is reached
			if (i == text.length) {
				keep = false;
			} else if (lineBreaks != null && lineBreakIdx + 1 < lineBreaks.length && i == lineBreaks[lineBreakIdx + 1][0]) {
				//here we check if a line break is coming
				keep = false;
			} else if (styleIdx + 1 < styleChanges.length && i == styleChanges[styleIdx + 1][0]) {
				//here we check if a style change is coming. If so, the word is considered as finished
				keep = false;
			}

		} while (keep == true);

		return width;
	}

	/*
	 * Splits the text into lines and pages that fit within maxWidth and pageHeight,
	 * and collects the style and font changes found in the text.
	 * '#' forces a line break, '`' forces a page break.
	 */
	private static void wrapText(int maxWidth, int pageHeight, byte[] text, int caretFont, int tildeFont, int barFont, boolean retried) {
		// The previous tables are cleared first, so a null text leaves every table null and
		// pageCount at 0.
		resetWrapState(false, false);

		if (text == null) {
			return;
		}

		pageCount = 1;

		// break positions with their types (1 = line break, 2 = page break)
		Vector breakVector = new Vector();
		// style changes: position, style code
		Vector styleVector = new Vector();
		// font changes: position, font
		Vector fontVector = new Vector();
		// positions of characters that are not drawn
		Vector positionVector = new Vector();
		Vector lineVector = new Vector();

		//position, value
		styleVector.addElement(new int[] { 0, 11 });

		int i;
		int usedHeight = 0;
		int lineStep = -1;
		int usedWidth = 0;
		int breakCandidate = -1;
		int lastSpaceWidth = 0;
		int wordWidth = 0;
		int glyphWidth = -1;
		boolean pageBreakPending = false;
		boolean lineBreakPending = false;
		boolean needsFallback = false;

		/////////parsing///////////////
		for (i = 0; i < text.length; i++) {

			if (text[i] == '}') {
				styleVector.addElement(new int[] { i, 11 });
				breakCandidate = i;
				wordWidth = 0;

			} else if (text[i] == '&') {
				styleVector.addElement(new int[] { i, 12 });
				breakCandidate = i;
				wordWidth = 0;

			} else if (text[i] == '{') {
				styleVector.addElement(new int[] { i, 13 });
				breakCandidate = i;
				wordWidth = 0;

			} else if (text[i] == '^') {
				fontVector.addElement(new int[] { i, caretFont });
				lineStep = fontLineHeight(20, caretFont, tildeFont, barFont);

			} else if (text[i] == '~') {
				fontVector.addElement(new int[] { i, tildeFont });
				lineStep = fontLineHeight(21, caretFont, tildeFont, barFont);

			} else if (text[i] == '|') {
				fontVector.addElement(new int[] { i, barFont });
				lineStep = fontLineHeight(22, caretFont, tildeFont, barFont);

			} else if (text[i] == '#') {
				breakCandidate = i;
				lastSpaceWidth = 0;
				lineBreakPending = true;

			} else if (text[i] == '`') {
				breakCandidate = i;
				lastSpaceWidth = 0;
				pageBreakPending = true;

			} else if (text[i] == ' ') {
				breakCandidate = i;
				wordWidth = 0;

				if (fontVector.isEmpty()) {
					fontVector.addElement(new int[] { 0, caretFont });
				}

				glyphWidth = BitmapFont.charWidth(text[i],
						((int[]) fontVector.lastElement())[1]);

				//a space that doesn't fit on the line is not drawn
				if (usedWidth + glyphWidth >= maxWidth) {
					positionVector.addElement(new Integer(i));
					glyphWidth = -1;
				} else {
					lastSpaceWidth = glyphWidth;
				}

			} else {

				//no font was set yet, so use the default one
				if (fontVector.isEmpty()) {
					fontVector.addElement(new int[] { 0, caretFont });
				}

				glyphWidth = BitmapFont.charWidth(text[i],
						((int[]) fontVector.lastElement())[1]);

			}

			//if it is a real character
			if (glyphWidth > 0) {

				// The test is >=, so a character that would exactly fill the line still breaks.
				// For example, with width 100, usedWidth 95 and a 5 wide character, the line breaks.
				if (usedWidth + glyphWidth >= maxWidth) {
					//the character doesn't fit: break the line at the last break candidate
					if (breakCandidate != -1) {
						// If no break candidate has been seen yet, a word longer than the line is
						// not split. Its overflowing characters are simply not added to usedWidth.
						lineBreakPending = true;
					}
				} else {
					usedWidth += glyphWidth;
					wordWidth += glyphWidth;
				}
				//set back after read
				glyphWidth = -1;
			}

			if (lineBreakPending == true) {

				boolean canSkip = false;

				if (i > 0 && !breakVector.isEmpty()) {

					for (int k = breakCandidate; k > 0; k--) {
						//a line break right after a page break would give a blank line
						if (k == ((int[]) breakVector.lastElement())[0]
								&& ((int[]) breakVector.lastElement())[1] == 2) {
							canSkip = true;
							break;
						}

						if (text[k] == ' ') {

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

							boolean hidden = false;

							for (int j = 0; j < positionVector.size(); j++) {
								if (k == ((Integer) positionVector.elementAt(j)).intValue()) {
									hidden = true;
								}
							}
							if (hidden == false) {
								break;
							}
						}
					}
				}

				if (canSkip == false) {
					if (fontVector.isEmpty()) {
						fontVector.addElement(new int[] { 0, caretFont });
					}

					if (lineStep == -1) {
						lineStep = fontLineHeight(
								((int[]) fontVector.lastElement())[1],
								caretFont, tildeFont, barFont);
					}

					// A line break is kept only while one more line still fits below it. Otherwise
					// it becomes a page break. For example, with lineStep 10 and pageHeight 35 the
					// first two breaks stay line breaks, and the third gives 30 + 10 = 40, which
					// starts a new page.
					usedHeight += lineStep;
					//the next line still fits on the page
					if (usedHeight + lineStep < pageHeight) {
						breakVector.addElement(new int[] { breakCandidate, 1 });
						positionVector.addElement(new Integer(breakCandidate));

						// wordWidth holds the width written since the last break candidate.
						// Minus the trailing space, that width becomes the starting usedWidth of the
						// new line.
						wordWidth -= lastSpaceWidth;

						if (!isMarkupChar((char) text[i])) {
							wordWidth += BitmapFont.charWidth(text[i],
									((int[]) fontVector.lastElement())[1]);
						}
						usedWidth = wordWidth;
					} else {
						pageBreakPending = true;
					}
				}
				lineBreakPending = false;
			}

			if (pageBreakPending == true) {

				// With pagingEnabled set and no retry yet, the first page break aborts the pass so
				// that wrapText runs again with a width 8 narrower. The retry passes retried =
				// true, so it never retries a second time.
				if (pagingEnabled == true && retried == false) {
					needsFallback = true;
					break;
				}

				breakVector.addElement(new int[] { breakCandidate, 2 });
				positionVector.addElement(new Integer(breakCandidate));

				if (fontVector.isEmpty()) {
					fontVector.addElement(new int[] { 0, caretFont });
				}

				wordWidth -= lastSpaceWidth;

				if (!isMarkupChar((char) text[i])) {
					wordWidth += BitmapFont.charWidth(text[i],
							((int[]) fontVector.lastElement())[1]);
				}
				usedHeight = 0;
				usedWidth = wordWidth;
				pageBreakPending = false;
			}

		}

		//spaces that only follow markup up to the previous break are not drawn either
		for (i = 0; i < text.length; i++) {

			if (text[i] == ' ') {

				boolean skipMe = true;

				for (int k = i - 1; k > 0; k--) {
					if (!isMarkupChar((char) text[k])) {
						boolean dup = false;

						if (!positionVector.isEmpty()) {
							for (int j = 0; j < positionVector.size(); j++) {
								if (k == ((Integer) positionVector.elementAt(j)).intValue()) {
									dup = true;
								}
							}
						}
						if (dup == false) {
							skipMe = false;
							break;
						}
					}

					if (!breakVector.isEmpty()) {
						boolean dup = false;

						for (int j = 0; j < breakVector.size(); j++) {
							if (((int[]) breakVector.elementAt(j))[0] == k) {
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

		// skippedPositions stays null when nothing is hidden. isInSkipList accepts that.
		if (!positionVector.isEmpty()) {
			skippedPositions = new int[positionVector.size()];

			for (int j = 0; j < positionVector.size(); j++) {
				skippedPositions[j] = ((Integer) positionVector.elementAt(j)).intValue();
			}
		}

		if (!breakVector.isEmpty()) {

			int last = -1;
			int lastPos = -1;

			for (i = 0; i < breakVector.size(); i++) {

				boolean append = true;

				int value = ((int[]) breakVector.elementAt(i))[1];
				int pos = ((int[]) breakVector.elementAt(i))[0];

				//drop page breaks that would give an empty page
				if (value == 2) {

					// skippedPositions is built before this filter because hasVisibleChar consults it. A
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
				lastPos = ((int[]) breakVector.elementAt(i))[0];

			}

			lineBreaks = new int[lineVector.size()][2];

			for (int j = 0; j < lineVector.size(); j++) {

				lineBreaks[j][0] = ((int[]) lineVector.elementAt(j))[0];
				lineBreaks[j][1] = ((int[]) lineVector.elementAt(j))[1];

				if (lineBreaks[j][1] == 2) {
					pageCount++;
				}

			}

			lineVector.removeAllElements();

		}

		//style parsing
		int lastStyle = -1;

		if (styleVector.isEmpty()) {
			styleVector.addElement(new int[] { 0, 11 });
		}

		//remove the useless ones
		for (int j = 0; j < styleVector.size(); j++) {

			int value = ((int[]) styleVector.elementAt(j))[1];

			if (value != lastStyle) {
				lineVector.addElement(styleVector.elementAt(j));
			}
			lastStyle = value;

		}

		styleChanges = new int[lineVector.size()][2];

		for (int j = 0; j < lineVector.size(); j++) {
			styleChanges[j][0] = ((int[]) lineVector.elementAt(j))[0];
			styleChanges[j][1] = ((int[]) lineVector.elementAt(j))[1];

		}

		lineVector.removeAllElements();

		//font parsing
		int lastFontId = -1;

		if (fontVector.isEmpty()) {
			fontVector.addElement(new int[] { 0, 20 });
		}

		//remove the useless ones, again like styles
		for (int j = 0; j < fontVector.size(); j++) {

			int value = ((int[]) fontVector.elementAt(j))[1];

			if (value != lastFontId) {
				lineVector.addElement(fontVector.elementAt(j));
			}
			lastFontId = value;

		}

		fontChanges = new int[lineVector.size()][2];

		for (int j = 0; j < lineVector.size(); j++) {
			fontChanges[j][0] = ((int[]) lineVector.elementAt(j))[0];
			fontChanges[j][1] = ((int[]) lineVector.elementAt(j))[1];
		}

		lineVector.removeAllElements();

		breakVector.removeAllElements();
		styleVector.removeAllElements();
		fontVector.removeAllElements();
		breakVector.removeAllElements();
		System.gc();

		//wrap again with a narrower width
		if (needsFallback) {
			// This runs only after the tables from the aborted pass are built, so the recursive
			// call replaces them. resetWrapState(false, ...) leaves pagingEnabled set, so the retry
			// depends on the retried argument to stop.
			resetWrapState(false, true);
			maxWidth -= 8;
			wrapText(maxWidth, pageHeight, text, caretFont, tildeFont, barFont, true);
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
	 * setFallback only ever sets pagingEnabled and never clears it.
	 */
	private static void resetWrapState(boolean setFallback, boolean collectGarbage) {
		lineBreaks = null;
		styleChanges = null;
		fontChanges = null;
		skippedPositions = null;
		currentPage = 0;
		pageCount = 0;
		if (setFallback) {
			pagingEnabled = true;
		}

		if (collectGarbage) {
			System.gc();
		}
	}


	/**
	 * Code 22 selects the font passed as barFont and 21 the one passed as tildeFont. Any other value
	 * uses caretFont. The result is used as the line height step.
	 */
	private static int fontLineHeight(int code, int caretFont, int tildeFont, int barFont) {
		int max = -1;
		switch (code){
		case 22:
			max = BitmapFont.getLineHeight(barFont);
			break;
		case 21:
			max = BitmapFont.getLineHeight(tildeFont);
			break;
		case 20:
		default:
		case 11:
			max = BitmapFont.getLineHeight(caretFont);
			break;
		}
		return max;
	}


	/**
	 * The character width counterpart of fontLineHeight, with the same code to font mapping.
	 */
	private static int fontCharWidth(byte ch, int code, int caretFont, int tildeFont, int barFont) {
		int max = -1;
		switch (code){
		case 22:
			max = BitmapFont.charWidth(ch, barFont);
			break;
		case 21:
			max = BitmapFont.charWidth(ch, tildeFont);
			break;
		case 20:
		default:
		case 11:
			max = BitmapFont.charWidth(ch, caretFont);
			break;
		}
		return max;
	}


    /**
     * Draws the current state: the loading bar while a load runs, then the screen of the state,
     * mode and in-level screen, and the fade of the menus over it.
     */
    public static final void paint(Graphics g) {
        int w = GameScreen.width;
        int h = GameScreen.height;
        g.setClip(0, 0, w, h);
        if (loading || state == 0) {
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            if (loading && barMax > 0) {
                g.setColor(0xFFFFFF);
                g.drawRect(10, h - 20, w - 21, 6);
                g.fillRect(12, h - 18, (w - 24) * barValue / barMax, 3);
            }
            return;
        }
        switch (state) {
            case 1:
                clearBackground(g);
                if (languageMenu != null) {
                    languageMenu.paint(g, 0, 0, w, h, 5);
                }
                break;
            case 2:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                soundMenu.paint(g, 0, 0, w, h, 5);
                break;
            case 3:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                if (splashPictures != null && splashPictures[0] != null) {
                    splashPictures[0].draw(g, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                drawSkipIcon(g);
                break;
            case 4:
                g.setColor(transitionColor);
                g.fillRect(0, 0, w, h);
                if (titlePicture != null) {
                    titlePicture.draw(g, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                }
                // The panels of commands 1 and 7 slide up from the bottom edge.
                if (panelSlideY > 0) {
                    panelSlideY -= (panelSlideY >> 2) + 1;
                }
                if (subState != 2 && subState != 4) {
                    mainMenu.paint(g, 0, h - (h >> 2), w, h >> 2, 5);
                } else if (command == 1 && newGamePanel != null) {
                    newGamePanel.paint(g, 0, panelSlideY, w, h, 5);
                } else if (command == 7 && exitPanel != null) {
                    exitPanel.paint(g, 0, panelSlideY, w, h, 5);
                } else if (command == 3) {
                    paintOptions(g);
                } else if (command >= 4 && command <= 6) {
                    paintText(g, w - 10, 98);
                }
                if (subState == 2 || subState == 4) {
                    drawBackIcon(g);
                }
                break;
            case 5:
                paintGame(g);
                break;
        }
        if (state != 5 && stateTimer < 500) {
            BaseCanvas.drawTransition(g, transitionColor, stateTimer, 500, transitionType, null, 0, 0, w, h);
        }
    }

    private static final void paintGame(Graphics g) {
        int w = GameScreen.width;
        int h = GameScreen.height;
        switch (mode) {
            case 1:
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                levelListMenu.paint(g, 0, 0, w, h, 5);
                drawBackIcon(g);
                break;
            case 2:
                if (screen == 10) {
                    g.setColor(0);
                    g.fillRect(0, 0, w, h);
                    if (endingPicture != null) {
                        endingPicture.draw(g, w >> 1, h >> 1, Graphics.HCENTER | Graphics.VCENTER);
                    }
                    drawPressHint(g, 0, w);
                    return;
                }
                if (stageActive) {
                    paintStage(g);
                } else {
                    drawScene(g, 0, 0, w, h);
                }
                // letterbox bars of the cutscenes
                g.setClip(0, 0, w, h);
                g.setColor(0);
                g.fillRect(0, 0, w, borderSize);
                g.fillRect(0, h - borderSize, w, borderSize);
                if (screen == 7) {
                    if (pauseStep == 0) {
                        pauseMenu.paint(g, 0, 0, w, h, 5);
                    } else if (pauseStep == 1) {
                        paintOptions(g);
                    } else if (pauseStep == 2) {
                        paintText(g, Math.min(135, w - 4) - 5 - 5,
                                Math.min(155, h - 7 - BitmapFont.getLineHeight(1)) - 5 - (7 + BitmapFont.getLineHeight(1)));
                    } else {
                        quitMenu.paint(g, 0, 0, w, h, 5);
                    }
                } else if (screen == 8) {
                    gameOverMenu.paint(g, 0, 0, w, h, 5);
                } else if (screen == 9) {
                    paintNameEntry(g);
                }
                break;
            case 4: {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                drawPanel(g, 5, 5, w - 10, 100);
                BitmapFont.drawText(1, g, briefingTitle, w >> 1, 10, Graphics.HCENTER);
                int lineY = 12 + BitmapFont.getLineHeight(1) * 2;
                // One row per goal: its icon, what it asks for and a mark once it is met.
                for (int i = 0; goalRows != null && i < goalRows.length; i++) {
                    int type = goalRows[i][0];
                    if (goalIcons != null) {
                        int src = type == 1 ? 18 : type == 2 ? 0 : type == 0 ? 0 : 9;
                        goalIcons.drawRegion(g, src, type == 0 ? 11 : 0, 9, 9, 12, lineY, 20);
                    }
                    String goal = new String(getText(62 + type));
                    if (type != 4) {
                        goal = goal + " " + goalRows[i][1];
                    }
                    BitmapFont.drawText(0, g, goal.getBytes(), 25, lineY, 20);
                    if (goalsMet != null && i < goalsMet.length && goalsMet[i] && goalDoneMark != null) {
                        goalDoneMark.draw(g, w - 15, lineY, Graphics.TOP | Graphics.RIGHT);
                    }
                    lineY += BitmapFont.getLineHeight(0) + 4;
                }
                drawPressHint(g, 0, w);
                if (!showingResults) {
                    drawBackIcon(g);
                }
                break;
            }
            case 5: {
                g.setColor(0);
                g.fillRect(0, 0, w, h);
                drawPanel(g, 5, 5, w - 10, 100);
                BitmapFont.drawText(1, g, getText(60), w >> 1, 10, Graphics.HCENTER);
                long[] values = {shownScore, coinBonus, timeBonus, finalScore};
                int lineY = 12 + BitmapFont.getLineHeight(1) * 2;
                for (int i = 0; i < values.length; i++) {
                    BitmapFont.drawText(0, g, getText(80 + i), 12, lineY, 20);
                    BitmapFont.drawText(0, g, String.valueOf(values[i]).getBytes(), w - 12, lineY, 24);
                    lineY += BitmapFont.getLineHeight(0) + 4;
                }
                drawPressHint(g, 0, w);
                break;
            }
        }
    }

    /**
     * The options of the main menu and of the pause menu: the list, or the question that
     * deletes the saved data.
     */
    private static final void paintOptions(Graphics g) {
        if (optionsActive) {
            optionsMenu.paint(g, 0, 0, GameScreen.width, GameScreen.height, 5);
        } else {
            deletePanel.paint(g, 0, 0, GameScreen.width, GameScreen.height, 5);
        }
    }

    /**
     * The wrapped text in a panel of the width it was wrapped to, centred on the screen.
     */
    private static final void paintText(Graphics g, int width, int pageHeight) {
        int left = (GameScreen.width - width) >> 1;
        int top = (GameScreen.height - pageHeight) >> 1;
        drawPanel(g, left - 3, top - 4, width + 6, pageHeight + 8);
        drawScrollingText(g, left, top, width, pageHeight);
    }

    /**
     * The score and the three letters of the name, the letter under the cursor in font 1, then
     * the confirm slot.
     */
    private static final void paintNameEntry(Graphics g) {
        int w = GameScreen.width;
        int top = (GameScreen.height >> 1) - 30;
        drawPanel(g, 5, top, w - 10, 60);
        BitmapFont.drawText(0, g, String.valueOf(finalScore).getBytes(), w >> 1, top + 6, Graphics.HCENTER);
        for (int i = 0; i < 3; i++) {
            byte[] letter = {(byte) playerName[i]};
            BitmapFont.drawText(nameCursor == i ? 1 : 0, g, letter, (w >> 1) - 40 + i * 16, top + 30, Graphics.HCENTER);
        }
        BitmapFont.drawText(nameCursor == 3 ? 1 : 0, g, getText(89), (w >> 1) + 30, top + 30, Graphics.HCENTER);
    }
}
