import javax.microedition.lcdui.Image;

/**
 * Runs the game's screen state machine. A screen change sets dialogId to the target and dialogType
 * to the origin, then calls resetState2. State 3 sets up the screen named by dialogId and then
 * switches screenState to it.
 */
public final class PuzzleGame {
    private boolean initialized = false;
    private byte initStage;
    private GameData midlet;
    private DrawUtil canvas;
    private FontLibrary font;
    private SoundPlayer controller;
    private Image background;
    private Image background2;
    private Image headerImage;
    private Image footerImage;
    private Image[] frameImages;
    private Image arrowDownImage;
    private Image arrowUpHighlightedImage;
    private Image arrowDownHighlightedImage;
    private Image arrowUpImage;
    private Image gridBackground;
    private Image background3;
    private Image gridFrameImage;
    private Image gridHorizontalNormalImage;
    private Image gridVerticalImage;
    private Image[] tileImages;
    private Image cursor;
    private Image puzzleToDoIcon;
    private Image puzzleCompletedIcon;
    private Image puzzleInProgressIcon;
    private Image cellBlocked;
    private Image cornerImage;
    private Image timerIcon;
    private Image counterBox;
    private Image timerFrame;
    private Image timerBackground;
    private Image examToDoIcon;
    private Image examCompletedIcon;
    private Image examInProgressIcon;
    private Image examFrame;
    private Image footer;
    private Image bannerImage;
    private Image clockFace;
    private String[] labels;
    private String[][] menuEntries;
    private byte difficulty2;
    private byte[] soundData;
    /**
     * Theme in the range 0 to 2; it wraps in state 9.
     */
    public static byte themeIndex;
    private int animFrame;
    private int offsetY;
    private boolean running;
    /**
     * Language index, also the row of menuEntries. -1 means no language has been chosen yet.
     */
    private byte currentLevel2;
    private byte cursorCol2;
    private byte cursorDigit;
    private boolean paused;
    private int pendingKeyFlags;
    private int displayLevel;
    /**
     * Current screen. In state 3 the screen named by dialogId is prepared before screenState takes
     * its value.
     */
    private static byte screenState;
    private static byte subState;
    /**
     * Screen to enter next.
     */
    private static byte dialogId;
    /**
     * Screen the next one was reached from. Targets use it to route back and to pick variants; 0
     * and 1 mark the startup flow.
     */
    private static byte dialogType;
    private ListWidget menu;
    /**
     * Positions of main menu entries. State 4 compares both the list selection and hintLevel
     * against them.
     */
    private static byte firstItemIndex;
    private static byte menuIdBack;
    private static byte menuIdOptions;
    private static byte fourthItemIndex;
    private static byte fifthItemIndex;
    private static byte focusIndex;
    private static byte labelIndex0;
    private static byte eraseSlot;
    private static byte labelIndex2;
    private static byte labelIndex3;
    private static byte cancelSlot;
    private static byte cheatIdxA;
    private static byte cheatIdxB;
    private static byte cheatIdxC;
    private static byte cheatIdxD;
    private static byte cheatIdxE;
    private static byte cheatIdxF;
    private static byte cheatIdxG;
    private static byte cheatIdxH;
    private static byte cheatIdxI;
    private static byte cheatIdxJ;
    private TextBox textBox;
    private int frameCounter;
    private byte branchChoice;
    private int textBottomY;
    private byte animationStep;
    private int currentSlot;
    private byte chunkIndex;
    private byte difficulty;
    /**
     * Number of slots in the state 20 grid; the cursor is clamped to pageOffset - 1.
     */
    private short pageOffset;
    /**
     * Refreshed every frame outside states 5 and 20, which use it as a start time.
     */
    private long lastTick;
    private byte menuPhase;
    private byte currentLevel;
    private boolean confirmed;
    private byte flashColumn;
    private byte bonusLevel;
    private byte flashTimer;
    private byte bonusCount;
    /**
     * Holds a group index times 4 in the bits above the low two.
     */
    private int animationTicks;
    private static final String[] storeNames;
    private static byte currentLevelIndex;
    private byte[][] choiceData;
    private boolean groupSelected;
    private boolean needsRedraw;
    private int columns;
    private int gridRows;
    /**
     * First visible slot of the state 20 grid. It always moves by columns and never goes below 0.
     */
    private int dragEndX;
    private int dragEndY;
    private int downBlink;
    /**
     * One bit per slot, lowest bit first within each byte.
     */
    private byte[] bitmask;
    private long[][] answerTable;
    private String[] menuItems;
    private byte hintLevel;
    private static boolean debugMode;
    private byte blinkPhase;
    private int animStep;
    private boolean compactLayout;
    private String saveName;
    private String loadName;
    /**
     * Menu index to preselect in the next dialog 14. -1 selects the first item.
     */
    private byte lastKey;
    private String defaultFontName;
    private byte firstVisit;
    private byte filterMode;
    private boolean hasTimer;
    private boolean showTimer;
    private boolean blinking;
    private boolean dirtyBoard;
    private long elapsedMs;
    private byte bonusType;

    /**
     * Runs one frame: it handles the current screen, advances the pulse value and the sound
     * player, then drops leftover input and flushes the canvas. It does nothing until running is
     * set.
     */
    public final void update() {
        if (!running) {
            return;
        }
        try {
            // States 5 and 20 keep lastTick, so it measures time since they last set it. State 20
            // compares it against a 4000 ms message timeout. Every other state refreshes it on
            // each frame.
            if (screenState != 5 && screenState != 20) {
                lastTick = System.currentTimeMillis();
            }
            screenSwitch: switch (screenState) {
                case 0:
                    {
                        PuzzleGame game = this;
                        int ready = 0;
                        // The splash lasts 20 frames before its background is released and sound
                        // is set up.
                        game.frameCounter++;
                        if (game.frameCounter >= 20) {
                            game.frameCounter = 0;
                            ready = 1;
                        }
                        if (ready != 0) {
                            game.background = null;
                            System.gc();
                            game.initSound();
                            // With no language chosen yet, the language menu opens with origin 0
                            // instead of loading strings.
                            if (game.currentLevel2 == -1) {
                                game.currentLevel2 = 0;
                                dialogId = 1;
                                dialogType = 0;
                                game.resetState2();
                                break;
                            }
                            game.labels = new String[161];
                            game.canvas.loadStrings(game.labels, "text", 5, game.currentLevel2, 161, true);
                            game.loadName = game.labels[23];
                            game.saveName = game.labels[3];
                            dialogId = 14;
                            dialogType = 0;
                            game.resetState2();
                        }
                        break;
                    }
                case 1:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                            ListWidget list;
                            // Moving the highlight previews the language: the title and
                            // currentLevel2 follow the highlighted row before anything is chosen.
                            if ((list = game.menu).selectedIndex != game.cursorDigit) {
                                game.animFrame = 0;
                                ListWidget titleList;
                                game.setTitle(game.menuEntries[(titleList = game.menu).selectedIndex][1]);
                                ListWidget languageList;
                                game.currentLevel2 = (languageList = game.menu).selectedIndex;
                            }
                            ListWidget cursorList;
                            game.cursorDigit = (cursorList = game.menu).selectedIndex;
                        }
                        ListWidget list;
                        if ((list = game.menu).itemChosen) {
                            ListWidget chosenList;
                            game.currentLevel2 = (chosenList = game.menu).selectedIndex;
                            game.saveRecord((byte) 0);
                            game.labels = new String[161];
                            game.canvas.loadStrings(game.labels, "text", 5, game.currentLevel2, 161, true);
                            // From startup the flow continues to dialog 14 with origin 1. From
                            // anywhere else it returns to the screen that opened this menu.
                            switch (dialogType) {
                                case 0:
                                    game.loadName = game.labels[23];
                                    game.saveName = game.labels[3];
                                    dialogId = 14;
                                    dialogType = 1;
                                    game.resetState2();
                                    break;
                                default:
                                    dialogId = dialogType;
                                    dialogType = screenState;
                                    game.resetState2();
                                    break;
                            }
                        }
                        if (game.consumeFlag(512)) {
                            // Backing out restores the language kept in cursorCol2, undoing the
                            // preview. At startup (origin 0) it exits the game instead.
                            game.currentLevel2 = game.cursorCol2;
                            switch (dialogType) {
                                case 0:
                                    game.exitGame();
                                    break;
                                default:
                                    dialogId = dialogType;
                                    dialogType = screenState;
                                    game.resetState2();
                                    break;
                            }
                        }
                        break;
                    }
                case 3:
                    {
                        PuzzleGame game = this;
                        animationStep++;
                        switch (dialogId) {
                            case 1:
                                game.loadLanguageImages();
                                game.buildLanguageMenu();
                                switch (dialogType) {
                                    case 0:
                                        game.setChoice((byte) 0, (byte) 4);
                                        break;
                                    default:
                                        game.setChoice((byte) 0, (byte) 2);
                                        break;
                                }
                                break;
                            case 4:
                                game.buildMainMenu();
                                game.setChoice((byte) 0, (byte) 4);
                                break;
                            case 5:
                                game.loadLevelResources();
                                game.setChoice((byte) -1, (byte) 3);
                                break;
                            case 6:
                            case 7:
                                game.buildSlotMenu();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 9:
                                game.buildSettingsMenu();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 10:
                                game.skipLoadingSteps();
                                game.buildLevelMenu();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 11:
                                game.buildScoresView();
                                game.setChoice((byte) -1, (byte) 2);
                                break;
                            case 12:
                                {
                                    game.idleStep1();
                                    PuzzleGame screen = game;
                                    game.setTitle(game.labels[22]);
                                    subState = 0;
                                    String[] items = {screen.menuEntries[screen.currentLevel2][5], screen.menuEntries[screen.currentLevel2][4]};
                                    ((LevelListView) screen.menu).setItems(items, 64, 80, 2, 0, 0, false);
                                    ((LevelListView) screen.menu).setCenterY(160 - screen.frameImages[0].getHeight() - ((LevelListView) screen.menu).getContentHeight() / 2);
                                    // Example: frame 20, menu 30, header 20 and footer 30 give 160
                                    // - 20 - 7 - 30 - (20 + 30 * 69 / 100) = 63, and boxY = 103 -
                                    // 63 / 2 = 72.
                                    int boxHeight = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight()
                                            - (screen.headerImage.getHeight() + screen.footerImage.getHeight() * 69 / 100);
                                    int boxY = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight() - boxHeight / 2;
                                    screen.textBox.setText(screen.labels[22], 64, boxY, 112, boxHeight, 1, true);
                                    // Short texts get a box sized to their line count
                                    if (TextBox.getLineCount() < 3) {
                                        // With top and bottom images of 6 and a line height of 12,
                                        // three lines give 6 + 6 + 3 * 14 = 54.
                                        int fittedHeight = screen.textBox.topImage.getHeight() + screen.textBox.bottomImage.getHeight() + 3 * (FontLibrary.getLineHeight() + 2);
                                        int fittedY = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight() - fittedHeight / 2;
                                        screen.textBox.setText(screen.labels[22], 64, fittedY, 112, fittedHeight, 1, true);
                                    }
                                    game.setChoice((byte) 0, (byte) 2);
                                    break;
                                }
                            case 14:
                                {
                                    game.skipStep();
                                    PuzzleGame screen = game;
                                    game.setTitle(game.loadName);
                                    String[] items = {screen.menuEntries[screen.currentLevel2][4], screen.menuEntries[screen.currentLevel2][5]};
                                    ((LevelListView) screen.menu).setItems(items, 64, 80, 2, 0, 0, false);
                                    ((LevelListView) screen.menu).setCenterY(160 - screen.frameImages[0].getHeight() - ((LevelListView) screen.menu).getContentHeight() / 2);
                                    if (screen.textBox == null) {
                                        screen.textBox = new TextBox(screen.canvas, screen.font);
                                    }
                                    int boxWidth = 0;
                                    int boxX = 0;
                                    // Unlike dialog 12, the 23 is taken inside the parentheses, so
                                    // this box is 23 taller for the same images.
                                    int boxHeight = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight()
                                            - (screen.headerImage.getHeight() + screen.footerImage.getHeight() * 69 / 100 - 23);
                                    int boxY = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight() - boxHeight / 2;
                                    screen.textBox.setText(screen.saveName, 64, boxY, 112, boxHeight, 1, true);
                                    // Texts of up to three lines get a box sized for four, and
                                    // fittedY moves it down by 2.
                                    if (TextBox.getLineCount() < 4) {
                                        int fittedHeight = screen.textBox.topImage.getHeight() + screen.textBox.bottomImage.getHeight() + 4 * (FontLibrary.getLineHeight() + 2);
                                        int fittedY = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight() - fittedHeight / 2 + 2;
                                        screen.textBox.setText(screen.saveName, 64, fittedY, 112, fittedHeight, 1, true);
                                    }
                                    // lastKey is cleared after use. Callers set it to 1 before a
                                    // confirmation that should start on the second item.
                                    if (screen.lastKey == -1) {
                                        screen.menu.setSelectedIndex((byte) 0);
                                    } else {
                                        screen.menu.setSelectedIndex(screen.lastKey);
                                    }
                                    screen.lastKey = -1;
                                    // Only the startup flow, with origin 0 or 1, passes -1 as the
                                    // second setChoice argument.
                                    if (dialogType != 0 && dialogType != 1) {
                                        game.setChoice((byte) 0, (byte) 2);
                                        break;
                                    }
                                    game.setChoice((byte) 0, (byte) -1);
                                    break;
                                }
                            case 15:
                                game.layoutTimerHint();
                                game.setChoice((byte) 1, (byte) -1);
                                break;
                            case 16:
                                game.buildOptionsMenu();
                                game.advancePhase();
                                game.setChoice((byte) 1, (byte) 2);
                                break;
                            case 17:
                                game.skipSetupSteps();
                                game.buildHelpMenu();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 20:
                                game.loadPuzzleIcons();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 21:
                                game.buildGameMenu();
                                game.idleStep0();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 22:
                                {
                                    game.loadPhotoOne();
                                    PuzzleGame screen = game;
                                    game.setTitle(game.labels[29]);
                                    screen.textBottomY = 0;
                                    // The default textBottomY is header + 69% of the footer - 23 +
                                    // 5% of the banner. With 20, 30 and 20 that is 20 + 20 - 23 +
                                    // 1 = 18.
                                    screen.textBottomY = screen.headerImage.getHeight() + screen.footerImage.getHeight() * 69 / 100 - 23
                                            + screen.bannerImage.getHeight() * 5 / 100;
                                    int boxWidth = 0;
                                    int boxX = 0;
                                    int boxHeight = 160 - screen.frameImages[0].getHeight() - 7 - (screen.headerImage.getHeight()
                                            + screen.footerImage.getHeight() * 69 / 100 - 23
                                            + (screen.bannerImage.getHeight() + screen.bannerImage.getHeight() * 10 / 100));
                                    int boxY = 160 - screen.frameImages[0].getHeight() - 7 - boxHeight / 2;
                                    String text = screen.labels[98];
                                    screen.textBox.setText(text, 64, boxY, 115, boxHeight, 1, false);
                                    if (TextBox.getLineCount() < 2) {
                                        int fittedHeight = screen.textBox.topImage.getHeight() + screen.textBox.bottomImage.getHeight() + 2 * (FontLibrary.getLineHeight() + 2);
                                        int fittedY = 160 - screen.frameImages[0].getHeight() - 7 - fittedHeight / 2;
                                        screen.textBox.setText(text, 64, fittedY, 115, fittedHeight, 1, true);
                                        // When the text fits on one line, the banner is placed
                                        // against the shrunken box. With fittedY 100, height 40
                                        // and banner 20 this gives 100 - 20 - 20 - 1 = 59.
                                        screen.textBottomY = fittedY - fittedHeight / 2 - screen.bannerImage.getHeight() - screen.bannerImage.getHeight() * 5 / 100;
                                    }
                                    game.setChoice((byte) 1, (byte) -1);
                                    break;
                                }
                            case 23:
                                game.loadPhotoSet();
                                game.buildPhotoMenu();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 24:
                                game.loadPuzzleIcons2();
                                game.layoutItems();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 25:
                                {
                                    game.loadPhotoAndMedals();
                                    PuzzleGame screen = game;
                                    game.setTitle(game.labels[21]);
                                    screen.textBottomY = 0;
                                    screen.textBottomY = screen.headerImage.getHeight() + screen.footerImage.getHeight() * 69 / 100 - 23
                                            + screen.footer.getHeight() * 5 / 100;
                                    int boxWidth = 0;
                                    int boxX = 0;
                                    int boxHeight = 160 - screen.frameImages[0].getHeight() - 7 - (screen.headerImage.getHeight()
                                            + screen.footerImage.getHeight() * 69 / 100 - 23
                                            + (screen.footer.getHeight() + screen.footer.getHeight() * 10 / 100));
                                    int boxY = 160 - screen.frameImages[0].getHeight() - 7 - boxHeight / 2;
                                    // animationTicks holds the group times 4, so the group label
                                    // is 101 + group. Ticks of 9 give group 2 and label 103.
                                    int group = screen.animationTicks / 4;
                                    String text = new StringBuffer().append(screen.labels[105]).append(" ")
                                            .append(screen.labels[group + 101]).append(screen.labels[106]).append(screen.labels[109])
                                            .append(" ").append(screen.labels[113 + screen.bonusCount]).toString();
                                    screen.textBox.setText(text, 64, boxY, 112, boxHeight, 1, false);
                                    if (TextBox.getLineCount() < 2) {
                                        int fittedHeight = screen.textBox.topImage.getHeight() + screen.textBox.bottomImage.getHeight() + 2 * (FontLibrary.getLineHeight() + 2);
                                        int fittedY = 160 - screen.frameImages[0].getHeight() - 7 - fittedHeight / 2;
                                        screen.textBox.setText(text, 64, fittedY, 115, fittedHeight, 1, true);
                                        screen.textBottomY = fittedY - fittedHeight / 2 - screen.footer.getHeight() - screen.footer.getHeight() * 5 / 100;
                                    }
                                    game.setChoice((byte) 1, (byte) -1);
                                    break;
                                }
                            case 26:
                                {
                                    game.idleStep2();
                                    PuzzleGame screen = game;
                                    game.setTitle(game.labels[30]);
                                    subState = 0;
                                    // The second item's label depends on whether bonusCount has
                                    // reached 4.
                                    String[] items = {screen.labels[5], screen.bonusCount < 4 ? screen.labels[6] : screen.labels[7]};
                                    ((LevelListView) screen.menu).setItems(items, 64, 80, 2, 0, 1, true);
                                    ((LevelListView) screen.menu).setCenterY(160 - screen.frameImages[0].getHeight() - ((LevelListView) screen.menu).getContentHeight() / 2);
                                    int boxWidth = 0;
                                    int boxX = 0;
                                    int boxHeight = 160 - screen.frameImages[0].getHeight() - ((LevelListView) screen.menu).getContentHeight()
                                            - (screen.headerImage.getHeight() + screen.footerImage.getHeight() * 69 / 100 - 23);
                                    int boxY = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight() - boxHeight / 2;
                                    screen.textBox.setText(new StringBuffer().append(screen.labels[110]).append(" ")
                                            .append(screen.labels[113 + screen.bonusCount]).append(" ").append(screen.labels[111]).toString(),
                                            64, boxY, 112, boxHeight, 1, false);
                                    if (TextBox.getLineCount() < 2) {
                                        int fittedHeight = screen.textBox.topImage.getHeight() + screen.textBox.bottomImage.getHeight() + 2 * (FontLibrary.getLineHeight() + 2);
                                        int fittedY = 160 - screen.frameImages[0].getHeight() - 7 - ((LevelListView) screen.menu).getContentHeight() - fittedHeight / 2;
                                        screen.textBox.setText(new StringBuffer().append(screen.labels[110]).append(" ")
                                                .append(screen.labels[113 + screen.bonusCount]).append(" ").append(screen.labels[111])
                                                .toString(), 64, fittedY, 112, fittedHeight, 1, true);
                                    }
                                    game.setChoice((byte) 1, (byte) -1);
                                    break;
                                }
                            case 27:
                                game.idleStep3();
                                game.buildDifficultyMenu();
                                game.setChoice((byte) 1, (byte) -1);
                                break;
                            case 28:
                                game.idleStep4();
                                game.finishStep();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            case 99:
                                game.idleStep5();
                                game.buildCheatMenu();
                                game.setChoice((byte) 0, (byte) 2);
                                break;
                            default:
                                break;
                        }
                        // This case runs on every frame of the transition, so the screen for
                        // dialogId is set up again each frame. screenState takes dialogId only
                        // after animationStep passes 16. Entering the main menu (4) starts the
                        // theme sound.
                        if (game.animationStep > 16) {
                            if ((screenState = dialogId) == 4) {
                                game.playSoundEffect((int) themeIndex);
                            }
                            game.animFrame = 0;
                        }
                        break;
                    }
                case 4:
                    {
                        PuzzleGame game = this;
                        switch (subState) {
                            case 0:
                                {
                                    // Compact layout drives the list widget. Otherwise hintLevel
                                    // steps through menuItems with flags 8 and 16, the same flags
                                    // that move a row up and down in state 20.
                                    if (game.compactLayout) {
                                        if (game.menu != null) {
                                            game.menu.update();
                                            game.menu.handleInput(game.displayLevel);
                                        }
                                        if (game.menu.isItemChosen()) {
                                            game.stopSound();
                                            if (game.menu.getSelectedIndex() == focusIndex) {
                                                dialogId = 11;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.menu.getSelectedIndex() == fifthItemIndex) {
                                                dialogId = 12;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.menu.getSelectedIndex() == fourthItemIndex) {
                                                dialogId = 10;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.menu.getSelectedIndex() == menuIdOptions) {
                                                dialogId = 9;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.menu.getSelectedIndex() == menuIdBack) {
                                                dialogId = 6;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.menu.getSelectedIndex() == firstItemIndex) {
                                                dialogId = 16;
                                                dialogType = 4;
                                                game.resetState2();
                                            }
                                        }
                                    } else {
                                        if (game.consumeFlag(8)) {
                                            game.hintLevel--;
                                            // The menuIdBack entry is skipped unless debugMode is
                                            // set. The fifthItemIndex entry is skipped when
                                            // defaultFontName is null, the value state 12 passes
                                            // to DrawUtil.openLink. At most one entry is skipped
                                            // per step.
                                            if (game.hintLevel == menuIdBack && !debugMode) {
                                                game.hintLevel--;
                                            } else if (game.hintLevel == fifthItemIndex && game.defaultFontName == null) {
                                                game.hintLevel--;
                                            }
                                            if (game.hintLevel < 0) {
                                                game.hintLevel = (byte) (game.menuItems.length - 1);
                                            }
                                        }
                                        if (game.consumeFlag(16)) {
                                            game.hintLevel++;
                                            if (game.hintLevel == menuIdBack && !debugMode) {
                                                game.hintLevel++;
                                            } else if (game.hintLevel == fifthItemIndex && game.defaultFontName == null) {
                                                game.hintLevel++;
                                            }
                                            if (game.hintLevel >= game.menuItems.length) {
                                                game.hintLevel = 0;
                                            }
                                        }
                                        if (game.consumeFlag(256) || game.consumeFlag(32)) {
                                            game.stopSound();
                                            if (game.hintLevel == firstItemIndex) {
                                                dialogId = 16;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.hintLevel == menuIdBack) {
                                                dialogId = 6;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.hintLevel == menuIdOptions) {
                                                dialogId = 9;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.hintLevel == fourthItemIndex) {
                                                dialogId = 10;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.hintLevel == fifthItemIndex) {
                                                dialogId = 12;
                                                dialogType = 4;
                                                game.resetState2();
                                            } else if (game.hintLevel == focusIndex) {
                                                dialogId = 11;
                                                dialogType = 4;
                                                game.resetState2();
                                            }
                                        }
                                    }
                                    game.consumeFlag(4096);
                                    // Back from the main menu opens dialog 14 with origin 4, whose
                                    // first choice exits the game.
                                    if (game.consumeFlag(512)) {
                                        game.stopSound();
                                        game.saveName = game.labels[0];
                                        game.loadName = game.labels[10];
                                        dialogId = 14;
                                        dialogType = 4;
                                        game.resetState2();
                                    }
                                    break;
                                }
                            case 1:
                                game.textBox.update();
                                game.textBox.handleInput(game.displayLevel);
                                game.stopSound();
                                // Sound stays stopped while the text is shown. Confirming resumes
                                // the theme and returns to the menu.
                                if (!game.consumeFlag(256) && !game.consumeFlag(32)) {
                                    break;
                                }
                                subState = 0;
                                game.playSoundEffect((int) themeIndex);
                                game.setChoice((byte) 0, (byte) 4);
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 5:
                    updateGameplay();
                    break;
                case 6:
                case 7:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                        }
                        if (game.menu.isItemChosen()) {
                            currentLevelIndex = game.menu.getSelectedIndex();
                            switch (screenState) {
                                case 6:
                                    // Only slots with stored data open; choosing an empty slot
                                    // does nothing here.
                                    if (game.choiceData[currentLevelIndex] != null) {
                                        dialogType = screenState;
                                        dialogId = 5;
                                        game.groupSelected = true;
                                        game.resetState2();
                                    }
                                    break;
                                case 7:
                                    // An occupied slot asks first, with the second choice
                                    // preselected. An empty one runs saveRecord(2) at once and
                                    // moves on to state 21.
                                    if (game.choiceData[currentLevelIndex] != null) {
                                        game.loadName = game.labels[28];
                                        game.saveName = game.labels[4];
                                        dialogId = 14;
                                        dialogType = screenState;
                                        game.lastKey = 1;
                                        game.resetState2();
                                        break;
                                    }
                                    game.saveRecord((byte) 2);
                                    dialogId = 21;
                                    dialogType = screenState;
                                    game.resetState2();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (game.consumeFlag(512)) {
                            switch (screenState) {
                                case 6:
                                    dialogId = dialogType;
                                    dialogType = screenState;
                                    game.resetState2();
                                    break;
                                case 7:
                                    dialogId = 21;
                                    dialogType = screenState;
                                    game.resetState2();
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                case 9:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                        }
                        if (game.menu.isItemChosen()) {
                            if (game.menu.getSelectedIndex() == labelIndex0) {
                                game.difficulty2++;
                                game.showSoundToggle(labelIndex0);
                            } else if (game.menu.getSelectedIndex() == eraseSlot) {
                                // themeIndex cycles 0, 1, 2 and back to 0. Images are reloaded and
                                // the entry text becomes label 36 plus label 37 + themeIndex.
                                if (++themeIndex >= 3) {
                                    themeIndex = 0;
                                }
                                game.reloadImages();
                                game.menu.invalidate();
                                ((LevelListView) game.menu)
                                        .setItemText(new StringBuffer().append(game.labels[36]).append(" ").append(game.labels[37 + themeIndex])
                                        .toString(), eraseSlot);
                                game.menu.setSelectedIndex(eraseSlot);
                                // needsRedraw marks settings to persist. Leaving through
                                // cancelSlot or back runs saveRecord(1) once and clears it.
                                game.needsRedraw = true;
                            } else if (game.menu.getSelectedIndex() == labelIndex3) {
                                game.saveName = game.labels[2];
                                game.loadName = game.labels[12];
                                dialogId = 14;
                                dialogType = 9;
                                game.lastKey = 1;
                                game.resetState2();
                            } else if (game.menu.getSelectedIndex() == cancelSlot) {
                                if (game.needsRedraw) {
                                    game.saveRecord((byte) 1);
                                    game.needsRedraw = false;
                                }
                                dialogId = 4;
                                dialogType = 9;
                                game.resetState2();
                            } else if (game.menu.getSelectedIndex() == labelIndex2) {
                                dialogId = 1;
                                // Opening the language menu with origin 9 brings it back here
                                // after a choice.
                                dialogType = screenState;
                                game.resetState2();
                            }
                        }
                        // Flags 2 and 4 change difficulty2 only while the labelIndex0 entry is
                        // highlighted.
                        if (game.consumeFlag(2) && game.menu.getSelectedIndex() == labelIndex0) {
                            game.difficulty2--;
                            game.showSoundToggle(labelIndex0);
                        }
                        if (game.consumeFlag(4) && game.menu.getSelectedIndex() == labelIndex0) {
                            game.difficulty2++;
                            game.showSoundToggle(labelIndex0);
                        }
                        if (game.consumeFlag(512)) {
                            if (game.needsRedraw) {
                                game.saveRecord((byte) 1);
                                game.needsRedraw = false;
                            }
                            dialogId = 4;
                            dialogType = 9;
                            game.resetState2();
                        }
                        break;
                    }
                case 10:
                    {
                        PuzzleGame game = this;
                        switch (subState) {
                            case 0:
                                game.menu.update();
                                game.menu.handleInput(game.displayLevel);
                                if (game.menu.isItemChosen()) {
                                    // Example: frame 20, header 20 and footer 30 give 160 - 20 - 7
                                    // - (20 + 20 - 23) = 116, and boxY = 133 - 58 = 75.
                                    int boxHeight = 160 - game.frameImages[0].getHeight() - 7
                                            - (game.headerImage.getHeight() + game.footerImage.getHeight() * 69 / 100 - 23);
                                    int boxY = 160 - game.frameImages[0].getHeight() - 7 - boxHeight / 2;
                                    // Each help entry shows its own label in the range 85 to 96.
                                    if (game.menu.getSelectedIndex() == cheatIdxA) {
                                        game.textBox.setText(game.labels[85], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxB) {
                                        Object pending = null;
                                        String text = game.labels[86];
                                        game.textBox.setText(text, 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxC) {
                                        game.textBox.setText(game.labels[88], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxD) {
                                        Object pending = null;
                                        String text = game.labels[89];
                                        game.textBox.setText(text, 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxE) {
                                        game.textBox.setText(game.labels[91], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxF) {
                                        game.textBox.setText(game.labels[92], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxG) {
                                        game.textBox.setText(game.labels[93], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxH) {
                                        game.textBox.setText(game.labels[94], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxI) {
                                        game.textBox.setText(game.labels[95], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    if (game.menu.getSelectedIndex() == cheatIdxJ) {
                                        game.textBox.setText(game.labels[96], 64, boxY, 115, boxHeight, 1, false);
                                    }
                                    subState = 1;
                                    game.setChoice((byte) -1, (byte) 2);
                                }
                                if (game.consumeFlag(512)) {
                                    dialogId = 4;
                                    dialogType = 10;
                                    game.resetState2();
                                }
                                break;
                            case 1:
                                game.textBox.update();
                                game.textBox.handleInput(game.displayLevel);
                                if (game.consumeFlag(512)) {
                                    subState = 0;
                                    game.setChoice((byte) 0, (byte) 2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    }
                case 11:
                    {
                        PuzzleGame game = this;
                        textBox.update();
                        game.textBox.handleInput(game.displayLevel);
                        if (game.consumeFlag(512)) {
                            dialogId = 4;
                            dialogType = 11;
                            game.resetState2();
                        }
                        break;
                    }
                case 12:
                    {
                        PuzzleGame game = this;
                        switch (subState) {
                            case 0:
                                if (game.menu != null) {
                                    game.menu.update();
                                    game.menu.handleInput(game.displayLevel);
                                }
                                if (game.menu.itemChosen) {
                                    switch (game.menu.selectedIndex) {
                                        case 0:
                                            dialogId = 4;
                                            dialogType = 12;
                                            game.resetState2();
                                            break;
                                        case 1:
                                            // If the link opens, the game exits; otherwise label
                                            // 97 is shown. Either way the screen moves to its text
                                            // sub-state.
                                            if (DrawUtil.openLink(game.defaultFontName)) {
                                                game.exitGame();
                                            } else {
                                                game.textBox.setText(game.labels[97], 64, 80, 115, 49, 1, false);
                                            }
                                            game.setChoice((byte) -1, (byte) 2);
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
                        // pendingKeyFlags and displayLevel, which are passed to handleInput.
                        if (game.consumeFlag(512)) {
                            dialogId = 4;
                            dialogType = 12;
                            game.resetState2();
                            game.pendingKeyFlags = 0;
                            game.displayLevel = 0;
                        }
                        break;
                    }
                case 14:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                        }
                        confirmBlock: {
                            if (game.menu.isItemChosen()) {
                                choiceSwitch: switch (game.menu.getSelectedIndex()) {
                                    case 0:
                                        switch (dialogType) {
                                            case 0:
                                            case 1:
                                                // Without the record storeNames[1], dialog 27 comes
                                                // next instead of the main menu.
                                                if (!DrawUtil.hasRecord(1, storeNames[1])) {
                                                    dialogId = 27;
                                                    dialogType = 1;
                                                    game.resetState2();
                                                } else {
                                                    dialogId = 4;
                                                    dialogType = 1;
                                                    game.resetState2();
                                                }
                                                // The first choice turns difficulty2 on, keeping any
                                                // nonzero value, and plays soundData[3]. The second
                                                // choice sets it to 0. Both persist with
                                                // saveRecord(1).
                                                if (game.difficulty2 == 0) {
                                                    game.difficulty2 = 1;
                                                }
                                                game.saveRecord((byte) 1);
                                                game.controller.play(game.soundData[3]);
                                                break;
                                            case 4:
                                                game.exitGame();
                                                break;
                                            case 7:
                                                game.saveRecord((byte) 2);
                                                dialogId = 21;
                                                dialogType = 7;
                                                game.resetState2();
                                                break;
                                            case 9:
                                                game.handleOptionsConfirm();
                                                // break choiceSwitch falls through to the shared
                                                // return-to-origin step after the switch. Confirming
                                                // from the options screen therefore runs
                                                // handleOptionsConfirm and then goes back to state
                                                // 9. break confirmBlock skips that step.
                                                break choiceSwitch;
                                            // The first-visit notices from state 16 start gameplay
                                            // with subState 2 on the first choice. The second
                                            // choice falls through to the origin, so that mode's
                                            // own screen opens.
                                            case 17:
                                            case 22:
                                            case 23:
                                                subState = 2;
                                                game.filterMode = 0;
                                                dialogId = 5;
                                                dialogType = 16;
                                                game.resetState2();
                                                break;
                                            case 21:
                                                // When loadName is label 19, gameplay resumes
                                                // directly in state 5 without a transition. The
                                                // sound is chosen by themeIndex + 3.
                                                if (game.loadName.equals(game.labels[19])) {
                                                    game.confirmed = false;
                                                    game.resetState();
                                                    screenState = 5;
                                                    game.setChoice((byte) -1, (byte) 3);
                                                    game.playSoundEffect(themeIndex + 3);
                                                    break;
                                                }
                                                game.confirmed = false;
                                                // subState here holds the mode picked in state 16. 0
                                                // returns to 20, 1 to 24, and 2 to 16 after the
                                                // timer and board state are cleared.
                                                switch (subState) {
                                                    case 0:
                                                        dialogId = 20;
                                                        break;
                                                    case 1:
                                                        // Rounds down to a multiple of 4, clearing the low
                                                        // two bits but keeping the group; 7 becomes 4.
                                                        game.animationTicks -= game.animationTicks % 4;
                                                        dialogId = 24;
                                                        break;
                                                    case 2:
                                                        subState = 0;
                                                        game.filterMode = 0;
                                                        game.hasTimer = false;
                                                        game.showTimer = false;
                                                        game.blinking = false;
                                                        game.dirtyBoard = false;
                                                        game.elapsedMs = 0L;
                                                        game.bonusType = 0;
                                                        dialogId = 16;
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                dialogType = 5;
                                                game.resetState2();
                                                break;
                                            default:
                                                break;
                                        }
                                        break confirmBlock;
                                    case 1:
                                        switch (dialogType) {
                                            case 0:
                                            case 1:
                                                if (!DrawUtil.hasRecord(1, storeNames[1])) {
                                                    dialogId = 27;
                                                    dialogType = 1;
                                                    game.resetState2();
                                                } else {
                                                    dialogId = 4;
                                                    dialogType = 1;
                                                    game.resetState2();
                                                }
                                                game.difficulty2 = 0;
                                                game.saveRecord((byte) 1);
                                                break;
                                            case 7:
                                                dialogId = dialogType;
                                                dialogType = 21;
                                                game.resetState2();
                                                break;
                                            default:
                                                // Any other origin, including the exit prompt opened
                                                // from state 4, treats the second choice as cancel
                                                // and returns to the screen the dialog was opened
                                                // from.
                                                break choiceSwitch;
                                        }
                                        break confirmBlock;
                                    default:
                                        break confirmBlock;
                                }
                                // Return to the screen that opened this dialog, recording this
                                // screen as the new origin.
                                dialogId = dialogType;
                                dialogType = screenState;
                                game.resetState2();
                            }
                        }
                        if (game.consumeFlag(512)) {
                            switch (dialogType) {
                                // Back is ignored in the startup flow, so one of the two choices
                                // must be taken. From the slot prompt it returns to the slot menu,
                                // keeping origin 21.
                                case 0:
                                case 1:
                                    break;
                                case 7:
                                    dialogId = dialogType;
                                    dialogType = 21;
                                    game.resetState2();
                                    break;
                                default:
                                    dialogId = dialogType;
                                    dialogType = screenState;
                                    game.resetState2();
                                    break;
                            }
                        }
                        break;
                    }
                case 15:
                    layoutTimerHintSafe();
                    break;
                case 16:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                        }
                        if (game.menu != null && game.menu.isItemChosen()) {
                            switch (game.menu.getSelectedIndex()) {
                                case 0:
                                    // On a first visit a notice (dialog 14) comes before the mode.
                                    // firstVisit is persisted so the notice shows once.
                                    if (game.firstVisit == 0) {
                                        game.saveName = game.labels[8];
                                        game.loadName = game.labels[17];
                                        dialogId = 14;
                                        dialogType = 17;
                                        game.resetState2();
                                        game.firstVisit = 1;
                                        game.saveRecord((byte) 1);
                                        break;
                                    }
                                    dialogId = 17;
                                    dialogType = 16;
                                    // subState records the mode picked here (0, 1 or 2), and state
                                    // 14 branches on those values.
                                    subState = 0;
                                    game.resetState2();
                                    break;
                                case 1:
                                    if (game.firstVisit == 0) {
                                        game.firstVisit = 1;
                                        game.saveRecord((byte) 1);
                                    }
                                    subState = 2;
                                    game.filterMode = 0;
                                    dialogId = 5;
                                    dialogType = 16;
                                    game.resetState2();
                                    break;
                                case 2:
                                    if (game.firstVisit == 0) {
                                        game.saveName = game.labels[8];
                                        game.loadName = game.labels[17];
                                        dialogId = 14;
                                        // branchChoice 0 routes through the text of state 22,
                                        // which sets it to 1 and persists it, so later visits go
                                        // straight to 23.
                                        if (game.branchChoice == 0) {
                                            dialogType = 22;
                                        } else {
                                            dialogType = 23;
                                        }
                                        game.resetState2();
                                        game.firstVisit = 1;
                                        game.saveRecord((byte) 1);
                                        break;
                                    }
                                    if (game.branchChoice == 0) {
                                        dialogId = 22;
                                    } else {
                                        dialogId = 23;
                                    }
                                    dialogType = 16;
                                    subState = 1;
                                    game.resetState2();
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (game.consumeFlag(512)) {
                            dialogId = 4;
                            dialogType = 16;
                            game.resetState2();
                        }
                        break;
                    }
                case 17:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                        }
                        if (game.menu != null && game.menu.isItemChosen()) {
                            game.chunkIndex = game.menu.getSelectedIndex();
                            dialogId = 20;
                            dialogType = 17;
                            game.resetState2();
                        }
                        game.consumeFlag(4096);
                        if (game.consumeFlag(512)) {
                            dialogId = 16;
                            dialogType = 17;
                            game.resetState2();
                        }
                        break;
                    }
                case 20:
                    {
                        PuzzleGame game = this;
                        switch (subState) {
                            case 1:
                                game.textBox.update();
                                game.textBox.handleInput(game.displayLevel);
                                // The locked-slot message closes after 4000 ms, counted from the
                                // lastTick set when it opened. Only this timer returns to the
                                // grid.
                                if (System.currentTimeMillis() - game.lastTick >= 4000L) {
                                    subState = 0;
                                    break;
                                }
                                // While the message is up this skips grid input for the frame, but
                                // the shared pulse, sound and flag-clearing code after the switch
                                // still runs.
                                break screenSwitch;
                            default:
                                break;
                        }
                        if (game.dragEndY > 0) {
                            game.dragEndY--;
                        }
                        if (game.downBlink > 0) {
                            game.downBlink--;
                        }
                        if (game.consumeFlag(8)) {
                            game.currentSlot -= game.columns;
                            // Moving up from the top row leaves the cursor where it was rather
                            // than wrapping.
                            if (game.currentSlot < 0) {
                                game.currentSlot += game.columns;
                            }
                        }
                        if (game.consumeFlag(16)) {
                            game.currentSlot += game.columns;
                            // Moving down past the last slot clamps to pageOffset - 1, which can
                            // land in a different column.
                            if (game.currentSlot >= game.pageOffset) {
                                game.currentSlot = game.pageOffset - 1;
                            }
                        }
                        if (game.consumeFlag(2)) {
                            game.currentSlot--;
                            if (game.currentSlot < 0) {
                                game.currentSlot = 0;
                            }
                        }
                        if (game.consumeFlag(4)) {
                            game.currentSlot++;
                            if (game.currentSlot >= game.pageOffset) {
                                game.currentSlot = game.pageOffset - 1;
                            }
                        }
                        // Scroll the visible rows so the cursor stays on screen
                        if (game.currentSlot - game.dragEndX >= game.columns * game.gridRows) {
                            // downBlink and dragEndY are 3-frame counters started when the view
                            // scrolls down or up. They are counted back to zero at the top of this
                            // state.
                            if (game.downBlink <= 0) {
                                game.downBlink = 3;
                            }
                            // dragEndX is the first visible slot and moves a whole row at a time.
                            // With 4 columns and 3 rows, 12 slots show, so reaching slot 12 while
                            // dragEndX is 0 moves it to 4.
                            game.dragEndX += game.columns;
                        }
                        if (game.currentSlot < game.dragEndX) {
                            if (game.dragEndY <= 0) {
                                game.dragEndY = 3;
                            }
                            game.dragEndX -= game.columns;
                            if (game.dragEndX < 0) {
                                game.dragEndX = 0;
                            }
                        }
                        if (game.consumeFlag(32) || game.consumeFlag(256)) {
                            // Slots 0 to 9 are always open. Later slots need bonusCount above
                            // chunkIndex, and chunk 4 is never locked. The message names label 113
                            // + chunkIndex + 1.
                            if (game.bonusCount <= game.chunkIndex && game.currentSlot > 9 && game.chunkIndex != 4) {
                                String message = new StringBuffer().append(game.labels[107]).append(" ")
                                        .append(game.labels[113 + game.chunkIndex + 1]).append(" ").append(game.labels[108]).toString();
                                game.textBox.setText(message, 64, 80, 112, 49, 1, false);
                                subState = 1;
                                game.lastTick = System.currentTimeMillis();
                            } else {
                                byte bestEntry = -1;
                                // Reads bit currentSlot % 8 of byte currentSlot / 8, giving 0 or
                                // 1. Slot 11 tests bit 3 of bitmask[1].
                                byte solved = (byte) ((game.bitmask[game.currentSlot / 8] & 1 << game.currentSlot % 8) >> game.currentSlot % 8);
                                int found = 0;
                                // Among rows whose element 0 equals this slot, keep the one with
                                // the largest element 1; on a tie the earlier row stays. bestEntry
                                // is a byte, so row indexes above 127 do not fit.
                                for (int entry = 0; entry < game.answerTable.length; entry++) {
                                    if (game.answerTable[entry][0] == game.currentSlot) {
                                        found = 1;
                                        if (bestEntry == -1) {
                                            bestEntry = (byte) entry;
                                        } else if (game.answerTable[bestEntry][1] < game.answerTable[entry][1]) {
                                            bestEntry = (byte) entry;
                                        }
                                    }
                                }
                                // Only an unsolved slot with at least one matching row hands a
                                // stored level to gameplay. Otherwise gameplay starts with
                                // groupSelected false.
                                if (solved != 1 && found != 0) {
                                    currentLevelIndex = bestEntry;
                                    game.groupSelected = true;
                                } else {
                                    game.groupSelected = false;
                                }
                                subState = 0;
                                dialogId = 5;
                                dialogType = 20;
                                game.resetState2();
                            }
                        }
                        if (game.consumeFlag(512)) {
                            dialogId = 17;
                            dialogType = screenState;
                            game.resetState2();
                        }
                        break;
                    }
                case 21:
                    updateCursorGroupsSafe();
                    break;
                case 22:
                    {
                        PuzzleGame game = this;
                        textBox.update();
                        game.textBox.handleInput(game.displayLevel);
                        if (!game.consumeFlag(32) && !game.consumeFlag(256)) {
                            break;
                        }
                        // The text is shown once: branchChoice becomes 1 and saveRecord(3)
                        // persists it before state 23 opens.
                        game.branchChoice = 1;
                        game.saveRecord((byte) 3);
                        dialogId = 23;
                        dialogType = 22;
                        game.resetState2();
                        break;
                    }
                case 23:
                    {
                        PuzzleGame game = this;
                        if (this.menu != null) {
                            game.menu.update();
                            game.menu.handleInput(game.displayLevel);
                        }
                        if (game.menu != null && game.menu.isItemChosen()) {
                            // Keeps the chosen index in the bits above the low two, so the text in
                            // state 3 recovers it as animationTicks / 4; index 3 gives 12. The
                            // byte cast makes indexes of 32 and up negative.
                            game.animationTicks = (byte) (game.menu.getSelectedIndex() << 2);
                            dialogId = 24;
                            dialogType = 23;
                            game.resetState2();
                        }
                        game.consumeFlag(4096);
                        if (game.consumeFlag(512)) {
                            dialogId = 16;
                            dialogType = 23;
                            game.resetState2();
                        }
                        break;
                    }
                case 24:
                    updateSelectionSafe();
                    break;
                case 25:
                    {
                        PuzzleGame game = this;
                        textBox.update();
                        game.textBox.handleInput(game.displayLevel);
                        if (!game.consumeFlag(32) && !game.consumeFlag(256)) {
                            break;
                        }
                        dialogId = 26;
                        dialogType = 25;
                        game.resetState2();
                        break;
                    }
                case 26:
                    updateLevelSelectSafe();
                    break;
                case 27:
                    updateMainMenuSafe();
                    break;
                case 28:
                    updateSolveMenuSafe();
                    break;
                case 99:
                    updateOptionsMenuSafe();
                    break;
                default:
                    break;
            }
            // Pulse value ramps between 0 and 100 every 12 frames
            if (blinkPhase == 0) {
                // An offset of 6 into the 12-frame half gives 6 * 1000 / 12 / 10 = 50, and an
                // offset of 11 gives 91. A full rise and fall takes 24 frames.
                animStep = animFrame % 12 * 1000 / 12 / 10;
            } else {
                animStep = 100 - animFrame % 12 * 1000 / 12 / 10;
            }
            // At each 12-frame boundary the direction flips and the value snaps to its end point:
            // 100 after rising, 0 after falling.
            if (animFrame % 12 == 0) {
                if (blinkPhase == 0) {
                    blinkPhase = 1;
                    animStep = 100;
                } else {
                    blinkPhase = 0;
                    animStep = 0;
                }
            }
            animFrame++;
            offsetY++;
            // The sound player advances only while the game is not paused.
            if (!paused && controller != null) {
                controller.update();
            }
            // A chosen item is acted on only in the frame it was chosen.
            if (this.menu != null) {
                this.menu.itemChosen = false;
            }
            // Input flags the current screen did not consume this frame are dropped.
            clearInputFlags();
            canvas.flushScreen();
            // Thread.sleep throws the checked InterruptedException, which the catch below absorbs
            // along with any other exception. When that happens the frame ends without clearing
            // input or flushing the canvas.
            Thread.sleep(1L);
            return;
        } catch (Exception ex) {
            return;
        }
    }
}
