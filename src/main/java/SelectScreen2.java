/*
 * Runs one exchange screen through numbered modes. In mode 0 the player composes a cost and a gain
 * in the shared panel and sends them. Mode 2 only draws a centered message and ignores keys. Mode
 * 1 lists the replies gathered in the controller's pending choices and applies a chosen one as two
 * targeted transfers, while mode 3 lets a recipient answer a received offer. The first constructor
 * starts in mode 0 with the trade partners as slots; the second starts in mode 3 with the incoming
 * offer. onShow calls setMode to prepare the panel and selection, after which handleInput and
 * drawScreen branch on the same mode field.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
* 选择屏幕，有三种模式：
<ol>
<li>0：设置并发送选择。
<li>1：从收到的回应中挑选一个并执行双向转移。
<li>2：等待回应。
<li>3：回应别人的选择：接受、还价或拒绝。
</ol>
*/
public final class SelectScreen2 extends BaseScreen {
    /**
     * 最近一个发送选择的屏幕。
     */
    public static BaseScreen activeScreen = null;
    /**
     * Mode value 0, 1, 2 or 3, read by handleInput, drawScreen and setMode.
     */
    private int        mode               = 0;
    private final MenuPanel      panel;
    private final Director controller;
    private final MainMenuScreen     view;
    /**
     * Index into slots and states for the highlighted reply in mode 1; setMode(0) resets it to -1.
     */
    private int              selected           = -1;
    private Vector           entries;
    private Choice           pending;
    /**
     * Per-reply state written by classify: 2 for not ready, 1 for a match with the sent offer, 3
     * for a differing reply this item can pay, and 4 for one it cannot; classify indexes it by
     * reply position.
     */
    private final int[]              states             = new int[3];
    /**
     * True when at least one reply was ready; it picks message code 27 over 26 when the sender
     * cancels in mode 1.
     */
    private boolean          hasReady;
    private final Vector             slots;
    /**
     * Panel row selected when the offer was sent, restored when the screen returns to mode 0.
     */
    private int              savedIndex;
    /**
     * Item current in the director before mode 3 showed this screen's item; answer shows it again.
     */
    private Item             holder;

    public SelectScreen2(Item item, MainMenuScreen view) {
        super(item, false);
        panel = GameController.getTracker();
        controller = GameController.getDirector();
        this.view  = view;
        slots = GameController.getGame().getTradePartners();
        // Old replies are cleared so that mode 1 reads only answers to this screen's offer.
        GameController.getPendingChoices().removeAllElements();
        panel.clearList();
    }

    public SelectScreen2(Item item, Choice offer) {
        super(item, false);
        panel = GameController.getTracker();
        controller = GameController.getDirector();
        view = null;
        slots = null;
        pending = offer;
        // Starting in mode 3 makes onShow prepare the reply view for the received offer.
        mode = 3;
    }

    public final void onShow() {
        super.onShow();
        // setMode runs on every show, so the panel and selection are rebuilt for the current mode.
        setMode(mode);
    }

    public final void handleInput() {
        switch (mode) {
        case 0:
            if (Capabilities.isPressed(10)) {
                GameController.getPendingChoices().removeAllElements();
                GameController.pushScreen(view);
                close();
            } else if (Capabilities.isPressed(23) && view.isEndTurnEnabled()) {
                hideDialogs();
                close();
                return;
            } else if (Capabilities.isPressed(9)
                    || Capabilities.isPressed(4)) {
                // Sending needs at least one unit on each side; otherwise a dialog is shown.
                if (canStart()) {
                    savedIndex = panel.getSelectedIndex();
                    pending = new Choice(item, panel.getCost(), panel
                            .getGain());
                    ((Option) item).attach(this);
                    activeScreen = this;
                    if (GameController.isMultiplayer()) {
                        Flags.active = true;
                    }
                    // Mode is set to 2 before sending, and if activeScreen has been cleared by the
                    // time sendTradeOffer returns, the screen closes at once.
                    setMode(2);
                    GameController.sendTradeOffer(item, pending);
                    if (activeScreen == null) {
                        close();
                    }
                } else {
                    CatanCanvas.showDialog(Strings.get(53),
                            Strings.get(217));
                }
            } else {
                panel.refreshRows();
                updateSoftKeys();
            }
            break;
        case 1:
            if (Capabilities.isPressed(10)) {
                GameController.getPendingChoices().removeAllElements();
                // Cancelling in multiplayer sends two bytes, 27 if any reply was ready or else 26,
                // followed by this item's id; a server broadcasts it and a client uses
                // sendMessage.
                if (GameController.getSender().isMultiplayer()) {
                    byte[] payload = new byte[] {
                            hasReady ? (byte) 27 : (byte) 26,
                            (byte) item.getId() };
                    Message choice = GameMessageHandler
                            .wrapMessage(payload);
                    if (GameController.overlay.isServer()) {
                        GameController.overlay.sendToAll(choice);
                    } else {
                        GameController.overlay.sendMessage(choice);
                    }
                }
                setMode(0);
            } else if (Capabilities.isPressed(4)
                    || Capabilities.isPressed(9)) {
                // Only replies in state 1 or 3 can be applied; states 2 and 4 show a dialog naming
                // the replier.
                if (states[selected] == 1 || states[selected] == 3) {
                    Choice applied = entryFor(selected);
                    // applied.cost is passed with item before applied.item, and applied.gain with
                    // that order reversed, matching the reply's view of cost as what the offerer
                    // gives.
                    GameController.sendTargetedTransfer(item,
                            applied.cost, item, applied.item, true);
                    GameController.sendTargetedTransfer(item,
                            applied.gain, applied.item, item, false);
                    GameController.getPendingChoices()
                            .removeAllElements();
                    // The mode is reset directly rather than through setMode; in single-player the
                    // screen is queued again before it closes.
                    mode = 0;
                    if (!GameController.isMultiplayer()) {
                        GameController.queueScreen(this);
                    }
                    close();
                } else {
                    // State 2 (not ready) and state 4 (cannot pay) use different messages, 50 and
                    // 51.
                    String name = entryFor(selected).item.getName();
                    if (states[selected] == 2) {
                        CatanCanvas.showDialog(Strings.get(53),
                                Strings.get(50, name));
                    } else {
                        CatanCanvas.showDialog(Strings.get(53),
                                Strings.get(51, name));
                    }
                }
            } else if (Capabilities.isPressed(0)) {
                // moveSelection wraps, so moving up from 0 goes to the last slot.
                moveSelection(selected - 1);
            } else if (Capabilities.isPressed(1)) {
                moveSelection(selected + 1);
            }
            break;
        case 3:
            if (Capabilities.isPressed(10)) {
                // Key 10 answers with state 2; confirming answers with state 1, but only after
                // both totals pass and this item can afford the panel cost.
                answer(2);
            } else if (Capabilities.isPressed(9) || Capabilities.isPressed(4)) {
                if (!canStart()) {
                    CatanCanvas.showDialog(Strings.get(53), Strings.get(217));
                } else if (!item.canAfford(panel.getCost())) {
                    CatanCanvas.showDialog(Strings.get(53), Strings.get(51, pending.item.getName()));
                } else {
                    answer(1);
                }
            } else {
                panel.refreshRows();
                updateSoftKeys();
            }
            break;
        default:
            break;
        }
    }

    // the reply, seen from the offerer: what the offerer gives and gets
    private void answer(int state) {
        // setMode(3) filled the panel with the offer's sides swapped, so swapping back gives the
        // offerer's view: an offer with cost [2,0,...] and gain [0,1,...] shows this player cost
        // [0,1,...], and the reply again has cost [2,0,...] and gain [0,1,...].
        Choice reply = new Choice(item, panel.getGain(), panel.getCost());
        reply.target = pending.target;
        reply.state = state;
        // The director's earlier item is restored before the screen closes and the reply is sent.
        controller.showPlayer(holder);
        close();
        GameController.sendTradeReply(item, reply);
    }

    private void moveSelection(int index) {
        // Adding the size before the modulo keeps -1 in range: with 3 slots, -1 gives 2 and 3
        // gives 0.
        selected = (index + slots.size()) % slots.size();
        updateSoftKeys();
    }

    private void updateSoftKeys() {
        // Modes 0 and 3 use first value 0 when canStart holds and 2 when it does not; mode 1 uses
        // 0 for replies in state 1 or 3 and 2 for state 2 or 4; mode 2 leaves the values
        // unchanged.
        if (mode == 0 || mode == 3) {
            if (canStart()) {
                CatanCanvas.setSelection(0, 3);
                return;
            }
            CatanCanvas.setSelection(2, 3);
            return;
        }
        if (mode == 1) {
            switch (states[selected]) {
            case 1:
            case 3:
                CatanCanvas.setSelection(0, 3);
                break;
            case 2:
            case 4:
                CatanCanvas.setSelection(2, 3);
                break;
            default:
                break;
            }
        }
    }

    private boolean canStart() {
        // Both totals come from the panel, so a valid offer needs at least one unit given and one
        // received.
        return panel.getCostTotal() >= 1 && panel.getGainTotal() >= 1;
    }

    protected final void drawScreen() {
        switch (mode) {
        case 0:
            panel.reset();
            // Mode 0 rebuilds the panel every frame with the trade partners as its items.
            panel.setItems(slots, null, true, -1);
            panel.drawTitle(Strings.get(219));
            panel.showHeader();
            panel.drawFooter(Strings.get(197));
            break;
        case 1:
            panel.reset();
            panel.drawFooter(Strings.get(197));
            Choice applied = entryFor(selected);
            // The reply view takes the slot list, the highlighted index, the states, and the name
            // of the replier behind that slot.
            panel.drawReplies(slots, selected, states, applied.item.getName());
            panel.addChoice(applied);
            panel.drawTitle(Strings.get(221));
            panel.drawSentOffer(pending);
            break;
        case 2:
            panel.reset();
            panel.drawFooter(Strings.get(197));
            AppCanvas.splash.drawString(AppCanvas.graphics, Strings.get(220),
                    AppCanvas.centerX, AppCanvas.centerY, Graphics.HCENTER | Graphics.VCENTER);
            break;
        case 3:
            panel.reset();
            panel.drawTitle(Strings.get(3, new String[] {item.getName(), pending.item.getName()}));
            panel.showHeader();
            panel.drawFooter(Strings.get(197));
            break;
        default:
            break;
        }
        // The player bar and HUD are drawn after the mode content in every mode.
        CatanCanvas.drawPlayerBar(item.getId());
        controller.paintHud(item);
    }

    public final void setMode(int m) {
        mode = m;
        switch (mode) {
        case 0:
            // Returning to mode 0 discards the replies and the sent offer and restores the saved
            // panel row.
            entries = null;
            pending = null;
            selected = -1;
            panel.bindItem(item);
            panel.selectIndex(savedIndex);
            updateSoftKeys();
            break;
        case 1:
            // The multiplayer flag set when the offer was sent is cleared once the replies are
            // shown.
            if (GameController.isMultiplayer()) {
                Flags.active = false;
            }
            entries = GameController.getPendingChoices();
            Vector rotated = new Vector(entries.size());
            // order the responses by seat, starting after the active player
            int seat = GameController.getGame().getCurrentPlayer().getId();
            for (int next = seat + 1; next < GameController.getGame().getPlayerCount(); next++) {
                for (int i = 0; i < entries.size(); i++) {
                    Choice choice = (Choice) entries.elementAt(i);
                    if (choice.item.getId() == next) {
                        rotated.addElement(choice);
                        break;
                    }
                }
            }
            for (int next = 0; next < seat; next++) {
                for (int i = 0; i < entries.size(); i++) {
                    Choice choice = (Choice) entries.elementAt(i);
                    if (choice.item.getId() == next) {
                        rotated.addElement(choice);
                        break;
                    }
                }
            }
            entries = rotated;
            panel.clearList();
            // classify runs on the reordered list, so the states index follows this seat order.
            classify(entries);
            updateSoftKeys();
            break;
        case 2:
            CatanCanvas.setSelection(-1, -1);
            break;
        case 3:
            // The director's current item is saved before this item is shown.
            holder = controller.getCurrentItem();
            controller.showPlayer(item);
            panel.bindItem(item);
            panel.clearList();
            panel.selectIndex(0);
            // The offer's gain becomes this player's cost and its cost becomes this player's gain,
            // five resources each.
            System.arraycopy(pending.gain, 0, panel.getCost(), 0, 5);
            System.arraycopy(pending.cost, 0, panel.getGain(), 0, 5);
            updateSoftKeys();
            break;
        default:
            break;
        }
    }

    private void classify(Vector items) {
        // Every state starts at 2, and only ready replies are upgraded.
        selected = -1;
        hasReady = false;
        for (int i = 0; i < states.length; i++) {
            states[i] = 2;
        }
        for (int i = 0; i < items.size(); i++) {
            Choice current = (Choice) items.elementAt(i);
            if (!current.isReady()) {
                continue;
            }
            hasReady = true;
            // The first reply in state 1 or 3 becomes selected; when there is none, index 0 is
            // used.
            if (current.matches(pending)) {
                states[i] = 1;
                if (selected == -1) {
                    selected = i;
                }
            } else {
                boolean canPay = true;
                for (int resource = 0; resource < 5; resource++) {
                    // A reply is affordable only when this item holds at least the reply's cost in
                    // each of the five resources.
                    if (current.cost[resource] > item.getResource(resource)) {
                        canPay = false;
                        break;
                    }
                }
                if (canPay) {
                    states[i] = 3;
                    if (selected == -1) {
                        selected = i;
                    }
                } else {
                    states[i] = 4;
                }
            }
        }
        if (selected == -1) {
            selected = 0;
        }
    }

    /**
     * Finds the reply whose item is the same object as the slot's item, or null when there is
     * none.
     */
    private Choice entryFor(int slotIndex) {
        Item slotItem = (Item) slots.elementAt(slotIndex);
        for (int i = 0; i < entries.size(); i++) {
            Choice choice = (Choice) entries.elementAt(i);
            if (choice.item == slotItem) {
                return choice;
            }
        }
        return null;
    }
}
