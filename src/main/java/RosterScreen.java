/*
 * Lets the player pick one of the given corners for a new settlement, or for a city when the city
 * flag is set. pay is passed on to the send, so the caller decides whether the build is charged.
 * The highlight starts at the player's remembered cursor if that corner is still offered,
 * otherwise at the first corner, and each change of corner is stored back as the cursor.
 */
import java.util.Vector;

public class RosterScreen extends BaseScreen {
    private final Vector corners;
    private final boolean pay;
    boolean city;
    private final boolean canBack;
    private Move selected;

    public RosterScreen(Item item, Vector corners, boolean pay, boolean focus, boolean canBack) {
        super(item, true);
        this.corners = corners;
        this.pay = pay;
        this.canBack = canBack;
    }

    public final void onShow() {
        super.onShow();
        selected = corners.contains(item.getCursor()) ? item.getCursor() : (Move) corners.elementAt(0);
        GameController.getInputHandler().setCandidates(corners, 2, false);
        GameController.getInputHandler().setTarget(selected, item.getId());
        CatanCanvas.setSelection(0, canBack ? 1 : -1);
    }

    public final void handleInput() {
        InputHandler view = GameController.getInputHandler();
        // Backing out is honoured only when canBack was given.
        if (Capabilities.isPressed(10) && canBack) {
            view.clear();
            close();
        } else if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            view.clear();
            if (city) {
                GameController.sendCity(selected, item, pay);
            } else {
                GameController.sendSettlement(selected, item, pay);
            }
            close();
        } else {
            Move next = GameController.getRenderer().findNearestNode(corners, selected);
            if (next != selected) {
                selected = next;
                item.setCursor(next);
                view.setTarget(next, item.getId());
            }
        }
    }
}
