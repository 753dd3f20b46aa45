/*
 * Reads jar resources into byte arrays and images, wrapping any failure in a GameException that
 * names the path. Recolouring decodes a PNG and changes every ARGB pixel in one of two ways: the
 * length of the adjustment array picks per-channel percent scaling (4 values) or an HSV shift (3
 * values). The result is a new image that keeps its alpha. fadeRgb and blend work on raw ARGB int
 * arrays.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads images and data from the jar. An .xpak archive holds an int count,
 * then for each image an int length and the PNG bytes.
 */
public final class ResourceLoader {

    public static byte[] readBytes(String path) {
        try {
            InputStream in = ResourceLoader.class.getResourceAsStream(path);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] chunk = new byte[512];
            int n;
            // Reads in 512-byte chunks until end of stream, so the size need not be known ahead.
            while ((n = in.read(chunk)) != -1) {
                out.write(chunk, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (Exception e) {
            throw new GameException(path);
        }
    }

    public static Image loadImage(String path) {
        byte[] data = readBytes(path);
        return createImage(data, 0, data.length);
    }

    public static Image[] loadArchive(String path) {
        try {
            DataInputStream in = new DataInputStream(ResourceLoader.class.getResourceAsStream(path));
            // The image count comes first, and each image's bytes are read fully by the length
            // before them.
            Image[] images = new Image[in.readInt()];
            for (int i = 0; i < images.length; i++) {
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                images[i] = createImage(data, 0, data.length);
            }
            in.close();
            return images;
        } catch (Exception e) {
            throw new GameException(path);
        }
    }

    public static Image createImage(byte[] data, int off, int len) {
        return Image.createImage(data, off, len);
    }

    // hue in degrees, saturation and brightness in percent
    public static Image createImage(byte[] data, int off, int len, int hue, int sat, int bri) {
        return recolour(data, off, len, new int[] {hue, sat, bri});
    }

    // percent change of alpha, red, green and blue
    public static Image createImage(byte[] data, int off, int len, int a, int r, int g, int b) {
        return recolour(data, off, len, new int[] {a, r, g, b});
    }

    private static Image recolour(byte[] data, int off, int len, int[] d) {
        Image image = Image.createImage(data, off, len);
        int w = image.getWidth();
        int h = image.getHeight();
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, 0, 0, w, h);
        for (int i = 0; i < rgb.length; i++) {
            int p = rgb[i];
            int q = 0;
            // Four values scale channels; three values shift hue, saturation and brightness.
            if (d.length == 4) {
                for (int c = 0; c < 4; c++) {
                    // Channels go alpha, red, green, blue, each scaled by (100+d)/100 and clamped;
                    // a channel of 200 becomes 255 at +50 and 100 at -50.
                    q = q << 8 | Math.max(0, Math.min(255, ((p >>> 24 - 8 * c) & 255) * (100 + d[c]) / 100));
                }
            } else {
                int r = (p >> 16) & 255, g = (p >> 8) & 255, b = p & 255;
                int max = Math.max(r, Math.max(g, b));
                float range = max - Math.min(r, Math.min(g, b));
                // Hue is measured in sixths of the circle (0 to 6) from the largest channel; pure
                // red (255,0,0) gives 0.
                float hue = range == 0 ? 0 : r == max ? (g - b) / range : g == max ? 2 + (b - r) / range : 4 + (r - g) / range;
                // The degree shift wraps into 0 to 360, negative values included, then returns to
                // sixths; red shifted by 120 gives 2.
                hue = ((hue * 60 + d[0]) % 360 + 360) % 360 / 60;
                // Saturation is range/max, scaled by percent and clamped to 0..1.
                float s = max == 0 ? 0 : Math.max(0, Math.min(1, range / max * (100 + d[1]) / 100));
                // Brightness is the largest channel scaled by percent and clamped to 0..255.
                float v = Math.max(0, Math.min(255, max * (100 + d[2]) / 100f));
                // n = 5, 3, 1 yields red, green, blue in turn; for hue 2, s = 1 and v = 255 this
                // gives (0, 255, 0).
                for (int n = 5; n > 0; n -= 2) {
                    float k = (n + hue) % 6;
                    q = q << 8 | (int) (v - v * s * Math.max(0, Math.min(1, Math.min(k, 4 - k))));
                }
                // The source pixel's alpha is kept.
                q |= p & 0xff000000;
            }
            rgb[i] = q;
        }
        return Image.createRGBImage(rgb, w, h, true);
    }

    public static void release(Image image) {
    }

    public static void release(Image[] images) {
    }

    // sets the alpha of every visible pixel
    public static void fadeRgb(int[] argb, int width, int alpha) {
        for (int i = 0; i < argb.length; i++) {
            // Fully transparent pixels stay transparent; any other pixel gets the new alpha.
            if ((argb[i] & 0xff000000) != 0) {
                argb[i] = alpha << 24 | argb[i] & 0xffffff;
            }
        }
    }

    // draws src over dst at (x, y)
    public static void blend(int[] src, int srcWidth, int[] dst, int dstWidth, int x, int y) {
        // The destination height follows from its length and width.
        int dstHeight = dst.length / dstWidth;
        for (int i = 0; i < src.length; i++) {
            int dx = x + i % srcWidth;
            int dy = y + i / srcWidth;
            // Pixels that land outside the destination are skipped.
            if (dx >= 0 && dx < dstWidth && dy >= 0 && dy < dstHeight) {
                int s = src[i];
                int t = dst[dy * dstWidth + dx];
                int a = s >>> 24;
                // The result keeps the larger of the two alphas.
                int q = Math.max(a, t >>> 24);
                for (int c = 16; c >= 0; c -= 8) {
                    // Red, green and blue are mixed by the source alpha: 255 copies the source, 0
                    // keeps the destination, and a = 128 with s = 200, t = 0 gives 100.
                    q = q << 8 | (((s >> c) & 255) * a + ((t >> c) & 255) * (255 - a)) / 255;
                }
                dst[dy * dstWidth + dx] = q;
            }
        }
    }
}
