/*
 * Builds a MicroEmulator device whose display can decode images, then checks ResourceLoader's
 * archive loading and its colour shifts. The device is set up through a proxy EmulatorContext that
 * looks up answers by method name.
 */
import javax.microedition.lcdui.Image;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Hashtable;

import org.junit.*;

public class ResourceLoaderTest {

    // MicroEmulator's device with a display that decodes images (the emulator jar is only on the run class path)
    @BeforeClass
    public static void device() throws Exception {
        final Class type = Class.forName("org.microemu.EmulatorContext");
        final Hashtable parts = new Hashtable();
        Object context = Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                // Each context method returns the part stored under its name, or null for any name
                // not put in the table.
                return parts.get(m.getName());
            }
        });
        // The display gets the proxy as its context, so the proxy must exist before any parts are
        // added.
        parts.put("getDeviceDisplay", Class.forName("org.microemu.device.j2se.J2SEDeviceDisplay")
                .getConstructor(new Class[] { type }).newInstance(new Object[] { context }));
        parts.put("getDeviceFontManager", Class.forName("org.microemu.device.j2se.J2SEFontManager").newInstance());
        parts.put("getDeviceInputMethod", Class.forName("org.microemu.device.j2se.J2SEInputMethod").newInstance());
        Object device = Class.forName("org.microemu.device.j2se.J2SEDevice").newInstance();
        // init reads the display, font manager and input method through the proxy, so all three
        // must be stored before this call.
        device.getClass().getMethod("init", new Class[] { type }).invoke(device, new Object[] { context });
        Class.forName("org.microemu.device.DeviceFactory")
                .getMethod("setDevice", new Class[] { Class.forName("org.microemu.device.Device") })
                .invoke(null, new Object[] { device });
    }

    @Test
    public void guiSymbolsArchiveLoads() {
        // The symbols archive must hold at least 26 entries.
        Assert.assertTrue(ResourceLoader.loadArchive("/gui_symbols.xpak").length >= 26);
    }

    /**
     * Reads one pixel as a packed ARGB int.
     */
    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }

    @Test
    public void shiftsChannelsAndHue() {
        byte[] font = ResourceLoader.readBytes("/font.png");
        Image orange = ResourceLoader.createImage(font, 0, font.length, 0, 0, -30, -100);
        int[] rgb = new int[orange.getWidth() * orange.getHeight()];
        orange.getRGB(rgb, 0, orange.getWidth(), 0, 0, orange.getWidth(), orange.getHeight());
        int i = 0;
        // Skips pixels that are not fully opaque and stops at the first one with alpha 255. The
        // loop runs past the end of the array if no such pixel exists.
        while (rgb[i] >>> 24 != 255) {
            i++;
        }
        Assert.assertEquals(0xffffb200, rgb[i]);
        byte[] bar = ResourceLoader.readBytes("/playerbar.png");
        // A first shift argument of -160 must leave the pixel at (80,4) with blue above green, and
        // green above red.
        int blue = pixel(ResourceLoader.createImage(bar, 0, bar.length, -160, 0, 0), 80, 4);
        Assert.assertTrue((blue & 255) > (blue >> 8 & 255) && (blue >> 8 & 255) > (blue >> 16 & 255));
        // A second shift argument of -100 must make the red and blue channels equal.
        int grey = pixel(ResourceLoader.createImage(bar, 0, bar.length, 0, -100, 0), 80, 4);
        Assert.assertEquals(grey & 255, grey >> 16 & 255);
    }
}
