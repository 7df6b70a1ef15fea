import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 10: the academy's pages, medals and the free-play puzzles they unlock. */
public class AcademyTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    private int number(String field) {
        return ((Number) phone.get(field)).intValue();
    }

    private int selectedPage() {
        return ((Number) Phone.get(phone.get("menu"), "selectedIndex")).intValue();
    }

    private boolean solved(int entry) {
        byte[] bits = (byte[]) phone.get("bitmask");
        int bit = number("pageOffset") + entry;
        return (bits[bit / 8] >> bit % 8 & 1) == 1;
    }

    /** From the main menu: Play, academy, then the screen the academy opens with. */
    private void openAcademy(int screen) {
        phone.waitScreen(4);
        phone.key(Phone.FIRE);
        phone.waitScreen(16);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.waitScreen(screen);
    }

    /** From a first run to the page menu (23): declines the tutorial notice and reads the intro (22). */
    private void firstVisit() {
        phone.start();
        phone.waitScreen(1);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.waitScreen(27);
        phone.key(Phone.FIRE);
        openAcademy(14);
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitScreen(22);
        phone.key(Phone.FIRE);
        phone.waitScreen(23);
    }

    /** Opens the highlighted entry of the slot list (24) through its description and enters its solution. */
    private void solveEntry(int page) {
        phone.waitScreen(24);
        int entry = number("cursorIndex");
        phone.key(Phone.FIRE);
        String[] lines = (String[]) Phone.get(phone.get("textBox"), "lines");
        int label = entry < 3 ? 141 + page * 3 + entry : page < 3 ? 153 : 154;
        assertEquals(((String[]) phone.get("labels"))[label], String.join(" ", lines));
        phone.key(Phone.FIRE);
        phone.waitScreen(5);
        assertEquals(page * 4 + entry, number("currentSlot"));
        int n = number("gridSize");
        byte[] solution = (byte[]) phone.get("solution");
        for (int row = 0; row < n; row++) {
            for (int i = 0; i < n; i++) {
                int col = row % 2 == 0 ? i : n - 1 - i;
                if (i > 0) {
                    phone.key(row % 2 == 0 ? Phone.RIGHT : Phone.LEFT);
                }
                phone.key('0' + solution[row * n + col]);
            }
            phone.key(Phone.DOWN);
        }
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
        assertEquals(page + 1, number("bonusCount"));
        phone.key(Phone.FIRE);
        phone.waitScreen(26);
    }

    @Test
    public void solvingAPageAwardsItsMedalAndUnlocksThatLevelsFreePlay() {
        firstVisit();
        earnMedal(0);
        phone.keys(Phone.FIRE, Phone.FIRE);
        phone.waitScreen(20);
        assertEquals("play them now opens the level of the medal", 0, number("chunkIndex"));
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.RIGHT, Phone.FIRE);
        assertEquals(11, number("currentSlot"));
        phone.waitScreen(5);
    }

    @Test
    public void laterPagesStayClosedAndAPageIsNotAwardedTwiceAndAllSurvivesARestart() {
        firstVisit();
        phone.key(Phone.DOWN);
        assertEquals("later pages are closed", 0, selectedPage());
        earnMedal(0);
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.waitScreen(23);

        phone.restart();
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        openAcademy(23);
        assertEquals("the next page is open and chosen", 1, selectedPage());
        phone.key(Phone.DOWN);
        assertEquals("the pages after it stay closed", 0, selectedPage());
        phone.key(Phone.FIRE);
        phone.waitScreen(24);
        for (int entry = 0; entry < 4; entry++) {
            assertTrue("solved marks survive a restart", solved(entry));
        }
        phone.key(Phone.UP);
        assertEquals(3, number("cursorIndex"));
        solveEntry(0);
        phone.waitScreen(24);
        assertEquals("the medal is kept and not awarded again", 1, number("bonusCount"));
    }
}
