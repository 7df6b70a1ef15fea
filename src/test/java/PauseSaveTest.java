import static org.junit.Assert.*;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.After;
import org.junit.Test;

/** Jobs 5 (pause menu and hints) and 6 (save and continue). */
public class PauseSaveTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    private int number(String field) {
        return ((Number) phone.get(field)).intValue();
    }

    private Object menu() {
        return phone.get("menu");
    }

    private String[] items() {
        return (String[]) Phone.get(menu(), "items");
    }

    private boolean[] disabled() {
        return (boolean[]) Phone.get(menu(), "disabled");
    }

    private int selected() {
        return ((Number) Phone.get(menu(), "selectedIndex")).intValue();
    }

    /** Moves the highlight down to the entry whose text starts with text, and chooses it. */
    private void choose(String text) {
        for (int i = 0; !items()[selected()].startsWith(text); ++i) {
            assertTrue(text + " not found", i < 12);
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
    }

    /** From a first run to the main menu. */
    private void mainMenu() {
        phone.start();
        phone.waitScreen(1);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.waitScreen(27);
        phone.key(Phone.FIRE);
        phone.waitScreen(4);
    }

    /** From a first run through Play, free play (no tutorial) and the level to puzzle 1 + puzzle. */
    private void puzzle(int level, int puzzle) {
        mainMenu();
        phone.key(Phone.FIRE);
        phone.waitScreen(16);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitScreen(17);
        for (int i = 0; i < level; ++i) {
            phone.key(Phone.DOWN);
        }
        phone.key(Phone.FIRE);
        phone.waitScreen(20);
        for (int i = 0; i < puzzle; ++i) {
            phone.key(Phone.RIGHT);
        }
        phone.key(Phone.FIRE);
        phone.waitScreen(5);
    }

    private void pause() {
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(21);
    }

    /** Pause menu, Hint, then the hint menu entry; returns when the 3 s of the hint are over. */
    private void hint(String entry) {
        pause();
        choose("Hint");
        phone.waitScreen(28);
        choose(entry);
        phone.waitScreen(5);
        phone.set("elapsedMillis2", Long.valueOf(System.currentTimeMillis() - 3000));
        phone.frames(1);
    }

    private byte[][] board() {
        return (byte[][]) phone.get("board");
    }

    private byte solution(int x, int y) {
        return ((byte[]) phone.get("solution"))[y * number("gridSize") + x];
    }

    /** Enters a digit in cell (1, 0), the cursor's right neighbour, wrong or right. */
    private void enterRight(boolean right) {
        int digit = right ? solution(1, 0) : solution(1, 0) % number("gridSize") + 1;
        phone.key(Phone.RIGHT);
        phone.key('0' + digit);
    }

    @Test
    public void pauseMenuHintsQuitAndRestart() {
        puzzle(0, 0);
        enterRight(false);
        pause();
        assertEquals(Arrays.asList("Resume", "Undo", "Redo", "Hint (3)", "Restart", "Save", "Sound: On",
                "Theme: Classic", "Language", "Quit puzzle"), Arrays.asList(items()));
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);

        hint("Clear mistakes");
        assertEquals("the wrong entry is emptied", 0, board()[1][0]);
        assertEquals(2, number("attempts"));
        hint("Reveal a cell");
        int cell = number("chosenCell");
        int x = cell % number("gridSize"), y = cell / number("gridSize");
        assertEquals("the cell keeps its solution digit", solution(x, y), board()[x][y]);
        assertEquals(1, number("attempts"));

        pause();
        choose("Restart");
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.frames(1);
        assertEquals(5, phone.screen());
        assertEquals("the board is cleared", 0, board()[x][y]);
        assertTrue(((Long) phone.get("elapsedMillis")).longValue() < 1000);

        pause();
        choose("Quit");
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.waitScreen(20);
    }

    @Test
    public void settingsChangedBeforeVisitingTheLanguageListSurviveARestart() {
        puzzle(0, 0);
        pause();
        choose("Theme");
        choose("Language");
        phone.waitScreen(1);
        phone.key(Phone.FIRE);
        phone.waitScreen(21);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        phone.restart();
        phone.waitScreen(14);
        assertEquals(1, number("theme"));
    }

    @Test
    public void undoRedoAndHintAreDisabledWhenTheyCannotAct() {
        puzzle(0, 0);
        pause();
        assertArrayEquals(new boolean[]{false, true, true, false, false, false, false, false, false, false}, disabled());
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        enterRight(true);
        pause();
        assertFalse("undo", disabled()[1]);
        assertTrue("redo", disabled()[2]);
        choose("Undo");
        phone.waitScreen(5);
        pause();
        assertTrue("undo", disabled()[1]);
        assertFalse("redo", disabled()[2]);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        for (int i = 0; i < 3; ++i) {
            hint("Reveal a cell");
        }
        pause();
        assertEquals("Hint (0)", items()[3]);
        assertTrue(disabled()[3]);
    }

    @Test
    public void theTutorialHasNoHintAndCannotBeSavedOrRestarted() {
        mainMenu();
        phone.key(Phone.FIRE);
        phone.waitScreen(16);
        choose("Tutorial");
        phone.waitScreen(5);
        pause();
        assertEquals(Arrays.asList("Resume", "Undo", "Redo", "Restart", "Save", "Sound: On", "Theme: Classic",
                "Language", "Quit puzzle"), Arrays.asList(items()));
        assertTrue("restart", disabled()[3]);
        assertTrue("save", disabled()[4]);
    }

    @Test
    public void clearingMistakesWithNoWrongEntryCostsNoHint() {
        puzzle(0, 0);
        enterRight(true);
        hint("Clear mistakes");
        assertEquals(solution(1, 0), board()[1][0]);
        assertEquals(3, number("attempts"));
    }

    /** Pause menu, Save, the preselected slot (the first empty one); back in the pause menu. */
    private void save() {
        pause();
        choose("Save");
        phone.waitScreen(7);
        phone.key(Phone.FIRE);
        phone.waitScreen(21);
    }

    /** Switches the phone off and on and opens main menu Continue. */
    private void restartAndContinue() {
        phone.restart();
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.waitScreen(4);
        assertEquals("Continue", ((String[]) phone.get("menuItems"))[1]);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitScreen(6);
    }

    /** What a save keeps: level, puzzle, entries, green and red marks, and time in seconds. */
    private String game() {
        return number("chunkIndex") + " " + number("currentSlot") + " " + Arrays.deepToString(board())
                + Arrays.toString((byte[]) phone.get("candidateMaskA")) + Arrays.toString((byte[]) phone.get("flags"))
                + " " + ((Long) phone.get("elapsedMillis")).longValue() / 1000;
    }

    @Test
    public void saveRestartAndContinueRestoresTheGame() {
        puzzle(1, 1);
        assertEquals("no Continue before a save", " ", ((String[]) phone.get("menuItems"))[1]);
        enterRight(false);
        phone.key(Phone.DOWN);
        phone.key('*');
        phone.key('1');
        phone.key(Phone.RIGHT);
        phone.key('*');
        phone.key('2');
        save();
        String saved = game();
        assertTrue(saved, saved.startsWith("1 1 [[0, 0, 0, 0], [" + (solution(1, 0) % 4 + 1)) && saved.endsWith(
                "[0, 0, 0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0][0, 0, 0, 0, 0, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 0] 0"));

        restartAndContinue();
        Calendar now = Calendar.getInstance();
        assertEquals("Puzzle 2: " + now.get(Calendar.DAY_OF_MONTH) + "/" + (now.get(Calendar.MONTH) + 1) + "/"
                + String.valueOf(100 + now.get(Calendar.YEAR) % 100).substring(1) + " (Amateur)", items()[0]);
        assertEquals("Empty", items()[1]);
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.frames(20);
        assertEquals("an empty slot does nothing", 6, phone.screen());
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
        save();
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(5);
        enterRight(true);
        pause();
        choose("Save");
        phone.waitScreen(7);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        assertEquals("This slot is in use. Overwrite the saved game?", phone.get("saveName"));
        assertEquals("No is preselected", 1, selected());
        phone.key(Phone.FIRE);
        phone.waitScreen(7);
        assertEquals("kept", 0, ((byte[][]) phone.get("choiceData"))[0][13]);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        phone.key(Phone.UP);
        phone.key(Phone.FIRE);
        phone.waitScreen(21);
        choose("Save");
        phone.waitScreen(7);
        assertEquals("overwritten", solution(1, 0), ((byte[][]) phone.get("choiceData"))[0][13]);
    }

    @Test
    public void aGameOverAnHourKeepsItsTime() {
        puzzle(0, 0);
        phone.set("elapsedMillis", Long.valueOf((3600 + 5 * 60 + 7) * 1000L));
        save();
        restartAndContinue();
        phone.key(Phone.FIRE);
        phone.waitScreen(5);
        assertEquals("1h 5m 7s", 3907, ((Long) phone.get("elapsedMillis")).longValue() / 1000);
    }
}
