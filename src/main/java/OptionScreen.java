/**
 * Turn screen around the dice roll. Before the roll, fire or the left soft key sends the roll,
 * while key 10 starts the turn phase instead. After the roll, any of those keys opens the main
 * menu and closes this screen. A pending notice closes it first, and any other input moves the
 * board cursor.
 */
public final class OptionScreen extends BaseScreen {
    private boolean rolled;

    public OptionScreen(Item item) {
        super(item, true);
        rolled = GameController.getGame().rolled;
    }

    public final void onShow() {
        super.onShow();
        CatanCanvas.setSelection(rolled ? -1 : 0, 5);
    }

    public final void handleInput() {
        if (GameController.hasNotice()) {
            close();
        } else if (Capabilities.isPressed(10) || Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            if (rolled) {
                refresh();
            } else if (Capabilities.isPressed(10)) {
                GameController.startTurnPhase();
            } else {
                rolled = true;
                GameController.sendRoll(item);
            }
        } else {
            GameController.getRenderer().moveCursor();
        }
    }

    public final void refresh() {
        if (rolled) {
            GameController.pushScreen(new MainMenuScreen(item, this, false, 1, false));
            close();
        }
    }

    protected final void drawScreen() {
        // Anchor 33 is HCENTER | BOTTOM, so the hint sits centred just above the bottom bar.
        AppCanvas.splash.drawString(AppCanvas.graphics, Strings.get(rolled ? 153 : 154), AppCanvas.centerX,
                AppCanvas.height - CatanCanvas.getBottomBarHeight() - 1, 33);
    }
}
