/*
 * Drives the multi-tap text entry key by key and checks the committed text, the letter being
 * composed and the mode.
 */
import org.junit.*;

public class CapabilitiesTest {

    @BeforeClass
    public static void attach() throws Exception {
        MenuTest.attachCanvas();
    }

    /**
     * Presses and releases one key in a single frame, then advances input by 100 time units and
     * returns update's result.
     */
    static boolean type(int raw) {
        MenuTest.press(raw);
        return Capabilities.update(100);
    }

    @Test
    public void multiTapAndDelete() {
        Capabilities.startInput("", 12, 4, true);
        Assert.assertTrue(type('4'));
        Assert.assertTrue(type('4'));
        Assert.assertEquals("", Capabilities.getText());
        Assert.assertEquals("H", Capabilities.getComposing());
        // A different key commits the pending "H" to the text and starts composing on the new key.
        type('3');
        Assert.assertEquals("H", Capabilities.getText());
        Assert.assertEquals("d", Capabilities.getComposing());
        Assert.assertTrue(type(-7));
        Assert.assertNull(Capabilities.getComposing());
        type('2');
        MenuTest.press(-5);
        // Letting 1100 units pass with no key commits the composing "a", giving "Ha", and update
        // returns false.
        Assert.assertFalse(Capabilities.update(1100));
        Assert.assertEquals("Ha", Capabilities.getText());
        Assert.assertTrue(type(-7));
        Assert.assertEquals("H", Capabilities.getText());
        // '#' switches the mode to the "abc" entry, so '7' composes "p". The result joins the text
        // "H" and the composing "p".
        type('#');
        type('7');
        Assert.assertEquals("abc", Capabilities.modeNames[Capabilities.getMode()]);
        Assert.assertEquals("Hp", Capabilities.getResult());
    }
}
