/**
 * Draws a development card for the player on show, delivers the encoded result and closes
 * immediately.
 */
public final class ScoreScreen extends BaseScreen {
    public ScoreScreen(Item item) {
        super(item, true);
    }

    public final void onShow() {
        super.onShow();
        GameController.getSender().deliver(GameMessageHandler.encodeFlag(item, GameController.getGame().drawDevelopmentCard(item, true), true));
        close();
    }
}
