/*
 * Runs the screen where four player slots are set up before a game. Each slot holds a custom entry
 * with a typed name and portrait, an entry counted against the Bluetooth limit, a preset built by
 * createComputerPlayer, or, for the last slot only, nothing. The settings live in static fields,
 * so load or reset must fill them before a screen is built, and save writes them back. handleInput
 * and paint both switch on the mode, and enterMode commits the old mode's edit through commitEdit
 * before loading cursor and currentText for the new one. buildItems and getItemLabels turn the
 * final slot states into the player list and its labels.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

///-------------------
///   Content
///-------------------
///This file contains the implementation of class PinEntryScreen.

///-------------------
///  Declarations
///-------------------
///<summary>
///  Player selection screen.
///</summary>
public final class PinEntryScreen {

    //Limit passed to the text input when a name is edited.
    private static int inputLimit = 12;

    //Three stat ratings for each of the eight portraits.
    private static final int[][] dialValues = {
        { 2, 1, 1 },
        { 5, 3, 2 },
        { 2, 5, 2 },
        { 4, 4, 3 },
        { 2, 4, 3 },
        { 3, 2, 4 },
        { 5, 3, 4 },
        { 2, 4, 5 }
    };

    //The menu items of the four player slots.
    private MenuItem[] slots = new MenuItem[4];

    //These hold the names, portrait indices and states of each slot.
    //(They are static, so that loaded data prefills the screen.)
    private static final String[] slotNames = new String[4];
    /**
     * Portrait index of each custom (state 0) slot, used for its icon and its Option; cursor is
     * copied here when mode 2 commits.
     */
    private static final int[] slotValues = new int[4];
    /**
     * Choice index of each slot: 0 custom name and portrait, 1 counted against the Bluetooth
     * limit, 2 preset from savedIndices, 3 left out; refreshItem copies the menu item's choice
     * back here.
     */
    private static final int[] slotStates = new int[4];

    //Choices offered by the slot menu items.
    private String[] fourOptions, threeOptions;
    /**
     * optionValues holds one name per preset portrait, indexed like dialValues, and labels holds
     * the text shown for a portrait in mode 1; both are indexed by cursor, so they need at least
     * eight entries.
     */
    private final String[] labels, optionValues;

    //States of the screen.
    private int mode;

    //The slot menu, with two extra command items.
    private Menu menu;
    /**
     * These sit at menu indices 0 and 1, ahead of the four slots, which is why slot code subtracts
     * 2 from the selected index.
     */
    private MenuItem backItem, exitItem;

    //Index of the slot being edited.
    private int editIndex;

    //Preset portrait of each slot, and the portrait and name being edited.
    private static int[] savedIndices = new int[4];
    /**
     * Portrait index 0 to 7 shown on the wheel; moveCursor wraps it, and commitEdit stores it into
     * whichever field the current mode edits.
     */
    private static int cursor;
    /**
     * Name shown and edited in modes 1 to 4; enterMode loads it and commitEdit writes it back.
     */
    private static String currentText;

    //This flag shows that player is editing a name.
    private boolean editing = false;

    //Visuals
    private final BitmapFont font = AppCanvas.splash;
    private final MenuStyle layout = CatanCanvas.menuStyle;
    /**
     * Accumulates AppCanvas.timeStep in paint and wraps every 500, so the text cursor shows during
     * the first half of each period.
     */
    private int blinkTimer;
    /**
     * Positions fixed by the constructor: labels start at labelX, values end at valueX, and rows
     * run titleY, rowY (centre of the portrait wheel), then bottomY (the name row).
     */
    private final int labelX, valueX, titleY, rowY, bottomY;

    //Name and portrait edited in state 4.
    private static String savedName;
    private static int savedValue;

    //Name and portrait edited in state 3.
    private static String playerName;
    private static int playerValue;

    //Returns the items whose kind is 2.
    public static Vector selectBluetoothPlayers(Vector Vector) {
        // Builds a new Vector and leaves the input as it is; matching items keep their order.
        Vector Vector2 = new Vector();
        for (int i = 0; i < Vector.size(); ++i) {
            Item x;
            // Each element must be an Item; only those whose getKind() is 2 are kept.
            if ((x = (Item) Vector.elementAt(i)).getKind() == 2) {
                Vector2.addElement(x);
            }
        }
        return Vector2;
    }

    ///<summary>
    ///  Prepares this object for further use.
    ///</summary>
    public PinEntryScreen() {

        //Changes blank slot names to default.
        String[] slotNames = Strings.getArray(66);
        // Inside the constructor the local slotNames holds the defaults from string array 66,
        // while this.slotNames is the static field; the static names must already be non-null, as
        // load or reset leave them, because length() is called on them.
        for (int i = 0; i < this.slotNames.length; ++i) {
            if (this.slotNames[i].length() == 0) {
                this.slotNames[i] = slotNames[i];
            }
        }

        //If the player name is blank,
        //change it to default too.
        if (playerName.length() == 0) {
            // The first default slot name also serves as the default player name.
            playerName = slotNames[0];
        }

        //Fetches other strings.
        labels = Strings.getArray(67);
        optionValues = Strings.getArray(1);

        //Prepares the slot choices.
        fourOptions = new String[] { Strings.get(124),
                                     Strings.get(125),
                                     Strings.get(126),
                                     Strings.get(127) };
        // Slot 0 gets a one-choice list in buildMenu, slots 1 and 2 get these three choices, and
        // slot 3 gets all four, so only slot 3 is offered the choice to be left out.
        threeOptions = new String[] { Strings.get(124),
                                      Strings.get(125),
                                      Strings.get(126) };

        //Builds menu.
        menu = buildMenu();

        //Visuals.
        int i = CatanCanvas.getGuiSymbol(21).getHeight()/2;
        // Title one line below the panel top, wheel centre a line plus half a symbol lower, name
        // row half a symbol below that; for example top 10, lineHeight 12 and symbol height 20
        // give titleY 22, rowY 44 and bottomY 54.
        titleY = layout.getTop()+font.lineHeight;
        rowY = titleY+font.lineHeight+i;
        bottomY = rowY+i;
        // valueX is a right edge; values are drawn right-aligned against it.
        labelX = layout.getLeft();
        valueX = AppCanvas.width-
            layout.getRight();
    }

    private Menu buildMenu() {
        // Items are added as back, exit, then the four slots, so slot i has menu index i+2; each
        // slot's choice starts from slotStates.
        Menu Menu = new Menu(Strings.get(128),
            AppCanvas.centerX, AppCanvas.centerY, 3,
            CatanCanvas.menuStyle);

        //Adds the two command items.
        backItem = MenuItem.create(null, Strings.get(129));
        exitItem = MenuItem.create(null, Strings.get(88));
        Menu.addItem(backItem);
        Menu.addItem(exitItem);

        //Adds customizable party slots.
        (slots[0] = MenuItem.createChoice(
            slotNames[0],
            new String[] { Strings.get(124) }))
            .selected = slotStates[0];
        (slots[1] = MenuItem.createChoice(slotNames[1], threeOptions)).selected =
            slotStates[1];
        (slots[2] = MenuItem.createChoice(slotNames[2], threeOptions)).selected =
            slotStates[2];
        (slots[3] = MenuItem.createChoice(slotNames[3], fourOptions)).selected =
            slotStates[3];
        for (int i = 0; i < slots.length; ++i) {
            Menu.addItem(slots[i]);
        }

        return Menu;
    }

    ///<summary>
    ///  Fills a menu item with the player's portrait and name.
    ///</summary>
    public static void styleItem(MenuItem MenuItem) {
        // Shows the player's name and portrait on the given item, with its choice taken from the
        // last slot's state.
        MenuItem.selected = slotStates[3];
        MenuItem.icon = CatanCanvas.getPortrait(playerValue, false);
        MenuItem.label = " "+playerName;
    }
    ///<summary>
    ///  Gets the saved name edited in state 4.
    ///</summary>
    public static String getSavedName() {
        return savedName;
    }
    ///<summary>
    ///  Gets the saved portrait index edited in state 4.
    ///</summary>
    public static int getSavedValue() {
        return savedValue;
    }
    ///<summary>
    ///  Gets the player's name.
    ///</summary>
    public static String getPlayerName() {
        return playerName;
    }
    ///<summary>
    ///  Gets the player's portrait index.
    ///</summary>
    public static int getPlayerValue() {
        return playerValue;
    }

    ///<summary>
    ///  Sets the state of the screen.
    ///</summary>
    ///<param name="mode">
    ///  State ID.
    ///</param>
    public final void setMode(int mode) {
        // Goes through enterMode, so the current mode's edit is committed before the switch.
        enterMode(mode);
    }
    ///<summary>
    ///  Processes input for the current state of the screen.
    ///</summary>
    public final void handleInput() {
        int i;
        switch (mode) {
        case 0: //Menu of player slots.
            // Key 10 in the menu stores the menu choices and leaves to canvas state 7.
            if (Capabilities.isPressed(10)) {
                commitEdit();
                CatanCanvas.setState(7);
                return;
            }
            boolean activated;
            // activated is true when the menu consumed a selection; the edit keys below are
            // checked only when it is false.
            if (activated = menu.handleInput()) {
                MenuItem x;
                if ((x = menu.getSelected()) == backItem) {
                    // Counts slots in state 1; they need Bluetooth discovery to be active and may
                    // not exceed its limit, so three such slots with a limit of two show the limit
                    // dialog with 2 filled in.
                    i = 0;
                    for (int b = 0; b < slots.length; ++b) {
                        if (slots[b].selected == 1) {
                            ++i;
                        }
                    }
                    String z;
                    if (i > 0 && !BluetoothDiscovery.isActive()) {
                        CatanCanvas.showDialog(Strings.get(3),
                            Strings.get(4));
                    }
                    else {
                        if (i > 0 &&
                            i > BluetoothDiscovery.getLimit()) {
                            z = String.valueOf( BluetoothDiscovery.getLimit() );
                            CatanCanvas.showDialog( Strings.get(26),
                                Strings.get(27, z) );
                        }
                        else {
                            // Only when both checks pass are the choices stored and canvas state
                            // 12 entered.
                            commitEdit();
                            CatanCanvas.setState(12);
                        }
                    }
                }
                else {
                    if (x == exitItem) {
                        CatanCanvas.showDialog(Strings.get(
                            88), Strings.get(130));
                    }
                    else {
                        // Any other activated item is a slot, and its new choice updates its label
                        // and icon right away.
                        refreshItem(menu.getSelectedIndex() - 2);
                    }
                }
            }
            else {
                // Without activation, the soft key hints follow the focused item.
                refreshSelection();
            }
            if (!activated &&
                (Capabilities.isPressed(9)||
                Capabilities.isPressed(4))) {
                // Key 9 or 4 opens the focused slot's editor: state 0 goes to mode 2 for name and
                // portrait, state 2 to mode 1 for the preset; states 1 and 3 have nothing to edit.
                editIndex = menu.getSelectedIndex() - 2;
                if (menu.getSelected().selected == 0) {
                    enterMode(2);
                }
                else {
                    if (menu.getSelected().selected == 2) {
                        enterMode(1);
                    }
                }
            }
            return;
        case 1: //Choosing a preset portrait.
            // Leaving through enterMode(0) stores cursor as the slot's preset and refreshes all
            // slots.
            if (Capabilities.isPressed(10)) {
                enterMode(0);
                return;
            }
            if (Capabilities.isPressed(9) ||
                Capabilities.isPressed(4)) {
                // Confirm shows currentText as title and labels[cursor] as body; the choice itself
                // is kept on leaving.
                CatanCanvas.showDialog(currentText, labels[cursor]);
                return;
            }
            if (moveCursor()) {
                // currentText follows the preset name, so the name row matches the wheel.
                currentText = optionValues[cursor];
            }
            break;
        case 2: //Editing a custom slot.
            // While text input is open, each frame advances it; a confirm key counts only when
            // update returns false, and an empty entry is refused with a dialog while input stays
            // open.
            if (editing) {
                final String z = Capabilities.getText();
                if (!Capabilities.update(AppCanvas.timeStep) &&
                    (Capabilities.isPressed(9) ||
                    Capabilities.isPressed(4))) {
                    if (z.length() < 1) {
                        CatanCanvas.showDialog(Strings.get(36),
                                               Strings.get(
                                                 37));
                        return;
                    }
                    // The finished text replaces currentText, and reaches slotNames only through
                    // commitEdit when mode 2 is left.
                    currentText = Capabilities.getResult();
                    editing = false;
                    CatanCanvas.setSelection(4, 3);
                    break;
                }
                // The soft key hint is 2 while the text is empty and 0 otherwise.
                if (z.length() < 1) {
                    CatanCanvas.setSelectionA(2);
                    break;
                }
                CatanCanvas.setSelectionA(0);
                return;
            }
            if (Capabilities.isPressed(10)) {
                enterMode(0);
                return;
            }
            if (Capabilities.isPressed(9)||
                Capabilities.isPressed(4)) {
                // Opening input sets the hints and starts editing from the current name, capped at
                // inputLimit.
                CatanCanvas.setSelection(0, 8);
                Capabilities.startInput(currentText, inputLimit, 4, true);
                editing = true;
                return;
            }
            // While not typing, the arrow keys change the portrait.
            moveCursor();
            return;
        case 3: //Naming players.
        case 4: //Naming players.
            // Same input handling as mode 2, except the hints set after finishing depend on the
            // mode.
            if (editing) {
                final String z = Capabilities.getText();
                if (!Capabilities.update(AppCanvas.timeStep) &&
                    (Capabilities.isPressed(9) ||
                    Capabilities.isPressed(4))) {
                    if (z.length() < 1) {
                        CatanCanvas.showDialog(Strings.get(36),
                                               Strings.get(
                                                 37));
                        return;
                    }
                    currentText = Capabilities.getResult();
                    editing = false;
                    if (mode == 4) CatanCanvas.setSelection(0, 4);
                    else CatanCanvas.setSelection(4, 3);
                    break;
                }
                if (z.length() < 1) {
                    CatanCanvas.setSelectionA(2);
                    break;
                }
                CatanCanvas.setSelectionA(0);
                return;
            }
            // Key roles are swapped between the modes: in mode 4 key 10 opens text input and key 9
            // or 4 confirms, while in mode 3 key 9 or 4 opens input and key 10 confirms.
            if (((mode == 4 && Capabilities.isPressed(10)) ||
                (mode == 3 && (Capabilities.isPressed(9) ||
                Capabilities.isPressed(4))))) {
                CatanCanvas.setSelection(0, 8);
                Capabilities.startInput(currentText, inputLimit, 4, true);
                editing = true;
                return;
            }
            if ((mode == 4 && (Capabilities.isPressed(9) ||
                Capabilities.isPressed(4))) ||
                (mode == 3 && Capabilities.isPressed(10))) {
                // An empty name is refused; otherwise the edit is committed and settings saved
                // before moving to canvas state 20 from mode 4, or 6 from mode 3.
                if (currentText.length() == 0) {
                    CatanCanvas.showDialog(Strings.get(36),
                                           Strings.get(37));
                    return;
                }
                commitEdit();
                CatanCanvas.saveSettings();
                switch (mode) {
                case 4: CatanCanvas.setState(20); break;
                default: CatanCanvas.setState(6);
                }
                return;
            }
            moveCursor();
        }
    }
    ///<summary>
    ///  Moves the portrait cursor back or forward.
    ///  Returns whether it moved.
    ///</summary>
    private static boolean moveCursor() {
        // Key 0 steps back and key 1 steps forward through the eight portraits; adding 8 before
        // the modulo keeps the result non-negative, so 0 steps back to 7 and 7 steps forward to 0.
        if (Capabilities.isPressed(0)) {
            cursor = (cursor-1+8)%8;
            return true;
        }
        if (Capabilities.isPressed(1)) {
            cursor = (cursor+1)%8;
            return true;
        }
        return false;
    }

    ///<summary>
    ///  Updates the selection for the focused menu item.
    ///</summary>
    private void refreshSelection() {
        int i;
        // Back and exit get hint 0; a slot in state 0 or 2 gets 4 because it can be edited, and
        // states 1 and 3 get -1; the second argument is always 3.
        CatanCanvas.setSelection(menu.getSelected() != backItem &&
            menu.getSelected() != exitItem ? ((i= slots[menu.getSelectedIndex() - 2].selected)
            == 0 || i == 2) ? 4 : -1 : 0, 3);
    }

    ///<summary>
    ///  Updates the label and icon of the slot at the given index.
    ///</summary>
    private void refreshItem(int i) {
      // n is a space plus the 1-based slot number, so slot index 1 gives " 2".
      String space = " ";
        final String n = space.concat(
        String.valueOf(i+1));
        String z = "";
        // The menu item's choice is copied into slotStates first, so save writes what the menu
        // shows.
        slotStates[i] = slots[i].selected;
        // The label part per state is the custom name, the state-1 text, the preset name, or the
        // left-out text; it is combined with n through string 14.
        switch (slots[i].selected) {
        case 0: z = slotNames[i]; break;
        case 1: z = Strings.get(125); break;
        case 2: z = optionValues[savedIndices[i]]; break;
        case 3: z = Strings.get(131); break;
        }
        final String[] zs = { n, z };
        slots[i].label = Strings.get(14, zs);

        // The icon is the custom portrait for state 0 and the preset portrait for state 2; other
        // states use portrait index 8, one past the eight selectable ones.
        if (slots[i].selected == 0) {
            slots[i].icon =
            CatanCanvas.getPortrait(slotValues[i], false);
        }
        else {
            if (slots[i].selected == 2) {
                slots[i].icon =
                CatanCanvas.getPortrait(savedIndices[i], false);
            }
            else {
                slots[i].icon =
                CatanCanvas.getPortrait(8, false);
            }
        }
    }

    ///<summary>
    ///  Paints the state of the screen.
    ///</summary>
    public final void paint() {
        final Graphics f = AppCanvas.graphics;
        switch (mode) {
        // Mode 0 draws only the title background here.
        case 0: CatanCanvas.drawTitleBackground(); return;
        case 1:
            layout.drawPanel(f, 0, 0, AppCanvas.width,
            AppCanvas.height);
            layout.drawHeader(f, Strings.get(137),
            0, 0, AppCanvas.width);
            font.drawString(f, Strings.get(
                138),
                AppCanvas.centerX, titleY,
                Graphics.HCENTER|Graphics.TOP);

            //The portrait row.
            drawWheel(!CatanCanvas.isDialogShowing());

            //The name and stat rows.
            final int[] eff1 = dialValues[cursor];
            // Rows from bottomY: the name, then a gap of one and a half lines to the first rating,
            // then one line per rating; with lineHeight 12 and bottomY 54 the ratings sit at 72,
            // 84 and 96.
            int y = bottomY;
            font.drawString(f, Strings.get(
                136),
                labelX, y, Graphics.LEFT|
                Graphics.TOP);
            font.drawString(f, currentText, valueX,
            y, Graphics.RIGHT|Graphics.TOP);
            font.drawString(f, Strings.get(
                139),
                labelX, y+= (font.lineHeight*3)/2,
                Graphics.LEFT|Graphics.TOP);
            // Each rating draws that many icons, right-aligned to valueX.
            drawValueRow(eff1[0], y);
            font.drawString(f, Strings.get(
                140),
                labelX, y+= font.lineHeight,
                Graphics.LEFT|Graphics.TOP);
            drawValueRow(eff1[1], y);
            font.drawString(f, Strings.get(141),
                labelX, y+= font.lineHeight,
                Graphics.LEFT|Graphics.TOP);
            drawValueRow(eff1[2], y);
            return;
        case 2:
        case 3:
        case 4:
            layout.drawPanel(f, 0, 0, AppCanvas.width,
            AppCanvas.height);
            layout.drawHeader(f, Strings.get(132),
            0, 0, AppCanvas.width);
            font.drawString(f, Strings.get(
              133),
              AppCanvas.centerX, titleY,
              Graphics.HCENTER|Graphics.TOP);

            //The current portrait, and selection.
            drawWheel(!editing);
            // While typing, an input panel replaces the name row.
            if (editing) {
              final int texty = bottomY;
              final int left = layout.getLeft();
              // x is the panel width between the side margins.
              final int x = AppCanvas.width -
                  layout.getLeft()-layout.getRight();
              // panelHeight fits one text line plus the top and bottom margins.
              final int panelHeight = layout.getTop()+font.lineHeight+
                      layout.getBottom();

              //The input panel.
              layout.drawPanel(f, left, texty, x,
                  panelHeight);
              layout.drawHeader(f, Strings.get(
                134), left,
                texty, x);

              //The entered text.
              //(Shifted left when it does not fit.)
              int l = left << 1;
              // l starts at twice the left margin, and the clip runs from there to x, so text
              // outside that band is cut off.
              final int elementY = texty+layout.getTop();
              f.setClip(l, elementY, x-l,
                  font.lineHeight);
              String z = Capabilities.getText();
              int o = font.stringWidth(z);
              // off is where the cursor glyph goes, the text width less one letter gap; if off
              // plus the cursor width exceeds the room x-l, l shifts left by the overflow, so room
              // 160, off 170 and cursor width 6 move l left by 16 and keep the end visible.
              int off = Math.max(0, o-
                  font.spacing);
              if ((o = off + font.stringWidth(
                  Strings.get(135))) > x-l)
              {
                  l-= o-(x-l);
              }
              font.drawString(f, z, l, elementY,
                  Graphics.LEFT|Graphics.TOP);

              //Text still being composed.
              if (Capabilities.getComposing() != null) {
                  // Text still being composed is drawn at off, where the cursor would sit.
                  font.drawString(f, Capabilities.getComposing(),
                      l+off, elementY,
                      Graphics.LEFT|Graphics.TOP);
              }

              //Blinking cursor.
              blinkTimer+=AppCanvas.timeStep;
              // Subtracting 500 keeps any remainder of the period instead of resetting to zero.
              if (blinkTimer > 500) blinkTimer-= 500;
              if (blinkTimer < 250) {
                z = Strings.get(135);
                font.drawString(f, z, l+off,
                    elementY, Graphics.LEFT|Graphics.TOP);
              }
              // The clip is set back to the full screen before the input mode name is drawn under
              // the panel.
              f.setClip(0, 0, AppCanvas.width,
                  AppCanvas.height);

              //Current input mode.
              font.drawString(f,
                  Capabilities.modeNames[Capabilities.getMode()],
                  left+x, texty+panelHeight,
                  Graphics.RIGHT|Graphics.TOP);
            }
            else {
              // When label, space and name together are at least w wide, they are drawn as one
              // string clipped to w; otherwise the label goes to the left edge and the name to the
              // right.
              final int w = AppCanvas.width - layout.getLeft()-layout.getRight();
              if (font.stringWidth(new StringBuffer(
                  Strings.get(
                      136)).append(" ").append(currentText).toString()) >= w)
              {
                  f.setClip(labelX, bottomY,
                      w, font.lineHeight);
                  font.drawString(f,
                      new StringBuffer(Strings.get(
                      136)).append(
                      " ").append(currentText).toString(),
                      labelX, bottomY,
                      Graphics.LEFT|
                          Graphics.TOP);
                  f.setClip(0, 0,
                      AppCanvas.width, AppCanvas.height);
              }
              else {
                  font.drawString(f,
                      Strings.get(136),
                      labelX, bottomY,
                      Graphics.LEFT|
                          Graphics.TOP);
                  font.drawString(f, currentText,
                      valueX, bottomY,
                      Graphics.RIGHT|
                  Graphics.TOP);
              }
            }
        }
    }

    ///<summary>
    ///  Changes the screen state.
    ///</summary>
    ///<param name="mode">
    ///  State ID.
    ///</param>
    private void enterMode(int mode) {
        // The old mode is committed first, using the old editIndex and cursor.
        commitEdit();
        switch (mode) {
        case 0:
            PinEntryScreen pinEntryScreen = this;
            // Entering the menu refreshes the hints and every slot's label and icon, then calls
            // menu.refresh().
            refreshSelection();
            for (int i = 0; i < pinEntryScreen.slots.length;
                ++i)
            {
               pinEntryScreen.refreshItem(i);
            }
            menu.refresh();
            break;
        case 1:
            // Modes 1 to 4 each load cursor and currentText from the data they edit, so the wheel
            // starts on the stored portrait.
            cursor = savedIndices[editIndex];
            currentText =
            optionValues[savedIndices[editIndex]];
            CatanCanvas.setSelection(2,3);
            break;
        case 2:
            cursor = slotValues[editIndex];
            currentText = slotNames[editIndex];
            CatanCanvas.setSelection(4,3);
            break;
        case 3:
            currentText = playerName;
            cursor = playerValue;
            CatanCanvas.setSelection(4,3);
            break;
        case 4:
            currentText = savedName;
            cursor = savedValue;
            CatanCanvas.setSelection(0,4);
            break;
        }
        // mode is set last, so commitEdit above still sees the old mode.
        this.mode = mode;
    }
    ///<summary>
    ///  Stores the data for the currently edited option.
    ///</summary>
    private void commitEdit() {
        switch (mode) {
        // In mode 0 the menu stores its own choices.
        case 0: menu.store(); break;
        case 1:
            // Mode 1 changes only the preset index, while mode 2 stores both portrait and name;
            // refreshItem then shows the change on the slot.
            savedIndices[editIndex] = cursor;
            refreshItem(editIndex);
            break;
        case 2:
            slotValues[editIndex] = cursor;
            slotNames[editIndex] = currentText;
            refreshItem(editIndex);
            break;
        case 3:
            // Modes 3 and 4 write straight to the static fields that the getters and save read.
            playerName = currentText;
            playerValue = cursor;
            break;
        case 4:
            savedName = currentText;
            savedValue = cursor;
        }
    }

    ///<summary>
    ///  Draws the portrait wheel around the current portrait.
    ///</summary>
    private void drawWheel(boolean flag) {
        //Draws box.
        CatanCanvas.drawTopBar(rowY, 2);
        //draws player icon
        AppCanvas.graphics.drawImage(
            CatanCanvas.getPortrait(cursor, true), AppCanvas.centerX,
            rowY,
            Graphics.HCENTER | Graphics.VCENTER);
        // i is half the width of the large portrait; the two arrows sit just outside it, pushed
        // further out by animFrame.
        int i = CatanCanvas.getPortrait(0, true).getWidth() / 2;
        if (flag) {
            AppCanvas.graphics.drawImage(
                CatanCanvas.getGuiSymbol(12), AppCanvas.centerX - i -
                CatanCanvas.animFrame, rowY,
                Graphics.VCENTER | Graphics.RIGHT);
            AppCanvas.graphics.drawImage(
                CatanCanvas.getGuiSymbol(13), AppCanvas.centerX + i +
                CatanCanvas.animFrame, rowY,
                Graphics.VCENTER | Graphics.LEFT);
        }
        //Draws the neighbouring portraits
        //on both sides.
        i = (AppCanvas.centerX - i)/4;
        // Neighbour spacing is a quarter of the gap between screen centre and the large portrait's
        // edge; centerX 120 and half width 20 give spacing 25, and the left neighbours start at
        // the left margin plus 12.
        int i1 = layout.getLeft()+i/2;
        // The left side shows cursor-3 to cursor-1 moving inward, the right side cursor+3 to
        // cursor+1 from the right margin inward; adding 8 keeps each index in 0 to 7.
        for (int i2 = -3;
            i2 <= -1; ++i2)
        {
            AppCanvas.graphics.drawImage(
            CatanCanvas.getPortrait(
            (cursor + i2 + 8 ) % 8,
            false),
                i1, rowY,
                Graphics.HCENTER | Graphics.VCENTER);
            i1 += i;
        }
        i1 = AppCanvas.width - layout.getRight()-i/2;
        for (int i2 = 3;
            i2 >= 1; --i2)
        {
            AppCanvas.graphics.drawImage(
            CatanCanvas.getPortrait(
            (cursor + i2 + 8) % 8,
            false),
                i1, rowY,
                Graphics.HCENTER | Graphics.VCENTER);
            i1 -= i;
        }
    }
    ///<summary>
    ///  Draws a row of rating icons, right-aligned.
    ///</summary>
    private void drawValueRow(int i, int i1) {
        // Icons are centred on the text line and laid from valueX leftward, one icon width apart;
        // a count of 0 draws nothing.
        final int centerY = i1+(font.lineHeight>>1);
        int i3;
        int x = valueX;
        final Image k = CatanCanvas.getGuiSymbol(19);
        final int iW = k.getWidth();
        for (i3 = 0; i3 < i; ++i3) {
            AppCanvas.graphics.drawImage(k, x, centerY,
            Graphics.VCENTER|Graphics.RIGHT);
            x-= iW;
        }
    }

    ///<summary>
    ///  Builds the list of players from the slot states.
    ///  Slots in state 3 are left out.
    ///</summary>
    public final Vector buildItems() {
        // Walks the slots in order, so list position follows slot order; state 3 slots add
        // nothing.
        Vector Vector = new Vector(4);
        for (int i = 0; i < slots.length; ++i) {
            if (slots[i].selected == 0) {
                Vector.addElement(new Option(slotNames[i],
                    slotValues[i]));
            }
            else {
                if (slots[i].selected == 1) {
                    Vector.addElement(new BlankItem());
                }
                else {
                    if (slots[i].selected == 2) {
                        // A state 2 slot gets a new Unit built from its preset index.
                        Vector.addElement(createComputerPlayer(savedIndices[i]));
                    }
                }
            }
        }
        return Vector;
    }

    ///<summary>
    ///  Returns a new unit with the data of the specified portrait index.
    ///  The returned reference is new.
    ///</summary>
    public static Unit createComputerPlayer(
    int i)
    {
        // i must be 0 to 7 to index dialValues; the name comes from string array 1, the same list
        // as optionValues.
        final String[] itemNames = Strings.getArray(1);
        return new Unit(itemNames[i], dialValues[i][0],
            dialValues[i][1], dialValues[i][2], i);
    }

    ///<summary>
    ///  Builds the labels of the slots that are not in state 3.
    ///</summary>
    public final String[] getItemLabels() {
        // The first pass counts included slots so the array has no gaps; the second pass fills it.
        int i = 0;
        String[] itemLabels;
        int i1 = 0;
        for (int i2 = 0; i2 < slots.length; ++i2) {
            if (slots[i2].selected != 3) {
                ++i;
            }
        }
        itemLabels = new String[i];
        i = 0;
        for (int i2 = 0; i2 < slots.length; ++i2) {
            if (slots[i2].selected != 3) {
                String s = null;
                // Numbers count only included slots, so they run from 1 upward without skipping.
                String z = String.valueOf(++i);
                if (slots[i2].selected == 0) {
                    s = slotNames[i2];
                }
                else {
                    if (slots[i2].selected == 2) {
                        s = optionValues[savedIndices[i2]];
                    }
                    else {
                        // Any other included slot is in state 1.
                        s = Strings.get(125);
                    }
                }
                itemLabels[i1++] = Strings.get(14,
                    new String[] { z, s });
            }
        }
        return itemLabels;
    }

    ///<summary>
    ///  Writes the player settings, for future use.
    ///</summary>
    public static void save(
    DataOutputStream dataOutputStream)
    throws IOException {
        // The order written here must match load field for field; portrait indices and states go
        // out as single bytes, which hold the values 0 to 8 used here.
        dataOutputStream.writeUTF(savedName);
        dataOutputStream.writeByte(savedValue);
        dataOutputStream.writeUTF(playerName);
        dataOutputStream.writeByte(playerValue);
        for (int i = 0; i < slotNames.length; ++i) {
            dataOutputStream.writeUTF(slotNames[i]);
            dataOutputStream.writeByte(slotValues[i]);
        }
        for (int i = 0; i < slotStates.length; ++i) {
            dataOutputStream.writeByte(slotStates[i]);
        }
        for (int i = 0; i < savedIndices.length; ++i) {
            dataOutputStream.writeByte(savedIndices[i]);
        }
    }
    ///<summary>
    ///  Reads saved player settings from an input stream.
    ///</summary>
    public static void load(
    DataInputStream dataInputStream)
    throws IOException {
        savedName = dataInputStream.readUTF();
        savedValue = dataInputStream.readByte();
        playerName = dataInputStream.readUTF();
        playerValue = dataInputStream.readByte();
        for (int i = 0; i < slotNames.length; ++i) {
            slotNames[i] = dataInputStream.readUTF();
            slotValues[i] = dataInputStream.readByte();
        }
        for (int i = 0; i < slotStates.length; ++i) {
            slotStates[i] = dataInputStream.readByte();
        }
        for (int i = 0; i < savedIndices.length; ++i) {
            savedIndices[i] = dataInputStream.readByte();
        }
        // After reading, cursor and currentText start from slot 0's data.
        cursor = slotValues[0];
        currentText = slotNames[0];
    }
    ///<summary>
    ///  Resets the settings to defaults.
    ///</summary>
    public static void reset() {
        // Blank names are replaced by defaults when a screen is built; the defaults make slot 0
        // custom with portrait 4, slots 1 and 2 presets 1 and 2, and slot 3 left out.
        playerName = savedName = "";
        savedValue = 0;
        playerValue = 4;
        for (int i = 0; i < slotNames.length; ++i) {
            slotNames[i] = "";
        }
        slotValues[0] = 4;
        slotValues[1] = 1;
        slotValues[2] = 2;
        slotValues[3] = 3;
        savedIndices[0] = 0;
        savedIndices[1] = 1;
        savedIndices[2] = 2;
        savedIndices[3] = 3;
        slotStates[0] = 0;
        slotStates[1] = 2;
        slotStates[2] = 2;
        slotStates[3] = 3;
    }
}
