// No font art ships with the game, so this draws with the phone's system fonts
// (javax.microedition.lcdui.Font) as a stand-in for the missing bitmap fonts.

import java.util.Vector;

import javax.microedition.lcdui.*;

/**
 * The game's three fonts: 0 title, 1 main text, 2 numbers.
 *
 * Alignment codes follow the Graphics anchors: 1 (HCENTER) centres the text in the width w
 * starting at x, 4 (LEFT) or 0 starts it at x, and 8 (RIGHT) ends it at x.
 */
public class FontLibrary {
    /**
     * Indexed by font id 0 to 2: the pixel height of the system font chosen for that id.
     */
    public static byte[] lineHeights = new byte[3];

    private Font[] fonts = new Font[3];

    public FontLibrary() {}

    /**
     * Picks the system font for a font id. The art would have been glyphs descent + ascent
     * pixels high: ascent above the baseline and descent below it (descenders and line
     * spacing), so the title (4, 9) wants 13 px, the main font (2, 7) 9 px and the numbers
     * (1, 5) 6 px. The size whose height is nearest wins; the title is bold. lineHeights gets
     * the real height of the chosen font, so the game's layout matches what is drawn. The name
     * of the missing art is not used.
     */
    public void loadFont(int id, String name, byte descent, byte ascent) {
        int wanted = descent + ascent;
        int style = id == 0 ? Font.STYLE_BOLD : Font.STYLE_PLAIN;
        int[] sizes = { Font.SIZE_SMALL, Font.SIZE_MEDIUM, Font.SIZE_LARGE };
        Font best = null;
        for (int i = 0; i < sizes.length; i++) {
            Font f = Font.getFont(Font.FACE_SYSTEM, style, sizes[i]);
            // Sizes are tried small to large and only a strictly nearer height replaces the best.
            // On a tie the smaller size wins, e.g. heights 12 and 14 for a wanted 13.
            if (best == null || Math.abs(f.getHeight() - wanted) < Math.abs(best.getHeight() - wanted)) {
                best = f;
            }
        }
        fonts[id] = best;
        lineHeights[id] = (byte) best.getHeight();
    }

    /** Lines the main font needs for s wrapped at width. */
    public int countLines(String s, int width) {
        return wrapText(s, width, 1, Integer.MAX_VALUE).length;
    }

    /** Width of the widest line of s ('\n' starts a new line). */
    public int textWidth(String s, int fontId) {
        Font f = fonts[fontId];
        int widest = 0;
        int start = 0;
        while (true) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = s.length();
            }
            // Each '\n' line is measured on its own. An empty string measures 0.
            int w = f.substringWidth(s, start, end - start);
            if (w > widest) {
                widest = w;
            }
            if (end >= s.length()) {
                return widest;
            }
            start = end + 1;
        }
    }

    /**
     * Breaks s into lines no wider than width, at spaces where possible and inside a word only
     * when the word alone is too wide. '\n' always starts a new line. At most maxLines lines
     * are returned.
     */
    public String[] wrapText(String s, int width, int fontId, int maxLines) {
        Font f = fonts[fontId];
        Vector lines = new Vector();
        int n = s.length();
        int start = 0;
        while (lines.size() < maxLines) {
            int end = s.indexOf('\n', start);
            if (end < 0) {
                end = n;
            }
            // An empty s still yields one empty line, so countLines("") is 1.
            wrapParagraph(s.substring(start, end), width, f, lines, maxLines);
            // a '\n' at the very end adds no empty line
            if (end >= n - 1) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    private void wrapParagraph(String p, int width, Font f, Vector lines, int maxLines) {
        int len = p.length();
        // A paragraph that fits is one line, the empty paragraph included.
        if (f.stringWidth(p) <= width) {
            lines.addElement(p);
            return;
        }
        int pos = 0;
        while (pos < len && lines.size() < maxLines) {
            int end = pos;
            int lastSpace = -1;
            // Grows the line one character at a time while it fits, and remembers the last space
            // inside it.
            while (end < len && f.substringWidth(p, pos, end - pos + 1) <= width) {
                if (p.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end == len) {
                lines.addElement(p.substring(pos));
                return;
            }
            int cut;
            // The next character is a space, so the word ends exactly at the edge.
            if (p.charAt(end) == ' ') {
                cut = end;
            } else if (lastSpace > pos) {
                cut = lastSpace;
            } else {
                // A single character wider than width still gets a line of its own, so pos always
                // advances and the loop ends.
                cut = end > pos ? end : pos + 1;
            }
            lines.addElement(p.substring(pos, cut));
            pos = cut;
            // Spaces at a break are dropped rather than starting the next line.
            while (pos < len && p.charAt(pos) == ' ') {
                pos++;
            }
        }
    }

    /** Draws one line with its top at y, placed by align (see the class comment). */
    public void drawString(Graphics g, String s, int x, int y, int w, int align, int fontId) {
        Font f = fonts[fontId];
        g.setFont(f);
        g.drawString(s, alignX(x, w, f.stringWidth(s), align), y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Wraps s to the width w and centres the lines vertically in the box (x, y, w, h), each
     * placed across the box by align (RIGHT ends them at the box's right edge).
     */
    public void drawTextInBox(Graphics g, String s, int x, int y, int w, int h, int align, int fontId) {
        String[] lines = wrapText(s, w, fontId, Integer.MAX_VALUE);
        int pitch = lineHeights[fontId] + 2;
        // The 2 px gap after the last line is not counted. For example, 3 lines of height 9 take
        // 31 px, so a 51 px box starts them at y + 10.
        int top = y + (h - (lines.length * pitch - 2)) / 2;
        // RIGHT aligns a line's end at the x it is given, so the box's right edge is passed as x.
        int left = (align & Graphics.RIGHT) != 0 ? x + w : x;
        for (int i = 0; i < lines.length; i++) {
            drawString(g, lines[i], left, top + i * pitch, w, align, fontId);
        }
    }

    /**
     * A marquee line. Text no wider than w is drawn like drawString. Wider text is clipped to
     * the strip (x, y, w, line height) and moved left by offset pixels, repeating after gap
     * pixels. At offset 0 it starts indent pixels right of x. The clip is restored afterwards.
     */
    public void drawScrollingText(Graphics g, String s, int x, int y, int w, int align, int fontId, int offset, int gap, int indent) {
        Font f = fonts[fontId];
        int tw = f.stringWidth(s);
        if (tw <= w) {
            drawString(g, s, x, y, w, align, fontId);
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        g.clipRect(x, y, w, f.getHeight());
        g.setFont(f);
        int period = tw + gap;
        // The double modulo keeps the shift within one period even for negative offsets. With
        // period 100, offset 130 shifts by 30 and offset -15 by 85.
        int px = x + indent - (offset % period + period) % period;
        // Steps back until a copy starts at or left of x, so a large indent leaves no gap at the
        // strip's left edge.
        while (px > x) {
            px -= period;
        }
        for (; px < x + w; px += period) {
            g.drawString(s, px, y, Graphics.TOP | Graphics.LEFT);
        }
        // clipRect only narrows the clip, so the caller's clip is put back explicitly.
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private int alignX(int x, int w, int tw, int align) {
        if ((align & Graphics.HCENTER) != 0) {
            // Text wider than w starts left of x.
            return x + (w - tw) / 2;
        }
        if ((align & Graphics.RIGHT) != 0) {
            return x - tw;
        }
        return x;
    }
}
