/*
 * Drives the options screen (sound, themes, language and erasing), help, about and More games
 * through the Phone harness, comparing the text box with the game's labels once all white space is
 * removed on both sides. Whether settings and progress persist is checked by restarting the phone
 * and reading the game's fields, with progress written straight into records 3 and 4 instead of
 * being played for.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Test;

/** Options, and help, about and more games. */
public class OptionsTest extends GameTest {
    /** The text box's text without white space. */
    private String text() {
        // The labels compared against this are stripped the same way.
        return phone.text().replaceAll("\\s", "");
    }

    @Test
    public void optionsSwitchSoundCycleThemesChangeLanguageAndAskBeforeErasing() {
        phone.toMainMenu();
        phone.open(9, Phone.DOWN, Phone.FIRE);
        phone.key(Phone.FIRE);
        // After FIRE on the first row the sound reads Off and soundSetting is 0; LEFT and RIGHT
        // then switch it either way.
        assertEquals("Sound: Off", phone.items()[0]);
        assertEquals(0, phone.number("soundSetting"));
        phone.key(Phone.LEFT);
        assertEquals("Sound: On", phone.items()[0]);
        phone.key(Phone.RIGHT);
        assertEquals("Sound: Off", phone.items()[0]);

        phone.key(Phone.DOWN);
        // The objects are kept to check that the first theme change replaces both at once, not on
        // a later repaint.
        Object background = phone.get("background");
        Object frame = Phone.get(phone.get("textBox"), "topBorder");
        String[] names = new String[3];
        for (int i = 0; i < 3; ++i) {
            phone.key(Phone.FIRE);
            names[i] = phone.items()[1];
            if (i == 0) {
                assertNotSame("the images change at once", background, phone.get("background"));
                assertNotSame("the text box frame too", frame, Phone.get(phone.get("textBox"), "topBorder"));
            }
        }
        assertEquals(Arrays.asList("Theme: Paper", "Theme: Modern", "Theme: Classic"), Arrays.asList(names));

        // Moving the language cursor already changes the header to the highlighted language before
        // it is chosen, and back restores the old one.
        phone.open(1, Phone.DOWN, Phone.FIRE);
        phone.key(Phone.DOWN);
        assertEquals("Langue", phone.get("headerText"));
        phone.open(9, Phone.SOFT_RIGHT);
        assertEquals("back keeps the old language", "Options", phone.get("headerText"));
        // Two DOWNs choose language index 2.
        phone.open(1, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.open(9, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Optionen", phone.get("headerText"));
        assertEquals(2, phone.number("language"));

        phone.open(14, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(phone.label(2).replaceAll("\\s", ""), text());
        // The second row, No, is selected first, so FIRE at once cancels the erase.
        assertEquals("No is preselected", 1, phone.selected());
        phone.open(9, Phone.FIRE);
        assertEquals("no erases nothing", 0, phone.number("soundSetting"));
        phone.open(4, Phone.SOFT_RIGHT);
    }

    @Test
    public void settingsChangedBeforeChoosingALanguageSurviveARestart() {
        phone.toMainMenu();
        phone.open(9, Phone.DOWN, Phone.FIRE);
        // Sound is switched off and the theme moved once, to 1; the language chosen next is index
        // 1.
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        phone.open(1, Phone.DOWN, Phone.FIRE);
        phone.open(9, Phone.DOWN, Phone.FIRE);
        phone.open(4, Phone.SOFT_RIGHT);

        phone.restart();
        // The restart reaches screen 14 without a key press, and all three values are the ones set
        // before it.
        phone.waitScreen(14);
        assertEquals(0, phone.number("soundSetting"));
        assertEquals(1, phone.number("theme"));
        assertEquals(1, phone.number("language"));
    }

    @Test
    public void eraseLeavesNoSavedGameOrProgress() {
        phone.toMainMenu();
        // A free play puzzle (not the tutorial offered first), saved into slot 1 from its pause menu.
        phone.toPuzzle(0, 0);
        phone.open(21, Phone.SOFT_RIGHT);
        phone.open(7, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.open(21, Phone.FIRE);
        // Solved mark, best time and medal of the first level.
        ((byte[]) phone.get("solvedBits"))[0] = 1;
        ((byte[]) phone.get("bestTimes"))[2] = 30;
        phone.set("rank", Byte.valueOf((byte) 1));
        phone.saveRecord(3);
        phone.saveRecord(4);
        phone.restartToMainMenu();
        assertTrue("Continue is offered", ((Boolean) phone.get("hasSavedGame")).booleanValue());

        phone.open(9, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        phone.open(14, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // UP moves from the preselected No to Yes.
        phone.open(9, Phone.UP, Phone.FIRE);
        phone.open(4, Phone.SOFT_RIGHT);
        assertFalse("Continue is gone", ((Boolean) phone.get("hasSavedGame")).booleanValue());

        phone.restart();
        phone.loadRecord(3);
        phone.loadRecord(4);
        // All five saved-game slots read back as null.
        assertTrue(Arrays.equals(new byte[5][], (byte[][]) phone.get("savedGames")));
        assertEquals(0, phone.number("rank"));
        assertEquals(0, ((byte[]) phone.get("solvedBits"))[0]);
        assertEquals(0, ((byte[]) phone.get("bestTimes"))[2]);
    }

    @Test
    public void helpListsTenTopicsEachOpeningItsOwnScrollingText() {
        phone.toMainMenu();
        phone.open(10, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // The label numbers skip 87 and 90.
        int[] texts = {85, 86, 88, 89, 91, 92, 93, 94, 95, 96};
        assertEquals(texts.length, phone.items().length);
        for (int i = 0; i < texts.length; ++i) {
            phone.key(Phone.FIRE);
            assertEquals(1, phone.number("subState"));
            // The literal backslash-n sequences in the label are removed before comparing.
            assertEquals(phone.label(texts[i]).replace("\\n", "").replaceAll("\\s", ""), text());
            phone.key(Phone.DOWN);
            // Five frames give the text time to scroll after DOWN.
            phone.frames(5);
            assertTrue("topic " + i + " scrolls", ((Number) Phone.get(phone.get("textBox"), "scroll")).intValue() > 0);
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, phone.number("subState"));
            // DOWN moves to the next topic for the next round.
            phone.key(Phone.DOWN);
        }
        phone.open(4, Phone.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheNameAndVersionFromTheDescriptorAndTheCredits() {
        phone.toMainMenu();
        phone.open(11, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("About", phone.get("headerText"));
        String text = text();
        // The name and version come from the descriptor, not from a label.
        assertTrue(text, text.startsWith("CAGEPUZZLEVersion1.0.0"));
        assertTrue(text, text.contains(phone.label(68).replaceAll("\\s", "")));
        assertTrue(text, text.endsWith(phone.label(75).replaceAll("\\s", "")));
        phone.open(4, Phone.SOFT_RIGHT);
    }

    @Test
    public void moreGamesAsksAndExitsWhenThePlatformMustExitToOpenTheLink() {
        // With linkNeedsExit set, the harness reports that the platform must exit to open the
        // link.
        phone.linkNeedsExit = true;
        phone.toMainMenu();
        phone.open(12, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(phone.label(22).replaceAll("\\s", ""), text());
        phone.keys(Phone.DOWN, Phone.FIRE);
        // Confirming requests the link and then ends the MIDlet.
        assertEquals(Arrays.asList("http://localhost/"), phone.linksRequested);
        assertTrue(phone.destroyed());
    }

    @Test
    public void moreGamesSaysItCouldNotOpenTheLinkOtherwiseAndNoOrBackReturn() {
        phone.toMainMenu();
        phone.open(12, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        // FIRE on the preselected first answer returns to the main menu without requesting
        // anything.
        phone.open(4, Phone.FIRE);
        phone.open(12, Phone.FIRE);
        phone.keys(Phone.DOWN, Phone.FIRE);
        // Without linkNeedsExit the game keeps running and shows label 97 instead.
        assertEquals(1, phone.linksRequested.size());
        assertFalse(phone.destroyed());
        assertEquals(phone.label(97).replaceAll("\\s", ""), text());
        phone.open(4, Phone.SOFT_RIGHT);
    }
}
