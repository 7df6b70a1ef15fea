/*
 * Drives the game through the Phone harness to check free play: the level list and puzzle grid
 * with its lock message, solving a puzzle and the best time kept for it, undo and redo, the
 * wrong-board message, the number wheel, and the decoding of pack records. The game's fields are
 * read and written by name through phone.get, set and number, and timers are pushed forward by
 * rewriting elapsedMillis, lastTick or wrongBoardTime instead of waiting. The last test walks
 * every pack resource and hands each decoded puzzle to the nested Puzzle, which checks the
 * solution cell by cell and counts solutions by backtracking.
 */
import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.util.Arrays;

import org.junit.Test;

/** Free play (levels and puzzle grid), solving a puzzle, and the puzzle packs. */
public class FreePlayTest extends GameTest {
    /** Opens the first puzzle of the first level. */
    private void openFirstPuzzle() {
        phone.toMainMenu();
        phone.toPuzzle(0, 0);
    }

    private int size() {
        return phone.number("gridSize");
    }

    /** Enters the solution of the open puzzle, the timer standing at elapsed ms before the last digit. */
    private void solve(long elapsed) {
        byte[] solution = (byte[]) phone.get("solution");
        // All digits but the last go in here, so that the clock can be set before the move that
        // completes the grid.
        phone.enter(solution, solution.length - 1);
        phone.key(Phone.RIGHT);
        // The completion reads this value rather than the real time the test took, so solve(61000)
        // yields a best time of 0:1:1 below.
        phone.set("elapsedMillis", Long.valueOf(elapsed));
        phone.key('0' + solution[solution.length - 1]);
        phone.waitScreen(15);
    }

    private String bestTime(int slot) {
        // Three bytes per slot, bytes slot * 3 to slot * 3 + 2, joined with colons; the tests
        // expect 61000 ms to read 0:1:1 and 30000 ms to read 0:0:30.
        byte[] time = (byte[]) phone.get("bestTimes");
        return time[slot * 3] + ":" + time[slot * 3 + 1] + ":" + time[slot * 3 + 2];
    }

    @Test
    public void freePlayListsTheLevelsAndTheGridAndOpensAPuzzle() {
        phone.toMainMenu();
        phone.toLevels();
        phone.key(Phone.UP);
        // UP wraps from the first level to the last one, and with the fifth level disabled it
        // lands on index 3.
        assertEquals("up from the first level skips the disabled fifth", 3, phone.selected());
        phone.key(Phone.FIRE);
        phone.waitScreen(20);
        assertEquals(3, phone.number("levelIndex"));
        assertEquals(5, phone.number("columns"));
        assertEquals(4, phone.number("gridRows"));
        // UP and LEFT from puzzle 0 must leave the cursor at 0.
        phone.keys(Phone.UP, Phone.LEFT);
        assertEquals("the cursor does not wrap", 0, phone.number("puzzleIndex"));
        // RIGHT gives 1, and four DOWNs of five columns give 1 + 4 * 5 = 21, one row past the four
        // shown, which scrolls the page to start at 5.
        phone.keys(Phone.RIGHT, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN);
        assertEquals(21, phone.number("puzzleIndex"));
        assertEquals("the page scrolled by a row", 5, phone.number("firstVisiblePuzzle"));

        phone.key(Phone.FIRE);
        assertEquals("puzzle 22 of a locked level shows the lock message", 1, phone.number("subState"));
        assertEquals("Rank Master needed.", phone.text());
        // lastTick is moved back instead of sleeping: at 3500 ms the message still holds the keys,
        // at 4000 ms one frame returns to the grid.
        phone.set("lastTick", Long.valueOf(System.currentTimeMillis() - 3500));
        phone.keys(Phone.FIRE, Phone.LEFT);
        assertEquals("keys wait while the message shows", 21, phone.number("puzzleIndex"));
        phone.set("lastTick", Long.valueOf(System.currentTimeMillis() - 4000));
        phone.frames(1);
        assertEquals(0, phone.number("subState"));
        assertEquals(20, phone.screen());

        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(17);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(16);
        // The rank is raised before the level list is reopened, so the list is built with the
        // fifth level enabled.
        phone.set("rank", Byte.valueOf((byte) 4));
        phone.key(Phone.FIRE);
        phone.waitScreen(17);
        phone.keys(Phone.UP, Phone.FIRE);
        phone.waitScreen(20);
        // Three DOWNs from puzzle 0 give index 15, five columns per row.
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitScreen(5);
        assertEquals("the academy unlocked the fifth level, which locks no puzzle", 4, phone.number("loadedPack"));
        assertEquals(15, phone.number("puzzleIndex"));
        assertEquals(6, size());
    }

    @Test
    public void enteringTheSolutionShowsTheTimeAndTheCompletedPuzzleLastsARestart() {
        openFirstPuzzle();
        solve(61000);
        assertEquals("the solved screen shows the time", 61, ((Long) phone.get("elapsedMillis")).longValue() / 1000);
        phone.key(Phone.FIRE);
        phone.waitScreen(20);
        assertTrue(phone.solved(0));
        // Solving puzzle 0 moves the cursor to the next unsolved one, which the next test relies
        // on when it presses LEFT to go back to 0.
        assertEquals("the cursor goes to the first puzzle still to do", 1, phone.number("puzzleIndex"));

        // The restart checks that the solved mark and the best time were written to storage and
        // are read back.
        phone.restartToMainMenu();
        phone.open(16, Phone.FIRE);
        phone.open(17, Phone.FIRE);
        phone.open(20, Phone.FIRE);
        assertTrue(phone.solved(0));
        assertFalse(phone.solved(1));
        assertEquals("0:1:1", bestTime(0));
    }

    @Test
    public void theBestTimeIsKeptUnlessBeaten() {
        openFirstPuzzle();
        solve(90000);
        // The first time is 90 s; 120 s must not replace it, and 30 s must.
        for (long elapsed : new long[]{120000, 30000}) {
            phone.key(Phone.FIRE);
            phone.waitScreen(20);
            phone.keys(Phone.LEFT, Phone.FIRE);
            phone.waitScreen(5);
            assertEquals("a solved puzzle opens empty", 0, phone.cell(0, 0));
            solve(elapsed);
            assertEquals(elapsed == 30000 ? "0:0:30" : "0:1:30", bestTime(0));
        }
    }

    @Test
    public void undoGoesBackFiveStepsAndRedoForwardAgain() {
        openFirstPuzzle();
        // Seven digits fill row 0 with 1 2 3 4 and row 1 from column 0 with 1 2 3, so cell(column,
        // row) of the seventh is (2, 1).
        byte[] seven = {1, 2, 3, 4, 1, 2, 3};
        phone.enter(seven, 7);
        // Key 0 undoes: five undos remove the seventh to the third digit, leaving 1 and 2 in row
        // 0, and the sixth press finds nothing more to undo.
        phone.keys('0', '0', '0', '0', '0', '0');
        assertEquals(2, phone.cell(1, 0));
        assertEquals("five steps were undone, the sixth did nothing", 0, phone.cell(2, 0));
        // Key 8 redoes the five steps, bringing the 3 back at (2, 1), and one more 0 undoes it
        // again.
        phone.keys('8', '8', '8', '8', '8', '8');
        assertEquals(3, phone.cell(2, 1));
        phone.key('0');
        assertEquals(0, phone.cell(2, 1));
    }

    @Test
    public void aFullWrongBoardSaysSoForThreeSeconds() {
        openFirstPuzzle();
        // Sixteen ones fill the whole 4 x 4 grid with a wrong answer.
        byte[] ones = new byte[16];
        Arrays.fill(ones, (byte) 1);
        phone.enter(ones, 16);
        phone.frames(1);
        assertTrue(((Boolean) phone.get("wrongBoardShown")).booleanValue());
        assertEquals("The grid is full but not right.", phone.text());
        long played = ((Long) phone.get("elapsedMillis")).longValue();
        // Both clocks go 2.9 s back: just under the three seconds of the message, so '#' must
        // still be ignored.
        phone.set("wrongBoardTime", Long.valueOf(System.currentTimeMillis() - 2900));
        phone.set("lastTick", Long.valueOf(System.currentTimeMillis() - 2900));
        phone.key('#');
        assertEquals("keys wait while the message shows", 1, phone.cell(3, 3));
        // Only wrongBoardTime moves on to 3 s; lastTick stays 2.9 s back, so a running timer would
        // have gained about that much, and the check on the elapsed time below catches it.
        phone.set("wrongBoardTime", Long.valueOf(System.currentTimeMillis() - 3000));
        phone.key('#');
        assertEquals(0, phone.cell(3, 3));
        assertTrue("the timer stops while the message shows", ((Long) phone.get("elapsedMillis")).longValue() - played < 1000);
        assertEquals(5, phone.screen());
    }

    @Test
    public void theNumberWheelWritesMarksAndErases() {
        openFirstPuzzle();
        phone.key(Phone.FIRE);
        assertTrue("fire opens the wheel", ((Boolean) phone.get("wheelOpen")).booleanValue());
        // FIRE picks the wheel's first icon, and the moves and FIRE after it choose the digit
        // whose green mark is toggled.
        phone.keys(Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("green marks mode toggles the mark of 2", 2, ((byte[]) phone.get("greenMarks"))[0]);
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.RIGHT, Phone.RIGHT, Phone.FIRE);
        assertEquals("red marks mode", 4, ((byte[]) phone.get("redMarks"))[0]);
        phone.keys(Phone.LEFT, Phone.LEFT, Phone.LEFT, Phone.FIRE, Phone.RIGHT, Phone.FIRE);
        assertEquals("write mode writes the digit and closes the wheel", 1, phone.cell(0, 0));
        assertFalse(((Boolean) phone.get("wheelOpen")).booleanValue());
        phone.keys(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        assertEquals("erase, the last icon, clears the digit", 0, phone.cell(0, 0));
        phone.keys(Phone.FIRE, Phone.LEFT, Phone.FIRE);
        // The red mark of 4 set above is gone after erasing an already empty cell.
        assertEquals("erase on an empty cell clears the marks", 0, ((byte[]) phone.get("redMarks"))[0]);
        phone.keys(Phone.FIRE, Phone.DOWN);
        assertFalse("down closes the wheel", ((Boolean) phone.get("wheelOpen")).booleanValue());
        assertEquals(0, phone.number("cursorY"));
        // '*' switches the mode of the digit keys, so key 3 now marks instead of writing.
        phone.keys('*', '3');
        assertEquals("* changes the mode of the digit keys", 4, ((byte[]) phone.get("greenMarks"))[0]);
    }

    /** Decodes record index of pack through the game's loader. */
    private short[][][] load(int index, int pack) {
        // loadPuzzle is called by reflection with an int index and a byte pack; besides the cages
        // it sets gridSize, solution, showOperators and operatorText, which the tests read after
        // the call.
        return (short[][][]) Phone.invoke(phone.game(), "loadPuzzle", new Class[]{int.class, byte.class},
                new Object[]{Integer.valueOf(index), Byte.valueOf((byte) pack)});
    }

    /** Starts and picks the language, so the texts are loaded. */
    private void startWithTexts() {
        phone.start();
        phone.waitScreen(1);
        // Choosing the language loads the texts; operatorText, which loadPuzzle builds, depends on
        // them.
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
    }

    @Test
    public void aPackRecordDecodesToItsCagesAndSolution() {
        startWithTexts();
        short[][][] cages = load(0, 0);
        assertEquals(4, size());
        assertTrue("operators shown in the cages", ((Boolean) phone.get("showOperators")).booleanValue());
        assertEquals(9, cages.length);
        // {target, 0}, {operator (0 + 1 - 2 x 3 /), 0}, then the cells as {column, row}
        assertEquals("[[3, 0], [0, 0], [0, 0]]", Arrays.deepToString(cages[0]));
        // A sum of 4 over (1, 0) and (1, 1): solution indices 1 and 5 hold 1 and 3, and 1 + 3 = 4.
        assertEquals("[[4, 0], [0, 0], [1, 0], [1, 1]]", Arrays.deepToString(cages[1]));
        // Operator 3 is division: cells (0, 2) and (1, 2) are solution indices 8 and 9, holding 2
        // and 4, and 4 / 2 = 2.
        assertEquals("[[2, 0], [3, 0], [0, 2], [1, 2]]", Arrays.deepToString(cages[5]));
        assertEquals("[[1, 0], [1, 0], [0, 3], [1, 3]]", Arrays.deepToString(cages[8]));
        assertEquals("[3, 1, 2, 4, 4, 3, 1, 2, 2, 4, 3, 1, 1, 2, 4, 3]", Arrays.toString((byte[]) phone.get("solution")));
        // Pack 3, record 25, is a 6 x 6 puzzle with its operators hidden.
        load(25, 3);
        assertEquals(6, size());
        assertFalse(((Boolean) phone.get("showOperators")).booleanValue());
        assertEquals("hidden operators are listed, only those used", "+-x", phone.get("operatorText"));
    }

    @Test
    public void everyShippedPuzzleIsTrueAndHasOneSolution() throws Exception {
        startWithTexts();
        // lastSize and hidden carry across all packs, so sizes must not shrink and hidden
        // operators must not be followed by shown ones anywhere in the sequence.
        int lastSize = 4;
        boolean hidden = false;
        for (int pack = 0; pack < 5; pack++) {
            String name = ((String[]) phone.get("packFolders"))[pack];
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/" + name + "data"));
            for (int index = 0; index < 50; index++) {
                // Each record is preceded by its length as a two-byte short.
                byte[] record = new byte[in.readShort()];
                in.readFully(record);
                short[][][] cages = load(index, pack);
                String puzzle = "pack " + pack + " puzzle " + index;
                int n = size();
                // Two header bytes, two bytes per cage and one per cell: pack 0 puzzle 0 has 2 + 2
                // * 9 + 16 = 36.
                assertEquals(puzzle, 2 + 2 * cages.length + n * n, record.length);
                assertTrue(puzzle + " grows", n >= lastSize && n <= 6);
                lastSize = n;
                boolean shown = ((Boolean) phone.get("showOperators")).booleanValue();
                assertFalse(puzzle + " hides operators before an easier one shows them", hidden && shown);
                hidden = !shown;
                Puzzle p = new Puzzle(n, cages);
                byte[] solution = (byte[]) phone.get("solution");
                for (int i = 0; i < n * n; i++) {
                    assertTrue(puzzle + " solution at " + i, p.fits(solution, i));
                }
                for (short[][] cage : cages) {
                    assertTrue(puzzle + " cage of connected cells", cage.length > 2 && p.connected(cage));
                    // Even operators (0 sum, 2 product) take any cell count, while - and / need
                    // exactly two cells, a length of 4 with the two header rows.
                    assertTrue(puzzle + " - and / take two cells", cage[1][0] % 2 == 0 || cage.length == 4);
                }
                // count stops at two, which is enough to tell one solution from several.
                assertEquals(puzzle + " solutions", 1, p.count(new byte[n * n], 0));
            }
            assertEquals("50 puzzles, nothing after them", -1, in.read());
        }
    }

    /** A puzzle as loadPuzzle gives it, with a checker and a solution counter. */
    private static class Puzzle {
        final int n;
        final short[][][] cages;
        /**
         * Cage index of each cell, indexed row * n + column.
         */
        final int[] cageOf;

        Puzzle(int n, short[][][] cages) {
            this.n = n;
            this.cages = cages;
            cageOf = new int[n * n];
            for (int c = 0; c < cages.length; c++) {
                // Cells start at index 2, after the target row and the operator row.
                for (int k = 2; k < cages[c].length; k++) {
                    cageOf[cages[c][k][1] * n + cages[c][k][0]] = c;
                }
            }
        }

        boolean connected(short[][] cage) {
            boolean[] reached = new boolean[cage.length];
            // Flood fill from the first cell; each round marks the cells next to a marked one, and
            // cage.length rounds exceed the cell count minus one that the longest chain of
            // neighbours needs.
            reached[2] = true;
            for (int round = 0; round < cage.length; round++) {
                for (int a = 2; a < cage.length; a++) {
                    for (int b = 2; b < cage.length; b++) {
                        // Neighbours are cells at a Manhattan distance of exactly 1, so diagonal
                        // cells do not join.
                        if (reached[b] && Math.abs(cage[a][0] - cage[b][0]) + Math.abs(cage[a][1] - cage[b][1]) == 1) {
                            reached[a] = true;
                        }
                    }
                }
            }
            for (int a = 2; a < cage.length; a++) {
                if (!reached[a]) {
                    return false;
                }
            }
            return true;
        }

        /** Whether digit i is 1..n, repeats no earlier digit of its row or column, and leaves its cage able to reach the target. */
        boolean fits(byte[] grid, int i) {
            // Only earlier cells are compared, since count fills the grid in index order; i / n is
            // the row and i % n the column.
            for (int j = 0; j < i; j++) {
                if (grid[j] == grid[i] && (i / n == j / n || i % n == j % n)) {
                    return false;
                }
            }
            // Cells after i still hold 0 here, and cageFits reads 0 as an empty cell.
            return grid[i] > 0 && grid[i] <= n && cageFits(cages[cageOf[i]], grid);
        }

        private boolean cageFits(short[][] cage, byte[] grid) {
            // Empty cells add nothing to the sum, count as 1 in the product, and are kept out of
            // low, which starts above any digit.
            int sum = 0, product = 1, high = 0, low = 99;
            boolean full = true;
            for (int k = 2; k < cage.length; k++) {
                int d = grid[cage[k][1] * n + cage[k][0]];
                full &= d != 0;
                sum += d;
                product *= d == 0 ? 1 : d;
                high = Math.max(high, d);
                low = d == 0 ? low : Math.min(low, d);
            }
            int target = cage[0][0];
            if (cage.length == 3) {
                // A single-cell cage needs its one digit to equal the target.
                return sum == target;
            }
            if (!full) {
                // While the cage is partly empty, a sum must stay below the target, since each
                // empty cell adds at least 1, and a product must divide it; - and / accept
                // anything until full.
                return cage[1][0] == 0 ? sum < target : cage[1][0] != 2 || target % product == 0;
            }
            // Indexed by the operator: sum, difference, product, then the quotient, or -1 if high
            // is not a multiple of low, so 4 and 2 under / give 2.
            int[] value = {sum, high - low, product, high % low == 0 ? high / low : -1};
            return value[cage[1][0]] == target;
        }

        /** Solutions found by filling cell i on, stopping at two. */
        int count(byte[] grid, int i) {
            if (i == n * n) {
                return 1;
            }
            int found = 0;
            // Once two solutions are found, no further digit is tried at this cell.
            for (byte d = 1; d <= n && found < 2; d++) {
                grid[i] = d;
                if (fits(grid, i)) {
                    found += count(grid, i + 1);
                }
            }
            // Resetting the cell matters because cageFits reads every cell of a cage, so a digit
            // left by an abandoned branch would be taken for a filled cell.
            grid[i] = 0;
            return found;
        }
    }
}
