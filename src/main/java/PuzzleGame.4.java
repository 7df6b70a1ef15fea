import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class PuzzleGame {

    private boolean initialized = false;
    private byte state;
    private DrawUtil canvas;
    private FontLibrary font;

    private SoundPlayer controller;
    private Image background,  headerImage,  footerImage,  badge,  frameImages[];
    private Image arrowUpImage,  arrowDownImage,  arrowUpHighlightedImage,  arrowDownHighlightedImage;
    private Image gridBackground,  lineVerticalBold,  gridImperfection,  cursor,  puzzleToDoIcon,  puzzleCompletedIcon,  puzzleInProgressIcon,  cellBlocked;
    private Image cornerImage,  timerIcon,  counterBox,  timerFrame,  footer,  arrowImage,  bannerImage,  icon,  clockFace;
    private String labels[],  menuEntries[][];
    private byte choiceBuffer[];
    private String headerText;
    private int animFrame;
    private byte currentLevel2;
    private boolean paused,  blockKeys;
    private static byte screenState,  subState;
    private ListWidget menu;
    private static byte fifthItemIndex;
    private TextBox textBox;
    private int textBottomY;
    private short cageTable[][][];
    private int currentSlot;
    private byte  chunkIndex;
    private short pageOffset;
    private int boardSize,  boardSize2,  boardX,  boardY;
    private long elapsedMillis;
    private byte bonusCount;
    private int columns,  gridRows,  gridX,  gridY,  cellGapX,  cellGapY,  cellIndex;
    private int dragEndX,  dragEndY,  downBlink;
    private byte bitmask[],  timeData[];
    private long answerTable[][];
    private String menuItems[];
    private boolean compactLayout;
    private int clockY;

    public final void paint(Graphics g) {
        // While paused, nothing is drawn unless the message overlay is up, so the last frame stays
        // on screen.
        if (paused && !blockKeys) {
            return;
        }
        if (blockKeys) {
            // full-screen message overlay
            if (currentLevel2 >= 0) {
                DrawUtil.setClip(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                DrawUtil.setColor(g, 0);
                DrawUtil.fillRect(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                DrawUtil.setColor(g, 0xffffff);
                // The message wraps at 92% of the real canvas width and starts at a 4% left
                // margin. On a 128-wide canvas that is 117 px wide from x = 5.
                int i = font.lineCount(menuEntries[currentLevel2][6], canvas.getWidth() * 92 / 100);
                // Text narrower than the wrap width is drawn as a single line without wrapping.
                if (font.textWidth(menuEntries[currentLevel2][6], 1) >= canvas.getWidth() * 92 / 100) {
                    String lines[] = font.wrapText(menuEntries[currentLevel2][6], canvas.getWidth() * 92 / 100, 1, 0x80);
                    for (int l = 0; l < lines.length; l++) {
                        // Lines are spaced one font height plus 4 px apart, and the block is
                        // roughly centred vertically using the line count from lineCount.
                        font.drawString(g, lines[l], (canvas.getWidth() << 2) / 100, (canvas.getHeight() - (i * FontLibrary.metrics[1] + 4)) / 2 + l * (FontLibrary.metrics[1] + 4), canvas.getWidth() * 92 / 100, 1, 1);
                    }
                } else {
                    font.drawString(g, menuEntries[currentLevel2][6], (canvas.getWidth() << 2) / 100, (canvas.getHeight() - (i * FontLibrary.metrics[1] + 4)) / 2, canvas.getWidth() * 92 / 100, 1, 1);
                }
                return;
            }
        }
        // Every screen below draws into a fixed 128x160 layout, whatever the real canvas size is.
        DrawUtil.setClip(g, 0, 0, 128, 160);
        switch (screenState) {
            case 0:
                int width = 128;
                int height = 160;
                DrawUtil.setColorRgb(g, 0, 0, 0);
                DrawUtil.fillRect(g, 0, 0, 128, 160);
                // With the overlay flag set, the whole real canvas is blacked out, and the
                // background is centred on the canvas instead of the 128x160 area. The clip is
                // then set back to the layout area.
                if (blockKeys) {
                    DrawUtil.setClip(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                    DrawUtil.fillRect(g, 0, 0, canvas.getWidth(), canvas.getHeight());
                    width = canvas.getWidth();
                    height = canvas.getHeight();
                    DrawUtil.setClip(g, 0, 0, 128, 160);
                }
                DrawUtil.drawImage(g, background, (width - background.getWidth()) / 2, (height - background.getHeight()) / 2, 20);
                break;

            case 5:
                paintScreen(g);
                break;

            case 24:
                paintMenu(g);
                break;

            case 22:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                DrawUtil.drawImage(g, bannerImage, 64, textBottomY, 17);
                textBox.paint(g);
                break;

            case 25:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                DrawUtil.drawImage(g, icon, 37, textBottomY, 17);
                DrawUtil.drawImage(g, footer, 90, textBottomY, 17);
                if (arrowImage != null) {
                    DrawUtil.drawImage(g, arrowImage, 90, textBottomY + 7, 17);
                }
                textBox.paint(g);
                break;
            case 26:
                drawBackdrop(g, -23);
                drawTitle(g, headerText);
                textBox.paint(g);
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
                int l4 = textBottomY;
                if (footer != null) {
                    DrawUtil.drawImage(g, footer, 64, l4, 17);
                }
                if (arrowImage != null) {
                    DrawUtil.drawImage(g, arrowImage, 64, l4 + 7, 17);
                }
                if (menu != null) {
                    menu.paint(g);
                }
                break;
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
                paintScreen(g);
                textBox.paint(g);
                if (clockFace != null) {
                    DrawUtil.drawImage(g, clockFace, 94, clockY, 17);
                }
                if (timerIcon != null) {
                    DrawUtil.drawImage(g, timerIcon, 25, clockY + clockFace.getHeight() / 2, 3);
                }
                if (timerFrame != null) {
                    DrawUtil.drawImage(g, timerFrame, 55, clockY + clockFace.getHeight() / 2, 3);
                }
                // Elapsed milliseconds become h:mm:ss, and hours do not wrap. 3,725,000 ms shows
                // as "1:02:05".
                long hours = elapsedMillis / 1000L / 60L / 60L;
                long minutes = elapsedMillis / 1000L / 60L % 60L;
                long seconds = elapsedMillis / 1000L % 60L;
                String clockText = new StringBuffer().append(hours).append(":").append(minutes < 10L ? "0" : "").append(minutes)
                        .append(":").append(seconds < 10L ? "0" : "").append(seconds).toString();
                DrawUtil.setColor(g, 0);
                font.drawStringBox(g, clockText, 55 - timerFrame.getWidth() / 2 + 1,
                        clockY + clockFace.getHeight() / 2 - timerFrame.getHeight() / 2, timerFrame.getWidth(),
                        timerFrame.getHeight(), 1, 1);
                break;
            }
            case 4:
                DrawUtil.setColor(g, 0xffffff);
                DrawUtil.fillRect(g, 0, 0, 128, 160);
                if (!compactLayout) {
                    drawBoard(g);
                    if (badge != null) {
                        DrawUtil.drawImage(g, badge, 64, -2, 17);
                    }
                    DrawUtil.setColor(g, 0);
                    for (int x = 0; x < menuItems.length; x++) {
                        if (x != fifthItemIndex) {
                            // Text starts just right of the bold line at the column given by
                            // cageTable[x][2][0]. It spans cageTable[x].length - 2 cells.
                            font.drawString(g, menuItems[x], boardX + cageTable[x][2][0] * boardSize2 + lineVerticalBold.getWidth(), boardY + boardSize2 * x + boardSize2 / 2 - FontLibrary.metrics[1] / 2, boardSize2 * (cageTable[x].length - 2) - lineVerticalBold.getWidth(), 1, 0);
                        } else {
                            // the selected entry scrolls with the animation frame
                            font.drawMarquee(g, menuItems[x], boardX + lineVerticalBold.getWidth() + cageTable[x][2][0] * boardSize2, boardY + boardSize2 * x + boardSize2 / 2 - FontLibrary.metrics[1] / 2, boardSize - lineVerticalBold.getWidth(), 1, 0, animFrame << 1, boardSize / 3, 0);
                            // The clip is put back to the full layout area so the following
                            // entries are not cut off.
                            DrawUtil.setClip(g, 0, 0, 128, 160);
                        }
                    }
                } else {
                    drawBackdrop(g, -23);
                    if (badge != null) {
                        DrawUtil.drawImage(g, badge, 64, -2, 17);
                    }
                    if (menu != null) {
                        menu.paint(g);
                    }
                }
                // The text box blinks. It shows for 6 of every 12 animation frames.
                if (subState == 1 && animFrame % 12 < 6) {
                    textBox.paint(g);
                }
                DrawUtil.setColor(g, 0);
                // labels[75] is drawn one and a half line heights above the bottom edge. With a 10
                // px font it sits at y = 145.
                font.drawString(g, labels[75], 0, 160 - FontLibrary.metrics[1] * 15 / 10, 128, 1, 1);
                break;
            case 20:
                drawBackdrop(g, 0);
                drawTitle(g, headerText);
                int x1 = gridX;
                int y1 = gridY;
                // This sits one and a half line heights of the small font down, plus 1. With a 10
                // px font, top is 16.
                int top = (FontLibrary.metrics[0] << 1) - FontLibrary.metrics[0] / 2 + 1;
                DrawUtil.drawImage(g, counterBox, 35, top, 20);
                DrawUtil.drawImage(g, timerFrame, 79, top, 20);
                DrawUtil.drawImage(g, cornerImage, 21, top + counterBox.getHeight() / 2, 6);
                DrawUtil.drawImage(g, timerIcon, 65, top + timerFrame.getHeight() / 2, 6);
                DrawUtil.setColor(g, 0);
                // The slot number is padded to three digits. Slot 6 shows "007" and slot 123 shows
                // "123".
                String prefix = currentSlot + 1 < 10 ? "00" : currentSlot + 1 < 100 ? "0" : "";
                font.drawStringBox(g, new StringBuffer().append(prefix).append(currentSlot + 1).toString(), 35, top, counterBox.getWidth(), counterBox.getHeight(), 1, 1);
                // timeData holds three bytes per slot: hours, minutes, seconds. All three being
                // zero means no time is recorded, and dashes are shown instead.
                byte hours = timeData[currentSlot * 3];
                byte minutes = timeData[1 + currentSlot * 3];
                byte seconds = timeData[2 + currentSlot * 3];
                String timeText;
                if (hours == 0 && minutes == 0 && seconds == 0) {
                    timeText = " - : - : - ";
                } else {
                    timeText = new StringBuffer().append(hours).append(":").append(minutes < 10 ? "0" : "").append(minutes).append(":")
                            .append(seconds < 10 ? "0" : "").append(seconds).toString();
                }
                font.drawStringBox(g, timeText, 79, top, timerFrame.getWidth(), timerFrame.getHeight(), 1, 1);
                // dragEndX is the first puzzle index on this page. cellIndex is a field and is
                // left one past the last drawn cell. The inner loop stops at pageOffset, so the
                // last page may be only partly filled.
                cellIndex = dragEndX;
                for (int row = 0; row < gridRows; row++) {
                    for (int col = 0; col < columns && cellIndex < pageOffset; col++) {
                        // one bit per puzzle marks it as solved
                        byte done = (byte) ((bitmask[cellIndex / 8] & 1 << cellIndex % 8) >> cellIndex % 8);
                        boolean inProgress = false;
                        // A puzzle is in progress when any answerTable row has its index as entry
                        // 0. This is a linear scan for every cell.
                        for (int l = 0; l < answerTable.length; l++) {
                            if (answerTable[l][0] == cellIndex) {
                                inProgress = true;
                                break;
                            }
                        }
                        Image cellImage;
                        // The lock check comes before the solved check, so a locked puzzle shows
                        // as blocked even if its bit is set. Indices 0 to 9 are never locked, and
                        // chunkIndex 4 turns locking off.
                        if (bonusCount <= chunkIndex && cellIndex > 9 && chunkIndex != 4) {
                            cellImage = cellBlocked;
                        } else if (done == 1) {
                            cellImage = puzzleCompletedIcon;
                        } else if (inProgress) {
                            cellImage = puzzleInProgressIcon;
                        } else {
                            cellImage = puzzleToDoIcon;
                        }
                        DrawUtil.drawImage(g, cellImage, x1 + col * (cellImage.getWidth() + cellGapX), y1 + row * (cellImage.getWidth() + cellGapY), 20);
                        if (cellIndex == currentSlot) {
                            DrawUtil.drawImage(g, cursor, x1 + col * (cellImage.getWidth() + cellGapX) + cellImage.getWidth() / 2, y1 + row * (cellImage.getHeight() + cellGapY) + cellImage.getHeight() / 2, 3);
                        }
                        cellIndex++;
                    }
                }

                // scroll arrows
                if (dragEndX >= columns) {
                    DrawUtil.drawImage(g, dragEndY <= 0 ? arrowUpImage : arrowUpHighlightedImage, 64, headerImage.getHeight() + footerImage.getHeight() * 69 / 100, 17);
                }
                // The down arrow shows only while more puzzles remain than one page holds. With 4
                // columns, 3 rows, pageOffset 30 and dragEndX 16, 14 remain, which is more than
                // 12, so it shows.
                if (pageOffset - dragEndX > columns * gridRows) {
                    DrawUtil.drawImage(g, downBlink <= 0 ? arrowDownImage : arrowDownHighlightedImage, 64, 160 - frameImages[0].getHeight(), 17);
                }

                if (subState == 1) {
                    textBox.paint(g);
                }
                break;
        }
        // Screen state 3 matches no case above and also gets no corner images.
        if (screenState != 3) {
            // A negative choiceBuffer entry hides that corner. Otherwise the entry indexes
            // frameImages.
            if (choiceBuffer[0] >= 0) {
                // Anchor 36 is BOTTOM|LEFT and anchor 40 is BOTTOM|RIGHT as MIDP Graphics
                // constants, so the images sit in the two bottom corners of the 128x160 area.
                DrawUtil.drawImage(g, frameImages[choiceBuffer[0]], 0, 160, 36);
            }
            if (choiceBuffer[1] >= 0) {
                DrawUtil.drawImage(g, frameImages[choiceBuffer[1]], 128, 160, 40);
            }
        }
    }
}
