import javax.microedition.lcdui.*;
public class TextBox {
    public Image topBorder, bottomBorder, leftBorder, rightBorder;
    public TextBox(DrawUtil c, FontLibrary f) {}
    public void setText(String s, int x, int y, int w, int h, int align, boolean b) {}
    public void update() {}
    public void handleInput(int keyCode) {}
    public void paint(Graphics g) {}
    public void prepare() {}
    public static int getLineCount() { return 0; }
}
