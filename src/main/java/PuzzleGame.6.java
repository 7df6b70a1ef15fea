import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Puzzle game screen: board state, undo history and drawing of the board and UI.
 */
public final class PuzzleGame {

	private boolean debugMode = false;	/* draws puzzle id, difficulty and solution over the board */
	private byte mode;
	private DrawUtil drawUtil;
	private FontLibrary font;
	private Controller controller;

	// ==================== Image Resources ====================

	private Image background;
	private Image backgroundImage01;  /* title overlay, drawn last */
	private Image background2;        /* title background, drawn first */
	private Image headerImage;        /* backdrop title bar tile */
	private Image footerImage;        /* backdrop tile below the title bar */
	private Image tileBottomImage;    /* backdrop tile */
	private Image[] frameImages;
	private Image arrowDownImage;
	private Image gridBackground;     /* image behind the board when screenState is 4 */
	private Image background3;        /* image behind the board otherwise */
	private Image gridHorizontalNormalImage;       /* thin grid line */
	private Image gridLineH;          /* thin grid line */
	private Image lineHorizontalBold;    /* bold horizontal cage line */
	private Image lineVerticalBold;    /* bold vertical cage line */

	/* digit wheel */
	private Image[] writeIcons;       /* wheel digit icons */
	private Image selectorImage;      /* wheel selector */

	private Image[] arrowImages;              /* arrows around the board */
	private Image gridImperfection; 	/* overlay drawn over the board in theme 1 */
	private Image examInProgressIcon;

	// ==================== fields ====================

	private Image footer;
	private Image arrowImage;

	private Image bannerImage;

	private String[] labels;

	public static byte themeIndex;

	/* background tile variables */
	private byte columnCount;
	private byte rowCount;

	private int boxWidth;
	private int boxHeight;
	private int screenWidth;
	private int animFrame;

	private static byte screenState;
	private static byte subState;


	private TextBox textBox;

	/* arrows around the board
		[side][n] = { position, image variant }
		side: 0 = top, 1 = bottom, 2 = left, 3 = right
		position -1 = no arrow
	*/
	private byte[][][] cellLists;

	private boolean compact;	/* digit wheel is drawn over the board instead of at the bottom */

	private byte gridSize;				/* number of cells per row and column */

	private short[][][] cageTable;			/* puzzle cage data: [cage][0][0] = total, [cage][1][0] = operator, [cage][2..] = cells */

	private byte[][] board;		/* puzzle grid array */
	private byte[] candidateMaskA;	/* pencil marks, drawn green */
	private byte[] flags;		/* marked digits, drawn red */

	private int cursorX;	/* board cursor variables */
	private int cursorY;

	private int currentSlot;	/* puzzle id */

	private byte difficulty;	/* difficulty level */
	private String[] difficultyNames;

	private String clueText;			/* message drawn above the board */

	private boolean gameOver;

	private byte[] solution;		/* solution to puzzle */

	private int boardSize;		/* size of game board in pixels */
	private int boardSize2;		/* size of each cell in the board */
	private int[][] cellValues;		/* offsets of pencil marks inside a cell */
	private int boardX, boardY;		/* coordinates of game board onscreen */
	private long elapsedMillis;
	private long lastTick;
	private byte cursorCol, currentLevel;		/* undo history capacity and current position */
	private byte[][] historyBuffers;		/* undo history */

	private boolean confirmed;
	private byte flashColumn;		/* wheel column under the selector */
	private int bandWidth;		/* width of the digit wheel */

	private byte bonusLevel;		/* image index of the first wheel column */
	private byte[] cellStates;			/* image offsets of the wheel digits */
	private byte flashTimer; 		/* selector blinks while positive */
	private boolean fadeIn;

	private byte hintLevel;
	private int animStep;
	private byte filterMode;
	private boolean hasTimer;
	private boolean showTimer;
	private boolean blinking;
	private boolean dirtyBoard;

	private long elapsedMs;
	private byte bonusType;

	private byte attempts;
	private byte lastMove;
	private long elapsedMillis2;

	private byte[] candidateCells;
	private byte chosenCell;

	private boolean ready;

	/**
	 * Finds the cage to highlight.
	 * @return cage index
	 */
	private byte findPieceIndex() {
		if (screenState == 4) {
			return hintLevel;
		}
		if (subState == 2 && showTimer) {
			// The highlighted cage index advances once per elapsed second.
			return (byte)(elapsedMs / 1000L);
		}
		// locate the cage that the cursor is in
		int i = 0;
		for (i = 0; i < cageTable.length; i++) {
			// Cage cells start at index 2, after the total and the operator. A cursor outside
			// every cage falls back to cage 0.
			for (int j = 2; j < cageTable[i].length; j++) {
				if (cageTable[i][j][0] == cursorX
						&& cageTable[i][j][1] == cursorY) {
					return (byte)i;
				}
			}
		}
		return 0;
	}

	// ==================== Game logic ====================

	/**
	 * Set game variables to their defaults.
	 */
	private void resetState() {
		/* clear the grids in memory */
		for (int i = 0; i < board.length; i++) {
			for (int j = 0; j < board[i].length; j++) {
				board[i][j] = 0;
			}
		}
		/* clear the arrays */
		for (int i = 0; i < board.length * board.length; i++) {
			// flags and candidateMaskA need at least board.length squared entries.
			flags[i] = 0;
			candidateMaskA[i] = 0;
		}
		/* create a new undo history array */
		historyBuffers = new byte[cursorCol+1][];
		/* save the current state in the first array element */
		historyBuffers[0] = serializeBoard();
		// Slot 0 holds the cleared board, the floor that undo cannot pass.
		currentLevel = 0;
		elapsedMillis = 0;
		lastTick = System.currentTimeMillis();
		cursorX = 0;
		cursorY = 0;
		flashColumn = 0;
		bonusLevel = 0;
		attempts = 3;
		lastMove = 0;
		elapsedMillis2 = 0;
		candidateCells = null;
		chosenCell = 0;
		ready = false;
	}

	/**
	 * Restore the previous state from the undo history.
	 */
	private void undo() {
		// The level is decremented first. Stepping below the first snapshot is clamped back to 0
		// without touching the board.
		currentLevel--;
		if (currentLevel >= 0) {
			byte src[] = historyBuffers[currentLevel];
			// The byte cast holds only while gridSize * gridSize stays at or below 127; a 6x6 grid
			// gives 36.
			byte totalBoardSize = (byte) (gridSize * gridSize);
			for (int i = 0; i < totalBoardSize; i++) {
				// Each snapshot holds three blocks of gridSize * gridSize bytes: cell values,
				// pencil marks, then red marks. Index i is row i / gridSize, column i % gridSize,
				// so on a 4x4 grid the red marks of i = 5 sit at 32 + 5 = 37.
				board[i % gridSize][i / gridSize] = src[i];
				candidateMaskA[i] = src[totalBoardSize + i];
				flags[i] = src[(totalBoardSize << 1) + i];
			}
		} else currentLevel = 0;
	}

	/**
	 * Restore the next state from the undo history.
	 */
	private void redo() {
		// A null next slot means saveHistory cleared it after a newer move, so redo stops there.
		if (currentLevel < historyBuffers.length-1
				&& historyBuffers[currentLevel + 1] != null) {
			currentLevel++;
			byte src[] = historyBuffers[currentLevel];
			byte totalBoardSize = (byte) (gridSize * gridSize);
			for (int i = 0; i < totalBoardSize; i++) {
				board[i % gridSize][i / gridSize] = src[i];
				candidateMaskA[i] = src[totalBoardSize + i];
				flags[i] = src[(totalBoardSize << 1) + i];
			}
		}
	}

	/**
	 * Save the current state of the puzzle to the undo history.
	 */
	private void saveHistory() {
		// While sub-state 2 is on a step below 18, board changes are not recorded.
		if (subState == 2 && filterMode < 18) {
			return;
		}
		// historyBuffers has cursorCol + 1 slots, so a full history drops the oldest entry. With
		// cursorCol = 3, slot 0 is discarded, slots 1..3 move to 0..2 and the new snapshot goes to
		// slot 3.
		if (currentLevel == cursorCol) {
			/* history is full: shift all entries down by one and save to the end of the array */
			for (int j1 = 0; j1 < cursorCol; j1++) {
				(historyBuffers[j1]) = null;
				historyBuffers[j1] = historyBuffers[j1 + 1];
			}
			(historyBuffers[currentLevel]) = null;
			historyBuffers[currentLevel] = serializeBoard();
		} else {
			currentLevel ++;
			(historyBuffers[currentLevel]) = null;
			historyBuffers[currentLevel] = serializeBoard();
		}
		/* clear all existing entries after this one */
		if (currentLevel < historyBuffers.length) {
			// A new move discards every redo entry past the current one.
			for (int j1 = currentLevel + 1; j1 < historyBuffers.length; j1++) {
				historyBuffers[j1] = null;
			}
		}
		// The dropped snapshots are no longer referenced, so a collection is requested here.
		System.gc();
	}

	// ==================== Drawing ====================

	/**
	 * Draw the outer border lines and the bold lines between cages.
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawBorder(Graphics g) {
		// The outer top and left edges are drawn one cell length at a time. The right and bottom
		// outer edges come from the cage loop.
		for (int j = 0; j < gridSize; j++) {
			DrawUtil.drawImage(g, lineHorizontalBold, boardX+ (boardSize2 * j), boardY, Graphics.LEFT | Graphics.TOP);
			DrawUtil.drawImage(g, lineVerticalBold, boardX, boardY + (boardSize2 * j), Graphics.LEFT | Graphics.TOP);
		}
		/* plot the vertical and horizontal border segments of each cage */
		int i = 0, j = 0, k = 0;
		for (i = 0; i < cageTable.length; i++) {
			for (j = 0; j < cageTable[i].length; j++) {
				if (j >= 2) {
					if ( j == cageTable[i].length - 1 ) {
						drawPieceRight(g, cageTable[i][j]);
						drawPieceBottom(g, cageTable[i][j]);
						
					} else {
						// The right edge is drawn unless the next listed cell has a larger column,
						// so cells listed left to right within a row share no line. The last cell
						// always gets both edges.
						if (cageTable[i][j][0] >= cageTable[i][j+1][0] ) {
							// vertical segment
							drawPieceRight(g, cageTable[i][j]);
						}
						// horizontal segment, only if no later cell of the cage is in the same column
						boolean flag = true;
						// A bottom edge is drawn only when no later cell of the cage shares this
						// column, so a cell whose cage neighbour is listed below it gets no line.
						for (k = j + 1; k < cageTable[i].length; k++) {
							if (cageTable[i][j][0] == cageTable[i][k][0]) {
								flag = false;
							}
						}
						if (flag) {
							drawPieceBottom(g, cageTable[i][j]);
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
	private void drawPieceRight(Graphics g, short[] arr) {
		int offset_x = boardX;
		int offset_y = boardY;

		int xx = offset_x + (boardSize2 * arr[0] + boardSize2);
		int yy = offset_y + (boardSize2 * arr[1]);
		DrawUtil.drawImage(g, lineVerticalBold, xx, yy, Graphics.LEFT | Graphics.TOP);
	}


	/**
	 * Plot a segment below the cell.
	 *
	 */
	private void drawPieceBottom(Graphics g, short[] arr) {
		int offset_x = boardX;
		int offset_y = boardY;
		int adjacentBottom = 0;
		DrawUtil.setColor(g, adjacentBottom);
		int xx = offset_x + (boardSize2 * arr[0]);
		int yy = offset_y + (boardSize2 * arr[1] + boardSize2);
		DrawUtil.drawImage(g, lineHorizontalBold, xx, yy, Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Draw the total labels for each cage
	 *
	 * @param g
	 */
	private void drawPieceLabels(Graphics g) {
		short totalValue = 0;
		byte operator = 0;
		/* plot the total and operator in the top left corner of the cage */
		if (!blinking || animFrame % 8 >= 4) {
			// This runs while not blinking, or on frames 4 to 7 of every 8 while blinking.
			DrawUtil.setColor(g, 0x8C);
			int i = 0;
			int offset_y = 0;
			int offset_x = 0;

			offset_y = boardY;
			offset_x = boardX;

			int gridOffset = 0;
			gridOffset = (gridSize == 3 || gridSize == 4) ? 2 : 0;	// offset label by 2 extra pixels if it's a 3x3 or 4x4 grid
			// draw the totals for each cage
			for (i = 0; i < cageTable.length; i++) {
				// In screen state 4, cages with a total of 0 get no label.
				if (!(screenState == 4 && cageTable[i][0][0] == 0)) {
					totalValue = (short)cageTable[i][0][0];
					operator = (byte)cageTable[i][1][0];
					int xx = offset_x + boardSize2 * cageTable[i][2][0];
					int yy = offset_y + boardSize2 * cageTable[i][2][1];
					// The operator suffix appears only after the game is over and only for cages
					// of two or more cells.
					String str = (gameOver ? (cageTable[i].length > 3 ? labels[155 + operator] : "") : "");
					font.drawText(g, "" + totalValue + str, xx + lineVerticalBold.getWidth() + 1 + gridOffset,yy + lineHorizontalBold.getHeight() + 1 + gridOffset, boardSize2, 4, 2);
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

		if (screenState == 4) drawBackdrop(g, screenState == 4 ? -23 : 0);
		else if (background3 != null) DrawUtil.drawImage(g, background3, 64, 80, Graphics.HCENTER | Graphics.VCENTER);

		if (gridBackground != null && screenState == 4) DrawUtil.drawImage(g, gridBackground, boardX+ (boardSize / 2), boardY + (boardSize / 2), Graphics.HCENTER | Graphics.VCENTER);


		int xx = boardX;
		int yy = boardY;

		/* highlight one row or column after another as time passes */
		if (subState == 2 && hasTimer) {
			// The band is three cells wide and steps through rows, then columns, one per second.
			// From 6000 ms on none is drawn. Its color fades with animStep from (244, 239, 207) at
			// 0 to (244, 230, 170) at 100.
			DrawUtil.setRgbColor(g, 244, 239 - ((9 * animStep) / 100), 207 - ((37 * animStep) / 100));
			if (elapsedMs >= 0 && elapsedMs < 1000) DrawUtil.fillRect(g, xx+1, yy+1, boardSize2*3, boardSize2);		/* top */
			if (elapsedMs >= 1000 && elapsedMs < 2000) DrawUtil.fillRect(g, xx+1, yy+boardSize2+1, boardSize2*3, boardSize2);		/* middle */
			if (elapsedMs >= 2000 && elapsedMs < 3000) DrawUtil.fillRect(g, xx+1, yy+(boardSize2<<1)+1, boardSize2*3, boardSize2);	/* bottom */
			if (elapsedMs >= 3000 && elapsedMs < 4000) DrawUtil.fillRect(g, xx+1, yy+1, boardSize2, boardSize2*3);  /* left */
			if (elapsedMs >= 4000 && elapsedMs < 5000) DrawUtil.fillRect(g, xx+boardSize2+1, yy+1, boardSize2, boardSize2*3); /* middle */
			if (elapsedMs >= 5000 && elapsedMs < 6000) DrawUtil.fillRect(g, xx+(boardSize2<<1)+1, yy+1, boardSize2, boardSize2*3); /* right */
		}

		/* flash a section of the board */
		else if (bonusType != 0 && (elapsedMs > 4000)) {
			// After the first 4000 ms the orange section shows on 4 of every 8 frames.
			if (animFrame % 8 < 4) {
				DrawUtil.setColor(g, 16362154);	/* orange */
				if ( bonusType == 10 ) {
					DrawUtil.fillRect(g, xx, yy+(boardSize2<<1), boardSize2, boardSize2);
				} else if (bonusType == 12) {
					DrawUtil.fillRect(g, xx, yy, (boardSize2<<1), boardSize2);
				}
			}
		} else {
			/* highlight the cells of the selected cage */
			byte i = findPieceIndex();
			DrawUtil.setColor(g, 16052175);
			if (!blinking) {
				for (int j = 2; j < cageTable[i].length; j++) {
					// A confirmed selection leaves the cage unhighlighted, because the loop breaks
					// on its first cell.
					if (!confirmed) {
						if (screenState == 4) DrawUtil.setRgbColor(g, 244, 239 - ((9 * animStep) / 100), 207 - ((37 * animStep) / 100));
						DrawUtil.fillRect(g, xx + (boardSize2 * cageTable[i][j][0]) + 1, yy + boardSize2 * cageTable[i][j][1] + 1, boardSize2, boardSize2);
					} else {break;}
				}
			}

		}
		DrawUtil.setColor(g, 0);

			// Once confirmed, the cursor fades from white at animStep 0 to (247, 207, 100) at 100,
			// the unconfirmed color.
			if (( screenState != 4 ) && (!hasTimer && (!showTimer) && (!blinking) && (bonusType == 0))) {
				/* set cursor color and draw the cursor. */
				DrawUtil.setRgbColor(g,  (!confirmed ? 247 : (255 - 8 * animStep / 100)), (!confirmed ? 207 : (255 - 48 * animStep / 100)), (!confirmed ? 100 : (255 - 155 * animStep / 100)));
				DrawUtil.fillRect(g, xx + boardSize2 * cursorX + 1, yy + boardSize2 * cursorY + 1, boardSize2, boardSize2);
			}
		/* render the cells */
		DrawUtil.setRgbColor(g, 0, 0, 0);

		byte kk = 0;
		/* vertical text offset in grid width 6 */
		if (gridSize == 6) kk = FontLibrary.lineHeights[2];
		// m is the column and n the row. yy is reset to boardY after each column.
		for (int m = 0; m < board.length; m++) {
			for (int n = 0; n < board.length; n++) {
				DrawUtil.drawImage(g, gridHorizontalNormalImage, xx , yy + 1, Graphics.LEFT | Graphics.TOP);
				DrawUtil.drawImage(g, gridLineH, xx + 1, yy , Graphics.LEFT | Graphics.TOP);

				if (screenState != 4) {
					DrawUtil.setColor(g, 0x000000);
					if (board[m][n] > 0) {
						/* flash particular cells red */
						if (dirtyBoard) {
							// Red shows on 4 of every 12 frames.
							if (board[0][0] == 1) {
								if (m == 0 && n == 2 && animFrame % 12 < 4) {
									DrawUtil.setColor(g, 16711680);
								}
							} else if (filterMode == 10) {
								if (m == 0 && n == 2 && animFrame % 12 < 4) {
									DrawUtil.setColor(g, 16711680);
								}
							} else if ((m == 0 && n == 0 || m == 1 && n == 0) && animFrame % 12 < 4) {
								DrawUtil.setColor(g, 16711680);
							}
						}

						/* color the chosen cell red */
						if (ready) {
							// candidateCells must be set whenever ready is true and lastMove is
							// nonzero. resetState clears both together.
							if (lastMove == 0) {
								// chosenCell and candidateCells use the same row * gridSize +
								// column index as the history snapshots.
								if ((n * gridSize + m) == chosenCell) DrawUtil.setColor(g, 16711680);
							} else {
								
								// flash the candidate cells
								if (candidateCells[n * gridSize + m] == 1 && animFrame % 12 < 4) DrawUtil.setColor(g, 16711680);
							}
						}
						int vValue = xx;
						int wValue = yy + kk;
						String str = "" + board[m][n];
						font.drawTextInBox(g, str, vValue, wValue, boardSize2, lineVerticalBold.getHeight() - kk, 1, 0);
					}
				}
				yy = yy + boardSize2;
			}
			xx = xx + boardSize2;
			yy = boardY;
		}

		/* pencil marks */
		if (screenState != 4) {
			for (int j = 0; j < candidateMaskA.length; j++) {
				/* only in empty cells */
				if (board[j % gridSize][j / gridSize] == 0) {
					// Bit k holds digit k + 1. When a digit is both penciled and marked, only the
					// green mark shows.
					for (int k = 0; k < gridSize; k++) {
						int u = boardX + (j % gridSize * boardSize2) + cellValues[k][0];
						int v = boardY + (j / gridSize * boardSize2) + cellValues[k][1];
						String str = "" + (k + 1);
						/* pencil marks in green */
						if ((candidateMaskA[j] & (1 << k)) != 0) {
							DrawUtil.setColor(g, 0x1A7C19);
							font.drawText(g, str, u, v, boardSize2, 4, 2);
						} else if ((flags[j] & (1 << k)) != 0) {
							/* marked digits in red */
							DrawUtil.setColor(g, 0xff0000);
							font.drawText(g, str, u, v, boardSize2, 4, 2);
						}
					}
				}
			}
		}

		DrawUtil.setRgbColor(g, 0, 0, 0);
		/* plot border segments. */
		drawBorder(g);
		int xx1 = boardX;
		int yy1 = boardY;
		if (themeIndex == 0 && screenState != 4) {
			// plot the arrows around the board
			int i = 0;
			int j = 0;
			for (i = 0; i < cellLists.length; i++) {
				for (j = 0; j < cellLists[i].length; j++) {
					// Each side has two arrow images, so side s uses arrowImages[2 * s + variant].
					// Position p sits one cell further along the side, at cell p + 1.
					if (cellLists[i][j][0] != -1) {
						// -1 = no arrow
						if (i == 0) {
							/* top */
							DrawUtil.drawImage(g, arrowImages[0 + cellLists[i][j][1]], xx1 + boardSize2 + (cellLists[i][j][0] * boardSize2), yy1, Graphics.LEFT | Graphics.BOTTOM);
						} else if (i == 1) {
							/* bottom */
							DrawUtil.drawImage(g, arrowImages[2 + cellLists[i][j][1]], xx1 + boardSize2 + (cellLists[i][j][0] * boardSize2), yy1 + (gridSize * boardSize2) + lineHorizontalBold.getHeight(), Graphics.LEFT | Graphics.TOP);
						} else if (i == 2) {
							/* left */
							DrawUtil.drawImage(g, arrowImages[4 + cellLists[i][j][1]], xx1 + 1, yy1 + boardSize2 + (cellLists[i][j][0] * boardSize2) + lineHorizontalBold.getHeight() / 2, Graphics.RIGHT | Graphics.VCENTER);
						} else if (i == 3) {
							/* right */
							DrawUtil.drawImage(g, arrowImages[6 + cellLists[i][j][1]], xx1 + (gridSize * boardSize2) + lineVerticalBold.getWidth(), yy1 + boardSize2 + (cellLists[i][j][0] * boardSize2) + lineHorizontalBold.getHeight() / 2, Graphics.LEFT | Graphics.VCENTER);
						}
					}
				}
			}
		}

		if (themeIndex == 1 && gridImperfection != null) {
			DrawUtil.drawImage(g, gridImperfection, xx1 + (boardSize / 2) + 2, yy1 + (boardSize / 2)+2, Graphics.HCENTER | Graphics.VCENTER);
		}

		/* display the cage total labels */
		drawPieceLabels(g);

		if (!gameOver) {
			/* message above the board */
			font.drawText(g, clueText, boardX + boardSize,
					boardY - FontLibrary.lineHeights[2] * (themeIndex == 1 ? 2 : 1), 128, 8, 2);
		}

		if (debugMode) {
			DrawUtil.setColor(g, 0xff00ff);
			font.drawScrollingText(g, "puzzle ID: " + currentSlot + "   " + "difficulty: " + difficultyNames[difficulty], 2, 2, 128, 1, 1, animFrame, 32, 10);

			DrawUtil.setColor(g, 0x00ff00);
			if ((animFrame % 40) < 20) {
				for (int i = 0; i < solution.length; i++) {
					int xValue = boardX + boardSize2 * (i % gridSize);
					int yValue = boardY + boardSize2 * (i / gridSize);
					font.drawTextInBox(g, "" + solution[i], xValue, yValue, boardSize2, lineVerticalBold.getHeight(), 1, 0);
				}
			}
		}
	}

	/**
	 * paint the title bar
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawTitle(Graphics g, String sStr) {
		/* scroll the title if it is too wide */
		boolean wrapped = font.textWidth(sStr, 0) > screenWidth - boxHeight;
		// The width check uses boxHeight as the margin, while scrolled text is fitted into
		// screenWidth - boxWidth.
		DrawUtil.setColor(g, 0);
		DrawUtil.drawImage(g, background2, 48, 0, Graphics.TOP | Graphics.RIGHT);
		int yoffset = 0;
		int minHeight = 0;
		if (wrapped) {
			yoffset = FontLibrary.lineHeights[0] - (FontLibrary.lineHeights[0]/2);
			// shadow
			font.drawScrollingText(g, sStr, boxWidth +2, yoffset +2, screenWidth - boxWidth, 4, 0, animFrame<<1, (screenWidth-boxWidth)/2, 26);
		} else {
			minHeight = FontLibrary.lineHeights[0] << 1;
			font.drawTextInBox(g, sStr, boxHeight +2, 2, screenWidth - boxHeight, minHeight, 1, 0);
		}
		// The white text is drawn over the shadow pass, which was offset by 2 pixels in color 0.
		DrawUtil.setColor(g, 0xFFFFFF);
		if (wrapped) {
			font.drawScrollingText(g, sStr, boxWidth, yoffset, screenWidth - boxWidth, 4, 0, animFrame<<1, (screenWidth-boxWidth)/2, 26);
		} else {
			font.drawTextInBox(g, sStr, boxHeight, 0, screenWidth - boxHeight, minHeight, 1, 0);
		}
		// The full 128x160 clip is restored after scrolled text, before the overlay is drawn.
		if (wrapped) DrawUtil.setClip(g, 0,0,128,160);
		DrawUtil.drawImage(g, backgroundImage01, 48, 0, Graphics.TOP | Graphics.RIGHT);
	}

	/**
	 * Draw the background tiles.
	 *
	 * @param g Graphics object to draw with
	 */
	private void drawBackdrop(Graphics g, int _animFrame) {
		int i;
		int j;

		for (i = 0; i < columnCount; i++) {
			// _animFrame shifts every tile vertically; the board screen passes -23.
			DrawUtil.drawImage(g, headerImage, i * headerImage.getWidth(), _animFrame, Graphics.LEFT | Graphics.TOP);
			DrawUtil.drawImage(g, footerImage, i * headerImage.getWidth(), headerImage.getHeight() + _animFrame, Graphics.LEFT | Graphics.TOP);
		}
		for (j = 0; j < rowCount; j++) {
			for (i = 0; i < columnCount; i++) {
				/* draw the background tiles */
				if (screenState == 5) {
					// In screen state 5 the tiles start at the top, over the title bar tiles.
					// Other screens start them below.
					DrawUtil.drawImage(g, tileBottomImage, i * tileBottomImage.getWidth(), j * tileBottomImage.getHeight() + _animFrame, Graphics.LEFT | Graphics.TOP);
				}
				else {	// below the title bar on other screens
					DrawUtil.drawImage(g, tileBottomImage, i * tileBottomImage.getWidth(), headerImage.getHeight() + footerImage.getHeight() + j * tileBottomImage.getHeight() + _animFrame, Graphics.LEFT | Graphics.TOP);
				}
			}
		}
	}

	// ==================== Screen rendering ====================

	private void paintScreen(Graphics g) {
		/* clear the screen to white */
		DrawUtil.setColor(g, 0xffffff);
		// The layout assumes a 128x160 screen throughout.
		DrawUtil.fillRect(g, 0, 0, 128, 160);
		/* draw the game board in the background */
		drawBoard(g);
		int yy = 0;
		/* digit wheel */
		if (!compact || confirmed) {
			yy = 160 - frameImages[0].getHeight();
			// A cursor in the upper rows puts the wheel near the bottom of the board, and lower
			// rows put it near the top. On a 4x4 grid, rows 0 and 1 give boardY + 86% of
			// boardSize. Other grid sizes keep the screen-bottom position.
			if (compact) {
				/* place the wheel on the half of the board away from the cursor row */
				switch (gridSize) {
				case 3:
					switch (cursorY) {
					case 0:
						yy = boardY + boardSize * 83 / 100;
						break;
					case 1:
						yy = boardY + boardSize * 18 / 100;
						break;
					case 2:
						yy = boardY + boardSize / 2;
						break;
					default:
						break;
					}
					break;
				case 4:
					switch (cursorY) {
					case 0:
					case 1:
						yy = boardY + boardSize * 86 / 100;
						break;
					case 2:
					case 3:
						yy = boardY + boardSize * 13 / 100;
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
						yy = boardY + boardSize * 90 / 100;
						break;
					case 3:
					case 4:
						yy = boardY + boardSize * 11 / 100;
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
						yy = boardY + boardSize * 91 / 100;
						break;
					case 3:
					case 4:
					case 5:
						yy = boardY + boardSize * 10 / 100;
						break;
					default:
						break;
					}
					break;
				}
			}
			// yy2 keeps the wheel position for the selector. The bottom-anchored wheel puts the
			// selector half an icon above it. The selector shows on 3 of every 6 frames while
			// flashTimer is positive and stays steady once flashTimer reaches 0.
			int yy2 = yy;
			int xx = writeIcons[0].getWidth() - 1;
			// The wheel is gridSize + 2 icons overlapping by one pixel: a leading cap chosen by
			// bonusLevel, three images per digit picked by cellStates, and a trailing cap.
			for (int i = 0; i < gridSize + 2; i++) {
				// The anchor 2 | 4 is VCENTER | LEFT for the compact wheel over the board. 32 | 4
				// is BOTTOM | LEFT for the wheel at the screen bottom.
				if (i == 0) DrawUtil.drawImage(g, writeIcons[0+bonusLevel], 64 - bandWidth / 2 + (i * xx), yy, (compact ? 2 : 32) | 4);
				else if (i == gridSize + 2 - 1) DrawUtil.drawImage(g, writeIcons[writeIcons.length-1], 64 - bandWidth / 2 + (i * xx), yy, (compact ? 2 : 32) | 4);
				else DrawUtil.drawImage(g, writeIcons[i * 3 + cellStates[i - 1]], 64 - bandWidth / 2 + (i * xx), yy, (compact ? 2 : 32) | 4);
			}
			/* draw the selector */
			if (selectorImage != null && confirmed) {

				/* selector blinks while flashTimer is positive */
				if (flashTimer > 0 && animFrame % 6 < 3) DrawUtil.drawImage(g, selectorImage, 64 - bandWidth / 2 + flashColumn * xx + (writeIcons[flashColumn].getWidth()/2), yy2 - (compact ? 0 : writeIcons[0].getHeight()/2), Graphics.HCENTER | Graphics.VCENTER);
				else if (flashTimer <= 0) DrawUtil.drawImage(g, selectorImage, 64 - bandWidth / 2 + flashColumn * xx + (writeIcons[flashColumn].getWidth()/2), yy2 - (compact ? 0 : writeIcons[0].getHeight()/2), Graphics.HCENTER | Graphics.VCENTER);
			}
		}

		/* banner and text box for the steps of sub-state 2 */
		if (subState == 2) {
			switch (filterMode) {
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
				DrawUtil.drawImage(g, bannerImage, 64, 4, Graphics.HCENTER | Graphics.TOP);
				textBox.paint(g);
				break;
			default:
				break;
			}

			// The bonus text shows for the first 4000 ms; after that the board flash takes over.
			if (bonusType != 0 && elapsedMs < 4000) textBox.paint(g);

		}

		if (fadeIn) textBox.paint(g);
	}
}
