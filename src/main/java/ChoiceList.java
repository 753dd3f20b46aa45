/*
 * Builds a menu with a leading start item followed by one option per entry of kind 2, and turns
 * key presses on it into screen changes. Both constructors store the entry vector and build the
 * menu at once. setSlotName and setStartEnabled then relabel options and gate the start item while
 * the menu is open. handleInput hands keys to an open dialog, exits on key 10, resumes the game
 * with the stored entries when the menu reports the start item as chosen, and otherwise updates
 * the first selection value.
 */
import java.util.Vector;

/**
* 选择菜单：首项之后为每个类型为2的条目列出一项。
*/
public final class ChoiceList {

    /**
     * 条目列表。
     */
    private Vector          entries;

    /**
     * 菜单。
     */
    private Menu            menu;

    /**
     * 每个条目对应的菜单项。
     */
    private MenuItem[]      options;

    /**
     * 菜单首项；可用时选中它会关闭菜单并恢复游戏。
     */
    private MenuItem        startItem;

    /**
     * 提供条目的游戏对象；用条目列表构造时为null。
     */
    private final Game      game;

    /**
     * 为true时菜单项标签带有条目名称。
     */
    private final boolean   fromGame;

    public ChoiceList(Vector choices) {
        entries = choices;
        game = null;
        fromGame = false;
        // game and fromGame are assigned before buildList, which reads fromGame to pick the
        // labels.
        buildList(entries);
    }

    public ChoiceList(Game game) {
        this.game = game;
        // Entries come from the game's player vector, so each option label carries that entry's
        // name.
        entries = game.getPlayers();
        fromGame = true;
        buildList(entries);
    }

    /**
     * 构建菜单：先添加首项，再为每个类型为2的条目添加一项。
     */
    private void buildList(Vector items) {
        menu = new Menu(Strings.get(82), AppCanvas.centerX,
                AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        startItem = MenuItem.create(null, Strings
                .get(83));
        // The start item begins disabled until setStartEnabled(true) is called.
        startItem.enabled = false;
        menu.addItem(startItem);
        // optIndex counts only kind-2 entries, so option k is the k-th kind-2 entry; for entries
        // of kinds 1, 2, 2 the loop fills options[0] from entry 1 and options[1] from entry 2.
        options = new MenuItem[PinEntryScreen.selectBluetoothPlayers(items).size()];
        int optIndex = 0;
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            if (item.getKind() == 2) {
                String label;
                if (fromGame) {
                    label = Strings.get(24,
                            item.getName());
                } else {
                    label = Strings.get(84);
                }
                options[optIndex] = MenuItem.create(null, label);
                menu.addItem(options[optIndex]);
                optIndex++;
            }
        }
    }

    /** 隐藏菜单。 */
    public final void hideList() {
        if (menu != null) {
            menu.hide();
        }
    }

    /**
     * 设置选择状态并显示菜单。
     */
    public final void showList() {
        CatanCanvas.setSelectionA(-1);
        CatanCanvas.setSelectionB(1);
        menu.show();
    }

    /**
     * 处理按键：按键10关闭菜单并切换状态；选中首项时关闭菜单并恢复游戏；
     * 否则按首项是否可用更新选择状态。
     */
    public final void handleInput() {
        // An open dialog takes all input, so the menu does not see the key in that frame.
        if (Overlay.isDialogShown()) {
            Overlay.handleDialogInput();
            return;
        }
        if (Capabilities.isPressed(10)) {
            menu.hide();
            // The menu is hidden and a quit is sent and awaited before the state changes to 5.
            GameController.overlay.sendQuitAndWait();
            CatanCanvas.setState(5);
            return;
        }
        // When the menu consumes the key as a choice, only the start item acts; any other chosen
        // option returns with no effect here.
        if (menu.handleInput()) {
            MenuItem selected = menu.getSelected();
            if (selected == startItem) {
                menu.hide();
                CatanCanvas.resumeGame(entries, game);
            }
            return;
        } else if (menu.getSelected() == startItem) {
            // While the cursor rests on the start item, the first selection becomes 0 if it is
            // enabled and -1 if not; on any other option it is -1.
            CatanCanvas.setSelectionA(startItem.enabled ? 0 : -1);
            return;
        }
        CatanCanvas.setSelectionA(-1);
    }

    /**
     * 设置指定槽位菜单项的标签。choice为null时恢复默认标签，
     * 非游戏模式下重置对应条目，并禁用首项。
     */
    public final void setSlotName(String choice, int slot) {
        if (fromGame) {
            Item item = findItem(slot);
            String name = item.getName();
            // In game mode a null choice restores the label built from the name of the entry whose
            // connection value equals slot.
            options[slot].label = choice != null ? choice
                    : Strings.get(24, name);
        } else {
            options[slot].label = choice != null ? choice
                    : Strings.get(84);
        }
        // Outside game mode a null choice also clears that entry's connection name and name and
        // sets its connection to -10, so findItem stops matching it for this slot unless slot is
        // -10.
        if (choice == null && !fromGame) {
            Item item = findItem(slot);
            if (item != null) {
                item.setConnectionName(null);
                item.setName(null);
                item.setConnection(-10);
            }
        }
        // Clearing any slot disables the start item; setting a name leaves its state unchanged.
        if (choice == null) {
            setStartEnabled(false);
        }
        menu.refresh();
    }

    /**
     * Returns the first entry whose connection value equals slot, or null; slot is compared with
     * connection values, not list positions.
     */
    private Item findItem(int slot) {
        for (int i = 0; i < entries.size(); i++) {
            Item candidate = (Item) entries.elementAt(i);
            if (candidate.getConnection() == slot) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * 设置首项是否可用。
     */
    public final void setStartEnabled(boolean selected) {
        startItem.enabled = selected;
    }
}
