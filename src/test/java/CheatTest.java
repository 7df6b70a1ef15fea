import static org.junit.Assert.*;

import org.junit.Test;

/** The cheat menu: key 7 opens screen 99 from a menu and from a puzzle. */
public class CheatTest extends GameTest {
    @Test
    public void key7OpensTheCheatMenuFromTheMainMenuAndFromAPuzzle() {
        phone.toMainMenu();
        // '7' works in the main menu as well as in a puzzle.
        phone.open(99, '7');
        assertEquals("the menu variant", "ULK ACADEMY AMAT", phone.items()[0]);
        phone.open(4, Phone.FIRE);

        // Play, free play, no tutorial, Apprentice, puzzle 1
        phone.toPuzzle(0, 0);
        phone.open(99, '7');
        assertEquals("the puzzle variant", "COMPLETE PUZZLE", phone.items()[0]);
        // Completing through the cheat goes straight to the solved screen.
        phone.open(15, Phone.FIRE);

        phone.restart();
        phone.waitScreen(14);
        // Record 3 holds the rank, and the 1 set by the menu variant's first item is still there
        // after a restart.
        phone.loadRecord(3);
        assertEquals("the academy unlock is stored", 1, phone.number("rank"));
    }
}
