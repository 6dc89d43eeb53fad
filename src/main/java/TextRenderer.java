import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Draws text in one colour with a system font. The game ships no bitmap font, so the glyph and
 * metric tables are always null and the system font does the drawing; an outline colour of -1
 * means no outline.
 */
public final class TextRenderer {

    private final Font font;
    private final int color;
    private final int outline;

    public TextRenderer(Object glyphs, Object metrics, Font font, int color, int outline)
            throws IOException {
        this.font = font;
        this.color = color;
        this.outline = outline;
    }

    public final int getHeight() {
        return this.font.getHeight();
    }

    public final int stringWidth(String text) {
        return this.font.stringWidth(text);
    }

    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        g.setFont(this.font);
        if (this.outline != -1) {
            g.setColor(this.outline);
            g.drawString(text, x - 1, y, anchor);
            g.drawString(text, x + 1, y, anchor);
            g.drawString(text, x, y - 1, anchor);
            g.drawString(text, x, y + 1, anchor);
        }
        g.setColor(this.color);
        g.drawString(text, x, y, anchor);
    }

    /** Breaks text into lines no wider than width, at spaces and at '\n'. */
    public final String[] wrap(String text, int width) {
        Vector lines = new Vector();
        int start = 0;
        while (start < text.length()) {
            int end = start;
            int lastSpace = -1;
            while (end < text.length() && text.charAt(end) != '\n'
                    && (this.font.substringWidth(text, start, end - start + 1) <= width || end == start)) {
                if (text.charAt(end) == ' ') {
                    lastSpace = end;
                }
                end++;
            }
            if (end < text.length() && text.charAt(end) != '\n' && lastSpace > start) {
                end = lastSpace;
            }
            lines.addElement(text.substring(start, end));
            start = end < text.length() && (text.charAt(end) == ' ' || text.charAt(end) == '\n') ? end + 1 : end;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }
}
