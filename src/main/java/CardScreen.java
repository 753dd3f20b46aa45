/**
 * Lets the item choose and play a development card from a menu. Each entry of list 45 is enabled
 * when item.canPlay allows it, entry 0 also needing a road that can be built unpaid. Choosing
 * entry 2 reopens the menu with list 44, all enabled, to pick the monopoly resource. The right
 * soft key returns to turnMenu; any other choice pushes parent back when set, then entry 4 sends a
 * knight, entry 0 pushes two BoardScreen(item, 0) steps, other entries call item.adjust(2, false),
 * and the screen closes.
 */
public final class CardScreen extends BaseScreen {
    private final BaseScreen turnMenu;
    private final BaseScreen parent;
    private Menu list;
    private boolean monopoly;

    public CardScreen(Item item, BaseScreen turnMenu, BaseScreen parent) {
        super(item, true);
        this.turnMenu = turnMenu;
        this.parent = parent;
    }

    public final void onShow() {
        super.onShow();
        list = new Menu(Strings.get(170), AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        String[] names = Strings.getArray(monopoly ? 44 : 45);
        for (int i = 0; i < names.length; i++) {
            MenuItem entry = MenuItem.create(null, names[i]);
            entry.enabled = monopoly || item.canPlay(i) && (i != 0 || Game.canBuildRoadOrShip(item, 0, false));
            list.addItem(entry);
        }
        list.show();
        CatanCanvas.setSelection(0, 3);
    }

    public final void handleInput() {
        if (Capabilities.isPressed(10)) {
            list.hide();
            GameController.pushScreen(turnMenu);
            close();
        } else if (list.handleInput()) {
            int i = list.getSelectedIndex();
            list.hide();
            if (!monopoly && i == 2) {
                monopoly = true;
                onShow();
                return;
            }
            if (parent != null) {
                GameController.pushScreen(parent);
            }
            if (monopoly) {
                GameController.sendPlayDevelopmentCard(item, 2);
                GameController.playMonopoly(item, i);
            } else if (i == 4) {
                GameController.sendPlayKnight(item);
            } else {
                GameController.sendPlayDevelopmentCard(item, i);
                if (i == 0) {
                    GameController.pushScreen(new BoardScreen(item, 0, false, false));
                    GameController.pushScreen(new BoardScreen(item, 0, false, false));
                } else {
                    item.adjust(2, false);
                }
            }
            close();
        }
    }
}
