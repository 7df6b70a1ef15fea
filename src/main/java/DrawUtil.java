import javax.microedition.lcdui.*;
public class DrawUtil extends Canvas {
    public DrawUtil(GameData m, PuzzleGame g) {}
    protected void paint(Graphics g) {}
    public void prepare() {}
    public void loadTexts(String[] dest, String file, int languages, int language, int count, boolean unescape) {}
    public String[] loadStrings(String file, int languages) { return null; }
    public void flushScreen() {}
    public static Image loadImage(String path) { return null; }
    public static void resetCache() {}
    public static void initCache() {}
    public static void createStore(int store, int records) {}
    public static void finishLoading() {}
    public static String getDefaultFontName() { return null; }
    public static boolean openLink(String url) { return false; }
    public static boolean hasRecord(int store, String name) { return false; }
    public static boolean loadStore(int store, String name) { return false; }
    public static void saveStore(int store, String name) {}
    public static int readByte(int store, int record) { return 0; }
    public static byte[] readRecord(int store, int record) { return null; }
    public static void writeByte(int store, int record, byte value) {}
    public static void writeRecord(int store, int record, byte[] data) {}
    public static void setClip(Graphics g, int x, int y, int w, int h) {}
    public static void setColor(Graphics g, int rgb) {}
    public static void setRgbColor(Graphics g, int r, int gr, int b) {}
    public static void fillRect(Graphics g, int x, int y, int w, int h) {}
    public static void drawImage(Graphics g, Image img, int x, int y, int anchor) {}
}
