/*
 * Checks BitmapFont.wrap on the device font. A backslash breaks the line, and a word wider than
 * the limit is cut into pieces that each fit and rejoin to the word.
 */
import java.util.Vector;

import org.junit.*;

public class BitmapFontTest {

    static BitmapFont font;

    @BeforeClass
    public static void load() throws Exception {
        ResourceLoaderTest.device();
        font = new BitmapFont("/font");
    }

    @Test
    public void wrapsAtBackslashAndBreaksLongWords() {
        // The Java text holds backslash, space, backslash, so the lone space between the breaks
        // becomes an empty line.
        Vector lines = font.wrap("Trade now\\ \\Done", 200);
        Assert.assertEquals(3, lines.size());
        Assert.assertEquals("Trade now", lines.elementAt(0));
        Assert.assertEquals("", lines.elementAt(1));
        Assert.assertEquals("Done", lines.elementAt(2));
        String word = "WWWWWWWWWWWWWWWWWWWW";
        lines = font.wrap("a " + word, 60);
        Assert.assertEquals("a", lines.elementAt(0));
        String joined = "";
        for (int i = 1; i < lines.size(); i++) {
            Assert.assertTrue(font.stringWidth((String) lines.elementAt(i)) <= 60);
            joined += lines.elementAt(i);
        }
        Assert.assertEquals(word, joined);
    }
}
