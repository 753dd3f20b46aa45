/*
 * Lets the screen's player move the robber and then rob someone. onShow gathers every land card
 * except the robber's current one and highlights the first. handleInput moves the highlight to the
 * nearest land on each step. On key 4 or 9 it sends the robber move and asks the game for victims.
 * If there are victims, a menu of their names opens, and from then on input goes only to that
 * menu; the chosen victim is robbed through a queued action.
 */
import java.util.Vector;

// a person moves the robber to another land (message 18), then picks whom to rob (message 14)
public final class RobberScreen extends BaseScreen {
    private final Vector lands = new Vector();
    private Card selected;
    private Vector victims;
    private Menu menu;

    public RobberScreen(Item item) {
        super(item, true);
    }

    public final void onShow() {
        super.onShow();
        CardDeck deck = GameController.getGame().getDeck();
        for (int i = 0; i < deck.cards.size(); i++) {
            Card card = (Card) deck.cards.elementAt(i);
            if (card.isLand() && card != deck.robber) {
                lands.addElement(card);
            }
        }
        selected = (Card) lands.elementAt(0);
        GameController.getInputHandler().setTarget(selected, item.getId());
        CatanCanvas.setSelection(0, -1);
    }

    public final void handleInput() {
        if (menu != null) {
            if (menu.handleInput()) {
                menu.hide();
                final Item victim = (Item) victims.elementAt(menu.getSelectedIndex());
                // steal once the discards queued before it are counted
                GameController.enqueueAction(new Action(0) {
                    public void onShow() {
                        GameController.sendSteal(item, victim);
                        close();
                    }
                });
                // This screen closes now. The queued action does the steal later and then closes
                // itself, because close() inside the anonymous class resolves to the action's own
                // close.
                close();
            }
        } else if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
            GameController.getInputHandler().clear();
            GameController.sendRobber(item, selected, false);
            victims = GameController.getGame().getVictims(item, selected);
            if (victims.isEmpty()) {
                close();
                return;
            }
            menu = new Menu(Strings.get(61), AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
            for (int i = 0; i < victims.size(); i++) {
                menu.addItem(MenuItem.create(null, ((Item) victims.elementAt(i)).getName()));
            }
            menu.show();
        } else {
            selected = GameController.getRenderer().findNearestCell(lands, selected);
            GameController.getInputHandler().setTarget(selected, item.getId());
        }
    }
}
