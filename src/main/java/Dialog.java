/*
 * Trades resources with the bank. The constructor derives a rate per resource from the harbours of
 * the item's settlements and cities. The menu first asks which resource to give and then which to
 * receive, redrawn by showMenu for each step. The trade goes out as two transfers, and the screen
 * then returns to turnMenu.
 */
import java.util.Vector;

public final class Dialog extends BaseScreen {
    private final MainMenuScreen turnMenu;
    private final int[] rates = {4, 4, 4, 4, 4};
    private Menu menu;
    private int give = -1;

    public Dialog(Item item, MainMenuScreen turnMenu) {
        super(item, true);
        this.turnMenu = turnMenu;
        Vector settlements = item.getSettlements();
        Vector cities = item.getCities();
        for (int j = 0; j < settlements.size() + cities.size(); j++) {
            int harbour = ((Move) (j < settlements.size() ? settlements.elementAt(j) : cities.elementAt(j - settlements.size()))).harbour;
            for (int i = 0; i < 5; i++) {
                // Harbour 0 to 4 makes that resource 2:1, and harbour 5 lowers every rate still
                // above 3 to 3; harbours 5 and 1 give rates 3, 2, 3, 3, 3.
                if (harbour == i) {
                    rates[i] = 2;
                } else if (harbour == 5 && rates[i] > 3) {
                    rates[i] = 3;
                }
            }
        }
    }

    public final void onShow() {
        super.onShow();
        showMenu();
    }

    private void showMenu() {
        if (menu != null) {
            menu.hide();
        }
        String[] names = Strings.getArray(44);
        menu = new Menu(Strings.get(give < 0 ? 198 : 197), AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        for (int i = 0; i < 5; i++) {
            MenuItem entry = MenuItem.create(Director.getImage(i), give < 0 ? rates[i] + " " + names[i] : names[i]);
            // When giving, an entry is enabled if the item holds at least its rate; when
            // receiving, every resource but the one given is.
            entry.enabled = give < 0 ? item.getResource(i) >= rates[i] : i != give;
            menu.addItem(entry);
        }
        menu.show();
        CatanCanvas.setSelection(0, 3);
    }

    public final void handleInput() {
        // With a resource to give already chosen, the soft key steps back to that choice; only on
        // the first step does it leave.
        if (Capabilities.isPressed(10) && give >= 0) {
            give = -1;
            showMenu();
        } else if (Capabilities.isPressed(10)) {
            leave();
        } else if (menu.handleInput()) {
            if (give < 0) {
                give = menu.getSelectedIndex();
                showMenu();
            } else {
                int[] counts = new int[5];
                counts[give] = rates[give];
                // First the rate in cards of the given resource leaves the item, then one card of
                // the chosen resource comes to it.
                GameController.sendTargetedTransfer(item, counts, item, null, true);
                counts = new int[5];
                counts[menu.getSelectedIndex()] = 1;
                GameController.sendTargetedTransfer(item, counts, null, item, false);
                leave();
            }
        }
    }

    private void leave() {
        menu.hide();
        GameController.pushScreen(turnMenu);
        close();
    }
}
