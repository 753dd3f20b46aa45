/*
 * Shows one story page for the current turnCount. start records the outcome, update builds the
 * page once, and handleInput dismisses it. Dismissing either goes to state 6 or starts preloading
 * that level.
 */
import javax.microedition.lcdui.Graphics;

public final class StoryScreen {
    private static int outcome;
    private static Menu page;

    public static void start(int m) {
        outcome = m;
        if (m == 2) {
            CatanCanvas.nextTurn();
        }
    }

    public static void update() {
        if (page == null) {
            final int level = CatanCanvas.turnCount;
            // Beyond level 16 no page is built; the canvas resets to its start and the settings
            // are saved.
            if (level > 0x10) {
                CatanCanvas.resetToStart();
                CatanCanvas.saveSettings();
                return;
            }
            // Level 1 reads element 0 of the page texts. A non-zero outcome puts its own line
            // first, separated by backslash breaks.
            page = DialogFactory.create(Strings.get(26, Integer.toString(level)),
                    (outcome == 0 ? "" : Strings.get(92 + outcome) + "\\\\") + Strings.getArray(7)[level - 1], 3);
            page.show();
            CatanCanvas.setSelection(0, 3);
        }
    }

    public static void paint(Graphics g) {
        CatanCanvas.drawTitleBackground();
    }

    public static void handleInput() {
        if (page == null) {
            return;
        }
        final boolean back = Capabilities.isPressed(10);
        if (back || Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            page.hide();
            page = null;
            if (back) {
                CatanCanvas.setState(6);
            } else {
                CatanCanvas.startPreload(CatanCanvas.turnCount);
            }
        } else {
            page.handleInput();
        }
    }
}
