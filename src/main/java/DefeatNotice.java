/**
 * Shows the winning item's portrait under a dialog titled with its name, listing each player's
 * name and score. OK or select hides the dialog and resets the game state.
 */
public final class DefeatNotice extends BaseScreen {
    private Menu dialog;

    public DefeatNotice(Item winner) {
        super(winner, true);
    }

    public final void onShow() {
        super.onShow();
        Game game = GameController.getGame();
        String text = "";
        for (int i = 0; i < game.getPlayerCount(); i++) {
            Item player = game.getPlayer(i);
            // Each entry is followed by a backslash, the last one included.
            text += player.getName() + ": " + game.getScore(player) + "\\";
        }
        dialog = DialogFactory.create(item.getName(), text, 33);
        dialog.show();
        CatanCanvas.setSelection(0, -1);
    }

    public final void handleInput() {
        if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            dialog.hide();
            GameController.resetState(true);
        }
    }

    protected final void drawScreen() {
        AppCanvas.graphics.drawImage(CatanCanvas.getPortrait(item.getIndex(), true), AppCanvas.centerX, AppCanvas.centerY, 33);
    }
}
