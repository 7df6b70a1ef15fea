/*
 * Takes a first start through the splash, the language list, the sound question and the theme
 * list, where each highlighted choice is previewed. A restart with the same record stores then
 * shows only the sound question and keeps the choices. Backing out of the first language list ends
 * the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The start, the main menu, and saved data that lasts. */
public class StartTest extends GameTest {
    @Test
    public void firstRunAsksLanguageSoundAndThemeThenLaterRunsOnlySound() {
        phone.start();
        assertEquals(0, phone.screen());
        // The MIDlet's own loop may have run a frame or two before the harness took over.
        phone.frames(19 - phone.number("splashFrames"));
        // After 19 frames counted from splashFrames, the splash is still showing.
        assertEquals("the splash lasts 20 frames", 0, phone.screen());
        phone.waitScreen(1);
        phone.key(Phone.DOWN);
        assertEquals("the highlighted language is previewed", 1, phone.number("language"));
        assertEquals("Langue", phone.get("headerText"));
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        assertEquals("Son", phone.get("confirmTitle"));
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitScreen(27);
        phone.key(Phone.DOWN);
        assertEquals("the highlighted theme is previewed", 1, phone.number("theme"));
        phone.key(Phone.FIRE);
        phone.waitScreen(4);

        phone.restart();
        phone.waitScreen(14);
        assertEquals("Son", phone.get("confirmTitle"));
        assertEquals("sound off is kept", 0, phone.number("soundSetting"));
        phone.key(Phone.FIRE);
        phone.waitScreen(4);
        assertEquals(1, phone.number("theme"));
        assertEquals(1, phone.number("language"));
    }

    @Test
    public void backAtTheFirstLanguageListExits() {
        phone.start();
        phone.waitScreen(1);
        phone.key(Phone.SOFT_RIGHT);
        assertTrue(phone.destroyed());
    }
}
