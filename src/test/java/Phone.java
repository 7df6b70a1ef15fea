import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Test harness: starts GameData the way the phone does, in MicroEmulator's device set up in this
 * JVM with no window, presses keys through the DrawUtil canvas and reads the game's state. Each
 * start loads the MIDlet's classes anew, as a phone does; the record stores are kept between the
 * starts of one Phone.
 */
public class Phone {
    /**
     * Negative codes are the arrow, fire and soft keys. Digit and '*' keys are sent as their
     * character codes, as MIDP number keys are.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /** What the platform answers to a link request: true when the MIDlet must exit to open it. */
    public boolean linkNeedsExit = false;
    public final List<String> linksRequested = new ArrayList<String>();
    /**
     * Kept in a field, so every start of this Phone opens the same stores.
     */
    private final RecordStoreManager stores = new MemoryRecordStoreManager();
    private MIDlet midlet;

    public Phone start() {
        return start(128, 160);
    }

    /** Starts the MIDlet on a screen of that size and waits for its first frames. */
    public Phone start(int width, int height) {
        final Phone phone = this;
        EmulatorContext context = new EmulatorContext() {
            private final DisplayComponent component = new NoUiDisplayComponent();
            private final InputMethod input = new J2SEInputMethod();
            private final J2SEDeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
            private final FontManager fonts = new J2SEFontManager();

            public DisplayComponent getDisplayComponent() { return component; }
            public InputMethod getDeviceInputMethod() { return input; }
            public DeviceDisplay getDeviceDisplay() { return deviceDisplay; }
            public FontManager getDeviceFontManager() { return fonts; }
            // Resources come from the running MIDlet's class, so they load through the class
            // loader of that start.
            public InputStream getResourceAsStream(String name) {
                return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
            }
            // Every link is recorded. The answer tells the MIDlet whether it must exit to open it.
            public boolean platformRequest(String url) {
                phone.linksRequested.add(url);
                return phone.linkNeedsExit;
            }
        };
        Common common = new Common(context);
        List<String> args = new ArrayList<String>();
        // The record stores live in memory, on a resizable screen of the given size. GameData is
        // the MIDlet, with properties from the jad.
        args.add("--rms");
        args.add("memory");
        args.add("--resizableDevice");
        args.add(String.valueOf(width));
        args.add(String.valueOf(height));
        args.add("GameData");
        args.add("--propertiesjad");
        args.add("target/cage-puzzle.jad");
        DeviceEntry device = new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false);
        common.initParams(args, device, J2SEDevice.class);
        // This comes after initParams and before initMIDlet, so the MIDlet opens this Phone's
        // stores and not a new set.
        common.setRecordStoreManager(stores);
        common.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        // The frames are run by the test from here on, one by one, between key presses.
        set(midlet, "looping", Boolean.FALSE);
        try {
            ((Thread) get(midlet, "loop")).join(2000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        return this;
    }

    /** Starts the MIDlet again with the record stores the last run left, as after switching the phone off and on. */
    public Phone restart() {
        stop();
        return start();
    }

    public Object game() {
        return get(midlet, "game");
    }

    public Object canvas() {
        return get(midlet, "canvas");
    }

    /** Presses a key on the canvas and runs a frame. */
    public void key(int code) {
        // The canvas handles the key, and the frame after it lets the game act on it.
        invoke(canvas(), "keyPressed", new Class[]{int.class}, new Object[]{Integer.valueOf(code)});
        frames(1);
    }

    public void keys(int... codes) {
        for (int code : codes) {
            key(code);
        }
    }

    /** Runs n frames of the game, as the MIDlet's loop does until the MIDlet ends. */
    public void frames(int n) {
        // Stops once the MIDlet has ended, so update is never called on an ended game.
        for (int i = 0; i < n && !destroyed(); ++i) {
            invoke(game(), "update", new Class[0], new Object[0]);
        }
    }

    public int screen() {
        return ((Number) get(game(), "screenState")).intValue();
    }

    /** Runs frames until the game shows that screen, and fails after 100 frames. */
    public void waitScreen(int screen) {
        // The screen is checked before each frame, so a screen already shown costs no wait.
        for (int i = 0; screen() != screen; ++i) {
            if (i == 100) {
                throw new AssertionError("screen " + screen + " expected, but is " + screen());
            }
            frames(1);
        }
        // One frame more runs on the new screen before returning.
        frames(1);
    }

    public Object get(String field) {
        return get(game(), field);
    }

    public void set(String field, Object value) {
        set(game(), field, value);
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    /** Whether the MIDlet has told the phone it ended. */
    public boolean destroyed() {
        // The MIDlet counts as ended when it has no context left or the game's running flag is
        // false.
        return MIDletBridge.getMIDletContext(midlet) == null || !((Boolean) get(game(), "running")).booleanValue();
    }

    public void stop() {
        try {
            // Passing true makes the end unconditional. An ended MIDlet throws, and that is
            // ignored.
            invoke(midlet, "destroyApp", new Class[]{boolean.class}, new Object[]{Boolean.TRUE});
        } catch (RuntimeException e) {
            // already ended
        }
    }

    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) {
        // getDeclaredField sees one class only, so the search walks up to the superclasses.
        // setAccessible reaches private fields.
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new IllegalArgumentException(name);
    }

    public static Object invoke(Object target, String name, Class<?>[] types, Object[] args) {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                // Any failure other than a missing method is rethrown unchecked, including
                // exceptions from the method itself.
                return m.invoke(target, args);
            } catch (NoSuchMethodException e) {
                // look in the superclass
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }
        throw new IllegalArgumentException(name);
    }

    /** The game's field as an int. */
    public int number(String field) {
        return ((Number) get(field)).intValue();
    }

    /** Presses the keys, then runs frames until the game shows that screen. */
    public void open(int screen, int... codes) {
        keys(codes);
        waitScreen(screen);
    }

    /** First run in English with sound on and the first theme, up to the main menu (4). */
    public void toMainMenu() {
        start();
        waitScreen(1);
        // FIRE takes the first entry each time: English, sound on, the first theme. The screens
        // run 1, 14, 27 and 4.
        open(14, FIRE);
        open(27, FIRE);
        open(4, FIRE);
    }

    /** Switches the phone off and on and confirms the sound question, up to the main menu (4). */
    public void restartToMainMenu() {
        restart();
        waitScreen(14);
        open(4, FIRE);
    }

    /** From the main menu on a first visit: Play, free play, "no" to "First time?", the level list (17). */
    public void toLevels() {
        open(16, FIRE);
        open(14, FIRE);
        // This fails at once if the question shown is not the first-time one.
        org.junit.Assert.assertEquals("First time?", get("confirmTitle"));
        // DOWN moves to "no", which leads to the level list.
        open(17, DOWN, FIRE);
    }

    /** From the main menu on a first visit to a free-play puzzle (5), level and puzzle counted from 0. */
    public void toPuzzle(int level, int puzzle) {
        toLevels();
        // One DOWN per level, then FIRE opens its puzzles (20). One RIGHT per puzzle.
        for (int i = 0; i < level; ++i) {
            key(DOWN);
        }
        open(20, FIRE);
        for (int i = 0; i < puzzle; ++i) {
            key(RIGHT);
        }
        open(5, FIRE);
    }

    /** The menu the game shows. */
    public Object menu() {
        return get("menu");
    }

    /** The texts of the menu's entries. */
    public String[] items() {
        return (String[]) get(menu(), "items");
    }

    /** The index of the menu's highlighted entry. */
    public int selected() {
        return ((Number) get(menu(), "selectedIndex")).intValue();
    }

    /** Moves the highlight down to the entry whose text starts with text, and chooses it. */
    public void choose(String text) {
        // Gives up after 12 moves, more than the menus here hold.
        for (int i = 0; !items()[selected()].startsWith(text); ++i) {
            if (i == 12) {
                throw new AssertionError(text + " not found");
            }
            key(DOWN);
        }
        key(FIRE);
    }

    /** The text box's lines joined with spaces. */
    public String text() {
        return String.join(" ", (String[]) get(get("textBox"), "lines"));
    }

    /** The game's text of that index. */
    public String label(int index) {
        return ((String[]) get("labels"))[index];
    }

    /** Whether the puzzle of that slot of the current pack carries the solved mark. */
    public boolean solved(int slot) {
        // Bit slot % 8 of byte slot / 8. Slot 10 is byte 1, mask 4.
        return (((byte[]) get("solvedBits"))[slot / 8] & 1 << slot % 8) != 0;
    }

    /** The digit in the cell at column x, row y. */
    public int cell(int x, int y) {
        // board is column first, [x][y], unlike the flat row-by-row solution.
        return ((byte[][]) get("board"))[x][y];
    }

    /** Types the first count digits row by row with the digit keys from the top left cell, moving with the arrows. */
    public void enter(byte[] digits, int count) {
        int n = number("gridSize");
        for (int i = 0; i < count; i++) {
            // At each new row, the cursor goes DOWN and then n - 1 steps LEFT back to column 0.
            // With n 3, that is after every 3 digits.
            if (i > 0 && i % n == 0) {
                key(DOWN);
                for (int c = 1; c < n; c++) {
                    key(LEFT);
                }
            } else if (i > 0) {
                key(RIGHT);
            }
            key('0' + digits[i]);
        }
    }

    /** Saves the game's record store of that number. */
    public void saveRecord(int store) {
        // The store number is passed as a byte, the type saveRecord takes.
        invoke(game(), "saveRecord", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) store)});
    }

    /** Loads the game's record store of that number. */
    public void loadRecord(int store) {
        invoke(game(), "loadRecord", new Class[]{byte.class}, new Object[]{Byte.valueOf((byte) store)});
    }
}
