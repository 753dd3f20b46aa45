/*
 * Paints the HUD and serves the icon and panel images. load fills two static image arrays from
 * archives by part, and release drops them. paint draws one panel per player across the top, the
 * active player's bar and the five resource counts of current. current, set by showPlayer or
 * assignSeat, decides whose hand is shown, and xOf and yOf place it at the bottom centre, others
 * in their column at the top.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Director {
    // lumber, brick, wool, grain, ore, gold, then sea and desert
    static final int[] colours = {0x2f7d32, 0xc0562a, 0x9ccc4a, 0xe8c040, 0x8a8c96, 0xffd700, 0x3a6fc8, 0xd8c890};
    private static Image[] icons;
    private static Image[] panels;
    private final Game game;
    private final BitmapFont font;
    private final BitmapFont digits;
    private Item current;

    public Director(Game game, BitmapFont font, BitmapFont digits, BitmapFont digitsB) {
        this.game = game;
        this.font = font;
        this.digits = digits;
    }

    // parts 0..6 of the game's image bank
    public static void load(int part) {
        // Only parts 0 and 1 load anything; other part numbers change nothing.
        if (part == 0) {
            icons = ResourceLoader.loadArchive("/icons.xpak");
        } else if (part == 1) {
            panels = ResourceLoader.loadArchive("/hud.xpak");
        }
    }

    public static void release() {
        icons = null;
        panels = null;
    }

    public static Image getImage(int resource) {
        return icons[resource];
    }

    public static Image getImage(int piece, boolean enabled) {
        // Enabled images start at index 7 and disabled ones at 12, so piece 2 uses 9 or 14.
        return icons[(enabled ? 7 : 12) + piece];
    }

    public static Image largeIcon() {
        return panels[0];
    }

    public static Image smallIcon() {
        return panels[1];
    }

    public static Image frameImage(int resource) {
        // Resource 42 shares image 6, the one paint draws beside each hand size.
        return icons[resource == 42 ? 6 : resource];
    }

    // colour of a seat: the player bar's red turned by the seat's hue shift
    static int colour(int seat) {
        // The seat's layout angle, made positive by adding 360 and wrapped to 0..360, is split
        // into six sectors of 60 degrees.
        float h = (CatanCanvas.layout[seat] + 360) % 360 / 60f;
        int q = 0;
        // n = 5, 3, 1 build the red, green and blue bytes in turn, each 230 minus 230 times a
        // clamp; at h = 0, k is 5, 3, 1 and the clamps 0, 1, 1 give 0xe60000.
        for (int n = 5; n > 0; n -= 2) {
            float k = (n + h) % 6;
            q = q << 8 | (int) (230 - 230 * Math.max(0, Math.min(1, Math.min(k, 4 - k))));
        }
        return q;
    }

    public final void showPlayer(Item item) {
        current = item;
    }

    public final void assignSeat(Item item) {
        current = item;
    }

    public final Item getCurrentItem() {
        return current;
    }

    public final int xOf(Item item) {
        int w = AppCanvas.width / game.getPlayerCount();
        // Columns have equal widths: 240 pixels over 4 players gives 60, so seat 2 centres at 150.
        return item == current ? AppCanvas.centerX : item.getId() * w + w / 2;
    }

    public final int yOf(Item item) {
        return item == current ? AppCanvas.height - 7 : 14;
    }

    public final void paintHud(Item item) {
        paint(item);
    }

    public final void paintHud() {
        paint(game.getCurrentPlayer());
    }

    // the players' panels at the top (portrait, name, points, cards), the active player's bar with the viewed player's hand on it
    private void paint(Item active) {
        Graphics g = AppCanvas.graphics;
        int n = game.getPlayerCount();
        int w = AppCanvas.width / n;
        for (int i = 0; i < n; i++) {
            Item item = game.getPlayer(i);
            int x = i * w;
            g.setClip(x, 0, w, 28);
            // Shifting right by one and masking with 0x7f7f7f halves each byte without bits
            // crossing into the next, so the fill is the seat colour at half brightness.
            g.setColor(colour(i) >> 1 & 0x7f7f7f);
            g.fillRect(x, 0, w, 28);
            // The active player's frame is white, others take the seat colour.
            g.setColor(item == active ? 0xffffff : colour(i));
            g.drawRect(x, 0, w - 1, 27);
            g.drawImage(CatanCanvas.getPortrait(item.getIndex(), false), x + 2, 4, 20);
            font.drawString(g, item.getName(), x + 24, 1, 20);
            font.drawString(g, String.valueOf(game.getScore(item)), x + 24, 14, 20);
            g.drawImage(icons[6], x + w - 27, 13, 20);
            // Anchor 40 is BOTTOM|RIGHT, so the count ends at the panel's right edge.
            digits.drawString(g, String.valueOf(item.getHandSize()), x + w - 3, 25, 40);
        }
        // Restores the full clip after clipping to each panel.
        g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
        CatanCanvas.drawPlayerBar(active.getId());
        if (current != null) {
            for (int i = 0; i < 5; i++) {
                // Icons sit 32 pixels apart around the centre: i = 0 at centerX - 70 and i = 4 at
                // centerX + 58.
                int x = AppCanvas.centerX + (i - 2) * 32 - 6;
                g.drawImage(icons[i], x, yOf(current), 3);
                font.drawString(g, String.valueOf(current.getResource(i)), x + 8, yOf(current), 6);
            }
        }
    }
}
