/*
 * Plays the tutorial puzzle through its guided steps. assertStep runs one frame and checks
 * tutorialStep and its text index, and elapse moves lastTick back so that timed steps and warnings
 * go on without waiting. toStep10 takes a first run to the step that asks for 1 at (0, 2). From
 * there one test finishes the puzzle and the other enters digits in other cells and wrong digits.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The tutorial puzzle (rows 213/321/132) and its guided steps. */
public class TutorialTest extends GameTest {
    /** Lets ms pass on the step's clock, then runs a frame. */
    private void elapse(long ms) {
        // Moving lastTick back makes the next frame see ms more time pass, e.g. 6000 takes step 3
        // on to 4.
        phone.set("lastTick", Long.valueOf(((Long) phone.get("lastTick")).longValue() - ms));
        phone.frames(1);
    }

    /** Runs a frame, in which the step checks the board, and asserts the step and its text. */
    private void assertStep(int tutorialStep, int label) {
        phone.frames(1);
        assertEquals(tutorialStep, phone.number("tutorialStep"));
        assertEquals(label, phone.number("tutorialTextIndex"));
    }

    /** First run to the play menu, the tutorial, and its steps up to step 10, where 1 is asked at (0,2). */
    private void toStep10() {
        phone.toMainMenu();
        phone.open(16, Phone.FIRE);
        phone.open(5, Phone.DOWN, Phone.FIRE);
        assertEquals(2, phone.number("subState"));
        assertStep(0, 120);
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertStep(3, 122);
        elapse(6000);
        assertStep(4, 123);
        phone.key(Phone.FIRE);
        elapse(5000);
        assertStep(6, 124);
        phone.keys(Phone.FIRE, Phone.FIRE);
        assertStep(8, 125);
        elapse(4000);
        // Steps don't run in order: after 8 come 20 to 23, and then 9.
        assertStep(20, 133);
        phone.keys(Phone.FIRE, Phone.FIRE, Phone.FIRE);
        assertStep(23, 137);
        phone.key(Phone.FIRE);
        assertStep(9, 126);
        phone.key(Phone.FIRE);
        assertStep(10, 126);
    }

    @Test
    public void tutorialIsPlayedThroughWithTheKeysAndReturnsToThePlayMenu() {
        toStep10();
        // Two DOWNs from (0, 0) reach (0, 2), the cell step 10 asks for.
        phone.keys(Phone.DOWN, Phone.DOWN, '1');
        assertStep(11, 127);
        phone.key(Phone.FIRE);
        phone.keys(Phone.UP, Phone.UP, '2', Phone.RIGHT, '1');
        assertStep(17, 128);
        phone.key(Phone.FIRE);
        phone.keys(Phone.RIGHT, '3', Phone.DOWN, '1', Phone.LEFT, '2', Phone.LEFT, '3',
                Phone.DOWN, Phone.RIGHT, '3', Phone.RIGHT, '2');
        assertStep(19, 132);
        phone.key(Phone.FIRE);
        phone.waitScreen(16);
    }

    @Test
    public void otherCellsWarnAndWrongEntriesAreExplainedAndReset() {
        toStep10();
        // A digit typed in another cell raises a warning and stays off the board; 7 s later the
        // warning is gone.
        phone.key('1');
        assertStep(10, 139);
        assertEquals("the warning keeps the entry out", 0, phone.cell(0, 0));
        elapse(7000);
        assertEquals(0, phone.number("tutorialWarning"));
        phone.keys(Phone.DOWN, Phone.DOWN, '2');
        phone.frames(1);
        // After 3 s the wrong 2 in (0, 2) has been emptied.
        elapse(3000);
        assertEquals("a wrong digit in (0,2) is emptied", 0, phone.cell(0, 2));
        phone.keys('1', Phone.FIRE, Phone.FIRE);
        assertEquals(12, phone.number("tutorialStep"));

        phone.key('1');
        assertStep(12, 140);
        elapse(3000);
        // Three seconds into the 4 s warning, tutorialTimer is still under 4000.
        assertTrue("the warning text shows for 4 s", phone.number("tutorialTimer") < 4000);
        elapse(4000);
        phone.keys(Phone.UP, Phone.UP, '1');
        assertStep(13, 129);
        phone.key(Phone.FIRE);
        // Confirming step 13's text and waiting 4 s go back to step 12 with (0, 0) emptied.
        elapse(4000);
        assertEquals(12, phone.number("tutorialStep"));
        assertEquals(0, phone.cell(0, 0));

        // A wrong 2 in (1, 0) resets only that cell; (0, 0) keeps its correct 2 from row 213.
        phone.keys('2', Phone.RIGHT, '2');
        assertStep(15, 130);
        phone.key(Phone.FIRE);
        elapse(4000);
        assertEquals(2, phone.cell(0, 0));
        assertEquals(0, phone.cell(1, 0));

        phone.key('3');
        assertStep(16, 131);
        phone.key(Phone.FIRE);
        elapse(4000);
        assertEquals(12, phone.number("tutorialStep"));
        assertEquals(0, phone.cell(1, 0));

        phone.key('1');
        assertStep(17, 128);
    }
}
