import javax.microedition.lcdui.*;
public class FontLibrary {
    public static byte[] lineHeights = new byte[3];
    public FontLibrary() {}
    public void loadFont(int id, String name, byte a, byte b) {}
    public int countLines(String s, int width) { return 0; }
    public int textWidth(String s, int fontId) { return 0; }
    public String[] wrapText(String s, int width, int fontId, int x) { return null; }
    public void drawString(Graphics g, String s, int x, int y, int w, int align, int fontId) {}
    public void drawTextInBox(Graphics g, String s, int x, int y, int w, int h, int align, int fontId) {}
    public void drawScrollingText(Graphics g, String s, int x, int y, int w, int align, int fontId, int offset, int gap, int x2) {}
}
