/*
 * The dialog is centred horizontally; it sits at the bottom of the screen when the anchor includes
 * BOTTOM and at mid-height otherwise. The screen form builds its menu on the first show and keeps
 * it for later shows. The newest instance is held in a static field, which close clears only if no
 * newer dialog has replaced it.
 */
import javax.microedition.lcdui.Graphics;

/**
 * create(): a dialog, a Menu holding one word-wrapped text (item 0).
 * new DialogFactory(title, text): the same dialog as a screen of the game's queue, closed with OK.
 */
public final class DialogFactory extends BaseScreen {
    private static DialogFactory current;
    private final String title;
    private final String text;
    private Menu menu;

    public static Menu create(String title, String text, int anchor) {
        Menu menu = new Menu(title, AppCanvas.centerX,
                (anchor & Graphics.BOTTOM) != 0 ? AppCanvas.height : AppCanvas.centerY, anchor, CatanCanvas.menuStyle);
        MenuItem item = MenuItem.create(null, text);
        // The text line is not selectable, so the dialog offers no choice.
        item.selectable = false;
        menu.addItem(item);
        menu.wide = true;
        return menu;
    }

    public DialogFactory(String title, String text) {
        super(true);
        this.title = title;
        this.text = text;
        // The newest instance becomes current as soon as it is constructed, before it is shown.
        current = this;
    }

    public static DialogFactory getCurrent() {
        return current;
    }

    public void onShow() {
        super.onShow();
        if (menu == null) {
            menu = create(title, text, 33);
        }
        menu.show();
        CatanCanvas.setSelection(0, -1);
    }

    public void handleInput() {
        menu.handleInput();
        // The menu sees each key first, then OK or select closes the screen.
        if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            close();
        }
    }

    public void close() {
        hideDialogs();
        // A newer dialog that has replaced this one stays current.
        if (current == this) {
            current = null;
        }
        super.close();
    }

    public void hideDialogs() {
        if (menu != null) {
            menu.hide();
        }
    }
}
