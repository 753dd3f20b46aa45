import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * A line of a Menu: a command (icon, label, cost icons), a choice (options, selected)
 * or, when not selectable, a word-wrapped text.
 */
public final class MenuItem {
    public String label;
    public Image icon;
    public Image disabledIcon;
    public Image[] costIcons;
    public boolean enabled = true;
    /**
     * Non-selectable items are skipped by focus and drawn as wrapped text.
     */
    public boolean selectable = true;
    public int selected;
    /**
     * Null for commands; otherwise selected indexes into these options.
     */
    String[] options;
    /**
     * Filled by Menu layout, and only for non-selectable items.
     */
    Vector lines;

    public static MenuItem create(Image icon, String label) {
        MenuItem item = new MenuItem();
        item.icon = icon;
        item.label = label;
        return item;
    }

    public static MenuItem createChoice(String label, String[] options) {
        MenuItem item = create(null, label);
        item.options = options;
        return item;
    }
}
