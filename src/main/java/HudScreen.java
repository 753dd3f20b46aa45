/*
 * Offers one menu entry per entry of MatchFactory.pointsToWin and keeps the chosen position,
 * counted from 1, in a static field that getMode reads after the screen is gone. Moving the cursor
 * refreshes a preview image in the side bar. Key 10 or a confirmed choice hides the menu and the
 * side bar and then switches the canvas state.
 */
import javax.microedition.lcdui.Image;

public final class HudScreen {
    /**
     * Static, so the last choice outlives this screen; 1 stands for the first entry.
     */
    private static int mode = 1;
    private final Menu menu;
    private int kind;

    public HudScreen() {
        menu = new Menu(Strings.get(330), 0, AppCanvas.centerY, 6, CatanCanvas.menuStyle);
        for (int i = 0; i < MatchFactory.pointsToWin.length; ++i) {
            menu.addItem(MenuItem.create(null, Strings.get(44, String.valueOf(i + 1))));
        }
    }

    public static int getMode() {
        return mode;
    }

    public void configure(int kind, int initial) {
        this.kind = kind;
        showPreview();
        menu.show();
        CatanCanvas.setSelection(0, 3);
    }

    public void paint() {
        CatanCanvas.drawTitleBackground();
    }

    public void handleInput() {
        final int selected = menu.getSelectedIndex();
        if (Capabilities.isPressed(10)) {
            // Key 10 goes to state 10 when kind is 1, otherwise to state 6.
            leave(kind == 1 ? 10 : 6);
        } else if (menu.handleInput()) {
            leave(14);
        } else if (selected != menu.getSelectedIndex()) {
            showPreview();
        }
    }

    private void showPreview() {
        final Image[] previews = CatanCanvas.scenarioPreviews;
        mode = menu.getSelectedIndex() + 1;
        // For example, the third entry gives mode 3 and image previews[2]; without preview images
        // the side bar image is null.
        CatanCanvas.sideBarImage = previews != null ? previews[mode - 1] : null;
        CatanCanvas.drawSideBar(true);
    }

    private void leave(int state) {
        menu.hide();
        CatanCanvas.drawSideBar(false);
        CatanCanvas.setState(state);
    }
}
