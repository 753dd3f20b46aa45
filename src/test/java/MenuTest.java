/*
 * Attaches a MicroEmulator device and a bare Canvas so that key codes turn into game actions. It
 * then checks menu navigation and how presses are spread over frames. press gives one key a whole
 * frame, and each clearKeys call ends a frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.*;

public class MenuTest {

    @BeforeClass
    public static void attachCanvas() throws Exception {
        // MicroEmulator's device, which a Canvas needs (the emulator jar is only on the run class path)
        Class.forName("org.microemu.device.DeviceFactory")
                .getMethod("setDevice", new Class[] { Class.forName("org.microemu.device.Device") })
                .invoke(null, new Object[] { Class.forName("org.microemu.device.j2se.J2SEDevice").newInstance() });
        // the phone's game actions for the codes MicroEmulator sends: -1 up, -2 down, -3 left, -4 right, -5 fire
        Capabilities.attach(new Canvas() {
            protected void paint(Graphics g) {
            }

            // Codes -1 to -5 index the array at -1-raw, so -3 gives index 2, which is LEFT. Every
            // other code maps to 0.
            public int getGameAction(int raw) {
                return raw < 0 && raw > -6 ? new int[] { UP, DOWN, LEFT, RIGHT, FIRE }[-1 - raw] : 0;
            }
        });
    }

    // one frame in which the key was pressed and released
    static void press(int raw) {
        Capabilities.pressKey(raw);
        Capabilities.releaseKey(raw);
        Capabilities.clearKeys();
    }

    @Test
    public void navigatesSkipsAndActivates() {
        Menu menu = new Menu("t", 120, 160, 3, new MenuStyle());
        MenuItem info = MenuItem.create(null, "info");
        info.selectable = false;
        MenuItem a = MenuItem.create(null, "a");
        MenuItem b = MenuItem.create(null, "b");
        b.enabled = false;
        MenuItem c = MenuItem.createChoice("c", new String[] { "x", "y", "z" });
        menu.addItem(info);
        menu.addItem(a);
        menu.addItem(b);
        menu.addItem(c);
        // The info row is not selectable, so selection starts on a.
        Assert.assertSame(a, menu.getSelected());
        press(-5);
        Assert.assertTrue(menu.handleInput());
        press(-2);
        Assert.assertFalse(menu.handleInput());
        // A disabled item can still be selected, but fire on it does nothing, so handleInput
        // returns false.
        Assert.assertSame(b, menu.getSelected());
        press(-6);
        Assert.assertFalse(menu.handleInput());
        // -6 is not handled by handleInput, but update(true) still reports a change.
        Assert.assertTrue(menu.update(true));
        press(-2);
        menu.handleInput();
        Assert.assertEquals(3, menu.getSelectedIndex());
        press(-4);
        Assert.assertTrue(menu.handleInput());
        // Right moves the choice from 0 to 1. The two left presses go to 0 and then wrap around to
        // 2.
        Assert.assertEquals(1, c.selected);
        press(-3);
        menu.handleInput();
        press(-3);
        Assert.assertTrue(menu.handleInput());
        Assert.assertEquals(2, c.selected);
        press(-5);
        Assert.assertFalse(menu.handleInput());
        press(-2);
        menu.handleInput();
        // Down from the last item wraps past the unselectable info row to a, and up from a wraps
        // back to c.
        Assert.assertSame(a, menu.getSelected());
        press(-1);
        menu.handleInput();
        Assert.assertSame(c, menu.getSelected());
    }

    @Test
    public void twoPressesInOneFrameAreSeenInTwoFrames() {
        Capabilities.pressKey(-7);
        Capabilities.releaseKey(-7);
        Capabilities.pressKey(-6);
        Capabilities.clearKeys();
        // -7 was pressed and released in the same frame as -6. The first frame shows only -7, read
        // here as key 10.
        Assert.assertTrue(Capabilities.isPressed(10));
        Assert.assertTrue(Capabilities.isAnyKeyPressed());
        Capabilities.clearKeys();
        Assert.assertFalse(Capabilities.isPressed(10));
        // The second frame shows -6, read as key 9, as pressed and still held until it is released
        // below.
        Assert.assertTrue(Capabilities.isPressed(9) && Capabilities.isHeld(9));
        Capabilities.releaseKey(-6);
        Capabilities.clearKeys();
        Assert.assertFalse(Capabilities.isAnyKeyPressed() || Capabilities.isHeld(9));
    }
}
