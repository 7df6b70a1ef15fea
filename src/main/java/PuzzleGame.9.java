import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

/** Engine of the cage arithmetic puzzle game: menus, puzzle loading, hints and sound.
 * Uses a {@link SoundPlayer} for sound effects and UI widgets such as {@link ListWidget} and {@link TextBox}.
 */
public final class PuzzleGame {
    private boolean debugOption = false;
    /** Academy chosen in the debug menu for completion (0..15). */
    private byte academyIndex;
    private GameData midlet;
    private FontLibrary font;
    /** Sound playback controller. */
    private SoundPlayer controller;
    private Image background;
    private Image menuBackground;
    private Image headerImage;
    private Image footerImage;
    private Image[] buttonImages;
    private Image iconImage;
    private Image selectorImage;
    private Image frameImage;
    private Image tileImage;
    private Image bannerImage;
    /** Localized texts. */
    private String[] labels;
    /** Sound setting: 0 = off, 1 = on. */
    private byte count;
    private byte[] soundData;
    /** Index of the currently selected theme (0..2). */
    public static byte themeIndex;
    private int frameCounter;
    private int offsetY;
    /** Menu entry selected on the previous update. */
    private byte lastSelection;
    private int displayLevel;
    /** Current top-level screen identifier. */
    private static byte screenState;
    private static byte subState;
    private static byte dialogId;
    private static byte dialogType;
    private ListWidget viewMenu;
    private static byte reset;
    private static byte menuUndo;
    private static byte menuRedo;
    private static byte menuInfo;
    private static byte menuExit;
    private static byte showHint;
    private static byte highlight;
    private static byte menuTheme;
    private static byte PUT;
    private static byte note;
    private TextBox textBox;
    /** Y position where the main highlighted text block ends. */
    private int textBottomY;
    /** Width and height of the puzzle grid in cells. */
    private byte gridSize;
    /** Cages: [0][0] target value, [1][0] operator, then one {x, y} entry per cell. */
    private short[][][] cageTable;
    /** Digits entered by the player, indexed [x][y]. */
    private byte[][] board;
    private byte[] candidateMaskA;
    private byte[] candidateMaskB;
    private int puzzleIndex;
    private byte levelGroup;
    private byte packIndex;
    /** Resource name prefixes of the puzzle packs. */
    private String[] packNames;
    /** Texts of the operators used in the current puzzle. */
    private String operatorText;
    private Random random;
    private boolean noOperators;
    /** Solution digit of every cell, row by row. */
    private byte[] solution;
    private short pageOffset;
    private byte cursorX;
    private byte cursorY;
    private byte cursorDigit;
    private byte directionFlag;
    private byte inputMode;
    /** Highest unlocked academy level (1..4). */
    private byte unlockedLevel;
    private int animationTicks;
    private static byte currentLevelIndex;
    private boolean groupSelected;
    /** Settings changed and not yet saved. */
    private boolean needsRedraw;
    /** One bit per puzzle, set when the puzzle has been completed. */
    private byte[] bitmask;
    private long[][] answerTable;
    private byte pendingAction;
    private String saveName;
    private String loadName;
    private byte cursorIndex;
    private byte activeMenuSlot;
    private byte scrollTop;
    /** Number of entries visible on one page of the list. */
    private byte pageIndex;
    private int dialogHeight;
    private int dialogY;
    private int dialogTextIndex;
    private byte hintsLeft;
    private byte hintMode;
    private long hintStartTime;
    private byte[] hintCells;
    private byte hintCell;
    private boolean hintActive;

    /** Wraps the sound setting into 0..1, applies it and refreshes the menu entry text.
     *  @param selectedIdx index of the menu entry to update */
    private void showSoundToggle(byte selectedIdx) {
        // The setting is stepped by ±1 before this call, so 2 wraps to 0 and -1 wraps to 1; any
        // other value would be left as is.
        if (count > 1) {
            count = 0;
        }
        if (count < 0) {
            count = 1;
        }
        controller.setLevel(soundData[3]);
        ((MenuList) viewMenu).setItemText(new StringBuffer().append(labels[35]).append(" ").append(count > 0 ? labels[33] : labels[34]).toString(), selectedIdx);
        needsRedraw = true;
        // Only switching sound on plays a confirmation (sound 6); switching off is silent.
        if (count > 0) {
            playSoundEffect(6);
        }
    }

    /** Handles input of the in-game menu. */
    private void updateMainMenu() {
        stopSound();
        if (viewMenu != null) {
            viewMenu.update();
            viewMenu.handleInput(displayLevel);
        }
        if (viewMenu.selected) {
            if (viewMenu.selectedIndex == reset) {
                if (needsRedraw) {
                    // Unsaved settings are stored before returning, so the flag is cleared only
                    // after the save.
                    saveRecord((byte) 1);
                    needsRedraw = false;
                }
                // With a text box open (subState 2) the box is set up again before returning,
                // texts 139 and 140 using a fixed height of 80 instead of dialogHeight.
                if (subState == 2) {
                    if (dialogTextIndex == 139 || dialogTextIndex == 140) {
                        textBox.setText(labels[dialogTextIndex], 64, dialogY, 112, 80, 1, false);
                    } else {
                        textBox.setText(labels[dialogTextIndex], 64, dialogY, 112, dialogHeight, 1, false);
                    }
                }
                screenState = 5;
                setChoice((byte) -1, (byte) 3);
                // Theme sounds are ids 3..5, one per theme 0..2, e.g. theme 1 plays sound 4.
                playSoundEffect(themeIndex + 3);
            }
            if (viewMenu.selectedIndex == menuUndo) {
                undo();
                screenState = 5;
                setChoice((byte) -1, (byte) 3);
                playSoundEffect(themeIndex + 3);
            }
            if (viewMenu.selectedIndex == menuRedo) {
                redo();
                screenState = 5;
                setChoice((byte) -1, (byte) 3);
                playSoundEffect(themeIndex + 3);
            }
            if (viewMenu.selectedIndex == showHint) {
                stopSound();
                dialogId = (byte) 7;
                dialogType = (byte) 5;
                resetState2();
            }
            if (viewMenu.selectedIndex == highlight) {
                // Left, right and select all step the setting, and showSoundToggle wraps it, so
                // any of them toggles between off and on.
                count++;
                showSoundToggle(highlight);
            }
            if (viewMenu.selectedIndex == menuTheme) {
                // Themes cycle 0, 1, 2, 0; images are reloaded before the relayout so the layout
                // uses the new images.
                themeIndex++;
                if (themeIndex >= (byte) 3) {
                    themeIndex = (byte) 0;
                }
                reloadImages();
                viewMenu.relayout();
                ((MenuList) viewMenu).setItemText(new StringBuffer().append(labels[36]).append(" ").append(labels[37 + themeIndex]).toString(), menuTheme);
                needsRedraw = true;
            }
            if (viewMenu.selectedIndex == PUT) {
                dialogId = (byte) 1;
                dialogType = (byte) 21;
                resetState2();
            }
            if (viewMenu.selectedIndex == note) {
                // The note and exit entries share dialog 14 and differ only in the texts set here.
                saveName = labels[9];
                loadName = labels[51];
                dialogId = (byte) 14;
                dialogType = (byte) 21;
                resetState2();
            }
            if (viewMenu.selectedIndex == menuInfo) {
                dialogId = (byte) 28;
                dialogType = (byte) 21;
                resetState2();
            }
            if (viewMenu.selectedIndex == menuExit) {
                saveName = labels[1];
                loadName = labels[19];
                dialogId = (byte) 14;
                dialogType = (byte) 21;
                resetState2();
            }
        }
        if (consumeFlag(2)) {
            if (viewMenu.selectedIndex == highlight) {
                count--;
                showSoundToggle(highlight);
            }
        }
        if (consumeFlag(4)) {
            if (viewMenu.selectedIndex == highlight) {
                count++;
                showSoundToggle(highlight);
            }
        }
        // The back key saves unsaved settings like the resume entry, but keeps the open text box
        // selectable with setChoice(1, 3).
        if (consumeFlag(512)) {
            if (needsRedraw) {
                saveRecord((byte) 1);
                needsRedraw = false;
            }
            screenState = 5;
            if (subState == 2) {
                setChoice((byte) 1, (byte) 3);
                if (dialogTextIndex == 139 || dialogTextIndex == 140) {
                    textBox.setText(labels[dialogTextIndex], 64, dialogY, 112, 80, 1, false);
                } else {
                    textBox.setText(labels[dialogTextIndex], 64, dialogY, 112, dialogHeight, 1, false);
                }
            } else {
                setChoice((byte) -1, (byte) 3);
            }
            playSoundEffect(themeIndex + 3);
        }
    }

    /** Handles input in the puzzle list, moving the selection up/down and opening either the
     *  puzzle or its description. */
    private void updateCursorGroups() {
        if (subState == 1) {
            textBox.update();
            textBox.handleInput(displayLevel);
        }
        if (consumeFlag(8)) {
            if (subState == 0 && activeMenuSlot > 0) {
                offsetY = 0;
                cursorIndex--;
                // Moving up from the first entry wraps to the last and scrolls so the last page is
                // full; e.g. activeMenuSlot 4 and pageIndex 3 give scrollTop 2, showing entries
                // 2..4.
                if (cursorIndex < 0) {
                    cursorIndex = activeMenuSlot;
                    scrollTop = (byte) (activeMenuSlot - (pageIndex - 1));
                    // Fewer entries than a page would give a negative top; clamp it.
                    if (scrollTop < 0) {
                        scrollTop = 0;
                    }
                }
                if (cursorIndex < scrollTop) {
                    scrollTop = cursorIndex;
                }
            }
        }
        if (consumeFlag(16)) {
            if (subState == 0) {
                offsetY = 0;
                cursorIndex++;
                // Moving down past the last entry wraps to the first and the top of the list.
                if (cursorIndex > activeMenuSlot) {
                    cursorIndex = 0;
                    scrollTop = 0;
                }
                // Scrolls by one once the cursor moves past the last visible row.
                if (cursorIndex - scrollTop > pageIndex - 1) {
                    scrollTop++;
                }
            }
        }
        // The || short-circuits, so when flag 32 is consumed, flag 256 is left for a later update.
        if (consumeFlag(32) || consumeFlag(256)) {
            switch (subState) {
            case 0: {
                // Group and entry combined as levelGroup * 4 + entry, e.g. group 2, entry 1 gives
                // 9; saved answers are keyed by this value.
                byte completedGroup = (byte) ((levelGroup << 2) + cursorIndex);
                // Completion bit of the selected puzzle
                byte completed = (byte) ((bitmask[(pageOffset + cursorIndex) / 8] & 1 << (pageOffset + cursorIndex) % 8) >> (pageOffset + cursorIndex) % 8);
                boolean levelCompleted = false;
                byte levelTime = -1;
                // Among saved answers for this entry, keeps the row with the largest second
                // column.
                for (int i = 0; i < answerTable.length; i++) {
                    if (answerTable[i][0] == completedGroup) {
                        levelCompleted = true;
                        if (levelTime == -1) {
                            levelTime = (byte) i;
                        } else if (answerTable[levelTime][1] < answerTable[i][1]) {
                            levelTime = (byte) i;
                        }
                    }
                }
                // An unfinished puzzle with a saved answer is resumed directly instead of showing
                // its description.
                if (completed != 1 && levelCompleted) {
                    subState = 1;
                    currentLevelIndex = levelTime;
                    groupSelected = true;
                    animationTicks += cursorIndex;
                    dialogId = (byte) 5;
                    dialogType = 24;
                    resetState2();
                    break;
                }
                groupSelected = false;
                subState = 1;
                textBottomY = 0;
                textBottomY = headerImage.getHeight() + footerImage.getHeight() * 69 / 100 - 23 + bannerImage.getHeight() * 5 / 100;
                // Height available between the banner and the buttons; Y is the center of that
                // space.
                int h = 160 - buttonImages[0].getHeight() - 7 - (headerImage.getHeight() + footerImage.getHeight() * 69 / 100 - 23
                        + (bannerImage.getHeight() + bannerImage.getHeight() * 10 / 100));
                int Y = 160 - buttonImages[0].getHeight() - 7 - h / 2;
                String infoText;
                // Entries 0..2 have their own text, labels 141 + group * 3 + entry; the fourth
                // entry shares label 153 for groups 0..2 and 154 for later groups.
                if (cursorIndex < 3) {
                    infoText = labels[141 + levelGroup * 3 + cursorIndex];
                } else if (levelGroup < 3) {
                    infoText = labels[153];
                } else {
                    infoText = labels[154];
                }
                textBox.setText(infoText, 64, Y, 115, h, 1, false);
                // The line count reflects the text set just above, so it must be read after
                // setText.
                if (TextBox.lineCount() < 2) {
                    // Short texts get a compact box centered above the buttons
                    h = textBox.topImage.getHeight() + textBox.bottomImage.getHeight() + 2 * (FontLibrary.lineHeights[1] + 2);
                    Y = 160 - buttonImages[0].getHeight() - 7 - h / 2;
                    textBox.setText(infoText, 64, Y, 115, h, 1, true);
                    textBottomY = Y - h / 2 - bannerImage.getHeight() - bannerImage.getHeight() * 5 / 100;
                }
                setChoice((byte) 1, (byte) -1);
                break;
            }
            case 1:
                subState = 1;
                animationTicks += cursorIndex;
                dialogId = (byte) 5;
                dialogType = 24;
                resetState2();
                break;
            default:
                break;
            }
        }
        if (consumeFlag(512)) {
            if (subState == 0) {
                dialogId = (byte) 23;
                dialogType = 24;
                resetState2();
            }
        }
    }

    /** Shows the introduction text, then the menu for continuing the academy. */
    private void updateStartMenu() {
        switch (subState) {
            case 0:
                textBox.update();
                textBox.handleInput(displayLevel);
                if (consumeFlag(32) || consumeFlag(256)) {
                    subState = 1;
                }
                break;
            case 1:
                viewMenu.update();
                viewMenu.handleInput(displayLevel);
                if (viewMenu.selected) {
                    if (viewMenu.selectedIndex == 0) {
                        // Continues at the highest unlocked group; unlockedLevel 1..4 maps to
                        // levelGroup 0..3.
                        levelGroup = (byte) (unlockedLevel - 1);
                        dialogId = 20;
                        dialogType = 26;
                        resetState2();
                        return;
                    }
                    if (viewMenu.selectedIndex == 1) {
                        // Dialog 23 is used while fewer than four levels are unlocked, dialog 4
                        // once all are.
                        if (unlockedLevel < 4) {
                            dialogId = 23;
                            dialogType = 26;
                            resetState2();
                            return;
                        }
                        dialogId = 4;
                        dialogType = 26;
                        resetState2();
                    }
                }
                break;
            default:
                break;
        }
    }

    /** Previews the highlighted theme and stores the choice once it is confirmed. */
    private void updateThemeSelect() {
        if (viewMenu != null) {
            viewMenu.update();
            viewMenu.handleInput(displayLevel);
        }
        // Previews a theme as soon as it is highlighted, not only when confirmed.
        if (lastSelection != viewMenu.selectedIndex) {
            frameCounter = 0;
            themeIndex = viewMenu.selectedIndex;
            reloadImages();
            viewMenu.relayout();
            setTitle(labels[18]);
        }
        if (viewMenu != null && viewMenu.selected) {
            saveRecord((byte) 1);
            dialogId = 4;
            dialogType = 1;
            resetState2();
        }
        // Recorded after handling so the next update detects a change of highlight.
        lastSelection = viewMenu.selectedIndex;
    }

    /** Handles the hint menu: reveal one cell or mark the wrong entries. */
    private void updateHintMenu() {
        if (viewMenu != null) {
            viewMenu.update();
            viewMenu.handleInput(displayLevel);
        }
        if (viewMenu != null && viewMenu.selected) {
            boolean hintUsed = false;
            switch (viewMenu.selectedIndex) {
                case 0: {
                    // Revealing a cell always costs a hint, even when no cell qualifies.
                    hintUsed = true;
                    hintMode = 0;
                    hintCells = new byte[0];
                    // One flag per cell, indexed like solution (y * gridSize + x).
                    byte[] singleCells = new byte[solution.length];
                    byte singleCount = 0;
                    // A cage holding two header entries and one cell is a single cell cage
                    for (int i = 0; i < cageTable.length; i++) {
                        // A single cell cage has two header entries plus one cell, so its cell is
                        // at index 2.
                        if (cageTable[i].length == 3) {
                            singleCells[cageTable[i][2][1] * gridSize + cageTable[i][2][0]] = 1;
                            singleCount++;
                        }
                    }
                    System.out.println(new StringBuffer().append("There are ").append(singleCount)
                            .append(" single cell groups in this puzzle").toString());
                    for (int i = 0; i < solution.length; i++) {
                        // Cell i is board[i % gridSize][i / gridSize], e.g. with gridSize 4, i = 6
                        // is x 2, y 1.
                        if (singleCells[i] != 1 && (board[i % gridSize][i / gridSize] == 0 || solution[i] != board[i % gridSize][i / gridSize])) {
                            // Grows the array by one per match, copying it each time.
                            byte[] grown = new byte[hintCells.length + 1];
                            System.arraycopy(hintCells, 0, grown, 0, hintCells.length);
                            grown[grown.length - 1] = (byte) i;
                            hintCells = grown;
                        }
                    }
                    if (hintCells.length == 0) {
                        // Only when no other cell qualifies is a wrong single cell cage chosen,
                        // the last one found.
                        for (int i = 0; i < singleCells.length; i++) {
                            if (singleCells[i] == 1 && solution[i] != board[i % gridSize][i / gridSize]) {
                                hintCell = (byte) i;
                            }
                        }
                        break;
                    }
                    hintCell = hintCells[randomIndex(hintCells.length)];
                    break;
                }
                case 1:
                    hintMode = 1;
                    // Here hintCells holds one flag per cell instead of a list of indices.
                    hintCells = new byte[solution.length];
                    hintUsed = false;
                    for (int i = 0; i < hintCells.length; i++) {
                        // Only filled and wrong cells are marked; empty cells are not.
                        if (board[i % gridSize][i / gridSize] != 0 && solution[i] != board[i % gridSize][i / gridSize]) {
                            hintCells[i] = 1;
                            // Marking costs a hint only when at least one wrong entry exists.
                            hintUsed = true;
                        }
                    }
                    break;
                default:
                    break;
            }
            System.gc();
            if (hintUsed) {
                hintsLeft--;
                // The start time is taken only when a hint was spent.
                hintStartTime = System.currentTimeMillis();
                hintActive = true;
            }
            screenState = 5;
            setChoice((byte) -1, (byte) 3);
            playSoundEffect(themeIndex + 3);
        }
        if (consumeFlag(512)) {
            dialogId = 21;
            dialogType = 28;
            resetState2();
        }
    }

    /** Handles the debug menu: solving the puzzle, toggling options and unlocking progress. */
    private void updateDebugMenu() {
        if (viewMenu != null) {
            viewMenu.update();
            viewMenu.handleInput(displayLevel);
        }
        if (viewMenu != null && viewMenu.selected) {
            // dialogType 5 means the debug menu was opened from a running puzzle; other values
            // edit saved progress from a menu screen.
            if (dialogType == 5) {
                screenState = 5;
                if (viewMenu.selectedIndex == 0) {
                    for (int i = 0; i < solution.length; i++) {
                        board[i % gridSize][i / gridSize] = solution[i];
                    }
                } else if (viewMenu.selectedIndex == 1) {
                    debugOption = !debugOption;
                } else if (viewMenu.selectedIndex == 2) {
                    noOperators = !noOperators;
                }
                setChoice((byte) -1, (byte) 3);
            } else {
                dialogId = dialogType;
                resetState2();
                setChoice((byte) 0, (byte) 2);
                // loadRecord(3) and saveRecord(3) work on the current levelGroup, so the group is
                // saved here and restored after the edits.
                byte savedGroup = levelGroup;
                loadRecord((byte) 3);
                if (viewMenu.selectedIndex == 0) {
                    // Unlock entries only raise the unlocked level, never lower it.
                    if (unlockedLevel < 1) {
                        unlockedLevel = 1;
                    }
                } else if (viewMenu.selectedIndex == 1) {
                    if (unlockedLevel < 2) {
                        unlockedLevel = 2;
                    }
                } else if (viewMenu.selectedIndex == 2) {
                    if (unlockedLevel < 3) {
                        unlockedLevel = 3;
                    }
                } else if (viewMenu.selectedIndex == 3) {
                    if (unlockedLevel < 4) {
                        unlockedLevel = 4;
                    }
                } else if (viewMenu.selectedIndex == 4) {
                    // academyIndex 0..15 splits into group academyIndex / 4 and entry academyIndex
                    // % 4, e.g. 9 is group 2, entry 1.
                    levelGroup = (byte) (academyIndex / 4);
                    loadRecord((byte) 3);
                    bitmask[(pageOffset + academyIndex % 4) / 8] |= 1 << (pageOffset + academyIndex % 4) % 8;
                    saveRecord((byte) 3);
                } else if (viewMenu.selectedIndex > 4 && viewMenu.selectedIndex < 10) {
                    // Entries 5..9 stand for groups 0..4.
                    levelGroup = (byte) (viewMenu.selectedIndex - 5);
                    loadRecord((byte) 3);
                    int i = 0;
                    while (i < bitmask.length) {
                        if (i < pageOffset / 8) {
                            bitmask[i] = -1;
                            i++;
                            continue;
                        }
                        for (int bit = 0; bit < pageOffset % i; bit++) {
                            bitmask[i] |= 1 << bit;
                        }
                        break;
                    }
                } else if (viewMenu.selectedIndex == 10) {
                    // Marks every puzzle of groups 0..4 as completed (-1 sets all eight bits) and
                    // unlocks all levels.
                    for (int group = 0; group < 5; group++) {
                        levelGroup = (byte) group;
                        loadRecord((byte) 3);
                        for (int i = 0; i < bitmask.length; i++) {
                            bitmask[i] = -1;
                        }
                        saveRecord((byte) 3);
                    }
                    unlockedLevel = 4;
                }
                saveRecord((byte) 3);
                levelGroup = savedGroup;
            }
        }
        if (consumeFlag(2) && viewMenu.selectedIndex == 4) {
            academyIndex--;
            // The academy number wraps between 0 and 15 and is shown one-based, 1..16.
            if (academyIndex < 0) {
                academyIndex = 15;
            }
            ((MenuList) viewMenu).setItemText(new StringBuffer().append("COMPLETE ACADEMY : ").append(academyIndex + 1).toString(), 4);
        }
        if (consumeFlag(4) && viewMenu.selectedIndex == 4) {
            academyIndex++;
            if (academyIndex > 15) {
                academyIndex = 0;
            }
            ((MenuList) viewMenu).setItemText(new StringBuffer().append("COMPLETE ACADEMY : ").append(academyIndex + 1).toString(), 4);
        }
        if (consumeFlag(512)) {
            // From a running puzzle, back returns straight to the puzzle screen.
            if (dialogType == 5) {
                screenState = dialogType;
                setChoice((byte) -1, (byte) 3);
                return;
            }
            dialogId = dialogType;
            resetState2();
            setChoice((byte) 0, (byte) 2);
        }
    }

    /** Reads one record of a packed data file, where every record is preceded by its length.
     *  @param index number of the record
     *  @param pack index of the puzzle pack
     *  @return the record's bytes, or null on failure */
    private byte[] readPackedData(int index, byte pack) {
        try {
            // The resource name is "/" + pack prefix + "data".
            DataInputStream stream = new DataInputStream(getClass()
                    .getResourceAsStream(new StringBuffer().append("/").append(packNames[pack]).append("data").toString()));
            // Every record starts with a big-endian two-byte length; skipping index records
            // reaches the wanted one, e.g. index 2 skips two.
            for (int i = 0; i < index; i++) {
                stream.skipBytes(stream.readShort());
            }
            byte[] bs = new byte[stream.readShort()];
            stream.read(bs, 0, bs.length);
            return bs;
        } catch (Exception e1) {
            new StringBuffer().append("Error reading packed data file: ").append(e1).toString();
            return null;
        }
    }

    /** Decodes a puzzle: grid size, cages with their targets and operators, and the solution.
     *  @return the cages, or null on failure */
    private short[][][] loadPuzzle(int index, byte pack) {
        DataInputStream stream = null;
        short[][][] cages;
        try {
            byte[] data = readPackedData(index, pack);
            stream = new DataInputStream(new ByteArrayInputStream(data));
            byte[] header = new byte[2];
            header[0] = stream.readByte();
            header[1] = stream.readByte();
            // Low nibble: grid size, high nibble: operator flag, second byte: cage count
            byte size = (byte) (header[0] & 0xf);
            byte flag = (byte) ((header[0] & 0xf0) >> 4);
            byte[] info = {size, flag, header[1]};
            gridSize = info[0];
            noOperators = info[1] == 1;
            cages = new short[info[2]][][];
            for (int i = 0; i < cages.length; i++) {
                byte[] packed = new byte[2];
                packed[0] = stream.readByte();
                packed[1] = stream.readByte();
                // 14-bit target value and 2-bit operator
                short target = (short) ((short) (packed[0] & 0xff) | (short) ((byte) ((packed[1] & 0xfc) >> 2) << 8));
                byte operator = (byte) (packed[1] & 3);
                // Every cage starts with two header rows; cells are appended after them.
                cages[i] = new short[2][2];
                cages[i][0][0] = target;
                cages[i][1][0] = operator;
            }
            solution = new byte[info[0] * info[0]];
            for (int i = 0; i < solution.length; i++) {
                byte cell = stream.readByte();
                // Low 3 bits: solution digit, upper 5 bits: cage index
                byte[] parts = {(byte) (cell & 7), (byte) ((cell & 0xf8) >> 3)};
                solution[i] = parts[0];
                short[] position = new short[2];
                // Cells are stored row by row, so i gives x = i % gridSize and y = i / gridSize.
                position[0] = (short) (i % gridSize);
                position[1] = (short) (i / gridSize);
                short[][] grown = new short[cages[parts[1]].length + 1][2];
                System.arraycopy(cages[parts[1]], 0, grown, 0, cages[parts[1]].length);
                grown[grown.length - 1] = position;
                cages[parts[1]] = grown;
            }
            if (noOperators) {
                operatorText = "";
            } else {
                // Operators of the cages with more than one cell
                boolean[] used = new boolean[4];
                for (int i = 0; i < cages.length; i++) {
                    // Only cages with more than one cell count; single cells show no operator.
                    if (cages[i].length > 3) {
                        used[cages[i][1][0]] = true;
                    }
                }
                operatorText = "";
                for (int i = 0; i < 4; i++) {
                    if (used[i]) {
                        // Operator texts are labels 155..158 in operator order 0..3.
                        operatorText = new StringBuffer().append(operatorText).append(labels[i + 155]).toString();
                    }
                }
            }
            stream.close();
        } catch (Exception e1) {
            new StringBuffer().append("error reading puzzle file").append(e1).toString();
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
        packIndex = pack;
        if (index == -1) {
            // The remainder lies in -(pageOffset - 1)..pageOffset - 1; negating gives
            // 0..pageOffset - 1, so pageOffset must be positive.
            index = random.nextInt() % pageOffset;
            if (index < 0) {
                index = -index;
            }
        }
        cageTable = loadPuzzle(index, pack);
        puzzleIndex = index;
    }

    /** Packs the entered digits and both candidate masks into one array. */
    private byte[] serializeBoard() {
        // Three blocks of gridSize² bytes: digits, then mask A, then mask B, each row by row; e.g.
        // gridSize 6 uses 0..35, 36..71 and 72..107.
        byte[] bs = new byte[gridSize * gridSize * 3];
        byte cellCount = (byte) (gridSize * gridSize);
        for (int i = 0; i < cellCount; i++) {
            bs[i] = board[i % gridSize][i / gridSize];
            bs[i + cellCount] = candidateMaskA[i];
            bs[i + (cellCount << 1)] = candidateMaskB[i];
        }
        return bs;
    }

    private void initSound() {
        try {
            controller = new SoundPlayer();
            byte[] formats = {0, 0, 0, 0, 0, 0, 0};
            byte[] channels = {0, 0, 0, 0, 0, 0, 0};
            byte[] ids = {0, 1, 2, 3, 4, 5, 6};
            // The first six sounds get loop value -1, the last one 1.
            byte[] loops = {-1, -1, -1, -1, -1, -1, 1};
            byte[] volumes = {100, 100, 100, 100, 100, 100, 100};
            controller.init(formats, ids, channels, loops);
            controller.setVolumes(volumes);
            // soundData[3] is the level passed to the player, here and when the sound setting
            // changes.
            controller.setLevel(soundData[3]);
        } catch (Exception e1) {
            new StringBuffer().append("init sound Exception: ").append(e1).toString();
        }
    }

    /** Plays a sound if sound is switched on. */
    private void playSoundEffect(int id) {
        if (controller == null) {
            return;
        }
        // Negative ids are ignored.
        if (id < 0) {
            return;
        }
        // Sounds play only while the sound setting is on.
        if (count > 0) {
            controller.prefetch((byte) id);
            controller.play((byte) id);
        }
    }

    private void stopSound() {
        if (controller != null) {
            controller.stopAll();
        }
    }
}
