import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The game's full-screen canvas. It hands painting, keys, size changes and visibility to the
 * game, loads images and texts from the suite, and keeps the game's numbered record stores in
 * memory, saved to and loaded from MIDP record stores.
 */
public class DrawUtil extends Canvas {
    // One in-memory store for each record store name the game uses.
    private static final int STORE_COUNT = 5;

    private static GameData midlet;
    /**
     * Indexed [store][record]; each record is a byte array or null. Null until initCache runs, and
     * again after resetCache.
     */
    private static byte[][][] stores;

    private final PuzzleGame game;
    // Set when the MIDlet has ended: the display no longer paints, so nothing waits for it.
    boolean ended = false;

    public DrawUtil(GameData midlet, PuzzleGame game) {
        DrawUtil.midlet = midlet;
        this.game = game;
    }

    public void prepare() {
        setFullScreenMode(true);
    }

    protected void paint(Graphics g) {
        game.paint(g);
    }

    protected void keyPressed(int keyCode) {
        game.handleKey(keyCode);
    }

    protected void sizeChanged(int width, int height) {
        game.adjustForSize(width, height);
    }

    protected void hideNotify() {
        game.pause();
    }

    protected void showNotify() {
        game.resume();
    }

    /** Repaints the screen and waits until the paint is done; nothing once the MIDlet has ended. */
    public void flushScreen() {
        if (!ended) {
            repaint();
            serviceRepaints();
        }
    }

    /**
     * Reads count strings of one language from a text resource holding languages blocks of
     * strings, one string a line. With unescape set, the two characters \n stand for a line break.
     */
    public void loadTexts(String[] dest, String file, int languages, int language, int count, boolean unescape) {
        String[] lines = readLines(file);
        for (int i = 0; i < count; ++i) {
            String line = lines[language * count + i];
            dest[i] = unescape ? unescape(line) : line;
        }
    }

    /** Returns the first string of each of the languages blocks of a text resource. */
    public String[] loadStrings(String file, int languages) {
        String[] lines = readLines(file);
        String[] first = new String[languages];
        for (int i = 0; i < languages; ++i) {
            first[i] = lines[i * (lines.length / languages)];
        }
        return first;
    }

    private static String[] readLines(String file) {
        String text;
        try {
            text = new String(readResource("/" + file), "UTF-8");
        } catch (IOException e) {
            // A missing or unreadable resource reads as no lines at all.
            text = "";
        }
        int count = 0;
        for (int i = 0; i < text.length(); ++i) {
            if (text.charAt(i) == '\n') {
                ++count;
            }
        }
        // A last line without a closing '\n' still counts, so "a\nb" and "a\nb\n" both give 2
        // lines.
        if (text.length() > 0 && text.charAt(text.length() - 1) != '\n') {
            ++count;
        }
        String[] lines = new String[count];
        int start = 0;
        for (int i = 0; i < count; ++i) {
            int end = text.indexOf('\n', start);
            if (end < 0) {
                end = text.length();
            }
            // Drops the '\r' of a CRLF ending. The end > start test keeps an empty line from
            // reading the character before it.
            int stop = end > start && text.charAt(end - 1) == '\r' ? end - 1 : end;
            lines[i] = text.substring(start, stop);
            start = end + 1;
        }
        return lines;
    }

    private static String unescape(String line) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); ++i) {
            char c = line.charAt(i);
            // Only a backslash directly followed by 'n' is replaced. A backslash at the very end
            // of the line is kept as it is.
            if (c == '\\' && i + 1 < line.length() && line.charAt(i + 1) == 'n') {
                sb.append('\n');
                ++i;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    private static byte[] readResource(String path) throws IOException {
        InputStream in = DrawUtil.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /** An image of the suite, or null when it cannot be read. */
    public static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (IOException e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    /** The link of the suite's MIDlet-Info-URL property, or null when it is not set. */
    public static String getInfoUrl() {
        return midlet.getAppProperty("MIDlet-Info-URL");
    }

    /** Asks the platform to open a link; true when the MIDlet must exit for it to open. */
    public static boolean openLink(String url) {
        try {
            // Any exception from the request reads as false, the same answer as a link that needs
            // no exit.
            return midlet.platformRequest(url);
        } catch (Exception e) {
            return false;
        }
    }

    /** Drops the in-memory stores; the saved record stores are kept. */
    public static void resetCache() {
        stores = null;
    }

    public static void initCache() {
        stores = new byte[STORE_COUNT][][];
    }

    public static void createStore(int store, int records) {
        // Every record starts null, and readByte reads a null record as 0.
        stores[store] = new byte[records][];
    }

    /** Ends a batch of store and resource loading: lets what it left behind be collected. */
    public static void finishLoading() {
        System.gc();
    }

    /** Whether the record store of that name has been saved. */
    public static boolean hasRecord(int store, String name) {
        // listRecordStores gives null, not an empty array, when the suite has no record stores.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; ++i) {
            if (names[i].equals(name)) {
                return true;
            }
        }
        return false;
    }

    /** Loads a store from its record store; false when none has been saved. */
    public static boolean loadStore(int store, String name) {
        if (!hasRecord(store, name)) {
            return false;
        }
        try {
            RecordStore rs = RecordStore.openRecordStore(name, false);
            // The whole store is kept in record 1, the id addRecord gives the first record of a
            // new record store.
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            int count = in.readInt();
            // The array keeps at least the length createStore gave it, so record indexes added
            // since the save stay usable and start null. If createStore has not run for this
            // store, the exception is caught and false is returned.
            byte[][] records = new byte[Math.max(count, stores[store].length)][];
            for (int i = 0; i < count; ++i) {
                int length = in.readInt();
                // A length of -1 marks a record that was null when saved.
                if (length >= 0) {
                    records[i] = new byte[length];
                    in.readFully(records[i]);
                }
            }
            // The store is replaced only after all data has been read, so truncated data leaves
            // memory unchanged and returns false.
            stores[store] = records;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Saves a whole store, every record of it, to the record store of that name. */
    public static void saveStore(int store, String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            byte[][] records = stores[store];
            // Layout: an int count, then for each record an int length (-1 for null) followed by
            // its bytes. {null, {7}} gives 4 + 4 + 4 + 1 = 13 bytes.
            out.writeInt(records.length);
            for (int i = 0; i < records.length; ++i) {
                if (records[i] == null) {
                    out.writeInt(-1);
                } else {
                    out.writeInt(records[i].length);
                    out.write(records[i]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // The first save adds record 1; every later save overwrites it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // A failed save is only logged. The in-memory store keeps its values.
            System.out.println("cannot save " + name + ": " + e);
        }
    }

    public static int readByte(int store, int record) {
        byte[] data = stores[store][record];
        // Signed, -128 to 127. A null or empty record reads 0.
        return data == null || data.length == 0 ? 0 : data[0];
    }

    public static byte[] readRecord(int store, int record) {
        return stores[store][record];
    }

    public static void writeByte(int store, int record, byte value) {
        stores[store][record] = new byte[]{value};
    }

    public static void writeRecord(int store, int record, byte[] data) {
        // The caller's array itself is stored, not a copy, so later changes to it show in the
        // store and in the next save.
        stores[store][record] = data;
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    public static void setColor(Graphics g, int rgb) {
        g.setColor(rgb);
    }

    public static void setRgbColor(Graphics g, int r, int gr, int b) {
        g.setColor(r, gr, b);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h) {
        g.fillRect(x, y, w, h);
    }

    public static void drawImage(Graphics g, Image image, int x, int y, int anchor) {
        g.drawImage(image, x, y, anchor);
    }
}
