import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
    private static final String[] lookupTable = new String[]{"KEN_KEN_LANGUAGE", "KEN_KEN_SETTINGS", "KEN_KEN_GAME", "KEN_KEN_PROGRESS", "KEN_KEN_TIME"};

    static {
        new StringBuffer();
        new Random();
    }

    private boolean initialized = false; 
    private byte phase = 0;
	private GameData midlet;
    private DrawUtil canvas;
    private FontLibrary font;
    private SoundPlayer controller; 
    private Image backgroundImage;
    private Image backgroundImage01;
    private Image backgroundImage02;
    private Image tile_top;
    private Image tile_middle;
    private Image tile_bottom;
    private Image bg_puzzle; 
    private Image[] softkeyImage;
    private Image arrow_up;
    private Image arrow_down;
    private Image arrow_up_highlighted;
    private Image arrow_down_highlighted;
    private Image background_image_03;
    private Image background;
    private Image gridLineHorizontalNormal;
    private Image gridLineVertical;
    private Image gridLineHorizontalBold;
    private Image gridLineVerticalBold;
    private Image[] cellIcon;
    private Image selectorImage;
    private Image[] arrowImage;
    private Image grid_imperfection;
    private Image cursor_cell_work_area;
    private Image icon_puzzle_todo;
    private Image icon_puzzle_completed;
    private Image icon_puzzle_inprogress;
    private Image cellRestricted;
    private Image cornerImage;
    private Image timerIcon;
    private Image counterBox;
    private Image timerFrame;
    private Image icon_exam_todo;
    private Image icon_exam_completed;
    private Image icon_exam_inprogress;
    private Image medal_completed;
    private Image arrow_right;
    private Image help_top_bar;
    private Image help_icon_cursor_cell;
    private Image help_medal_todo;
    private String[] labels;
    private String[][] menuEntries;
    /**
     * Starts at 1, unlike the other counters, which start at 0.
     */
    private byte difficulty2 = 1; 
    private byte[] soundData = new byte[]{0, 20, 40, 60, 80, 100}; 
    private byte[] choiceBuffer = new byte[2]; 
    public static byte theme = 0;
    private byte columnCount= 0;
    private byte rowCount = 0;
    private String headerText = null;
    private int boxWidth = 0;
    private int boxHeight = 0;
    private int offsetY = 0; 
    private int boardOffsetY = 0;
    private int animFrame = 0;
    private boolean running = true;
    private byte currentLevel2 = 0;
    private byte cursorCol2 = 0;  
    private byte cursorDigit = 0; 
    private boolean paused = false;
    private boolean blockKeys = false;
    // Input flags of the digit keys 0 to 9
    private static int[] digitKeyMasks = new int[]{524288, 262144, 131072, 65536, 32768, 16384, 8192, 4096, 2048, 1024};
    /**
     * Holds one bit per key pressed since the flags were last consumed. Repeated presses of the
     * same key before it is consumed count once. Digit d uses bit 0x80000 >> d, the same value as
     * digitKeyMasks[d]: 0 gives 0x80000, 9 gives 0x400.
     */
    private int pendingKeyFlags;
    private int displayLevel;
    private static byte screenState = 0;
    private static byte subState = -1;
    private static byte dialogId = -1;
    private static byte dialogType = 0;
    private Screen menu;
    private static byte menuPosition1 = -1;
    private static byte menuPosition2 = -1;
    private static byte menuPosition3 = -1;
    private static byte menuPosition4 = -1;
    private static byte menuPosition5 = -1;
    private static byte menuPosition6 = -1;
    private static byte menuPosition7 = -1;
    private static byte menuPosition8 = -1;
    private static byte menuPosition9 = -1;
    private static byte menuPosition10 = -1;
    private static byte menuPosition11 = -1;
    private static byte menuPosition12 = -1;
    private static byte menuPosition13 = -1;
    private static byte menuPosition14 = -1;
    private static byte menuPosition15 = -1;
    private static byte menuPosition16 = -1;
    private static byte menuPosition17 = -1;
    private static byte menuPosition18 = -1;
    private static byte menuPosition19 = -1;
    private static byte menuPosition20 = -1;
    private static byte menuPosition21 = -1;
    private static byte menuPosition22 = -1;
    private static byte menuPosition23 = -1;
    private static byte menuPosition24 = -1;
    private static byte menuPosition25 = -1;
    private static byte menuPosition26 = -1;
    private static byte menuPosition27 = -1;
    private static byte menuPosition28 = -1;
    private static byte menuPosition29 = -1;
    private static byte menuPosition30 = -1;
    private static byte menuPosition31 = -1;
    private static String[] cachedTexts = null;
    private TextBox textBox; 
    private int frameCounter = 0;
    private byte ticker = 0; 
    private byte[] cellCounts = new byte[4];
    private byte[][][] cellLists = new byte[4][][];
    private int textBottomY = 0;
    private boolean compact = false; 
    private byte animationStep = 0; 
    private byte gridSize = 0; 
    private short[][][] cageTable;
    private byte[][] board;
    private byte[] candidateMaskA;
    private byte[] flags;
    private int cursorX = 0;
    private int cursorY = 0;
    private int currentSlot = 0;
    private byte chunkIndex = 0;
    private byte difficulty = 0;
    private String[] difficultyNames = new String[]{"Apprentice/", "Amateur/", "Professional/", "Master/", "Genius/", "academy/", "tutorial/"};
    private String[] medalNames = new String[]{"NOVICE", "APPRENTICE", "AMATEUR", "PROFESSIONAL", "MASTER", "GENIUS"};
    private String clueText = "";
    private Random random = new Random(System.currentTimeMillis());
    private boolean gameOver = false;
    private byte[] solution = null;
    private short pageOffset = 50;
    private boolean hintsEnabled = false;
    private int boardSize = 0;
    private int boardSize2 = 0;
    private int[][] cellValues = null;
    private int boardX = 0;
    private int boardY = 0;
    private long elapsedMillis = 0L;
    private long lastTick = 0L;
    private byte cursorCol = 5; 
    /**
     * Sized from cursorCol, so this field must stay declared after cursorCol; with cursorCol at 5
     * the array gets 6 slots.
     */
    private byte[][] historyBuffers = new byte[cursorCol + 1][];
    private byte currentLevel = 0; 
    private boolean confirmed = false; 
    private byte flashColumn = 0;
    /**
     * Zero until a layout step assigns it.
     */
    private int bandWidth =  0; 
    private byte bonusLevel = 0; 
    private byte[] cellStates = null;
    private byte flashTimer = 0;
    private byte bonusCount = 0;
    private int animationTicks = 0;
    private boolean fadeIn = false;
    private boolean puzzleIncomplete = true;
    private long autosaveTime = 0L;
    private static byte currentLevelIndex = 0;
    private byte[][] choiceData = new byte[5][];
    private boolean groupSelected = false; 
    private boolean needsRedraw = false; 
    private int columns = 0;
    private int gridRows = 0;
    private int availableHeight = 0;
    private int gridX = 0;
    private int gridY = 0;
    private int cellGapX = 0;
    private int cellGapY = 0;
    private int cellIndex = 0;
    private int gridWidth = 0;
    private int gridHeight = 0;
    private int cellSpacing = 0;
    private byte[] bitmask = null;
    private byte[] timeData = null;
    private long[][] answerTable = null;
    private String[] menuItems = null;
    private byte hintLevel = 0;
    private int boardHeight = 0;
    private static boolean debugMode = false; 
    private byte blinkPhase = 0; 
    private int animStep = 0; 
    private boolean compactLayout = false;
    private String saveName = null; 
    private String loadName = null; 
    private byte lastKey = -1; 
    private String defaultFontName = null;
    private byte cursorIndex = 0; 
    private int drawX = 0; 
    private int drawY = 0;
    private byte activeMenu = 0;
    private int listHeight = 0; 
    private int bonusValue = 0; 
    private byte scrollTop = 0; 
    private byte pageIndex = 0;
    private int pageCount = 0;
    private int clockY= 0;
    private byte firstVisit = 0; 
    private int dialogHeight = 0;
    private int dialogY = 0; 
	private byte filterMode = 0; 
	private boolean hasTimer =  false; 
	private boolean showTimer = false;
	private boolean undoMoveDone = false; 
	private boolean blinking = false; 
	private long elapsedMs = 0L; 
	private byte bonusType = 0; 
	private int dialogTextIndex = 0; 
	private byte attempts = 3; 
	private byte lastMove = 0; 
	private long elapsedMillis2 = 0L; 
	private byte[] candidateCells = null; 
	private byte chosenCell = 0;
	private boolean ready = false;

    public PuzzleGame(GameData midlet) {
	    byte[] puzzleIndexMap = new byte[]{50, 54, 57, 50, 57};
	    byte[] incompleteExams = new byte[]{5, 3, 5, 3, 0, 2, 0};
    	this.midlet = midlet;
    	// Both choices start unset, with -1.
    	setChoice((byte) -1, (byte) -1);
    }

    public final void initGame(final DrawUtil canvas) {
      	this.canvas = canvas;
      	// Called before any image is loaded, so a screen of the wrong size starts paused with keys
      	// blocked.
      	adjustForSize(canvas.getWidth(), canvas.getHeight());
        this.canvas.prepare();
        backgroundImage = DrawUtil.loadImage("/capcom_logo.png");
        DrawUtil.resetCache();
        DrawUtil.initCache();
        DrawUtil.setPoolSize(0, 1);
        DrawUtil.setPoolSize(1, 4);
        DrawUtil.setPoolSize(2, 5);
        DrawUtil.setPoolSize(3, 7);
        DrawUtil.setPoolSize(4, 5);
        // The three records are read before the slot loop below, because that loop checks
        // choiceData.
        this.loadRecord((byte) 0);
        this.loadRecord((byte) 1);
        this.loadRecord((byte) 2);
        // Picks the first of the 5 slots that has choice data. If every slot is empty, the loop
        // runs out and currentLevelIndex stays at 4.
        for (int i = 0; i < 5; ++i) {
           	currentLevelIndex = (byte) i;
           	if (choiceData[currentLevelIndex] != null) {
           		break;
           	}
        }
        // The fonts must be loaded before MenuScreen is built, because it takes this.font.
        this.loadFonts();
        this.menu = new MenuScreen(this.font, canvas);
        this.menuEntries = new String[5][7];
        for (int i = 0; i < 5; ++i) {
        	canvas.loadTexts(menuEntries[i], "boot", 5, i, 7, true);
        }
        this.softkeyImage = new Image[5];
        for (int i = 0; i < this.softkeyImage.length; ++i) {
        	softkeyImage[i] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/softkeys/icon_").append(i).append(".png").toString());
        }
        this.arrow_up= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_up.png").toString());
        this.arrow_down= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_down.png").toString());
        this.arrow_up_highlighted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_up_highlighted.png").toString());
        this.arrow_down_highlighted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/arrow_down_highlighted.png").toString());
        screenState = 0;
        // Centres the board on the 128x160 screen and lifts it 9 pixels above the middle. With
        // boardSize 100 this gives boardX 14 and boardY 21.
        this.boardX = 64 - this.boardSize / 2;
        this.boardY = 80 - this.boardSize / 2 - 9;
        this.cellValues = new int[6][];
        this.cellStates = new byte[6];
        this.backgroundImage01 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_image01.png").toString());
        this.backgroundImage02 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_image02.png").toString());
        this.tile_top = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_top.png").toString());
        this.tile_middle= DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_middle.png").toString());
        this.tile_bottom = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/background_tile_bottom.png").toString());
        // One tile more than fits, so that truncated division still fills the 128-pixel width: a
        // 40-pixel tile gives 128 / 40 + 1 = 4 tiles, 160 pixels.
        this.columnCount = (byte) (128 / this.tile_top.getWidth() + 1);
        // The same rule applied down the 160-pixel height, using the bottom tile's height.
        this.rowCount = (byte) (160 / this.tile_bottom.getHeight() + 1);
      
        this.defaultFontName = DrawUtil.getDefaultFontName();
    
        // Ends the loading batch started by resetCache and initCache above. The pool sizes for
        // slots 0 to 4 are set before any record or font loads.
        DrawUtil.finishLoading();
        this.boxWidth = 21;
        this.boxHeight = 42;
        this.boardOffsetY = 125;
        DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/grid/line_vertical_6x6_normal.png").toString()); 
        DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(PuzzleGame.theme).append("/grid/line_horizontal_6x6_bold.png").toString());
        this.finishInit();
    }

	private void loadFonts() {
		// The old font is released and collected before the new one is built, so both never need
		// memory at the same time.
		this.font = null;
		System.gc();
		this.font = new FontLibrary();
		this.font.loadFont(0, new StringBuffer().append("").append(PuzzleGame.theme).append("/fontlib_title").toString(), (byte) 4, (byte) 9);
		this.font.loadFont(2, new StringBuffer().append("").append(PuzzleGame.theme).append("/fontlib_number").toString(), (byte) 1, (byte) 5);
		this.font.loadFont(1, new StringBuffer().append("").append(PuzzleGame.theme).append("/fontlib_main").toString(), (byte) 2, (byte) 7);
	}

    private void resetState() {
    	// Key presses from the previous screen are dropped, so they do not act on screen 3.
    	clearInputFlags();
     	animationStep = 0;
     	screenState = 3;
    }

    private void exitGame() {
    	running = false;
		paused = true;
		// References are cleared and memory collected before the platform is asked to exit.
		controller = null;
		font = null;
		System.gc();
		midlet.exitApp();
    }

	/**
	 * Only screens 5 and 4 react beyond setting the paused flag. Screen 5 jumps to screen 3 with
	 * dialog 21 and returns early.
	 */
	public final void pause() {
     	paused = true;

     	if (screenState == 5) {
     		dialogId = 21;
     		// The current screen is saved into dialogType before resetState overwrites screenState
     		// with 3, so these two lines must keep this order.
     		dialogType = screenState;
     		resetState();
     		stopSound();
     		return;
     	}
     	// On screen 4, textBox and labels must already be set, since labels[20] is shown here.
     	if (screenState == 4) {
            subState = 1;
            stopSound();
            setChoice((byte) 1, (byte) -1);
        	textBox.setText(labels[20], 64, 80, 115, 38, 0, true);
     	}
    }

    public final void resume() {
       	paused = false;
       	stopSound();
    }

    private void clearInputFlags() {
        pendingKeyFlags = 0;
        displayLevel = 0;
    }

    // Records a key press as a bit in the pending input flags
    public final void handleKey(int keyCode) {
        if (blockKeys) {
            return;
        }

        // The raw key code is kept even when it maps to no flag.
        displayLevel = keyCode;

        // The negative codes are handset key codes rather than Canvas constants; each gets its own
        // low bit, from 0x2 to 0x200.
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
	 * Layout coordinates assume a 128x160 screen. Input is accepted when the width is 128 or the
	 * height is 160; any other size pauses the game and ignores keys until the size changes back.
	 */
	public final void adjustForSize(int width, int height) {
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
     * reloaded first, through loadFonts.
     */
    private void reloadImages() {
        this.loadFonts();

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
        // Built from the current grid size: gridSize 6 gives "6x6", and so names such as
        // line_horizontal_6x6_bold.png.
        String gridSuffix = new StringBuffer().append("").append(gridSize).append("x").append(gridSize).toString();
        // A grid line image is reloaded only if one is already loaded. One that is still null
        // stays null.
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
	    // Loaded only once and only under theme 1. A later theme change keeps the image already
	    // held.
	    if (this.grid_imperfection == null && theme == 1) {
	    	this.grid_imperfection = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/grid/grid_imperfection.png").toString());
	    }
	    // Loaded only once and only under theme 0. The even slots hold the 01_ frames and the odd
	    // slots the 02_ frames for up, down, left and right.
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
	// Like the grid lines, the icons are rebuilt only if a set already exists.
	if (this.cellIcon != null) {
		// Three variants (plain, green, red) for the write icon and for each digit, plus one erase
		// icon. gridSize 6 gives 7 * 3 + 1 = 22 slots: 0 to 2 for write, 3i to 3i+2 for digit i,
		// and slot 21 for erase.
		this.cellIcon = new Image[(1 + this.gridSize) * 3 + 1];
		this.cellIcon[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write.png").toString());
		this.cellIcon[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write_green.png").toString());
		this.cellIcon[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_write_red.png").toString());
		for (int i = 1; i <= gridSize; ++i) {
			this.cellIcon[i * 3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(i).append(".png").toString());
			this.cellIcon[i * 3 + 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(i).append("_green.png").toString());
			this.cellIcon[i * 3 + 2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_0").append(i).append("_red.png").toString());
		}
		this.cellIcon[this.cellIcon.length - 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/icon_erase.png").toString());
	}
	if (this.selectorImage != null) {
		this.selectorImage = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(theme).append("/selector.png").toString());
	}
        // Lets the images replaced above be reclaimed before play goes on.
        System.gc();
    }

	/**
	 * Leaves animationStep at 17 whenever it starts at 16 or below. A larger value is left as it
	 * is.
	 */
	private void advanceCounter() {
 		while (animationStep <= 16) {
 			++animationStep;
 		}
	}


}
