/*
 * Runs an in-game menu screen as a state machine over the int state: 1 is the main list, 2 the
 * build options, 3 settings, 4 a two-way confirm, 5 the map view, 6 a cutscene, 7 and 8
 * end-of-game dialogs, 9 the game-rules sequence and 10 an info dialog. enterState first calls
 * leaveState to hide whatever the old state showed, then shows the new state's menu or view, sets
 * the CatanCanvas selection hints and finally stores the state. handleInput dispatches key presses
 * and menu selections for the current state, either moving between states or pushing another
 * screen and closing this one. validateOptions recomputes which build options are enabled for item
 * and keeps a reason text for each disabled one.
 */
import java.util.Vector;

public final class MainMenuScreen extends BaseScreen {
    /**
     * Shared by all instances; flagItem sets entries and clearFlags resets them, and every
     * leaveState call clears them.
     */
    private static final boolean[] itemFlags = new boolean[9];
    /**
     * Reason shown when the matching build option is disabled; validateOptions rewrites it only
     * when that option is disabled and one of its checks matches.
     */
    private String pageError;
    private String levelError;
    private String deckError;
    private String rosterError;
    private String settingError;
    /**
     * Build options for optionsMenu; levelItem and settingItem are created only when the game has
     * extra modes and stay null otherwise.
     */
    private MenuItem pageItem;
    private MenuItem levelItem;
    private MenuItem deckItem;
    private MenuItem rosterItem;
    private MenuItem settingItem;
    /**
     * Current state id (1 to 10); the constructor overwrites it with startState, and enterState
     * sets it last, so leaveState always acts on the state being left.
     */
    private int state = 1;
    private final BaseScreen parentScreen;
    /**
     * When true, close only leaves the current state and never calls super.close, and backing out
     * ends the turn phase instead.
     */
    private final boolean standalone;
    private final Menu mainMenu;
    /**
     * Fixed slots 0 to 8; the handlers compare selections against these slots, so a slot keeps its
     * meaning whether or not mainMenu contains it.
     */
    private final MenuItem[] menuItems;
    private final Menu optionsMenu;
    private final Menu confirmMenu;
    private final SettingsScreen loader = CatanCanvas.getSettingsScreen();
    private final Cutscene syncTask = CatanCanvas.getCutscene();
    /**
     * Shared by states 7, 8 and 10; each entry into one of them builds a new dialog, and it is
     * null until the first such entry.
     */
    private Menu dialogMenu;
    /**
     * Set from outside; when true, states 7 and 9 reset the game directly instead of going on to
     * state 8.
     */
    public boolean returnToMain = false;

    /**
     * Builds the full-screen main menu, sized from AppCanvas width and height, with the shared
     * menu style.
     */
    public static Menu createMainMenu() {
        int width = AppCanvas.width;
        Menu menu;
        return menu = new Menu(Strings.get(172), width, AppCanvas.height,
                40, CatanCanvas.menuStyle);
    }

    /**
     * Builds all three menus but shows none of them; nothing appears until onShow or refresh calls
     * enterState with startState.
     */
    public MainMenuScreen(Item item, BaseScreen parent, boolean reduced, int startState, boolean standalone) {
        super(item, true);
        parentScreen = parent;
        this.standalone = standalone;
        mainMenu = createMainMenu();
        MenuItem[] items;
        (items = new MenuItem[9])[0] = MenuItem.create(null, Strings.get(188));
        items[1] = MenuItem.create(null, Strings.get(189));
        items[2] = MenuItem.create(null, Strings.get(170));
        items[6] = MenuItem.create(null, Strings.get(12));
        items[3] = MenuItem.create(null, Strings.get(190));
        items[4] = MenuItem.create(null, Strings.get(177));
        items[5] = MenuItem.create(null, Strings.get(191));
        items[7] = MenuItem.create(null, Strings.get(192));
        items[8] = MenuItem.create(null, Strings.get(193));
        menuItems = items;
        MainMenuScreen self = this;
        Menu menu = new Menu(Strings.get(158), AppCanvas.centerX, AppCanvas.centerY, 3, CatanCanvas.menuStyle);
        // Decides once, at construction, whether the second road-type option and the extra option
        // exist; validateOptions checks the same flag again before touching them.
        boolean hasExtra = GameController.getGame().hasExtraModes();
        self.pageItem = MenuItem.create(Director.getImage(2, true),
                Strings.get(159));
        self.pageItem.disabledIcon = Director.getImage(2, false);
        self.pageItem.costIcons = CatanCanvas.buildCostIcons(Game.ROAD_COST);
        if (hasExtra) {
            self.levelItem = MenuItem.create(Director.getImage(4, true),
                    Strings.get(160));
            self.levelItem.disabledIcon = Director.getImage(4, false);
            self.levelItem.costIcons = CatanCanvas.buildCostIcons(Game.SHIP_COST);
        }
        self.deckItem = MenuItem.create(Director.getImage(0, true),
                Strings.get(194));
        self.deckItem.disabledIcon = Director.getImage(0, false);
        self.deckItem.costIcons = CatanCanvas.buildCostIcons(Game.SETTLEMENT_COST);
        self.rosterItem = MenuItem.create(Director.getImage(1, true),
                Strings.get(195));
        self.rosterItem.disabledIcon = Director.getImage(1, false);
        self.rosterItem.costIcons = CatanCanvas.buildCostIcons(Game.CITY_COST);
        if (hasExtra) {
            self.settingItem = MenuItem.create(null, Strings.get(196));
        }
        // Options are added in this order (page, level, deck, roster, setting), so without extra
        // modes the menu holds three entries.
        menu.addItem(self.pageItem);
        if (hasExtra) {
            menu.addItem(self.levelItem);
        }
        menu.addItem(self.deckItem);
        menu.addItem(self.rosterItem);
        if (hasExtra) {
            menu.addItem(self.settingItem);
        }
        optionsMenu = menu;
        Menu confirm;
        (confirm = new Menu(Strings.get(197), AppCanvas.centerX, AppCanvas.centerY, 3,
                CatanCanvas.menuStyle)).addItem(MenuItem.create(null, Strings.get(198)));
        confirm.addItem(MenuItem.create(null, Strings.get(199)));
        confirmMenu = confirm;
        // A reduced menu leaves out slots 0, 1, 2 and 7, so isItemEnabled is false for them and
        // their shortcut keys in state 1 do nothing.
        boolean restricted = reduced;
        MainMenuScreen self1 = this;
        if (restricted) {
            self1.mainMenu.addItem(self1.menuItems[3]);
            self1.mainMenu.addItem(self1.menuItems[4]);
            self1.mainMenu.addItem(self1.menuItems[5]);
            self1.mainMenu.addItem(self1.menuItems[6]);
            self1.mainMenu.addItem(self1.menuItems[8]);
        } else {
            self1.mainMenu.addItem(self1.menuItems[0]);
            self1.mainMenu.addItem(self1.menuItems[1]);
            self1.mainMenu.addItem(self1.menuItems[2]);
            self1.mainMenu.addItem(self1.menuItems[3]);
            self1.mainMenu.addItem(self1.menuItems[4]);
            self1.mainMenu.addItem(self1.menuItems[5]);
            self1.mainMenu.addItem(self1.menuItems[6]);
            self1.mainMenu.addItem(self1.menuItems[7]);
            self1.mainMenu.addItem(self1.menuItems[8]);
        }
        String s1;
        // Multiplayer takes priority over saving: with both true, slot 8 gets the multiplayer
        // label.
        if (GameController.isMultiplayer()) {
            s1 = Strings.get(200);
        } else if (GameController.canSave()) {
            s1 = Strings.get(201);
        } else {
            s1 = Strings.get(193);
        }
        self1.menuItems[8].label = s1;
        // Stored without entering, because entering would show a menu before the screen is on
        // display.
        state = startState;
    }

    /**
     * Recomputes the options first, so a re-entered state 2 shows current enabled flags;
     * enterState hides the current state's UI before showing it again.
     */
    public final void refresh() {
        validateOptions();
        enterState(state);
    }

    public final void onShow() {
        super.onShow();
        refresh();
    }

    public final void setItemEnabled(int index, boolean enabled) {
        menuItems[index].enabled = enabled;
    }

    /**
     * True only if the slot was added to mainMenu and is enabled; a slot left out of a reduced
     * menu counts as unavailable even if its flag is set.
     */
    private boolean isItemEnabled(int index) {
        if (mainMenu.contains(menuItems[index]) && menuItems[index].enabled) {
            return true;
        }
        return false;
    }

    /**
     * Clears all flags, then sets some only in single-player. For 1 with at least two players it
     * sets 1, 0 and 3, and then falls through to set 7 as well. For 1 with fewer players it sets
     * only 3. Values 2 and 4 set just 7.
     */
    public static void flagItem(int index) {
        clearFlags();
        if (!GameController.isMultiplayer()) {
            switch (index) {
                case 1:
                    if (GameController.getGame().getPlayerCount() >= 2) {
                        itemFlags[1] = true;
                        itemFlags[0] = true;
                        itemFlags[3] = true;
                    } else {
                        itemFlags[3] = true;
                        return;
                    }
                case 2:
                case 4:
                    itemFlags[7] = true;
            }
        }
    }

    public static void clearFlags() {
        for (int idx = 0; idx < itemFlags.length; idx++) {
            itemFlags[idx] = false;
        }
    }

    /**
     * Reports slot 7's flag even when a reduced menu does not contain that slot.
     */
    public final boolean isEndTurnEnabled() {
        return menuItems[7].enabled;
    }

    @Override
    public final void handleInput() {
        switch (state) {
            case 1:
                // Key 10 leaves only when there is somewhere to go: the parent is pushed back,
                // this screen closes, and a standalone screen then ends the turn phase instead of
                // being removed.
                if (Capabilities.isPressed(10) && (parentScreen != null || standalone)) {
                    if (parentScreen != null) {
                        GameController.pushScreen(parentScreen);
                    }
                    close();
                    if (standalone) {
                        GameController.endTurnPhase();
                        return;
                    }
                } else if (Capabilities.isPressed(23) && isItemEnabled(7)) {
                    close();
                    return;
                } else if (Capabilities.isPressed(22) && isItemEnabled(3)) {
                    enterState(5);
                    return;
                } else if (Capabilities.isPressed(12) && isItemEnabled(0)) {
                    enterState(4);
                    return;
                } else if (Capabilities.isPressed(19) && isItemEnabled(1)) {
                    enterState(2);
                    return;
                } else if (mainMenu.handleInput()) {
                    MenuItem picked;
                    if ((picked = mainMenu.getSelected()) == menuItems[1]) {
                        enterState(2);
                        break;
                    } else if (picked == menuItems[2]) {
                        CardScreen screen;
                        GameController.pushScreen(screen = new CardScreen(item, this, parentScreen));
                        close();
                        break;
                    } else if (picked == menuItems[0]) {
                        enterState(4);
                        break;
                    } else if (picked == menuItems[3]) {
                        enterState(5);
                        break;
                    } else if (picked == menuItems[4]) {
                        enterState(10);
                        break;
                    } else if (picked == menuItems[5]) {
                        enterState(6);
                        break;
                    } else if (picked == menuItems[6]) {
                        enterState(3);
                        break;
                    } else if (picked == menuItems[7]) {
                        close();
                        break;
                    } else if (picked == menuItems[8]) {
                        if (GameController.canSave()) {
                            enterState(7);
                            break;
                        } else {
                            enterState(8);
                        }
                    } else {
                        return;
                    }
                } else {
                    return;
                }
                break;
            // Build options: key 10 returns to the main list, and key 23 closes as in state 1, but
            // only if mainMenu contains an enabled slot 7.
            case 2:
                if (Capabilities.isPressed(10)) {
                    enterState(1);
                    return;
                } else if (Capabilities.isPressed(23) && mainMenu.contains(menuItems[7]) && menuItems[7].enabled) {
                    leaveState();
                    close();
                    return;
                } else if (optionsMenu.update(true)) {
                    MenuItem picked;
                    if ((picked = optionsMenu.getSelected()) == pageItem) {
                        // An enabled option pushes the parent back first, then the matching build
                        // screen, and then closes this one; the same pattern is repeated for each
                        // of the five options.
                        if (picked.enabled) {
                            if (parentScreen != null) {
                                GameController.pushScreen(parentScreen);
                            }
                            BoardScreen screen;
                            GameController.pushScreen(screen = new BoardScreen(item,
                                    CardDeck.getCards(0, item), 0, true, !GameController.isMultiplayer()));
                            close();
                            break;
                        } else {
                            // A disabled option stays in state 2 and shows a dialog with its label
                            // and the reason stored by validateOptions.
                            CatanCanvas.showDialog(optionsMenu.getSelected().label, pageError);
                            break;
                        }
                    } else if (picked == levelItem) {
                        if (picked.enabled) {
                            if (parentScreen != null) {
                                GameController.pushScreen(parentScreen);
                            }
                            BoardScreen screen;
                            GameController.pushScreen(screen = new BoardScreen(item,
                                    CardDeck.getCards(1, item), 1, true, !GameController.isMultiplayer()));
                            close();
                            break;
                        } else {
                            CatanCanvas.showDialog(optionsMenu.getSelected().label, levelError);
                            break;
                        }
                    } else if (picked == this.deckItem) {
                        if (picked.enabled) {
                            if (parentScreen != null) {
                                GameController.pushScreen(parentScreen);
                            }
                            RosterScreen roster;
                            GameController.pushScreen(roster = new RosterScreen(item,
                                    item.getSettlementSites(), true, true, true));
                            close();
                            break;
                        } else {
                            CatanCanvas.showDialog(optionsMenu.getSelected().label, deckError);
                            break;
                        }
                    } else if (picked == rosterItem) {
                        if (picked.enabled) {
                            if (parentScreen != null) {
                                GameController.pushScreen(parentScreen);
                            }
                            PageListScreen pageList;
                            GameController.pushScreen(pageList = new PageListScreen(item,
                                    item.getSettlements()));
                            close();
                            break;
                        } else {
                            CatanCanvas.showDialog(optionsMenu.getSelected().label, rosterError);
                            break;
                        }
                    } else if (picked == settingItem) {
                        if (picked.enabled) {
                            if (parentScreen != null) {
                                GameController.pushScreen(parentScreen);
                            }
                            ScoreScreen scores;
                            GameController.pushScreen(scores = new ScoreScreen(item));
                            close();
                            break;
                        } else {
                            CatanCanvas.showDialog(optionsMenu.getSelected().label, settingError);
                            break;
                        }
                    } else {
                        return;
                    }
                } else {
                    // Keeps the selection hint in step with the highlighted option as the player
                    // scrolls.
                    updateOptionsFocus();
                    return;
                }
            // Settings: this state only delegates input to the shared SettingsScreen until key 10
            // is pressed.
            case 3:
                if (Capabilities.isPressed(10)) {
                    enterState(1);
                    return;
                } else {
                    loader.handleInput();
                    return;
                }
            // Confirm menu: its key 10 and key 23 handling matches state 2.
            case 4:
                if (Capabilities.isPressed(10)) {
                    enterState(1);
                    return;
                } else if (Capabilities.isPressed(23) && mainMenu.contains(menuItems[7]) && menuItems[7].enabled) {
                    leaveState();
                    close();
                    return;
                } else if (confirmMenu.handleInput()) {
                    int choice;
                    if ((choice = confirmMenu.getSelectedIndex()) == 0) {
                        Dialog dialog;
                        GameController.pushScreen(dialog = new Dialog(item, this));
                    } else if (choice == 1) {
                        SelectScreen2 select;
                        GameController.pushScreen(select = new SelectScreen2(item, this));
                    }
                    leaveState();
                    close();
                    return;
                } else {
                    return;
                }
            // Map view: every tick without key 10 resets the map view, and drawScreen refreshes
            // it.
            case 5:
                if (Capabilities.isPressed(10)) {
                    enterState(1);
                    return;
                } else {
                    CatanCanvas.getMapView().reset();
                    return;
                }
            // No key leaves this state; it returns to the main list only when the cutscene reports
            // it is finished.
            case 6:
                syncTask.handleInput();
                if (syncTask.isFinished()) {
                    enterState(1);
                    return;
                } else {
                    return;
                }
            // Key 10 either resets the game (when returnToMain is set) or moves to state 8; key 9
            // starts the game-rules sequence (9).
            case 7:
                if (Capabilities.isPressed(10)) {
                    if (returnToMain) {
                        leaveState();
                        GameController.resetState(false);
                        return;
                    }
                    enterState(8);
                    return;
                } else if (Capabilities.isPressed(9)) {
                    enterState(9);
                    return;
                } else {
                    return;
                }
            // Key 9 is the only way out to a game reset; a standalone screen ends its turn phase
            // first.
            case 8:
                if (Capabilities.isPressed(10)) {
                    enterState(1);
                    return;
                }
                if (Capabilities.isPressed(9)) {
                    leaveState();
                    if (standalone) {
                        GameController.endTurnPhase();
                    }
                    GameController.resetState(false);
                    return;
                }
                return;
            // Runs the rules sequence once per tick; when it is done, the outcome follows the same
            // returnToMain choice as key 10 in state 7.
            case 9:
                CatanCanvas.getGameRules().update();
                if (CatanCanvas.getGameRules().isDone()) {
                    if (returnToMain) {
                        leaveState();
                        GameController.resetState(false);
                        return;
                    }
                    enterState(8);
                    return;
                } else {
                    return;
                }
            // Only key 10 leaves; other dialog input is consumed without effect.
            case 10:
                if (Capabilities.isPressed(10)) {
                    enterState(1);
                    return;
                } else if (dialogMenu.handleInput()) {
                    ;
                    return;
                } else {
                    return;
                }
        }
    }

    @Override
    protected final void drawScreen() {
        switch (state) {
            case 5:
                CatanCanvas.getMapView().refresh();
        }
    }

    private void enterState(int newState) {
        // Hides the old state's UI and clears the flags before anything new is shown; state still
        // holds the old value here.
        leaveState();
        flagItem(newState);
        switch (newState) {
            case 1:
                mainMenu.show();
                // Selection hint B is 3 only when key 10 can leave state 1 (a parent or
                // standalone), otherwise -1; this matches the test in handleInput.
                int flag = parentScreen == null && !standalone ? 0 : 1;
                CatanCanvas.setSelectionA(0);
                CatanCanvas.setSelectionB(flag != 0 ? 3 : -1);
                flagItem(newState);
                break;
            case 2:
                // Options are recomputed on every entry, so resources spent elsewhere show up as
                // disabled options with fresh reasons.
                validateOptions();
                CatanCanvas.setSelectionB(3);
                updateOptionsFocus();
                optionsMenu.show();
                break;
            case 3:
                loader.show();
                break;
            case 4:
                confirmMenu.show();
                CatanCanvas.setSelectionA(0);
                CatanCanvas.setSelectionB(3);
                break;
            case 5:
                CatanCanvas.getMapView().setup(item, false);
                CatanCanvas.getMapView().setActive(true);
                break;
            case 6:
                syncTask.start();
                break;
            case 7:
                dialogMenu = DialogFactory.create(Strings.get(173),
                        Strings.get(174), 3);
                dialogMenu.show();
                CatanCanvas.setSelectionA(0);
                CatanCanvas.setSelectionB(1);
                break;
            case 8:
                dialogMenu = DialogFactory.create(Strings.get(175),
                        Strings.get(176), 3);
                dialogMenu.show();
                CatanCanvas.setSelectionA(0);
                CatanCanvas.setSelectionB(1);
                break;
            // In advanced mode the rules sequence is started; otherwise its mode is set to 3.
            case 9:
                if (GameController.isAdvancedMode()) {
                    CatanCanvas.getGameRules().start();
                } else {
                    CatanCanvas.getGameRules().setMode(3);
                }
                break;
            case 10:
                // The difficulty indexes string array 69 for the headline, which is joined by a
                // fixed separator to the description built from the difficulty and the game seed.
                int difficulty = GameController.getGame().getDifficulty();
                dialogMenu = DialogFactory.create(Strings.get(177),
                        Strings.getArray(69)[difficulty]
                        + "\\ \\" + Formatter.describe(difficulty, GameController.getGame().getSeed()),
                        33);
                dialogMenu.show();
                CatanCanvas.setSelectionA(-1);
                CatanCanvas.setSelectionB(3);
        }
        // Set after the switch, so the next leaveState hides exactly what this call showed.
        state = newState;
    }

    @Override
    public final void close() {
        leaveState();
        if (!standalone) {
            super.close();
        }
    }

    /**
     * Each reason is chosen by the first matching check: first the count limit, then no legal
     * place, then not enough resources. For example, a deck option disabled with 5 settlements
     * already built always gets the limit text with "5", whatever the sites or resources.
     */
    private void validateOptions() {
        boolean hasExtra = GameController.getGame().hasExtraModes();
        pageItem.enabled = Game.canBuildRoadOrShip(item, 0, true);
        if (hasExtra) {
            levelItem.enabled = Game.canBuildRoadOrShip(item, 1, true);
        }
        deckItem.enabled = Game.canBuildSettlement(item);
        rosterItem.enabled = Game.canBuildCity(item);
        if (hasExtra) {
            settingItem.enabled = GameController.getGame().canBuyDevelopmentCard(item);
        }
        if (!pageItem.enabled) {
            Vector cards = CardDeck.getCards(0, item);
            if (item.slotCount(0) >= Game.maxRoads()) {
                pageError = Strings.get(45, String.valueOf(Game.maxRoads()));
            } else if (cards.isEmpty()) {
                pageError = Strings.get(178);
            } else if (!item.canAfford(Game.ROAD_COST)) {
                pageError = Strings.get(179);
            }
        }
        if (hasExtra && !levelItem.enabled) {
            Vector cards = CardDeck.getCards(1, item);
            // Ships use a fixed limit of 15 here, while roads and cities take their limits from
            // Game.
            if (item.slotCount(1) >= 15) {
                levelError = Strings.get(46, String.valueOf(15));
            } else if (cards.isEmpty()) {
                levelError = Strings.get(180);
            } else if (!item.canAfford(Game.SHIP_COST)) {
                levelError = Strings.get(181);
            }
        }
        if (!deckItem.enabled) {
            Vector cards = item.getSettlementSites();
            // Settlements have a fixed limit of 5; deckItem is about settlements.
            if (item.getSettlements().size() >= 5) {
                deckError = Strings.get(47, String.valueOf(5));
            } else if (cards.isEmpty()) {
                deckError = Strings.get(182);
            } else if (!item.canAfford(Game.SETTLEMENT_COST)) {
                deckError = Strings.get(183);
            }
        }
        if (!rosterItem.enabled) {
            Vector cards = item.getSettlements();
            if (item.getCities().size() >= Game.maxCities()) {
                rosterError = Strings.get(48, String.valueOf(Game.maxCities()));
            } else if (cards.isEmpty()) {
                rosterError = Strings.get(184);
            } else if (!item.canAfford(Game.CITY_COST)) {
                rosterError = Strings.get(185);
            }
        }
        // A disabled development-card option gets one of two reasons, based only on whether the
        // deck is empty.
        if (hasExtra && !settingItem.enabled) {
            if (GameController.getGame().isDevelopmentDeckEmpty()) {
                settingError = Strings.get(186);
            } else {
                settingError = Strings.get(187);
            }
        }
        // Run last, so the hint reflects the new enabled flags of the option currently
        // highlighted.
        updateOptionsFocus();
    }

    /**
     * Selection hint A is 0 for an enabled highlighted option and 2 for a disabled one.
     */
    private void updateOptionsFocus() {
        if (optionsMenu.getSelected().enabled) {
            CatanCanvas.setSelectionA(0);
        } else {
            CatanCanvas.setSelectionA(2);
        }
    }

    /**
     * Undoes what enterState showed for the current state; states 6 and 9 show nothing here, so
     * leaving them needs no hide.
     */
    public final void leaveState() {
        clearFlags();
        switch (state) {
            case 1:
                mainMenu.hide();
                return;
            case 2:
                optionsMenu.hide();
                return;
            case 3:
                loader.hide();
                return;
            case 4:
                confirmMenu.hide();
                return;
            case 5:
                CatanCanvas.getMapView().setActive(false);
                return;
            case 6:
                return;
            case 7:
            case 8:
            case 10:
                // dialogMenu is null until one of states 7, 8 or 10 has been entered at least
                // once.
                if (dialogMenu != null) {
                    dialogMenu.hide();
                }
            default:
        }
    }
}
