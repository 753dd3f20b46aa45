/*
 * Keeps a static list of shown menus that paint() draws each frame in show order, so a later menu
 * lies over earlier ones. Each menu measures itself lazily: addItem, show and setBounds set dirty,
 * and the next draw runs layout() to compute row offsets, size, and a position clamped inside the
 * shared bounds. update() reads key presses to move the focus, cycle choice options or report
 * activation, and draw() scrolls so the focused row stays inside the clipped content area.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A framed list of MenuItems placed at (x, y, anchor) inside the bounds, scrolled when taller.
 * Shown menus are drawn every frame by paint(), in the order they were shown.
 */
public final class Menu {
    /**
     * Shared by every Menu; isVisible reports membership in it, and paint walks it.
     */
    private static final Vector shown = new Vector();
    /**
     * The area every menu is sized and clamped into during layout.
     */
    private static int boundX, boundY, boundW, boundH;
    private static boolean ready;
    /**
     * Accumulated by tick; only its 512 bit is read, to blink the scroll arrows.
     */
    private static long time;

    private final String title;
    private final int x, y, anchor;
    private final MenuStyle style;
    private final Vector items = new Vector();
    boolean wide;
    /**
     * Index of the focused item, or -1 when no selectable item has been added; at -1, up and down
     * scroll the content instead.
     */
    private int focus = -1;
    private int scroll;
    private int px, py, pw, ph;
    /**
     * rowY[i] is the top of row i in content pixels, and rowY[n] is the total height; each row
     * adds 2 px of spacing.
     */
    private int[] rowY;
    private boolean dirty = true;

    public Menu(String title, int x, int y, int anchor, MenuStyle style) {
        this.title = title;
        this.x = x;
        this.y = y;
        this.anchor = anchor;
        this.style = style;
    }

    /**
     * Marks every shown menu dirty so each one lays out again against the new bounds on its next
     * draw.
     */
    public static void setBounds(int x, int y, int w, int h) {
        boundX = x;
        boundY = y;
        boundW = w;
        boundH = h;
        ready = true;
        for (int i = 0; i < shown.size(); i++) {
            ((Menu) shown.elementAt(i)).dirty = true;
        }
    }

    public static boolean isReady() {
        return ready;
    }

    public static void tick(long dt) {
        time += dt;
    }

    public static void paint(Graphics g) {
        for (int i = 0; i < shown.size(); i++) {
            ((Menu) shown.elementAt(i)).draw(g);
        }
    }

    public void addItem(MenuItem item) {
        // The first selectable item added takes the focus; later items leave it where it is.
        if (focus < 0 && item.selectable) {
            focus = items.size();
        }
        items.addElement(item);
        dirty = true;
    }

    public MenuItem getItem(int i) {
        return (MenuItem) items.elementAt(i);
    }

    public boolean contains(MenuItem item) {
        return items.contains(item);
    }

    public MenuItem getSelected() {
        return focus < 0 ? null : getItem(focus);
    }

    public int getSelectedIndex() {
        return focus;
    }

    /**
     * Showing a menu that is already shown keeps its place in the draw order but still forces a
     * re-layout.
     */
    public void show() {
        if (!shown.contains(this)) {
            shown.addElement(this);
        }
        dirty = true;
    }

    public void hide() {
        shown.removeElement(this);
    }

    public boolean isVisible() {
        return shown.contains(this);
    }

    // lays the menu out again and shows it (PinEntryScreen shows its slot menu this way)
    public void refresh() {
        show();
    }

    // puts the menu away
    public void store() {
        hide();
    }

    public boolean handleInput() {
        return update(false);
    }

    // up/down move the focus, left/right change a choice (true), fire or the left soft key
    // activate the focused item (true) when it is enabled or includeDisabled is set
    public boolean update(boolean includeDisabled) {
        boolean up = Capabilities.isPressed(2);
        if (up || Capabilities.isPressed(3)) {
            if (focus < 0) {
                scroll += up ? -AppCanvas.splash.lineHeight : AppCanvas.splash.lineHeight;
            } else {
                int n = items.size();
                // The step comes before the test, so unselectable rows between are skipped.
                do {
                    focus = (focus + (up ? n - 1 : 1)) % n;
                } while (!getItem(focus).selectable);
            }
            return false;
        }
        MenuItem item = getSelected();
        if (item == null) {
            return false;
        }
        // A choice row consumes only left and right; fire on it returns false, so it never reports
        // activation.
        if (item.options != null) {
            boolean left = Capabilities.isPressed(0);
            if (left || Capabilities.isPressed(1)) {
                int n = item.options.length;
                // Options wrap the same way, so with 3 options, left from 0 gives 2; dirty forces
                // a re-layout before the next draw.
                item.selected = (item.selected + (left ? n - 1 : 1)) % n;
                dirty = true;
                return true;
            }
            return false;
        }
        return (item.enabled || includeDisabled) && (Capabilities.isPressed(4) || Capabilities.isPressed(9));
    }

    private static BitmapFont font(BitmapFont f) {
        return f != null ? f : AppCanvas.splash;
    }

    /**
     * Width is the widest of the title and every row, where a row adds its icon, its widest "<
     * option >" text and its cost icons; height is the sum of the row heights. Both are capped to
     * the bounds, the anchor picks the reference point as in Graphics.drawString, and the result
     * is pushed back inside the bounds.
     */
    private void layout() {
        BitmapFont f = AppCanvas.splash;
        int n = items.size();
        int inner = boundW - style.getLeft() - style.getRight();
        int w = title == null ? 0 : font(CatanCanvas.fontSmall).stringWidth(title) + 8;
        rowY = new int[n + 1];
        for (int i = 0; i < n; i++) {
            MenuItem item = getItem(i);
            int h = f.lineHeight;
            int rw = f.stringWidth(item.label) + 4;
            // Text rows are wrapped to the content width and grow by one line height per wrapped
            // line; with wide set, they claim the full inner width.
            if (!item.selectable) {
                item.lines = f.wrap(item.label, inner - 4);
                h *= item.lines.size();
                rw = wide ? inner : 0;
                for (int j = 0; j < item.lines.size(); j++) {
                    rw = Math.max(rw, f.stringWidth((String) item.lines.elementAt(j)) + 4);
                }
            }
            if (item.icon != null) {
                h = Math.max(h, item.icon.getHeight());
                rw += item.icon.getWidth() + 3;
            }
            if (item.options != null) {
                int ow = 0;
                for (int j = 0; j < item.options.length; j++) {
                    ow = Math.max(ow, f.stringWidth("< " + item.options[j] + " >"));
                }
                rw += ow + 6;
            }
            for (int j = 0; item.costIcons != null && j < item.costIcons.length; j++) {
                rw += item.costIcons[j].getWidth() + 1;
                h = Math.max(h, item.costIcons[j].getHeight());
            }
            w = Math.max(w, rw);
            rowY[i + 1] = rowY[i] + h + 2;
        }
        pw = Math.min(boundW, w + style.getLeft() + style.getRight());
        ph = Math.min(boundH, rowY[n] + style.getTop() + style.getBottom());
        // With anchor 3 (HCENTER | VCENTER) at x = 120 and pw = 100, px = 70.
        px = (anchor & Graphics.HCENTER) != 0 ? x - pw / 2 : (anchor & Graphics.RIGHT) != 0 ? x - pw : x;
        py = (anchor & Graphics.VCENTER) != 0 ? y - ph / 2 : (anchor & Graphics.BOTTOM) != 0 ? y - ph : y;
        // Clamping after anchoring keeps the panel within the bounds; a panel as wide as the
        // bounds lands at boundX.
        px = Math.max(boundX, Math.min(px, boundX + boundW - pw));
        py = Math.max(boundY, Math.min(py, boundY + boundH - ph));
        dirty = false;
    }

    private void draw(Graphics g) {
        if (dirty) {
            layout();
        }
        style.drawPanel(g, px, py, pw, ph);
        style.drawHeader(g, title, px, py, pw);
        int cx = px + style.getLeft();
        int cy = py + style.getTop();
        int cw = pw - style.getLeft() - style.getRight();
        int ch = ph - style.getTop() - style.getBottom();
        if (focus >= 0) {
            // Keeps the focused row in view: scroll must be at least rowY[focus + 1] - ch and at
            // most rowY[focus]. With 12 px rows, ch = 30 and focus 4 (rows 48 to 60), a scroll of
            // 0 becomes 30.
            scroll = Math.max(rowY[focus + 1] - ch, Math.min(scroll, rowY[focus]));
        }
        // Then clamps to the scrollable range, which collapses to 0 when all rows fit.
        scroll = Math.max(0, Math.min(scroll, rowY[items.size()] - ch));
        // Rows that are partly scrolled out are cut at the content edges; the clip is reset to the
        // full canvas after the loop.
        g.clipRect(cx, cy, cw, ch);
        for (int i = 0; i < items.size(); i++) {
            MenuItem item = getItem(i);
            int ry = cy + rowY[i] - scroll;
            int rh = rowY[i + 1] - rowY[i] - 2;
            BitmapFont f = AppCanvas.splash;
            // Focused and disabled rows switch font, using the splash font when those fonts are
            // null; the disabled font wins over the focused one.
            if (i == focus) {
                g.setColor(MenuStyle.FOCUS);
                g.fillRect(cx, ry - 1, cw, rh + 2);
                f = font(CatanCanvas.fontSmall);
            }
            if (!item.enabled) {
                f = font(CatanCanvas.fontMedium);
            }
            int ty = ry + (rh - f.lineHeight) / 2;
            // Wrapped text rows are drawn line by line from the row top and carry no icon, option
            // or costs.
            if (!item.selectable) {
                for (int j = 0; j < item.lines.size(); j++) {
                    f.drawString(g, (String) item.lines.elementAt(j), cx + 2, ry + j * f.lineHeight,
                            Graphics.TOP | Graphics.LEFT);
                }
                continue;
            }
            int tx = cx + 2;
            Image icon = item.enabled || item.disabledIcon == null ? item.icon : item.disabledIcon;
            if (icon != null) {
                g.drawImage(icon, tx, ry + rh / 2, Graphics.VCENTER | Graphics.LEFT);
                tx += icon.getWidth() + 3;
            }
            f.drawString(g, item.label, tx, ty, Graphics.TOP | Graphics.LEFT);
            int rx = cx + cw - 2;
            if (item.options != null) {
                String s = item.options[item.selected];
                // Only the focused choice shows its arrows.
                f.drawString(g, i == focus ? "< " + s + " >" : s, rx, ty, Graphics.TOP | Graphics.RIGHT);
            }
            // Cost icons are laid right to left from the right edge, so the last one sits
            // rightmost.
            for (int j = item.costIcons == null ? -1 : item.costIcons.length - 1; j >= 0; j--) {
                g.drawImage(item.costIcons[j], rx, ry + rh / 2, Graphics.VCENTER | Graphics.RIGHT);
                rx -= item.costIcons[j].getWidth() + 1;
            }
        }
        g.setClip(0, 0, AppCanvas.width, AppCanvas.height);
        // The arrows blink, showing while bit 512 of time is clear: the up arrow when the content
        // is scrolled down, the down arrow while rows lie below.
        if ((time & 512) == 0) {
            g.setColor(MenuStyle.LINE);
            int mx = cx + cw - 4;
            if (scroll > 0) {
                g.fillTriangle(mx - 4, py + 10, mx + 4, py + 10, mx, py + 6);
            }
            if (scroll < rowY[items.size()] - ch) {
                g.fillTriangle(mx - 4, cy + ch + 1, mx + 4, cy + ch + 1, mx, cy + ch + 5);
            }
        }
    }
}
