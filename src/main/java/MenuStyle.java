/*
 * Supplies the insets and drawing for framed panels: a 2 px border, a 3 px shadow and a title
 * strip sized to the font. Text uses the small font once it is loaded and the splash font before
 * that.
 */
import javax.microedition.lcdui.Graphics;

/**
 * Frames of menus and panels: a bordered panel with a shadow and a title strip.
 */
public final class MenuStyle {
    static final int FILL = 0x174375, DARK = 0x0b2545, LINE = 0xe0c890, FOCUS = 0x3c78b4;

    private static BitmapFont font() {
        return CatanCanvas.fontSmall != null ? CatanCanvas.fontSmall : AppCanvas.splash;
    }

    public int getBorderSize() {
        return 2;
    }

    public int getShadowSize() {
        return 3;
    }

    public int getTop() {
        // With a 12 px line height this gives 22, room for the title strip and the line under it.
        return font().lineHeight + 10;
    }

    public int getLeft() {
        return 6;
    }

    public int getRight() {
        return 9;
    }

    public int getBottom() {
        return 9;
    }

    public void drawPanel(Graphics g, int x, int y, int w, int h) {
        // The shadow takes 3 px off each size; a 100x50 panel gets a black rectangle of 97x47 at
        // (3,3), a border-coloured one of 97x47 at (0,0), and a fill of 93x43 at (2,2).
        w -= 3;
        h -= 3;
        g.setColor(0);
        g.fillRect(x + 3, y + 3, w, h);
        g.setColor(LINE);
        g.fillRect(x, y, w, h);
        g.setColor(FILL);
        g.fillRect(x + 2, y + 2, w - 4, h - 4);
    }

    public void drawHeader(Graphics g, String s, int x, int y, int w) {
        // Subtracting 7 (3 for the shadow, 2 for each border) keeps the strip inside the border.
        w -= 7;
        g.setColor(DARK);
        g.fillRect(x + 2, y + 2, w, font().lineHeight + 4);
        g.setColor(LINE);
        // The strip spans y+2 to y+lineHeight+5, so this line lies directly beneath it.
        g.drawLine(x + 2, y + font().lineHeight + 6, x + 1 + w, y + font().lineHeight + 6);
        if (s != null) {
            font().drawString(g, s, x + 2 + w / 2, y + 4, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
