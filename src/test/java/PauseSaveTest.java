/*
 * Plays free-play puzzles through the pause menu with the Phone harness. pause opens the menu and
 * choose walks to an entry. The tests check the entries, their disabled flags, the two hints and
 * the hint count, Restart and Quit. save takes the preselected slot, restartAndContinue switches
 * the phone off and on and opens Continue, and game() sums up what a save keeps in one string, so
 * the state before saving and after loading can be compared.
 */
import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Test;

/** The pause menu and hints, and save and continue. */
public class PauseSaveTest extends GameTest {
    /**
     * The flags line up with items(): Undo is 1 and Redo is 2, and the entry at 3 is Hint or, in
     * the tutorial's shorter menu, Restart.
     */
    private boolean[] disabled() {
        return (boolean[]) Phone.get(phone.menu(), "disabled");
    }

    /** From a first run through Play, free play (no tutorial) and the level to puzzle 1 + puzzle. */
    private void puzzle(int level, int puzzle) {
        phone.toMainMenu();
        phone.toPuzzle(level, puzzle);
    }

    /**
     * The right soft key opens the pause menu from the puzzle and, in the menu, resumes, as the
     * tests use it both ways.
     */
    private void pause() {
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(21);
    }

    /** Pause menu, Hint, then the hint menu entry; returns when the 3 s of the hint are over, which the timer skips. */
    private void hint(String entry) {
        pause();
        phone.choose("Hint");
        phone.waitScreen(28);
        phone.choose(entry);
        phone.waitScreen(5);
        // Takes the play time before the hint, so the check below can show that the hint adds less
        // than a second.
        long played = ((Long) phone.get("elapsedMillis")).longValue();
        boolean blinks = ((Boolean) phone.get("hintActive")).booleanValue();
        // With no hint running, the clock changes below do nothing that matters and the timer
        // check passes on !blinks.
        if (blinks) {
            // Moving the hint's start 2.9 s back lets one frame bring it near its end without
            // waiting; lastTick is moved back as well, and the assertion checks that those 2.9 s
            // never reach elapsedMillis.
            phone.set("hintStartTime", Long.valueOf(System.currentTimeMillis() - 2900));
            phone.set("lastTick", Long.valueOf(System.currentTimeMillis() - 2900));
            phone.frames(1);
        }
        // A full 3 s back ends the hint on the next frame.
        phone.set("hintStartTime", Long.valueOf(System.currentTimeMillis() - 3000));
        phone.frames(1);
        assertTrue("the timer stops during the hint", !blinks || ((Long) phone.get("elapsedMillis")).longValue() - played < 1000);
    }

    /**
     * solution is flat and row-major, unlike the board's [x][y]: with gridSize 4, cell (1, 0) is
     * index 1 and (2, 1) is index 6.
     */
    private byte solution(int x, int y) {
        return ((byte[]) phone.get("solution"))[y * phone.number("gridSize") + x];
    }

    /** Enters a digit in cell (1, 0), the cursor's right neighbour, wrong or right. */
    private void enterRight(boolean right) {
        // A wrong digit is the solution plus one, wrapped into 1..gridSize: with gridSize 4, 2
        // gives 3 and 4 gives 4 % 4 + 1 = 1, so it never equals the solution.
        int digit = right ? solution(1, 0) : solution(1, 0) % phone.number("gridSize") + 1;
        phone.key(Phone.RIGHT);
        phone.key('0' + digit);
    }

    @Test
    public void pauseMenuHintsQuitAndRestart() {
        puzzle(0, 0);
        // The wrong entry gives Clear mistakes something to remove.
        enterRight(false);
        pause();
        assertEquals(Arrays.asList("Resume", "Undo", "Redo", "Hint (3)", "Restart", "Save", "Sound: On",
                "Theme: Classic", "Language", "Quit puzzle"), Arrays.asList(phone.items()));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);

        // Clearing a real mistake costs one hint, from 3 to 2.
        hint("Clear mistakes");
        assertEquals("the wrong entry is emptied", 0, phone.cell(1, 0));
        assertEquals(2, phone.number("hintsLeft"));
        hint("Reveal a cell");
        // hintCell is flat like solution: with gridSize 4, index 6 gives x 2 and y 1.
        int cell = phone.number("hintCell");
        int x = cell % phone.number("gridSize"), y = cell / phone.number("gridSize");
        assertEquals("the cell keeps its solution digit", solution(x, y), phone.cell(x, y));
        assertEquals(1, phone.number("hintsLeft"));

        // FIRE on Restart's confirmation returns to the puzzle with an empty board, even the
        // revealed cell, and the timer back near zero.
        pause();
        phone.choose("Restart");
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.frames(1);
        assertEquals(5, phone.screen());
        assertEquals("the board is cleared", 0, phone.cell(x, y));
        assertTrue(((Long) phone.get("elapsedMillis")).longValue() < 1000);

        // Quit asks the same way and ends on the puzzle list (20) that toPuzzle passes through.
        pause();
        phone.choose("Quit");
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.waitScreen(20);
    }

    @Test
    public void settingsChangedBeforeVisitingTheLanguageListSurviveARestart() {
        puzzle(0, 0);
        pause();
        // Theme changes in place and the menu stays open, so choose moves on down to Language.
        phone.choose("Theme");
        phone.choose("Language");
        phone.waitScreen(1);
        phone.key(Phone.FIRE);
        phone.waitScreen(21);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        // restart keeps the record stores and stops at the sound question, where the stored theme
        // is already loaded.
        phone.restart();
        phone.waitScreen(14);
        assertEquals(1, phone.number("theme"));
    }

    @Test
    public void undoRedoAndHintAreDisabledWhenTheyCannotAct() {
        puzzle(0, 0);
        pause();
        // On a fresh puzzle only Undo and Redo are disabled, since there is nothing to undo or
        // redo and all 3 hints are left.
        assertArrayEquals(new boolean[]{false, true, true, false, false, false, false, false, false, false}, disabled());
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        enterRight(true);
        pause();
        assertFalse("undo", disabled()[1]);
        assertTrue("redo", disabled()[2]);
        phone.choose("Undo");
        phone.waitScreen(5);
        pause();
        assertTrue("undo", disabled()[1]);
        assertFalse("redo", disabled()[2]);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        // Three reveals use up every hint, so the entry reads Hint (0) and is disabled.
        for (int i = 0; i < 3; ++i) {
            hint("Reveal a cell");
        }
        pause();
        assertEquals("Hint (0)", phone.items()[3]);
        assertTrue(disabled()[3]);
    }

    @Test
    public void theTutorialHasNoHintAndCannotBeSavedOrRestarted() {
        phone.toMainMenu();
        phone.key(Phone.FIRE);
        phone.waitScreen(16);
        phone.choose("Tutorial");
        phone.waitScreen(5);
        pause();
        // The tutorial's menu has no Hint entry, so Restart moves to 3 and Save to 4.
        assertEquals(Arrays.asList("Resume", "Undo", "Redo", "Restart", "Save", "Sound: On", "Theme: Classic",
                "Language", "Quit puzzle"), Arrays.asList(phone.items()));
        assertTrue("restart", disabled()[3]);
        assertTrue("save", disabled()[4]);
    }

    @Test
    public void clearingMistakesWithNoWrongEntryCostsNoHint() {
        puzzle(0, 0);
        // With only a correct entry, Clear mistakes keeps the digit and all 3 hints.
        enterRight(true);
        hint("Clear mistakes");
        assertEquals(solution(1, 0), phone.cell(1, 0));
        assertEquals(3, phone.number("hintsLeft"));
    }

    /** Pause menu, Save, the preselected slot (the first empty one); back in the pause menu. */
    private void save() {
        pause();
        phone.choose("Save");
        phone.waitScreen(7);
        // An empty slot needs no confirmation, so FIRE saves and returns straight to the pause
        // menu.
        phone.key(Phone.FIRE);
        phone.waitScreen(21);
    }

    /** Switches the phone off and on and opens main menu Continue. */
    private void restartAndContinue() {
        phone.restartToMainMenu();
        // Before any save this entry is a blank " ", so the DOWN below would not reach Continue.
        assertEquals("Continue", ((String[]) phone.get("menuItems"))[1]);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitScreen(6);
    }

    /** What a save keeps: level, puzzle, entries, green and red marks, and time in seconds. */
    private String game() {
        // Time is cut to whole seconds, so the frames run between saving and comparing don't make
        // equal games differ.
        return phone.number("levelIndex") + " " + phone.number("puzzleIndex") + " " + Arrays.deepToString((byte[][]) phone.get("board"))
                + Arrays.toString((byte[]) phone.get("greenMarks")) + Arrays.toString((byte[]) phone.get("redMarks"))
                + " " + ((Long) phone.get("elapsedMillis")).longValue() / 1000;
    }

    @Test
    public void saveRestartAndContinueRestoresTheGame() {
        puzzle(1, 1);
        assertEquals("no Continue before a save", " ", ((String[]) phone.get("menuItems"))[1]);
        enterRight(false);
        // DOWN moves to (1, 1), flat index 5, where '*' then '1' sets green mark 1; RIGHT to (2,
        // 1), index 6, where '*' '2' sets red mark 2.
        phone.key(Phone.DOWN);
        phone.key('*');
        phone.key('1');
        phone.key(Phone.RIGHT);
        phone.key('*');
        phone.key('2');
        save();
        String saved = game();
        // The board is [x][y], so its second inner array is column 1 and starts with the wrong
        // digit at (1, 0); the time saved is 0 s.
        assertTrue(saved, saved.startsWith("1 1 [[0, 0, 0, 0], [" + (solution(1, 0) % 4 + 1)) && saved.endsWith(
                "[0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0][0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0] 0"));

        restartAndContinue();
        Calendar now = Calendar.getInstance();
        // The slot reads the puzzle number counted from 1 and the save's day/month/year; 100 +
        // year % 100 keeps the year's leading zero, e.g. 100 + 7 = 107 gives "07".
        assertEquals("Puzzle 2: " + now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/"
                + String.valueOf(100 + now.get(Calendar.YEAR) % 100).substring(1) + " (Amateur)", phone.items()[0]);
        assertEquals("Empty", phone.items()[1]);
        assertEquals("the save's hour, 0-23", now.get(Calendar.HOUR_OF_DAY), ((byte[][]) phone.get("savedGames"))[0][6]);
        phone.key(Phone.DOWN);
        // Choosing the empty second slot leaves the slot list open even after 20 frames.
        phone.key(Phone.FIRE);
        phone.frames(20);
        assertEquals("an empty slot does nothing", 6, phone.screen());
        // Back to the main menu (4), FIRE opens the slot list again and FIRE loads slot 0 into the
        // puzzle.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(4);
        phone.key(Phone.FIRE);
        phone.waitScreen(6);
        phone.key(Phone.FIRE);
        phone.waitScreen(5);
        assertEquals(saved, game());
    }

    @Test
    public void anOccupiedSlotAsksBeforeItIsOverwritten() {
        puzzle(0, 0);
        // The first save fills slot 0, so the next Save preselects another slot and UP goes back
        // to slot 0.
        save();
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        enterRight(true);
        pause();
        phone.choose("Save");
        phone.waitScreen(7);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        assertEquals("This slot is in use. Overwrite the saved game?", phone.get("confirmText"));
        assertEquals("No is preselected", 1, phone.selected());
        // No is preselected, so FIRE declines and the record's byte 13 still holds the empty cell.
        phone.key(Phone.FIRE);
        phone.waitScreen(7);
        assertEquals("kept", 0, ((byte[][]) phone.get("savedGames"))[0][13]);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        // UP moves to Yes; accepting writes slot 0 and returns to the pause menu.
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitScreen(21);
        phone.choose("Save");
        phone.waitScreen(7);
        assertEquals("overwritten", solution(1, 0), ((byte[][]) phone.get("savedGames"))[0][13]);
    }

    @Test
    public void aGameOverAnHourKeepsItsTime() {
        puzzle(0, 0);
        // 3600 + 5 * 60 + 7 = 3907 s, over an hour, set straight on the timer before saving.
        phone.set("elapsedMillis", Long.valueOf((3600 + 5 * 60 + 7) * 1000L));
        save();
        restartAndContinue();
        phone.key(Phone.FIRE);
        phone.waitScreen(5);
        assertEquals("1h 5m 7s", 3907, ((Long) phone.get("elapsedMillis")).longValue() / 1000);
    }
}
