// a person picks resources: the cards to give up after a 7 (message 15), or the ones received (message 33)
public final class Prompt extends BaseScreen {
    /**
     * The number of cards that must be picked before the screen closes.
     */
    private final int count;
    private final boolean discard;
    /**
     * When set in a multiplayer game, the count is sent too after the picks.
     */
    boolean gold;
    private int[] picks = new int[5];
    private Menu menu;

    public Prompt(Item item, int count, boolean discard) {
        super(item, true);
        this.count = count;
        this.discard = discard;
    }

    public final void onShow() {
        super.onShow();
        menu = new Menu(discard ? Strings.get(12, new String[] {item.getName(), String.valueOf(count)}) : Strings.get(52),
                AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        for (int i = 0; i < 5; i++) {
            // One row per resource, in index order, so the selected row index is the resource
            // index.
            menu.addItem(MenuItem.create(Director.getImage(i), null));
        }
        update();
        CatanCanvas.setSelection(0, 1);
    }

    private void update() {
        String[] names = Strings.getArray(44);
        for (int i = 0; i < 5; i++) {
            MenuItem entry = menu.getItem(i);
            // When discarding, a label reads picks over held, such as "2/5" followed by the name;
            // otherwise it shows just the pick count.
            entry.label = picks[i] + (discard ? "/" + item.getResource(i) : "") + " " + names[i];
            // A disabled row is never reported by Menu.handleInput, so a discard cannot take more
            // than is held.
            entry.enabled = !discard || picks[i] < item.getResource(i);
        }
        menu.refresh();
    }

    public final void handleInput() {
        if (Capabilities.isPressed(10)) {
            // Key 10 starts the picking over.
            picks = new int[5];
            update();
        } else if (menu.handleInput()) {
            picks[menu.getSelectedIndex()]++;
            // Each activation adds one card, and the screen stays until the total reaches count;
            // with count 4 it closes on the fourth pick.
            if (BluetoothConnector.sumArray(picks) < count) {
                update();
                return;
            }
            // The menu is hidden before close so the shown-menu list stops drawing it.
            menu.hide();
            close();
            if (discard) {
                GameController.sendDiscard(item, picks);
            } else {
                GameController.sendExtendedCounts(item, picks);
                if (gold && GameController.getSender().isMultiplayer()) {
                    GameController.sendSingleValue(item, count);
                }
            }
        }
    }
}
