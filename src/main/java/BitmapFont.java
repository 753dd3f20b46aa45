/*
 * Draws text from one image strip of glyphs laid side by side, using metrics read once in the
 * constructor. The per-glyph widths become a table of running x offsets, and stringWidth,
 * drawString and wrap all look characters up in that table. Characters missing from the glyph list
 * fall back to glyph 0, so any string can be measured and drawn. wrap measures with stringWidth,
 * so its line breaks match what drawString paints.
 */
import java.io.DataInputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * A font drawn from a strip of glyphs (base + ".png"). The metrics file
 * (base + ".fnt") holds the bytes lineHeight, spacing, offsetY, the glyph
 * characters as UTF (the first one is a space) and one width byte per glyph.
 */
public class BitmapFont {

    public int lineHeight;
    public int spacing;
    public int offsetY;
    private String chars;
    private int[] glyphX;
    private int[] widths;
    private Image image;

    public BitmapFont(String base) {
        this(base, ResourceLoader.loadImage(base + ".png"));
    }

    public BitmapFont(String base, Image recoloured) {
        image = recoloured;
        try {
            DataInputStream in = new DataInputStream(getClass().getResourceAsStream(base + ".fnt"));
            lineHeight = in.readByte();
            spacing = in.readByte();
            offsetY = in.readByte();
            chars = in.readUTF();
            // glyphX has one more entry than there are glyphs, and glyphX[i] is the left edge of
            // glyph i in the strip, the sum of all earlier widths; widths 3 and 5 give offsets 0,
            // 3, 8.
            glyphX = new int[chars.length() + 1];
            widths = new int[chars.length()];
            for (int i = 0; i < widths.length; i++) {
                widths[i] = in.readByte();
                glyphX[i + 1] = glyphX[i] + widths[i];
            }
            in.close();
        } catch (Exception e) {
            // Any read failure surfaces as a GameException carrying the base name; a missing
            // resource fails on the first readByte.
            throw new GameException(base);
        }
    }

    private int glyph(char c) {
        // indexOf gives -1 for a character not in the list, and max turns that into 0, so unknown
        // characters take the first glyph's width and image.
        return Math.max(0, chars.indexOf(c));
    }

    public int stringWidth(String s) {
        int w = 0;
        for (int i = 0; i < s.length(); i++) {
            // Spacing is added after every character, the last one too, so the result includes one
            // trailing spacing.
            w += widths[glyph(s.charAt(i))] + spacing;
        }
        return w;
    }

    public void drawString(Graphics g, String s, int px, int py, int anchor) {
        // Only horizontal centre and right shift px; any other anchor leaves px as the left edge.
        if ((anchor & Graphics.HCENTER) != 0) {
            px -= stringWidth(s) / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            px -= stringWidth(s);
        }
        // Every glyph is cut at the full strip height, and the vertical anchors are measured
        // against that height, not against lineHeight.
        int h = image.getHeight();
        if ((anchor & Graphics.VCENTER) != 0) {
            py -= h / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            py -= h;
        }
        for (int i = 0; i < s.length(); i++) {
            int c = glyph(s.charAt(i));
            // A zero-width glyph draws nothing but still advances px by spacing.
            if (widths[c] > 0) {
                g.drawRegion(image, glyphX[c], 0, widths[c], h, Sprite.TRANS_NONE, px, py, Graphics.TOP | Graphics.LEFT);
            }
            px += widths[c] + spacing;
        }
    }

    // breaks a text into lines no wider than maxWidth; a backslash forces a break
    public Vector wrap(String s, int maxWidth) {
        Vector lines = new Vector();
        String line = "";
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\') {
                lines.addElement(line.trim());
                line = "";
                continue;
            }
            if (line.length() == 0 && c == ' ') {
                continue;
            }
            line += c;
            // The length check keeps a single character that is wider than maxWidth on its own
            // line instead of splitting it again and again.
            if (stringWidth(line) > maxWidth && line.length() > 1) {
                int space = line.lastIndexOf(' ');
                // With no usable space, the overflowing last character moves to the next line: if
                // "abcd" is too wide, "abc" is emitted and "d" starts the next line.
                if (space <= 0) {
                    space = line.length() - 1;
                }
                lines.addElement(line.substring(0, space).trim());
                // The remainder starts at the space, which trim removes, or at the overflowing
                // character.
                line = line.substring(space).trim();
            }
        }
        // Empty input still yields one empty line, so the result always has at least one element.
        if (line.length() > 0 || lines.isEmpty()) {
            lines.addElement(line);
        }
        return lines;
    }
}
