import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** Job 11 (cheat menu): key 7 opens screen 99 from a menu and from a puzzle. */
public class CheatTest {
    private final Phone phone = new Phone();

    @After
    public void stop() {
        phone.stop();
    }

    @Test
    public void key7OpensTheCheatMenuFromTheMainMenuAndFromAPuzzle() {
        phone.start();
        phone.waitScreen(1);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        phone.key(Phone.FIRE);
        phone.waitScreen(27);
        phone.key(Phone.FIRE);
        phone.waitScreen(4);
        phone.key('7');
        phone.waitScreen(99);
        assertEquals("the menu variant", "ULK ACADEMY AMAT", ((String[]) Phone.get(phone.get("menu"), "items"))[0]);
        phone.key(Phone.FIRE);
        phone.waitScreen(4);

        // Play, free play, no tutorial, Apprentice, puzzle 1
        phone.key(Phone.FIRE);
        phone.waitScreen(16);
        phone.key(Phone.FIRE);
        phone.waitScreen(14);
        phone.keys(Phone.DOWN, Phone.FIRE);
        phone.waitScreen(17);
        phone.key(Phone.FIRE);
        phone.waitScreen(20);
        phone.key(Phone.FIRE);
        phone.waitScreen(5);
        phone.key('7');
        phone.waitScreen(99);
        assertEquals("the puzzle variant", "COMPLETE PUZZLE", ((String[]) Phone.get(phone.get("menu"), "items"))[0]);
        phone.key(Phone.FIRE);
        phone.waitScreen(15);

        phone.restart();
        phone.waitScreen(14);
        Phone.invoke(phone.game(), "loadRecord", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) 3)});
        assertEquals("the academy unlock is stored", 1, ((Number) phone.get("bonusCount")).intValue());
    }
}
