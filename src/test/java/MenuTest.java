import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The main menu, its Continue and More games branches, and the wrong screen size at the start. */
public class MenuTest extends GameTest {
    @Test
    public void mainMenuOpensEachEntryAndBackAsksToExit() {
        phone.toMainMenu();
        // Without a saved game, Continue is a blank row.
        assertArrayEquals("no game saved: Continue is blank",
                new String[]{"Play", " ", "Options", "Help", "More games", "About"}, (String[]) phone.get("menuItems"));
        // Play, Options, Help, More games, About: down skips the blank Continue row.
        int[] screens = {16, 9, 10, 12, 11};
        for (int i = 0; i < screens.length; ++i) {
            // Play, the first entry, is already highlighted.
            if (i > 0) {
                phone.key(Phone.DOWN);
            }
            phone.key(Phone.FIRE);
            phone.waitScreen(screens[i]);
            phone.key(Phone.SOFT_RIGHT);
            phone.waitScreen(4);
        }
        // Back on the main menu asks to exit.
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(14);
        assertEquals("Exit", phone.get("confirmTitle"));
        // Down picks No.
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitScreen(4);
        assertFalse("no keeps the game running", phone.destroyed());
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        assertTrue("yes ends the MIDlet", phone.destroyed());
    }

    @Test
    public void continueShowsOnlyWithASavedGameAndMoreGamesOnlyWithALink() {
        phone.toMainMenu();
        // Play, free play, no tutorial, the first level and puzzle, one digit, then save it from
        // the pause menu (resume, undo, hint, restart, save) into the first slot.
        phone.toPuzzle(0, 0);
        // One digit, then the right soft key pauses.
        phone.open(21, '1', Phone.SOFT_RIGHT);
        // Save is the fifth pause item.
        phone.open(7, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.open(21, Phone.FIRE);

        // A later run without MIDlet-Info-URL: set before the menu is built.
        phone.restart();
        phone.waitScreen(14);
        phone.set("infoUrl", null);
        phone.key(Phone.FIRE);
        phone.waitScreen(4);
        // With a saved game Continue shows, and without a link More games is blank.
        assertArrayEquals(new String[]{"Play", "Continue", "Options", "Help", " ", "About"}, (String[]) phone.get("menuItems"));
        phone.key(Phone.DOWN);
        phone.key(Phone.FIRE);
        phone.waitScreen(6);
        phone.key(Phone.SOFT_RIGHT);
        phone.waitScreen(4);
        phone.keys(Phone.DOWN, Phone.DOWN, Phone.DOWN);
        // From Continue, row 1, down goes to 2 and 3, then skips 4 to land on 5.
        assertEquals("down skips the blank More games row", 5, phone.number("mainMenuRow"));
    }

    @Test
    public void wrongScreenSizeShowsTheMessageAndIgnoresKeysUntilTheSizeComesBack() {
        phone.start(176, 208);
        phone.waitScreen(1);
        Image shot = Image.createImage(176, 208);
        // Paint is called directly into an image so that its pixels can be read.
        Phone.invoke(phone.game(), "paint", new Class[]{Graphics.class}, new Object[]{shot.getGraphics()});
        int[] pixels = new int[176 * 208];
        shot.getRGB(pixels, 0, 176, 0, 0, 176, 208);
        int white = 0;
        for (int p : pixels) {
            white += (p & 0xffffff) == 0xffffff ? 1 : 0;
        }
        // Row 100, column 5 of the 176-wide image.
        assertEquals("black instead of the language list", 0, pixels[100 * 176 + 5] & 0xffffff);
        assertTrue("the message's white text", white > 0);
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.screen());
        // Without the block, down would have moved the language list to 1.
        assertEquals("keys are ignored", 0, phone.number("language"));

        // Back to 128 x 160, the size at which keys work again.
        Phone.invoke(phone.canvas(), "sizeChanged", new Class[]{int.class, int.class}, new Object[]{128, 160});
        phone.key(Phone.DOWN);
        assertEquals("keys work again", 1, phone.number("language"));
    }
}
