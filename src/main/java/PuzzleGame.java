/*
 * Runs a grid-based arithmetic puzzle on a 128x160 canvas. update advances one frame of the
 * current screen, paint draws that screen, and handleKey turns key presses into bit flags that
 * update reads through consumeFlag and clears at the end of each frame. Screens are numbered
 * states in screenState. To change screen, a handler sets targetScreen and originScreen and calls
 * beginScreenChange; state 3 then runs the target's loader or menu builder until loadStep passes
 * 16, and only then does screenState take targetScreen. Puzzles are read from packed resource
 * files by selectPuzzle and loadPuzzle into cageTable and solution. Play edits board, greenMarks
 * and redMarks, and snapshots from serializeBoard in historyBuffers back undo and redo. Language,
 * settings, saved games, progress and best times persist in five DrawUtil record stores through
 * saveRecord and loadRecord, and initGame must run before the first update or paint.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Calendar;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All game, layout and persistence state lives in fields of this class. The many static fields
 * (screen states, menu item indices, saveSlot, theme) are shared by every instance, so the screen
 * machine behaves as a single global.
 */
public final class PuzzleGame {
    /**
     * Store names in store-number order, as loadRecord, saveRecord and the startup check in state
     * 14 use them: 0 holds the language, 1 sound/theme/firstVisit, 2 the five saved games, 3
     * solved bits with rank and academyIntroSeen, 4 best times.
     */
    private static final String[] storeNames = new String[]{"KEN_KEN_LANGUAGE", "KEN_KEN_SETTINGS", "KEN_KEN_GAME", "KEN_KEN_PROGRESS", "KEN_KEN_TIME"};

    /**
     * Toggled by entry 1 of the state 99 menu when it is opened from play. While set, drawBoard
     * adds a scrolling line with the puzzle number and pack folder, and overlays the solution
     * digits on 20 of every 40 frames.
     */
    private boolean showAnswers = false; 
    /**
     * Position 0 to 15 chosen with left and right on entry 4 of the state 99 menu, wrapping at
     * both ends. It splits into a group (value / 4) and an entry (value % 4) when that entry is
     * chosen.
     */
    private byte cheatAcademyPuzzle = 0;
	/**
	 * Receives getAppProperty and exitApp calls; set once by the constructor.
	 */
	private GameData midlet;
    /**
     * Canvas given to initGame; supplies the real screen size, text loading and flushScreen at the
     * end of every frame.
     */
    private DrawUtil canvas;
    /**
     * Replaced whole by loadFonts, which every theme change calls through reloadImages.
     */
    private FontLibrary font;
    /**
     * Null until initSound runs at the end of the splash, and again after exitGame;
     * playSoundEffect and stopSound check for null first.
     */
    private SoundPlayer soundPlayer; 
    /**
     * Splash image painted in state 0; dropped when the splash ends so it can be collected.
     */
    private Image logoImage;
    /**
     * Drawn by drawTitle to the right-anchored area left of x=48 before the title text, so it sits
     * behind the text.
     */
    private Image backgroundImage01;
    /**
     * Drawn by drawTitle to the right-anchored area left of x=48 after the title text, so it
     * covers the text's left edge.
     */
    private Image backgroundImage02;
    /**
     * Top header tile. Its height appears in almost every vertical layout formula, and its width
     * is the horizontal pitch of the first backdrop row.
     */
    private Image tile_top;
    /**
     * Middle header tile. 69 percent of its height, minus 23, is used as the bottom of the header
     * area in many layout formulas.
     */
    private Image tile_middle;
    /**
     * Tile repeated below the header, or across the whole screen in play (state 5).
     */
    private Image tile_bottom;
    /**
     * Title image drawn at the top of the main menu. Its height also decides compactLayout and the
     * grid position of the non-compact title screen.
     */
    private Image titleImage; 
    /**
     * Five soft key icons from the theme folder, indexed by the values stored in softkeyIcons.
     * Entry 0's height is used throughout as the soft key bar height.
     */
    private Image[] softkeyImage;
    /**
     * Up and down scroll arrows; the highlighted versions are shown while upArrowFlash or
     * downArrowFlash is positive.
     */
    private Image arrow_up;
    private Image arrow_down;
    private Image arrow_up_highlighted;
    private Image arrow_down_highlighted;
    /**
     * Paper image behind the title grid, loaded once and kept across themes.
     */
    private Image gridBackground;
    /**
     * Play backdrop centred on the screen, loaded lazily by showGame step 9 and refreshed by
     * reloadImages.
     */
    private Image background;
    /**
     * Grid line images are chosen per grid size, as in line_horizontal_6x6_normal.png. The bold
     * widths set the cell pitch: bold horizontal width minus bold vertical width.
     */
    private Image gridLineHorizontalNormal;
    private Image gridLineVertical;
    private Image gridLineHorizontalBold;
    private Image gridLineVerticalBold;
    /**
     * Picker images: entries 0 to 2 are the entry-mode caps (plain, green, red), then three images
     * per digit d at d*3, d*3+1 and d*3+2, and the erase icon last. A 4x4 grid gives (1+4)*3+1 =
     * 16 entries.
     */
    private Image[] wheelIcons;
    private Image selectorImage;
    /**
     * Eight edge arrow images, used only by theme 0: index 2*side + variant, sides being top,
     * bottom, left and right.
     */
    private Image[] arrowImage;
    /**
     * Overlay drawn over the centre of the board, loaded only for theme 1.
     */
    private Image grid_imperfection;
    /**
     * Highlight frame drawn over the selected cell of the puzzle list and the academy slot list.
     */
    private Image puzzleSelector;
    private Image icon_puzzle_todo;
    private Image icon_puzzle_completed;
    private Image icon_puzzle_inprogress;
    private Image icon_puzzle_locked;
    /**
     * Icon beside the puzzle number frame on the puzzle list (state 20).
     */
    private Image icon_puzzle_number;
    private Image timerIcon;
    private Image numberFrame;
    private Image timerFrame;
    /**
     * Icons used for the fourth, last slot of the academy slot list instead of the puzzle icons.
     */
    private Image icon_exam_todo;
    private Image icon_exam_completed;
    private Image icon_exam_inprogress;
    /**
     * Empty medal frame; rankMedal is drawn 7 pixels lower inside it.
     */
    private Image medal_empty;
    private Image rankMedal;
    /**
     * Banner shown above academy and tutorial texts; photo02 in promotionPhoto is the one used on
     * the promotion screen.
     */
    private Image bannerPhoto;
    private Image promotionPhoto;
    /**
     * Medal on the solved screen. Its height also places the clock row (clockY).
     */
    private Image smallMedal;
    /**
     * 161 texts of the current language, loaded from the "text" resources. Index groups used here:
     * 37 to 39 theme names, 113 + n level or rank names, 141 onwards academy descriptions, 155 to
     * 158 operator symbols.
     */
    private String[] labels;
    /**
     * Seven texts per language for 5 languages, loaded in initGame. [1] is the language menu
     * title, [4] and [5] are the two confirm answers, [6] is the message painted while blockKeys
     * is set.
     */
    private String[][] bootTexts;
    /**
     * The sound setting, on when above 0. Starts at 1, on.
     */
    private byte soundSetting = 1; 
    /**
     * initSound and applySoundSetting pass entry 3, 60, to setLevel; the sound setting itself only
     * switches playback on or off in playSoundEffect.
     */
    private byte[] volumeLevels = new byte[]{0, 20, 40, 60, 80, 100}; 
    private byte[] softkeyIcons = new byte[2]; 
    /**
     * Selects the /Theme_N/ resource folder, 0 to 2. It also offsets the sound ids: theme on the
     * main menu, theme + 3 during play.
     */
    public static byte theme = 0;
    /**
     * Tiles needed to cover 128 pixels, rounded up by one: a 32 pixel tile gives 5.
     */
    private byte tileColumns= 0;
    private byte tileRows = 0;
    /**
     * Title as drawn by drawTitle; set only through setTitle, which may pad it with spaces.
     */
    private String headerText = null;
    /**
     * Left edge for scrolled titles. A title scrolls when wider than titleRight - titleX, and then
     * scrolls within titleRight - titleScrollX.
     */
    private int titleScrollX = 0;
    private int titleX = 0;
    /**
     * Counts frames since the last screen entry or picker opening. It drives every blink
     * (frameTick % 12, % 8, % 6), the scrolling texts and pulseLevel.
     */
    private int frameTick = 0; 
    private int titleRight = 0;
    /**
     * Scroll clock for the selected label in the academy slot list; reset to 0 when the selection
     * moves so the text restarts from its start.
     */
    private int animFrame = 0;
    /**
     * Cleared by exitGame; update then returns at once and does nothing more.
     */
    private boolean running = true;
    /**
     * Index into bootTexts and the text resources. loadRecord(0) sets it to -1 when no language
     * record exists, which sends the splash to the language menu.
     */
    private byte language = 0;
    /**
     * Language when the language menu opened; restored when the menu is left with back, since
     * moving the highlight changes language at once.
     */
    private byte previousLanguage = 0;  
    /**
     * Menu index seen on the previous frame. States 1 and 27 compare it with the current index to
     * detect a highlight move and preview it.
     */
    private byte highlightedIndex = 0; 
    /**
     * While set, paint draws nothing unless blockKeys is also set, and update skips
     * soundPlayer.update.
     */
    private boolean paused = false;
    /**
     * Set by adjustForSize when neither dimension matches 128x160. handleKey then drops every key,
     * and paint shows bootTexts[language][6] instead of the game.
     */
    private boolean blockKeys = false;
    // Input flags of the digit keys 0 to 9
    private static int[] digitKeyMasks = new int[]{524288, 262144, 131072, 65536, 32768, 16384, 8192, 4096, 2048, 1024};
    /**
     * Bits ORed in by handleKey. consumeFlag clears the bits it tests, and clearInputFlags drops
     * the rest at the end of each update, so a press acts on at most one frame.
     */
    private int pendingKeyFlags;
    /**
     * Last raw key code, passed to the menu and text box handleInput calls. It is cleared with the
     * flags at the end of each frame.
     */
    private int lastKeyCode;
    /**
     * Current screen. 0 splash, 1 language, 3 transition, 4 title, 5 play, 6 and 7 load and save
     * lists, 9 options, 10 help, 11 about, 12 link, 14 confirm, 15 solved, 16 play modes, 17
     * levels, 20 puzzle list, 21 pause, 22 to 26 academy screens, 27 themes, 28 hints, 99 the
     * debug menu.
     */
    private static byte screenState = 0;
    /**
     * Mode of the current screen. In play it picks the puzzle source: 0 free play from pack
     * levelIndex, 1 academy, 2 the tutorial pack; other screens use it for an open text box or
     * second page.
     */
    private static byte subState = -1;
    /**
     * Screen that state 3 is building; screenState becomes this value once the loader has pushed
     * loadStep past 16.
     */
    private static byte targetScreen = -1;
    /**
     * Screen the change came from. Back handlers return to it, and loaders and the confirm screen
     * branch on it.
     */
    private static byte originScreen = 0;
    /**
     * Shared list widget. setItems, setCenterY, disableItem and setItemText need the MenuScreen
     * cast, since initGame creates a MenuScreen.
     */
    private Screen menu;
    /**
     * Item positions of the main, options, help and pause menus. They stay -1 until the matching
     * builder assigns them and are rebuilt when optional entries come and go.
     */
    private static byte mainPlayItem = -1;
    private static byte mainContinueItem = -1;
    private static byte mainOptionsItem = -1;
    private static byte mainHelpItem = -1;
    private static byte mainMoreGamesItem = -1;
    private static byte mainAboutItem = -1;
    private static byte optionsSoundItem = -1;
    private static byte optionsThemeItem = -1;
    private static byte optionsLanguageItem = -1;
    private static byte optionsEraseItem = -1;
    private static byte optionsBackItem = -1;
    private static byte helpGoalItem = -1;
    private static byte helpCagesItem = -1;
    private static byte helpControlsItem = -1;
    private static byte helpMarksItem = -1;
    private static byte helpHintItem = -1;
    private static byte helpPauseItem = -1;
    private static byte helpSavingItem = -1;
    private static byte helpFreePlayItem = -1;
    private static byte helpAcademyItem = -1;
    private static byte helpTipsItem = -1;
    private static byte pauseResumeItem = -1;
    private static byte pauseUndoItem = -1;
    private static byte pauseRedoItem = -1;
    private static byte pauseHintItem = -1;
    private static byte pauseRestartItem = -1;
    private static byte pauseSaveItem = -1;
    private static byte pauseSoundItem = -1;
    private static byte pauseThemeItem = -1;
    private static byte pauseLanguageItem = -1;
    private static byte pauseQuitItem = -1;
    /**
     * Item texts of the list menu built last. It is replaced whole by each builder.
     */
    private static String[] cachedTexts = null;
    /**
     * Created on the first entry to the confirm screen (state 14), which the startup flow always
     * passes through before any other screen uses the box.
     */
    private TextBox textBox; 
    /**
     * Counts splash frames; the logo stays for 20 update calls.
     */
    private int splashFrames = 0;
    /**
     * 1 once the academy introduction (state 22) has been confirmed; persisted as byte 6 of store
     * 3.
     */
    private byte academyIntroSeen = 0; 
    /**
     * Arrows still allowed per side; randomBelow(4) gives 0 to 3, and showGame step 11 counts it
     * down as arrows are placed.
     */
    private byte[] edgeArrowCounts = new byte[4];
    /**
     * Per side, entries of {position along the side, image variant 0 or 1}; an entry with position
     * -1 is not drawn.
     */
    private byte[][][] edgeArrows = new byte[4][][];
    /**
     * Top y of the banner or medal image on the academy and slot screens. Loaders set it and may
     * raise it when the text box is shrunk.
     */
    private int bannerY = 0;
    /**
     * When set, the picker is drawn only while open and floats over the half of the board away
     * from the cursor row instead of sitting above the soft keys.
     */
    private boolean compactWheel = false; 
    /**
     * Step counter of the loader running in state 3. It starts at 0 in beginScreenChange and is
     * raised once by state 3 before the loader runs.
     */
    private byte loadStep = 0; 
    /**
     * Side length of the grid in cells, from the low nibble of the puzzle header. The title screen
     * forces it to 6.
     */
    private byte gridSize = 0; 
    /**
     * Per cage: [0][0] the total, [1][0] the operator index, then from index 2 one {column, row}
     * pair per cell. The cells come in row-major order from loadPuzzle.
     */
    private short[][][] cageTable;
    /**
     * Entered digits, indexed [column][row]; 0 is empty. Cell i of the flat layout is board[i %
     * gridSize][i / gridSize].
     */
    private byte[][] board;
    /**
     * Pencil marks, one byte per cell at row * gridSize + column; bit k stands for digit k + 1.
     */
    private byte[] greenMarks;
    private byte[] redMarks;
    /**
     * Cursor column and row on the board, clamped to 0 .. board.length - 1 in updateGame.
     */
    private int cursorX = 0;
    private int cursorY = 0;
    /**
     * Puzzle number within the pack. On the puzzle list it is the highlighted cell; after an
     * academy solve, updateGame moves it to puzzlesPerLevel + entry for the best-time lookup.
     */
    private int puzzleIndex = 0;
    /**
     * Pack in free play (0 to 4, from the level menu) or group in the academy (academyPuzzle / 4).
     * It is also the record number that loadRecord and saveRecord use in stores 3 and 4.
     */
    private byte levelIndex = 0;
    /**
     * Pack of the puzzle last loaded; saveRecord(2) stores it in byte 1 so a resume reloads from
     * the same pack.
     */
    private byte loadedPack = 0;
    /**
     * Resource folder per pack number. 0 to 4 are the free play levels, 5 the academy and 6 the
     * tutorial, as used by readPackedData.
     */
    private String[] packFolders = new String[]{"Apprentice/", "Amateur/", "Professional/", "Master/", "Genius/", "academy/", "tutorial/"};
    /**
     * Medal names by rank; the medal file is "/medal_" plus the lowercased name.
     */
    private String[] medalNames = new String[]{"NOVICE", "APPRENTICE", "AMATEUR", "PROFESSIONAL", "MASTER", "GENIUS"};
    /**
     * Operator symbols used by the current puzzle, drawn above the board while showOperators is
     * off.
     */
    private String operatorText = "";
    private Random random = new Random(System.currentTimeMillis());
    /**
     * Set from the puzzle header flag by loadPuzzle. While set, each multi-cell cage label carries
     * its operator symbol; while clear, operatorText lists the symbols above the board.
     */
    private boolean showOperators = false;
    /**
     * Correct digits in row-major order: entry i belongs to board[i % gridSize][i / gridSize].
     */
    private byte[] solution = null;
    /**
     * Puzzles per pack. It is also the base for the four academy entries in solvedBits and
     * bestTimes, which sit at 50 to 53.
     */
    private short puzzlesPerLevel = 50;
    /**
     * Set on each play frame from a full comparison of board with solution.
     */
    private boolean puzzleSolved = false;
    /**
     * Board width in pixels and the pitch of one cell; boardSize is cellSize * gridSize apart from
     * division rounding.
     */
    private int boardSize = 0;
    private int cellSize = 0;
    /**
     * One {x, y} offset inside a cell per pencil digit, rows 0 to 5 for digits 1 to 6, filled by
     * showGame step 5.
     */
    private int[][] markOffsets = null;
    /**
     * Top-left pixel of the board.
     */
    private int boardX = 0;
    private int boardY = 0;
    /**
     * Play time in milliseconds. updateGame adds the time since lastTick each frame; it is saved
     * as hours, minutes and seconds.
     */
    private long elapsedMillis = 0L;
    /**
     * Time stamp for elapsed-time sums. update refreshes it every frame except in states 5 and 20,
     * where it measures play time and the lock message age.
     */
    private long lastTick = 0L;
    /**
     * Last valid historyIndex; with 5 the history keeps six snapshots.
     */
    private byte maxHistoryIndex = 5; 
    /**
     * Sized from maxHistoryIndex, so this field must stay declared after maxHistoryIndex; with
     * maxHistoryIndex at 5 the array gets 6 slots.
     */
    private byte[][] historyBuffers = new byte[maxHistoryIndex + 1][];
    /**
     * Position of the current state in historyBuffers; 0 is the state at start.
     */
    private byte historyIndex = 0; 
    /**
     * While set, left and right move the picker selection instead of the cursor, and up or down
     * close it.
     */
    private boolean wheelOpen = false; 
    /**
     * Selected picker entry: 0 the mode cap, 1 .. gridSize digits, gridSize + 1 erase.
     */
    private byte wheelIndex = 0;
    /**
     * Total picker width: each icon's width minus the 1 pixel overlap, summed over caps and
     * digits. paintScreen centres the row with it.
     */
    private int wheelWidth =  0; 
    /**
     * What entering a digit does: 0 writes it, 1 toggles a green mark, 2 toggles a red mark.
     */
    private byte entryMode = 0; 
    /**
     * Per digit 0 to 5, which image the picker shows for the cursor cell: 0 plain, 1 green mark, 2
     * red mark. Filled at the end of updateGame.
     */
    private byte[] wheelMarkStates = null;
    /**
     * Frames of selector blinking left after the picker opens; set to 12 and counted down in
     * updateGame.
     */
    private byte flashTimer = 0;
    /**
     * Academy progress 0 to 5; it unlocks academy groups and free play pages and picks the medal.
     * Persisted as byte 5 of store 3.
     */
    private byte rank = 0;
    /**
     * Academy puzzle as group * 4 + entry. For example 9 is group 2, entry 1.
     */
    private int academyPuzzle = 0;
    /**
     * "Full but wrong" message state: shown for 3000 ms from wrongBoardTime, then only rearmed
     * once emptyCellSeen is set again.
     */
    private boolean wrongBoardShown = false;
    private boolean emptyCellSeen = true;
    private long wrongBoardTime = 0L;
    /**
     * Save slot 0 to 4 that loads, saves and resumes use.
     */
    private static byte saveSlot = 0;
    /**
     * Five saved games. Each holds gridSize, pack, puzzle index - 128, day, month, two-digit year,
     * hour, minute, second, elapsed hours, minutes and seconds, then the digits, green marks and
     * red marks of every cell.
     */
    private byte[][] savedGames = new byte[5][];
    /**
     * Request for showGame to restore savedGames[saveSlot] instead of starting the puzzle fresh;
     * cleared when used.
     */
    private boolean resumeSavedGame = false; 
    /**
     * Settings changed in options or pause but not yet written to store 1.
     */
    private boolean settingsChanged = false; 
    /**
     * Layout of the puzzle list in state 20: columns and rows of icons, their origin and gaps,
     * computed by showPuzzles step 5.
     */
    private int columns = 0;
    private int gridRows = 0;
    private int availableHeight = 0;
    private int gridX = 0;
    private int gridY = 0;
    private int cellGapX = 0;
    private int cellGapY = 0;
    /**
     * Puzzle index of the cell being drawn; paint leaves it one past the last cell drawn.
     */
    private int cellIndex = 0;
    /**
     * Puzzle index of the first visible cell; it moves by whole rows of columns.
     */
    private int firstVisiblePuzzle = 0;
    private int upArrowFlash = 0;
    private int downArrowFlash = 0;
    /**
     * Solved flags of the current record of store 3, one bit per puzzle: puzzle p is bit p % 8 of
     * byte p / 8.
     */
    private byte[] solvedBits = null;
    /**
     * Best solve times of the current record of store 4: three bytes (hours, minutes, seconds) per
     * puzzle, all zero meaning none.
     */
    private byte[] bestTimes = null;
    /**
     * Per save slot, {puzzle index, saved play time in ms} for the current pack or academy, or -1
     * for both when the slot does not apply.
     */
    private long[][] savedGameInfo = null;
    /**
     * Six texts written into the rows of the non-compact title grid.
     */
    private String[] menuItems = null;
    /**
     * Highlighted row of the non-compact title screen. findCageIndex returns it so the matching
     * cage is highlighted.
     */
    private byte mainMenuRow = 0;
    private int boardHeight = 0;
    /**
     * Set by loadMainMenu when any save slot holds a game; adds or keeps the continue entry.
     */
    private static boolean hasSavedGame = false; 
    /**
     * pulseLevel direction and value, flipped every 12 frames in update and used to fade highlight
     * colours.
     */
    private byte pulseDirection = 0; 
    private int pulseLevel = 0; 
    /**
     * Set when the 6x6 title grid does not fit under the title image; the title screen then uses
     * the list widget instead of drawing the grid.
     */
    private boolean compactLayout = false;
    /**
     * Message and title for the next confirm screen (state 14); each caller sets both before
     * changing screen.
     */
    private String confirmText = null; 
    private String confirmTitle = null; 
    /**
     * Item to preselect on the next confirm screen, or -1 for item 0; state 3 resets it after use.
     */
    private byte confirmPreselect = -1; 
    /**
     * Address passed to DrawUtil.openLink. When null, the title screen hides its more-games entry.
     */
    private String infoUrl = null;
    /**
     * Academy slot list state: highlighted slot, first visible slot, visible count, last reachable
     * slot and the list geometry computed by initSlotList.
     */
    private byte selectedSlot = 0; 
    private int listX = 0; 
    private int listY = 0;
    private byte lastSlot = 0;
    private int listHeight = 0; 
    private int rowHeight = 0; 
    private byte scrollTop = 0; 
    private byte visibleSlots = 0;
    private int listOffsetY = 0;
    /**
     * Width of most text boxes; a few calls pass 115 instead.
     */
    private static final byte PANEL_WIDTH = 112;
    /**
     * Top y of the medal and clock row on the solved screen, computed by showSolvedScreen.
     */
    private int clockY= 0;
    /**
     * 0 until the play-mode menu is first used; the first use offers the tutorial. Persisted as
     * byte 3 of store 1.
     */
    private byte firstVisit = 0; 
    /**
     * Height and centre y of the tutorial text box below the banner, computed in showGame step 8.
     */
    private int tutorialTextHeight = 0;
    private int tutorialTextY = 0; 
	/**
	 * Current tutorial step, 0 to 23. updateGame advances it and paintScreen uses it to decide
	 * when the banner and text show.
	 */
	private byte tutorialStep = 0; 
	/**
	 * Tutorial animation switches read by drawBoard: highlightLines sweeps rows and columns,
	 * highlightCages walks the cages, blinkCageTotals blinks the totals, blinking flashes cells
	 * red.
	 */
	private boolean highlightLines =  false; 
	private boolean highlightCages = false;
	private boolean blinkCageTotals = false; 
	private boolean blinking = false; 
	/**
	 * Milliseconds summed from lastTick while a timed tutorial step or warning runs.
	 */
	private long tutorialTimer = 0L; 
	/**
	 * Step (10 or 12) whose rule was broken, or 0. The warning text shows for its first 4000 ms,
	 * the target cells flash after that, and it clears at 7000 ms.
	 */
	private byte tutorialWarning = 0; 
	/**
	 * Label index of the tutorial text on screen, kept so the pause menu can restore the same text
	 * on return.
	 */
	private int tutorialTextIndex = 0; 
	/**
	 * Hints left for this puzzle, reset to 3 by resetBoard and showGame step 12.
	 */
	private byte hintsLeft = 3; 
	/**
	 * Hint kind: 0 flashes the solution value into hintCell, 1 flashes every flagged cell of
	 * hintCells and then empties them.
	 */
	private byte hintMode = 0; 
	/**
	 * Start of the 3000 ms hint display, during which updateGame skips the rest of the frame.
	 */
	private long hintStartTime = 0L; 
	private byte[] hintCells = null; 
	private byte hintCell = 0;
	private boolean hintActive = false;

    /**
     * Stores midlet. canvas and font stay null until initGame runs.
     */
    public PuzzleGame(GameData midlet) {
    	// initGame is expected before update or paint; only the owner link is stored here.
    	this.midlet = midlet;
    	// Both softkey icons start unset, with -1.
    	setSoftkeys((byte) -1, (byte) -1);
    }

    /**
     * Loads the startup resources in order. The size check comes first, then stores, records and
     * fonts, then the menu, texts and theme images, and it leaves screenState at 0 so the splash
     * shows next.
     */
    public final void initGame(final DrawUtil canvas) {
      	this.canvas = canvas;
      	// If the real canvas is neither 128 wide nor 160 high, adjustForSize pauses and blocks
      	// keys until sizeChanged brings it back.
      	adjustForSize(canvas.getWidth(), canvas.getHeight());
        this.canvas.prepare();
        // Logo for the splash (state 0); update drops it once the splash ends.
        logoImage = DrawUtil.loadImage("/capcom_logo.png");
        DrawUtil.resetCache();
        DrawUtil.initCache();
        // The second argument matches the positions saveRecord uses in each store: 1 for the
        // language, 4 for the settings bytes 0 to 3, 5 save slots, 7 for records 0 to 4 plus bytes
        // 5 and 6, and 5 time records.
        DrawUtil.createStore(0, 1);
        DrawUtil.createStore(1, 4);
        DrawUtil.createStore(2, 5);
        DrawUtil.createStore(3, 7);
        DrawUtil.createStore(4, 5);
        // The three records are read before the slot loop below, because that loop checks
        // savedGames.
        this.loadRecord((byte) 0);
        // Reads sound, theme and firstVisit; the theme has to be known before any /Theme_ image
        // path is built below.
        this.loadRecord((byte) 1);
        // Reads all five save slots, which the loop below scans.
        this.loadRecord((byte) 2);
        // Picks the first of the 5 slots that has choice data. If every slot is empty, the loop
        // runs out and saveSlot stays at 4.
        for (int i = 0; i < 5; ++i) {
           	saveSlot = (byte) i;
           	if (savedGames[saveSlot] != null) {
           		break;
           	}
        }
        // Fonts must exist before MenuScreen, which receives the font object.
        this.loadFonts();
        // The one list widget, reused and refilled by every menu screen.
        this.menu = new MenuScreen(this.font, canvas);
        this.bootTexts = new String[5][7];
        // One row per language, so the language menu and the blocked-screen message can use any
        // language before labels is loaded.
        for (int i = 0; i < 5; ++i) {
        	canvas.loadTexts(bootTexts[i], "boot", 5, i, 7, true);
        }
        this.softkeyImage = new Image[5];
        // Five soft key icons icon_0 .. icon_4, indexed by the values passed to setSoftkeys.
        for (int i = 0; i < this.softkeyImage.length; ++i) {
        	softkeyImage[i] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/softkeys/icon_").append(i).append(".png").toString());
        }
        this.arrow_up= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_up.png").toString());
        this.arrow_down= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_down.png").toString());
        this.arrow_up_highlighted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_up_highlighted.png").toString());
        this.arrow_down_highlighted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_down_highlighted.png").toString());
        // The splash runs first; update counts 20 frames in this state.
        screenState = 0;
        // boardSize is still 0 here, so this gives boardX 64 and boardY 71 until showGame step 4
        // or loadMainMenu computes the real values.
        this.boardX = 64 - this.boardSize / 2;
        this.boardY = 80 - this.boardSize / 2 - 9;
        // Rows for digits 1 to 6, filled by showGame step 5; six covers every grid size up to 6.
        this.markOffsets = new int[6][];
        this.wheelMarkStates = new byte[6];
        this.backgroundImage01 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_image01.png").toString());
        this.backgroundImage02 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_image02.png").toString());
        this.tile_top = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_top.png").toString());
        this.tile_middle= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_middle.png").toString());
        this.tile_bottom = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_bottom.png").toString());
        // Both counts are rounded up by one so partial tiles reach the edges; a 40 pixel tall
        // bottom tile gives 160/40+1 = 5 rows.
        this.tileColumns = (byte) (128 / this.tile_top.getWidth() + 1);
        this.tileRows = (byte) (160 / this.tile_bottom.getHeight() + 1);
      
        this.infoUrl = DrawUtil.getInfoUrl();
    
        DrawUtil.finishLoading();
        // Title area bounds: scrolling titles start at 21, fitted titles at 42, and both end at
        // 125.
        this.titleScrollX = 21;
        this.titleX = 42;
        this.titleRight = 125;
        DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/grid/line_vertical_6x6_normal.png").toString()); 
        DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/grid/line_horizontal_6x6_bold.png").toString());
        this.finishInit();
    }

	/**
	 * The last step of initGame. Everything the start reads is set above or by the splash (sound,
	 * texts, the text box at the sound prompt), and the first size check is redone by sizeChanged once
	 * the canvas is shown, so nothing is left to finish here.
	 */
	private void finishInit() {
	}

	/**
	 * Replaces the font object with three loaded faces, dropping the old one first so its memory
	 * can be collected before the new load.
	 */
	private void loadFonts() {
		this.font = null;
		System.gc();
		this.font = new FontLibrary();
		// Slot 0 is the title face and slot 2 the digit face. The layout code reads
		// FontLibrary.lineHeights at those same slot numbers.
		this.font.loadFont(0, new StringBuffer().append(PuzzleGame.theme).append("/fontlib_title").toString(), (byte) 4, (byte) 9);
		this.font.loadFont(2, new StringBuffer().append(PuzzleGame.theme).append("/fontlib_number").toString(), (byte) 1, (byte) 5);
		this.font.loadFont(1, new StringBuffer().append(PuzzleGame.theme).append("/fontlib_main").toString(), (byte) 2, (byte) 7);
	}

    /**
     * Starts a screen change: drops pending input so the key that caused the change does not act
     * on the new screen, and restarts the loader at step 0 under state 3.
     */
    private void beginScreenChange() {
    	clearInputFlags();
     	loadStep = 0;
     	// State 3 raises loadStep to 1 before calling the loader, so each loader's first case is
     	// 1.
     	screenState = 3;
    }

    /**
     * Stops the frame loop, releases sound and fonts, and asks the owner to end the application.
     */
    private void exitGame() {
    	running = false;
		paused = true;
		soundPlayer = null;
		font = null;
		System.gc();
		midlet.exitApp();
    }

	/**
	 * Called when the application is interrupted. During play it opens the pause menu (21) through
	 * a normal screen change; on the title screen it shows label 20 in the text box until it is
	 * confirmed.
	 */
	public final void pause() {
     	paused = true;

     	// Play screen: the pause menu is opened with origin 5 so its back and resume return to
     	// play.
     	if (screenState == 5) {
     		targetScreen = 21;
     		// The current screen is saved into originScreen before beginScreenChange overwrites screenState
     		// with 3, so these two lines must keep this order.
     		originScreen = screenState;
     		beginScreenChange();
     		stopSound();
     		return;
     	}
     	if (screenState == 4) {
            // subState 1 of the title screen waits for confirm, blinks this box, and restarts the
            // title sound afterwards.
            subState = 1;
            stopSound();
            setSoftkeys((byte) 1, (byte) -1);
        	textBox.setText(labels[20], 64, 80, 115, 38, 0, true);
     	}
    }

    /**
     * Only clears paused and stops any sound; screens that want music start it again themselves.
     */
    public final void resume() {
       	paused = false;
       	stopSound();
    }

    /**
     * Called at the end of every update and on each screen change.
     */
    private void clearInputFlags() {
        pendingKeyFlags = 0;
        lastKeyCode = 0;
    }

    // Records a key press as a bit in the pending input flags
    public final void handleKey(int keyCode) {
        // Keys are dropped entirely while the canvas has the wrong size.
        if (blockKeys) {
            return;
        }

        lastKeyCode = keyCode;

        // The negative codes become the flags update reads: 2 moves left, 4 right, 8 up, 16 down,
        // 32 confirms, 256 also confirms, and 512 goes back.
        if (keyCode == -3) {
            pendingKeyFlags |= 0x2;
        } else if (keyCode == -4) {
            pendingKeyFlags |= 0x4;
        } else if (keyCode == -1) {
            pendingKeyFlags |= 0x8;
        } else if (keyCode == -2) {
            pendingKeyFlags |= 0x10;
        } else if (keyCode == -5) {
            pendingKeyFlags |= 0x20;
        } else if (keyCode == -6) {
            pendingKeyFlags |= 0x100;
        } else if (keyCode == -7) {
            pendingKeyFlags |= 0x200;
        } else if (keyCode == Canvas.KEY_STAR) {
        	pendingKeyFlags |= 0x40;
        } else if (keyCode == Canvas.KEY_NUM0) {
        	// Digit flags run from 0x80000 for key 0 down to 0x400 for key 9, in the same order as
        	// digitKeyMasks, which updateGame walks by digit.
        	pendingKeyFlags |= 0x80000;
        } else if (keyCode == Canvas.KEY_NUM1) {
        	pendingKeyFlags |= 0x40000;
        } else if (keyCode == Canvas.KEY_NUM2) {
        	pendingKeyFlags |= 0x20000;
        } else if (keyCode == Canvas.KEY_NUM3) {
        	pendingKeyFlags |= 0x10000;
        } else if (keyCode == Canvas.KEY_NUM4) {
        	pendingKeyFlags |= 0x8000;
        } else if (keyCode == Canvas.KEY_NUM5) {
        	pendingKeyFlags |= 0x4000;
        } else if (keyCode == Canvas.KEY_NUM6) {
        	pendingKeyFlags |= 0x2000;
        } else if (keyCode == Canvas.KEY_NUM7) {
        	pendingKeyFlags |= 0x1000;
        } else if (keyCode == Canvas.KEY_NUM8) {
        	pendingKeyFlags |= 0x800;
        } else if (keyCode == Canvas.KEY_NUM9) {
        	pendingKeyFlags |= 0x400;
        } else if (keyCode == Canvas.KEY_STAR) {
        	pendingKeyFlags |= 0x40;
        } else if (keyCode == Canvas.KEY_POUND) {
        	pendingKeyFlags |= 0x80;
        }

    }

	/**
	 * Called with the real canvas size. If either dimension matches the 128x160 layout the game
	 * resumes and accepts keys; otherwise it pauses and blocks keys so paint shows the message
	 * text.
	 */
	public final void adjustForSize(int width, int height) {
    	// For example 128x200 resumes, because the width matches, while 176x208 pauses.
    	if (width == 128 || height == 160) {
    		resume();
    		blockKeys = false;
    	} else {
    		pause();
    		blockKeys = true;
    	}
	}
    
    // Returns whether any of the given flags is pending and clears them
    private boolean consumeFlag(int flagMask) {
        // The finally block runs after the result has been computed, so the caller sees the old
        // bit and the flag is already clear. In a || chain the right operand is not tested when
        // the left is true; its bit is then dropped by clearInputFlags at the end of the frame.
        try 
        {
            return (pendingKeyFlags & flagMask) != 0;
        } finally 
        {
        	pendingKeyFlags &= ~flagMask;
        }
    }

    /**
     * Reloads the images that depend on the theme after PuzzleGame.theme changes. The fonts are
     * reloaded first, through loadFonts, then the text box frame.
     */
    private void reloadImages() {
        // Fonts come first because textBox.prepare works with the text box's own font object.
        this.loadFonts();
        this.textBox.prepare();

        // Soft keys, arrows and backdrop tiles are reloaded for every screen, since every screen
        // draws them.
        this.softkeyImage = null;
        this.softkeyImage = new Image[5];
        for (int i = 0; i < this.softkeyImage.length; ++i) {
        	softkeyImage[i] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/softkeys/icon_").append(i).append(".png").toString());
        }
        this.arrow_up= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_up.png").toString());
        this.arrow_down= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_down.png").toString());
        this.arrow_up_highlighted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_up_highlighted.png").toString());
        this.arrow_down_highlighted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_down_highlighted.png").toString());
        this.background = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background.png").toString());
        this.backgroundImage01 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_image01.png").toString());
        this.backgroundImage02 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_image02.png").toString());
        this.tile_top = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_top.png").toString());
        this.tile_middle= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_middle.png").toString());
        this.tile_bottom = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_bottom.png").toString());
        // Grid images are picked by size, as in "6x6" for gridSize 6.
        String gridSuffix = new StringBuffer().append(gridSize).append("x").append(gridSize).toString();
        // The four grid line images are reloaded only if a screen already loaded them, so a theme
        // change from a menu does not load grid images that no screen needs yet.
        if (this.gridLineHorizontalNormal != null)
        {
    		this.gridLineHorizontalNormal = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/grid/line_horizontal_")
    			.append(gridSuffix).append("_normal.png").toString());
        }
		if (this.gridLineVertical != null)
		{
			this.gridLineVertical = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/line_vertical_")
	        			.append(gridSuffix).append("_normal.png").toString());
		}
		if (this.gridLineHorizontalBold != null)
		{
			this.gridLineHorizontalBold = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/grid/line_horizontal_")
			   			.append(gridSuffix).append("_bold.png").toString());
		}
		if (this.gridLineVerticalBold != null)
	      	{
			this.gridLineVerticalBold = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/line_vertical_")
			.append(gridSuffix).append("_bold.png").toString());
	    }
	    // The theme-specific extras load only when missing and the new theme uses them: the
	    // overlay for theme 1, the arrows for theme 0.
	    if (this.grid_imperfection == null && theme == 1) {
	    	this.grid_imperfection = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/grid_imperfection.png").toString());
	    }
	    if (this.arrowImage == null && theme == 0) {
	    	this.arrowImage = new Image[8];
	    	this.arrowImage[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_up.png").toString());
	    	this.arrowImage[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_up.png").toString());
	    	this.arrowImage[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_down.png").toString());
	    	this.arrowImage[3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_down.png").toString());
	    	this.arrowImage[4] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_left.png").toString());
	    	this.arrowImage[5] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_left.png").toString());
	    	this.arrowImage[6] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_right.png").toString());
	    	this.arrowImage[7] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_right.png").toString());
	    }
	// Picker icons and selector are reloaded only when a play screen has loaded them. The array is
	// rebuilt to the (1 + gridSize) * 3 + 1 layout of showGame step 7.
	if (this.wheelIcons != null) {
		this.wheelIcons = new Image[(1 + this.gridSize) * 3 + 1];
		this.wheelIcons[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write.png").toString());
		this.wheelIcons[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write_green.png").toString());
		this.wheelIcons[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write_red.png").toString());
		for (int i = 1; i <= gridSize; ++i) {
			this.wheelIcons[i * 3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(i).append(".png").toString());
			this.wheelIcons[i * 3 + 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(i).append("_green.png").toString());
			this.wheelIcons[i * 3 + 2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(i).append("_red.png").toString());
		}
		this.wheelIcons[this.wheelIcons.length - 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_erase.png").toString());
	}
	if (this.selectorImage != null) {
		this.selectorImage = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/selector.png").toString());
	}
        // Requests collection of the images just replaced.
        System.gc();
    }

	/**
	 * Leaves loadStep at 17 whenever it starts at 16 or below. A larger value is left as it
	 * is.
	 */
	private void skipLanguageSteps() {
 		while (loadStep <= 16) {
 			++loadStep;
 		}
	}


    // ---- screen loaders: about, game, puzzle list, save slots ----
    /**
 * Each show method runs the numbered cases from the current loadStep upward once and leaves
 * loadStep past 16. A second call does nothing until loadStep is lowered.
 */

  private void showAppInfo()
  {
    // Runs while loadStep is below 16, so it stops at 16 rather than 17. State 3 therefore needs
    // one more frame: its next increment makes 17 and the switch to state 11 happens then.
    while (loadStep < 16)
    {
      switch (loadStep)
      {
        case 1:
          {
            // Label 15 is the title of the about screen.
            setTitle(labels[15]);
            String aboutText = "";
            // First line is the application name in upper case, then label 67 with the version
            // property.
            aboutText += new StringBuffer().append(midlet.getAppProperty("MIDlet-Name").toUpperCase()).append("\n").toString();
            aboutText += new StringBuffer().append(labels[67]).append(" ").append(midlet.getAppProperty("MIDlet-Version")).toString();
            aboutText += "\n";
            aboutText += labels[73];
            aboutText += "\n";
            aboutText += labels[68];
            aboutText += "\n";
            aboutText += "\n" + labels[69];
            aboutText += "\n" + labels[70];
            aboutText += "\n" + labels[71];
            aboutText += "\n";
            aboutText += "\n" + labels[74];
            aboutText += "\n";
            aboutText += "\n" + labels[75];
            // The screen is 128x160. With frame 20, header 30 and middle tile 20: 20*69/100 = 13,
            // so visible_h = 160-20-7-20 = 113 and visible_y = 80.
            int visible_h = 160 - softkeyImage[0].getHeight() - 7 - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23);
            int visible_y = 160 - softkeyImage[0].getHeight() - 7 - visible_h / 2 + 3;
            // Scrollable box (mode 1) with the assembled text, centred horizontally at x=64.
            textBox.setText(aboutText, 64, visible_y, 115, visible_h, 1, true);
            break;
          }
      }
      loadStep++;
    }
  }

  private void showGame()
  {
    // Sets up the play screen in 13 steps. Step 1 picks and loads the puzzle and creates or
    // restores the board, steps 2 to 9 load images and compute the geometry from the grid size,
    // and steps 10 to 13 set up history, edge arrows, hints and the picker placement.
    while (loadStep <= 16)
    {
      switch (loadStep)
      {
        // The puzzle must be loaded first, because every later step reads gridSize, cageTable or
        // solution.
        case 1:
          {
            // resumeSavedGame requests a resume from savedGames[saveSlot]; it is cleared so
            // the next start is a fresh game.
            if (resumeSavedGame)
            {
              // resume the game stored in the selected save slot
              resumeSavedGame = false;
              // Byte 0 holds the grid side, byte 1 the pack and byte 2 the puzzle index minus 128,
              // as written by saveRecord(2).
              byte[] savedGame = savedGames[saveSlot];
              levelIndex = savedGame[1];
              // Pack 5 is the academy folder, so a resumed academy game sets subState 1 and
              // restores academyPuzzle as well.
              if (savedGame[1] == 5)
              {
                subState = 1;
                // Adding 128 undoes the -128 offset of saveRecord; stored -118 gives puzzle 10.
                academyPuzzle = savedGame[2] + 128;
                selectPuzzle(savedGame[2] + 128, savedGame[1]);
              } else
              {
                subState = 0;
                selectPuzzle(savedGame[2] + 128, savedGame[1]);
              }
              // The arrays use gridSize, so they must be created after selectPuzzle.
              board = new byte[gridSize][gridSize];
              greenMarks = new byte[gridSize * gridSize];
              redMarks = new byte[gridSize * gridSize];
              // This is a byte product, so sides up to 11 fit (121), while 12*12 wraps negative
              // and the loop copies nothing. savedGame[0] must not exceed gridSize from
              // selectPuzzle, or the arrays above overflow.
              byte cells = (byte) (savedGame[0] * savedGame[0]);
              for (int cell = 0; cell < cells; cell++)
              {
                // The board is stored column first: for width 9, cell 10 goes to board[1][1].
                board[cell % gridSize][cell / gridSize] = savedGame[cell + 12];
                // Green marks follow the digits at 12 + cells, and red marks follow at 12 + 2 *
                // cells, matching the save layout.
                greenMarks[cell] = savedGame[cells + 12 + cell];
                redMarks[cell] = savedGame[12 + (cells << 1) + cell];
              }
              // Bytes 9 to 11 are hours, minutes and seconds, so 1, 2 and 3 give 3,723,000 ms.
              elapsedMillis = savedGame[9] * 60 * 60 * 1000 + savedGame[10] * 60 * 1000 + savedGame[11] * 1000;
            } else
            {
              // subState 2 loads chunk 6 at index 0. A value outside 0 to 2 keeps the previously
              // loaded chunk.
              switch (subState)
              {
                case 0:
                  // Free play: puzzle puzzleIndex of pack levelIndex, as chosen on the puzzle
                  // list.
                  selectPuzzle(puzzleIndex, levelIndex);
                  break;
                case 1:
                  // Academy: pack 5, puzzle academyPuzzle (group * 4 + entry).
                  selectPuzzle(academyPuzzle, (byte) 5);
                  break;
                case 2:
                  selectPuzzle(0, (byte) 6);
                  break;
              }
              // A fresh puzzle starts with every cell and mark at 0 and the clock at 0.
              board = new byte[gridSize][gridSize];
              greenMarks = new byte[gridSize * gridSize];
              redMarks = new byte[gridSize * gridSize];
              elapsedMillis = 0;
            }
            break;
          }
        case 2:
          {
            // Picks the line images for this size, e.g. "4x4" for a 4x4 grid.
            String gridSuffix = new StringBuffer().append(gridSize).append("x").append(gridSize).toString();
            gridLineHorizontalNormal = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/line_horizontal_").append(gridSuffix).append("_normal.png").toString());
            gridLineVertical = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/line_vertical_").append(gridSuffix).append("_normal.png").toString());
            gridLineHorizontalBold = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/line_horizontal_").append(gridSuffix).append("_bold.png").toString());
            gridLineVerticalBold = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/line_vertical_").append(gridSuffix).append("_bold.png").toString());
            break;
          }
        case 3:
          // Theme 1 loads the board overlay; other themes drop it.
          if (theme == 1)
          {
            grid_imperfection = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/grid_imperfection.png").toString());
          } else
          {
            grid_imperfection = null;
          } if (theme == 0)
          {
            // Theme 0 loads two variants for each side, in the 2 * side + variant order that
            // drawBoard indexes.
            arrowImage = new Image[8];
            arrowImage[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_up.png").toString());
            arrowImage[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_up.png").toString());
            arrowImage[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_down.png").toString());
            arrowImage[3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_down.png").toString());
            arrowImage[4] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_left.png").toString());
            arrowImage[5] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_left.png").toString());
            arrowImage[6] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/01_right.png").toString());
            arrowImage[7] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/02_right.png").toString());
          } else
          {
            arrowImage = null;
          }
          // Cell pitch is the bold horizontal segment width minus the bold vertical line width.
          // For example (21 - 2) * 6 = 114.
          boardSize = (gridLineHorizontalBold.getWidth() - gridLineVerticalBold.getWidth()) * gridSize;
          break;
        case 4:
          // This centres the board on x=64 and 9 px above y=80. Width 117 gives boardX 6 and
          // boardY 13.
          boardX = 64 - boardSize / 2;
          boardY = 80 - boardSize / 2 - 9;
          break;
        case 5:
          {
            // 114 / 6 gives 19; markOffsets and all cell positions are based on it.
            cellSize = boardSize / gridSize;
            // markOffsets must already have at least 6 rows.
            markOffsets[0] = new int[]
            { cellSize / 4, cellSize - ((FontLibrary.lineHeights[2] << 1) + 1)
            };
            // "/" binds tighter than "<<", so this is (cellSize/4)*2: 13/4<<1 = 6. Rows 0-2
            // leave room for two digits plus 1 px, and rows 3-5 leave room for one.
            markOffsets[1] = new int[]
            { cellSize / 4 << 1, cellSize - ((FontLibrary.lineHeights[2] << 1) + 1)
            };
            markOffsets[2] = new int[]
            { cellSize / 4 * 3, cellSize - ((FontLibrary.lineHeights[2] << 1) + 1)
            };
            markOffsets[3] = new int[]
            { cellSize / 4, cellSize - FontLibrary.lineHeights[2]
            };
            markOffsets[4] = new int[]
            { cellSize / 4 << 1, cellSize - FontLibrary.lineHeights[2]
            };
            markOffsets[5] = new int[]
            { cellSize / 4 * 3, cellSize - FontLibrary.lineHeights[2]
            };
            break;
          }
        case 6:
          // Play starts with the cursor top left, the picker closed in write mode and the history
          // at its first entry.
          cursorX = 0;
          cursorY = 0;
          historyIndex = 0;
          wheelOpen = false;
          entryMode = 0;
          break;
        case 7:
          // Picker row: three caps, three images for each digit, then erase. For gridSize 5 that
          // is 19 images.
          wheelIcons = new Image[(1 + gridSize) * 3 + 1];
          wheelWidth = 0;
          wheelIcons[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write.png").toString());
          wheelIcons[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write_green.png").toString());
          wheelIcons[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write_red.png").toString());
          // Icons overlap by one pixel, so each adds width - 1; paintScreen steps icons by the
          // same amount.
          wheelWidth += wheelIcons[0].getWidth() - 1;
          for (int digit = 1; digit <= gridSize; digit++)
          {
            wheelIcons[digit * 3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(digit).append(".png").toString());
            wheelIcons[digit * 3 + 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(digit).append("_green.png").toString());
            wheelIcons[digit * 3 + 2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(digit).append("_red.png").toString());
            wheelWidth += wheelIcons[digit * 3].getWidth() - 1;
          }
          wheelIcons[wheelIcons.length - 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_erase.png").toString());
          wheelWidth += wheelIcons[wheelIcons.length - 1].getWidth() - 1;
          selectorImage = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/selector.png").toString());
          break;
        case 8:
          // The board paper is loaded once and kept for later puzzles.
          if (gridBackground == null)
          {
            gridBackground = DrawUtil.loadImage("/grid_background.png");
          }
          // Tutorial mode (subState 2) places the banner at the top and the first tutorial text
          // (label 120) in the space between banner and soft keys.
          if (subState == 2)
          {
            bannerPhoto = DrawUtil.loadImage("/photo01.png");
            // Text height is what remains below the banner plus a 4 pixel gap, above the soft keys
            // and a 7 pixel margin.
            tutorialTextHeight = (160 - softkeyImage[0].getHeight()) - 7 - (4 + bannerPhoto.getHeight());
            tutorialTextY = 160 - softkeyImage[0].getHeight() - 7 - tutorialTextHeight / 2;
            tutorialTextIndex = 120;
            textBox.setText(labels[120], 64, tutorialTextY, PANEL_WIDTH, tutorialTextHeight, 1, false);
            tutorialStep = 0;
            tutorialTimer = 0L;
          }
          break;
        case 9:
          // The play backdrop is loaded once per theme; reloadImages replaces it on a theme
          // change.
          if (background == null)
          {
            background = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/background.png").toString());
          }
          break;
        case 10:
          // Slot 0 keeps the board as it was at start. lastTick below holds the start time in ms.
          historyBuffers = new byte[maxHistoryIndex + 1][];
          // Undo can return to this snapshot but not before it, since undo stops at index 0.
          historyBuffers[0] = serializeBoard();
          lastTick = System.currentTimeMillis();
          // Play music is sound theme + 3, one per theme.
          playSoundEffect(theme + 3);
          break;
        case 11:
          {
            // Each of the four groups takes edgeArrowCounts[side]+1 entries, because the checks below
            // allow writes while edgeArrowCounts is still 0. That matches the array length, and unused
            // entries keep -1 in field 0.
            for (int side = 0; side < 4; side++)
            {
              edgeArrowCounts[side] = (byte) randomBelow(4);
              edgeArrows[side] = new byte[edgeArrowCounts[side] + 1][2];
              for (int entry = 0; entry < edgeArrows[side].length; entry++)
              {
                edgeArrows[side][entry][0] = -1;
              }
            }
            // Count of entries already written per side, the next write position in each
            // edgeArrows group.
            byte[] filled = new byte[4];

            // Entries of each cageTable row start at index 2. Groups 2 and 3 store field [1] and
            // take only the last entry sharing its field [0] value.
            for (int cage = 0; cage < cageTable.length; cage++)
            {
              // Index 0 and 1 of a cage row are the total and operator, so cells start at 2.
              for (int cell = 2; cell < cageTable[cage].length; cell++)
              {
                if (cageTable[cage][cell][1] == 0 && cell < cageTable[cage].length - 1 && cageTable[cage][cell + 1][0] <= cageTable[cage][cell][0])
                {
                  if (edgeArrowCounts[0] >= 0)
                  {
                    edgeArrows[0][filled[0]][0] = (byte) cageTable[cage][cell][0];
                    edgeArrows[0][filled[0]][1] = (byte) randomBelow(2);
                    filled[0]++;
                    edgeArrowCounts[0]--;
                  }
                } else
                {
                  if (cell == cageTable[cage].length - 1 && edgeArrowCounts[0] >= 0)
                  {
                    edgeArrows[0][filled[0]][0] = (byte) cageTable[cage][cell][0];
                    edgeArrows[0][filled[0]][1] = (byte) randomBelow(2);
                    filled[0]++;
                    edgeArrowCounts[0]--;
                  }
                }
                // Bottom side (group 1): the last listed cell of a cage, when it lies on the last
                // row.
                if (cageTable[cage][cell][1] == gridSize - 1 && cell == cageTable[cage].length - 1 && edgeArrowCounts[1] >= 0)
                {
                  edgeArrows[1][filled[1]][0] = (byte) cageTable[cage][cell][0];
                  edgeArrows[1][filled[1]][1] = (byte) randomBelow(2);
                  filled[1]++;
                  edgeArrowCounts[1]--;
                }
                // Left side (group 2): a cell in column 0 that is the cage's last listed cell in
                // that column; its row is stored.
                if (cageTable[cage][cell][0] == 0)
                {
                  boolean lastInColumn = true;
                  for (int later = cell + 1; later < cageTable[cage].length; later++)
                  {
                    if (cageTable[cage][cell][0] == cageTable[cage][later][0])
                    {
                      lastInColumn = false;
                    }
                  }
                  if (lastInColumn && edgeArrowCounts[2] >= 0)
                  {
                    edgeArrows[2][filled[2]][0] = (byte) cageTable[cage][cell][1];
                    edgeArrows[2][filled[2]][1] = (byte) randomBelow(2);
                    filled[2]++;
                    edgeArrowCounts[2]--;
                  }
                }
                // Right side (group 3): the same rule for the last column.
                if (cageTable[cage][cell][0] == gridSize - 1)
                {
                  boolean lastInColumn = true;
                  for (int later = cell + 1; later < cageTable[cage].length; later++)
                  {
                    if (cageTable[cage][cell][0] == cageTable[cage][later][0])
                    {
                      lastInColumn = false;
                    }
                  }
                  if (lastInColumn && edgeArrowCounts[3] >= 0)
                  {
                    edgeArrows[3][filled[3]][0] = (byte) cageTable[cage][cell][1];
                    edgeArrows[3][filled[3]][1] = (byte) randomBelow(2);
                    filled[3]++;
                    edgeArrowCounts[3]--;
                  }
                }
              }
            }
            break;
          }
        case 12:
          // Each puzzle starts with three hints and every tutorial animation off.
          hintsLeft = 3;
          tutorialStep = 0;
          highlightLines = false;
          highlightCages = false;
          blinkCageTotals = false;
          blinking = false;
          tutorialTimer = 0L;
          tutorialWarning = 0;
          break;
        case 13:
          if ((boardY + boardSize + gridLineHorizontalBold.getHeight()) > (160 - wheelIcons[0].getHeight() - wheelIcons[0].getHeight()))
          {
            compactWheel = true;
          }
          break;
      }
      loadStep++;
    }
  }

  /**
   * This only advances loadStep past 16.
   */
  private void skipLevelSteps()
  {
    while (loadStep <= 16)
    {
      loadStep++;
    }
  }

  /**
   * This only advances loadStep past 16.
   */
  private void skipHelpSteps()
  {
    while (loadStep <= 16)
    {
      loadStep++;
    }
  }

  /**
   * Builds the puzzle list (state 20) for pack levelIndex: title and icons, then a grid layout
   * from the icon size, then the first unsolved puzzle as selection, best times, and which puzzles
   * have a saved game in progress.
   */
  private void showPuzzles()
  {
    while (loadStep <= 16)
    {
      switch (loadStep)
      {
        case 1:
          setTitle(labels[16]);
          // Label 16 is the puzzle list title.
          puzzleSelector = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/selector.png").toString());
          break;
        case 2:
          icon_puzzle_todo = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_puzzle_to_do.png").toString());
          icon_puzzle_completed = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_puzzle_completed.png").toString());
          icon_puzzle_inprogress = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_puzzle_in_progress.png").toString());
          break;
        case 3:
          icon_puzzle_locked = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_puzzle_locked.png").toString());
          break;
        case 4:
          icon_puzzle_number = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_puzzle_number.png").toString());
          timerIcon = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_timer.png").toString());
          numberFrame = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/number_frame.png").toString());
          timerFrame = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/timer_frame.png").toString());
          break;
        case 5:
          {
            // Height between the header (top tile plus 69% of it) plus one arrow and the soft key
            // bar.
            availableHeight = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100) - arrow_up.getHeight();
            cellGapX = icon_puzzle_todo.getWidth() / 8;
            cellGapY = icon_puzzle_todo.getHeight() / 12;
            // With a 24x24 icon, cellGapX=3 and cellGapY=2, so 128/27 gives 4 columns. An
            // availableHeight of 90 gives 3 rows, and gridX = (128-105)/2 = 11.
            columns = 128 / (icon_puzzle_todo.getWidth() + cellGapX);
            gridRows = availableHeight / (icon_puzzle_todo.getHeight() + cellGapY);
            // Selection and scroll start at the top before step 6 picks the first unsolved puzzle.
            puzzleIndex = 0;
            cellIndex = 0;
            firstVisiblePuzzle = 0;
            gridX = (128 - (columns * icon_puzzle_todo.getWidth() + cellGapX * (columns - 1))) / 2;
            // The icon block is centred in the space left below the header and the up arrow.
            gridY = tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 + arrow_down.getHeight() + (availableHeight - (gridRows * icon_puzzle_todo.getHeight() + cellGapY * (gridRows - 1))) / 2;
            break;
          }
        case 6:
          {
            // Reads solvedBits for record levelIndex; step 6 reads them.
            loadRecord((byte) 3);
            // select the first puzzle whose solved bit is not set, scrolling the page to it
            for (int puzzle = 0; puzzle < puzzlesPerLevel; puzzle++)
            {
              // The page scrolls one row whenever the index passes the visible grid, so the chosen
              // puzzle stays on screen. If every puzzle is solved, the page returns to the top and
              // puzzleIndex stays 0.
              if (puzzle - firstVisiblePuzzle >= columns * gridRows)
              {
                firstVisiblePuzzle += columns;
              }
              // This tests bit puzzle%8 of byte puzzle/8; puzzle 10 is bit 2 of byte 1. solvedBits
              // needs at least (puzzlesPerLevel+7)/8 bytes.
              if (((solvedBits[puzzle / 8] & (1 << (puzzle % 8))) >> (puzzle % 8)) == 0)
              {
                // The page scroll above has already moved so this puzzle is visible.
                puzzleIndex = (byte) puzzle;
                break;
              } else
              {
                if (puzzle == puzzlesPerLevel - 1)
                {
                  firstVisiblePuzzle = 0;
                }
              }
            }
            break;
          }
        case 7:
          // Best times of the same pack, shown in the timer frame.
          loadRecord((byte) 4);
          break;
        case 8:
          // Each slot row is {puzzle index, play time ms}, or -1 when the slot is empty or belongs
          // to another chunk. savedGames needs at least 5 entries.
          savedGameInfo = new long[5][2];
          // Reloads the slots so games saved since the last visit are counted.
          loadRecord((byte) 2);
          for (int slot = 0; slot < 5; slot++)
          {
            // After the loop saveSlot is left at 4.
            saveSlot = (byte) slot;
            // Byte 1 of a save is its pack, so only games of the current pack mark a puzzle as in
            // progress.
            if (savedGames[slot] != null && savedGames[slot][1] == levelIndex)
            {
              savedGameInfo[slot][0] = (savedGames[slot][2] + 128);
              savedGameInfo[slot][1] = savedGames[slot][9] * 60 * 60 * 1000 + savedGames[slot][10] * 60 * 1000 + savedGames[slot][11] * 1000;
            } else
            {
              savedGameInfo[slot][0] = -1L;
              savedGameInfo[slot][1] = -1L;
            }
          }
          // subState 0 is the normal list; 1 shows the locked message.
          subState = 0;
          break;
      }
      loadStep++;
    }
  }

  /**
   * Builds the load (state 6) or save (state 7) slot list. Each row shows the puzzle number, save
   * date and pack name, and the list preselects a useful slot: the first saved one for loading,
   * the first empty one for saving.
   */
  private void showSaveSlots()
  {
    while (loadStep <= 16)
    {
      switch (loadStep)
      {
        case 1:
          {
            // Reloads the slots so the list reflects the last save.
            loadRecord((byte) 2);
            for (int slot = 0; slot < 5; slot++)
            {
              saveSlot = (byte) slot;
            }
            String slotText = "";
            setTitle(slotText);
            switch (targetScreen)
            {
              case 6:
                // Label 26 titles the load list and label 25 the save list.
                setTitle(labels[26]);
                break;
              case 7:
                setTitle(labels[25]);
                break;
            }
            cachedTexts = null;
            cachedTexts = new String[savedGames.length];
            byte preselectedSlot = -1;
            for (int slot = 0; slot < savedGames.length; slot++)
            {
              byte slotData[] = null;
              byte day = 0;
              byte month = 0;
              byte year = 0;
              if (savedGames[slot] != null)
              {
                slotData = savedGames[slot];
                day = slotData[3];
                month = slotData[4];
                year = slotData[5];
                // Loading: the first slot that holds a game.
                if ((preselectedSlot == -1) && (targetScreen == 6))
                {
                  preselectedSlot = (byte) slot;
                }

                // Saving with every slot full: no empty slot was found, so slot 0 is preselected.
                if (slot == savedGames.length - 1 && preselectedSlot == -1)
                {
                  preselectedSlot = 0;
                }

              } else
              {
                // Saving: the first empty slot.
                if ((preselectedSlot == -1) && (targetScreen == 7))
                {
                  preselectedSlot = (byte) slot;
                }
              }

              // Label 40 is the text for an empty slot.
              slotText = labels[40];

              if (savedGames[slot] != null)
              {
                // The puzzle number is shown counting from 1: stored -118 gives 10 + 1 = 11. The
                // year is padded to two digits, and the bracket holds label 44 for academy games
                // or the pack name label 114 + pack.
                slotText = new StringBuffer().append(labels[42]).append(" ").append(savedGames[slot][2] + 128 + 1).append(": ").append(day).append("/").append(month).append("/").append(year < 10 ? "0" : "").append(year).append(" ").append(
                        savedGames[slot][1] == 5
                        ? new StringBuffer().append("(").append(labels[44]).append(")").toString()
                        : new StringBuffer().append("(").append(labels[(113 + (savedGames[slot][1] + 1))]).append(")").toString()).toString();
              }
              cachedTexts[slot] = slotText;
            }
            if (saveSlot == -1)
            {
              saveSlot = 0;
            }

            // Row counts are tried as 5, 3 and 1, and 1 row is kept even if the list still
            // overflows. The start must be odd, or the loop never reaches 1.
            byte visibleRows = 5;
            // Height between the header area and the soft key bar; the list is centred in it.
            int visible_h = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
            int visible_y = 160 - softkeyImage[0].getHeight() - visible_h / 2;
            // show fewer rows until the list fits the visible area
            do
            {
              ((MenuScreen) menu).setItems(cachedTexts, 64, visible_y, visibleRows, 0, 1, true);
              if ((visibleRows == 1) || (((MenuScreen) menu).getContentHeight() <= visible_h))
              {
                break;
              }
              visibleRows -= 2;
            } while (true);
            // -1 from the scan above leaves no row selected; this happens only when loading with
            // every slot empty.
            menu.selectedIndex = preselectedSlot;
            // The list has taken its selection, so saveSlot goes back to 0.
            saveSlot = 0;
            break;
          }
      }
      loadStep++;
    }
  }

    // ---- screen loaders: title, options, medals, academy ----
    /**
 * Game state and screen setup. Layout math uses fixed constants: a 160-pixel-tall screen with its
 * horizontal center at x=64. Each loader walks loadStep up to 16 and runs the matching case
 * once, so it must be reset first or nothing loads.
 */

    /**
     * Runs from the current loadStep. Case 1 falls into default, which only breaks. On return
     * loadStep is 17 if it started at 16 or below.
     */
    private void loadProgress() {
        // Reads the solved bits and rank for the play-mode menu, which is built by buildPlayMenu
        // before this runs.
        while (loadStep<= 16) {
            switch (loadStep) {
                case 1: {
                    loadRecord((byte) 3);
                }
                default: {
                    break;
                }
            }
            loadStep++;
        }
    }
    /**
     * Runs no case and only moves loadStep past 16. This one comment covers the identical
     * idle steps below.
     */
    private void skipPauseSteps() {
        while (loadStep<= 16) {
            loadStep++;
        }
    }
    private void skipLinkSteps() {
        while (loadStep<= 16) {
            loadStep++;
        }
    }
    private void skipUnlockedSteps() {
        while (loadStep<= 16) {
            loadStep++;
        }
    }
    private void skipThemeSteps() {
        while (loadStep<= 16) {
            loadStep++;
        }
    }
    private void skipHintSteps() {
        while (loadStep<= 16) {
            loadStep++;
        }
    }
    private void skipCheatSteps() {
        while (loadStep<= 16) {
            loadStep++;
        }
    }
    /**
     * Builds the title screen: finds saved games, loads the 6x6 title grid images and decides
     * compactLayout, then either fills the list widget or lays out the title grid whose cages hold
     * the menu rows.
     */
    private void loadMainMenu() {
        while (loadStep<= 16) {
            switch (loadStep) {
                case 1: {
                    hasSavedGame = false;
                    loadRecord((byte) 2);
                    // any saved slot enables the second menu entry
                    for (int slot = 0; slot < 5; slot++) {
                        // When the loop ends, saveSlot holds the first saved slot, or 4
                        // if no slot was saved.
                        saveSlot = (byte) slot;
                        if (savedGames[saveSlot] != null) {
                            hasSavedGame = true;
                            break;
                        }
                    }

                    break;
                }
                case 2: {
                    // The title image is loaded once and kept.
                    if(titleImage==null) {
                     titleImage = DrawUtil.loadImage("/title.png");
                 }
                    // The title grid is always 6x6, whatever puzzle was loaded last.
                    gridSize = 6;
                    String gridSuffix = ""+gridSize +"x"+gridSize;

                    gridLineHorizontalNormal = DrawUtil.loadImage("/Theme_" + theme + "/grid/line_horizontal_" + gridSuffix + "_normal.png");
                    gridLineVertical = DrawUtil.loadImage("/Theme_" + theme + "/grid/line_vertical_" + gridSuffix + "_normal.png");

                    gridLineHorizontalBold = DrawUtil.loadImage("/Theme_" + theme + "/grid/line_horizontal_" + gridSuffix + "_bold.png");
                    gridLineVerticalBold = DrawUtil.loadImage("/Theme_" + theme + "/grid/line_vertical_" + gridSuffix + "_bold.png");

                    // Six vertical line segments give the grid height compared against the space
                    // under the title.
                    int fullGridHeight = gridLineVertical.getHeight() * 6;
                    // For example, with a 20 px frame and a 40 px badge, 102 <= fullGridHeight means
                    // the 6x6 grid does not fit under the badge, so the layout is compact.
                    compactLayout = (160 - softkeyImage[0].getHeight() - titleImage.getHeight() + 2) <= fullGridHeight;
                    break;
                }
                case 3: {
                      if (theme == 1) {
                        grid_imperfection = DrawUtil.loadImage("/Theme_" + theme + "/grid/grid_imperfection.png");
                    } else {
                        grid_imperfection = null;
                    }
                    if (theme == 0) {
                        arrowImage = new Image[8];
                        arrowImage[0] = DrawUtil.loadImage("/Theme_" + theme + "/grid/01_up.png");
                        arrowImage[1] = DrawUtil.loadImage("/Theme_" + theme + "/grid/02_up.png");
                        arrowImage[2] = DrawUtil.loadImage("/Theme_" + theme + "/grid/01_down.png");
                        arrowImage[3] = DrawUtil.loadImage("/Theme_" + theme + "/grid/02_down.png");
                        arrowImage[4] = DrawUtil.loadImage("/Theme_" + theme + "/grid/01_left.png");
                        arrowImage[5] = DrawUtil.loadImage("/Theme_" + theme + "/grid/02_left.png");
                        arrowImage[6] = DrawUtil.loadImage("/Theme_" + theme + "/grid/01_right.png");
                        arrowImage[7] = DrawUtil.loadImage("/Theme_" + theme + "/grid/02_right.png");
                    } else {
                        arrowImage = null;
                    }

                    break;
                }
                case 4: {
                    // Compact layout uses the list widget; the selection returns to the entry of
                    // the screen the player came back from.
                    if(compactLayout){

                        buildMainMenu();
                        switch (originScreen) {
                            case 9:
                                menu.selectedIndex = mainOptionsItem;
                                break;
                            case 10:
                                menu.selectedIndex  = mainHelpItem;
                                break;
                            case 11:
                                menu.selectedIndex  = mainAboutItem;
                                break;
                            case 12:
                                menu.selectedIndex  = mainMoreGamesItem;
                                break;
                            default:
                                menu.selectedIndex  = 0;
                                break;
                        }
                        break;
                    }
                    // The title grid is centred in the space between the title image and the soft
                    // key bar.
                    int submenuTop = titleImage.getHeight();
                    boardHeight = 160 - (submenuTop + softkeyImage[0].getHeight());
                    // Cell pitch is the bold horizontal width minus the bold vertical width. For
                    // example, 20 - 2 = 18 gives a 108 px board, boardX = 64 - 54 = 10 and
                    // cellSize = 18.
                    boardSize = this.gridLineHorizontalBold.getWidth() - this.gridLineVerticalBold.getWidth();
                    boardSize *= this.gridSize;
                    boardX = 64 - boardSize / 2;
                    boardY = submenuTop + boardHeight / 2 - boardSize / 2-1;

                    // An empty 6x6 board, so drawBoard draws the grid and cages but no digits.
                    board = new byte[6][6];
                    gridSize = (byte) this.board.length;
                    cellSize = (boardSize /(gridSize));

                    menuItems = new String[6];

                    // Rows in grid order: play, continue, options, help, more games, about. Each
                    // lines up with the cage of the same index below.
                    menuItems[0] = labels[53];
                    menuItems[1] = labels[54];
                    menuItems[2] = labels[49];
                    menuItems[3]= labels[50];
                    menuItems[4] = labels[57];
                    menuItems[5]= labels[56];

                    // Fixed positions, because each row is also the cage with the same index in
                    // cageTable.
                    mainPlayItem = 0;
                    mainContinueItem = 1;
                    mainOptionsItem = 2;
                    mainHelpItem = 3;
                    mainMoreGamesItem = 4;
                    mainAboutItem = 5;

                    // Title grid cages in the loadPuzzle layout. Rows 0 to 5 each cover one grid
                    // row and hold the menu texts; their total 0 is not drawn on this screen. Rows
                    // 6 to 10 are filler cages with visible totals.
                    cageTable = new short[][][]{

                            {{0}, {0}, {1, 0}, {2, 0}, {3, 0}},
                            {{0}, {0}, {2, 1}, {3, 1}, {4, 1}, {5, 1}},

                            {{0}, {0}, {0, 2}, {1, 2}, {2, 2}, {3, 2}},
                            {{0}, {0}, {2, 3}, {3, 3}, {4, 3}},

                            {{0}, {0}, {0, 4}, {1, 4}, {2, 4}, {3, 4}, {4, 4}, {5, 4}},
                            {{0}, {0}, {0, 5}, {1, 5}, {2, 5}, {3, 5}, {4, 5}},

                            {{12}, {2}, {0, 0}, {0, 1}, {1, 1}},
                            {{8}, {0}, {4, 0}, {5, 0}},

                            {{1}, {3}, {4, 2}, {5, 2}, {5, 3}},
                            {{3}, {1}, {0, 3}, {1, 3}},

                            {{4}, {0}, {5, 5}},
                    };
                    // Without a link the more-games row shows a blank text, and its cage gets
                    // total 21 so it looks like a puzzle cage; the row skip in state 4 keeps it
                    // from being selected.
                    if (this.infoUrl == null) {
                        menuItems[4] = " ";
                        cageTable[4][0][0] = 21;
                        cageTable[4][1][0] = 0;
                    }

                    // Without a saved game the continue row is blanked the same way, with total
                    // 18.
                    if (!hasSavedGame) {
                        menuItems[1] = " ";
                        cageTable[1][0][0] = 18;
                        cageTable[1][1][0] = 0;
                    }


                    // Operator symbols are off on the title grid, and no operator list is drawn
                    // above it.
                    showOperators = false;
                    operatorText = "";

                    break;
                }
                case 5:{

                    // Paper behind the title grid, loaded once.
                    if(gridBackground==null){
                        gridBackground=DrawUtil.loadImage("/grid_background.png");
                    }

                break;}
                // subState 0 is normal menu input; pause() sets 1 to show the pause message.
                case 6:{ subState=0;break;  }
                default: {
                    break;
                }
            }
            loadStep++;
        }
    }

    private void skipConfirmSteps(){
        while (loadStep <= 16) {
            loadStep++;

        }
    }
    /**
     * Loads the medal frame and, for rank 1 or above, the medal of the current rank for the
     * academy group menu (state 23).
     */
    private void loadMedalImages() {
        while(loadStep<=16){
            switch(loadStep){
                case 1: {
                    medal_empty = DrawUtil.loadImage("/medal_empty.png");
       if (rank > 0) {

                        // rank must be at least 1 and below medalNames.length. Zero or less
                        // shows no medal.
                        rankMedal = DrawUtil.loadImage("/medal_" + this.medalNames[this.rank].toLowerCase() + ".png");
                    } else {
                        this.rankMedal = null;
                    }
                    break;}
                default:break;
            }
            loadStep++;

        }
    }
    /**
     * Same medal load for the promotion screen (state 25), plus its photo.
     */
    private void loadPhotoAndMedals() {
        while(loadStep<=16){
            switch(loadStep){
                case 1:{
                    promotionPhoto = DrawUtil.loadImage("/photo02.png");
                    medal_empty = DrawUtil.loadImage("/medal_empty.png");

                    if (rank > 0) {

                        rankMedal = DrawUtil.loadImage("/medal_" + this.medalNames[this.rank].toLowerCase() + ".png");
                    } else {
                        this.rankMedal = null;
                    }
                    break;}
                default:break;
            }
            loadStep++;

        }
    }
    /**
     * Loads the banner for the academy introduction (state 22).
     */
    private void loadPhotoOne(){
        while(loadStep<=16){
        switch(loadStep){
            case 1:{
                bannerPhoto = DrawUtil.loadImage("/photo01.png");
                break;
            }
            default:break;
        }
        loadStep++;
    }

    }
    /**
     * Builds the solved screen (state 15): the medal and timer images, then a text box sized for
     * label 99 plus a medal row, and clockY for that row.
     */
    private void showSolvedScreen(){
        while(loadStep<=16){
        switch(loadStep){    case 1: {

            // Images already loaded by the puzzle list are kept.
            if (smallMedal == null) {
                smallMedal = DrawUtil.loadImage("/small_medal.png");
            }
            if (timerFrame == null) {
                timerFrame = DrawUtil.loadImage("/Theme_" + theme + "/timer_frame.png");
            }
            if (timerIcon == null) {
                timerIcon = DrawUtil.loadImage("/Theme_" + theme + "/icon_timer.png");
            }

            break;}
            case 2: {
                // Refreshes the box frame images whose sizes are read below.
                textBox.prepare();
                String message = this.labels[99];
                int boxCenterY = (160 - softkeyImage[0].getHeight()) / 2;
                // Usable text width is the panel minus both borders and 5 pixels, so the line
                // count matches what the box will wrap.
                int textWidth = PANEL_WIDTH - (textBox.leftBorder.getWidth() + textBox.rightBorder.getWidth() + 5);
                int lineCount = font.countLines(message, textWidth);

                // The box holds the borders, the text lines at font height + 2 each, and the medal
                // plus 10 percent.
                int boxHeight = smallMedal.getHeight() + smallMedal.getHeight() * 10 / 100 + textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight();
                boxHeight += lineCount * (FontLibrary.lineHeights[1] + 2);
                textBox.setText(message,64, boxCenterY, PANEL_WIDTH, boxHeight, 1, false);
                // The medal row starts just below the last text line, 5 percent of a medal height
                // further down.
                this.clockY = boxCenterY - boxHeight/2 + textBox.topBorder.getHeight() + lineCount * (FontLibrary.lineHeights[1] + 2) + smallMedal.getHeight() * 5 / 100;
                 break;
            }
            default:break;
        }
        loadStep++;
    }
    }

    /**
     * Builds the academy slot list (state 24): puzzle and exam icons, solved bits, best times and
     * in-progress saves for group academyPuzzle / 4.
     */
    private void loadSlotList(){
    while(loadStep<=16){
        switch(loadStep){
            case 1: {
                icon_puzzle_todo = DrawUtil.loadImage("/Theme_" + theme + "/icon_puzzle_to_do.png");
                icon_puzzle_completed = DrawUtil.loadImage("/Theme_" + theme + "/icon_puzzle_completed.png");
                icon_puzzle_inprogress = DrawUtil.loadImage("/Theme_" + theme + "/icon_puzzle_in_progress.png");

                puzzleSelector = DrawUtil.loadImage("/Theme_" + theme + "/selector.png");
                break;
            }
            case 2:{
                icon_exam_todo = DrawUtil.loadImage("/Theme_" + theme + "/icon_exam_to_do.png");
                icon_exam_completed = DrawUtil.loadImage("/Theme_" + theme + "/icon_exam_completed.png");
                icon_exam_inprogress =  DrawUtil.loadImage("/Theme_" + theme + "/icon_exam_in_progress.png");
                if (bannerPhoto == null) {
                    bannerPhoto = DrawUtil.loadImage("/photo01.png");
                }
                break;
            }
            case 3:
            {
                // Records in stores 3 and 4 are chosen by levelIndex, so the group is set before
                // they are read.
                levelIndex = (byte) (academyPuzzle / 4);
                          loadRecord((byte) 3);
                break;
            }
            case 4:{
                loadRecord((byte) 4);

                         break;
            }
            case 5:{
                // Rebuilt on each entry so it reflects the current save slots.
                this.savedGameInfo = new long[5][2];

                loadRecord((byte) 2);
                // academy slots keep their puzzle index and elapsed time in milliseconds
                for (int slot = 0; slot < 5; ++slot) {
                    // After the loop, saveSlot is left at 4.
                    PuzzleGame.saveSlot = (byte) slot;
                    if (savedGames[slot] != null && savedGames[slot][1] == 5) {
                        // Adding 128 maps the signed byte range -128..127 onto 0..255, so a stored
                        // puzzle index is never negative.
                        this.savedGameInfo[slot][0] = savedGames[slot][2] + 128;
                        this.savedGameInfo[slot][1] = savedGames[slot][9] * 60 * 60 * 1000 + savedGames[slot][10] * 60 * 1000 + savedGames[slot][11] * 1000;
                        continue;
                    }else{

                        // -1 in both columns marks a slot with no record or with
                        // savedGames[slot][1] not equal to 5.
                        this.savedGameInfo[slot][0] = -1;
                        this.savedGameInfo[slot][1] = -1;
                    }
                }
                break;
            }
        }

        loadStep++;
    }
    }



    /**
     * Builds the options menu with its five entries. Sound and theme entries show their current
     * value so the player sees what selecting them will change.
     */
    private void showOptions() {
        while(loadStep<=16){
            switch (loadStep){
                case 1: {
                    setTitle(this.labels[49]);
                    cachedTexts = new String[5];
                    // Label 35 followed by label 33 when sound is on, or label 34 when it is off.
                    cachedTexts[0] = this.labels[35] + " " + (this.soundSetting > 0 ? this.labels[33] : this.labels[34]);
                    optionsSoundItem = 0;
                    // Adds theme to 37 to pick the current theme's name, so theme labels must sit
                    // consecutively from index 37.
                    cachedTexts[1] = this.labels[36] + " " + this.labels[37 + PuzzleGame.theme];
                    optionsThemeItem = 1;
                    cachedTexts[2] = this.labels[45];
                    optionsLanguageItem = 2;
                    cachedTexts[3] = this.labels[46];
                    optionsEraseItem = 3;
                    cachedTexts[4] = this.labels[41];
                    optionsBackItem = 4;
                    // Height between the header area and the soft key bar; the menu is centred in
                    // it.
                    int availableHeight = 160 - this.softkeyImage[0].getHeight() - (this.tile_top.getHeight() + 69 * this.tile_top.getHeight() / 100 - 23);
                    int centerY = 160 - this.softkeyImage[0].getHeight() - availableHeight / 2;
                    int visibleRows = 5;
                    // fall back to three rows when five do not fit
                    while (true) {
                        ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, visibleRows, 0, 1, true);
                        // At most two tries: five rows, then three. Three rows are kept even if
                        // the list still overflows.
                        if (visibleRows != 3 && ((MenuScreen) menu).getContentHeight() > availableHeight) {
                            visibleRows = 3;
                            continue;
                        }
                        break;
                    }
                    break;
                }
            }
            loadStep++;
        }
    }

    // ---- painting ----

    public final void paint(Graphics g) {
        // Draws one frame of the current screen onto g. Most screens draw the backdrop, title and
        // their widget; the soft key icons are added last on every screen except the transition.
        if (paused && !blockKeys) {
            return;
        }
        // Wrong canvas size: black screen with the blocked message in white, wrapped to 92 percent
        // of the width and left-indented by 4 percent.
        if (blockKeys) {
            // full-screen message overlay
            if (language >= 0) {
                // language is -1 before a language is chosen; then there is no message row and the
                // normal drawing below runs instead.
                DrawUtil.setClip(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                DrawUtil.setColor(g, 0);
                DrawUtil.fillRect(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                DrawUtil.setColor(g, 0xffffff);
                int lineCount = font.countLines(bootTexts[language][6], canvas.getWidth() * 92 / 100);
                if (font.textWidth(bootTexts[language][6], 1) >= canvas.getWidth() * 92 / 100) {
                    String lines[] = font.wrapText(bootTexts[language][6], canvas.getWidth() * 92 / 100, 1, 0x80);
                    for (int l = 0; l < lines.length; l++) {
                        // Lines are spaced one font height plus 4 px apart, and the block is
                        // roughly centred vertically using lineCount.
                        font.drawString(g, lines[l], (canvas.getWidth() << 2) / 100, (canvas.getHeight() - (lineCount * FontLibrary.lineHeights[1] + 4)) / 2 + l * (FontLibrary.lineHeights[1] + 4), canvas.getWidth() * 92 / 100, 1, 1);
                    }
                } else {
                    font.drawString(g, bootTexts[language][6], (canvas.getWidth() << 2) / 100, (canvas.getHeight() - (lineCount * FontLibrary.lineHeights[1] + 4)) / 2, canvas.getWidth() * 92 / 100, 1, 1);
                }
                return;
            }
        }
        // Every other screen is drawn in the fixed 128x160 area.
        DrawUtil.setClip(g, 0, 0, 128, 160);
        switch (screenState) {
            case 0:
                // Splash: black screen with the logo centred. With the wrong canvas size the whole
                // canvas is blacked and the logo centred on it.
                int width = 128;
                int height = 160;
                DrawUtil.setRgbColor(g, 0, 0, 0);
                DrawUtil.fillRect(g, 0, 0, 128, 160);
                if (blockKeys) {
                    DrawUtil.setClip(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                    DrawUtil.fillRect(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                    width = canvas.getWidth();
                    height = canvas.getHeight();
                    DrawUtil.setClip(g, 0, 0, 128, 160);
                }
                DrawUtil.drawImage(g, logoImage, (width - logoImage.getWidth()) / 2, (height - logoImage.getHeight()) / 2, 20);
                break;

            case 5:
                // Play screen: board, picker and any tutorial or message boxes.
                paintScreen(g);
                break;

            case 24:
                paintSlotList(g);
                break;

            case 22:
                // Academy introduction: header shifted up by 23 pixels, title, banner at bannerY,
                // and the text box below it.
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                DrawUtil.drawImage(g, bannerPhoto, 64, bannerY, 17);
                textBox.paint(g);
                break;

            case 25:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                // Promotion: photo at x 37 and the rank medal inside its frame at x 90, side by
                // side on the bannerY row.
                DrawUtil.drawImage(g, promotionPhoto, 37, bannerY, 17);
                DrawUtil.drawImage(g, medal_empty, 90, bannerY, 17);
                if (rankMedal != null) {
                    DrawUtil.drawImage(g, rankMedal, 90, bannerY + 7, 17);
                }
                textBox.paint(g);
                break;
            case 26:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                textBox.paint(g);
                // The answers menu appears only after the unlock text is confirmed (subState 1).
                if (subState == 1) {
                    menu.paint(g);
                }
                break;
            case 1:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                if (menu != null) {
                    menu.paint(g);
                }
                break;

            case 23:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                // Academy group menu with the current medal above the list.
                int iconY = bannerY;
                if (medal_empty != null) {
                    DrawUtil.drawImage(g, medal_empty, 64, iconY, 17);
                }
                if (rankMedal != null) {
                    DrawUtil.drawImage(g, rankMedal, 64, iconY + 7, 17);
                }
                if (menu != null) {
                    menu.paint(g);
                }
                break;
            // Plain list screens: backdrop, title and the menu widget.
            case 27:
            case 99:
            case 21:
            case 7:
            case 6:
            case 16:
            case 28:
            case 17:
            case 9:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                if (menu != null) {
                    menu.paint(g);
                }
                break;
            case 12:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                // Link screen: subState 0 shows the question with the two answers, subState 1 only
                // the result text.
                switch (subState) {
                    case 0:
                        if (textBox != null) {
                            textBox.paint(g);
                        }
                        if (menu != null) {
                            menu.paint(g);
                        }
                        break;
                    case 1:
                        textBox.paint(g);
                        break;
                }
                break;

            case 11:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                if (textBox != null) {
                    textBox.paint(g);
                }
                break;
            case 10:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                // Help: the topic list, or the text of the chosen topic.
                switch (subState) {
                    case 0:
                        menu.paint(g);
                        break;
                    case 1:
                        textBox.paint(g);
                        break;
                }
                break;
            case 14:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                if (textBox != null) {
                    textBox.paint(g);
                }
                if (menu != null) {
                    menu.paint(g);
                }
                break;
            case 15: {
                // Solved screen over the finished board: text box, medal, and the play time in a
                // timer frame.
                paintScreen(g);
                textBox.paint(g);
                if (smallMedal != null) {
                    DrawUtil.drawImage(g, smallMedal, 94, clockY, 17);
                }
                if (timerIcon != null) {
                    DrawUtil.drawImage(g, timerIcon, 25, clockY + smallMedal.getHeight() / 2, 3);
                }
                if (timerFrame != null) {
                    DrawUtil.drawImage(g, timerFrame, 55, clockY + smallMedal.getHeight() / 2, 3);
                }
                // Clock text as h:mm:ss; 3,723,000 ms shows "1:02:03".
                long hours = elapsedMillis / 1000L / 60L / 60L;
                long minutes = elapsedMillis / 1000L / 60L % 60L;
                long seconds = elapsedMillis / 1000L % 60L;
                String clockText = new StringBuffer().append(hours).append(":").append(minutes < 10L ? "0" : "").append(minutes)
                        .append(":").append(seconds < 10L ? "0" : "").append(seconds).toString();
                DrawUtil.setColor(g, 0);
                font.drawTextInBox(g, clockText, 55 - timerFrame.getWidth() / 2 + 1,
                        clockY + smallMedal.getHeight() / 2 - timerFrame.getHeight() / 2, timerFrame.getWidth(),
                        timerFrame.getHeight(), 1, 1);
                break;
            }
            case 4:
                DrawUtil.setColor(g, 0xffffff);
                // Title screen on white. The non-compact layout draws the title grid and writes
                // each menu row into its cage.
                DrawUtil.fillRect(g, 0, 0, 128, 160);
                if (!compactLayout) {
                    drawBoard(g);
                    if (titleImage != null) {
                        DrawUtil.drawImage(g, titleImage, 64, -2, 17);
                    }
                    DrawUtil.setColor(g, 0);
                    for (int row = 0; row < menuItems.length; row++) {
                        if (row != mainMoreGamesItem) {
                            // Text starts just right of the bold line at the column given by
                            // cageTable[row][2][0]. It spans cageTable[row].length - 2 cells.
                            font.drawString(g, menuItems[row], boardX + cageTable[row][2][0] * cellSize + gridLineVerticalBold.getWidth(), boardY + cellSize * row + cellSize / 2 - FontLibrary.lineHeights[1] / 2, cellSize * (cageTable[row].length - 2) - gridLineVerticalBold.getWidth(), 1, 0);
                        } else {
                            // the mainMoreGamesItem entry scrolls with the animation frame
                            font.drawScrollingText(g, menuItems[row], boardX + gridLineVerticalBold.getWidth() + cageTable[row][2][0] * cellSize, boardY + cellSize * row + cellSize / 2 - FontLibrary.lineHeights[1] / 2, boardSize - gridLineVerticalBold.getWidth(), 1, 0, frameTick << 1, boardSize / 3, 0);
                            DrawUtil.setClip(g, 0, 0, 128, 160);
                        }
                    }
                } else {
                    drawBackdrop(g, -23);
                    if (titleImage != null) {
                        DrawUtil.drawImage(g, titleImage, 64, -2, 17);
                    }
                    if (menu != null) {
                        menu.paint(g);
                    }
                }
                // The pause message box blinks, shown for 6 of every 12 frames.
                if (subState == 1 && frameTick % 12 < 6) {
                    textBox.paint(g);
                }
                DrawUtil.setColor(g, 0);
                // Label 75 is written across the bottom, one and a half lines up from the edge.
                font.drawString(g, labels[75], 0, 160 - FontLibrary.lineHeights[1] * 15 / 10, 128, 1, 1);
                break;
            case 20:
                drawBackdrop(g, 0);
                drawTitle(g, headerText);
                int x1 = gridX;
                int y1 = gridY;
                // Number and timer frames sit a line and a half below the top plus 1, e.g. 9 * 2 -
                // 4 + 1 = 15 for a 9 pixel title line.
                int top = (FontLibrary.lineHeights[0] << 1) - FontLibrary.lineHeights[0] / 2 + 1;
                // Anchors follow the Graphics constants: 20 is TOP|LEFT, 17 TOP|HCENTER, 3
                // HCENTER|VCENTER, 6 VCENTER|LEFT.
                DrawUtil.drawImage(g, numberFrame, 35, top, 20);
                DrawUtil.drawImage(g, timerFrame, 79, top, 20);
                DrawUtil.drawImage(g, icon_puzzle_number, 21, top + numberFrame.getHeight() / 2, 6);
                DrawUtil.drawImage(g, timerIcon, 65, top + timerFrame.getHeight() / 2, 6);
                DrawUtil.setColor(g, 0);
                // The slot number is padded to three digits. Slot 6 shows "007" and slot 122 shows
                // "123".
                String prefix = puzzleIndex + 1 < 10 ? "00" : puzzleIndex + 1 < 100 ? "0" : "";
                // The highlighted puzzle's number in the left frame and its best time in the right
                // frame.
                font.drawTextInBox(g, new StringBuffer().append(prefix).append(puzzleIndex + 1).toString(), 35, top, numberFrame.getWidth(), numberFrame.getHeight(), 1, 1);
                // bestTimes holds three bytes per slot: hours, minutes, seconds. All three being
                // zero means no time is recorded, and dashes are shown instead.
                byte hours = bestTimes[puzzleIndex * 3];
                byte minutes = bestTimes[1 + puzzleIndex * 3];
                byte seconds = bestTimes[2 + puzzleIndex * 3];
                String timeText;
                if (hours == 0 && minutes == 0 && seconds == 0) {
                    timeText = " - : - : - ";
                } else {
                    timeText = new StringBuffer().append(hours).append(":").append(minutes < 10 ? "0" : "").append(minutes).append(":")
                            .append(seconds < 10 ? "0" : "").append(seconds).toString();
                }
                font.drawTextInBox(g, timeText, 79, top, timerFrame.getWidth(), timerFrame.getHeight(), 1, 1);
                // firstVisiblePuzzle is the first puzzle index on this page. cellIndex is a field and is
                // left one past the last drawn cell. The inner loop stops at puzzlesPerLevel, so the
                // last page may be only partly filled.
                cellIndex = firstVisiblePuzzle;
                // One icon per puzzle, row by row from firstVisiblePuzzle, each icon reflecting
                // its state.
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < columns && cellIndex < puzzlesPerLevel; col++) {
                        // one bit per puzzle marks it as solved
                        byte done = (byte) ((solvedBits[cellIndex / 8] & 1 << cellIndex % 8) >> cellIndex % 8);
                        boolean inProgress = false;
                        // A puzzle is in progress when any savedGameInfo row has its index as entry
                        // 0. This is a linear scan for every cell.
                        for (int l = 0; l < savedGameInfo.length; l++) {
                            if (savedGameInfo[l][0] == cellIndex) {
                                inProgress = true;
                                break;
                            }
                        }
                        Image cellImage;
                        // The lock check comes before the solved check, so a locked puzzle shows
                        // as blocked even if its bit is set. Indices 0 to 9 are never locked, and
                        // levelIndex 4 turns locking off.
                        if (rank <= levelIndex && cellIndex > 9 && levelIndex != 4) {
                            cellImage = icon_puzzle_locked;
                        } else if (done == 1) {
                            cellImage = icon_puzzle_completed;
                        } else if (inProgress) {
                            cellImage = icon_puzzle_inprogress;
                        } else {
                            cellImage = icon_puzzle_todo;
                        }
                        DrawUtil.drawImage(g, cellImage, x1 + col * (cellImage.getWidth() + cellGapX), y1 + row * (cellImage.getWidth() + cellGapY), 20);
                        // The selector frame is centred over the highlighted puzzle's icon.
                        if (cellIndex == puzzleIndex) {
                            DrawUtil.drawImage(g, puzzleSelector, x1 + col * (cellImage.getWidth() + cellGapX) + cellImage.getWidth() / 2, y1 + row * (cellImage.getHeight() + cellGapY) + cellImage.getHeight() / 2, 3);
                        }
                        cellIndex++;
                    }
                }

                // scroll arrows
                if (firstVisiblePuzzle >= columns) {
                    // The up arrow shows once the page has scrolled by at least one row, in its
                    // highlighted form while upArrowFlash runs.
                    DrawUtil.drawImage(g, upArrowFlash <= 0 ? arrow_up : arrow_up_highlighted, 64, tile_top.getHeight() + tile_middle.getHeight() * 69 / 100, 17);
                }
                // The down arrow shows only while more puzzles remain than one page holds. With 4
                // columns, 3 rows, puzzlesPerLevel 30 and firstVisiblePuzzle 16, 14 remain, which is more than
                // 12, so it shows.
                if (puzzlesPerLevel - firstVisiblePuzzle > columns * gridRows) {
                    DrawUtil.drawImage(g, downArrowFlash <= 0 ? arrow_down : arrow_down_highlighted, 64, 160 - softkeyImage[0].getHeight(), 17);
                }

                // The locked-puzzle message is drawn over the list.
                if (subState == 1) {
                    textBox.paint(g);
                }
                break;
        }
        // During a transition the soft keys of the previous screen are not drawn.
        if (screenState != 3) {
            // A negative softkeyIcons entry hides that corner. Otherwise the entry indexes
            // softkeyImage.
            if (softkeyIcons[0] >= 0) {
                // Anchor 36 is BOTTOM|LEFT and 40 BOTTOM|RIGHT, so the icons sit in the bottom
                // corners.
                DrawUtil.drawImage(g, softkeyImage[softkeyIcons[0]], 0, 160, 36);
            }
            if (softkeyIcons[1] >= 0) {
                DrawUtil.drawImage(g, softkeyImage[softkeyIcons[1]], 128, 160, 40);
            }
        }
    }

    // ---- frame update ----
    /**
     * Runs one frame: it handles the current screen, advances the pulse value and the sound
     * player, then drops leftover input and flushes the canvas. It does nothing until running is
     * set. A screen change sets targetScreen to the target and originScreen to the origin, then
     * calls beginScreenChange; state 3 sets up the screen named by targetScreen and then switches
     * screenState to it.
     */
    public final void update() {
        // Nothing runs after exitGame.
        if (!running) {
            return;
        }
        try {
            // States 5 and 20 keep lastTick themselves to measure play time and the 4 second lock
            // message.
            if (screenState != 5 && screenState != 20) {
                lastTick = System.currentTimeMillis();
            }
            screenSwitch: switch (screenState) {
                case 0:
                    {
                        // After 20 frames the splash releases the logo and starts sound.
                        int splashDone = 0;
                        splashFrames++;
                        if (splashFrames >= 20) {
                            splashFrames = 0;
                            splashDone = 1;
                        }
                        if (splashDone != 0) {
                            logoImage = null;
                            System.gc();
                            initSound();
                            // No stored language: open the language menu from origin 0, starting
                            // the highlight on language 0.
                            if (language == -1) {
                                language = 0;
                                targetScreen = 1;
                                originScreen = 0;
                                beginScreenChange();
                                break;
                            }
                            // A stored language loads its 161 texts and opens the sound question
                            // (labels 23 and 3) with origin 0.
                            labels = new String[161];
                            canvas.loadTexts(labels, "text", 5, language, 161, true);
                            confirmTitle = labels[23];
                            confirmText = labels[3];
                            targetScreen = 14;
                            originScreen = 0;
                            beginScreenChange();
                        }
                        break;
                    }
                // Language menu. The language changes with the highlight, so the title is redrawn
                // in the highlighted language.
                case 1:
                    {
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                            // Moving the highlight previews the language: the title and
                            // language follow the highlighted row before anything is chosen.
                            if (menu.selectedIndex != highlightedIndex) {
                                frameTick = 0;
                                setTitle(bootTexts[menu.selectedIndex][1]);
                                language = menu.selectedIndex;
                            }
                            highlightedIndex = menu.selectedIndex;
                        }
                        // A choice stores the language, reloads the texts and either continues the
                        // startup flow or returns to the screen that opened the menu.
                        if (menu.itemChosen) {
                            language = menu.selectedIndex;
                            saveRecord((byte) 0);
                            labels = new String[161];
                            canvas.loadTexts(labels, "text", 5, language, 161, true);
                            // Origin 0 is the first start, which continues to the sound question;
                            // it passes origin 1 so that question knows it is part of the startup
                            // flow.
                            switch (originScreen) {
                                case 0:
                                    confirmTitle = labels[23];
                                    confirmText = labels[3];
                                    targetScreen = 14;
                                    originScreen = 1;
                                    beginScreenChange();
                                    break;
                                default:
                                    // From options (9) or pause (21) the menu returns there;
                                    // originScreen becomes 1 so the options menu keeps its entry
                                    // selection.
                                    targetScreen = originScreen;
                                    originScreen = screenState;
                                    beginScreenChange();
                                    break;
                            }
                        }
                        if (consumeFlag(512)) {
                            // Backing out restores the language kept in previousLanguage, undoing the
                            // preview. At startup (origin 0) it exits the game instead.
                            language = previousLanguage;
                            // Back during the first start has no screen to return to, so the game
                            // ends.
                            switch (originScreen) {
                                case 0:
                                    exitGame();
                                    break;
                                default:
                                    targetScreen = originScreen;
                                    originScreen = screenState;
                                    beginScreenChange();
                                    break;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        // One increment per frame. Loaders that run to 17 finish their whole
                        // sequence within the frame in which they are first called.
                        loadStep++;
                        switch (targetScreen) {
                            case 1:
                                // The language menu has no load steps; its builder runs after the
                                // steps are skipped.
                                skipLanguageSteps();
                                buildLanguageMenu();
                                switch (originScreen) {
                                    case 0:
                                        // At startup the right soft key shows icon 4 instead of
                                        // the usual 2.
                                        setSoftkeys((byte) 0, (byte) 4);
                                        break;
                                    default:
                                        setSoftkeys((byte) 0, (byte) 2);
                                        break;
                                }
                                break;
                            case 4:
                                // Title screen: loadMainMenu decides compact or grid layout.
                                loadMainMenu();
                                setSoftkeys((byte) 0, (byte) 4);
                                break;
                            case 5:
                                // Play: showGame loads the puzzle; the right soft key alone is
                                // shown (icon 3).
                                showGame();
                                setSoftkeys((byte) -1, (byte) 3);
                                break;
                            case 6:
                            case 7:
                                showSaveSlots();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 9:
                                showOptions();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 10:
                                skipHelpSteps();
                                buildHelpMenu();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 11:
                                showAppInfo();
                                setSoftkeys((byte) -1, (byte) 2);
                                break;
                            case 12:
                                {
                                    // Link screen. Its two answers come from bootTexts in the
                                    // reverse order of the confirm screen, so answer 1 opens the
                                    // link.
                                    skipLinkSteps();
                                    setTitle(labels[22]);
                                    subState = 0;
                                    String[] items = {bootTexts[language][5], bootTexts[language][4]};
                                    ((MenuScreen) menu).setItems(items, 64, 80, 2, 0, 0, false);
                                    ((MenuScreen) menu).setCenterY(160 - softkeyImage[0].getHeight() - ((MenuScreen) menu).getContentHeight() / 2);
                                    // The text box fills the space between the header and the two
                                    // answers above the soft keys.
                                    int boxHeight = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight()
                                            - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100);
                                    int boxY = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight() - boxHeight / 2;
                                    textBox.setText(labels[22], 64, boxY, PANEL_WIDTH, boxHeight, 1, true);
                                    // Short texts get a box sized to their line count
                                    if (TextBox.getLineCount() < 3) {
                                        // Short texts get a box three lines tall placed just above
                                        // the answers.
                                        int fittedHeight = textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight() + 3 * (FontLibrary.lineHeights[1] + 2);
                                        int fittedY = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight() - fittedHeight / 2;
                                        textBox.setText(labels[22], 64, fittedY, PANEL_WIDTH, fittedHeight, 1, true);
                                    }
                                    setSoftkeys((byte) 0, (byte) 2);
                                    break;
                                }
                            case 14:
                                {
                                    // Confirm screen: confirmTitle as the title, confirmText in
                                    // the box, and the two answers of bootTexts[language] 4 and 5.
                                    skipConfirmSteps();
                                    setTitle(confirmTitle);
                                    String[] items = {bootTexts[language][4], bootTexts[language][5]};
                                    ((MenuScreen) menu).setItems(items, 64, 80, 2, 0, 0, false);
                                    ((MenuScreen) menu).setCenterY(160 - softkeyImage[0].getHeight() - ((MenuScreen) menu).getContentHeight() / 2);
                                    // The text box is first created here, since the startup flow
                                    // always passes through this screen.
                                    if (textBox == null) {
                                        textBox = new TextBox(canvas, font);
                                    }
                                    // The box fills the space above the answers; the header term
                                    // gets 23 pixels back as on other screens.
                                    int boxHeight = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight()
                                            - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23);
                                    int boxY = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight() - boxHeight / 2;
                                    textBox.setText(confirmText, 64, boxY, PANEL_WIDTH, boxHeight, 1, true);
                                    // Texts under four lines get a box four lines tall, 2 pixels
                                    // lower.
                                    if (TextBox.getLineCount() < 4) {
                                        int fittedHeight = textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight() + 4 * (FontLibrary.lineHeights[1] + 2);
                                        int fittedY = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight() - fittedHeight / 2 + 2;
                                        textBox.setText(confirmText, 64, fittedY, PANEL_WIDTH, fittedHeight, 1, true);
                                    }
                                    // confirmPreselect is cleared after use. Callers set it to 1 before a
                                    // confirmation that should start on the second item.
                                    if (confirmPreselect == -1) {
                                        menu.setSelectedIndex((byte) 0);
                                    } else {
                                        menu.setSelectedIndex(confirmPreselect);
                                    }
                                    confirmPreselect = -1;
                                    // Only the startup flow, with origin 0 or 1, passes -1 as the
                                    // second setSoftkeys argument.
                                    if (originScreen != 0 && originScreen != 1) {
                                        setSoftkeys((byte) 0, (byte) 2);
                                        break;
                                    }
                                    setSoftkeys((byte) 0, (byte) -1);
                                    break;
                                }
                            case 15:
                                // Solved screen: showSolvedScreen lays out the medal and clock;
                                // only the left soft key shows.
                                showSolvedScreen();
                                setSoftkeys((byte) 1, (byte) -1);
                                break;
                            case 16:
                                // Play-mode menu: its items are built before loadProgress reads
                                // the progress record.
                                buildPlayMenu();
                                loadProgress();
                                setSoftkeys((byte) 1, (byte) 2);
                                break;
                            case 17:
                                skipLevelSteps();
                                buildLevelMenu();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 20:
                                // Puzzle list for the chosen pack.
                                showPuzzles();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 21:
                                // Pause menu: built first, no load steps.
                                buildPauseMenu();
                                skipPauseSteps();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 22:
                                {
                                    // Academy introduction: banner, title label 29 and text label
                                    // 98.
                                    loadPhotoOne();
                                    setTitle(labels[29]);
                                    // The default bannerY is header + 69% of the footer - 23 +
                                    // 5% of the banner. With 20, 30 and 20 that is 20 + 20 - 23 +
                                    // 1 = 18.
                                    bannerY = tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23
                                            + bannerPhoto.getHeight() * 5 / 100;
                                    // The box fills the space below the banner (banner plus 10
                                    // percent) above the soft key bar and a 7 pixel margin.
                                    int boxHeight = 160 - softkeyImage[0].getHeight() - 7 - (tile_top.getHeight()
                                            + tile_middle.getHeight() * 69 / 100 - 23
                                            + (bannerPhoto.getHeight() + bannerPhoto.getHeight() * 10 / 100));
                                    int boxY = 160 - softkeyImage[0].getHeight() - 7 - boxHeight / 2;
                                    String text = labels[98];
                                    textBox.setText(text, 64, boxY, 115, boxHeight, 1, false);
                                    // Single-line texts get a two-line box just above the soft
                                    // keys, and the banner moves down to sit right above it.
                                    if (TextBox.getLineCount() < 2) {
                                        int fittedHeight = textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight() + 2 * (FontLibrary.lineHeights[1] + 2);
                                        int fittedY = 160 - softkeyImage[0].getHeight() - 7 - fittedHeight / 2;
                                        textBox.setText(text, 64, fittedY, 115, fittedHeight, 1, true);
                                        bannerY = fittedY - fittedHeight / 2 - bannerPhoto.getHeight() - bannerPhoto.getHeight() * 5 / 100;
                                    }
                                    setSoftkeys((byte) 1, (byte) -1);
                                    break;
                                }
                            case 23:
                                // Academy group menu with the rank medal above it.
                                loadMedalImages();
                                buildPageMenu();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 24:
                                // Academy slot list: images and records, then the list layout.
                                loadSlotList();
                                initSlotList();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 25:
                                {
                                    // Promotion screen: photo and medal, title label 21, and the
                                    // announcement text.
                                    loadPhotoAndMedals();
                                    setTitle(labels[21]);
                                    bannerY = tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23
                                            + medal_empty.getHeight() * 5 / 100;
                                    // Same box sizing as the introduction, using the medal frame
                                    // height in place of the banner.
                                    int boxHeight = 160 - softkeyImage[0].getHeight() - 7 - (tile_top.getHeight()
                                            + tile_middle.getHeight() * 69 / 100 - 23
                                            + (medal_empty.getHeight() + medal_empty.getHeight() * 10 / 100));
                                    int boxY = 160 - softkeyImage[0].getHeight() - 7 - boxHeight / 2;
                                    // academyPuzzle holds the group times 4, so the group label
                                    // is 101 + group. Ticks of 9 give group 2 and label 103.
                                    int group = academyPuzzle / 4;
                                    // Announcement built from labels 105, the group name 101 +
                                    // group, 106, 109 and the new rank's name 113 + rank.
                                    String text = new StringBuffer().append(labels[105]).append(" ")
                                            .append(labels[group + 101]).append(labels[106]).append(labels[109])
                                            .append(" ").append(labels[113 + rank]).toString();
                                    textBox.setText(text, 64, boxY, PANEL_WIDTH, boxHeight, 1, false);
                                    if (TextBox.getLineCount() < 2) {
                                        int fittedHeight = textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight() + 2 * (FontLibrary.lineHeights[1] + 2);
                                        int fittedY = 160 - softkeyImage[0].getHeight() - 7 - fittedHeight / 2;
                                        textBox.setText(text, 64, fittedY, 115, fittedHeight, 1, true);
                                        bannerY = fittedY - fittedHeight / 2 - medal_empty.getHeight() - medal_empty.getHeight() * 5 / 100;
                                    }
                                    setSoftkeys((byte) 1, (byte) -1);
                                    break;
                                }
                            case 26:
                                {
                                    // Unlock screen: title label 30, the unlock text, then two
                                    // answers that show once the text is confirmed.
                                    skipUnlockedSteps();
                                    setTitle(labels[30]);
                                    subState = 0;
                                    // The second item's label depends on whether rank has
                                    // reached 4.
                                    String[] items = {labels[5], rank < 4 ? labels[6] : labels[7]};
                                    ((MenuScreen) menu).setItems(items, 64, 80, 2, 0, 1, true);
                                    ((MenuScreen) menu).setCenterY(160 - softkeyImage[0].getHeight() - ((MenuScreen) menu).getContentHeight() / 2);
                                    // The text fills the space between the header and the two
                                    // answers.
                                    int boxHeight = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight()
                                            - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23);
                                    int boxY = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight() - boxHeight / 2;
                                    // Unlock text: label 110, the rank name 113 + rank, then label
                                    // 111.
                                    textBox.setText(new StringBuffer().append(labels[110]).append(" ")
                                            .append(labels[113 + rank]).append(" ").append(labels[111]).toString(),
                                            64, boxY, PANEL_WIDTH, boxHeight, 1, false);
                                    if (TextBox.getLineCount() < 2) {
                                        int fittedHeight = textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight() + 2 * (FontLibrary.lineHeights[1] + 2);
                                        int fittedY = 160 - softkeyImage[0].getHeight() - 7 - ((MenuScreen) menu).getContentHeight() - fittedHeight / 2;
                                        textBox.setText(new StringBuffer().append(labels[110]).append(" ")
                                                .append(labels[113 + rank]).append(" ").append(labels[111])
                                                .toString(), 64, fittedY, PANEL_WIDTH, fittedHeight, 1, true);
                                    }
                                    setSoftkeys((byte) 1, (byte) -1);
                                    break;
                                }
                            case 27:
                                // Theme choice shown on first start when no settings record
                                // exists.
                                skipThemeSteps();
                                buildThemeMenu();
                                setSoftkeys((byte) 1, (byte) -1);
                                break;
                            case 28:
                                skipHintSteps();
                                // Hint menu opened from pause.
                                buildHintMenu();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            case 99:
                                skipCheatSteps();
                                // Debug menu, with different entries depending on originScreen.
                                buildCheatMenu();
                                setSoftkeys((byte) 0, (byte) 2);
                                break;
                            default:
                                break;
                        }
                        // This case runs on every frame of the transition, so the screen for
                        // targetScreen is set up again each frame. screenState takes targetScreen only
                        // after loadStep passes 16. Entering the main menu (4) starts the
                        // theme sound.
                        if (loadStep > 16) {
                            // Assigning here ends the transition; the assignment's result picks
                            // the title screen, which starts its music (sound number theme).
                            if ((screenState = targetScreen) == 4) {
                                playSoundEffect(theme);
                            }
                            // The new screen starts its blinks and scrolls from frame 0.
                            frameTick = 0;
                        }
                        break;
                    }
                case 4:
                    {
                        // Title screen input. subState 0 handles the menu, 1 waits on the pause
                        // message.
                        switch (subState) {
                            case 0:
                                {
                                    // Compact layout drives the list widget. Otherwise mainMenuRow
                                    // steps through menuItems with flags 8 and 16, the same flags
                                    // that move a row up and down in state 20.
                                    if (compactLayout) {
                                        if (menu != null) {
                                            menu.update();
                                            menu.handleInput(lastKeyCode);
                                        }
                                        if (menu.isItemChosen()) {
                                            stopSound();
                                            if (menu.getSelectedIndex() == mainAboutItem) {
                                                targetScreen = 11;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (menu.getSelectedIndex() == mainMoreGamesItem) {
                                                targetScreen = 12;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (menu.getSelectedIndex() == mainHelpItem) {
                                                targetScreen = 10;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (menu.getSelectedIndex() == mainOptionsItem) {
                                                targetScreen = 9;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (menu.getSelectedIndex() == mainContinueItem) {
                                                targetScreen = 6;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (menu.getSelectedIndex() == mainPlayItem) {
                                                targetScreen = 16;
                                                originScreen = 4;
                                                beginScreenChange();
                                            }
                                        }
                                    } else {
                                        // Grid layout: up and down move the row with wrap-around,
                                        // skipping rows whose entry is absent.
                                        if (consumeFlag(8)) {
                                            mainMenuRow--;
                                            // The mainContinueItem entry is skipped unless hasSavedGame is
                                            // set. The mainMoreGamesItem entry is skipped when
                                            // infoUrl is null, the value state 12 passes
                                            // to DrawUtil.openLink. At most one entry is skipped
                                            // per step.
                                            if (mainMenuRow == mainContinueItem && !hasSavedGame) {
                                                mainMenuRow--;
                                            } else if (mainMenuRow == mainMoreGamesItem && infoUrl == null) {
                                                mainMenuRow--;
                                            }
                                            // Wrapping below 0 goes to the last row, 5.
                                            if (mainMenuRow < 0) {
                                                mainMenuRow = (byte) (menuItems.length - 1);
                                            }
                                        }
                                        if (consumeFlag(16)) {
                                            mainMenuRow++;
                                            if (mainMenuRow == mainContinueItem && !hasSavedGame) {
                                                mainMenuRow++;
                                            } else if (mainMenuRow == mainMoreGamesItem && infoUrl == null) {
                                                mainMenuRow++;
                                            }
                                            if (mainMenuRow >= menuItems.length) {
                                                mainMenuRow = 0;
                                            }
                                        }
                                        // Either confirm flag opens the screen of the highlighted
                                        // row, with origin 4 so back returns here.
                                        if (consumeFlag(256) || consumeFlag(32)) {
                                            stopSound();
                                            if (mainMenuRow == mainPlayItem) {
                                                targetScreen = 16;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (mainMenuRow == mainContinueItem) {
                                                targetScreen = 6;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (mainMenuRow == mainOptionsItem) {
                                                targetScreen = 9;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (mainMenuRow == mainHelpItem) {
                                                targetScreen = 10;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (mainMenuRow == mainMoreGamesItem) {
                                                targetScreen = 12;
                                                originScreen = 4;
                                                beginScreenChange();
                                            } else if (mainMenuRow == mainAboutItem) {
                                                targetScreen = 11;
                                                originScreen = 4;
                                                beginScreenChange();
                                            }
                                        }
                                    }
                                    // Flag 4096 (key 7) opens the debug menu from the title
                                    // screen.
                                    if (consumeFlag(4096)) {
                                        targetScreen = 99;
                                        originScreen = screenState;
                                        beginScreenChange();
                                    }
                                    // Back asks whether to quit (labels 0 and 10); confirming with
                                    // origin 4 ends the game.
                                    if (consumeFlag(512)) {
                                        stopSound();
                                        confirmText = labels[0];
                                        confirmTitle = labels[10];
                                        targetScreen = 14;
                                        originScreen = 4;
                                        beginScreenChange();
                                    }
                                    break;
                                }
                            case 1:
                                textBox.update();
                                textBox.handleInput(lastKeyCode);
                                stopSound();
                                // Only confirm closes the pause message; the title music then
                                // restarts.
                                if (!consumeFlag(256) && !consumeFlag(32)) {
                                    break;
                                }
                                subState = 0;
                                playSoundEffect(theme);
                                setSoftkeys((byte) 0, (byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 5:
                    updateGame();
                    break;
                // Load list (6) and save list (7) share input handling; the chosen index is the
                // save slot.
                case 6:
                case 7:
                    {
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                        }
                        if (menu.isItemChosen()) {
                            saveSlot = menu.getSelectedIndex();
                            switch (screenState) {
                                case 6:
                                    // Loading an empty slot does nothing; a filled slot resumes
                                    // through showGame with resumeSavedGame set.
                                    if (savedGames[saveSlot] != null) {
                                        originScreen = screenState;
                                        targetScreen = 5;
                                        resumeSavedGame = true;
                                        beginScreenChange();
                                    }
                                    break;
                                case 7:
                                    // Saving over a game asks first, with the second answer (keep
                                    // the save) preselected.
                                    if (savedGames[saveSlot] != null) {
                                        confirmTitle = labels[28];
                                        confirmText = labels[4];
                                        targetScreen = 14;
                                        originScreen = screenState;
                                        confirmPreselect = 1;
                                        beginScreenChange();
                                        break;
                                    }
                                    // An empty slot is written at once with the current board,
                                    // then the pause menu returns.
                                    saveRecord((byte) 2);
                                    targetScreen = 21;
                                    originScreen = screenState;
                                    beginScreenChange();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (consumeFlag(512)) {
                            switch (screenState) {
                                case 6:
                                    targetScreen = originScreen;
                                    originScreen = screenState;
                                    beginScreenChange();
                                    break;
                                // Back from the save list returns to the pause menu, which opened
                                // it.
                                case 7:
                                    targetScreen = 21;
                                    originScreen = screenState;
                                    beginScreenChange();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 9:
                    {
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                        }
                        if (menu.isItemChosen()) {
                            // Selecting the sound entry steps soundSetting; applySoundSetting
                            // wraps it, so each selection toggles on and off.
                            if (menu.getSelectedIndex() == optionsSoundItem) {
                                soundSetting++;
                                applySoundSetting(optionsSoundItem);
                            } else if (menu.getSelectedIndex() == optionsThemeItem) {
                                // theme cycles 0, 1, 2 and back to 0. Images are reloaded and
                                // the entry text becomes label 36 plus label 37 + theme.
                                if (++theme >= 3) {
                                    theme = 0;
                                }
                                // All theme images are reloaded and the menu is laid out again
                                // with the new frame sizes.
                                reloadImages();
                                menu.relayout();
                                ((MenuScreen) menu)
                                        .setItemText(new StringBuffer().append(labels[36]).append(" ").append(labels[37 + theme])
                                        .toString(), optionsThemeItem);
                                menu.setSelectedIndex(optionsThemeItem);
                                // settingsChanged marks settings to persist. Leaving through
                                // the optionsBackItem entry or back runs saveRecord(1) once and
                                // clears it.
                                settingsChanged = true;
                            } else if (menu.getSelectedIndex() == optionsEraseItem) {
                                // Erasing asks first (labels 2 and 12), with the second answer
                                // preselected; confirming runs eraseAllData.
                                confirmText = labels[2];
                                confirmTitle = labels[12];
                                targetScreen = 14;
                                originScreen = 9;
                                confirmPreselect = 1;
                                beginScreenChange();
                            } else if (menu.getSelectedIndex() == optionsBackItem) {
                                // Leaving options writes store 1 once if anything changed.
                                if (settingsChanged) {
                                    saveRecord((byte) 1);
                                    settingsChanged = false;
                                }
                                targetScreen = 4;
                                originScreen = 9;
                                beginScreenChange();
                            } else if (menu.getSelectedIndex() == optionsLanguageItem) {
                                // The language menu returns here, since originScreen 9 is passed.
                                targetScreen = 1;
                                originScreen = screenState;
                                beginScreenChange();
                            }
                        }
                        // Flags 2 and 4 change soundSetting only while the optionsSoundItem entry is
                        // highlighted.
                        if (consumeFlag(2) && menu.getSelectedIndex() == optionsSoundItem) {
                            soundSetting--;
                            applySoundSetting(optionsSoundItem);
                        }
                        if (consumeFlag(4) && menu.getSelectedIndex() == optionsSoundItem) {
                            soundSetting++;
                            applySoundSetting(optionsSoundItem);
                        }
                        if (consumeFlag(512)) {
                            if (settingsChanged) {
                                saveRecord((byte) 1);
                                settingsChanged = false;
                            }
                            targetScreen = 4;
                            originScreen = 9;
                            beginScreenChange();
                        }
                        break;
                    }
                case 10:
                    {
                        // Help screen: subState 0 lists topics, subState 1 shows the chosen
                        // topic's text.
                        switch (subState) {
                            case 0:
                                menu.update();
                                menu.handleInput(lastKeyCode);
                                if (menu.isItemChosen()) {
                                    // The text box fills the space between the header and the soft
                                    // keys, less a 7 pixel margin.
                                    int boxHeight = 160 - softkeyImage[0].getHeight() - 7
                                            - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23);
                                    int boxY = 160 - softkeyImage[0].getHeight() - 7 - boxHeight / 2;
                                    // Each topic entry opens its own label; label 87 and label 90
                                    // are not among them.
                                    if (menu.getSelectedIndex() == helpGoalItem) {
                                        textBox.setText(labels[85], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpCagesItem) {
                                        textBox.setText(labels[86], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpControlsItem) {
                                        textBox.setText(labels[88], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpMarksItem) {
                                        textBox.setText(labels[89], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpHintItem) {
                                        textBox.setText(labels[91], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpPauseItem) {
                                        textBox.setText(labels[92], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpSavingItem) {
                                        textBox.setText(labels[93], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpFreePlayItem) {
                                        textBox.setText(labels[94], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpAcademyItem) {
                                        textBox.setText(labels[95], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (menu.getSelectedIndex() == helpTipsItem) {
                                        textBox.setText(labels[96], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    // Switches to the text view; only the back soft key shows.
                                    subState = 1;
                                    setSoftkeys((byte) -1, (byte) 2);
                                }
                                if (consumeFlag(512)) {
                                    targetScreen = 4;
                                    originScreen = 10;
                                    beginScreenChange();
                                }
                                break;
                            case 1:
                                textBox.update();
                                textBox.handleInput(lastKeyCode);
                                if (consumeFlag(512)) {
                                    // Back from a topic returns to the list instead of leaving
                                    // help.
                                    subState = 0;
                                    setSoftkeys((byte) 0, (byte) 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 11:
                    {
                        // About screen: the text box scrolls with the keys until back returns to
                        // the title screen.
                        textBox.update();
                        textBox.handleInput(lastKeyCode);
                        if (consumeFlag(512)) {
                            targetScreen = 4;
                            originScreen = 11;
                            beginScreenChange();
                        }
                        break;
                    }
                case 12:
                    {
                        switch (subState) {
                            case 0:
                                if (menu != null) {
                                    menu.update();
                                    menu.handleInput(lastKeyCode);
                                }
                                if (menu.itemChosen) {
                                    // Answer 0 returns to the title screen; answer 1 tries to open
                                    // infoUrl.
                                    switch (menu.selectedIndex) {
                                        case 0:
                                            targetScreen = 4;
                                            originScreen = 12;
                                            beginScreenChange();
                                            break;
                                        case 1:
                                            // If the link opens, the game ends. Otherwise label 97
                                            // is shown, with only back remaining.
                                            if (DrawUtil.openLink(infoUrl)) {
                                                exitGame();
                                            } else {
                                                textBox.setText(labels[97], 64, 80, 115, 49, 1, false);
                                            }
                                            setSoftkeys((byte) -1, (byte) 2);
                                            subState = 1;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        // Back returns to the main menu from either sub-state. It also clears
                        // pendingKeyFlags and lastKeyCode, which are passed to handleInput.
                        if (consumeFlag(512)) {
                            targetScreen = 4;
                            originScreen = 12;
                            beginScreenChange();
                            pendingKeyFlags = 0;
                            lastKeyCode = 0;
                        }
                        break;
                    }
                // Confirm screen input. Its meaning depends on originScreen, which records the
                // screen that asked.
                case 14:
                    {
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                        }
                        confirmBlock: {
                            if (menu.isItemChosen()) {
                                choiceSwitch: switch (menu.getSelectedIndex()) {
                                    case 0:
                                        switch (originScreen) {
                                            case 0:
                                            case 1:
                                                // First start: with no settings record yet, the
                                                // theme choice follows; otherwise the title screen.
                                                if (!DrawUtil.hasRecord(1, storeNames[1])) {
                                                    targetScreen = 27;
                                                    originScreen = 1;
                                                    beginScreenChange();
                                                } else {
                                                    targetScreen = 4;
                                                    originScreen = 1;
                                                    beginScreenChange();
                                                }
                                                // The first choice turns soundSetting on, keeping any
                                                // nonzero value, and plays volumeLevels[3]. The second
                                                // choice sets it to 0. Both persist with
                                                // saveRecord(1).
                                                if (soundSetting == 0) {
                                                    soundSetting = 1;
                                                }
                                                // Writes the sound choice and the other settings to
                                                // store 1 and sets the player level.
                                                saveRecord((byte) 1);
                                                soundPlayer.setLevel(volumeLevels[3]);
                                                break;
                                            case 4:
                                                // Quit from the title screen.
                                                exitGame();
                                                break;
                                            case 7:
                                                // Confirmed overwrite: the board is saved to
                                                // saveSlot and the pause menu returns.
                                                saveRecord((byte) 2);
                                                targetScreen = 21;
                                                originScreen = 7;
                                                beginScreenChange();
                                                break;
                                            case 9:
                                                eraseAllData();
                                                // break choiceSwitch falls through to the shared
                                                // return-to-origin step after the switch. Confirming
                                                // from the options screen therefore runs
                                                // eraseAllData and then goes back to state
                                                // 9. break confirmBlock skips that step.
                                                break choiceSwitch;
                                            // The first-visit prompt of the play-mode menu uses
                                            // the intended screen as originScreen; answering 0
                                            // starts the tutorial instead.
                                            case 17:
                                            case 22:
                                            case 23:
                                                subState = 2;
                                                tutorialStep = 0;
                                                targetScreen = 5;
                                                originScreen = 16;
                                                beginScreenChange();
                                                break;
                                            // Pause menu origin covers both restart (title label
                                            // 19) and quit (title label 51).
                                            case 21:
                                                // When confirmTitle is label 19, gameplay resumes
                                                // directly in state 5 without a transition. The
                                                // sound is chosen by theme + 3.
                                                if (confirmTitle.equals(labels[19])) {
                                                    wheelOpen = false;
                                                    resetBoard();
                                                    screenState = 5;
                                                    setSoftkeys((byte) -1, (byte) 3);
                                                    playSoundEffect(theme + 3);
                                                    break;
                                                }
                                                // Quit leaves play for the list the puzzle came
                                                // from: the pack list, the academy slot list with
                                                // the entry bits cleared, or the play-mode menu
                                                // after the tutorial with its switches reset.
                                                wheelOpen = false;
                                                switch (subState) {
                                                    case 0:
                                                        targetScreen = 20;
                                                        break;
                                                    case 1:
                                                        academyPuzzle -= academyPuzzle % 4;
                                                        targetScreen = 24;
                                                        break;
                                                    case 2:
                                                        subState = 0;
                                                        tutorialStep = 0;
                                                        highlightLines = false;
                                                        highlightCages = false;
                                                        blinkCageTotals = false;
                                                        blinking = false;
                                                        tutorialTimer = 0L;
                                                        tutorialWarning = 0;
                                                        targetScreen = 16;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                // originScreen 5 marks the screen being left as
                                                // play.
                                                originScreen = 5;
                                                beginScreenChange();
                                                break;
                                            default:
                                                break;
                                        }
                                        break confirmBlock;
                                    // Answer 1 in the startup flow turns sound off; after an
                                    // overwrite question it returns to the save list.
                                    case 1:
                                        switch (originScreen) {
                                            case 0:
                                            case 1:
                                                if (!DrawUtil.hasRecord(1, storeNames[1])) {
                                                    targetScreen = 27;
                                                    originScreen = 1;
                                                    beginScreenChange();
                                                } else {
                                                    targetScreen = 4;
                                                    originScreen = 1;
                                                    beginScreenChange();
                                                }
                                                soundSetting = 0;
                                                saveRecord((byte) 1);
                                                break;
                                            case 7:
                                                targetScreen = originScreen;
                                                originScreen = 21;
                                                beginScreenChange();
                                                break;
                                            default:
                                                // Any other origin: answer 1 returns to originScreen
                                                // through the shared code after the switch.
                                                break choiceSwitch;
                                        }
                                        break confirmBlock;
                                    default:
                                        break confirmBlock;
                                }
                                // Shared return to the asking screen, reached from answer 0 with
                                // origin 9 and from answer 1 of most origins.
                                targetScreen = originScreen;
                                originScreen = screenState;
                                beginScreenChange();
                            }
                        }
                        // Back in the startup flow is ignored, so the sound question must be
                        // answered; after an overwrite question it returns to the save list.
                        if (consumeFlag(512)) {
                            switch (originScreen) {
                                case 0:
                                case 1:
                                    break;
                                case 7:
                                    targetScreen = originScreen;
                                    originScreen = 21;
                                    beginScreenChange();
                                    break;
                                default:
                                    targetScreen = originScreen;
                                    originScreen = screenState;
                                    beginScreenChange();
                                    break;
                            }
                        }
                        break;
                    }
                case 15:
                    updateSolvedScreen();
                    break;
                // Play-mode menu: 0 free play, 1 tutorial, 2 academy.
                case 16:
                    {
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                        }
                        if (menu != null && menu.isItemChosen()) {
                            switch (menu.getSelectedIndex()) {
                                case 0:
                                    // First use of any mode offers the tutorial first (labels 8
                                    // and 17), and firstVisit is stored so it is offered only
                                    // once.
                                    if (firstVisit == 0) {
                                        confirmText = labels[8];
                                        confirmTitle = labels[17];
                                        targetScreen = 14;
                                        originScreen = 17;
                                        beginScreenChange();
                                        firstVisit = 1;
                                        saveRecord((byte) 1);
                                        break;
                                    }
                                    targetScreen = 17;
                                    originScreen = 16;
                                    subState = 0;
                                    beginScreenChange();
                                    break;
                                case 1:
                                    // Choosing the tutorial directly also counts as the first
                                    // visit.
                                    if (firstVisit == 0) {
                                        firstVisit = 1;
                                        saveRecord((byte) 1);
                                    }
                                    // subState 2 makes showGame load the tutorial pack.
                                    subState = 2;
                                    tutorialStep = 0;
                                    targetScreen = 5;
                                    originScreen = 16;
                                    beginScreenChange();
                                    break;
                                case 2:
                                    if (firstVisit == 0) {
                                        confirmText = labels[8];
                                        confirmTitle = labels[17];
                                        targetScreen = 14;
                                        // academyIntroSeen 0 routes through the text of state 22,
                                        // which sets it to 1 and persists it, so later visits go
                                        // straight to 23.
                                        if (academyIntroSeen == 0) {
                                            originScreen = 22;
                                        } else {
                                            originScreen = 23;
                                        }
                                        beginScreenChange();
                                        firstVisit = 1;
                                        saveRecord((byte) 1);
                                        break;
                                    }
                                    // Later visits open the academy introduction until it has been
                                    // seen, then the group menu.
                                    if (academyIntroSeen == 0) {
                                        targetScreen = 22;
                                    } else {
                                        targetScreen = 23;
                                    }
                                    originScreen = 16;
                                    subState = 1;
                                    beginScreenChange();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (consumeFlag(512)) {
                            targetScreen = 4;
                            originScreen = 16;
                            beginScreenChange();
                        }
                        break;
                    }
                case 17:
                    {
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                        }
                        if (menu != null && menu.isItemChosen()) {
                            // The chosen row is the pack number, 0 to 4.
                            levelIndex = menu.getSelectedIndex();
                            targetScreen = 20;
                            originScreen = 17;
                            beginScreenChange();
                        }
                        if (consumeFlag(4096)) {
                            targetScreen = 99;
                            originScreen = screenState;
                            beginScreenChange();
                        }
                        if (consumeFlag(512)) {
                            targetScreen = 16;
                            originScreen = 17;
                            beginScreenChange();
                        }
                        break;
                    }
                case 20:
                    {
                        // While the lock message shows, input is ignored for 4000 ms, then
                        // subState returns to 0.
                        switch (subState) {
                            case 1:
                                textBox.update();
                                textBox.handleInput(lastKeyCode);
                                if (System.currentTimeMillis() - lastTick >= 4000L) {
                                    subState = 0;
                                    break;
                                }
                                // Leaving the whole state skips the movement code for this frame.
                                break screenSwitch;
                            default:
                                break;
                        }
                        // The arrow highlight counters run down by one each frame.
                        if (upArrowFlash > 0) {
                            upArrowFlash--;
                        }
                        if (downArrowFlash > 0) {
                            downArrowFlash--;
                        }
                        if (consumeFlag(8)) {
                            // Up on the top row moves back down, so the highlight stays in its
                            // row.
                            puzzleIndex -= columns;
                            if (puzzleIndex < 0) {
                                puzzleIndex += columns;
                            }
                        }
                        if (consumeFlag(16)) {
                            puzzleIndex += columns;
                            // Moving down past the last slot clamps to puzzlesPerLevel - 1, which can
                            // land in a different column.
                            if (puzzleIndex >= puzzlesPerLevel) {
                                puzzleIndex = puzzlesPerLevel - 1;
                            }
                        }
                        if (consumeFlag(2)) {
                            // Left and right step through puzzles in order, clamped at 0 and at
                            // puzzlesPerLevel - 1.
                            puzzleIndex--;
                            if (puzzleIndex < 0) {
                                puzzleIndex = 0;
                            }
                        }
                        if (consumeFlag(4)) {
                            puzzleIndex++;
                            if (puzzleIndex >= puzzlesPerLevel) {
                                puzzleIndex = puzzlesPerLevel - 1;
                            }
                        }
                        // Scroll the visible rows so the cursor stays on screen
                        if (puzzleIndex - firstVisiblePuzzle >= columns * gridRows) {
                            // downArrowFlash and upArrowFlash are 3-frame counters started when the view
                            // scrolls down or up. They are counted back to zero at the top of this
                            // state.
                            if (downArrowFlash <= 0) {
                                downArrowFlash = 3;
                            }
                            // firstVisiblePuzzle is the first visible slot and moves a whole row at a time.
                            // With 4 columns and 3 rows, 12 slots show, so reaching slot 12 while
                            // firstVisiblePuzzle is 0 moves it to 4.
                            firstVisiblePuzzle += columns;
                        }
                        // Scrolling up moves one row, stopping at the top.
                        if (puzzleIndex < firstVisiblePuzzle) {
                            if (upArrowFlash <= 0) {
                                upArrowFlash = 3;
                            }
                            firstVisiblePuzzle -= columns;
                            if (firstVisiblePuzzle < 0) {
                                firstVisiblePuzzle = 0;
                            }
                        }
                        // Confirm opens the highlighted puzzle, or the lock message when rank is
                        // too low.
                        if (consumeFlag(32) || consumeFlag(256)) {
                            // Slots 0 to 9 are always open. Later slots need rank above
                            // levelIndex, and chunk 4 is never locked. The message names label 113
                            // + levelIndex + 1.
                            if (rank <= levelIndex && puzzleIndex > 9 && levelIndex != 4) {
                                // Label 107, the name of the next level, and label 108.
                                String message = new StringBuffer().append(labels[107]).append(" ")
                                        .append(labels[113 + levelIndex + 1]).append(" ").append(labels[108]).toString();
                                textBox.setText(message, 64, 80, PANEL_WIDTH, 49, 1, false);
                                subState = 1;
                                // Starts the 4000 ms wait for the lock message.
                                lastTick = System.currentTimeMillis();
                            } else {
                                byte bestEntry = -1;
                                // Reads bit puzzleIndex % 8 of byte puzzleIndex / 8, giving 0 or
                                // 1. Slot 11 tests bit 3 of solvedBits[1].
                                byte solved = (byte) ((solvedBits[puzzleIndex / 8] & 1 << puzzleIndex % 8) >> puzzleIndex % 8);
                                int found = 0;
                                // Among several saves of the same puzzle, the one with the longest
                                // play time is resumed.
                                for (int entry = 0; entry < savedGameInfo.length; entry++) {
                                    if (savedGameInfo[entry][0] == puzzleIndex) {
                                        found = 1;
                                        if (bestEntry == -1) {
                                            bestEntry = (byte) entry;
                                        } else if (savedGameInfo[bestEntry][1] < savedGameInfo[entry][1]) {
                                            bestEntry = (byte) entry;
                                        }
                                    }
                                }
                                // Only an unsolved slot with at least one matching row hands a
                                // stored level to gameplay. Otherwise gameplay starts with
                                // resumeSavedGame false.
                                if (solved != 1 && found != 0) {
                                    saveSlot = bestEntry;
                                    resumeSavedGame = true;
                                } else {
                                    resumeSavedGame = false;
                                }
                                subState = 0;
                                targetScreen = 5;
                                originScreen = 20;
                                beginScreenChange();
                            }
                        }
                        // Back returns to the level menu.
                        if (consumeFlag(512)) {
                            targetScreen = 17;
                            originScreen = screenState;
                            beginScreenChange();
                        }
                        break;
                    }
                case 21:
                    updatePauseMenu();
                    break;
                case 22:
                    {
                        // Academy introduction: the text box scrolls until confirm.
                        textBox.update();
                        textBox.handleInput(lastKeyCode);
                        if (!consumeFlag(32) && !consumeFlag(256)) {
                            break;
                        }
                        // The text is shown once: academyIntroSeen becomes 1 and saveRecord(3)
                        // persists it before state 23 opens.
                        academyIntroSeen = 1;
                        saveRecord((byte) 3);
                        targetScreen = 23;
                        originScreen = 22;
                        beginScreenChange();
                        break;
                    }
                case 23:
                    {
                        // Academy group menu: a choice opens that group's slot list.
                        if (this.menu != null) {
                            menu.update();
                            menu.handleInput(lastKeyCode);
                        }
                        if (menu != null && menu.isItemChosen()) {
                            // Keeps the chosen index in the bits above the low two, so the text in
                            // state 3 recovers it as academyPuzzle / 4; index 3 gives 12. The
                            // byte cast makes indexes of 32 and up negative.
                            academyPuzzle = (byte) (menu.getSelectedIndex() << 2);
                            targetScreen = 24;
                            originScreen = 23;
                            beginScreenChange();
                        }
                        // Flag 4096 (key 7) opens the debug menu from this menu.
                        if (consumeFlag(4096)) {
                            targetScreen = 99;
                            originScreen = screenState;
                            beginScreenChange();
                        }
                        // Back returns to the play-mode menu.
                        if (consumeFlag(512)) {
                            targetScreen = 16;
                            originScreen = 23;
                            beginScreenChange();
                        }
                        break;
                    }
                case 24:
                    updateSlotList();
                    break;
                case 25:
                    {
                        // Promotion text: confirm continues to the unlock screen (26).
                        textBox.update();
                        textBox.handleInput(lastKeyCode);
                        if (!consumeFlag(32) && !consumeFlag(256)) {
                            break;
                        }
                        targetScreen = 26;
                        originScreen = 25;
                        beginScreenChange();
                        break;
                    }
                case 26:
                    updateUnlockedScreen();
                    break;
                case 27:
                    updateThemeSelect();
                    break;
                case 28:
                    updateHintMenu();
                    break;
                case 99:
                    updateCheatMenu();
                    break;
                default:
                    break;
            }
            // Pulse value ramps between 0 and 100 every 12 frames
            if (pulseDirection == 0) {
                // frameTick % 12 of 6 gives 6 * 1000 / 12 / 10 = 50.
                pulseLevel = frameTick % 12 * 1000 / 12 / 10;
            } else {
                pulseLevel = 100 - frameTick % 12 * 1000 / 12 / 10;
            }
            // The direction flips at each multiple of 12, so the value falls from 100 to 9 over
            // one cycle and rises from 0 to 91 over the next, a triangle wave.
            if (frameTick % 12 == 0) {
                if (pulseDirection == 0) {
                    pulseDirection = 1;
                    pulseLevel = 100;
                } else {
                    pulseDirection = 0;
                    pulseLevel = 0;
                }
            }
            frameTick++;
            animFrame++;
            // Sound is updated only while not paused.
            if (!paused && soundPlayer != null) {
                soundPlayer.update();
            }
            // A menu choice is acted on in the frame it was made only; clearing here keeps it from
            // repeating.
            if (this.menu != null) {
                this.menu.itemChosen = false;
            }
            // Unused flags are dropped so key presses never carry over to the next frame.
            clearInputFlags();
            canvas.flushScreen();
            // A 1 ms sleep yields to other threads between frames.
            Thread.sleep(1L);
            return;
        } catch (Exception ex) {
            return;
        }
    }

    // ---- board state, undo history and drawing of the board and UI ----

	/**
	 * Finds the cage to highlight.
	 * @return cage index
	 */
	private byte findCageIndex() {
		// On the title screen each menu row has the cage of the same index, so the row number is
		// the cage to highlight.
		if (screenState == 4) {
			return mainMenuRow;
		}
		if (subState == 2 && highlightCages) {
			// The tutorial walks through the cages one per second: 2500 ms gives cage 2. Step 5
			// stops at cageTable.length * 1000 ms, so the index stays in range.
			return (byte)(tutorialTimer / 1000L);
		}
		// locate the cage that the cursor is in
		int i = 0;
		// Cage cells start at index 2; the first cage containing the cursor is returned.
		for (i = 0; i < cageTable.length; i++) {
			for (int j = 2; j < cageTable[i].length; j++) {
				if (cageTable[i][j][0] == cursorX
						&& cageTable[i][j][1] == cursorY) {
					return (byte)i;
				}
			}
		}
		// A cursor outside every cage falls back to cage 0.
		return 0;
	}

	// ==================== Game logic ====================

	/**
	 * Set game variables to their defaults.
	 */
	private void resetBoard() {
		/* clear the grids in memory */
		for (int i = 0; i < board.length; i++) {
			// The board is square, so board.length serves for both dimensions.
			for (int j = 0; j < board[i].length; j++) {
				board[i][j] = 0;
			}
		}
		/* clear the arrays */
		for (int i = 0; i < board.length * board.length; i++) {
			// redMarks and greenMarks need at least board.length squared entries.
			redMarks[i] = 0;
			// Clears both mark sets of every cell.
			greenMarks[i] = 0;
		}
		/* create a new undo history array */
		historyBuffers = new byte[maxHistoryIndex+1][];
		/* save the current state in the first array element */
		historyBuffers[0] = serializeBoard();
		// The fresh snapshot becomes the only history entry, so undo and redo have nothing to
		// reach.
		historyIndex = 0;
		elapsedMillis = 0;
		// Play time restarts from now.
		lastTick = System.currentTimeMillis();
		cursorX = 0;
		cursorY = 0;
		// Picker, hints and hint display return to their starting state, as at the start of a
		// puzzle.
		wheelIndex = 0;
		entryMode = 0;
		hintsLeft = 3;
		hintMode = 0;
		hintStartTime = 0;
		hintCells = null;
		hintCell = 0;
		hintActive = false;
	}

	/**
	 * Restore the previous state from the undo history.
	 */
	private void undo() {
		// Steps back one entry. At entry 0 the index goes to -1 and is put back to 0, leaving the
		// board as it is.
		historyIndex--;
		if (historyIndex >= 0) {
			byte src[] = historyBuffers[historyIndex];
			// The same byte-sized cell count as in serializeBoard, in the same flat layout.
			byte totalBoardSize = (byte) (gridSize * gridSize);
			for (int i = 0; i < totalBoardSize; i++) {
				// Digits, green marks and red marks are copied back from the three blocks of the
				// snapshot.
				board[i % gridSize][i / gridSize] = src[i];
				greenMarks[i] = src[totalBoardSize + i];
				redMarks[i] = src[(totalBoardSize << 1) + i];
			}
		} else historyIndex = 0;
	}

	/**
	 * Restore the next state from the undo history.
	 */
	private void redo() {
		// Redo needs a later entry that saveHistory has not cleared; a new edit after undo clears
		// every later entry.
		if (historyIndex < historyBuffers.length-1
				&& historyBuffers[historyIndex + 1] != null) {
			historyIndex++;
			byte src[] = historyBuffers[historyIndex];
			byte totalBoardSize = (byte) (gridSize * gridSize);
			for (int i = 0; i < totalBoardSize; i++) {
				board[i % gridSize][i / gridSize] = src[i];
				greenMarks[i] = src[totalBoardSize + i];
				redMarks[i] = src[(totalBoardSize << 1) + i];
			}
		}
	}

	/**
	 * Save the current state of the puzzle to the undo history.
	 */
	private void saveHistory() {
		// Before tutorial step 18 edits are not recorded, so the history starts at the snapshot
		// taken in step 17.
		if (subState == 2 && tutorialStep < 18) {
			return;
		}
		// historyBuffers has maxHistoryIndex + 1 slots, so a full history drops the oldest entry. With
		// maxHistoryIndex = 3, slot 0 is discarded, slots 1..3 move to 0..2 and the new snapshot goes to
		// slot 3.
		if (historyIndex == maxHistoryIndex) {
			/* history is full: shift all entries down by one and save to the end of the array */
			for (int slot = 0; slot < maxHistoryIndex; slot++) {
				// Each slot takes the next one's snapshot; slot 0's old snapshot is dropped.
				historyBuffers[slot] = null;
				historyBuffers[slot] = historyBuffers[slot + 1];
			}
			historyBuffers[historyIndex] = null;
			historyBuffers[historyIndex] = serializeBoard();
		} else {
			// Not full: the snapshot goes to the next slot.
			historyIndex ++;
			historyBuffers[historyIndex] = null;
			historyBuffers[historyIndex] = serializeBoard();
		}
		/* clear all existing entries after this one */
		if (historyIndex < historyBuffers.length) {
			// Entries after the new one are removed, since they belong to an undone branch.
			for (int slot = historyIndex + 1; slot < historyBuffers.length; slot++) {
				historyBuffers[slot] = null;
			}
		}
		// Requests collection of the dropped snapshots.
		System.gc();
	}

	// ==================== Drawing ====================

	/**
	 * Draw the outer border lines and the bold lines between cages.
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawBorder(Graphics g) {
		// Top and left outer bold lines, one segment per cell. The right and bottom outer edges
		// come from the cage edges below, since every cell on the last column or row closes its
		// cage there.
		for (int j = 0; j < gridSize; j++) {
			DrawUtil.drawImage(g, gridLineHorizontalBold, boardX+ (cellSize * j), boardY, Graphics.LEFT | Graphics.TOP);
			DrawUtil.drawImage(g, gridLineVerticalBold, boardX, boardY + (cellSize * j), Graphics.LEFT | Graphics.TOP);
		}
		/* plot the vertical and horizontal border segments of each cage */
		int i = 0, j = 0, k = 0;
		// Cells are listed in row-major order. A cell gets a right edge when the next listed cell
		// of its cage is not further right, meaning the cage continues on a later row.
		for (i = 0; i < cageTable.length; i++) {
			for (j = 0; j < cageTable[i].length; j++) {
				if (j >= 2) {
					// The last listed cell always closes its cage to the right and below.
					if ( j == cageTable[i].length - 1 ) {
						drawCellRightEdge(g, cageTable[i][j]);
						drawCellBottomEdge(g, cageTable[i][j]);
						
					} else {
						if (cageTable[i][j][0] >= cageTable[i][j+1][0] ) {
							// vertical segment
							drawCellRightEdge(g, cageTable[i][j]);
						}
						// horizontal segment, only if no later cell of the cage is in the same column
						boolean lastInColumn = true;
						// A bottom edge is drawn only when no later cell of the cage is in the
						// same column, so a cage that continues downward has no line inside it.
						for (k = j + 1; k < cageTable[i].length; k++) {
							if (cageTable[i][j][0] == cageTable[i][k][0]) {
								lastInColumn = false;
							}
						}
						if (lastInColumn) {
							drawCellBottomEdge(g, cageTable[i][j]);
						}
					}
				}
			}
		}
	}

	/**
	 * Plot a segment to the right of the cell.
	 *
	 */
	private void drawCellRightEdge(Graphics g, short[] cell) {
		// The segment sits on the cell's right border, one cell past its left edge.
		int xx = boardX + (cellSize * cell[0] + cellSize);
		int yy = boardY + (cellSize * cell[1]);
		DrawUtil.drawImage(g, gridLineVerticalBold, xx, yy, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Plot a segment below the cell.
	 *
	 */
	private void drawCellBottomEdge(Graphics g, short[] cell) {
		// The segment sits on the cell's bottom border.
		DrawUtil.setColor(g, 0);
		int xx = boardX + (cellSize * cell[0]);
		int yy = boardY + (cellSize * cell[1] + cellSize);
		DrawUtil.drawImage(g, gridLineHorizontalBold, xx, yy, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw the total labels for each cage
	 *
	 * @param g
	 */
	private void drawCageLabels(Graphics g) {
		// Writes each cage's total, and optionally its operator symbol, at the top-left of the
		// cage's first listed cell.
		short totalValue = 0;
		byte operator = 0;
		/* plot the total and operator in the top left corner of the cage */
		if (!blinkCageTotals || frameTick % 8 >= 4) {
			// This runs while blinkCageTotals is off, or on frames 4 to 7 of every 8 while it is on.
			DrawUtil.setColor(g, 0x8C);
			int i = 0;
			int gridOffset = (gridSize == 3 || gridSize == 4) ? 2 : 0;	// offset label by 2 extra pixels if it's a 3x3 or 4x4 grid
			// draw the totals for each cage
			for (i = 0; i < cageTable.length; i++) {
				// On the title screen the menu row cages have total 0 and show no number.
				if (!(screenState == 4 && cageTable[i][0][0] == 0)) {
					totalValue = cageTable[i][0][0];
					operator = (byte)cageTable[i][1][0];
					int xx = boardX + cellSize * cageTable[i][2][0];
					int yy = boardY + cellSize * cageTable[i][2][1];
					// The operator suffix appears only while showOperators (show operators) is set, and only for
					// cages of two or more cells.
					String operatorSuffix = (showOperators ? (cageTable[i].length > 3 ? labels[155 + operator] : "") : "");
					// The label is inset past the bold lines by one pixel plus the small-grid
					// offset.
					font.drawString(g, "" + totalValue + operatorSuffix, xx + gridLineVerticalBold.getWidth() + 1 + gridOffset,yy + gridLineHorizontalBold.getHeight() + 1 + gridOffset, cellSize, 4, 2);
				}
			}
		}
	}


	/**
	 * paint the board area
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawBoard(Graphics g) {

		// The title screen draws tiles; play draws the centred backdrop image.
		if (screenState == 4) drawBackdrop(g, screenState == 4 ? -23 : 0);
		else if (background != null) DrawUtil.drawImage(g, background, 64, 80, Graphics.HCENTER | Graphics.VCENTER);

		// Paper behind the grid, only on the title screen.
		if (gridBackground != null && screenState == 4) DrawUtil.drawImage(g, gridBackground, boardX+ (boardSize / 2), boardY + (boardSize / 2), Graphics.HCENTER | Graphics.VCENTER);


		int xx = boardX;
		int yy = boardY;

		/* highlight one row or column after another as time passes */
		if (subState == 2 && highlightLines) {
			// The band is three cells wide and steps through rows, then columns, one per second.
			// From 6000 ms on none is drawn. Its color fades with pulseLevel from (244, 239, 207) at
			// 0 to (244, 230, 170) at 100.
			DrawUtil.setRgbColor(g, 244, 239 - ((9 * pulseLevel) / 100), 207 - ((37 * pulseLevel) / 100));
			// Three cell wide bands fit the tutorial's 3x3 board: rows first (0 to 3000 ms), then
			// columns (3000 to 6000 ms).
			if (tutorialTimer >= 0 && tutorialTimer < 1000) DrawUtil.fillRect(g, xx+1, yy+1, cellSize*3, cellSize);		/* top */
			if (tutorialTimer >= 1000 && tutorialTimer < 2000) DrawUtil.fillRect(g, xx+1, yy+cellSize+1, cellSize*3, cellSize);		/* middle */
			if (tutorialTimer >= 2000 && tutorialTimer < 3000) DrawUtil.fillRect(g, xx+1, yy+(cellSize<<1)+1, cellSize*3, cellSize);	/* bottom */
			if (tutorialTimer >= 3000 && tutorialTimer < 4000) DrawUtil.fillRect(g, xx+1, yy+1, cellSize, cellSize*3);  /* left */
			if (tutorialTimer >= 4000 && tutorialTimer < 5000) DrawUtil.fillRect(g, xx+cellSize+1, yy+1, cellSize, cellSize*3); /* middle */
			if (tutorialTimer >= 5000 && tutorialTimer < 6000) DrawUtil.fillRect(g, xx+(cellSize<<1)+1, yy+1, cellSize, cellSize*3); /* right */
		}

		/* flash a section of the board */
		else if (tutorialWarning != 0 && (tutorialTimer > 4000)) {
			// Warnings flash the cell the tutorial wanted after the text has shown for 4000 ms:
			// (0,2) for step 10, the two top-left cells for step 12.
			if (frameTick % 8 < 4) {
				DrawUtil.setColor(g, 16362154);	/* orange */
				if ( tutorialWarning == 10 ) {
					DrawUtil.fillRect(g, xx, yy+(cellSize<<1), cellSize, cellSize);
				} else if (tutorialWarning == 12) {
					DrawUtil.fillRect(g, xx, yy, (cellSize<<1), cellSize);
				}
			}
		} else {
			/* highlight the cells of the selected cage */
			byte cage = findCageIndex();
			// No cage highlight while the picker is open or the totals are blinking.
			DrawUtil.setColor(g, 16052175);
			if (!blinkCageTotals) {
				for (int j = 2; j < cageTable[cage].length; j++) {
					if (!wheelOpen) {
						// On the title screen the highlighted row cage pulses, using the same
						// colour ramp as the tutorial bands.
						if (screenState == 4) DrawUtil.setRgbColor(g, 244, 239 - ((9 * pulseLevel) / 100), 207 - ((37 * pulseLevel) / 100));
						DrawUtil.fillRect(g, xx + (cellSize * cageTable[cage][j][0]) + 1, yy + cellSize * cageTable[cage][j][1] + 1, cellSize, cellSize);
					} else {break;}
				}
			}

		}
		DrawUtil.setColor(g, 0);

			// Once confirmed, the cursor fades from white at pulseLevel 0 to (247, 207, 100) at 100,
			// the unconfirmed color.
			if (( screenState != 4 ) && (!highlightLines && (!highlightCages) && (!blinkCageTotals) && (tutorialWarning == 0))) {
				/* set cursor color and draw the cursor. */
				DrawUtil.setRgbColor(g,  (!wheelOpen ? 247 : (255 - 8 * pulseLevel / 100)), (!wheelOpen ? 207 : (255 - 48 * pulseLevel / 100)), (!wheelOpen ? 100 : (255 - 155 * pulseLevel / 100)));
				// The cursor is drawn only when no tutorial animation or warning is running.
				DrawUtil.fillRect(g, xx + cellSize * cursorX + 1, yy + cellSize * cursorY + 1, cellSize, cellSize);
			}
		/* render the cells */
		DrawUtil.setRgbColor(g, 0, 0, 0);

		// On 6x6 grids digits are drawn one digit-font line lower.
		byte digitOffsetY = 0;
		/* vertical text offset in grid width 6 */
		if (gridSize == 6) digitOffsetY = FontLibrary.lineHeights[2];
		// m is the column and n the row. Each cell draws its thin top and left lines at its own
		// corner, then its digit.
		for (int m = 0; m < board.length; m++) {
			for (int n = 0; n < board.length; n++) {
				DrawUtil.drawImage(g, gridLineHorizontalNormal, xx , yy + 1, Graphics.LEFT | Graphics.TOP);
				DrawUtil.drawImage(g, gridLineVertical, xx + 1, yy , Graphics.LEFT | Graphics.TOP);

				if (screenState != 4) {
					DrawUtil.setColor(g, 0x000000);
					// Empty cells draw no digit.
					if (board[m][n] > 0) {
						/* flash particular cells red */
						if (blinking) {
							// Tutorial red flash: the wrong cell of step 10 at (0,2), or the two
							// cells of step 12, on 4 of every 12 frames.
							if (board[0][0] == 1) {
								if (m == 0 && n == 2 && frameTick % 12 < 4) {
									DrawUtil.setColor(g, 16711680);
								}
							} else if (tutorialStep == 10) {
								if (m == 0 && n == 2 && frameTick % 12 < 4) {
									DrawUtil.setColor(g, 16711680);
								}
							} else if ((m == 0 && n == 0 || m == 1 && n == 0) && frameTick % 12 < 4) {
								DrawUtil.setColor(g, 16711680);
							}
						}

						/* color the chosen cell red */
						if (hintActive) {
							// hintCells must be set whenever hintActive is true and hintMode is
							// nonzero. resetBoard clears both together.
							if (hintMode == 0) {
								// hintCell and hintCells use the same row * gridSize +
								// column index as the history snapshots.
								if ((n * gridSize + m) == hintCell) DrawUtil.setColor(g, 16711680);
							} else {
								
								// flash the candidate cells
								if (hintCells[n * gridSize + m] == 1 && frameTick % 12 < 4) DrawUtil.setColor(g, 16711680);
							}
						}
						// The digit is centred in the cell box, below the digit offset.
						String str = "" + board[m][n];
						font.drawTextInBox(g, str, xx, yy + digitOffsetY, cellSize, gridLineVerticalBold.getHeight() - digitOffsetY, 1, 0);
					}
				}
				yy = yy + cellSize;
			}
			xx = xx + cellSize;
			yy = boardY;
		}

		/* pencil marks */
		if (screenState != 4) {
			for (int j = 0; j < greenMarks.length; j++) {
				/* only in empty cells */
				if (board[j % gridSize][j / gridSize] == 0) {
					// Each digit has its own spot from markOffsets: the top row of spots holds
					// digits 1 to 3, the lower row 4 to 6.
					for (int k = 0; k < gridSize; k++) {
						int markX = boardX + (j % gridSize * cellSize) + markOffsets[k][0];
						int markY = boardY + (j / gridSize * cellSize) + markOffsets[k][1];
						String str = "" + (k + 1);
						/* pencil marks in green */
						if ((greenMarks[j] & (1 << k)) != 0) {
							// Green wins when a digit has both marks.
							DrawUtil.setColor(g, 0x1A7C19);
							font.drawString(g, str, markX, markY, cellSize, 4, 2);
						} else if ((redMarks[j] & (1 << k)) != 0) {
							/* marked digits in red */
							DrawUtil.setColor(g, 0xff0000);
							font.drawString(g, str, markX, markY, cellSize, 4, 2);
						}
					}
				}
			}
		}

		DrawUtil.setRgbColor(g, 0, 0, 0);
		/* plot border segments. */
		drawBorder(g);
		// Outer bold lines and cage edges go on top of the digits and highlights.
		int xx1 = boardX;
		int yy1 = boardY;
		if (theme == 0 && screenState != 4) {
			// plot the arrows around the board
			int i = 0;
			int j = 0;
			// Edge arrows are drawn only on theme 0 in play, with group 0 above, 1 below, 2 left
			// and 3 right of the board.
			for (i = 0; i < edgeArrows.length; i++) {
				for (j = 0; j < edgeArrows[i].length; j++) {
					// Each side has two arrow images, so side s uses arrowImage[2 * s + variant].
					// Position p sits one cell further along the side, at cell p + 1.
					if (edgeArrows[i][j][0] != -1) {
						// -1 = no arrow
						if (i == 0) {
							/* top */
							DrawUtil.drawImage(g, arrowImage[0 + edgeArrows[i][j][1]], xx1 + cellSize + (edgeArrows[i][j][0] * cellSize), yy1, Graphics.LEFT | Graphics.BOTTOM);
						} else if (i == 1) {
							/* bottom */
							DrawUtil.drawImage(g, arrowImage[2 + edgeArrows[i][j][1]], xx1 + cellSize + (edgeArrows[i][j][0] * cellSize), yy1 + (gridSize * cellSize) + gridLineHorizontalBold.getHeight(), Graphics.LEFT | Graphics.TOP);
						} else if (i == 2) {
							/* left */
							DrawUtil.drawImage(g, arrowImage[4 + edgeArrows[i][j][1]], xx1 + 1, yy1 + cellSize + (edgeArrows[i][j][0] * cellSize) + gridLineHorizontalBold.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
						} else if (i == 3) {
							/* right */
							DrawUtil.drawImage(g, arrowImage[6 + edgeArrows[i][j][1]], xx1 + (gridSize * cellSize) + gridLineVerticalBold.getWidth(), yy1 + cellSize + (edgeArrows[i][j][0] * cellSize) + gridLineHorizontalBold.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
						}
					}
				}
			}
		}

		if (theme == 1 && grid_imperfection != null) {
			// Theme 1 overlay, 2 pixels right and down from the board centre.
			DrawUtil.drawImage(g, grid_imperfection, xx1 + (boardSize / 2) + 2, yy1 + (boardSize / 2)+2, Graphics.HCENTER | Graphics.VCENTER);
		}

		/* display the cage total labels */
		drawCageLabels(g);

		// With operators hidden, the list of symbols used appears above the board's right end, one
		// line higher on theme 1.
		if (!showOperators) {
			/* message above the board */
			font.drawString(g, operatorText, boardX + boardSize,
					boardY - FontLibrary.lineHeights[2] * (theme == 1 ? 2 : 1), 128, 8, 2);
		}

		// Debug display: puzzle number and pack folder scroll across the top, and the solution
		// digits blink on every cell.
		if (showAnswers) {
			DrawUtil.setColor(g, 0xff00ff);
			font.drawScrollingText(g, "puzzle ID: " + puzzleIndex + "   " + "difficulty: " + packFolders[loadedPack], 2, 2, 128, 1, 1, frameTick, 32, 10);

			DrawUtil.setColor(g, 0x00ff00);
			if ((frameTick % 40) < 20) {
				// solution index i is drawn at column i % gridSize and row i / gridSize.
				for (int i = 0; i < solution.length; i++) {
					int xValue = boardX + cellSize * (i % gridSize);
					int yValue = boardY + cellSize * (i / gridSize);
					font.drawTextInBox(g, "" + solution[i], xValue, yValue, cellSize, gridLineVerticalBold.getHeight(), 1, 0);
				}
			}
		}
	}

	/**
	 * paint the title bar
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawTitle(Graphics g, String title) {
		/* scroll the title if it is too wide */
		boolean scrolling = font.textWidth(title, 0) > titleRight - titleX;
		// The width check uses titleX as the margin, while scrolled text is fitted into
		// titleRight - titleScrollX.
		DrawUtil.setColor(g, 0);
		// Drawn before the text so the text covers it.
		DrawUtil.drawImage(g, backgroundImage02, 48, 0, Graphics.TOP | Graphics.RIGHT);
		int yoffset = 0;
		int textBoxHeight = 0;
		if (scrolling) {
			// Scrolling titles sit half a title line lower than fitted ones.
			yoffset = FontLibrary.lineHeights[0] - (FontLibrary.lineHeights[0]/2);
			// shadow
			font.drawScrollingText(g, title, titleScrollX +2, yoffset +2, titleRight - titleScrollX, 4, 0, frameTick<<1, (titleRight-titleScrollX)/2, 26);
		} else {
			// Fitted titles get a two-line box.
			textBoxHeight = FontLibrary.lineHeights[0] << 1;
			font.drawTextInBox(g, title, titleX +2, 2, titleRight - titleX, textBoxHeight, 1, 0);
		}
		// White text over a dark shadow offset by 2 pixels.
		DrawUtil.setColor(g, 0xFFFFFF);
		if (scrolling) {
			font.drawScrollingText(g, title, titleScrollX, yoffset, titleRight - titleScrollX, 4, 0, frameTick<<1, (titleRight-titleScrollX)/2, 26);
		} else {
			font.drawTextInBox(g, title, titleX, 0, titleRight - titleX, textBoxHeight, 1, 0);
		}
		// The scrolling text narrows the clip, so it is reset to the full screen.
		if (scrolling) DrawUtil.setClip(g, 0,0,128,160);
		// Drawn after the text so the left part of the bar covers the text edge.
		DrawUtil.drawImage(g, backgroundImage01, 48, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draw the background tiles.
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawBackdrop(Graphics g, int shiftY) {
		// Covers the screen with tiles: a header row (top and middle tiles) and tileRows rows of
		// bottom tiles.
		int i;
		int j;

		for (i = 0; i < tileColumns; i++) {
			// shiftY shifts every tile vertically; screen 20 passes 0 and all other callers -23.
			DrawUtil.drawImage(g, tile_top, i * tile_top.getWidth(), shiftY, Graphics.LEFT | Graphics.TOP);
			DrawUtil.drawImage(g, tile_middle, i * tile_top.getWidth(), tile_top.getHeight() + shiftY, Graphics.LEFT | Graphics.TOP);
		}
		for (j = 0; j < tileRows; j++) {
			for (i = 0; i < tileColumns; i++) {
				/* draw the background tiles */
				if (screenState == 5) {
					// In play the bottom tiles start at the top of the screen, under the header
					// row.
					DrawUtil.drawImage(g, tile_bottom, i * tile_bottom.getWidth(), j * tile_bottom.getHeight() + shiftY, Graphics.LEFT | Graphics.TOP);
				}
				else {	// below the title bar on other screens
					// On other screens the bottom tiles start below the header.
					DrawUtil.drawImage(g, tile_bottom, i * tile_bottom.getWidth(), tile_top.getHeight() + tile_middle.getHeight() + j * tile_bottom.getHeight() + shiftY, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	// ==================== Screen rendering ====================

	private void paintScreen(Graphics g) {
		/* clear the screen to white */
		DrawUtil.setColor(g, 0xffffff);
		// White fill first, so any area the board and picker leave is blank.
		DrawUtil.fillRect(g, 0, 0, 128, 160);
		/* draw the game board in the background */
		drawBoard(g);
		// Normally the picker sits just above the soft key bar.
		int wheelY = 0;
		/* digit wheel */
		if (!compactWheel || wheelOpen) {
			wheelY = 160 - softkeyImage[0].getHeight();
			if (compactWheel) {
				/* place the wheel on the half of the board away from the cursor row */
				switch (gridSize) {
				// Compact picker: cursor in the top half places it low on the board, in the bottom
				// half high. For gridSize 6 and cursor row 2 with boardY 13 and boardSize 114,
				// wheelY is 13 + 103 = 116.
				case 3:
					switch (cursorY) {
					case 0:
						wheelY = boardY + boardSize * 83 / 100;
						break;
					case 1:
						wheelY = boardY + boardSize * 18 / 100;
						break;
					case 2:
						wheelY = boardY + boardSize / 2;
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (cursorY) {
					case 0:
					case 1:
						wheelY = boardY + boardSize * 86 / 100;
						break;
					case 2:
					case 3:
						wheelY = boardY + boardSize * 13 / 100;
						break;
					default:
						break;
					}
					break;
				case 5:
					switch (cursorY) {
					case 0:
					case 1:
					case 2:
						wheelY = boardY + boardSize * 90 / 100;
						break;
					case 3:
					case 4:
						wheelY = boardY + boardSize * 11 / 100;
						break;
					default:
						break;
					}
					break;
				case 6:
					switch (cursorY) {
					case 0:
					case 1:
					case 2:
						wheelY = boardY + boardSize * 91 / 100;
						break;
					case 3:
					case 4:
					case 5:
						wheelY = boardY + boardSize * 10 / 100;
						break;
					default:
						break;
					}
					break;
				}
			}
			// The bottom-anchored wheel puts the selector half an icon above it. The selector shows
			// on 3 of every 6 frames while flashTimer is positive and stays steady once flashTimer
			// reaches 0.
			int iconStep = wheelIcons[0].getWidth() - 1;
			// The wheel is gridSize + 2 icons overlapping by one pixel: a leading cap chosen by
			// entryMode, three images per digit picked by wheelMarkStates, and a trailing cap.
			for (int i = 0; i < gridSize + 2; i++) {
				// Icon i starts at 64 - wheelWidth / 2 + i * iconStep. For width 100 and step 15,
				// icon 2 is at x 44. Anchor 32|4 is BOTTOM|LEFT and 2|4 VCENTER|LEFT.
				if (i == 0) DrawUtil.drawImage(g, wheelIcons[0+entryMode], 64 - wheelWidth / 2 + (i * iconStep), wheelY, (compactWheel ? 2 : 32) | 4);
				else if (i == gridSize + 2 - 1) DrawUtil.drawImage(g, wheelIcons[wheelIcons.length-1], 64 - wheelWidth / 2 + (i * iconStep), wheelY, (compactWheel ? 2 : 32) | 4);
				else DrawUtil.drawImage(g, wheelIcons[i * 3 + wheelMarkStates[i - 1]], 64 - wheelWidth / 2 + (i * iconStep), wheelY, (compactWheel ? 2 : 32) | 4);
			}
			/* draw the selector */
			if (selectorImage != null && wheelOpen) {

				/* selector blinks while flashTimer is positive */
				if (flashTimer > 0 && frameTick % 6 < 3) DrawUtil.drawImage(g, selectorImage, 64 - wheelWidth / 2 + wheelIndex * iconStep + (wheelIcons[wheelIndex].getWidth()/2), wheelY - (compactWheel ? 0 : wheelIcons[0].getHeight()/2), Graphics.HCENTER | Graphics.VCENTER);
				else if (flashTimer <= 0) DrawUtil.drawImage(g, selectorImage, 64 - wheelWidth / 2 + wheelIndex * iconStep + (wheelIcons[wheelIndex].getWidth()/2), wheelY - (compactWheel ? 0 : wheelIcons[0].getHeight()/2), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		/* banner and text box for the steps of sub-state 2 */
		if (subState == 2) {
			// Tutorial steps that wait on a text show the banner and text box; timed and
			// board-input steps hide them.
			switch (tutorialStep) {
			case 0:
			case 1:
			case 2:
			case 4:
			case 6:
			case 7:
			case 9:
			case 11:
			case 13:
			case 15:
			case 16:
			case 17:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23:
				DrawUtil.drawImage(g, bannerPhoto, 64, 4, Graphics.HCENTER | Graphics.TOP);
				textBox.paint(g);
				break;
			default:
				break;
			}

			// A warning shows its text for the first 4000 ms, then drawBoard flashes the target
			// cells.
			if (tutorialWarning != 0 && tutorialTimer < 4000) textBox.paint(g);

		}

		// The full-but-wrong message covers the board for its 3000 ms.
		if (wrongBoardShown) textBox.paint(g);
	}

    // ---- slot list and menu builders ----

    private void paintSlotList(Graphics graphics) {
        // Draws the academy slot list: three puzzle rows and an exam row, each with its icon,
        // name, best time and a separator, plus the selector and any open description.
        drawBackdrop(graphics, -23);
        drawTitle(graphics, headerText);
        Image image = null;
        int rowImageHeight = 0;
        // Four visible rows show the whole list, so no scrolling is needed.
        if (visibleSlots >= 4) {
            scrollTop = 0;
        }
        DrawUtil.setColor(graphics, 0);
        for (int slot = 0; slot < 4; slot++) {
            // Only rows inside the visible window are drawn, offset by scrollTop.
            if (slot >= scrollTop && slot < scrollTop + visibleSlots) {
                String timeText = "";
                // bit of the solved flags for this slot
                byte solved = (byte) ((solvedBits[(puzzlesPerLevel + slot) / 8] & 1 << (puzzlesPerLevel + slot) % 8) >> (puzzlesPerLevel + slot) % 8);
                // A slot is in progress when any save row has its key.
                boolean started = false;
                for (int k = 0; k < savedGameInfo.length; k++) {
                    // Saved progress is keyed by page and slot, four slots to a page. Page 2, slot
                    // 1 matches key 9. The key uses levelIndex, not puzzlesPerLevel.
                    if (savedGameInfo[k][0] == slot + (levelIndex << 2)) {
                        started = true;
                        break;
                    }
                }
                // Solved beats in progress for the icon.
                if (solved == 1) {
                    image = icon_puzzle_completed;
                } else if (started) {
                    image = icon_puzzle_inprogress;
                } else {
                    image = icon_puzzle_todo;
                }
                // Row pitch is 88 percent of the icon plus one separator line.
                rowImageHeight = image.getHeight() - image.getHeight() * 12 / 100;
                // Rows past lastSlot are not reachable yet and use a second text colour.
                if (slot > lastSlot) {
                    DrawUtil.setColor(graphics, 9868950);
                } else {
                    DrawUtil.setColor(graphics, 0);
                }
                if (solved == 1) {
                    // Solve times take three bytes per puzzle, hours then minutes then seconds.
                    // For puzzlesPerLevel 8 and slot 2 they sit at indices 30, 31 and 32.
                    byte hours = bestTimes[(puzzlesPerLevel + slot) * 3];
                    byte minutes = bestTimes[1 + (puzzlesPerLevel + slot) * 3];
                    byte seconds = bestTimes[2 + (puzzlesPerLevel + slot) * 3];
                    timeText = new StringBuffer().append(" - ").append(hours).append(":").append(minutes < 10 ? "0" : "").append(minutes)
                            .append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                }
                String label;
                // Puzzle rows are named label 100 plus " 01" to " 03"; the exam row uses label
                // 112.
                if (slot < 3) {
                    label = new StringBuffer().append(labels[100]).append(" 0").append(slot + 1).append(timeText).toString();
                    DrawUtil.drawImage(graphics, image, listX, listY + (slot - scrollTop) * (rowImageHeight + gridLineHorizontalNormal.getHeight()) + listOffsetY, 20);
                } else {
                    // the last slot uses its own set of images
                    if (solved == 1) {
                        image = icon_exam_completed;
                    } else if (started) {
                        image = icon_exam_inprogress;
                    } else {
                        image = icon_exam_todo;
                    }
                    label = new StringBuffer().append(labels[112]).append(timeText).toString();
                    DrawUtil.drawImage(graphics, image, listX, listY + (slot - scrollTop) * (rowImageHeight + gridLineHorizontalNormal.getHeight()) + listOffsetY, 20);
                }
                // The selected row's label scrolls with animFrame; other rows are cut to fit.
                if (slot == selectedSlot) {
                    int textX = listX + image.getWidth() * 115 / 100;
                    int rowCenterY = listY + (slot - scrollTop) * (rowImageHeight + gridLineHorizontalNormal.getHeight()) + rowImageHeight / 2;
                    font.drawScrollingText(graphics, label, textX, rowCenterY - FontLibrary.lineHeights[1] / 2 + listOffsetY, 128 - (listX + image.getWidth() * 115 / 100), 4, 1,
                            animFrame, (128 - (listX + image.getWidth())) / 4, 0);
                } else {
                    int maxWidth = 128 - (listX + image.getWidth() * 115 / 100);
                    // shorten labels that do not fit and end them with "..."
                    if (font.textWidth(label, 1) > maxWidth) {
                        String shortened = label;
                        for (int k = 0; k < label.length(); k++) {
                            // Cuts at the first prefix that reaches the width, keeping k - 2
                            // characters and "...": if 10 characters reach it, 8 are kept.
                            if (font.textWidth(label.substring(0, k + 1), 1) >= maxWidth) {
                                shortened = new StringBuffer().append(label.substring(0, k - 2)).append("...").toString();
                                break;
                            }
                            shortened = label.substring(0, k + 1);
                        }
                        label = shortened;
                    }
                    font.drawTextInBox(graphics, label, listX + image.getWidth() * 115 / 100,
                            listY + (slot - scrollTop) * (rowImageHeight + gridLineHorizontalNormal.getHeight()) + listOffsetY, 128 - (listX + image.getWidth() * 115 / 100),
                            rowImageHeight, 4, 1);
                }
                if (slot < 3) {
                    // Separators go below the three puzzle rows but not below the exam row.
                    DrawUtil.drawImage(graphics, gridLineHorizontalNormal, listX, listY + ((slot - scrollTop) * (rowImageHeight + gridLineHorizontalNormal.getHeight()) + rowImageHeight) + listOffsetY, 20);
                }
            }
        }
        // The selector is centred over the selected row's icon.
        DrawUtil.drawImage(graphics, puzzleSelector, listX + image.getWidth() / 2,
                listY + ((selectedSlot - scrollTop) * (rowImageHeight + gridLineHorizontalNormal.getHeight()) + image.getHeight() / 2) + listOffsetY, 3);
        // A description opened with the first confirm draws over the list with its banner.
        if (subState == 1) {
            DrawUtil.drawImage(graphics, bannerPhoto, 64, bannerY, 17);
            textBox.paint(graphics);
        }
    }

    /**
     * Stores the title that drawTitle will draw, padding long titles with spaces so the scrolling
     * loop leaves a gap between repeats.
     */
    private void setTitle(String headerText) {
        // long titles are padded with spaces so that the scrolling text leaves a gap
        if (font.textWidth(headerText, 0) > titleRight - titleX) {
            // Spaces are added only while the title is narrower than titleRight -
            // titleScrollX. A title already wider than that is stored unchanged.
            for (; font.textWidth(headerText, 0) < titleRight - titleScrollX; headerText = new StringBuffer().append(headerText).append(" ").toString()) {}
            // Titles wider than the fitted area are stored padded.
            this.headerText = headerText;
            return;
        }
        this.headerText = headerText;
    }

    /**
     * Builds the compact title menu with only the entries that apply, and records each entry's
     * position in the main item fields.
     */
    private void buildMainMenu() {
        cachedTexts = null;
        // Play, Options, Help and About are always present. Continue and More games each add one.
        int itemCount = 4;
        // More games is present only with a link to open.
        if (infoUrl != null) {
            itemCount++;
        }
        if (hasSavedGame) {
            itemCount++;
        }
        cachedTexts = new String[itemCount];
        // Indices follow the build order. With a saved game and an info URL the menu is Play 0,
        // Continue 1, Options 2, Help 3, More games 4, About 5. Without a saved game mainContinueItem
        // is left as it was.
        cachedTexts[0] = labels[53];
        // Play is always first.
        mainPlayItem = 0;
        int index = 1;
        if (hasSavedGame) {
            cachedTexts[1] = labels[54];
            mainContinueItem = 1;
            index = 2;
        }
        cachedTexts[index] = labels[49];
        mainOptionsItem = (byte) index;
        byte helpIndex = (byte) (index + 1);
        cachedTexts[helpIndex] = labels[50];
        mainHelpItem = helpIndex;
        byte last = (byte) (helpIndex + 1);
        if (infoUrl != null) {
            cachedTexts[last] = labels[57];
            mainMoreGamesItem = last;
            last++;
        }
        cachedTexts[last] = labels[56];
        mainAboutItem = last;
        // Five rows are tried, then three, which is kept even if the list still overflows.
        int rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, rows, 0, 0, false);
            if (rows == 3 || ((MenuScreen) menu).getContentHeight() <= available) {
                return;
            }
            rows = 3;
        }
    }

    /**
     * Builds the language menu from the "boot" texts, with the highlight on the current language.
     */
    private void buildLanguageMenu() {
        // A language of -1 (no language chosen yet) uses the title of language 0.
        setTitle(bootTexts[language == -1 ? 0 : language][1]);
        cachedTexts = null;
        // One name per language, in bootTexts order.
        cachedTexts = canvas.loadStrings("boot", 5);
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, rows, 0, 0, false);
            // Rows are tried as 5, 3, then 1; 1 is kept even if the list overflows.
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        // With language -1, the state 1 preview sets the language as soon as the highlight moves.
        menu.selectedIndex = language;
        highlightedIndex = language;
        // Keeps the language in force when the menu opens, apart from the cursor that follows the
        // selection.
        previousLanguage = language;
    }

    /**
     * Builds the level menu from the five pack names, labels 114 to 118.
     */
    private void buildLevelMenu() {
        setTitle(labels[24]);
        cachedTexts = null;
        // Row n is pack n, since state 17 uses the chosen index as levelIndex.
        cachedTexts = new String[]{labels[114], labels[115], labels[116], labels[117], labels[118]};
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        // The fifth level stays disabled until rank reaches 4.
        if (rank < 4) {
            ((MenuScreen) menu).disableItem(4);
        }
    }

    /**
     * Builds the play-mode menu: free play (43), tutorial (55) and academy (44), in the order
     * state 16 expects.
     */
    private void buildPlayMenu() {
        String[] items = {labels[43], labels[55], labels[44]};
        setTitle(labels[27]);
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(items, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        // The menu always opens on free play.
        menu.selectedIndex = 0;
    }

    /**
     * Builds the pause menu and records each entry's position in the pause item fields, then
     * disables entries that cannot act.
     */
    private void buildPauseMenu() {
        setTitle(labels[20]);
        cachedTexts = null;
        // Nine items always. The hint item is added only in free play (subState 0) on level 0, and
        // it shifts every later index up by one. With the hint, Restart is 4 and Quit is 9. Without
        // it, Restart is 3 and Quit is 8.
        int itemCount = 9;
        if (subState == 0 && levelIndex == 0) {
            itemCount++;
        }
        cachedTexts = new String[itemCount];
        // Resume, undo and redo always take positions 0 to 2.
        cachedTexts[0] = labels[48];
        pauseResumeItem = 0;
        cachedTexts[1] = labels[58];
        pauseUndoItem = 1;
        cachedTexts[2] = labels[59];
        pauseRedoItem = 2;
        int index = 3;
        if (subState == 0 && levelIndex == 0) {
            // The hint entry shows the hints left in brackets, e.g. label 61 followed by " (3)".
            cachedTexts[3] = new StringBuffer().append(labels[61]).append(" (").append(hintsLeft).append(")").toString();
            pauseHintItem = 3;
            index = 4;
        }
        cachedTexts[index] = labels[47];
        pauseRestartItem = (byte) index;
        byte saveIndex = (byte) (index + 1);
        cachedTexts[saveIndex] = labels[60];
        pauseSaveItem = saveIndex;
        byte soundIndex = (byte) (saveIndex + 1);
        cachedTexts[soundIndex] = new StringBuffer().append(labels[35]).append(" ").append(soundSetting > 0 ? labels[33] : labels[34]).toString();
        pauseSoundItem = soundIndex;
        byte themeIndex = (byte) (soundIndex + 1);
        // theme indexes the three texts 37 to 39 that buildThemeMenu lists, so it must stay
        // within 0 to 2.
        cachedTexts[themeIndex] = new StringBuffer().append(labels[36]).append(" ").append(labels[37 + theme]).toString();
        // The entry names the current theme, as in options.
        pauseThemeItem = themeIndex;
        byte languageIndex = (byte) (themeIndex + 1);
        cachedTexts[languageIndex] = labels[45];
        pauseLanguageItem = languageIndex;
        byte quitIndex = (byte) (languageIndex + 1);
        cachedTexts[quitIndex] = labels[51];
        pauseQuitItem = quitIndex;
        int rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, rows, 0, 1, true);
            // Five rows, then three, the same fit as the main menu.
            if (rows == 3 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows = 3;
        }
        // Undo is disabled at the first history entry.
        if (historyIndex == 0) {
            ((MenuScreen) menu).disableItem(pauseUndoItem);
        }
        // Redo is disabled at the last history entry, or when the following entry in
        // historyBuffers is null.
        if (historyIndex < historyBuffers.length - 1 && historyBuffers[historyIndex + 1] == null || historyIndex == historyBuffers.length - 1) {
            ((MenuScreen) menu).disableItem(pauseRedoItem);
        }
        // With subState 2, Save and Restart are disabled.
        if (subState == 2) {
            ((MenuScreen) menu).disableItem(pauseSaveItem);
            ((MenuScreen) menu).disableItem(pauseRestartItem);
        }
        // The hint entry is disabled when no hints are left.
        if (subState == 0 && levelIndex == 0 && hintsLeft == 0) {
            ((MenuScreen) menu).disableItem(pauseHintItem);
        }
    }

    /**
     * Builds the academy group menu with the rank medal above it. Groups above rank are disabled,
     * and the highlight goes to the newest group unlocked.
     */
    private void buildPageMenu() {
        // Medal row just under the header.
        bannerY = tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23;
        // Title from labels 119 and 109 with the rank name.
        setTitle(new StringBuffer().append(labels[119]).append(" ").append(labels[109]).append(" ").append(labels[113 + rank]).toString());
        cachedTexts = new String[]{labels[114], labels[115], labels[116], labels[117]};
        byte rows = 5;
        // The list area also excludes the medal height.
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23) - medal_empty.getHeight();
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        // the list still does not fit: move the popup and the list up
        if (rows == 1 && ((MenuScreen) menu).getContentHeight() > available) {
            // Medal and list are packed against the soft key bar.
            bannerY = 160 - softkeyImage[0].getHeight() - ((MenuScreen) menu).getContentHeight() - medal_empty.getHeight();
            int newCenterY = 160 - softkeyImage[0].getHeight() - ((MenuScreen) menu).getContentHeight() / 2;
            ((MenuScreen) menu).setCenterY(newCenterY);
        }
        // Only levels up to rank can be chosen. rank 2 disables items 3 and
        // beyond.
        for (int k = 0; k < cachedTexts.length; k++) {
            if (rank < k) {
                ((MenuScreen) menu).disableItem(k);
            }
        }
        // Rank 0: only group 0 is open and highlighted.
        if (rank == 0) {
            menu.selectedIndex = 0;
            return;
        }
        // Ranks 1 to 3 highlight the newest open group, whose index equals rank.
        if (rank < 4) {
            menu.selectedIndex = rank;
            return;
        }
        // At level 4 or above, levelIndex is set to the page before rank, which is page 3
        // at level 4. That page is preselected only while its slot 3 is unsolved.
        levelIndex = (byte) (rank - 1);
        // Reads the solved bits of group rank - 1 to check its exam slot.
        loadRecord((byte) 3);
        // The exam is slot 3 of the academy entries, at puzzlesPerLevel + 3.
        if ((solvedBits[(puzzlesPerLevel + 3) / 8] & 1 << (puzzlesPerLevel + 3) % 8) >> (puzzlesPerLevel + 3) % 8 == 0) {
            menu.selectedIndex = (byte) (rank - 1);
        }
    }

    /**
     * Sets up the academy slot list for group academyPuzzle / 4: title, selection on the first
     * unsolved slot, reach, and how many rows fit.
     */
    private void initSlotList() {
        animFrame = 0;
        // The title joins the group name and label 65, in the order the language needs.
        if (language != 1 && language != 2) {
            // Title text is picked by academyPuzzle / 4. academyPuzzle 9 gives labels[116].
            // Languages 1 and 2 put the word order the other way round.
            setTitle(new StringBuffer().append(labels[113 + academyPuzzle / 4 + 1]).append(" ").append(labels[65]).toString());
        } else {
            setTitle(new StringBuffer().append(labels[65]).append(" ").append(labels[113 + academyPuzzle / 4 + 1]).toString());
        }
        // subState 0 is list input; 1 shows a slot's description.
        subState = 0;
        selectedSlot = 0;
        // select the first slot that is not solved yet
        for (int slot = 0; slot < 4; slot++) {
            // lastSlot ends on the first unsolved slot, or 3. Slots after it cannot be selected
            // and are drawn in the second colour.
            lastSlot = (byte) slot;
            if ((solvedBits[(puzzlesPerLevel + slot) / 8] & 1 << (puzzlesPerLevel + slot) % 8) >> (puzzlesPerLevel + slot) % 8 == 0) {
                selectedSlot = (byte) slot;
                break;
            }
        }
        // The list starts 10 pixels from the left, just under the header.
        listX = 10;
        listY = tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23;
        // The height uses tile_middle for the 69% part, while listY uses tile_top.
        listHeight = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23);
        // Row pitch: 88 percent of the icon plus a separator.
        rowHeight = icon_puzzle_completed.getHeight() - icon_puzzle_completed.getHeight() * 12 / 100 + gridLineHorizontalNormal.getHeight();
        // For example listHeight 110 and rowHeight 24 give 4. Four rows are also allowed when
        // three pitches plus one full icon fit.
        visibleSlots = (byte) (listHeight / rowHeight);
        if (rowHeight * 3 + icon_puzzle_completed.getHeight() <= listHeight) {
            visibleSlots = 4;
        }
        scrollTop = 0;
        // Scrolls so the first unsolved slot is the bottom visible row.
        if (selectedSlot >= visibleSlots) {
            scrollTop = (byte) (selectedSlot - (visibleSlots - 1));
        }
        if (visibleSlots >= 4) {
            listOffsetY = 0;
            return;
        }
        // With fewer than four rows the visible block is centred vertically.
        listOffsetY = (listHeight - visibleSlots * rowHeight) / 2;
    }

    /**
     * Builds the help topic list and an empty text box for the topic texts, with the item
     * positions used by state 10.
     */
    private void buildHelpMenu() {
        cachedTexts = null;
        cachedTexts = new String[10];
        // Topics map to labels 76 to 84, with the hint topic reusing label 61.
        cachedTexts[0] = labels[76];
        helpGoalItem = 0;
        cachedTexts[1] = labels[77];
        helpCagesItem = 1;
        cachedTexts[2] = labels[78];
        helpControlsItem = 2;
        cachedTexts[3] = labels[79];
        helpMarksItem = 3;
        cachedTexts[4] = labels[61];
        helpHintItem = 4;
        cachedTexts[5] = labels[80];
        helpPauseItem = 5;
        cachedTexts[6] = labels[81];
        helpSavingItem = 6;
        cachedTexts[7] = labels[82];
        helpFreePlayItem = 7;
        cachedTexts[8] = labels[83];
        helpAcademyItem = 8;
        cachedTexts[9] = labels[84];
        helpTipsItem = 9;
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(cachedTexts, 64, centerY, rows, 0, 1, true);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        setTitle(labels[13]);
        // Same text area as the topic texts set in state 10.
        int textHeight = 160 - softkeyImage[0].getHeight() - 7 - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23);
        int textCenterY = 160 - softkeyImage[0].getHeight() - 7 - textHeight / 2;
        // The text box starts with a single space. subState 0 keeps it hidden until an item is
        // opened.
        textBox.setText(" ", 64, textCenterY, 115, textHeight, 1, false);
        // Help opens on the list.
        subState = 0;
    }

    /**
     * Builds the theme list (labels 37 to 39) with the highlight on 0, which state 27 previews.
     */
    private void buildThemeMenu() {
        String[] items = new String[3];
        // The three theme names, in the order that theme indexes them.
        for (int k = 0; k < 3; k++) {
            // Item k is theme k, since state 27 assigns the highlighted index to theme.
            items[k] = labels[k + 37];
        }
        setTitle(labels[18]);
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(items, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
        // Matches the selection, so the preview starts only when the highlight moves.
        highlightedIndex = 0;
    }

    /**
     * Builds the two hint choices: 62 reveals one cell, 63 shows wrong entries.
     */
    private void buildHintMenu() {
        setTitle(labels[61]);
        String[] items = {labels[62], labels[63]};
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(items, 64, centerY, rows, 0, 1, true);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
    }

    /**
     * Builds the debug menu: three play toggles when opened from play, or progress edits from a
     * menu.
     */
    private void buildCheatMenu() {
        setTitle("CHEAT MODE");
        String[] items;
        // originScreen 5 means play, and the entries act on the current puzzle.
        if (originScreen == 5) {
            // Entries 1 and 2 name the state they would switch to.
            items = new String[]{"COMPLETE PUZZLE", showAnswers ? "HIDE ANSWERS" : "SHOW ANSWERS",
                    showOperators ? "HIDE OPERATORS" : "SHOW OPERATORS"};
        } else {
            // cheatAcademyPuzzle is shown counting from 1.
            items = new String[]{"ULK ACADEMY AMAT", "ULK ACADEMY PROF", "ULK ACADEMY MAS", "UNLOCK FP GENIUS",
                    new StringBuffer().append("COMPLETE ACADEMY : ").append(cheatAcademyPuzzle + 1).toString(), "COMPLETE APP PUZZLES",
                    "COMPLETE AMAT PUZZLES", "COMPLETE PROF PUZZLES", "COMPLETE MAS PUZZLES", "COMPLETE GENIUS PUZZLES",
                    "UNLOCK ALL"};
        }
        // Rows are fitted like the other lists.
        byte rows = 5;
        int available = 160 - softkeyImage[0].getHeight() - (tile_top.getHeight() + tile_top.getHeight() * 69 / 100 - 23);
        int centerY = 160 - softkeyImage[0].getHeight() - available / 2;
        while (true) {
            ((MenuScreen) menu).setItems(items, 64, centerY, rows, 0, 1, true);
            if (rows == 1 || ((MenuScreen) menu).getContentHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
    }

    /**
     * softkeyIcons holds the pair: the left and right soft key images, -1 for none.
     */
    private void setSoftkeys(byte first, byte second) {
        // Icon index for the left soft key, or -1 to hide it.
        softkeyIcons[0] = first;
        // Icon index for the right soft key, or -1 to hide it.
        softkeyIcons[1] = second;
    }

    // ---- value entry, play frame and solved screen ----

   /**
    * entryMode picks what the value does. Mode 0 writes it to the cell. Mode 1 toggles its
    * bit in greenMarks and clears that bit in redMarks. Mode 2 does the reverse. A warning
    * return skips saveHistory, so a blocked entry leaves no history.
    */
   private void enterValue(int value) {
      // Applies one picker or key value to the cursor cell and records a history snapshot
      // afterwards.
      switch (this.entryMode) {
         case 0:
            // In tutorial step 10 only cell (0,2) may take a digit, and in step 12 only cells of
            // cage 0; any other cell shows warning text 139 or 140 instead.
            if (subState == 2) {
               if (this.tutorialStep == 10) {
                  if (this.cursorX != 0 || this.cursorY != 2) {
                     this.lastTick = System.currentTimeMillis();
                     this.tutorialWarning = 10;
                     this.tutorialTextIndex = 139;
                     this.textBox
                           .setText(this.labels[139], 64, 80, PANEL_WIDTH, this.tutorialTextHeight, 1, false);
                     return;
                  }
               } else if (this.tutorialStep == 12 && this.findCageIndex() != 0) {
                  this.lastTick = System.currentTimeMillis();
                  this.tutorialWarning = 12;
                  this.tutorialTextIndex = 140;
                  this.textBox
                        .setText(this.labels[140], 64, 80, PANEL_WIDTH, this.tutorialTextHeight, 1, false);
                  return;
               }
            }

            // Writing a digit closes the picker and resets it to write mode.
            this.board[this.cursorX][this.cursorY] = (byte)value;
            this.wheelOpen = false;
            this.wheelIndex = 0;
            this.entryMode = 0;
            break;
         case 1: {
            // every bit except this digit's
            byte keepMask = 0;

            // keepMask has every digit bit except value's: for gridSize 4 and value 2 it is 1101
            // in binary.
            for (int i = 0; i < this.gridSize; i++) {
               if (value - 1 != i) {
                  keepMask = (byte)(keepMask | 1 << i);
               }
            }

            // A digit cannot be both green and red, so setting green clears red.
            this.redMarks[this.cursorY * this.gridSize + this.cursorX] =
                  (byte) (this.redMarks[this.cursorY * this.gridSize + this.cursorX] & keepMask);
            // XOR toggles the green bit: a second entry of the same digit removes it.
            this.greenMarks[this.cursorY * this.gridSize + this.cursorX] = (byte) (
                  this.greenMarks[this.cursorY * this.gridSize + this.cursorX] ^ 1 << value - 1
            );
            // Marking empties the cell so the marks become visible.
            this.board[this.cursorX][this.cursorY] = 0;
            break;
         }
         case 2: {
            // every bit except this digit's
            byte keepMask = 0;

            for (int i = 0; i < this.gridSize; i++) {
               if (value - 1 != i) {
                  keepMask = (byte)(keepMask | 1 << i);
               }
            }

            // Red mark mode: clears green, then toggles red.
            this.greenMarks[this.cursorY * this.gridSize + this.cursorX] = (byte) (
                  this.greenMarks[this.cursorY * this.gridSize + this.cursorX] & keepMask
            );
            this.redMarks[this.cursorY * this.gridSize + this.cursorX] =
                  (byte) (this.redMarks[this.cursorY * this.gridSize + this.cursorX] ^ 1 << value - 1);
            this.board[this.cursorX][this.cursorY] = 0;
            break;
         }
      }

      // Every applied value records a snapshot, unless the tutorial blocks it.
      this.saveHistory();
   }

   /**
    * Erase acts in two stages: a filled cell loses its digit first, and an empty cell loses all
    * its marks.
    */
   private void clearCell() {
      if (this.board[this.cursorX][this.cursorY] != 0) {
         this.board[this.cursorX][this.cursorY] = 0;
      } else {
         this.greenMarks[this.cursorY * this.gridSize + this.cursorX] = 0;
         this.redMarks[this.cursorY * this.gridSize + this.cursorX] = 0;
      }

      // Erasing also closes the picker in write mode and records a snapshot.
      this.wheelOpen = false;
      this.wheelIndex = 0;
      this.entryMode = 0;
      this.saveHistory();
   }

   /**
    * One play frame. It checks the board against the solution, runs any message, hint or tutorial
    * step that holds input, then handles the cursor, picker and keys, adds play time, and finishes
    * the puzzle when solved.
    */
   private void updateGame() {
      this.puzzleSolved = true;
      boolean boardFull = true;

      // Solution index i maps to board[i % gridSize][i / gridSize]. With gridSize 4, i = 6 is
      // board[2][1]. puzzleSolved stays true only if every cell matches.
      for (int i = 0; i < this.solution.length; i++) {
         // Every cell is compared, so the result reflects the whole board.
         if (this.solution[i] != this.board[i % this.gridSize][i / this.gridSize]) {
            this.puzzleSolved = false;
         }

         if (this.board[i % this.gridSize][i / this.gridSize] == 0) {
            boardFull = false;
            this.emptyCellSeen = true;
         }
      }

      // emptyCellSeen is set whenever an empty cell is seen. This makes the "full but wrong"
      // message show once per filling, and it is shown again only after some cell has been emptied.
      if (boardFull && this.emptyCellSeen && !this.puzzleSolved) {
         // Disarms until a cell is emptied again.
         this.emptyCellSeen = false;
         this.wrongBoardShown = true;
         this.wrongBoardTime = System.currentTimeMillis();
         this.textBox.setText(this.labels[66], 64, 80, PANEL_WIDTH, 48, 1, false);
      }

      // For 3000 ms the message is shown and play time paused: lastTick is moved forward so the
      // wait is not counted.
      if (this.wrongBoardShown) {
         if (System.currentTimeMillis() - this.wrongBoardTime < 3000L) {
            this.textBox.update();
            this.lastTick = System.currentTimeMillis();
            return;
         }

         this.wrongBoardShown = false;
      }

      // For 3000 ms the rest of the frame is skipped. With hintMode 0, the chosen cell blinks its
      // solution value for 4 of every 12 frames.
      if (this.hintActive) {
         // Time spent on a hint display is not counted either.
         if (System.currentTimeMillis() - this.hintStartTime < 3000L) {
            if (this.hintMode == 0) {
               if (this.frameTick % 12 < 4) {
                  // The hinted cell blinks its solution digit on 4 of every 12 frames.
                  this.board[this.hintCell % this.gridSize][this.hintCell / this.gridSize] = this.solution[this.hintCell];
               } else {
                  this.board[this.hintCell % this.gridSize][this.hintCell / this.gridSize] = 0;
               }
            }

            this.lastTick = System.currentTimeMillis();
            return;
         }

         // When the blink ends, the hinted cell keeps its solution value. Otherwise every cell
         // flagged in hintCells is emptied.
         if (this.hintMode == 0) {
            // After the blink the hinted cell keeps the correct digit.
            this.board[this.hintCell % this.gridSize][this.hintCell / this.gridSize] = this.solution[this.hintCell];
         } else {
            for (int i = 0; i < this.hintCells.length; i++) {
               if (this.hintCells[i] == 1) {
                  // The wrong digits flagged by the hint are removed.
                  this.board[i % this.gridSize][i / this.gridSize] = 0;
               }
            }
         }

         this.hintActive = false;
      }

      // Tutorial: the text box scrolls, warnings run on their own timer, and each step says
      // whether board input is accepted this frame.
      if (subState == 2) {
         boolean acceptInput = false;
         boolean confirmPressed = false;
         this.textBox.update();
         this.textBox.handleInput(this.lastKeyCode);
         if (this.tutorialWarning != 0) {
            // input is not handled while the warning shows
            this.tutorialTimer = this.tutorialTimer + (System.currentTimeMillis() - this.lastTick);
            // Warnings last 7000 ms: 4000 ms of text, then 3000 ms of flashing.
            this.lastTick = System.currentTimeMillis();
            if (this.tutorialTimer >= 7000L) {
               this.tutorialWarning = 0;
               this.tutorialTimer = 0L;
            }
         } else {
            // Steps 10, 12 and 18 expect board input, so confirm there is left for the picker.
            if (this.tutorialStep != 10
               && this.tutorialStep != 12
               && this.tutorialStep != 18
               && (this.consumeFlag(32) || this.consumeFlag(256))) {
               confirmPressed = true;
            }

            // Back opens the pause menu except in the board input steps and the final step.
            if (this.tutorialStep != 10
               && this.tutorialStep != 12
               && this.tutorialStep != 18
               && this.tutorialStep != 19
               && this.consumeFlag(512)) {
               this.stopSound();
               targetScreen = 21;
               originScreen = 5;
               this.beginScreenChange();
            }

            // Mostly confirm advances one step and shows the next text. Steps 3, 5 and 8 are timed
            // animations, and 10, 12 and 18 wait for digits on the board.
            switch (this.tutorialStep) {
               case 0:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 121;
                     this.textBox
                           .setText(
                              this.labels[121], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 1:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 122;
                     this.textBox
                           .setText(
                              this.labels[122], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 2:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     // Starts the row and column sweep of step 3, timed from now.
                     this.highlightLines = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 3:
                  this.tutorialTimer = this.tutorialTimer + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  // The sweep takes 6000 ms: three rows and three columns.
                  if (this.tutorialTimer >= 6000L) {
                     this.tutorialStep++;
                     this.highlightLines = false;
                     this.tutorialTimer = 0L;
                     this.tutorialTextIndex = 123;
                     this.textBox
                           .setText(
                              this.labels[123], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)-1, (byte)3);
                  break;
               case 4:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.highlightCages = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 5:
                  this.tutorialTimer = this.tutorialTimer + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  // One second per cage, matching findCageIndex.
                  if (this.tutorialTimer >= this.cageTable.length * 1000) {
                     this.tutorialStep++;
                     this.highlightCages = false;
                     this.tutorialTimer = 0L;
                     this.tutorialTextIndex = 124;
                     this.textBox
                           .setText(
                              this.labels[124], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)-1, (byte)3);
                  break;
               case 6:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 125;
                     this.textBox
                           .setText(
                              this.labels[125], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 7:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.blinkCageTotals = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 8:
                  this.tutorialTimer = this.tutorialTimer + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  if (this.tutorialTimer >= 4000L) {
                     // After the totals blink, the tutorial jumps to steps 20 to 23, whose last
                     // text leads back to step 9.
                     this.tutorialStep = 20;
                     this.blinkCageTotals = false;
                     this.tutorialTimer = 0L;
                     this.tutorialTextIndex = 133;
                     this.textBox
                           .setText(
                              this.labels[133], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)-1, (byte)3);
                  break;
               case 9:
                  if (confirmPressed) {
                     this.tutorialStep++;
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 10:
                  // Step 10 succeeds when (0,2) holds 1. A 2 or 3 there blinks red for 3000 ms and
                  // is then erased.
                  if (this.board[0][2] == 1) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 127;
                     this.textBox
                           .setText(
                              this.labels[127], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  } else if ((this.board[0][2] == 2 || this.board[0][2] == 3) && !this.blinking) {
                     this.blinking = true;
                     this.lastTick = System.currentTimeMillis();
                     this.tutorialTimer = 0L;
                  }

                  if (this.blinking) {
                     this.tutorialTimer = this.tutorialTimer + (System.currentTimeMillis() - this.lastTick);
                     this.lastTick = System.currentTimeMillis();
                     if (this.tutorialTimer >= 3000L) {
                        this.blinking = false;
                        this.tutorialTimer = 0L;
                        this.board[0][2] = 0;
                     }

                     acceptInput = false;
                  } else {
                     acceptInput = true;
                  }

                  this.setSoftkeys((byte)-1, (byte)3);
                  break;
               case 11:
                  if (confirmPressed) {
                     this.tutorialStep++;
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 12:
                  // Step 12 checks the two top-left cells. 1 at (0,0) goes to step 13. Two equal
                  // digits of 2 or 3 go to step 15. 2 and 1 go to step 17. Any other full pair
                  // goes to step 16. An incomplete or summing-to-3 pair waits.
                  if (this.board[0][0] == 1) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 129;
                     this.textBox
                           .setText(
                              this.labels[129], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  } else if (this.board[0][0] == 2 && this.board[1][0] == 2
                     || this.board[0][0] == 3 && this.board[1][0] == 3) {
                     this.tutorialStep += 3;
                     this.tutorialTextIndex = 130;
                     this.textBox
                           .setText(
                              this.labels[130], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  } else if (this.board[0][0] == 0
                     || this.board[1][0] == 0
                     || this.board[0][0] + this.board[1][0] == 3) {
                     if (this.board[0][0] == 2 && this.board[1][0] == 1) {
                        this.tutorialStep += 5;
                        this.tutorialTextIndex = 128;
                        this.textBox
                              .setText(
                                 this.labels[128], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1,
                                 false
                              );
                     }
                  } else {
                     this.tutorialStep += 4;
                     this.tutorialTextIndex = 131;
                     this.textBox
                           .setText(
                              this.labels[131], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)-1, (byte)3);
                  acceptInput = true;
                  break;
               case 13:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.blinking = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 14:
                  this.tutorialTimer = this.tutorialTimer + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  if (this.tutorialTimer >= 4000L) {
                     // Step 14 flashes for 4000 ms, then returns to step 12 with the wrong cells
                     // emptied.
                     this.tutorialStep -= 2;
                     this.blinking = false;
                     this.tutorialTimer = 0L;
                     if (this.board[0][0] == 1) {
                        this.board[0][0] = 0;
                     }

                     if (this.board[0][0] == 2 && this.board[1][0] == 2) {
                        this.board[1][0] = 0;
                     } else {
                        if (this.board[0][0] != 2) {
                           this.board[0][0] = 0;
                        }

                        if (this.board[1][0] != 1) {
                           this.board[1][0] = 0;
                        }
                     }
                  }

                  this.setSoftkeys((byte)-1, (byte)3);
                  break;
               case 15:
                  if (confirmPressed) {
                     // Steps 15 and 16 explain the mistake, then go to the flashing step 14.
                     this.tutorialStep = 14;
                     this.blinking = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 16:
                  if (confirmPressed) {
                     this.tutorialStep = 14;
                     this.blinking = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 17:
                  if (confirmPressed) {
                     // The history restarts from the board as left by the guided steps.
                     this.historyBuffers[0] = this.serializeBoard();
                     this.tutorialStep++;
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 18:
                  this.setSoftkeys((byte)-1, (byte)3);
                  acceptInput = true;
                  break;
               case 19:
                  if (confirmPressed) {
                     this.stopSound();
                     // The last step returns to the play-mode menu.
                     targetScreen = 16;
                     originScreen = 5;
                     this.beginScreenChange();
                  }

                  this.setSoftkeys((byte)1, (byte)-1);
                  break;
               case 20:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 135;
                     this.textBox
                           .setText(
                              this.labels[135], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 21:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 136;
                     this.textBox
                           .setText(
                              this.labels[136], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 22:
                  if (confirmPressed) {
                     this.tutorialStep++;
                     this.tutorialTextIndex = 137;
                     this.textBox.setText(
                        this.labels[this.tutorialTextIndex], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                     );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
                  break;
               case 23:
                  if (confirmPressed) {
                     // Step 23 returns to step 9 with text 126, which leads into the board input
                     // step 10.
                     this.tutorialStep = 9;
                     this.tutorialTextIndex = 126;
                     this.textBox
                           .setText(
                              this.labels[126], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false
                           );
                  }

                  this.setSoftkeys((byte)1, (byte)3);
            }
         }

         // Steps that do not accept input end the frame here, so the picker and keys are not
         // handled.
         if (!acceptInput) {
            return;
         }
      }

      // The selector blink runs down one frame at a time.
      if (this.flashTimer > 0) {
         this.flashTimer--;
      }

      // Right moves the picker selection or the cursor, which stops at the last column.
      if (this.consumeFlag(4)) {
         if (this.wheelOpen) {
            this.wheelIndex++;
            // The picker has gridSize + 2 entries, and moving past either end wraps around. With
            // gridSize 4: entry 0 switches the mode, entries 1 to 4 enter values, and entry 5
            // clears the cell.
            if (this.wheelIndex >= 2 + this.gridSize) {
               this.wheelIndex = 0;
            }
         } else {
            this.cursorX++;
            if (this.cursorX >= this.board.length) {
               this.cursorX = this.board.length - 1;
            }
         }
      }

      // Left wraps the picker selection to the erase entry or stops the cursor at column 0.
      if (this.consumeFlag(2)) {
         if (this.wheelOpen) {
            this.wheelIndex--;
            if (this.wheelIndex < 0) {
               this.wheelIndex = (byte)(2 + this.gridSize - 1);
            }
         } else {
            this.cursorX--;
            if (this.cursorX < 0) {
               this.cursorX = 0;
            }
         }
      }

      // Down and up close an open picker without entering anything; otherwise they move the cursor
      // row.
      if (this.consumeFlag(16)) {
         if (this.wheelOpen) {
            this.wheelOpen = false;
            this.wheelIndex = 0;
            this.entryMode = 0;
         } else {
            this.cursorY++;
            if (this.cursorY >= this.board.length) {
               this.cursorY = this.board.length - 1;
            }
         }
      }

      if (this.consumeFlag(8)) {
         if (this.wheelOpen) {
            this.wheelOpen = false;
            this.wheelIndex = 0;
            this.entryMode = 0;
         } else {
            this.cursorY--;
            if (this.cursorY < 0) {
               this.cursorY = 0;
            }
         }
      }

      if (this.consumeFlag(32)) {
         if (this.wheelOpen) {
            // Entry 0 cycles the entry mode 0 → 1 → 2 → 0. In tutorial steps 10 and 12 it is held
            // at 0, so only plain values can be entered.
            if (this.wheelIndex == 0) {
               // The mode cap cycles write, green and red.
               this.entryMode++;
               if (this.entryMode > 2) {
                  this.entryMode = 0;
               }

               if (subState == 2 && (this.tutorialStep == 10 || this.tutorialStep == 12)) {
                  this.entryMode = 0;
               }
            } else if (this.wheelIndex == this.gridSize + 2 - 1) {
               // The last entry erases.
               this.clearCell();
            } else {
               // Digit entries 1 to gridSize enter their own value.
               this.enterValue(this.wheelIndex);
            }
         } else {
            // Before step 18, the tutorial opens the picker only at its target cell: (0,2) in step
            // 10, or where findCageIndex() is 0 in step 12. Anywhere else it shows a warning
            // instead.
            if (subState == 2) {
               // In the guided steps the picker opens only on the target cell; elsewhere the
               // warning starts instead.
               if (this.tutorialStep == 10) {
                  if (this.cursorX == 0 && this.cursorY == 2) {
                     this.wheelOpen = true;
                     this.frameTick = 0;
                     this.pulseDirection = 0;
                     this.flashTimer = 12;
                  } else {
                     this.lastTick = System.currentTimeMillis();
                     this.tutorialWarning = 10;
                     this.tutorialTextIndex = 139;
                     this.textBox
                           .setText(this.labels[139], 64, 80, PANEL_WIDTH, this.tutorialTextHeight, 1, false);
                  }
               }

               if (this.tutorialStep == 12) {
                  if (this.findCageIndex() == 0) {
                     this.wheelOpen = true;
                     this.frameTick = 0;
                     this.pulseDirection = 0;
                     this.flashTimer = 12;
                  } else {
                     this.lastTick = System.currentTimeMillis();
                     this.tutorialWarning = 12;
                     this.tutorialTextIndex = 140;
                     this.textBox
                           .setText(this.labels[140], 64, 80, PANEL_WIDTH, this.tutorialTextHeight, 1, false);
                  }
               }
            }

            // From step 18 on, and outside the tutorial, confirm always opens the picker,
            // restarting the blink and pulse.
            if (subState != 2 || this.tutorialStep >= 18) {
               this.wheelOpen = true;
               this.frameTick = 0;
               this.pulseDirection = 0;
               this.flashTimer = 12;
            }
         }
      }

      // clears only this key's flag
      this.consumeFlag(256);

      // Back opens the pause menu with origin 5.
      if (this.consumeFlag(512)) {
         this.stopSound();
         targetScreen = 21;
         originScreen = 5;
         this.beginScreenChange();
      }

      // Digit keys: 1 to gridSize enter that value in the current mode, 0 undoes, 7 opens the
      // debug menu, and 8 redoes when the grid is smaller than 8. Only the first digit key found
      // is handled per frame.
      for (int i = 0; i < 10; i++) {
         if (this.consumeFlag(digitKeyMasks[i])) {
            if (i > this.gridSize || i <= 0) {
               if (i == 0) {
                  this.undo();
               } else if (i == 7) {
                  targetScreen = 99;
                  originScreen = screenState;
                  this.beginScreenChange();
               }
            } else {
               this.enterValue(i);
            }

            if (i == 8) {
               this.redo();
            }
            break;
         }
      }

      // Star cycles the entry mode without opening the picker.
      if (this.consumeFlag(64)) {
         this.entryMode++;
         if (this.entryMode > 2) {
            this.entryMode = 0;
         }

         // Unlike key 32 on picker entry 0, this key is held at mode 0 only in step 10.
         if (subState == 2 && this.tutorialStep == 10) {
            this.entryMode = 0;
         }
      }

      // Pound erases like the picker's last entry.
      if (this.consumeFlag(128)) {
         this.clearCell();
      }

      // wheelMarkStates is 1 when the bit is set in greenMarks, 2 when it is set only in redMarks,
      // and 0 when it is set in neither. Bit i stands for value i + 1.
      for (int i = 0; i < this.gridSize; i++) {
         // Green wins when a digit has both marks, as on the board.
         if ((this.greenMarks[this.cursorY * this.gridSize + this.cursorX] & 1 << i) != 0) {
            this.wheelMarkStates[i] = 1;
         } else if ((this.redMarks[this.cursorY * this.gridSize + this.cursorX] & 1 << i) != 0) {
            this.wheelMarkStates[i] = 2;
         } else {
            this.wheelMarkStates[i] = 0;
         }
      }

      // Play time grows by the time since the last play frame.
      this.elapsedMillis = this.elapsedMillis + (System.currentTimeMillis() - this.lastTick);
      this.lastTick = System.currentTimeMillis();
      // Solving the tutorial moves on to step 19 with text 132; other modes record the solve and
      // best time, then go to the solved screen.
      if (this.puzzleSolved) {
         if (subState == 2) {
            this.stopSound();
            this.tutorialStep++;
            this.tutorialTextIndex = 132;
            this.textBox.setText(this.labels[132], 64, this.tutorialTextY, PANEL_WIDTH, this.tutorialTextHeight, 1, false);
         } else {
            targetScreen = 15;
            originScreen = 5;
            this.stopSound();
            switch (subState) {
               case 0:
                  this.loadRecord((byte)3);
                  // Free play sets the puzzle's bit in this pack's record.
                  this.solvedBits[this.puzzleIndex / 8] = (byte)(
                     this.solvedBits[this.puzzleIndex / 8] | 1 << this.puzzleIndex % 8
                  );
                  this.saveRecord((byte)3);
                  break;
               case 1:
                  // In this mode the puzzle is entry academyPuzzle % 4 on page academyPuzzle /
                  // 4, at slot puzzlesPerLevel plus that entry.
                  this.levelIndex = (byte)(this.academyPuzzle / 4);
                  this.loadRecord((byte)3);
                  this.solvedBits[(this.puzzlesPerLevel + this.academyPuzzle % 4) / 8] = (byte)(
                     this.solvedBits[(this.puzzlesPerLevel + this.academyPuzzle % 4) / 8]
                        | 1 << (this.puzzlesPerLevel + this.academyPuzzle % 4) % 8
                  );
                  this.saveRecord((byte)3);
            }

            // Reads the best times of the same record.
            this.loadRecord((byte)4);
            // the saved best time, in ms
            long bestTime = 0L;
            switch (subState) {
               case 0:
                  bestTime = this.bestTimes[this.puzzleIndex * 3] * 60 * 60 * 1000
                     + this.bestTimes[1 + this.puzzleIndex * 3] * 60 * 1000
                     + this.bestTimes[2 + this.puzzleIndex * 3] * 1000;
                  break;
               case 1:
                  // puzzleIndex is moved to the academy slot so the time is read and written
                  // there.
                  this.puzzleIndex = this.puzzlesPerLevel + this.academyPuzzle % 4;
                  bestTime = this.bestTimes[this.puzzleIndex * 3] * 60 * 60 * 1000
                     + this.bestTimes[1 + this.puzzleIndex * 3] * 60 * 1000
                     + this.bestTimes[2 + this.puzzleIndex * 3] * 1000;
            }

            byte hours = (byte)(this.elapsedMillis / 1000L / 60L / 60L);
            byte minutes = (byte)(this.elapsedMillis / 1000L / 60L % 60L);
            byte seconds = (byte)(this.elapsedMillis / 1000L % 60L);
            // Hours are capped at 99 so the stored byte stays in range.
            if (hours > 99) {
               hours = 99;
            }

            boolean noRecord = bestTime == 0L;
            // A new time is stored when it beats the old one or none exists.
            if (this.elapsedMillis < bestTime || noRecord) {
               this.bestTimes[this.puzzleIndex * 3] = hours;
               this.bestTimes[1 + this.puzzleIndex * 3] = minutes;
               this.bestTimes[2 + this.puzzleIndex * 3] = seconds;
               this.saveRecord((byte)4);
            }

            // targetScreen 15 was set above; the solved screen follows.
            this.beginScreenChange();
         }
      }
   }

   /**
    * Solved screen input. Confirm returns to the list the puzzle came from, or in the academy
    * promotes the player when all four entries of the group are solved.
    */
   private void updateSolvedScreen() {
      this.textBox.update();
      this.textBox.handleInput(this.lastKeyCode);
      if (this.consumeFlag(32) || this.consumeFlag(256)) {
         switch (subState) {
            case 0:
               // Free play returns to the pack's puzzle list.
               targetScreen = 20;
               originScreen = 15;
               this.beginScreenChange();
               break;
            case 1:
               boolean allCleared = true;
               // Only a group at or above the current rank can promote: rank 1 promotes when group
               // 1 is finished.
               if (this.rank <= this.academyPuzzle / 4) {
                  for (int i = 0; i < 4; i++) {
                     // The four academy entries, including the exam, must all be solved.
                     if ((this.solvedBits[(this.puzzlesPerLevel + i) / 8]
                              & 1 << (this.puzzlesPerLevel + i) % 8)
                           >> (this.puzzlesPerLevel + i) % 8
                        != 1) {
                        allCleared = false;
                        break;
                     }
                  }

                  if (allCleared) {
                     // rank stops at 5 and is saved only when it grows.
                     if (this.rank < 5) {
                        this.rank++;
                        this.saveRecord((byte)3);
                     }

                     // The promotion text follows.
                     targetScreen = 25;
                     originScreen = 15;
                     this.beginScreenChange();
                  } else {
                     // Otherwise the slot list of the same group opens, with the entry bits
                     // cleared from academyPuzzle.
                     this.academyPuzzle = this.academyPuzzle - this.academyPuzzle % 4;
                     targetScreen = 24;
                     originScreen = 15;
                     this.beginScreenChange();
                  }
               } else {
                  this.academyPuzzle = this.academyPuzzle - this.academyPuzzle % 4;
                  targetScreen = 24;
                  originScreen = 15;
                  this.beginScreenChange();
               }
               break;
            case 2:
               // The tutorial returns to the play-mode menu.
               targetScreen = 16;
               originScreen = 15;
               this.beginScreenChange();
         }

         // resetBoard runs after every confirm, whichever dialog was chosen.
         this.resetBoard();
      }
   }

    // ---- menu updates, puzzle loading and sound ----

    /** Wraps the sound setting into 0..1, applies it and refreshes the menu entry text.
     *  @param selectedIdx index of the menu entry to update */
    private void applySoundSetting(byte selectedIdx) {
        // The setting has two values; stepping past either end wraps around.
        if (soundSetting > 1) {
            soundSetting = 0;
        }
        if (soundSetting < 0) {
            soundSetting = 1;
        }
        // The level is set again each time, at entry 3 of volumeLevels.
        soundPlayer.setLevel(volumeLevels[3]);
        ((MenuScreen) menu).setItemText(new StringBuffer().append(labels[35]).append(" ").append(soundSetting > 0 ? labels[33] : labels[34]).toString(), selectedIdx);
        settingsChanged = true;
        if (soundSetting > 0) {
            // Sound 6 confirms that sound is now on.
            playSoundEffect(6);
        }
    }

    /** Handles input of the in-game menu. */
    private void updatePauseMenu() {
        // Keeps sound silent while the pause menu shows.
        stopSound();
        if (menu != null) {
            menu.update();
            menu.handleInput(lastKeyCode);
        }
        if (menu.itemChosen) {
            // Resume returns to play without a transition, restarting the play music.
            if (menu.selectedIndex == pauseResumeItem) {
                if (settingsChanged) {
                    saveRecord((byte) 1);
                    settingsChanged = false;
                }
                // With a text box open (subState 2) the box is set up again before returning,
                // texts 139 and 140 using a fixed height of 80 instead of tutorialTextHeight.
                if (subState == 2) {
                    // Warning texts (139 and 140) are restored with height 80; other tutorial
                    // texts use the normal tutorial height.
                    if (tutorialTextIndex == 139 || tutorialTextIndex == 140) {
                        textBox.setText(labels[tutorialTextIndex], 64, tutorialTextY, PANEL_WIDTH, 80, 1, false);
                    } else {
                        textBox.setText(labels[tutorialTextIndex], 64, tutorialTextY, PANEL_WIDTH, tutorialTextHeight, 1, false);
                    }
                }
                screenState = 5;
                setSoftkeys((byte) -1, (byte) 3);
                playSoundEffect(theme + 3);
            }
            // Undo and redo act at once and return to play.
            if (menu.selectedIndex == pauseUndoItem) {
                undo();
                screenState = 5;
                setSoftkeys((byte) -1, (byte) 3);
                playSoundEffect(theme + 3);
            }
            if (menu.selectedIndex == pauseRedoItem) {
                redo();
                screenState = 5;
                setSoftkeys((byte) -1, (byte) 3);
                playSoundEffect(theme + 3);
            }
            // Save opens the save list with origin 5; state 7 then returns here.
            if (menu.selectedIndex == pauseSaveItem) {
                stopSound();
                targetScreen = 7;
                originScreen = 5;
                beginScreenChange();
            }
            if (menu.selectedIndex == pauseSoundItem) {
                // Left, right and select all step the setting, and applySoundSetting wraps it, so
                // any of them toggles between off and on.
                soundSetting++;
                applySoundSetting(pauseSoundItem);
            }
            // The theme cycles 0, 1, 2 and back, reloading every image, as in options.
            if (menu.selectedIndex == pauseThemeItem) {
                theme++;
                if (theme >= 3) {
                    theme = 0;
                }
                reloadImages();
                menu.relayout();
                ((MenuScreen) menu).setItemText(new StringBuffer().append(labels[36]).append(" ").append(labels[37 + theme]).toString(), pauseThemeItem);
                settingsChanged = true;
            }
            if (menu.selectedIndex == pauseLanguageItem) {
                // The language menu returns here, since originScreen 21 is passed.
                targetScreen = 1;
                originScreen = 21;
                beginScreenChange();
            }
            if (menu.selectedIndex == pauseQuitItem) {
                // Quit and restart share dialog 14 and differ only in the texts set here.
                confirmText = labels[9];
                confirmTitle = labels[51];
                targetScreen = 14;
                originScreen = 21;
                beginScreenChange();
            }
            if (menu.selectedIndex == pauseHintItem) {
                // The hint menu returns here on back.
                targetScreen = 28;
                originScreen = 21;
                beginScreenChange();
            }
            // Restart asks first (labels 1 and 19); confirming clears the board and returns to
            // play.
            if (menu.selectedIndex == pauseRestartItem) {
                confirmText = labels[1];
                confirmTitle = labels[19];
                targetScreen = 14;
                originScreen = 21;
                beginScreenChange();
            }
        }
        // Left and right change the sound only on its entry.
        if (consumeFlag(2)) {
            if (menu.selectedIndex == pauseSoundItem) {
                soundSetting--;
                applySoundSetting(pauseSoundItem);
            }
        }
        if (consumeFlag(4)) {
            if (menu.selectedIndex == pauseSoundItem) {
                soundSetting++;
                applySoundSetting(pauseSoundItem);
            }
        }
        // The back key saves unsaved settings like the resume entry, but keeps the open text box
        // selectable with setSoftkeys(1, 3).
        if (consumeFlag(512)) {
            // Back behaves like resume.
            if (settingsChanged) {
                saveRecord((byte) 1);
                settingsChanged = false;
            }
            screenState = 5;
            if (subState == 2) {
                setSoftkeys((byte) 1, (byte) 3);
                if (tutorialTextIndex == 139 || tutorialTextIndex == 140) {
                    textBox.setText(labels[tutorialTextIndex], 64, tutorialTextY, PANEL_WIDTH, 80, 1, false);
                } else {
                    textBox.setText(labels[tutorialTextIndex], 64, tutorialTextY, PANEL_WIDTH, tutorialTextHeight, 1, false);
                }
            } else {
                setSoftkeys((byte) -1, (byte) 3);
            }
            playSoundEffect(theme + 3);
        }
    }

    /** Handles input in the puzzle list, moving the selection up/down and opening either the
     *  puzzle or its description. */
    private void updateSlotList() {
        // While a description is open its text box scrolls.
        if (subState == 1) {
            textBox.update();
            textBox.handleInput(lastKeyCode);
        }
        if (consumeFlag(8)) {
            // Up moves only in list mode and only when more than one slot is reachable.
            if (subState == 0 && lastSlot > 0) {
                animFrame = 0;
                selectedSlot--;
                // Moving up from the first entry wraps to the last and scrolls so the last page is
                // full; e.g. lastSlot 3 and visibleSlots 2 give scrollTop 2, showing entries
                // 2..3.
                if (selectedSlot < 0) {
                    selectedSlot = lastSlot;
                    scrollTop = (byte) (lastSlot - (visibleSlots - 1));
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                // Scrolls up so the selection stays visible.
                if (selectedSlot < scrollTop) {
                    scrollTop = selectedSlot;
                }
            }
        }
        if (consumeFlag(16)) {
            if (subState == 0) {
                animFrame = 0;
                selectedSlot++;
                // Down past the last reachable slot wraps to the top.
                if (selectedSlot > lastSlot) {
                    selectedSlot = 0;
                    scrollTop = 0;
                }
                // Scrolls down one row when the selection passes the last visible row.
                if (selectedSlot - scrollTop > visibleSlots - 1) {
                    scrollTop++;
                }
            }
        }
        if (consumeFlag(32) || consumeFlag(256)) {
            switch (subState) {
            case 0: {
                // Group and entry combined as levelIndex * 4 + entry, e.g. group 2, entry 1 gives
                // 9; saved answers are keyed by this value.
                byte puzzleNumber = (byte) ((levelIndex << 2) + selectedSlot);
                // Completion bit of the selected puzzle
                byte completed = (byte) ((solvedBits[(puzzlesPerLevel + selectedSlot) / 8] & 1 << (puzzlesPerLevel + selectedSlot) % 8) >> (puzzlesPerLevel + selectedSlot) % 8);
                // The longest saved game of this entry is resumed, as on the puzzle list.
                boolean inProgress = false;
                byte bestEntry = -1;
                for (int i = 0; i < savedGameInfo.length; i++) {
                    if (savedGameInfo[i][0] == puzzleNumber) {
                        inProgress = true;
                        if (bestEntry == -1) {
                            bestEntry = (byte) i;
                        } else if (savedGameInfo[bestEntry][1] < savedGameInfo[i][1]) {
                            bestEntry = (byte) i;
                        }
                    }
                }
                // An unsolved entry with a save resumes directly, without the description.
                if (completed != 1 && inProgress) {
                    subState = 1;
                    saveSlot = bestEntry;
                    resumeSavedGame = true;
                    academyPuzzle += selectedSlot;
                    targetScreen = 5;
                    originScreen = 24;
                    beginScreenChange();
                    break;
                }
                resumeSavedGame = false;
                subState = 1;
                // Otherwise the entry's description opens first, with the banner below the header.
                bannerY = tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23 + bannerPhoto.getHeight() * 5 / 100;
                // Height available between the banner and the buttons; textCenterY is the center of
                // that space.
                int textHeight = 160 - softkeyImage[0].getHeight() - 7 - (tile_top.getHeight() + tile_middle.getHeight() * 69 / 100 - 23
                        + (bannerPhoto.getHeight() + bannerPhoto.getHeight() * 10 / 100));
                int textCenterY = 160 - softkeyImage[0].getHeight() - 7 - textHeight / 2;
                String infoText;
                // Puzzle entries use labels 141 + group * 3 + slot. The exam uses 153 for groups 0
                // to 2 and 154 for later groups.
                if (selectedSlot < 3) {
                    infoText = labels[141 + levelIndex * 3 + selectedSlot];
                } else if (levelIndex < 3) {
                    infoText = labels[153];
                } else {
                    infoText = labels[154];
                }
                textBox.setText(infoText, 64, textCenterY, 115, textHeight, 1, false);
                if (TextBox.getLineCount() < 2) {
                    // Short texts get a compact box centered above the buttons
                    textHeight = textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight() + 2 * (FontLibrary.lineHeights[1] + 2);
                    // Short descriptions get a two-line box above the soft keys, with the banner
                    // moved down to just above it.
                    textCenterY = 160 - softkeyImage[0].getHeight() - 7 - textHeight / 2;
                    textBox.setText(infoText, 64, textCenterY, 115, textHeight, 1, true);
                    bannerY = textCenterY - textHeight / 2 - bannerPhoto.getHeight() - bannerPhoto.getHeight() * 5 / 100;
                }
                // Only the confirm soft key shows while the description is open.
                setSoftkeys((byte) 1, (byte) -1);
                break;
            }
            // The second confirm starts the entry fresh: academyPuzzle becomes group * 4 + slot.
            case 1:
                subState = 1;
                academyPuzzle += selectedSlot;
                targetScreen = 5;
                originScreen = 24;
                beginScreenChange();
                break;
            default:
                break;
            }
        }
        // Back leaves the list only from list mode.
        if (consumeFlag(512)) {
            if (subState == 0) {
                targetScreen = 23;
                originScreen = 24;
                beginScreenChange();
            }
        }
    }

    /** Shows the unlock message, then the menu for playing the unlocked puzzles or going back. */
    private void updateUnlockedScreen() {
        // subState 0 shows the unlock text; confirm switches to the answers.
        switch (subState) {
            case 0:
                textBox.update();
                textBox.handleInput(lastKeyCode);
                if (consumeFlag(32) || consumeFlag(256)) {
                    subState = 1;
                }
                break;
            case 1:
                menu.update();
                menu.handleInput(lastKeyCode);
                if (menu.itemChosen) {
                    // Answer 0 opens the puzzle list of the newly unlocked pack.
                    if (menu.selectedIndex == 0) {
                        // Opens the newly unlocked level; rank 1..4 maps to levelIndex
                        // 0..3.
                        levelIndex = (byte) (rank - 1);
                        targetScreen = 20;
                        originScreen = 26;
                        beginScreenChange();
                        return;
                    }
                    if (menu.selectedIndex == 1) {
                        // Answer 1 returns to the academy group menu while groups remain, or to
                        // the title screen once rank reaches 4.
                        if (rank < 4) {
                            targetScreen = 23;
                            originScreen = 26;
                            beginScreenChange();
                            return;
                        }
                        targetScreen = 4;
                        originScreen = 26;
                        beginScreenChange();
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Previews the highlighted theme and stores the choice once it is confirmed. */
    private void updateThemeSelect() {
        if (menu != null) {
            menu.update();
            menu.handleInput(lastKeyCode);
        }
        // Moving the highlight applies that theme at once: images reload, the menu relays and the
        // title is set again.
        if (highlightedIndex != menu.selectedIndex) {
            frameTick = 0;
            theme = menu.selectedIndex;
            reloadImages();
            menu.relayout();
            setTitle(labels[18]);
        }
        // Confirming stores the theme and goes to the title screen.
        if (menu != null && menu.itemChosen) {
            saveRecord((byte) 1);
            targetScreen = 4;
            originScreen = 1;
            beginScreenChange();
        }
        // Remembered so the next frame detects further moves.
        highlightedIndex = menu.selectedIndex;
    }

    /** Handles the hint menu: reveal one cell or mark the wrong entries. */
    private void updateHintMenu() {
        if (menu != null) {
            menu.update();
            menu.handleInput(lastKeyCode);
        }
        if (menu != null && menu.itemChosen) {
            boolean hintUsed = false;
            switch (menu.selectedIndex) {
                // Reveal: a random wrong or empty cell outside single-cell cages blinks its digit
                // and is then filled.
                case 0: {
                    hintUsed = true;
                    hintMode = 0;
                    hintCells = new byte[0];
                    // Cells of single-cell cages are excluded, since their total gives the answer.
                    byte[] singleCells = new byte[solution.length];
                    byte singleCount = 0;
                    // A cage holding two header entries and one cell is a single cell cage
                    for (int i = 0; i < cageTable.length; i++) {
                        if (cageTable[i].length == 3) {
                            singleCells[cageTable[i][2][1] * gridSize + cageTable[i][2][0]] = 1;
                            singleCount++;
                        }
                    }
                    System.out.println(new StringBuffer().append("There are ").append(singleCount)
                            .append(" single cell groups in this puzzle").toString());
                    // Candidates are empty or wrong cells not in a single-cell cage.
                    for (int i = 0; i < solution.length; i++) {
                        if (singleCells[i] != 1 && (board[i % gridSize][i / gridSize] == 0 || solution[i] != board[i % gridSize][i / gridSize])) {
                            byte[] grown = new byte[hintCells.length + 1];
                            System.arraycopy(hintCells, 0, grown, 0, hintCells.length);
                            grown[grown.length - 1] = (byte) i;
                            hintCells = grown;
                        }
                    }
                    // With no such cell, a wrong single-cell cage cell is chosen.
                    if (hintCells.length == 0) {
                        for (int i = 0; i < singleCells.length; i++) {
                            if (singleCells[i] == 1 && solution[i] != board[i % gridSize][i / gridSize]) {
                                hintCell = (byte) i;
                            }
                        }
                        break;
                    }
                    // One candidate at random.
                    hintCell = hintCells[randomBelow(hintCells.length)];
                    break;
                }
                case 1:
                    // Mark wrong: every filled wrong cell is flagged and flashes, then is emptied.
                    // A hint is used only if one is found.
                    hintMode = 1;
                    hintCells = new byte[solution.length];
                    hintUsed = false;
                    for (int i = 0; i < hintCells.length; i++) {
                        if (board[i % gridSize][i / gridSize] != 0 && solution[i] != board[i % gridSize][i / gridSize]) {
                            hintCells[i] = 1;
                            hintUsed = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            System.gc();
            // A used hint costs one and starts the 3000 ms display.
            if (hintUsed) {
                hintsLeft--;
                hintStartTime = System.currentTimeMillis();
                hintActive = true;
            }
            // The hint menu returns straight to play.
            screenState = 5;
            setSoftkeys((byte) -1, (byte) 3);
            playSoundEffect(theme + 3);
        }
        if (consumeFlag(512)) {
            targetScreen = 21;
            originScreen = 28;
            beginScreenChange();
        }
    }

    /** Handles the cheat menu: solving the puzzle, toggling options and unlocking progress. */
    private void updateCheatMenu() {
        if (menu != null) {
            menu.update();
            menu.handleInput(lastKeyCode);
        }
        if (menu != null && menu.itemChosen) {
            // originScreen 5 means the cheat menu was opened from a running puzzle; other values
            // edit saved progress from a menu screen.
            if (originScreen == 5) {
                // From play: fill the solution, or toggle the answer or operator display, then
                // return to play.
                screenState = 5;
                if (menu.selectedIndex == 0) {
                    for (int i = 0; i < solution.length; i++) {
                        board[i % gridSize][i / gridSize] = solution[i];
                    }
                } else if (menu.selectedIndex == 1) {
                    showAnswers = !showAnswers;
                } else if (menu.selectedIndex == 2) {
                    showOperators = !showOperators;
                }
                setSoftkeys((byte) -1, (byte) 3);
            } else {
                // From a menu: apply the edit to the stored progress and return to the menu.
                targetScreen = originScreen;
                beginScreenChange();
                setSoftkeys((byte) 0, (byte) 2);
                // loadRecord(3) and saveRecord(3) work on the current levelIndex, so the group is
                // saved here and restored after the edits.
                byte savedGroup = levelIndex;
                loadRecord((byte) 3);
                // Entries 0 to 3 raise rank to 1 to 4, never lowering it.
                if (menu.selectedIndex == 0) {
                    if (rank < 1) {
                        rank = 1;
                    }
                } else if (menu.selectedIndex == 1) {
                    if (rank < 2) {
                        rank = 2;
                    }
                } else if (menu.selectedIndex == 2) {
                    if (rank < 3) {
                        rank = 3;
                    }
                } else if (menu.selectedIndex == 3) {
                    if (rank < 4) {
                        rank = 4;
                    }
                } else if (menu.selectedIndex == 4) {
                    // cheatAcademyPuzzle 0..15 splits into group (/ 4) and entry
                    // (% 4), e.g. 9 is group 2, entry 1.
                    levelIndex = (byte) (cheatAcademyPuzzle / 4);
                    loadRecord((byte) 3);
                    solvedBits[(puzzlesPerLevel + cheatAcademyPuzzle % 4) / 8] |= 1 << (puzzlesPerLevel + cheatAcademyPuzzle % 4) % 8;
                    saveRecord((byte) 3);
                } else if (menu.selectedIndex > 4 && menu.selectedIndex < 10) {
                    // Entries 5 to 9 mark packs 0 to 4 as solved. Whole bytes below
                    // puzzlesPerLevel / 8 become all ones, 6 bytes for 50 puzzles.
                    levelIndex = (byte) (menu.selectedIndex - 5);
                    loadRecord((byte) 3);
                    int i = 0;
                    while (i < solvedBits.length) {
                        if (i < puzzlesPerLevel / 8) {
                            solvedBits[i] = -1;
                            i++;
                            continue;
                        }
                        for (int bit = 0; bit < puzzlesPerLevel % i; bit++) {
                            solvedBits[i] |= 1 << bit;
                        }
                        break;
                    }
                } else if (menu.selectedIndex == 10) {
                    // Unlock all marks every pack and academy entry solved and sets rank 4.
                    for (int group = 0; group < 5; group++) {
                        levelIndex = (byte) group;
                        loadRecord((byte) 3);
                        for (int i = 0; i < solvedBits.length; i++) {
                            solvedBits[i] = -1;
                        }
                        saveRecord((byte) 3);
                    }
                    rank = 4;
                }
                // Writes rank and the last loaded record before the pack is restored.
                saveRecord((byte) 3);
                levelIndex = savedGroup;
            }
        }
        // Left and right step the academy puzzle number of entry 4 with wrap-around.
        if (consumeFlag(2) && menu.selectedIndex == 4) {
            cheatAcademyPuzzle--;
            if (cheatAcademyPuzzle < 0) {
                cheatAcademyPuzzle = 15;
            }
            ((MenuScreen) menu).setItemText(new StringBuffer().append("COMPLETE ACADEMY : ").append(cheatAcademyPuzzle + 1).toString(), 4);
        }
        if (consumeFlag(4) && menu.selectedIndex == 4) {
            cheatAcademyPuzzle++;
            if (cheatAcademyPuzzle > 15) {
                cheatAcademyPuzzle = 0;
            }
            ((MenuScreen) menu).setItemText(new StringBuffer().append("COMPLETE ACADEMY : ").append(cheatAcademyPuzzle + 1).toString(), 4);
        }
        if (consumeFlag(512)) {
            if (originScreen == 5) {
                screenState = originScreen;
                setSoftkeys((byte) -1, (byte) 3);
                return;
            }
            targetScreen = originScreen;
            beginScreenChange();
            setSoftkeys((byte) 0, (byte) 2);
        }
    }

    /** Reads one record of a packed data file, where every record is preceded by its length.
     *  @param index number of the record
     *  @param pack index of the puzzle pack
     *  @return the record's bytes, or null on failure */
    private byte[] readPackedData(int index, byte pack) {
        // Reads record index from the pack's data resource, e.g. "/Amateur/data" for pack 1.
        try {
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(packFolders[pack]).append("data").toString()));
            for (int i = 0; i < index; i++) {
                // Each record starts with a 2-byte big-endian length, so earlier records are
                // skipped by their lengths.
                stream.skipBytes(stream.readShort());
            }
            byte[] record = new byte[stream.readShort()];
            // Reads the record body; a missing resource or short file returns null through the
            // catch.
            stream.read(record, 0, record.length);
            return record;
        } catch (Exception e1) {
            return null;
        }
    }

    /** Decodes a puzzle: grid size, cages with their targets and operators, and the solution.
     *  @return the cages, or null on failure */
    private short[][][] loadPuzzle(int index, byte pack) {
        // Builds cageTable from one record: a header with size, operator flag and cage count, two
        // bytes per cage, then one byte per cell.
        DataInputStream stream = null;
        short[][][] cages;
        try {
            byte[] data = readPackedData(index, pack);
            // A null record throws here, so the puzzle result is null.
            stream = new DataInputStream(new ByteArrayInputStream(data));
            byte[] header = new byte[2];
            header[0] = stream.readByte();
            header[1] = stream.readByte();
            // Low nibble: grid size, high nibble: operator flag, second byte: cage count
            byte size = (byte) (header[0] & 0xf);
            byte flag = (byte) ((header[0] & 0xf0) >> 4);
            byte[] info = {size, flag, header[1]};
            gridSize = info[0];
            // Flag 1 shows operators on the cage labels.
            showOperators = info[1] == 1;
            cages = new short[info[2]][][];
            for (int i = 0; i < cages.length; i++) {
                byte[] packed = new byte[2];
                packed[0] = stream.readByte();
                packed[1] = stream.readByte();
                // 14-bit target value and 2-bit operator
                short target = (short) ((short) (packed[0] & 0xff) | (short) ((byte) ((packed[1] & 0xfc) >> 2) << 8));
                // For bytes 0x2C and 0x05 the target is 44 + (1 << 8) = 300 and the operator is 1.
                byte operator = (byte) (packed[1] & 3);
                // Each cage starts with its two header rows; cells are appended below.
                cages[i] = new short[2][2];
                cages[i][0][0] = target;
                cages[i][1][0] = operator;
            }
            solution = new byte[info[0] * info[0]];
            for (int i = 0; i < solution.length; i++) {
                byte cell = stream.readByte();
                // Low 3 bits: solution digit, upper 5 bits: cage index
                byte[] parts = {(byte) (cell & 7), (byte) ((cell & 0xf8) >> 3)};
                // For cell byte 0x1B the digit is 3 and the cage is 3.
                solution[i] = parts[0];
                short[] position = new short[2];
                position[0] = (short) (i % gridSize);
                position[1] = (short) (i / gridSize);
                // Cells are appended in row-major order, which drawBorder relies on.
                short[][] grown = new short[cages[parts[1]].length + 1][2];
                System.arraycopy(cages[parts[1]], 0, grown, 0, cages[parts[1]].length);
                grown[grown.length - 1] = position;
                cages[parts[1]] = grown;
            }
            // With operators shown on the labels, no list is needed above the board.
            if (showOperators) {
                operatorText = "";
            } else {
                // Operators of the cages with more than one cell
                boolean[] used = new boolean[4];
                // Single-cell cages have no operator, so only cages with two or more cells count.
                for (int i = 0; i < cages.length; i++) {
                    if (cages[i].length > 3) {
                        used[cages[i][1][0]] = true;
                    }
                }
                operatorText = "";
                for (int i = 0; i < 4; i++) {
                    if (used[i]) {
                        // Symbols are joined in operator order, labels 155 to 158.
                        operatorText = new StringBuffer().append(operatorText).append(labels[i + 155]).toString();
                    }
                }
            }
            stream.close();
        } catch (Exception e1) {
            cages = null;
        } finally {
            try {
                stream.close();
            } catch (Exception e2) {
            }
        }
        return cages;
    }

    /** Loads a puzzle of a pack; an index of -1 picks a random one. */
    private void selectPuzzle(int index, byte pack) {
        // Stored so saves and the debug display know the pack.
        loadedPack = pack;
        if (index == -1) {
            // The remainder lies in -(puzzlesPerLevel - 1)..puzzlesPerLevel - 1; negating gives
            // 0..puzzlesPerLevel - 1, so puzzlesPerLevel must be positive.
            index = random.nextInt() % puzzlesPerLevel;
            if (index < 0) {
                index = -index;
            }
        }
        // Loading sets gridSize, solution and showOperators as a side effect.
        cageTable = loadPuzzle(index, pack);
        puzzleIndex = index;
    }

    /** Packs the entered digits and both candidate masks into one array. */
    private byte[] serializeBoard() {
        // Three blocks of gridSize * gridSize bytes: digits, green marks, red marks. A 4x4 grid
        // gives 48 bytes.
        byte[] data = new byte[gridSize * gridSize * 3];
        byte cellCount = (byte) (gridSize * gridSize);
        for (int i = 0; i < cellCount; i++) {
            // Cell i is column i % gridSize, row i / gridSize, the layout used by undo, redo and
            // saves.
            data[i] = board[i % gridSize][i / gridSize];
            data[i + cellCount] = greenMarks[i];
            data[i + (cellCount << 1)] = redMarks[i];
        }
        return data;
    }

    private void initSound() {
        try {
            // Seven sounds: 0 to 2 title music per theme, 3 to 5 play music per theme, 6 the
            // sound-on cue. The first six get loop value -1 and the cue 1.
            soundPlayer = new SoundPlayer();
            byte[] formats = {0, 0, 0, 0, 0, 0, 0};
            byte[] channels = {0, 0, 0, 0, 0, 0, 0};
            byte[] ids = {0, 1, 2, 3, 4, 5, 6};
            byte[] loops = {-1, -1, -1, -1, -1, -1, 1};
            byte[] volumes = {100, 100, 100, 100, 100, 100, 100};
            soundPlayer.init(formats, ids, channels, loops);
            soundPlayer.setVolumes(volumes);
            // volumeLevels[3] is the level passed to the player, here and when the sound setting
            // changes.
            soundPlayer.setLevel(volumeLevels[3]);
        } catch (Exception e1) {
        }
    }

    /** Plays a sound if sound is switched on. */
    private void playSoundEffect(int id) {
        // Plays nothing without a player, for negative ids, or while sound is off.
        if (soundPlayer == null) {
            return;
        }
        if (id < 0) {
            return;
        }
        if (soundSetting > 0) {
            // Prefetches the sound before playing it.
            soundPlayer.prefetch((byte) id);
            soundPlayer.play((byte) id);
        }
    }

    /**
     * Stops every sound on the player, if one exists.
     */
    private void stopSound() {
        if (soundPlayer != null) {
            soundPlayer.stopAll();
        }
    }

    // ---- record stores, erasing and random numbers ----

	private void saveRecord(byte store) {

		// Writes the state of one store into DrawUtil and then saves that store under its name.
		switch (store) {

			case 0:
				// Store 0 holds only the language at position 0.
				DrawUtil.writeByte(store, 0, language);
				break;

			case 1:
				// Settings: sound at 0, theme at 2, firstVisit at 3.
				DrawUtil.writeByte(store, 0, soundSetting);
				DrawUtil.writeByte(store, 2, theme);
				DrawUtil.writeByte(store, 3, firstVisit);
				break;

			case 2:
				byte[] saveData = null;
				int pos = 0;
				
				// The slot is fixed before the data is built.
				final byte slot = saveSlot;
				
				// With no level in progress, saveData stays null and that null is what gets written to
				// this slot.
				if (board != null) { // Level in progress
					// Header of 12 bytes, then three blocks of cellCount bytes.
					int cellCount = gridSize * gridSize;
					saveData = new byte[cellCount * 3 + 12];
					saveData[pos++] = gridSize;
					saveData[pos++] = loadedPack;
					saveData[pos++] = (byte) (puzzleIndex - 128); // stored as a signed byte, offset by -128
					saveData[pos++] = (byte) Calendar.getInstance().get(Calendar.DAY_OF_MONTH); // the byte data type is a signed value that can only store values from -128 to 127. 
					saveData[pos++] = (byte) (Calendar.getInstance().get(Calendar.MONTH) + 1);
					int year = Calendar.getInstance().get(Calendar.YEAR);
					// Keeps the last two digits of the year, so the list shows a two-digit year.
					while (year > 99) {
						year -= 100;
					}
					saveData[pos++] = (byte) (year);
					// Calendar.HOUR runs 0 to 11; the afternoon fix below makes a 24-hour value,
					// e.g. 3 PM becomes 15.
					saveData[pos++] = (byte) Calendar.getInstance().get(Calendar.HOUR); // value range = 0 -> 11
					saveData[pos++] = (byte) Calendar.getInstance().get(Calendar.MINUTE);
					saveData[pos++] = (byte) Calendar.getInstance().get(Calendar.SECOND);
					if (saveData[pos - 3] < 13 && Calendar.getInstance().get(Calendar.AM_PM) == Calendar.PM) {
						saveData[pos - 3] += 12;
					}
					// Play time as hours, minutes and seconds in bytes 9 to 11.
					saveData[pos++] = (byte) (elapsedMillis / 1000 / 60 / 60);
					saveData[pos++] = (byte) (elapsedMillis / 1000 / 60 % 60);
					saveData[pos++] = (byte) (elapsedMillis / 1000 % 60);
					pos = 12;
					for (int i = 0; i < cellCount; i++) {

						// Same cell layout as serializeBoard.
						saveData[i +  pos] =			board[i % gridSize][i / gridSize]; // Col, Row
						saveData[i +  pos + cellCount] = greenMarks[i]; 
						saveData[i +  pos + cellCount * 2] = redMarks[i];
						
					}
				}

				// Writes the board, or null with no board, to the chosen slot.
				DrawUtil.writeRecord(store, slot, saveData);
				break;

			case 3:
				// Solved bits go to record levelIndex, rank and academyIntroSeen to positions 5
				// and 6.
				DrawUtil.writeRecord(store, levelIndex, solvedBits);
				DrawUtil.writeByte(store, 5, rank);
				DrawUtil.writeByte(store, 6, academyIntroSeen);
				break;

			case 4:
				// Best times go to record levelIndex.
				DrawUtil.writeRecord(store, levelIndex, bestTimes);
				break;
		}
		// Every case ends by persisting its store, so store must be a valid storeNames position.
		DrawUtil.saveStore(store, storeNames[store]);
	}

	private void loadRecord(byte store) {
		// Reads one store from DrawUtil into fields, filling defaults when the store does not
		// exist.
		switch (store) {
			case 0:
				if (DrawUtil.loadStore(store, storeNames[store])) {
					language = (byte) (DrawUtil.readByte(store, 0));
				} else {
					// -1 sends the splash to the language menu.
					language = -1;
				}
				break;

			case 1:
				if (DrawUtil.loadStore(store, storeNames[store])) {
					soundSetting = (byte) (DrawUtil.readByte(store, 0));
					theme = (byte) (DrawUtil.readByte(store, 2));
					firstVisit = (byte) (DrawUtil.readByte(store, 3));
				} else {
					// Defaults: sound on, theme 0, tutorial not yet offered.
					soundSetting = 1;
					theme = 0;
					firstVisit = 0;
				}
				break;

			case 2:
				if (DrawUtil.loadStore(store, storeNames[store])) {
					// All five slots are read; empty slots come back as the reader returns them.
					for (int i = 0; i < savedGames.length; i++) {
						savedGames[i] = DrawUtil.readRecord(store, i);
					}
				} else {
					// Without the store only the current slot is cleared.
					savedGames[saveSlot] = null;
				}
				break;

			case 3:
				if (DrawUtil.loadStore(store, storeNames[store])) {
					// Solved bits of record levelIndex, plus rank and the introduction flag.
					solvedBits = DrawUtil.readRecord(store, levelIndex);
					rank = (byte) (DrawUtil.readByte(store, 5));
					academyIntroSeen = (byte) (DrawUtil.readByte(store, 6));
				} else {
					// Create record stores
					solvedBits = new byte[(puzzlesPerLevel + 4) / 8 + 1];
					// New store: five zeroed records. (50 + 4) / 8 + 1 = 7 bytes hold bits 0 to
					// 55, covering 50 puzzles plus four academy entries.
					DrawUtil.writeRecord(store, 0, new byte[(puzzlesPerLevel + 4) / 8 + 1]); 
					DrawUtil.writeRecord(store, 1, new byte[(puzzlesPerLevel + 4) / 8 + 1]);
					DrawUtil.writeRecord(store, 2, new byte[(puzzlesPerLevel + 4) / 8 + 1]);
					DrawUtil.writeRecord(store, 3, new byte[(puzzlesPerLevel + 4) / 8 + 1]);
					DrawUtil.writeRecord(store, 4, new byte[(puzzlesPerLevel) / 8 + 1]);
					rank = 0;
					DrawUtil.writeByte(store, 5, rank);
					academyIntroSeen = 0;
					DrawUtil.writeByte(store, 6, academyIntroSeen);
				}
				break;

			case 4:
				if (DrawUtil.loadStore(store, storeNames[store])) {
					// Best times of record levelIndex.
					bestTimes = DrawUtil.readRecord(store, levelIndex);
				} else {
					// Three bytes per entry. With puzzlesPerLevel 50 this is 162 bytes.
					bestTimes = new byte[(puzzlesPerLevel + 4) * 3];
					// New store: five zeroed time records, three bytes per entry.
					DrawUtil.writeRecord(store, 0, new byte[(puzzlesPerLevel + 4) * 3]); 
					DrawUtil.writeRecord(store, 1, new byte[(puzzlesPerLevel + 4) * 3]);
					DrawUtil.writeRecord(store, 2, new byte[(puzzlesPerLevel + 4) * 3]);
					DrawUtil.writeRecord(store, 3, new byte[(puzzlesPerLevel + 4) * 3]);
					DrawUtil.writeRecord(store, 4, new byte[puzzlesPerLevel * 3]);
				}
				break;
		}
	}
	/**
	 * Erases progress, saves and settings and writes the empty stores back. The language is stored
	 * as -1, so the next start shows the language menu, while the current session keeps its
	 * language.
	 */
	private void eraseAllData() {
		// With no board, saveRecord(2) writes null into its slot.
		board = null;

		byte savedLanguage = language;
		language = -1;
		
		soundSetting = 1;
		firstVisit = 0;
		savedGames = new byte[5][];
		solvedBits = new byte[(puzzlesPerLevel + 16) / 8 + 1];
		// Records and stores are recreated with the same layout as at startup.
		DrawUtil.resetCache();

		DrawUtil.initCache();
		DrawUtil.createStore(0, 1);
		DrawUtil.createStore(1, 4);
		DrawUtil.createStore(2, 5);
		DrawUtil.createStore(3, 7);
		DrawUtil.createStore(4, 5);
		
		// Every pack and academy record starts with no solved bits and rank 0.
		DrawUtil.writeRecord(3, 0, new byte[(puzzlesPerLevel + 4) / 8 + 1]);
		DrawUtil.writeRecord(3, 1, new byte[(puzzlesPerLevel + 4) / 8 + 1]); 
		DrawUtil.writeRecord(3, 2, new byte[(puzzlesPerLevel + 4) / 8 + 1]); 
		DrawUtil.writeRecord(3, 3, new byte[(puzzlesPerLevel + 4) / 8 + 1]); 
		DrawUtil.writeRecord(3, 4, new byte[(puzzlesPerLevel + 4) / 8 + 1]); 
		rank = 0;
		DrawUtil.writeByte(3, 5, rank);
		academyIntroSeen = 0;
		DrawUtil.writeByte(3, 6, academyIntroSeen);
		
		bestTimes = new byte[(puzzlesPerLevel + 4) * 3];
		DrawUtil.writeRecord(4, 0, new byte[(puzzlesPerLevel + 4) * 3]); 
		DrawUtil.writeRecord(4, 1, new byte[(puzzlesPerLevel + 4) * 3]); 
		DrawUtil.writeRecord(4, 2, new byte[(puzzlesPerLevel + 4) * 3]); 
		DrawUtil.writeRecord(4, 3, new byte[(puzzlesPerLevel + 4) * 3]); 
		DrawUtil.writeRecord(4, 4, new byte[(puzzlesPerLevel) * 3]); 

		// Stores language -1 before the in-memory language is put back.
		saveRecord((byte) 0);
		language = savedLanguage; 

		// Stores the default sound and firstVisit with the current theme.
		saveRecord((byte) 1);
		// This leaves saveSlot at 4, so the save below writes record 4 of store 2.
		for (int i = 0; i < 5; i++) {
			saveSlot = (byte) i;
		}
		saveRecord( (byte) 2);
		saveRecord( (byte) 3);
		saveRecord( (byte) 4);
		System.gc();
	}

	/**
	 * Generates a random number within the specified range
	 */
	private int randomBelow(int range) {
		// range must be positive. The remainder lies in -(range-1) to range-1, and abs maps it
		// into 0 to range-1, so randomBelow(4) gives 0 to 3.
		return Math.abs(random.nextInt() % range);
	}
}
