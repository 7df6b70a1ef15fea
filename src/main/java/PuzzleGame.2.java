import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Each show method runs the numbered cases from the current stp upward once and leaves stp past
 * 16. A second call does nothing until stp is lowered.
 */
public final class PuzzleGame
{
  private boolean initialized = false;
  private GameData midlet;
  private SoundPlayer controller;
  private Image aImg;
  private Image aBg3;
  private Image aHeader;
  private Image aFooter;
  private Image[] aFrame;
  private Image aArrow0;
  private Image aArrow1;
  private Image aArrow2;
  private Image aArrow3;
  private Image aBg;
  private Image aBg2;
  private Image aBar1;
  private Image aBar2;
  private Image aBar3;
  private Image aBar4;
  private Image[] aIcon;
  private Image aPointer;
  private Image[] aGrid;
  private Image aDifMark;
  private Image aSelector;
  private Image aToDo;
  private Image aCompleted;
  private Image aInProgress;
  private Image aLocked;
  private Image aNumber;
  private Image aTimer;
  private Image aNumberFrame;
  private Image aTimerFrame;
  private Image aPhotoFrame;
  private String[] aName;
  public static byte aChoice;
  private static byte bView;
  private static byte state;
  private ListWidget menu;
  private static String[] sLevels;
  private TextBox textBox;
  private byte[] bPieces;
  private byte[][][] bBlocked;
  private boolean bCompact;
  private byte stp;
  private byte bLVL_WIDTH;
  private short[][][] cCage;
  private byte[][] bBoard;
  private byte[] bPuzzle;
  private byte[] bMark;
  private int cursorX;
  private int cursorY;
  private int cPuzzle;
  private byte bChunk;
  private short bRoundLast;
  private int bBoardWidth;
  private int cCage_t_dx;
  private int[][] cIcon_x;
  private int gridX;
  private int gridY;
  private long bPlayTime;
  private long iFrameCount;
  private byte bCell_y;
  private byte[][] bRestorePuzzle;
  private byte bCellSide;
  private boolean cursorOnPuzzle;
  private int cVarSumMax;
  private byte bPreferredCell;
  private int bPuzzleNext;
  private static byte i_level;
  private byte[][] bSaveSlots;
  private boolean mode;
  private int menu_cols;
  private int menu_rows;
  private int menuHeight;
  private int cPuzzle_X0;
  private int cPuzzle_Y0;
  private int iPuzzle_dx;
  private int iPuzzle_dy;
  private int cPuzzle_x0;
  private int cPuzzle_y0;
  private byte[] cPuzzle_vector;
  private long[][] bPlayTimers;
  private int cGrid_dstYFrom;
  private int iRemappedPointYFrom;
  private byte bMode;
  private boolean bTimer_show;
  private boolean bTimer_sound;
  private boolean bMistake;
  private boolean iMenuLocked;
  private long bTimeErase;
  private byte i_stats;
  private int pointer_right;
  private byte mb_tmp;

  private void showAppInfo()
  {
    // This loop stops at 16, unlike the others at 17. Starting above 1 skips the text entirely.
    while (stp < 16)
    {
      switch (stp)
      {
        case 1:
          {
            setTitle(aName[15]);
            String separator = "";
            separator += new StringBuffer().append(((MIDlet) midlet).getAppProperty("MIDlet-Name").toUpperCase()).append("\n").toString();
            separator += new StringBuffer().append(aName[67]).append(" ").append(((MIDlet) midlet).getAppProperty("MIDlet-Version")).toString();
            separator += new StringBuffer().append("\n").toString();
            separator += aName[73];
            separator += new StringBuffer().append("\n").toString();
            separator += new StringBuffer().append(aName[68]).append("").toString();
            separator += new StringBuffer().append("\n").toString();
            separator += "\n" + aName[69];
            separator += "\n" + aName[70];
            separator += "\n" + aName[71];
            separator += new StringBuffer().append("\n").toString();
            separator += "\n" + aName[74];
            separator += new StringBuffer().append("\n").toString();
            separator += "\n" + aName[75];
            // The screen is 128x160. With frame 20, header 30 and footer 20: 20*69/100 = 13, so
            // visible_h = 160-20-7-20 = 113 and visible_y = 80.
            int visible_h = 160 - aFrame[0].getHeight() - 7 - (aHeader.getHeight() + aFooter.getHeight() * 69 / 100 - 23);
            int visible_y = 160 - aFrame[0].getHeight() - 7 - visible_h / 2 + 3;
            textBox.show(separator, 64, visible_y, 115, visible_h, 1, true);
            break;
          }
      }
      stp++;
    }
  }

  private void showGame()
  {
    while (stp <= 16)
    {
      switch (stp)
      {
        case 1:
          {
            // mode requests a resume from bSaveSlots[i_level]; it is cleared so the next start is
            // a fresh game.
            if (mode)
            {
              // resume the game stored in the selected save slot
              mode = false;
              // Save slot layout: [0] board side, [1] chunk, [2] puzzle index stored minus 128,
              // [3..5] day, month and year, [9..11] hours, minutes and seconds, then from 12 the
              // board, puzzle and mark cells, side*side bytes each. A slot needs at least 12 +
              // 3*side*side bytes.
              byte[] puzzLe = bSaveSlots[i_level];
              bChunk = puzzLe[1];
              if (puzzLe[1] == 5)
              {
                bView = (byte) 1;
                // Adding 128 maps the stored signed byte back to 0..255, so -128 means puzzle 0.
                bPuzzleNext = puzzLe[2] + 128;
                setCurrentChunk(puzzLe[2] + 128, puzzLe[1]);
              } else
              {
                bView = (byte) 0;
                setCurrentChunk(puzzLe[2] + 128, puzzLe[1]);
              }
              // The arrays use bLVL_WIDTH, so they must be created after setCurrentChunk.
              bBoard = new byte[bLVL_WIDTH][bLVL_WIDTH];
              bPuzzle = new byte[bLVL_WIDTH * bLVL_WIDTH];
              bMark = new byte[bLVL_WIDTH * bLVL_WIDTH];
              // This is a byte product, so sides up to 11 fit (121), while 12*12 wraps negative
              // and the loop copies nothing. puzzLe[0] must not exceed bLVL_WIDTH from
              // setCurrentChunk, or the arrays above overflow.
              byte cells = (byte) (puzzLe[0] * puzzLe[0]);
              for (int cell = 0; cell < cells; cell++)
              {
                // The board is stored column first: for width 9, cell 10 goes to bBoard[1][1].
                bBoard[cell % bLVL_WIDTH][cell / bLVL_WIDTH] = puzzLe[cell + 12];
                bPuzzle[cell] = puzzLe[cells + 12 + cell];
                bMark[cell] = puzzLe[12 + (cells << 1) + cell];
              }
              // This is int arithmetic on signed bytes, so 127 hours is at most 457,200,000 ms and
              // fits. For example, 1,2,3 gives 3,723,000 ms.
              bPlayTime = puzzLe[9] * 60 * 60 * 1000 + puzzLe[10] * 60 * 1000 + puzzLe[11] * 1000;
            } else
            {
              // bView 2 loads chunk 6 at index 0. Any other value keeps the previously loaded
              // chunk.
              switch (bView)
              {
                case 0:
                  setCurrentChunk(cPuzzle, bChunk);
                  break;
                case 1:
                  setCurrentChunk(bPuzzleNext, (byte) 5);
                  break;
                case 2:
                  setCurrentChunk(0, (byte) 6);
                  break;
              }
              bBoard = new byte[bLVL_WIDTH][bLVL_WIDTH];
              bPuzzle = new byte[bLVL_WIDTH * bLVL_WIDTH];
              bMark = new byte[bLVL_WIDTH * bLVL_WIDTH];
              bPlayTime = 0;
            }
            break;
          }
        case 2:
          {
            String SIDE = "";
            // A 9-wide board gives "9x9", so each width needs its own line images.
            SIDE += new StringBuffer().append(bLVL_WIDTH).append("x").append(bLVL_WIDTH).toString();
            aBar1 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/line_horizontal_").append(SIDE).append("_normal.png").toString());
            aBar2 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/line_vertical_").append(SIDE).append("_normal.png").toString());
            aBar3 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/line_horizontal_").append(SIDE).append("_bold.png").toString());
            aBar4 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/line_vertical_").append(SIDE).append("_bold.png").toString());
            break;
          }
        case 3:
          if (aChoice == 1)
          {
            aDifMark = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/grid_imperfection.png").toString());
          } else
          {
            aDifMark = null;
          } if (aChoice == 0)
          {
            aGrid = new Image[8];
            aGrid[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/01_up.png").toString());
            aGrid[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/02_up.png").toString());
            aGrid[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/01_down.png").toString());
            aGrid[3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/02_down.png").toString());
            aGrid[4] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/01_left.png").toString());
            aGrid[5] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/02_left.png").toString());
            aGrid[6] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/01_right.png").toString());
            aGrid[7] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/grid/02_right.png").toString());
          } else
          {
            aGrid = null;
          }
          // The cell pitch is the bold horizontal width minus the bold vertical width. With 15 and
          // 2, a 9-wide board is 117 px. This must follow case 2.
          bBoardWidth = (aBar3.getWidth() - aBar4.getWidth()) * bLVL_WIDTH;
          break;
        case 4:
          // This centres the board on x=64 and 9 px above y=80. Width 117 gives gridX 6 and gridY
          // 13.
          gridX = 64 - bBoardWidth / 2;
          gridY = 80 - bBoardWidth / 2 - 9;
          break;
        case 5:
          {
            cCage_t_dx = bBoardWidth / bLVL_WIDTH;
            // aLine is the same array as cIcon_x, which must already have at least 6 rows.
            int[][] aLine = cIcon_x;
            int[] aLine_i = new int[2];
            aLine_i[0] = cCage_t_dx / 4;
            aLine_i[1] = cCage_t_dx - ((DigitFont.charWidths[2] << 1) + 1);
            aLine[0] = aLine_i;
            // "/" binds tighter than "<<", so this is (dx/4)*2: 13/4<<1 = 6. Rows 0-2 leave room
            // for two digits plus 1 px, and rows 3-5 leave room for one.
            cIcon_x[1] = new int[]
            { cCage_t_dx / 4 << 1, cCage_t_dx - ((DigitFont.charWidths[2] << 1) + 1)
            };
            cIcon_x[2] = new int[]
            { cCage_t_dx / 4 * 3, cCage_t_dx - ((DigitFont.charWidths[2] << 1) + 1)
            };
            cIcon_x[3] = new int[]
            { cCage_t_dx / 4, cCage_t_dx - DigitFont.charWidths[2]
            };
            cIcon_x[4] = new int[]
            { cCage_t_dx / 4 << 1, cCage_t_dx - DigitFont.charWidths[2]
            };
            cIcon_x[5] = new int[]
            { cCage_t_dx / 4 * 3, cCage_t_dx - DigitFont.charWidths[2]
            };
            break;
          }
        case 6:
          cursorX = 0;
          cursorY = 0;
          bCellSide = 0;
          cursorOnPuzzle = false;
          bPreferredCell = 0;
          break;
        case 7:
          // Icon layout: [0..2] write in normal, green and red, [3t..3t+2] digit t in the same
          // three colours, and the last entry is erase. Width 9 gives 31 entries.
          aIcon = new Image[(1 + bLVL_WIDTH) * 3 + 1];
          cVarSumMax = 0;
          aIcon[0] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_write.png").toString());
          aIcon[1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_write_green.png").toString());
          aIcon[2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_write_red.png").toString());
          cVarSumMax += aIcon[0].getWidth() - 1;
          for (int tmp = 1; tmp <= bLVL_WIDTH; tmp++)
          {
            // The name is "icon_0" followed by the number, so width 10 would look for
            // icon_010.png.
            aIcon[tmp * 3] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_0").append(tmp).append(".png").toString());
            aIcon[tmp * 3 + 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_0").append(tmp).append("_green.png").toString());
            aIcon[tmp * 3 + 2] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_0").append(tmp).append("_red.png").toString());
            cVarSumMax += aIcon[tmp * 3].getWidth() - 1;
          }
          aIcon[aIcon.length - 1] = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_erase.png").toString());
          cVarSumMax += aIcon[aIcon.length - 1].getWidth() - 1;
          aPointer = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/selector.png").toString());
          break;
        case 8:
          // The background is loaded only once and reused by later games.
          if (aBg == null)
          {
            aBg = DrawUtil.loadImage("/grid_background.png");
          }
          if (bView == (byte) 2)
          {
            aPhotoFrame = DrawUtil.loadImage("/photo01.png");
            // The text sits above the photo and is centred in the remaining height.
            cGrid_dstYFrom = (160 - aFrame[0].getHeight()) - 7 - (4 + aPhotoFrame.getHeight());
            iRemappedPointYFrom = 160 - aFrame[0].getHeight() - 7 - cGrid_dstYFrom / 2;
            pointer_right = 120;
            textBox.show(aName[120], 64, iRemappedPointYFrom, 112, cGrid_dstYFrom, 1, false);
            bMode = 0;
            bTimeErase = 0L;
          }
          break;
        case 9:
          if (aBg2 == null)
          {
            aBg2 = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/background.png").toString());
          }
          break;
        case 10:
          // Slot 0 keeps the board as it was at start. iFrameCount below holds the start time in
          // ms.
          bRestorePuzzle = new byte[bCell_y + 1][];
          bRestorePuzzle[0] = serializeBoard();
          iFrameCount = System.currentTimeMillis();
          playSoundEffect(aChoice + 3);
          break;
        case 11:
          {
            // Each of the four groups takes bPieces[t]+1 entries, because the checks below allow
            // writes while bPieces is still 0. That matches the array length, and unused entries
            // keep -1 in field 0.
            for (int cage_t = 0; cage_t < 4; cage_t++)
            {
              bPieces[cage_t] = (byte) randomBelow(4);
              bBlocked[cage_t] = new byte[bPieces[cage_t] + 1][2];
              for (int cage__LVL_G = 0; cage__LVL_G < bBlocked[cage_t].length; cage__LVL_G++)
              {
                bBlocked[cage_t][cage__LVL_G][0] = -1;
              }
            }
            byte[] bBlocked_i = new byte[4];

            // Entries of each cCage row start at index 2. Groups 2 and 3 store field [1] and take
            // only the last entry sharing its field [0] value.
            for (int cage__LVL_Y = 0; cage__LVL_Y < cCage.length; cage__LVL_Y++)
            {
              for (int cage__LVL_X = 2; cage__LVL_X < cCage[cage__LVL_Y].length; cage__LVL_X++)
              {
                if (cCage[cage__LVL_Y][cage__LVL_X][1] == 0 && cage__LVL_X < cCage[cage__LVL_Y].length - 1 && cCage[cage__LVL_Y][cage__LVL_X + 1][0] <= cCage[cage__LVL_Y][cage__LVL_X][0])
                {
                  if (bPieces[0] >= 0)
                  {
                    bBlocked[0][bBlocked_i[0]][0] = (byte) cCage[cage__LVL_Y][cage__LVL_X][0];
                    bBlocked[0][bBlocked_i[0]][1] = (byte) randomBelow(2);
                    bBlocked_i[0]++;
                    bPieces[0]--;
                  }
                } else
                {
                  if (cage__LVL_X == cCage[cage__LVL_Y].length - 1 && bPieces[0] >= 0)
                  {
                    bBlocked[0][bBlocked_i[0]][0] = (byte) cCage[cage__LVL_Y][cage__LVL_X][0];
                    bBlocked[0][bBlocked_i[0]][1] = (byte) randomBelow(2);
                    bBlocked_i[0]++;
                    bPieces[0]--;
                  }
                }
                if (cCage[cage__LVL_Y][cage__LVL_X][1] == bLVL_WIDTH - 1 && cage__LVL_X == cCage[cage__LVL_Y].length - 1 && bPieces[1] >= 0)
                {
                  bBlocked[1][bBlocked_i[1]][0] = (byte) cCage[cage__LVL_Y][cage__LVL_X][0];
                  bBlocked[1][bBlocked_i[1]][1] = (byte) randomBelow(2);
                  bBlocked_i[1]++;
                  bPieces[1]--;
                }
                if (cCage[cage__LVL_Y][cage__LVL_X][0] == 0)
                {
                  boolean cCage__LVL_Y_add = true;
                  for (int cage__LVL_Y_i = cage__LVL_X + 1; cage__LVL_Y_i < cCage[cage__LVL_Y].length; cage__LVL_Y_i++)
                  {
                    if (cCage[cage__LVL_Y][cage__LVL_X][0] == cCage[cage__LVL_Y][cage__LVL_Y_i][0])
                    {
                      cCage__LVL_Y_add = false;
                    }
                  }
                  if (cCage__LVL_Y_add && bPieces[2] >= 0)
                  {
                    bBlocked[2][bBlocked_i[2]][0] = (byte) cCage[cage__LVL_Y][cage__LVL_X][1];
                    bBlocked[2][bBlocked_i[2]][1] = (byte) randomBelow(2);
                    bBlocked_i[2]++;
                    bPieces[2]--;
                  }
                }
                if (cCage[cage__LVL_Y][cage__LVL_X][0] == bLVL_WIDTH - 1)
                {
                  boolean cCage__LVL_Y_add = true;
                  for (int cage__LVL_Y_i = cage__LVL_X + 1; cage__LVL_Y_i < cCage[cage__LVL_Y].length; cage__LVL_Y_i++)
                  {
                    if (cCage[cage__LVL_Y][cage__LVL_X][0] == cCage[cage__LVL_Y][cage__LVL_Y_i][0])
                    {
                      cCage__LVL_Y_add = false;
                    }
                  }
                  if (cCage__LVL_Y_add && bPieces[3] >= 0)
                  {
                    bBlocked[3][bBlocked_i[3]][0] = (byte) cCage[cage__LVL_Y][cage__LVL_X][1];
                    bBlocked[3][bBlocked_i[3]][1] = (byte) randomBelow(2);
                    bBlocked_i[3]++;
                    bPieces[3]--;
                  }
                }
              }
            }
            break;
          }
        case 12:
          mb_tmp = 3;
          bMode = 0;
          bTimer_show = false;
          bTimer_sound = false;
          bMistake = false;
          iMenuLocked = false;
          bTimeErase = 0L;
          i_stats = 0;
          break;
        case 13:
          // Compact layout is chosen when the board's bottom edge passes two icon heights above
          // the screen bottom.
          if ((gridY + bBoardWidth + aBar3.getHeight()) > (160 - aIcon[0].getHeight() - aIcon[0].getHeight()))
          {
            bCompact = true;
          }
          break;
      }
      stp++;
    }
  }

  /**
   * This only advances stp past 16.
   */
  private void showLevels()
  {
    while (stp <= 16)
    {
      stp++;
    }
  }

  /**
   * This only advances stp past 16.
   */
  private void skipLoadSteps()
  {
    while (stp <= 16)
    {
      stp++;
    }
  }

  private void showPuzzles()
  {
    while (stp <= 16)
    {
      switch (stp)
      {
        case 1:
          setTitle(aName[16]);
          aSelector = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/selector.png").toString());
          break;
        case 2:
          aToDo = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_puzzle_to_do.png").toString());
          aCompleted = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_puzzle_completed.png").toString());
          aInProgress = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_puzzle_in_progress.png").toString());
          break;
        case 3:
          aLocked = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_puzzle_locked.png").toString());
          break;
        case 4:
          aNumber = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_puzzle_number.png").toString());
          aTimer = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/icon_timer.png").toString());
          aNumberFrame = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/number_frame.png").toString());
          aTimerFrame = DrawUtil.loadImage(new StringBuffer().append("/Theme_").append(aChoice).append("/timer_frame.png").toString());
          break;
        case 5:
          {
            menuHeight = 160 - aFrame[0].getHeight() - (aHeader.getHeight() + aHeader.getHeight() * 69 / 100) - aArrow0.getHeight();
            iPuzzle_dx = aToDo.getWidth() / 8;
            iPuzzle_dy = aToDo.getHeight() / 12;
            // With a 24x24 icon, dx=3 and dy=2, so 128/27 gives 4 columns. A menuHeight of 90
            // gives 3 rows, and X0 = (128-105)/2 = 11.
            menu_cols = 128 / (aToDo.getWidth() + iPuzzle_dx);
            menu_rows = menuHeight / (aToDo.getHeight() + iPuzzle_dy);
            cPuzzle = 0;
            cPuzzle_x0 = 0;
            cPuzzle_y0 = 0;
            int tmp = aArrow1.getHeight();
            cPuzzle_X0 = (128 - (menu_cols * aToDo.getWidth() + iPuzzle_dx * (menu_cols - 1))) / 2;
            cPuzzle_Y0 = aHeader.getHeight() + aFooter.getHeight() * 69 / 100 + tmp + (menuHeight - (menu_rows * aToDo.getHeight() + iPuzzle_dy * (menu_rows - 1))) / 2;
            break;
          }
        case 6:
          {
            loadRecord((byte) 3);
            // select the first puzzle whose solved bit is not set, scrolling the page to it
            for (int P_hits = 0; P_hits < bRoundLast; P_hits++)
            {
              // The page scrolls one row whenever the index passes the visible grid, so the chosen
              // puzzle stays on screen. If every puzzle is solved, the page returns to the top and
              // cPuzzle stays 0.
              if (P_hits - cPuzzle_y0 >= menu_cols * menu_rows)
              {
                cPuzzle_y0 += menu_cols;
              }
              // This tests bit P%8 of byte P/8; puzzle 10 is bit 2 of byte 1. cPuzzle_vector needs
              // at least (bRoundLast+7)/8 bytes.
              if (((cPuzzle_vector[P_hits / 8] & (1 << (P_hits % 8))) >> (P_hits % 8)) == 0)
              {
                cPuzzle = (byte) P_hits;
                break;
              } else
              {
                if (P_hits == bRoundLast - 1)
                {
                  cPuzzle_y0 = 0;
                }
              }
            }
            break;
          }
        case 7:
          loadRecord((byte) 4);
          break;
        case 8:
          // Each slot row is {puzzle index, play time ms}, or -1 when the slot is empty or belongs
          // to another chunk. bSaveSlots needs at least 5 entries.
          bPlayTimers = new long[5][2];
          loadRecord((byte) 2);
          for (int Cage = 0; Cage < 5; Cage++)
          {
            // After the loop i_level is left at 4.
            i_level = (byte) Cage;
            if (bSaveSlots[Cage] != null && bSaveSlots[Cage][1] == bChunk)
            {
              bPlayTimers[Cage][0] = (bSaveSlots[Cage][2] + 128);
              bPlayTimers[Cage][1] = bSaveSlots[Cage][9] * 60 * 60 * 1000 + bSaveSlots[Cage][10] * 60 * 1000 + bSaveSlots[Cage][11] * 1000;
            } else
            {
              bPlayTimers[Cage][0] = -1L;
              bPlayTimers[Cage][1] = -1L;
            }
          }
          bView = (byte) 0;
          break;
      }
      stp++;
    }
  }

  private void showLevels2()
  {
    while (stp <= 16)
    {
      switch (stp)
      {
        case 1:
          {
            loadRecord((byte) 2);
            for (int levels = 0; levels < 5; levels++)
            {
              i_level = (byte) levels;
            }
            String ifB = "";
            setTitle(ifB);
            switch (state)
            {
              case 6:
                setTitle(aName[26]);
                break;
              case 7:
                setTitle(aName[25]);
                break;
            }
            sLevels = null;
            sLevels = new String[bSaveSlots.length];
            // State 6 selects the first filled slot, and state 7 the first empty one. If state 7
            // finds every slot full, slot 0 is selected. With no match, selectedIndex becomes -1.
            byte pointer_up = -1;
            for (int number = 0; number < bSaveSlots.length; number++)
            {
              byte tmpAry[] = null;
              byte day = 0;
              byte month = 0;
              byte year = 0;
              if (bSaveSlots[number] != null)
              {
                tmpAry = bSaveSlots[number];
                day = tmpAry[3];
                month = tmpAry[4];
                year = tmpAry[5];
                if ((pointer_up == -1) && (state == (byte) 6))
                {
                  pointer_up = (byte) number;
                }

                if (number == bSaveSlots.length - 1 && pointer_up == -1)
                {
                  pointer_up = (byte) 0;
                }

              } else
              {
                if ((pointer_up == -1) && (state == (byte) 7))
                {
                  pointer_up = (byte) number;
                }
              }

              ifB = aName[40];

              if (bSaveSlots[number] != null)
              {
                // The puzzle number is shown 1-based and only the year is padded. Stored -128 with
                // day 3, month 7 and year 5 reads "1: 3/7/05".
                ifB = new StringBuffer().append(aName[42]).append(" ").append(bSaveSlots[number][2] + 128 + 1).append(": ").append(day).append("/").append(month).append("/").append(year < 10 ? "0" : "").append(year).append(" ").append(
                        bSaveSlots[number][1] == 5
                        ? new StringBuffer().append("(").append(aName[44]).append(")").toString()
                        : new StringBuffer().append("(").append(aName[(113 + (bSaveSlots[number][1] + 1))]).append(")").toString()).toString();
              }
              sLevels[number] = ifB;
            }
            if (i_level == -1)
            {
              i_level = 0;
            }

            // Styles are tried as 5, 3 and 1, and style 1 is kept even if the list still
            // overflows. The start must be odd, or the loop never reaches 1.
            byte bStyle = 5;
            int visible_h = 160 - aFrame[0].getHeight() - (aHeader.getHeight() + aHeader.getHeight() * 69 / 100 - 23);
            int visible_y = 160 - aFrame[0].getHeight() - visible_h / 2;
            // use a smaller list style until the list fits the visible area
            do
            {
              ((LevelListView) menu).show(sLevels, 64, visible_y, bStyle, 0, 1, true);
              if ((bStyle == 1) || (((LevelListView) menu).contentHeight() <= visible_h))
              {
                break;
              }
              bStyle -= 2;
            } while (true);
            menu.selectedIndex = pointer_up;
            // The list has taken its selection, so i_level goes back to 0.
            i_level = (byte) 0;
            break;
          }
      }
      stp++;
    }
  }

}
