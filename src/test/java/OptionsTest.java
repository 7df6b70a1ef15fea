import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** Jobs 7 (options) and 8 (help, about, more games). */
public class OptionsTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    /** First run in English with sound and the first theme, up to the main menu. */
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

    private void open(int screen, int... keys) {
        phone.keys(keys);
        phone.waitScreen(screen);
    }

    private int number(String field) {
        return ((Number) phone.get(field)).intValue();
    }

    private String item(int index) {
        return ((String[]) Phone.get(phone.get("menu"), "items"))[index];
    }

    private String label(int index) {
        return ((String[]) phone.get("labels"))[index];
    }

    /** The text box's text without the line breaks its wrapping made. */
    private String text() {
        StringBuilder all = new StringBuilder();
        for (String line : (String[]) Phone.get(phone.get("textBox"), "lines")) {
            all.append(line);
        }
        return all.toString().replaceAll("\\s", "");
    }

    private void saveRecord(int store) {
        Phone.invoke(phone.game(), "saveRecord", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) store)});
    }

    private void loadRecord(int store) {
        Phone.invoke(phone.game(), "loadRecord", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) store)});
    }

    @Test
    public void optionsSwitchSoundCycleThemesChangeLanguageAndAskBeforeErasing() {
        mainMenu();
        open(9, Phone.DOWN, Phone.FIRE);
        phone.key(Phone.FIRE);
        assertEquals("Sound: Off", item(0));
        assertEquals(0, number("difficulty2"));
        phone.key(Phone.LEFT);
        assertEquals("Sound: On", item(0));
        phone.key(Phone.RIGHT);
        assertEquals("Sound: Off", item(0));

        phone.key(Phone.DOWN);
        Object background = phone.get("background");
        Object frame = Phone.get(phone.get("textBox"), "topBorder");
        String[] names = new String[3];
        for (int i = 0; i < 3; ++i) {
            phone.key(Phone.FIRE);
            names[i] = item(1);
            if (i == 0) {
                assertNotSame("the images change at once", background, phone.get("background"));
                assertNotSame("the text box frame too", frame, Phone.get(phone.get("textBox"), "topBorder"));
            }
        }
        assertEquals(Arrays.asList("Theme: Paper", "Theme: Modern", "Theme: Classic"), Arrays.asList(names));

        open(1, Phone.DOWN, Phone.FIRE);
        phone.key(Phone.DOWN);
        assertEquals("Langue", phone.get("headerText"));
        open(9, Phone.SOFT_RIGHT);
        assertEquals("back keeps the old language", "Options", phone.get("headerText"));
        open(1, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        open(9, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("Optionen", phone.get("headerText"));
        assertEquals(2, number("currentLevel2"));

        open(14, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(label(2).replaceAll("\\s", ""), text());
        assertEquals("No is preselected", 1, ((Number) Phone.get(phone.get("menu"), "selectedIndex")).intValue());
        open(9, Phone.FIRE);
        assertEquals("no erases nothing", 0, number("difficulty2"));
        open(4, Phone.SOFT_RIGHT);
    }

    @Test
    public void settingsChangedBeforeChoosingALanguageSurviveARestart() {
        mainMenu();
        open(9, Phone.DOWN, Phone.FIRE);
        phone.keys(Phone.FIRE, Phone.DOWN, Phone.FIRE);
        open(1, Phone.DOWN, Phone.FIRE);
        open(9, Phone.DOWN, Phone.FIRE);
        open(4, Phone.SOFT_RIGHT);

        phone.restart();
        phone.waitScreen(14);
        assertEquals(0, number("difficulty2"));
        assertEquals(1, number("theme"));
        assertEquals(1, number("currentLevel2"));
    }

    @Test
    public void eraseLeavesNoSavedGameOrProgress() {
        mainMenu();
        // A free play puzzle (not the tutorial offered first), saved into slot 1 from its pause menu.
        open(16, Phone.FIRE);
        open(14, Phone.FIRE);
        open(17, Phone.DOWN, Phone.FIRE);
        open(20, Phone.FIRE);
        open(5, Phone.FIRE);
        open(21, Phone.SOFT_RIGHT);
        open(7, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        open(21, Phone.FIRE);
        // Solved mark, best time and medal of the first level.
        ((byte[]) phone.get("bitmask"))[0] = 1;
        ((byte[]) phone.get("timeData"))[2] = 30;
        phone.set("bonusCount", Byte.valueOf((byte) 1));
        saveRecord(3);
        saveRecord(4);
        phone.restart();
        phone.waitScreen(14);
        open(4, Phone.FIRE);
        assertTrue("Continue is offered", ((Boolean) phone.get("debugMode")).booleanValue());

        open(9, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        open(14, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        open(9, Phone.UP, Phone.FIRE);
        open(4, Phone.SOFT_RIGHT);
        assertFalse("Continue is gone", ((Boolean) phone.get("debugMode")).booleanValue());

        phone.restart();
        loadRecord(3);
        loadRecord(4);
        assertTrue(Arrays.equals(new byte[5][], (byte[][]) phone.get("choiceData")));
        assertEquals(0, number("bonusCount"));
        assertEquals(0, ((byte[]) phone.get("bitmask"))[0]);
        assertEquals(0, ((byte[]) phone.get("timeData"))[2]);
    }

    @Test
    public void helpListsTenTopicsEachOpeningItsOwnScrollingText() {
        mainMenu();
        open(10, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        int[] texts = {85, 86, 88, 89, 91, 92, 93, 94, 95, 96};
        assertEquals(texts.length, ((String[]) Phone.get(phone.get("menu"), "items")).length);
        for (int i = 0; i < texts.length; ++i) {
            phone.key(Phone.FIRE);
            assertEquals(1, number("subState"));
            assertEquals(label(texts[i]).replace("\\n", "").replaceAll("\\s", ""), text());
            phone.key(Phone.DOWN);
            phone.frames(5);
            assertTrue("topic " + i + " scrolls", ((Number) Phone.get(phone.get("textBox"), "scroll")).intValue() > 0);
            phone.key(Phone.SOFT_RIGHT);
            assertEquals(0, number("subState"));
            phone.key(Phone.DOWN);
        }
        open(4, Phone.SOFT_RIGHT);
    }

    @Test
    public void aboutShowsTheNameAndVersionFromTheDescriptorAndTheCredits() {
        mainMenu();
        open(11, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals("About", phone.get("headerText"));
        String text = text();
        assertTrue(text, text.startsWith("CAGEPUZZLEVersion1.0.0"));
        assertTrue(text, text.contains(label(68).replaceAll("\\s", "")));
        assertTrue(text, text.endsWith(label(75).replaceAll("\\s", "")));
        open(4, Phone.SOFT_RIGHT);
    }

    @Test
    public void moreGamesAsksAndExitsWhenThePlatformMustExitToOpenTheLink() {
        phone.linkNeedsExit = true;
        mainMenu();
        open(12, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        assertEquals(label(22).replaceAll("\\s", ""), text());
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(Arrays.asList("http://localhost/"), phone.linksRequested);
        assertTrue(phone.destroyed());
    }

    @Test
    public void moreGamesSaysItCouldNotOpenTheLinkOtherwiseAndNoOrBackReturn() {
        mainMenu();
        open(12, Phone.DOWN, Phone.DOWN, Phone.DOWN, Phone.FIRE);
        open(4, Phone.FIRE);
        open(12, Phone.FIRE);
        phone.keys(Phone.DOWN, Phone.FIRE);
        assertEquals(1, phone.linksRequested.size());
        assertFalse(phone.destroyed());
        assertEquals(label(97).replaceAll("\\s", ""), text());
        open(4, Phone.SOFT_RIGHT);
    }
}
