import javax.microedition.lcdui.Image;

/**
 * Game state and screen setup. Layout math uses fixed constants: a 160-pixel-tall screen with its
 * horizontal center at x=64. Each loader walks animationStep up to 16 and runs the matching case
 * once, so it must be reset first or nothing loads.
 */
public final class PuzzleGame {

    private String[] labels;

    private byte bonusCount;

    private byte gridSize;
    private int boardSize;
    private int boardX;
    private int boardY;
    private int boardSize2;
    private int boardHeight;

    private Image badge;
    private Image[] frameImages;

    private Image background2;
    private Image headerImage;
    private Image footerImage;

    private Image lineHorizontalBold;
    private Image lineVerticalBold;

    private Image gridHorizontalNormalImage, gridLineH;

    private String[] menuItems;

    private static byte focusIndex;
    private static byte fifthItemIndex;
    private static byte fourthItemIndex;
    private static byte menuIdOptions;
    private static byte menuIdBack;
    private static byte firstItemIndex;

    private static byte dialogType;
    private static byte subState;

    private String clueText;

    private byte animationStep;
    private int animationTicks;

    private boolean needsRedraw;
    private boolean initialized = false;

    private Image arrowImage;

    private Image bannerImage;
    private Image icon;

    private static final byte  PANEL_WIDTH = 112;
    private int clockY;
    private byte difficulty2;
    private static byte labelIndex2;
    private static byte labelIndex3;
    private static byte eraseSlot;
    private static byte hintSlot;
    private static byte labelIndex0;
    private static String[] levelLabels;

    private static byte currentLevelIndex;
    private byte[][] choiceData;
    private long[][] answerTable;

    public static byte themeIndex;
    private Image gridImperfection;

    private Image[] arrowImages;

    private short[][][] cageTable;

    private FontLibrary font;
    private SoundPlayer controller;

    private boolean gameOver;
    private Image puzzleToDoIcon;
    private Image puzzleCompletedIcon;
    private Image puzzleInProgressIcon;
    private Image gridBackground;
    private Image footer;
    private Image selectorImage;
    private Image counterBox;
    private Image timerFrame;
    private Image timerIcon;
    private Image cursor;
    private Image cellBlocked;
    private Image examToDoIcon;
    private Image examCompletedIcon;
    private Image examInProgressIcon;
    private Image clockFace;
    private Image overlayImage;
    private TextBox textBox;
    private Image cornerImage;
    private ListWidget menu;
    private boolean compactLayout;
    private static boolean debugMode;
    private byte[][] board;
    private String defaultFontName;
    private byte chunkIndex;
    private String[] medalNames;

    /**
     * Runs from the current animationStep. Case 1 falls into default, which only breaks. On return
     * animationStep is 17 if it started at 16 or below.
     */
    private void advancePhase() {
        while (animationStep<= 16) {
            switch (animationStep) {
                case 1: {
                    loadRecord((byte) 3);
                }
                default: {
                    break;
                }
            }
            animationStep++;
        }
    }
    /**
     * Runs no case and only moves animationStep past 16. This one comment covers the identical
     * idle steps below.
     */
    private void idleStep0() {
        while (animationStep<= 16) {
            animationStep++;
        }
    }
    private void idleStep1() {
        while (animationStep<= 16) {
            animationStep++;
        }
    }
    private void idleStep2() {
        while (animationStep<= 16) {
            animationStep++;
        }
    }
    private void idleStep3() {
        while (animationStep<= 16) {
            animationStep++;
        }
    }
    private void idleStep4() {
        while (animationStep<= 16) {
            animationStep++;
        }
    }
    private void idleStep5() {
        while (animationStep<= 16) {
            animationStep++;
        }
    }
    private void loadLayout() {
        while (animationStep<= 16) {
            switch (animationStep) {
                case 1: {
                    debugMode = false;
                    loadRecord((byte) 2);
                    // any saved slot enables the second menu entry
                    for (int slot = 0; slot < 5; slot++) {
                        // When the loop ends, currentLevelIndex holds the first saved slot, or 4
                        // if no slot was saved.
                        currentLevelIndex = (byte) slot;
                        if (choiceData[currentLevelIndex] != null) {
                            debugMode = true;
                            break;
                        }
                    }

                    break;
                }
                case 2: {
                    if(badge==null) {
                     badge = DrawUtil.loadImage("/title.png");
                 }
                    gridSize = 6;
                    // With gridSize 6 this gives "6x6", which selects the size-specific line
                    // images.
                    String s = ""+gridSize +"x"+gridSize;

                    gridHorizontalNormalImage = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/line_horizontal_" + s + "_normal.png");
                    // This field holds the vertical line image.
                    gridLineH = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/line_vertical_" + s + "_normal.png");

                    lineHorizontalBold = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/line_horizontal_" + s + "_bold.png");
                    lineVerticalBold = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/line_vertical_" + s + "_bold.png");

                    int gridHeight = gridLineH.getHeight() * 6;
                    // The "- -2" adds 2. For example, with a 20 px frame and a 40 px badge, 102 <=
                    // gridHeight means the 6x6 grid does not fit under the badge, so the layout is
                    // compact.
                    compactLayout = (160 - frameImages[0].getHeight() - badge.getHeight() - -2) <= gridHeight;
                    break;
                }
                case 3: {
                      if (themeIndex == 1) {
                        gridImperfection = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/grid_imperfection.png");
                    } else {
                        gridImperfection = null;
                    }
                    if (themeIndex == 0) {
                        arrowImages = new Image[8];
                        arrowImages[0] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/01_up.png");
                        arrowImages[1] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/02_up.png");
                        arrowImages[2] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/01_down.png");
                        arrowImages[3] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/02_down.png");
                        arrowImages[4] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/01_left.png");
                        arrowImages[5] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/02_left.png");
                        arrowImages[6] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/01_right.png");
                        arrowImages[7] = DrawUtil.loadImage("/Theme_" + themeIndex + "/grid/02_right.png");
                    } else {
                        arrowImages = null;
                    }

                    break;
                }
                case 4: {
                    // The break inside this branch leaves the switch, so the compact layout skips
                    // all board and menu geometry below.
                    if(compactLayout){

                        buildMainMenu();
                        switch (dialogType) {
                            case 9:
                                menu.selectedIndex = menuIdOptions;
                                break;
                            case 10:
                                menu.selectedIndex  = fourthItemIndex;
                                break;
                            case 11:
                                menu.selectedIndex  = focusIndex;
                                break;
                            case 12:
                                menu.selectedIndex  = fifthItemIndex;
                                break;
                            default:
                                menu.selectedIndex  = 0;
                                break;
                        }
                        break;
                    }
                    int submenuTop = badge.getHeight();
                    boardHeight = 160 - (submenuTop + frameImages[0].getHeight());
                    // Cell pitch is the bold horizontal width minus the bold vertical width. For
                    // example, 20 - 2 = 18 gives a 108 px board, boardX = 64 - 54 = 10 and
                    // boardSize2 = 18.
                    boardSize = this.lineHorizontalBold.getWidth() - this.lineVerticalBold.getWidth();
                    boardSize *= this.gridSize;
                    boardX = 64 - boardSize / 2;
                    // Centers the board vertically between the badge and the frame strip, then
                    // lifts it one pixel.
                    boardY = submenuTop + boardHeight / 2 - boardSize / 2-1;

                    board = new byte[6][6];
                    // Reads the size back from the board array, which stays 6, so the cell size
                    // matches the array that was allocated.
                    gridSize = (byte) this.board.length;
                    boardSize2 = (boardSize /(gridSize));

                    menuItems = new String[6];

                    menuItems[0] = labels[53];
                    menuItems[1] = labels[54];
                    menuItems[2] = labels[49];
                    menuItems[3]= labels[50];
                    menuItems[4] = labels[57];
                    menuItems[5]= labels[56];

                    // These indices must match the menuItems positions set above.
                    firstItemIndex = 0;
                    menuIdBack = 1;
                    menuIdOptions = 2;
                    fourthItemIndex = 3;
                    fifthItemIndex = 4;
                    focusIndex = 5;

                    // Rows 0 to 5 line up with menuItems 0 to 5, which is why hiding menu entry 1
                    // or 4 also patches the row at the same index. The table is rebuilt on every
                    // pass, so earlier patches never carry over.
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
                    if (this.defaultFontName == null) {
                        menuItems[4] = " ";
                        // Overwrites the first two one-element entries of the row in place, so
                        // those entries must stay single-element arrays.
                        cageTable[4][0][0] = 21;
                        cageTable[4][1][0] = 0;
                    }

                    if (!debugMode) {
                        // The second entry is blanked when the saved-slot scan in case 1 found
                        // nothing.
                        menuItems[1] = " ";
                        cageTable[1][0][0] = 18;
                        cageTable[1][1][0] = 0;
                    }


                    gameOver = false;
                    clueText = "";

                    break;
                }
                case 5:{

                    if(gridBackground==null){
                        gridBackground=DrawUtil.loadImage("/grid_background.png");
                    }

                break;}
                case 6:{ subState=0;break;  }
                default: {
                    break;
                }
            }
            animationStep++;
        }
    }

    private void skipStep(){
        while (animationStep <= 16) {
            animationStep++;

        }
    }
    private void loadMedalImages() {
        while(animationStep<=16){
            switch(animationStep){
                case 1: {
                    footer = DrawUtil.loadImage("/medal_empty.png");
       if (bonusCount > 0) {

                        // bonusCount must be at least 1 and below medalNames.length. Zero or less
                        // shows no medal.
                        arrowImage = DrawUtil.loadImage("/medal_" + this.medalNames[this.bonusCount].toLowerCase() + ".png");
                    } else {
                        this.arrowImage = null;
                    }
                    break;}
                default:break;
            }
            animationStep++;

        }
    }
    private void loadPhotoAndMedals() {
        while(animationStep<=16){
            switch(animationStep){
                case 1:{
                    icon = DrawUtil.loadImage("/photo02.png");
                    footer = DrawUtil.loadImage("/medal_empty.png");

                    if (bonusCount > 0) {

                        arrowImage = DrawUtil.loadImage("/medal_" + this.medalNames[this.bonusCount].toLowerCase() + ".png");
                    } else {
                        this.arrowImage = null;
                    }
                    break;}
                default:break;
            }
            animationStep++;

        }
    }
    private void loadPhotoOne(){
        while(animationStep<=16){
        switch(animationStep){
            case 1:{
                bannerImage = DrawUtil.loadImage("/photo01.png");
                break;
            }
            default:break;
        }
        animationStep++;
    }

    }
    private void layoutTimerHint(){
        while(animationStep<=16){
        switch(animationStep){    case 1: {

            if (timerFrame == null) {
                timerFrame = DrawUtil.loadImage("/small_medal.png");
            }
            if (counterBox == null) {
                counterBox = DrawUtil.loadImage("/Theme_" + themeIndex + "/timer_frame.png");
            }
            if (timerIcon == null) {
                timerIcon = DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_timer.png");
            }

            break;}
            case 2: {
                textBox.prepare();
                String s = this.labels[99];
                // This local shadows the field, and the field is assigned only at the end of this
                // case.
                int clockY = (160 - frameImages[0].getHeight()) / 2;
                int textWidth = PANEL_WIDTH - (textBox.leftBorder.getWidth() + textBox.rightBorder.getWidth() + 5);
                int lineCount = font.countLines(s, textWidth);
                int offset = 0;

                // For example, a 20 px medal with 10% added (2) plus 5 px top and 5 px bottom
                // borders gives 32. Two text lines at a 10 px font plus 2 add 24, so the box is
                // 56.
                int boxHeight = timerFrame.getHeight() + timerFrame.getHeight() * 10 / 100 + textBox.topBorder.getHeight() + textBox.bottomBorder.getHeight();
                boxHeight += lineCount * (FontLibrary.fontMetrics[1] + 2);
                textBox.setText(s,64, clockY, PANEL_WIDTH, boxHeight, 1, false);
                // Same numbers, centered at 70: 70 - 28 + 5 + 24 + 1 = 72. This places the timer
                // just below the text inside the box.
                this.clockY = clockY - boxHeight/2 + textBox.topBorder.getHeight() + lineCount * (FontLibrary.fontMetrics[1] + 2) + timerFrame.getHeight() * 5 / 100;
                 break;
            }
            default:break;
        }
        animationStep++;
    }
    }

    private void loadPuzzleIcons2(){
    while(animationStep<=16){
        switch(animationStep){
            case 1: {
                puzzleToDoIcon = DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_puzzle_to_do.png");
                puzzleCompletedIcon = DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_puzzle_completed.png");
                puzzleInProgressIcon = DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_puzzle_in_progress.png");

                cursor = DrawUtil.loadImage("/Theme_" + themeIndex + "/selector.png");
                break;
            }
            case 2:{
                examToDoIcon = DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_exam_to_do.png");
                examCompletedIcon = DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_exam_completed.png");
                examInProgressIcon =  DrawUtil.loadImage("/Theme_" + themeIndex + "/icon_exam_in_progress.png");
                if (bannerImage == null) {
                    bannerImage = DrawUtil.loadImage("/photo01.png");
                }
                break;
            }
            case 3:
            {
                chunkIndex = (byte) (animationTicks / 4);
                          loadRecord((byte) 3);
                break;
            }
            case 4:{
                loadRecord((byte) 4);

                         break;
            }
            case 5:{
                this.answerTable = new long[5][2];

                loadRecord((byte) 2);
                // completed slots keep their score and elapsed time in milliseconds
                for (int slot = 0; slot < 5; ++slot) {
                    // After the loop, currentLevelIndex is left at 4.
                    PuzzleGame.currentLevelIndex = (byte) slot;
                    if (choiceData[slot] != null && choiceData[slot][1] == 5) {
                        // Adding 128 maps the signed byte range -128..127 onto 0..255, so a stored
                        // score is never negative.
                        this.answerTable[slot][0] = (long) (choiceData[slot][2] + 128);
                        // Bytes 9, 10 and 11 are hours, minutes and seconds. For example, 1, 2, 3
                        // becomes 3,723,000 ms. The int math cannot overflow, because 127 hours is
                        // about 457 million.
                        this.answerTable[slot][1] = (long) (choiceData[slot][9] * 60 * 60 * 1000 + choiceData[slot][10] * 60 * 1000 + choiceData[slot][11] * 1000);
                        continue;
                    }else{

                        // -1 in both columns marks a slot with no record or with
                        // choiceData[slot][1] not equal to 5.
                        this.answerTable[slot][0] = -1;
                        this.answerTable[slot][1] = -1;
                    }
                }
                break;
            }
        }

        animationStep++;
    }
    }



    private void showMenuLabels() {
        while(animationStep<=16){
            switch (animationStep){
                case 1: {
                    setTitle(this.labels[49]);
                    levelLabels = new String[5];
                    levelLabels[0] = this.labels[35] + " " + (this.difficulty2 > 0 ? this.labels[33] : this.labels[34]);
                    // Each row index is kept in a static byte so other code can find the row
                    // without relying on the array order.
                    labelIndex0 = 0;
                    // Adds themeIndex to 37 to pick the current theme's name, so theme labels must
                    // sit consecutively from index 37.
                    levelLabels[1] = this.labels[36] + " " + this.labels[37 + PuzzleGame.themeIndex];
                    hintSlot = 1;
                    levelLabels[2] = this.labels[45];
                    labelIndex2 = 2;
                    levelLabels[3] = this.labels[46];
                    labelIndex3 = 3;
                    levelLabels[4] = this.labels[41];
                    eraseSlot = 4;
                    // For example, with a 30 px header: 30 + 20 - 23 = 27. With a 20 px frame,
                    // availableHeight is 160 - 20 - 27 = 113 and centerY is 140 - 56 = 84.
                    int availableHeight = 160 - this.frameImages[0].getHeight() - (this.headerImage.getHeight() + 69 * this.headerImage.getHeight() / 100 - 23);
                    int centerY = 160 - this.frameImages[0].getHeight() - availableHeight / 2;
                    int visibleRows = 5;
                    // fall back to three rows when five do not fit
                    while (true) {
                        ((LevelListView) menu).setItems(levelLabels, 64, centerY, visibleRows, 0, 1, true);
                        // The 3-row retry is tried only once. If three rows still overflow, the
                        // list is kept as it is.
                        if (visibleRows != 3 && ((LevelListView) menu).getContentHeight() > availableHeight) {
                            visibleRows = 3;
                            continue;
                        }
                        break;
                    }
                    needsRedraw = false;
                    break;
                }
            }
            animationStep++;
        }
    }
}
