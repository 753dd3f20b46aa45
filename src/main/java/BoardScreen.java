/*
 * Lets the player pick one Battle from a set of candidates on the board and sends that pick as a
 * road-or-ship action. Three states share the fields: 1 asks which of two sources to use, 2 moves
 * a selection across the candidates, and 3 reports that neither source can be built. onShow picks
 * the first state from startIndex and Game.canBuildRoadOrShip. handleInput then moves between
 * states until the choice is confirmed or the screen is closed.
 */
import java.util.Vector;

/**
 * BoardScreen - lets the player pick one of the candidate {@link Battle}s on
 * the board. When no candidates are given they are built from one of two
 * sources; if both are available the player is asked which one to use.
 */
public final class BoardScreen extends BaseScreen {

    // ---- state ----
    private int state;
    /**
     * Board input handler that shows the candidates, the target and the current selection.
     */
    private final InputHandler boardView;
    /**
     * Passed unchanged to GameController.sendRoadOrShip.
     */
    private final boolean ranked;
    /**
     * Battle candidates. When null they are built from CardDeck for the current startIndex in
     * state 2.
     */
    private Vector candidates;
    private Battle selected;
    /**
     * Whether the back key may close this screen.
     */
    private final boolean hasBack;
    /**
     * Source index 0 or 1; -1 means the source is still to be decided in onShow.
     */
    private int startIndex;
    /**
     * Set once the source menu has been shown, so that back in state 2 returns to that menu
     * instead of closing.
     */
    private boolean firstRun;
    private Menu menu;
    /**
     * Second menu item; choosing it selects source 1, and any other choice selects source 0.
     */
    private MenuItem yesItem;

    public BoardScreen(Item item, Vector cards, int startIndex, boolean hasCardSelection, boolean canClear) {
        super(item, true);
        this.firstRun = false;
        this.boardView = GameController.getInputHandler();
        this.candidates = cards;
        this.startIndex = startIndex;
        this.hasBack = canClear;
        // Candidates may be null and are then built in state 2.
        this.ranked = hasCardSelection;
    }

    public BoardScreen(Item item, int x, boolean y, boolean z) {
        super(item, true);
        this.firstRun = false;
        this.boardView = GameController.getInputHandler();
        // With extra modes the source stays open (-1) for onShow to decide; without them source 0
        // is used.
        if (GameController.getGame().hasExtraModes()) {
            this.startIndex = -1;
        } else {
            this.startIndex = 0;
        }
        this.candidates = null;
        this.ranked = false;
        this.hasBack = false;
    }

    /**
     * Hide and release the menu.
     */
    private void releaseMenu() {
        if (menu != null) {
            menu.hide();
        }
    }

    /**
     * Switches to the given state: 1 asks which source to use, 2 selects on
     * the board, 3 shows an error dialog.
     */
    private void setState(int state) {
        this.state = state;

        switch (this.state) {
            case 1:
                // Ask player which source to use
                firstRun = true;
                // The menu is built once and reused when the player comes back to it from the
                // board.
                if (menu == null) {
                    menu = new Menu(
                            Strings.get(158),
                            AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
                    menu.addItem(MenuItem.create(Director.getImage(2, true), Strings.get(159)));
                    yesItem = MenuItem.create(Director.getImage(4, true), Strings.get(160));
                    menu.addItem(yesItem);
                }
                menu.show();
                CatanCanvas.setSelectionB(-1);
                break;

            case 2:
                // Board view for selection; build candidates if none were given
                if (candidates == null) {
                    candidates = CardDeck.getCards(startIndex, item);
                }
                // The item's current battle is kept when it is a candidate. Otherwise the first
                // candidate is taken and stored on the item, so at least one candidate is expected
                // here.
                if (candidates.contains(item.getSelectedBattle())) {
                    selected = item.getSelectedBattle();
                } else {
                    selected = (Battle) candidates.elementAt(0);
                    item.setSelectedBattle(selected);
                }
                boardView.setCandidates(candidates, startIndex, false);
                boardView.setTarget(selected, item.getId());
                boardView.setSelected(selected);
                // The value passed depends on how back behaves: 3 after the source menu, 1 when
                // back closes the screen, otherwise -1.
                CatanCanvas.setSelectionB(firstRun ? 3 : (hasBack ? 1 : -1));
                break;

            case 3:
                // Error box (neither source available)
                menu = DialogFactory.create(
                        Strings.get(53),
                        Strings.get(161), 33);
                menu.show();
                CatanCanvas.setSelectionB(-1);
                break;
        }
    }

    // ---- Screen implementation ----
    public final void onShow() {
        CatanCanvas.setSelectionA(0);
        // Example: if only source 1 can be built, startIndex becomes 1 and the board opens at
        // once; if both can be built, the player is asked.
        if (startIndex == -1) {
            boolean s0 = Game.canBuildRoadOrShip(item, 0, false);
            boolean s1 = Game.canBuildRoadOrShip(item, 1, false);
            if (s0 && s1) {
                setState(1);
            } else if (s0) {
                startIndex = 0;
                setState(2);
            } else if (s1) {
                startIndex = 1;
                setState(2);
            } else {
                setState(3);
            }
        } else {
            setState(2);
        }
    }

    public final void handleInput() {
        switch (state) {
            case 1: // choose source
                // Back is ignored here unless hasBack is set.
                if (Capabilities.isPressed(10) && hasBack) {
                    releaseMenu();
                    close();
                } else if (menu.handleInput()) {
                    // menu.handleInput returns true once an item is chosen.
                    startIndex = menu.getSelected() == yesItem ? 1 : 0;
                    releaseMenu();
                    setState(2);
                }
                break;

            case 2: // select on the board
                CursorNavigator navigator = GameController.getRenderer();
                if (Capabilities.isPressed(10)) {
                    // back
                    if (firstRun) {
                        boardView.clear();
                        candidates = null;
                        setState(1);
                    } else if (hasBack) {
                        boardView.clear();
                        close();
                    }
                } else if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
                    // confirm selection
                    boardView.clear();
                    // Keys 4 and 9 both confirm.
                    GameController.sendRoadOrShip(selected, startIndex, item, ranked);
                    close();
                } else {
                    // Navigate between candidates
                    Battle next = navigator.findNearestRegion(candidates, selected);
                    if (next != selected) {
                        selected = next;
                        item.setSelectedBattle(selected);
                        boardView.setSelected(selected);
                        boardView.setTarget(selected, item.getId());
                    }
                }
                break;

            case 3: // error
                if (Capabilities.isPressed(4) || Capabilities.isPressed(9)) {
                    // Keys 4 or 9 close the error dialog together with the screen.
                    menu.hide();
                    close();
                }
                break;
        }
    }

    public final void onHide() {
        // no-op
    }
}
