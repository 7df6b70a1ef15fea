import javax.microedition.lcdui.Image;

public final class PuzzleGame {
   private boolean initialized = false;
   private byte phase;   // 状态
   private GameData midlet;
   private DrawUtil canvas;
   private Image background;
   private Image background2;
   private Image footerImage;
   private Image downArrowImage;
   private Image gridBackground;
   private Image examInProgressIcon;
   private Image footer;
   private Image arrowImage;
   private Image bannerImage;
   private String[] labels;
   private int animFrame;
   private static int[] halvingTable;
   private int displayLevel;
   private static byte subState;
   private static byte dialogId;
   private static byte dialogType;
   private TextBox textBox;  //对话框
   private byte gridSize;
   private short[][][] cageTable;
   /**
    * board is indexed [x][y], while the mark masks are row-major, at y * gridSize + x.
    */
   private byte[][] board;
   /**
    * There is one bitmask per cell, and bit i stands for value i + 1.
    */
   private byte[] candidateMaskA;
   private byte[] arrayA;
   private int cursorX;
   private int cursorY;
   private int currentSlot;
   private byte chunkIndex;
   private byte difficulty;
   private byte[] solution;
   private short pageOffset;
   private boolean playFlag5;
   private long elapsedMillis;
   private long lastTick;
   private byte[][] historyBuffers;
   private boolean flag1;
   private byte confirmFrame;
   private byte candidateMaskB;
   private byte[] cellStates;
   private byte subFrameTicks;
   private byte bonusCount;
   private int animationTicks;
   private boolean flag2;
   private boolean flag3;
   private long autosaveTime;
   private byte[] bitmask;
   private byte[] timeData;
   private byte hintLevel;
   private byte pickerFrame;
   private int dialogHeight;
   private int dialogY;
   private byte filterMode;
   private boolean flag6;
   private boolean flag7;
   private boolean flag8;
   private boolean flag9;
   private long elapsedMs;
   private byte warningState;
   private int dialogTextIndex;
   private byte lastMove;
   private long elapsedMillis2;
   private byte[] candidateCells;
   private byte chosenCell;
   private boolean ready;

   /**
    * candidateMaskB picks what the value does. Mode 0 writes it to the cell. Mode 1 toggles its
    * bit in candidateMaskA and clears that bit in arrayA. Mode 2 does the reverse. A warning
    * return skips saveHistory, so a blocked entry leaves no history.
    */
   private void enterValue(int value) {
      switch (this.candidateMaskB) {
         case 0:
            if (subState == 2) {
               if (this.filterMode == 10) {
                  if (this.cursorX != 0 || this.cursorY != 2) {
                     this.lastTick = System.currentTimeMillis();
                     this.warningState = 10;
                     this.dialogTextIndex = 139;
                     this.textBox
                           .showMessage(this.labels[139], 64, 80, 112, this.dialogHeight, 1, false);
                     return;
                  }
               } else if (this.filterMode == 12 && this.findPieceIndex() != 0) {
                  this.lastTick = System.currentTimeMillis();
                  this.warningState = 12;
                  this.dialogTextIndex = 140;
                  this.textBox
                        .showMessage(this.labels[140], 64, 80, 112, this.dialogHeight, 1, false);
                  return;
               }
            }

            // Only mode 0 closes the picker. Modes 1 and 2 leave it open so more marks can be
            // toggled.
            this.board[this.cursorX][this.cursorY] = (byte)value;
            this.flag1 = false;
            this.confirmFrame = 0;
            this.candidateMaskB = 0;
            break;
         case 1: {
            // 除该数字以外的所有位
            byte keepMask = 0;

            for (int i = 0; i < this.gridSize; i++) {
               if (value - 1 != i) {
                  keepMask = (byte)(keepMask | 1 << i);
               }
            }

            // Marking a cell empties its value, so a cell holds either a value or marks.
            this.arrayA[this.cursorY * this.gridSize + this.cursorX] =
                  (byte) (this.arrayA[this.cursorY * this.gridSize + this.cursorX] & keepMask);
            this.candidateMaskA[this.cursorY * this.gridSize + this.cursorX] = (byte) (
                  this.candidateMaskA[this.cursorY * this.gridSize + this.cursorX] ^ 1 << value - 1
            );
            this.board[this.cursorX][this.cursorY] = 0;
            break;
         }
         case 2: {
            // 除该数字以外的所有位
            byte keepMask = 0;

            for (int i = 0; i < this.gridSize; i++) {
               if (value - 1 != i) {
                  keepMask = (byte)(keepMask | 1 << i);
               }
            }

            this.candidateMaskA[this.cursorY * this.gridSize + this.cursorX] = (byte) (
                  this.candidateMaskA[this.cursorY * this.gridSize + this.cursorX] & keepMask
            );
            this.arrayA[this.cursorY * this.gridSize + this.cursorX] =
                  (byte) (this.arrayA[this.cursorY * this.gridSize + this.cursorX] ^ 1 << value - 1);
            this.board[this.cursorX][this.cursorY] = 0;
            break;
         }
      }

      this.saveHistory();
   }

   private void clearCell() {
      // The first press removes the value, and the marks stay. Only a press on an empty cell wipes
      // both mark masks.
      if (this.board[this.cursorX][this.cursorY] != 0) {
         this.board[this.cursorX][this.cursorY] = 0;
      } else {
         this.candidateMaskA[this.cursorY * this.gridSize + this.cursorX] = 0;
         this.arrayA[this.cursorY * this.gridSize + this.cursorX] = 0;
      }

      this.flag1 = false;
      this.confirmFrame = 0;
      this.candidateMaskB = 0;
      this.saveHistory();
   }

   private void updateGame() {
      this.playFlag5 = true;
      boolean boardFull = true;

      // Solution index i maps to board[i % gridSize][i / gridSize]. With gridSize 4, i = 6 is
      // board[2][1]. playFlag5 stays true only if every cell matches.
      for (int i = 0; i < this.solution.length; i++) {
         if (this.solution[i] != this.board[i % this.gridSize][i / this.gridSize]) {
            this.playFlag5 = false;
         }

         if (this.board[i % this.gridSize][i / this.gridSize] == 0) {
            boardFull = false;
            this.flag3 = true;
         }
      }

      // flag3 is set whenever an empty cell is seen. This makes the "full but wrong" message show
      // once per filling, and it is shown again only after some cell has been emptied.
      if (boardFull && this.flag3 && !this.playFlag5) {
         this.flag3 = false;
         this.flag2 = true;
         this.autosaveTime = System.currentTimeMillis();
         this.textBox.showMessage(this.labels[66], 64, 80, 112, 48, 1, false);
      }

      if (this.flag2) {
         // For 3000 ms after that message, the rest of the frame is skipped, so there is no input
         // and the timer is not added to.
         if (System.currentTimeMillis() - this.autosaveTime < 3000L) {
            this.textBox.clear();
            return;
         }

         this.flag2 = false;
      }

      // For 3000 ms the rest of the frame is skipped. With lastMove 0, the chosen cell blinks its
      // solution value for 4 of every 12 frames.
      if (this.ready) {
         if (System.currentTimeMillis() - this.elapsedMillis2 < 3000L) {
            if (this.lastMove == 0) {
               if (this.animFrame % 12 < 4) {
                  this.board[this.chosenCell % this.gridSize][this.chosenCell / this.gridSize] = this.solution[this.chosenCell];
               } else {
                  this.board[this.chosenCell % this.gridSize][this.chosenCell / this.gridSize] = 0;
               }
            }

            return;
         }

         // When the blink ends, the hinted cell keeps its solution value. Otherwise every cell
         // flagged in candidateCells is emptied.
         if (this.lastMove == 0) {
            this.board[this.chosenCell % this.gridSize][this.chosenCell / this.gridSize] = (byte)this.solution[this.chosenCell];
         } else {
            for (int i = 0; i < this.candidateCells.length; i++) {
               if (this.candidateCells[i] == 1) {
                  this.board[i % this.gridSize][i / this.gridSize] = 0;
               }
            }
         }

         this.ready = false;
      }

      if (subState == 2) {
         boolean acceptInput = false;
         boolean confirmPressed = false;
         this.textBox.clear();
         this.textBox.setLevel(this.displayLevel);
         // While a warning is shown, tutorial steps and input are frozen for 7000 ms. The time is
         // summed frame by frame from lastTick.
         if (this.warningState != 0) {
            // 提示信息显示期间不处理输入
            this.elapsedMs = this.elapsedMs + (System.currentTimeMillis() - this.lastTick);
            this.lastTick = System.currentTimeMillis();
            if (this.elapsedMs >= 7000L) {
               this.warningState = 0;
               this.elapsedMs = 0L;
            }
         } else {
            // Steps 10, 12 and 18 leave keys 32 and 256 unconsumed, so the play input below still
            // sees them. Because of the short-circuit, 256 is consumed here only when 32 was not
            // pressed.
            if (this.filterMode != 10
               && this.filterMode != 12
               && this.filterMode != 18
               && (this.consumeFlag(32) || this.consumeFlag(256))) {
               confirmPressed = true;
            }

            // Key 512 leaves the tutorial except during the play steps and step 19.
            if (this.filterMode != 10
               && this.filterMode != 12
               && this.filterMode != 18
               && this.filterMode != 19
               && this.consumeFlag(512)) {
               this.stopSound();
               dialogId = 21;
               dialogType = 5;
               this.resetState2();
            }

            switch (this.filterMode) {
               case 0:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.dialogTextIndex = 121;
                     this.textBox
                           .showMessage(
                              this.labels[121], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 1:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.dialogTextIndex = 122;
                     this.textBox
                           .showMessage(
                              this.labels[122], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 2:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.flag6 = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 3:
                  this.elapsedMs = this.elapsedMs + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  if (this.elapsedMs >= 6000L) {
                     this.filterMode++;
                     this.flag6 = false;
                     this.elapsedMs = 0L;
                     this.dialogTextIndex = 123;
                     this.textBox
                           .showMessage(
                              this.labels[123], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)-1, (byte)3);
                  break;
               case 4:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.flag7 = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 5:
                  this.elapsedMs = this.elapsedMs + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  // This wait grows with the cage count, one second per cage. For example, 5 cages
                  // wait 5000 ms.
                  if (this.elapsedMs >= this.cageTable.length * 1000) {
                     this.filterMode++;
                     this.flag7 = false;
                     this.elapsedMs = 0L;
                     this.dialogTextIndex = 124;
                     this.textBox
                           .showMessage(
                              this.labels[124], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)-1, (byte)3);
                  break;
               case 6:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.dialogTextIndex = 125;
                     this.textBox
                           .showMessage(
                              this.labels[125], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 7:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.flag8 = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 8:
                  this.elapsedMs = this.elapsedMs + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  if (this.elapsedMs >= 4000L) {
                     this.filterMode = 20;
                     this.flag8 = false;
                     this.elapsedMs = 0L;
                     this.dialogTextIndex = 133;
                     this.textBox
                           .showMessage(
                              this.labels[133], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)-1, (byte)3);
                  break;
               case 9:
                  if (confirmPressed) {
                     this.filterMode++;
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 10:
                  if (this.board[0][2] == 1) {
                     this.filterMode++;
                     this.dialogTextIndex = 127;
                     this.textBox
                           .showMessage(
                              this.labels[127], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  } else if ((this.board[0][2] == 2 || this.board[0][2] == 3) && !this.flag9) {
                     this.flag9 = true;
                     this.lastTick = System.currentTimeMillis();
                     this.elapsedMs = 0L;
                  }

                  // After a wrong 2 or 3, input is blocked for 3000 ms and then the cell is
                  // emptied.
                  if (this.flag9) {
                     this.elapsedMs = this.elapsedMs + (System.currentTimeMillis() - this.lastTick);
                     this.lastTick = System.currentTimeMillis();
                     if (this.elapsedMs >= 3000L) {
                        this.flag9 = false;
                        this.board[0][2] = 0;
                     }

                     acceptInput = false;
                  } else {
                     acceptInput = true;
                  }

                  this.setChoice((byte)-1, (byte)3);
                  break;
               case 11:
                  if (confirmPressed) {
                     this.filterMode++;
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 12:
                  // Step 12 always accepts input, so the check runs each frame until one of the
                  // branches fires.
                  if (this.board[0][0] == 1) {
                     this.filterMode++;
                     this.dialogTextIndex = 129;
                     this.textBox
                           .showMessage(
                              this.labels[129], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  } else if (this.board[0][0] == 2 && this.board[1][0] == 2
                     || this.board[0][0] == 3 && this.board[1][0] == 3) {
                     // A pair of equal values, both 2 or both 3, in cells (0,0) and (1,0) jumps to
                     // step 15.
                     this.filterMode += 3;
                     this.dialogTextIndex = 130;
                     this.textBox
                           .showMessage(
                              this.labels[130], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  } else if (this.board[0][0] == 0
                     || this.board[1][0] == 0
                     || this.board[0][0] + this.board[1][0] == 3) {
                     // Pairs that reach this branch have an empty cell or sum to 3. With (1,2)
                     // already handled above, the only full pair left is (2,1), which jumps to
                     // step 17. Any other full pair goes to step 16.
                     if (this.board[0][0] == 2 && this.board[1][0] == 1) {
                        this.filterMode += 5;
                        this.dialogTextIndex = 128;
                        this.textBox
                              .showMessage(
                                 this.labels[128], 64, this.dialogY, 112, this.dialogHeight, 1,
                                 false
                              );
                     }
                  } else {
                     this.filterMode += 4;
                     this.dialogTextIndex = 131;
                     this.textBox
                           .showMessage(
                              this.labels[131], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)-1, (byte)3);
                  acceptInput = true;
                  break;
               case 13:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.flag9 = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 14:
                  this.elapsedMs = this.elapsedMs + (System.currentTimeMillis() - this.lastTick);
                  this.lastTick = System.currentTimeMillis();
                  if (this.elapsedMs >= 4000L) {
                     // Steps 13, 15 and 16 all lead here through step 14, so going back by 2
                     // always returns to step 12. The cleanup keeps a 2 in (0,0) and a 1 in (1,0)
                     // and empties every other value in the two cells, so the step can be tried
                     // again.
                     this.filterMode -= 2;
                     this.flag9 = false;
                     this.elapsedMs = 0L;
                     if (this.board[0][0] == 1) {
                        this.board[0][0] = 0;
                     }

                     // When both cells hold 2, the first cell's 2 can stay, so only (1,0) is
                     // emptied.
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

                  this.setChoice((byte)-1, (byte)3);
                  break;
               case 15:
                  if (confirmPressed) {
                     this.filterMode = 14;
                     this.flag9 = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 16:
                  if (confirmPressed) {
                     this.filterMode = 14;
                     this.flag9 = true;
                     this.lastTick = System.currentTimeMillis();
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 17:
                  if (confirmPressed) {
                     // The board is saved to historyBuffers[0] before free play starts in step 18.
                     this.historyBuffers[0] = this.serializeBoard();
                     this.filterMode++;
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 18:
                  this.setChoice((byte)-1, (byte)3);
                  acceptInput = true;
                  break;
               case 19:
                  // Step 19 is reached when the tutorial board is solved, and confirming it leaves
                  // with dialog 16.
                  if (confirmPressed) {
                     this.stopSound();
                     dialogId = 16;
                     dialogType = 5;
                     this.resetState2();
                  }

                  this.setChoice((byte)1, (byte)-1);
                  break;
               case 20:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.dialogTextIndex = 135;
                     this.textBox
                           .showMessage(
                              this.labels[135], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 21:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.dialogTextIndex = 136;
                     this.textBox
                           .showMessage(
                              this.labels[136], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 22:
                  if (confirmPressed) {
                     this.filterMode++;
                     this.dialogTextIndex = 137;
                     this.textBox.showMessage(
                        this.labels[this.dialogTextIndex], 64, this.dialogY, 112, this.dialogHeight, 1, false
                     );
                  }

                  this.setChoice((byte)1, (byte)3);
                  break;
               case 23:
                  if (confirmPressed) {
                     this.filterMode = 9;
                     this.dialogTextIndex = 126;
                     this.textBox
                           .showMessage(
                              this.labels[126], 64, this.dialogY, 112, this.dialogHeight, 1, false
                           );
                  }

                  this.setChoice((byte)1, (byte)3);
            }
         }

         // Steps that do not accept input end the frame here, so the board cannot be changed.
         if (!acceptInput) {
            return;
         }
      }

      if (this.subFrameTicks > 0) {
         this.subFrameTicks--;
      }

      if (this.consumeFlag(4)) {
         if (this.flag1) {
            this.confirmFrame++;
            // The picker has gridSize + 2 entries, and moving past either end wraps around. With
            // gridSize 4: frame 0 switches the mode, frames 1 to 4 enter values, and frame 5
            // clears the cell.
            if (this.confirmFrame >= 2 + this.gridSize) {
               this.confirmFrame = 0;
            }
         } else {
            this.cursorX++;
            // The cursor stops at the board edge and does not wrap.
            if (this.cursorX >= this.board.length) {
               this.cursorX = this.board.length - 1;
            }
         }
      }

      if (this.consumeFlag(2)) {
         if (this.flag1) {
            this.confirmFrame--;
            if (this.confirmFrame < 0) {
               this.confirmFrame = (byte)(2 + this.gridSize - 1);
            }
         } else {
            this.cursorX--;
            if (this.cursorX < 0) {
               this.cursorX = 0;
            }
         }
      }

      // Keys 16 and 8 close an open picker instead of moving the cursor.
      if (this.consumeFlag(16)) {
         if (this.flag1) {
            this.flag1 = false;
            this.confirmFrame = 0;
            this.candidateMaskB = 0;
         } else {
            this.cursorY++;
            if (this.cursorY >= this.board.length) {
               this.cursorY = this.board.length - 1;
            }
         }
      }

      if (this.consumeFlag(8)) {
         if (this.flag1) {
            this.flag1 = false;
            this.confirmFrame = 0;
            this.candidateMaskB = 0;
         } else {
            this.cursorY--;
            if (this.cursorY < 0) {
               this.cursorY = 0;
            }
         }
      }

      if (this.consumeFlag(32)) {
         if (this.flag1) {
            // Frame 0 cycles the entry mode 0 → 1 → 2 → 0. In tutorial steps 10 and 12 it is held
            // at 0, so only plain values can be entered.
            if (this.confirmFrame == 0) {
               this.candidateMaskB++;
               if (this.candidateMaskB > 2) {
                  this.candidateMaskB = 0;
               }

               if (subState == 2 && (this.filterMode == 10 || this.filterMode == 12)) {
                  this.candidateMaskB = 0;
               }
            } else if (this.confirmFrame == this.gridSize + 2 - 1) {
               this.clearCell();
            } else {
               this.enterValue(this.confirmFrame);
            }
         } else {
            // Before step 18, the tutorial opens the picker only at its target cell: (0,2) in step
            // 10, or where findPieceIndex() is 0 in step 12. Anywhere else it shows a warning
            // instead.
            if (subState == 2) {
               if (this.filterMode == 10) {
                  if (this.cursorX == 0 && this.cursorY == 2) {
                     this.flag1 = true;
                     this.animFrame = 0;
                     this.pickerFrame = 0;
                     this.subFrameTicks = 12;
                  } else {
                     this.lastTick = System.currentTimeMillis();
                     this.warningState = 10;
                     this.dialogTextIndex = 139;
                     this.textBox
                           .showMessage(this.labels[139], 64, 80, 112, this.dialogHeight, 1, false);
                  }
               }

               if (this.filterMode == 12) {
                  if (this.findPieceIndex() == 0) {
                     this.flag1 = true;
                     this.animFrame = 0;
                     this.pickerFrame = 0;
                     this.subFrameTicks = 12;
                  } else {
                     this.lastTick = System.currentTimeMillis();
                     this.warningState = 12;
                     this.dialogTextIndex = 140;
                     this.textBox
                           .showMessage(this.labels[140], 64, 80, 112, this.dialogHeight, 1, false);
                  }
               }
            }

            // Outside the tutorial, or from step 18 on, the picker opens on any cell.
            if (subState != 2 || this.filterMode >= 18) {
               this.flag1 = true;
               this.animFrame = 0;
               this.pickerFrame = 0;
               this.subFrameTicks = 12;
            }
         }
      }

      // 仅清除该按键状态
      this.consumeFlag(256);

      if (this.consumeFlag(512)) {
         this.stopSound();
         dialogId = 21;
         dialogType = 5;
         this.resetState2();
      }

      // Only the first matching key is handled each frame. Index 0 undoes and indices 1 to
      // gridSize enter that value. When gridSize is 8 or more, index 8 both enters 8 and calls
      // redo.
      for (int i = 0; i < 10; i++) {
         if (this.consumeFlag(halvingTable[i])) {
            if (i > this.gridSize || i <= 0) {
               if (i == 0) {
                  this.undo();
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

      if (this.consumeFlag(64)) {
         this.candidateMaskB++;
         if (this.candidateMaskB > 2) {
            this.candidateMaskB = 0;
         }

         // Unlike key 32 on picker frame 0, this key is held at mode 0 only in step 10.
         if (subState == 2 && this.filterMode == 10) {
            this.candidateMaskB = 0;
         }
      }

      if (this.consumeFlag(128)) {
         this.clearCell();
      }

      // cellStates is 1 when the bit is set in candidateMaskA, 2 when it is set only in arrayA,
      // and 0 when it is set in neither. Bit i stands for value i + 1.
      for (int i = 0; i < this.gridSize; i++) {
         if ((this.candidateMaskA[this.cursorY * this.gridSize + this.cursorX] & 1 << i) != 0) {
            this.cellStates[i] = 1;
         } else if ((this.arrayA[this.cursorY * this.gridSize + this.cursorX] & 1 << i) != 0) {
            this.cellStates[i] = 2;
         } else {
            this.cellStates[i] = 0;
         }
      }

      // Play time grows only in frames that reach this point. It stops during messages, the hint
      // blink and the locked tutorial steps.
      this.elapsedMillis = this.elapsedMillis + (System.currentTimeMillis() - this.lastTick);
      this.lastTick = System.currentTimeMillis();
      // When the tutorial is solved it moves on one step instead of recording a time.
      if (this.playFlag5) {
         if (subState == 2) {
            this.stopSound();
            this.filterMode++;
            this.dialogTextIndex = 132;
            this.textBox.showMessage(this.labels[132], 64, this.dialogY, 112, this.dialogHeight, 1, false);
         } else {
            dialogId = 15;
            dialogType = 5;
            this.stopSound();
            switch (subState) {
               case 0:
                  this.loadRecord((byte)3);
                  // There is one solved bit per puzzle. For example, slot 13 sets bit 5 of byte 1.
                  // The record is loaded first so that other bits are kept.
                  this.bitmask[this.currentSlot / 8] = (byte)(
                     this.bitmask[this.currentSlot / 8] | 1 << this.currentSlot % 8
                  );
                  this.saveRecord((byte)3);
                  break;
               case 1:
                  // In this mode the puzzle is entry animationTicks % 4 on page animationTicks /
                  // 4, at slot pageOffset plus that entry.
                  this.chunkIndex = (byte)(this.animationTicks / 4);
                  this.loadRecord((byte)3);
                  this.bitmask[(this.pageOffset + this.animationTicks % 4) / 8] = (byte)(
                     this.bitmask[(this.pageOffset + this.animationTicks % 4) / 8]
                        | 1 << (this.pageOffset + this.animationTicks % 4) % 8
                  );
                  this.saveRecord((byte)3);
            }

            this.loadRecord((byte)4);
            // 已保存的最佳用时（毫秒）
            long bestTime = 0L;
            switch (subState) {
               case 0:
                  // The best time is stored as hour, minute and second bytes. For example, 1, 2, 3
                  // gives 3,723,000 ms. A stored time of 0 means no record.
                  bestTime = this.timeData[this.currentSlot * 3] * 60 * 60 * 1000
                     + this.timeData[1 + this.currentSlot * 3] * 60 * 1000
                     + this.timeData[2 + this.currentSlot * 3] * 1000;
                  break;
               case 1:
                  this.currentSlot = this.pageOffset + this.animationTicks % 4;
                  bestTime = this.timeData[this.currentSlot * 3] * 60 * 60 * 1000
                     + this.timeData[1 + this.currentSlot * 3] * 60 * 1000
                     + this.timeData[2 + this.currentSlot * 3] * 1000;
            }

            // The new time is compared in milliseconds but saved cut down to whole seconds.
            byte hours = (byte)(this.elapsedMillis / 1000L / 60L / 60L);
            byte minutes = (byte)(this.elapsedMillis / 1000L / 60L % 60L);
            byte seconds = (byte)(this.elapsedMillis / 1000L % 60L);
            if (hours > 99) {
               hours = 99;
            }

            // A new time is saved only when it beats the stored one, or when no time is stored
            // yet.
            boolean noRecord = bestTime == 0L;
            if (this.elapsedMillis < bestTime || noRecord) {
               this.timeData[this.currentSlot * 3] = hours;
               this.timeData[1 + this.currentSlot * 3] = minutes;
               this.timeData[2 + this.currentSlot * 3] = seconds;
               this.saveRecord((byte)4);
            }

            this.resetState2();
         }
      }
   }

   private void handleSelect() {
      this.textBox.clear();
      this.textBox.setLevel(this.displayLevel);
      // The short-circuit means that when 32 is pressed, 256 stays pending for a later check.
      if (this.consumeFlag(32) || this.consumeFlag(256)) {
         switch (subState) {
            case 0:
               dialogId = 20;
               dialogType = 15;
               this.resetState2();
               break;
            case 1:
               boolean allCleared = true;
               // A page can be unlocked only when it is at or past the current bonus count, and
               // only when all four of its puzzles are solved.
               if (this.bonusCount <= this.animationTicks / 4) {
                  for (int i = 0; i < 4; i++) {
                     // This yields 0 or 1 even for bit 7, because the masked value is shifted back
                     // down.
                     if ((this.bitmask[(this.pageOffset + i) / 8]
                              & 1 << (this.pageOffset + i) % 8)
                           >> (this.pageOffset + i) % 8
                        != 1) {
                        allCleared = false;
                        break;
                     }
                  }

                  if (allCleared) {
                     // bonusCount stops at 5 and is saved only when it grows.
                     if (this.bonusCount < 5) {
                        this.bonusCount++;
                        this.saveRecord((byte)3);
                     }

                     dialogId = 25;
                     dialogType = 15;
                     this.resetState2();
                  } else {
                     // Rounding down to a multiple of 4 goes back to the page's first entry. For
                     // example, 7 becomes 4.
                     this.animationTicks = this.animationTicks - this.animationTicks % 4;
                     dialogId = 24;
                     dialogType = 15;
                     this.resetState2();
                  }
               } else {
                  this.animationTicks = this.animationTicks - this.animationTicks % 4;
                  dialogId = 24;
                  dialogType = 15;
                  this.resetState2();
               }
               break;
            case 2:
               dialogId = 16;
               dialogType = 15;
               this.resetState2();
         }

         // resetState runs after every confirm, whichever dialog was chosen.
         this.resetState();
      }
   }
}
