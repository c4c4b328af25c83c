/*
 * Draws text clipped to a rectangle, either centred or left-aligned, with vertical scrolling.
 * paint and getTextHeight build the wrapped lines on demand and cache them until the text or
 * marginX changes.
 */
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextPanel {
    public int x, y, marginX, marginY, color, mode;
    int scrollY;
    private int width, height, wrappedMargin = -1;
    private String text;
    private Font font;
    private Vector lines;

    public TextPanel(String text, Font font, int width, int height) {
        this.font = font;
        this.width = width;
        this.height = height;
        setText(text);
    }

    public void setText(String s) {
        // Setting the same text again keeps the cached lines and the scroll position.
        if (!s.equals(text)) {
            text = s;
            lines = null;
            scrollY = 0;
        }
    }

    public void setHeight(int h) {
        height = h;
    }

    public int getTextHeight() {
        wrap();
        return lines.size() * font.getHeight();
    }

    public void scroll(int dy) {
        // max is how far the text overflows the inner height. For example, 10 lines of 12 px with
        // height 100 and marginY 5 give 120 - 90 = 30. When the text fits, max is negative and the
        // second clamp sets scrollY to 0.
        int max = getTextHeight() - (height - 2 * marginY);
        scrollY += dy;
        if (scrollY > max)
            scrollY = max;
        if (scrollY < 0)
            scrollY = 0;
    }

    public void paint(Graphics g) {
        wrap();
        g.setClip(x, y, width, height);
        g.setFont(font);
        g.setColor(color);
        int lineY = y + marginY - scrollY;
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            if (mode == 1)
                g.drawString(line, x + width / 2, lineY, Graphics.HCENTER | Graphics.TOP);
            else
                g.drawString(line, x + marginX, lineY, Graphics.LEFT | Graphics.TOP);
            lineY += font.getHeight();
        }
        // Resets the clip to a fixed 176x208 area, not to the clip that was set before.
        g.setClip(0, 0, 176, 208);
    }

    // Breaks the text into lines that fit the width inside the margins, character by character.
    private void wrap() {
        // Width never changes after construction, so marginX is the only layout value that can
        // make the cache stale.
        if (lines != null && wrappedMargin == marginX)
            return;
        wrappedMargin = marginX;
        lines = new Vector();
        int maxWidth = width - 2 * marginX;
        int start = 0;
        // Going up to i == length flushes the last line, so a trailing newline adds an empty line.
        for (int i = 0; i <= text.length(); i++) {
            if (i == text.length() || text.charAt(i) == '\n') {
                lines.addElement(text.substring(start, i));
                start = i + 1;
            } else if (i > start && font.substringWidth(text, start, i - start + 1) > maxWidth) {
                lines.addElement(text.substring(start, i));
                start = i;
            }
        }
    }
}
