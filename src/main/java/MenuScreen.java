import javax.microedition.lcdui.*;

/**
 * A vertical list of text rows centred on a point. The selection wraps around and skips
 * disabled rows. With more rows than fit, the list scrolls to keep the selection in view and
 * shows the theme's up and down arrows above and below the rows. A selected row too wide for
 * the list scrolls as a marquee.
 */
public class MenuScreen extends Screen {
    /**
     * The list is never wider than 112 px. Wider rows are clipped and scroll as a marquee.
     */
    private static final int MAX_WIDTH = 112;
    private static final int HIGHLIGHT = 0x336699;
    private static final int TEXT = 0x000000;
    private static final int SELECTED_TEXT = 0xFFFFFF;
    private static final int DISABLED_TEXT = 0x969696;

    private FontLibrary font;
    private Image arrowUp, arrowDown;
    private String[] items = new String[0];
    private boolean[] disabled = new boolean[0];
    private int centerX, centerY;
    private int visibleRows;
    private int fontId;
    private boolean leftAligned;
    // first row shown
    private int top;
    // marquee position of the selected row, and the row it belongs to
    private int marquee;
    private int marqueeRow = -1;

    public MenuScreen(FontLibrary f, DrawUtil c) {
        font = f;
        relayout();
    }

    /**
     * Sets the rows. The list is centred on (centerX, centerY) and shows at most rows rows at a
     * time. selected is the row selected first, fontId the FontLibrary font of the rows, and
     * leftAligned starts every row at the list's left edge instead of centring it.
     */
    public void setItems(String[] items, int centerX, int centerY, int rows, int selected, int fontId, boolean leftAligned) {
        this.items = items;
        disabled = new boolean[items.length];
        this.centerX = centerX;
        this.centerY = centerY;
        visibleRows = rows;
        this.fontId = fontId;
        this.leftAligned = leftAligned;
        // Stored as a byte, so only rows 0 to 127 can be selected.
        selectedIndex = (byte) selected;
        itemChosen = false;
        top = 0;
        marqueeRow = -1;
        // Needs visibleRows and the new items, so it runs after they are set.
        scrollToSelection();
    }

    /** Height of the shown rows, plus the arrows when the list scrolls. */
    public int getContentHeight() {
        int h = shownRows() * pitch();
        if (items.length > shownRows()) {
            // Both arrows always count, even when only one is shown, so the rows do not shift as
            // the list scrolls.
            h += imageHeight(arrowUp) + imageHeight(arrowDown);
        }
        return h;
    }

    public void setCenterY(int y) {
        centerY = y;
    }

    public void setItemText(String s, int index) {
        items[index] = s;
    }

    /** The row can no longer be selected or chosen. A selection on it moves to the next row. */
    public void disableItem(int index) {
        disabled[index] = true;
        if (selectedIndex == index) {
            // When every row is disabled, move comes back to the same row and the selection stays
            // put.
            move(1);
        }
    }

    public void update() {
        if (marqueeRow != selectedIndex) {
            marqueeRow = selectedIndex;
            // the marquee waits a moment before it starts
            marquee = -15;
        } else {
            marquee++;
        }
    }

    public void handleInput(int keyCode) {
        // Replaces the base class's plain step so that the selection wraps and skips disabled
        // rows.
        if (keyCode == -1) {
            move(-1);
        } else if (keyCode == -2) {
            move(1);
        } else {
            super.handleInput(keyCode);
            // A choice on a disabled or out-of-range row is cancelled at once.
            if (itemChosen && (selectedIndex < 0 || selectedIndex >= items.length || disabled[selectedIndex])) {
                itemChosen = false;
            }
        }
    }

    /** Reloads the arrows for the current theme; row heights follow the fonts when painted. */
    public void relayout() {
        arrowUp = DrawUtil.loadImage("/Theme_" + PuzzleGame.theme + "/arrow_up.png");
        arrowDown = DrawUtil.loadImage("/Theme_" + PuzzleGame.theme + "/arrow_down.png");
        scrollToSelection();
    }

    public void paint(Graphics g) {
        // the game may have set selectedIndex directly
        scrollToSelection();
        int rows = shownRows();
        int pitch = pitch();
        boolean scrolls = items.length > rows;
        int y = centerY - getContentHeight() / 2;
        if (scrolls) {
            if (top > 0 && arrowUp != null) {
                g.drawImage(arrowUp, centerX, y, Graphics.TOP | Graphics.HCENTER);
            }
            // Room for the up arrow is kept even while it is hidden at top 0.
            y += imageHeight(arrowUp);
        }
        int width = 0;
        for (int i = 0; i < items.length; i++) {
            // Width is taken over all rows, not only the shown ones, so it does not change as the
            // list scrolls.
            width = Math.max(width, font.textWidth(items[i], fontId));
        }
        width = Math.min(width, MAX_WIDTH);
        int left = centerX - width / 2;
        for (int r = 0; r < rows; r++) {
            int i = top + r;
            int rowY = y + r * pitch;
            if (i == selectedIndex) {
                g.setColor(HIGHLIGHT);
                // The highlight reaches 4 px past the text width on each side and fills the whole
                // pitch.
                g.fillRect(left - 4, rowY, width + 8, pitch);
                g.setColor(SELECTED_TEXT);
            } else {
                g.setColor(disabled[i] ? DISABLED_TEXT : TEXT);
            }
            // The text sits 2 px below the row top, inside the 4 px pitch margin. Only the
            // selected row moves, with a gap of a third of the width between copies.
            font.drawScrollingText(g, items[i], left, rowY + 2, width, leftAligned ? Graphics.LEFT : Graphics.HCENTER, fontId,
                    i == marqueeRow && marquee > 0 ? marquee : 0, width / 3, 0);
        }
        if (scrolls && top + rows < items.length && arrowDown != null) {
            g.drawImage(arrowDown, centerX, y + rows * pitch, Graphics.TOP | Graphics.HCENTER);
        }
    }

    // Steps the selection by step, wrapping at the ends and skipping disabled rows.
    private void move(int step) {
        int i = selectedIndex;
        for (int k = 0; k < items.length; k++) {
            i += step;
            if (i < 0) {
                i = items.length - 1;
            } else if (i >= items.length) {
                i = 0;
            }
            if (!disabled[i]) {
                break;
            }
        }
        selectedIndex = (byte) i;
        scrollToSelection();
    }

    // Moves the first shown row just enough to show the selection.
    private void scrollToSelection() {
        int rows = shownRows();
        if (selectedIndex >= top + rows) {
            top = selectedIndex - rows + 1;
        }
        if (selectedIndex < top) {
            top = selectedIndex;
        }
        // Keeps the shown rows inside the list. With 10 rows and 4 shown, top is at most 6.
        top = Math.max(0, Math.min(top, items.length - rows));
    }

    private int shownRows() {
        return Math.min(visibleRows, items.length);
    }

    private int pitch() {
        return FontLibrary.lineHeights[fontId] + 4;
    }

    private static int imageHeight(Image img) {
        return img == null ? 0 : img.getHeight();
    }
}
