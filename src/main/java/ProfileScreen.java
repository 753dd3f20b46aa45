/**
 * Shows a menu with a player line and a line built from string 25 with maxTurnCount. getMenu
 * refreshes both lines before returning the menu. Key 10 goes to returnState, which is 5 by
 * default, and other input goes to the menu.
 */
public final class ProfileScreen {
    private final Menu menu;
    private final MenuItem playerItem, levelItem;
    private int returnState = 5;

    public ProfileScreen(MenuStyle style) {
        menu = new Menu(Strings.get(15), AppCanvas.centerX, AppCanvas.centerY, 3, style);
        menu.addItem(playerItem = MenuItem.create(null, ""));
        menu.addItem(levelItem = MenuItem.create(null, ""));
    }

    public Menu getMenu() {
        // Both labels are rebuilt on every call, so changed settings show up on the next display.
        PinEntryScreen.styleItem(playerItem);
        levelItem.label = Strings.get(25, Integer.toString(CatanCanvas.maxTurnCount));
        menu.refresh();
        return menu;
    }

    public void setReturnState(int state) {
        returnState = state;
    }

    public void handleInput() {
        if (Capabilities.isPressed(10)) {
            CatanCanvas.setState(returnState);
        } else {
            menu.handleInput();
        }
    }
}
