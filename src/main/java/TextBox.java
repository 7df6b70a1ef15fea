import javax.microedition.lcdui.*;

/**
 * A framed panel of wrapped text in the main font (id 1). The four border images are tiled
 * along the edges around a filled background. Text longer than the panel scrolls a line at a
 * time with the up and down keys.
 */
public class TextBox {
    public Image topBorder, bottomBorder, leftBorder, rightBorder;

    private static final int BACKGROUND = 0xFFFFFF;
    private static final int TEXT = 0x000000;

    /**
     * Static, so it holds the line count of the last setText on any TextBox.
     */
    private static int lineCount;

    private FontLibrary font;
    private String[] lines = new String[0];
    private int x, y, width, height, align;
    // y of the first line when the text is not scrolled
    private int textTop;
    private int maxScroll;
    private int scroll;
    private int targetScroll;

    public TextBox(DrawUtil c, FontLibrary f) {
        font = f;
        prepare();
    }

    /**
     * Places the panel by its centre (centerX, centerY) and size, and wraps s inside the
     * borders less 5 pixels, the width the game measures with countLines. align is a
     * FontLibrary alignment code for each line. With centerVertically the text block is
     * centred in the panel when it is shorter; otherwise it starts just below the top border.
     */
    public void setText(String s, int centerX, int centerY, int w, int h, int align, boolean centerVertically) {
        x = centerX - w / 2;
        y = centerY - h / 2;
        width = w;
        height = h;
        this.align = align;
        lines = font.wrapText(s, textWidth(), 1, Integer.MAX_VALUE);
        lineCount = lines.length;
        // Height between the top and bottom borders, where the text can show.
        int area = h - imageHeight(topBorder) - imageHeight(bottomBorder);
        int content = lines.length * pitch();
        textTop = y + imageHeight(topBorder);
        if (centerVertically && content < area) {
            textTop += (area - content) / 2;
        }
        // For example, 12 lines at pitch 11 are 132 px; in a 100 px area the text can scroll by 32
        // px.
        maxScroll = content > area ? content - area : 0;
        scroll = 0;
        targetScroll = 0;
    }

    /** Moves the text a few pixels a frame towards the line the keys asked for. */
    public void update() {
        // Half a line plus one pixel, so a pitch of 11 moves 6 px a frame and a full line takes
        // two frames.
        int step = pitch() / 2 + 1;
        if (scroll < targetScroll) {
            scroll = Math.min(scroll + step, targetScroll);
        } else if (scroll > targetScroll) {
            scroll = Math.max(scroll - step, targetScroll);
        }
    }

    /** Up (-1) and down (-2) scroll by one line while the text is longer than the panel. */
    public void handleInput(int keyCode) {
        if (keyCode == -1) {
            // The target stays within 0 to maxScroll. Text that fits has maxScroll 0, so the keys
            // then do nothing.
            targetScroll = Math.max(targetScroll - pitch(), 0);
        } else if (keyCode == -2) {
            targetScroll = Math.min(targetScroll + pitch(), maxScroll);
        }
    }

    public void paint(Graphics g) {
        int top = imageHeight(topBorder);
        int bottom = imageHeight(bottomBorder);
        int left = imageWidth(leftBorder);
        int right = imageWidth(rightBorder);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();

        g.setColor(BACKGROUND);
        // The background covers only the area inside the borders and is drawn before them.
        g.fillRect(x + left, y + top, width - left - right, height - top - bottom);

        // Top and bottom borders span the full width, corners included. The clip cuts the last
        // tile at the panel edge.
        g.clipRect(x, y, width, height);
        tile(g, topBorder, x, y, width, true);
        tile(g, bottomBorder, x, y + height - bottom, width, true);
        g.setClip(clipX, clipY, clipW, clipH);
        // Side borders are clipped to the height between the top and bottom borders.
        g.clipRect(x, y + top, width, height - top - bottom);
        tile(g, leftBorder, x, y + top, height - top - bottom, false);
        tile(g, rightBorder, x + width - right, y + top, height - top - bottom, false);

        // scroll hints on the right border
        g.setColor(BACKGROUND);
        // Horizontal centre of the right border.
        int mid = x + width - (right + 1) / 2;
        if (scroll > 0) {
            g.fillTriangle(mid - 2, y + top + 4, mid + 2, y + top + 4, mid, y + top + 1);
        }
        if (scroll < maxScroll) {
            g.fillTriangle(mid - 2, y + height - bottom - 5, mid + 2, y + height - bottom - 5, mid, y + height - bottom - 2);
        }

        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x + left, y + top, width - left - right, height - top - bottom);
        g.setColor(TEXT);
        int pitch = pitch();
        for (int i = 0; i < lines.length; i++) {
            // Each line starts 1 px below its slot and moves up by scroll.
            int ly = textTop - scroll + i * pitch + 1;
            // Lines wholly outside the text area are skipped. Lines partly inside are drawn and
            // then clipped.
            if (ly + pitch > y + top && ly < y + height - bottom) {
                font.drawString(g, lines[i], x + left + 2, ly, textWidth(), align, 1);
            }
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    /** (Re)loads the border images of the current theme, e.g. after the theme changed. */
    public void prepare() {
        topBorder = DrawUtil.loadImage("/Theme_" + PuzzleGame.theme + "/textbox_top.png");
        bottomBorder = DrawUtil.loadImage("/Theme_" + PuzzleGame.theme + "/textbox_bottom.png");
        leftBorder = DrawUtil.loadImage("/Theme_" + PuzzleGame.theme + "/textbox_left.png");
        rightBorder = DrawUtil.loadImage("/Theme_" + PuzzleGame.theme + "/textbox_right.png");
    }

    /** Lines of the text given to the last setText. */
    public static int getLineCount() {
        return lineCount;
    }

    private int pitch() {
        return FontLibrary.lineHeights[1] + 2;
    }

    private int textWidth() {
        return width - imageWidth(leftBorder) - imageWidth(rightBorder) - 5;
    }

    // Repeats img along an edge from (px, py) for length pixels; the clip cuts the last copy.
    private void tile(Graphics g, Image img, int px, int py, int length, boolean across) {
        if (img == null) {
            return;
        }
        int step = across ? img.getWidth() : img.getHeight();
        for (int d = 0; d < length; d += step) {
            g.drawImage(img, across ? px + d : px, across ? py : py + d, Graphics.TOP | Graphics.LEFT);
        }
    }

    private static int imageWidth(Image img) {
        return img == null ? 0 : img.getWidth();
    }

    private static int imageHeight(Image img) {
        return img == null ? 0 : img.getHeight();
    }
}
