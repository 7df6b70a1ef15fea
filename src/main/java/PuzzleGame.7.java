import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {
    private boolean showAnswers = false;
    private byte academyIndex;
    private DrawUtil drawUtil;
    private FontRenderer font;
    private Controller controller;
    private Image backgroundImage;
    private Image headerImage;
    private Image headerAltImage;
    private Image[] footerImages;
    private Image separatorImage;
    private Image menuImage;
    private Image cursorImage;
    private Image slotEmptyImage;
    private Image slotDoneImage;
    private Image slotStartedImage;
    private Image examEmptyImage;
    private Image examDoneImage;
    private Image examStartedImage;
    private Image infoPanelImage;
    private Image popupImage;
    private Image iconImage;
    private Image buttonImage;
    private String[] texts;
    private String[][] modeTexts;
    private byte soundLevel;
    private byte[] nextState;
    public static byte difficulty;
    private String title;
    private int titlePadding;
    private int titleMargin;
    private int titleAreaWidth;
    private int scrollOffset;
    private byte gameMode;
    private byte savedMode;
    private byte menuCursor;
    private static byte popupState;
    private static byte screenId;
    private Menu menu;
    private static byte mainItemPlay;
    private static byte mainItemResume;
    private static byte mainItemOptions;
    private static byte mainItemHelp;
    private static byte mainItemExtra;
    private static byte mainItemExit;
    private static byte pauseItemResume;
    private static byte pauseItemPrevious;
    private static byte pauseItemNext;
    private static byte pauseItemHint;
    private static byte pauseItemReset;
    private static byte pauseItemSolve;
    private static byte pauseItemSound;
    private static byte pauseItemSetting;
    private static byte pauseItemHelp;
    private static byte pauseItemQuit;
    private static byte helpFirstItem;
    private static byte helpSecondItem;
    private static byte helpThirdItem;
    private static byte helpFourthItem;
    private static byte helpFifthItem;
    private static byte helpSixthItem;
    private static byte helpSeventhItem;
    private static byte helpEighthItem;
    private static byte helpNinthItem;
    private static byte helpTenthItem;
    private static String[] menuItems;
    private TextBox textBox;
    private byte pendingScreen;
    private int popupY;
    private byte subScreen;
    private byte pageIndex;
    private boolean showOperators;
    private short puzzleBase;
    private byte[][] puzzles;
    private byte puzzleIndex;
    private byte unlockedLevel;
    private int puzzleNumber;
    private boolean menuDirty;
    private byte[] solvedBits;
    private byte[] solveTimes;
    private long[][] savedProgress;
    private static boolean hasSavedGame;
    private String extraMenuText;
    private byte selectedSlot;
    private int listX;
    private int listY;
    private byte lastSlot;
    private int listHeight;
    private int rowHeight;
    private byte firstVisibleSlot;
    private byte visibleSlots;
    private int listOffsetY;
    private byte hintsLeft;

    private void paintSlotList(Graphics graphics) {
        drawBackdrop(graphics, -23);
        drawTitle(graphics, title);
        Image image = null;
        int rowImageHeight = 0;
        // When all four slots fit, any earlier scroll position is dropped.
        if (visibleSlots >= 4) {
            firstVisibleSlot = 0;
        }
        DrawUtil.setColor(graphics, 0);
        for (int slot = 0; slot < 4; slot++) {
            if (slot >= firstVisibleSlot && slot < firstVisibleSlot + visibleSlots) {
                String timeText = "";
                // bit of the solved flags for this slot
                byte solved = (byte) ((solvedBits[(puzzleBase + slot) / 8] & 1 << (puzzleBase + slot) % 8) >> (puzzleBase + slot) % 8);
                boolean started = false;
                for (int k = 0; k < savedProgress.length; k++) {
                    // Saved progress is keyed by page and slot, four slots to a page. Page 2, slot
                    // 1 matches key 9. The key uses pageIndex, not puzzleBase.
                    if (savedProgress[k][0] == slot + (pageIndex << 2)) {
                        started = true;
                        break;
                    }
                }
                if (solved == 1) {
                    image = slotDoneImage;
                } else if (started) {
                    image = slotStartedImage;
                } else {
                    image = slotEmptyImage;
                }
                // Rows overlap by trimming 12% off the image height, with integer division. A 50
                // px image gives a 44 px row before the separator.
                rowImageHeight = image.getHeight() - image.getHeight() * 12 / 100;
                // Slots after lastSlot (the first unsolved slot, set in initSlotList) get a
                // different colour from the ones up to it.
                if (slot > lastSlot) {
                    DrawUtil.setColor(graphics, 9868950);
                } else {
                    DrawUtil.setColor(graphics, 0);
                }
                if (solved == 1) {
                    // Solve times take three bytes per puzzle, hours then minutes then seconds.
                    // For puzzleBase 8 and slot 2 they sit at indices 30, 31 and 32.
                    byte hours = solveTimes[(puzzleBase + slot) * 3];
                    byte minutes = solveTimes[1 + (puzzleBase + slot) * 3];
                    byte seconds = solveTimes[2 + (puzzleBase + slot) * 3];
                    timeText = new StringBuffer().append(" - ").append(hours).append(":").append(minutes < 10 ? "0" : "").append(minutes)
                            .append(":").append(seconds < 10 ? "0" : "").append(seconds).toString();
                }
                String label;
                if (slot < 3) {
                    label = new StringBuffer().append(texts[100]).append(" 0").append(slot + 1).append(timeText).toString();
                    // Anchor 20 is TOP|LEFT. The row step is the trimmed image height plus the
                    // separator height, the same figure initSlotList stores in rowHeight.
                    DrawUtil.drawImage(graphics, image, listX, listY + (slot - firstVisibleSlot) * (rowImageHeight + separatorImage.getHeight()) + listOffsetY, 20);
                } else {
                    // the last slot uses its own set of images
                    if (solved == 1) {
                        image = examDoneImage;
                    } else if (started) {
                        image = examStartedImage;
                    } else {
                        image = examEmptyImage;
                    }
                    label = new StringBuffer().append(texts[112]).append(timeText).toString();
                    DrawUtil.drawImage(graphics, image, listX, listY + (slot - firstVisibleSlot) * (rowImageHeight + separatorImage.getHeight()) + listOffsetY, 20);
                }
                if (slot == selectedSlot) {
                    // Text starts at 115% of the row image width. A 20 px image puts the label 23
                    // px right of listX. The 128 in the width sums is the screen width.
                    int textX = listX + image.getWidth() * 115 / 100;
                    int rowCenterY = listY + (slot - firstVisibleSlot) * (rowImageHeight + separatorImage.getHeight()) + rowImageHeight / 2;
                    font.drawScrollingText(graphics, label, textX, rowCenterY - FontRenderer.fontHeights[1] / 2 + listOffsetY, 128 - (listX + image.getWidth() * 115 / 100), 4, 1,
                            scrollOffset, (128 - (listX + image.getWidth())) / 4, 0);
                } else {
                    int maxWidth = 128 - (listX + image.getWidth() * 115 / 100);
                    // shorten labels that do not fit and end them with "..."
                    if (font.stringWidth(label, 1) > maxWidth) {
                        String shortened = label;
                        // Once the first k+1 characters reach maxWidth, the label becomes its
                        // first k-2 characters plus "...". If the 10th character (k=9) overflows,
                        // 7 characters are kept.
                        for (int k = 0; k < label.length(); k++) {
                            if (font.stringWidth(label.substring(0, k + 1), 1) >= maxWidth) {
                                shortened = new StringBuffer().append(label.substring(0, k - 2)).append("...").toString();
                                break;
                            }
                            shortened = label.substring(0, k + 1);
                        }
                        label = shortened;
                    }
                    font.drawText(graphics, label, listX + image.getWidth() * 115 / 100,
                            listY + (slot - firstVisibleSlot) * (rowImageHeight + separatorImage.getHeight()) + listOffsetY, 128 - (listX + image.getWidth() * 115 / 100),
                            rowImageHeight, 4, 1);
                }
                if (slot < 3) {
                    DrawUtil.drawImage(graphics, separatorImage, listX, listY + ((slot - firstVisibleSlot) * (rowImageHeight + separatorImage.getHeight()) + rowImageHeight) + listOffsetY, 20);
                }
            }
        }
        // The cursor is centred on the selected row's image. Anchor 3 is HCENTER|VCENTER. Its size
        // comes from the image of the last row drawn in the loop.
        DrawUtil.drawImage(graphics, cursorImage, listX + image.getWidth() / 2,
                listY + ((selectedSlot - firstVisibleSlot) * (rowImageHeight + separatorImage.getHeight()) + image.getHeight() / 2) + listOffsetY, 3);
        // The popup is drawn last so it covers the list. Anchor 17 is TOP|HCENTER on the 64 px
        // screen centre.
        if (popupState == 1) {
            DrawUtil.drawImage(graphics, popupImage, 64, popupY, 17);
            textBox.paint(graphics);
        }
    }

    private void setTitle(String title) {
        // long titles are padded with spaces so that the scrolling text leaves a gap
        if (font.stringWidth(title, 0) > titleAreaWidth - titleMargin) {
            // Spaces are added only while the title is narrower than titleAreaWidth -
            // titlePadding. A title already wider than that is stored unchanged.
            for (; font.stringWidth(title, 0) < titleAreaWidth - titlePadding; title = new StringBuffer().append(title).append(" ").toString()) {}
            this.title = title;
            return;
        }
        this.title = title;
    }

    private void buildMainMenu() {
        menuItems = null;
        // Play, Options, Help and Exit are always present. Resume and the extra item each add one.
        int itemCount = 4;
        if (extraMenuText != null) {
            itemCount++;
        }
        if (hasSavedGame) {
            itemCount++;
        }
        menuItems = new String[itemCount];
        // Indices follow the build order. With a saved game and extra text the menu is Play 0,
        // Resume 1, Options 2, Help 3, Extra 4, Exit 5. Without a saved game mainItemResume is
        // left as it was.
        menuItems[0] = texts[53];
        mainItemPlay = 0;
        int index = 1;
        if (hasSavedGame) {
            menuItems[1] = texts[54];
            mainItemResume = 1;
            index = 2;
        }
        menuItems[index] = texts[49];
        mainItemOptions = (byte) index;
        byte next = (byte) (index + 1);
        menuItems[next] = texts[50];
        mainItemHelp = next;
        byte last = (byte) (next + 1);
        if (extraMenuText != null) {
            menuItems[last] = texts[57];
            mainItemExtra = last;
            last++;
        }
        menuItems[last] = texts[56];
        mainItemExit = last;
        int rows = 5;
        // Space between the header area and the footer on the 160 px screen. The header area is
        // header height plus 69% of it, minus 23. A 40 px header and 20 px footer give 44, so
        // available is 96 and centerY is 92.
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        // Tries 5 visible rows, then 3. It stops at 3 even if the list still does not fit.
        while (true) {
            ((ListMenu) menu).setItems(menuItems, 64, centerY, rows, 0, 0, false);
            if (rows == 3 || ((ListMenu) menu).getHeight() <= available) {
                return;
            }
            rows = 3;
        }
    }

    private void buildModeMenu() {
        // A gameMode of -1 uses the title of mode 0.
        setTitle(modeTexts[gameMode == -1 ? (byte) 0 : gameMode][1]);
        menuItems = null;
        menuItems = drawUtil.loadStrings("boot", 5);
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        // Visible rows shrink 5, 3, 1 until the list fits. One row is accepted even when it
        // overflows.
        while (true) {
            ((ListMenu) menu).setItems(menuItems, 64, centerY, rows, 0, 0, false);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = gameMode;
        menuCursor = gameMode;
        // Keeps the mode in force when the menu opens, apart from the cursor that follows the
        // selection.
        savedMode = gameMode;
    }

    private void buildLevelMenu() {
        setTitle(texts[24]);
        menuItems = null;
        menuItems = new String[]{texts[114], texts[115], texts[116], texts[117], texts[118]};
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(menuItems, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        // The fifth level stays disabled until unlockedLevel reaches 4.
        if (unlockedLevel < 4) {
            ((ListMenu) menu).disableItem(4);
        }
    }

    private void buildConfirmMenu() {
        String[] items = {texts[43], texts[55], texts[44]};
        setTitle(texts[27]);
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(items, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
    }

    private void buildPauseMenu() {
        setTitle(texts[20]);
        menuItems = null;
        // Nine items always. The hint item is added only on page 0 with no popup, and it shifts
        // every later index up by one. With the hint, Reset is 4 and Quit is 9. Without it, Reset
        // is 3 and Quit is 8.
        int itemCount = 9;
        if (popupState == 0 && pageIndex == 0) {
            itemCount++;
        }
        menuItems = new String[itemCount];
        menuItems[0] = texts[48];
        pauseItemResume = 0;
        menuItems[1] = texts[58];
        pauseItemPrevious = 1;
        menuItems[2] = texts[59];
        pauseItemNext = 2;
        int index = 3;
        if (popupState == 0 && pageIndex == 0) {
            menuItems[3] = new StringBuffer().append(texts[61]).append(" (").append(hintsLeft).append(")").toString();
            pauseItemHint = 3;
            index = 4;
        }
        menuItems[index] = texts[47];
        pauseItemReset = (byte) index;
        byte solveIndex = (byte) (index + 1);
        menuItems[solveIndex] = texts[60];
        pauseItemSolve = solveIndex;
        byte soundIndex = (byte) (solveIndex + 1);
        menuItems[soundIndex] = new StringBuffer().append(texts[35]).append(" ").append(soundLevel > 0 ? texts[33] : texts[34]).toString();
        pauseItemSound = soundIndex;
        byte settingIndex = (byte) (soundIndex + 1);
        // difficulty indexes the three texts 37 to 39 that buildSettingMenu lists, so it must stay
        // within 0 to 2.
        menuItems[settingIndex] = new StringBuffer().append(texts[36]).append(" ").append(texts[37 + difficulty]).toString();
        pauseItemSetting = settingIndex;
        byte helpIndex = (byte) (settingIndex + 1);
        menuItems[helpIndex] = texts[45];
        pauseItemHelp = helpIndex;
        byte quitIndex = (byte) (helpIndex + 1);
        menuItems[quitIndex] = texts[51];
        pauseItemQuit = quitIndex;
        int rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(menuItems, 64, centerY, rows, 0, 1, true);
            if (rows == 3 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows = 3;
        }
        // Previous is disabled on the first puzzle.
        if (puzzleIndex == 0) {
            ((ListMenu) menu).disableItem((int) pauseItemPrevious);
        }
        // Next is disabled on the last puzzle, or when the following entry in puzzles is null.
        if (puzzleIndex < puzzles.length - 1 && puzzles[puzzleIndex + 1] == null || puzzleIndex == puzzles.length - 1) {
            ((ListMenu) menu).disableItem((int) pauseItemNext);
        }
        // With popupState 2, Solve and Reset are disabled.
        if (popupState == 2) {
            ((ListMenu) menu).disableItem((int) pauseItemSolve);
            ((ListMenu) menu).disableItem((int) pauseItemReset);
        }
        // The hint item exists only under this same condition, so it is disabled here only when it
        // is present.
        if (popupState == 0 && pageIndex == 0 && hintsLeft == 0) {
            ((ListMenu) menu).disableItem((int) pauseItemHint);
        }
        menuDirty = false;
    }

    private void buildPageMenu() {
        // The popup sits at the top of the list area.
        popupY = headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23;
        setTitle(new StringBuffer().append(texts[119]).append(" ").append(texts[109]).append(" ").append(texts[113 + unlockedLevel]).toString());
        menuItems = new String[]{texts[114], texts[115], texts[116], texts[117]};
        byte rows = 5;
        // The info panel's height also comes out of the space for the list.
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23) - infoPanelImage.getHeight();
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(menuItems, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        // the list still does not fit: move the popup and the list up
        if (rows == 1 && ((ListMenu) menu).getHeight() > available) {
            popupY = 160 - footerImages[0].getHeight() - ((ListMenu) menu).getHeight() - infoPanelImage.getHeight();
            int newCenterY = 160 - footerImages[0].getHeight() - ((ListMenu) menu).getHeight() / 2;
            ((ListMenu) menu).setCenterY(newCenterY);
        }
        // Only levels up to unlockedLevel can be chosen. unlockedLevel 2 disables items 3 and
        // beyond.
        for (int k = 0; k < menuItems.length; k++) {
            if (unlockedLevel < k) {
                ((ListMenu) menu).disableItem(k);
            }
        }
        if (unlockedLevel == 0) {
            menu.selectedIndex = 0;
            return;
        }
        // Levels 1 to 3 preselect the newest unlocked level.
        if (unlockedLevel < 4) {
            menu.selectedIndex = unlockedLevel;
            return;
        }
        // At level 4 or above, the menu opens the slot list for the page before unlockedLevel,
        // which is page 3 at level 4. It preselects that page only while its slot 3 is unsolved.
        pageIndex = (byte) (unlockedLevel - 1);
        setScreen((byte) 3);
        if ((solvedBits[(puzzleBase + 3) / 8] & 1 << (puzzleBase + 3) % 8) >> (puzzleBase + 3) % 8 == 0) {
            menu.selectedIndex = (byte) (unlockedLevel - 1);
        }
    }

    private void initSlotList() {
        scrollOffset = 0;
        if (gameMode != 1 && gameMode != 2) {
            // Title text is picked by puzzleNumber / 4. puzzleNumber 9 gives texts[116]. Modes 1
            // and 2 put the word order the other way round.
            setTitle(new StringBuffer().append(texts[113 + puzzleNumber / 4 + 1]).append(" ").append(texts[65]).toString());
        } else {
            setTitle(new StringBuffer().append(texts[65]).append(" ").append(texts[113 + puzzleNumber / 4 + 1]).toString());
        }
        popupState = 0;
        selectedSlot = 0;
        // select the first slot that is not solved yet
        for (int slot = 0; slot < 4; slot++) {
            // The loop stops at the first unsolved slot, which becomes lastSlot. If all four are
            // solved, lastSlot ends at 3 and selectedSlot stays 0.
            lastSlot = (byte) slot;
            if ((solvedBits[(puzzleBase + slot) / 8] & 1 << (puzzleBase + slot) % 8) >> (puzzleBase + slot) % 8 == 0) {
                selectedSlot = (byte) slot;
                break;
            }
        }
        listX = 10;
        listY = headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23;
        // The height uses headerAltImage for the 69% part, while listY uses headerImage.
        listHeight = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerAltImage.getHeight() * 69 / 100 - 23);
        // This must match the row step in paintSlotList. A 50 px image with a 4 px separator gives
        // 48.
        rowHeight = slotDoneImage.getHeight() - slotDoneImage.getHeight() * 12 / 100 + separatorImage.getHeight();
        visibleSlots = (byte) (listHeight / rowHeight);
        // The last row needs no separator or trim. With rowHeight 48 and a 50 px image, four slots
        // fit from a listHeight of 194.
        if (rowHeight * 3 + slotDoneImage.getHeight() <= listHeight) {
            visibleSlots = 4;
        }
        firstVisibleSlot = 0;
        // Scrolls so the selected slot is the bottom visible row. Two visible rows with slot 3
        // selected start the list at slot 2.
        if (selectedSlot >= visibleSlots) {
            firstVisibleSlot = (byte) (selectedSlot - (visibleSlots - 1));
        }
        if (visibleSlots >= 4) {
            listOffsetY = 0;
            return;
        }
        // The visible rows are centred in the list area. listHeight 100 with two 48 px rows gives
        // an offset of 2.
        listOffsetY = (listHeight - visibleSlots * rowHeight) / 2;
    }

    private void buildHelpMenu() {
        menuItems = null;
        menuItems = new String[10];
        menuItems[0] = texts[76];
        helpFirstItem = 0;
        menuItems[1] = texts[77];
        helpSecondItem = 1;
        menuItems[2] = texts[78];
        helpThirdItem = 2;
        menuItems[3] = texts[79];
        helpFourthItem = 3;
        menuItems[4] = texts[61];
        helpFifthItem = 4;
        menuItems[5] = texts[80];
        helpSixthItem = 5;
        menuItems[6] = texts[81];
        helpSeventhItem = 6;
        menuItems[7] = texts[82];
        helpEighthItem = 7;
        menuItems[8] = texts[83];
        helpNinthItem = 8;
        menuItems[9] = texts[84];
        helpTenthItem = 9;
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(menuItems, 64, centerY, rows, 0, 1, true);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        setTitle(texts[13]);
        // The help text area is the list area less a 7 px margin above the footer, 115 px wide and
        // centred on the screen.
        int textHeight = 160 - footerImages[0].getHeight() - 7 - (headerImage.getHeight() + headerAltImage.getHeight() * 69 / 100 - 23);
        int textCenterY = 160 - footerImages[0].getHeight() - 7 - textHeight / 2;
        // The text box starts with a single space. popupState 0 keeps it hidden until an item is
        // opened.
        textBox.setText(" ", 64, textCenterY, 115, textHeight, 1, false);
        popupState = 0;
    }

    private void buildSettingMenu() {
        String[] items = new String[3];
        // The three difficulty names, in the order that difficulty indexes them.
        for (int k = 0; k < 3; k++) {
            items[k] = texts[k + 37];
        }
        setTitle(texts[18]);
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(items, 64, centerY, rows, 0, 1, false);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
        menuCursor = 0;
    }

    private void buildHintMenu() {
        setTitle(texts[61]);
        String[] items = {texts[62], texts[63]};
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(items, 64, centerY, rows, 0, 1, true);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
    }

    private void buildCheatMenu() {
        setTitle("CHEAT MODE");
        String[] items;
        // Screen 5 gets the in-puzzle items. Other screens get the unlock and complete items.
        if (screenId == 5) {
            items = new String[]{"COMPLETE PUZZLE", showAnswers ? "HIDE ANSWERS" : "SHOW ANSWERS",
                    showOperators ? "HIDE OPERATORS" : "SHOW OPERATORS"};
        } else {
            // academyIndex is shown counting from 1.
            items = new String[]{"ULK ACADEMY AMAT", "ULK ACADEMY PROF", "ULK ACADEMY MAS", "UNLOCK FP GENIUS",
                    new StringBuffer().append("COMPLETE ACADEMY : ").append(academyIndex + 1).toString(), "COMPLETE APP PUZZLES",
                    "COMPLETE AMAT PUZZLES", "COMPLETE PROF PUZZLES", "COMPLETE MAS PUZZLES", "COMPLETE GENIUS PUZZLES",
                    "UNLOCK ALL"};
        }
        byte rows = 5;
        int available = 160 - footerImages[0].getHeight() - (headerImage.getHeight() + headerImage.getHeight() * 69 / 100 - 23);
        int centerY = 160 - footerImages[0].getHeight() - available / 2;
        while (true) {
            ((ListMenu) menu).setItems(items, 64, centerY, rows, 0, 1, true);
            if (rows == 1 || ((ListMenu) menu).getHeight() <= available) {
                break;
            }
            rows -= 2;
        }
        menu.selectedIndex = 0;
    }

    /**
     * nextState holds a pair, and callers must provide an array of at least two entries.
     */
    private void setNextState(byte first, byte second) {
        nextState[0] = first;
        nextState[1] = second;
    }
}
