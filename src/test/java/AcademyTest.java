import static org.junit.Assert.*;

import org.junit.Test;

/** The academy's pages, medals and the free-play puzzles they unlock. */
public class AcademyTest extends GameTest {
    /** From the main menu: Play, academy, then the screen the academy opens with. */
    private void openAcademy(int screen) {
        phone.open(16, Phone.FIRE);
        phone.open(screen, Phone.DOWN, Phone.DOWN, Phone.FIRE);
    }

    /** From a first run to the page menu (23): declines the tutorial notice and reads the intro (22). */
    private void firstVisit() {
        phone.toMainMenu();
        openAcademy(14);
        // Down then fire declines the tutorial notice, then fire leaves the intro for the page
        // menu.
        phone.open(22, Phone.DOWN, Phone.FIRE);
        phone.open(23, Phone.FIRE);
    }

    /** Opens the highlighted entry of the slot list (24) through its description and enters its solution. */
    private void solveEntry(int page) {
        phone.waitScreen(24);
        int entry = phone.number("selectedSlot");
        phone.key(Phone.FIRE);
        // Entries 0 to 2 of page p use label 141 + 3p + entry, so page 1 entry 2 is 146. The
        // fourth entry uses 153 on pages 0 to 2 and 154 after them.
        assertEquals(phone.label(entry < 3 ? 141 + page * 3 + entry : page < 3 ? 153 : 154), phone.text());
        phone.open(5, Phone.FIRE);
        // Each page holds four puzzles, so page 1 entry 3 is puzzle 7.
        assertEquals(page * 4 + entry, phone.number("puzzleIndex"));
        byte[] solution = (byte[]) phone.get("solution");
        phone.enter(solution, solution.length);
        phone.waitScreen(15);
        phone.key(Phone.FIRE);
    }

    /** Solves the four entries of the page chosen in the page menu (23) and passes the medal screen (25). */
    private void earnMedal(int page) {
        phone.key(Phone.FIRE);
        for (int entry = 0; entry < 4; entry++) {
            solveEntry(page);
        }
        phone.waitScreen(25);
        // The medal's rank is one past the page index.
        assertEquals(page + 1, phone.number("rank"));
        phone.key(Phone.FIRE);
        phone.waitScreen(26);
    }

    @Test
    public void solvingAPageAwardsItsMedalAndUnlocksThatLevelsFreePlay() {
        firstVisit();
        earnMedal(0);
        phone.keys(Phone.FIRE, Phone.FIRE);
        phone.waitScreen(20);
        assertEquals("play them now opens the level of the medal", 0, phone.number("levelIndex"));
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals(11, phone.number("puzzleIndex"));
        phone.waitScreen(5);
    }

    @Test
    public void laterPagesStayClosedAndAPageIsNotAwardedTwiceAndAllSurvivesARestart() {
        firstVisit();
        phone.key(Phone.DOWN);
        // Down does not move onto a closed page.
        assertEquals("later pages are closed", 0, phone.selected());
        earnMedal(0);
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.waitScreen(23);

        phone.restartToMainMenu();
        openAcademy(23);
        assertEquals("the next page is open and chosen", 1, phone.selected());
        // Down from page 1 passes the closed pages and comes round to page 0, which the fire below
        // opens.
        phone.key(Phone.DOWN);
        assertEquals("the pages after it stay closed", 0, phone.selected());
        phone.key(Phone.FIRE);
        phone.waitScreen(24);
        for (int entry = 0; entry < 4; entry++) {
            // Page 0's solved marks are read at puzzlesPerLevel + entry.
            assertTrue("solved marks survive a restart", phone.solved(phone.number("puzzlesPerLevel") + entry));
        }
        // Up reaches the fourth entry, slot 3, which is then solved a second time.
        phone.key(Phone.UP);
        assertEquals(3, phone.number("selectedSlot"));
        solveEntry(0);
        // A page already won goes back to the slot list, not to the medal screen.
        phone.waitScreen(24);
        assertEquals("the medal is kept and not awarded again", 1, phone.number("rank"));
    }
}
