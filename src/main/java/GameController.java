/*
 * Runs one match from static state. startGame resets the queues and builds the board, players and
 * deck, initialize creates the input, cursor, director and menu helpers, and start makes the first
 * queued screen current. The canvas sends each event to handleInput, handleAlternate or
 * handleConfirm, which give it to the first of these that exists: the turn menu, then the head of
 * the action queue unless actions are blocked, then the current screen. Screens wait in
 * pendingScreens until showNextScreen promotes them, and actions wait in actionQueue until
 * dismissAction removes them. The send methods encode moves with GameMessageHandler and pass the
 * bytes to the sender's deliver.
 */
import java.util.Vector;

public final class GameController {
    /**
     * Set by startGame and cleared by release; nearly every method dereferences it, so startGame
     * must run first.
     */
    private static Game game;
    /**
     * This and the next three helpers are built by initialize and cleared by shutdown, so their
     * getters return null outside that window.
     */
    private static InputHandler inputHandler;
    private static MenuPanel tracker;
    private static CursorNavigator renderer;
    private static Director director;
    /**
     * pushScreen adds at the front, queueScreen at the back, and showNextScreen takes the front
     * element.
     */
    private static final Vector pendingScreens;
    /**
     * Null when pendingScreens ran dry; handleConfirm then treats the game as idle and sends a
     * request or starts a load task.
     */
    private static BaseScreen currentScreen;
    /**
     * Raised whenever a screen becomes current, so the next input routed to it calls onShow once
     * before forwarding.
     */
    private static boolean screenStarted;
    /**
     * Only the head element receives input; later actions wait until dismissAction removes the
     * head.
     */
    private static final Vector actionQueue;
    /**
     * While true, the queued actions get no input and events fall through to the current screen;
     * startTurnPhase sets it and endTurnPhase clears it.
     */
    private static boolean actionBlocked;
    private static boolean noticeShown;
    /**
     * When true, endTurn and finishAction skip advancing the turn, canSave refuses, and an idle
     * confirm starts load task 18.
     */
    private static boolean multiplayer;
    /**
     * Chooses how endTurn closes a turn: finishTurn directly instead of finishAction, and
     * checkVictory then checks for a level-up.
     */
    private static boolean quickMode;
    private static boolean advancedMode;
    /**
     * Trade replies, kept sorted by player id through addChoice and emptied by sendTradeOffer.
     */
    private static final Vector pendingChoices;
    /**
     * Not assigned in this class, yet resetState and handleConfirm call instance methods on it
     * when the sender reports a networked game.
     */
    public static Overlay overlay;
    private static GameMessageHandler sender;
    /**
     * Makes handleConfirm send the idle request only once; start clears it again.
     */
    static boolean requestSent;
    private static boolean unitLost;
    /**
     * When non-null this menu takes every input ahead of actions and screens.
     */
    static MainMenuScreen turnController;

    static {
        pendingScreens = new Vector();
        screenStarted = false;
        actionQueue = new Vector();
        actionBlocked = false;
        noticeShown = false;
        multiplayer = false;
        quickMode = false;
        advancedMode = false;
        pendingChoices = new Vector(3);
    }

    /**
     * Clears per-match state, then binds a new GameMessageHandler to this game before the board,
     * players and deck are set up. screenStarted, actionBlocked and requestSent are not reset
     * here; start clears requestSent.
     */
    public static void startGame(Game game, boolean multi, boolean quick, boolean advanced) {
        unitLost = false;
        currentScreen = null;
        turnController = null;
        actionQueue.removeAllElements();
        pendingScreens.removeAllElements();
        noticeShown = false;
        GameController.game = game;
        sender = new GameMessageHandler(game);
        multiplayer = multi;
        quickMode = quick;
        advancedMode = advanced;
        game.setupBoard();
        game.setupPlayers();
        game.setupDeck();
    }

    /**
     * Reads game.getDeck, so it needs a game whose deck exists, as startGame leaves it. The
     * director first shows the player at index 0.
     */
    public static void initialize(Game game) {
        inputHandler = new InputHandler(game.getDeck());
        renderer = new CursorNavigator(game.getDeck(), inputHandler);
        director = new Director(game, AppCanvas.splash, CatanCanvas.miniDigitsA, CatanCanvas.miniDigitsB);
        tracker = new MenuPanel();
        director.showPlayer(game.getPlayer(0));
    }

    /**
     * Clears requestSent so an idle confirm may send its request again, then promotes the first
     * pending screen or leaves none current.
     */
    public static void start() {
        requestSent = false;
        showNextScreen();
    }

    /**
     * Skips pendingScreens entirely but still marks the screen as new so onShow runs on the next
     * input.
     */
    public static void setScreen(BaseScreen screen) {
        currentScreen = screen;
        screenStarted = true;
    }

    /**
     * Methods that read game or sender afterwards throw NullPointerException until startGame runs
     * again; System.gc is only a hint to the VM.
     */
    public static void release() {
        game = null;
        sender = null;
        System.gc();
    }

    public static void shutdown() {
        InputHandler.shutdown();
        Director.release();
        inputHandler = null;
        renderer = null;
        director = null;
        tracker = null;
    }

    /**
     * Offline, a networked sender first gets menu screen 6 pushed to the front. Without quickMode,
     * finishAction hands over, advances the turn and promotes a screen itself, hence the return.
     * In quickMode the player finishes its own turn and the screen is promoted here. With the
     * multiplayer flag set only the screen is promoted.
     */
    public static void endTurn() {
        if (!multiplayer) {
            if (sender.isMultiplayer()) {
                pushScreen(new MenuScreen(6));
            }
            if (!quickMode) {
                finishAction(game.getCurrentPlayer(), null);
                return;
            }
            handOverIfNeeded(game.getCurrentPlayer(), null);
            game.getCurrentPlayer().finishTurn();
        }
        showNextScreen();
    }

    public static void resetState(boolean finished) {
        int task;
        if (sender.isMultiplayer()) {
            // A networked game sends its quit and waits before the head action and the current
            // screen are closed.
            overlay.sendQuitAndWait();
            if (!actionQueue.isEmpty()) {
                ((Action) actionQueue.firstElement()).close();
            }
            if (currentScreen != null) {
                currentScreen.close();
            }
        }
        if (!actionQueue.isEmpty()) {
            // each close takes an action off the queue: close every action still queued once
            Action[] queued = new Action[actionQueue.size()];
            // Iterating a snapshot keeps the loop index valid while the queue shrinks under close.
            actionQueue.copyInto(queued);
            for (int i = 0; i < queued.length; ++i) {
                queued[i].close();
            }
        }
        currentScreen = null;
        turnController = null;
        // Cleared again in case a close call added or left elements.
        actionQueue.removeAllElements();
        pendingScreens.removeAllElements();
        // Picks the load task: a finished game whose current player is kind 0 gives 29 with story
        // 2 in advanced mode, else 28; any other kind gives 29 with story 1 in advanced mode, else
        // 5. An unfinished game gives 18 with the multiplayer flag set, else 5.
        if (finished) {
            if (game.getCurrentPlayer().getKind() == 0) {
                if (advancedMode) {
                    StoryScreen.start(2);
                    task = 29;
                } else {
                    task = 28;
                }
            } else if (advancedMode) {
                StoryScreen.start(1);
                task = 29;
            } else {
                task = 5;
            }
        } else if (multiplayer) {
            task = 18;
        } else {
            task = 5;
        }
        CatanCanvas.startLoadTask(task);
    }

    public static CursorNavigator getRenderer() {
        return renderer;
    }

    public static InputHandler getInputHandler() {
        return inputHandler;
    }

    public static Director getDirector() {
        return director;
    }

    public static BaseScreen getCurrentScreen() {
        return currentScreen;
    }

    public static GameMessageHandler getSender() {
        return sender;
    }

    public static MenuPanel getTracker() {
        return tracker;
    }

    public static Item getCurrentPlayer() {
        return game.getCurrentPlayer();
    }

    public static Game getGame() {
        return game;
    }

    /**
     * An outgoing MenuScreen hides its dialogs before it is replaced; with nothing pending the
     * current screen becomes null instead.
     */
    private static void showNextScreen() {
        if (!pendingScreens.isEmpty()) {
            BaseScreen obj;
            if ((obj = GameController.currentScreen) instanceof MenuScreen) {
                ((MenuScreen) obj).hideDialogs();
            }
            currentScreen = (BaseScreen) pendingScreens.firstElement();
            pendingScreens.removeElementAt(0);
            screenStarted = true;
        } else {
            currentScreen = null;
        }
    }

    /**
     * Pushes the canvas selection and blocks the action queue, so it must be paired with
     * endTurnPhase, which pops the selection and unblocks. The menu is built for the current
     * player, marked early before stage 2, with only items 4, 6 and 8 enabled.
     */
    public static void startTurnPhase() {
        CatanCanvas.pushSelection();
        actionBlocked = true;
        Item item = game.getCurrentPlayer();
        boolean earlyStage = game.getStage() < 2;
        (turnController = new MainMenuScreen(item, null, earlyStage, 1, true)).setItemEnabled(0, false);
        turnController.setItemEnabled(1, false);
        turnController.setItemEnabled(2, false);
        turnController.setItemEnabled(3, false);
        turnController.setItemEnabled(4, true);
        turnController.setItemEnabled(5, false);
        turnController.setItemEnabled(6, true);
        turnController.setItemEnabled(7, false);
        turnController.setItemEnabled(8, true);
        turnController.refresh();
    }

    public static void endTurnPhase() {
        turnController = null;
        CatanCanvas.popSelection();
        actionBlocked = false;
    }

    /**
     * Removing the head lets the next queued action receive input; only a call on an empty queue
     * promotes the next screen.
     */
    public static void dismissAction() {
        if (!actionQueue.isEmpty()) {
            actionQueue.removeElementAt(0);
            if (actionQueue.size() > 0) {
                return;
            }
        } else {
            showNextScreen();
        }
    }

    public static void queueScreen(BaseScreen screen) {
        pendingScreens.addElement(screen);
    }

    /**
     * Inserts at the front, so pushing A then B shows B before A; checkVictory relies on this to
     * show its dialog before the defeat notice.
     */
    public static void pushScreen(BaseScreen screen) {
        pendingScreens.insertElementAt(screen, 0);
    }

    public static void skipCurrentScreen() {
        showNextScreen();
    }

    /**
     * Clearing started makes handleAlternate and handleConfirm call onShow when this action
     * reaches the head.
     */
    public static void enqueueAction(Action action) {
        action.started = false;
        actionQueue.addElement(action);
    }

    public static void setActionBlocked(boolean blocked) {
        actionBlocked = blocked;
    }

    /**
     * Only players that currently carry labels get an empty label.
     */
    public static void clearPlayerLabels() {
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            Item obj;
            if ((obj = game.getPlayer(i)).getLabels().size() != 0) {
                obj.setLabel("");
            }
        }
    }

    /**
     * A null vector means every player receives the label.
     */
    public static void setLabelExcept(String label, Vector vector) {
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            Item item;
            Item obj = (item = game.getPlayer(i));
            if (vector == null || !vector.contains(item)) {
                obj.setLabel(label);
            }
        }
    }

    /**
     * Acts only once the score reaches the winning total. Rank 0 uses string 6, rank 1 string 7,
     * and higher ranks string 0 with the rank filled in. For a kind-0 player its index becomes the
     * selected portrait.
     */
    public static void checkVictory(Item item) {
        if (game.getScore(item) >= game.getPointsToWin()) {
            int rank = game.getRank(item);
            unitLost = true;
            String text;
            if (rank == 0) {
                text = Strings.get(6, item.getName());
            } else if (rank == 1) {
                text = Strings.get(7, item.getName());
            } else {
                text = Strings.get(0, new String[]{item.getName(), String.valueOf(rank)});
            }
            pushScreen(new DefeatNotice(item));
            if (item.getKind() == 0) {
                CatanCanvas.selectedPortrait = item.getIndex();
                if (quickMode) {
                    CatanCanvas.checkLevelUp();
                }
            }
            DialogFactory dialog;
            // Pushed after the DefeatNotice, so this dialog comes first and the notice follows.
            pushScreen(dialog = new DialogFactory(Strings.get(50), text));
            noticeShown = true;
            // A SelectScreen2 or MenuScreen that is current gets replaced at once, so the dialog
            // appears without waiting for that screen to finish.
            if (currentScreen instanceof SelectScreen2) {
                showNextScreen();
            }
            BaseScreen obj;
            if ((obj = currentScreen) instanceof MenuScreen) {
                showNextScreen();
            }
        }
    }

    public static void sendRandomSpeech(Item item, String title, String[][] texts, boolean flag) {
        // Only items of kind 1 pass this test; the line is picked uniformly from the row at the
        // item's index.
        if (item.getKind() == 1 && (item.getKind() != 2 || item.isRemoteComputer()))
            sendSpeech(item, title, texts[item.getIndex()][Game.random.nextInt(texts[item.getIndex()].length)], flag);
    }

    public static void sendSpeech(Item item, String title, String text, boolean flag) {
        // Speech is dropped, not deferred, when notices are off or the stage is below 2.
        if (SettingsScreen.isNoticesEnabled() && game.getStage() >= 2) {
            Notice notice;
            enqueueAction(notice = new Notice(item, title, text, flag));
        }
    }

    public static void sendCombatUpdate(Item item, Item target, String title, String text, boolean flag, boolean otherFlag) {
        byte[] data = GameMessageHandler.encodeChat(item, target, title, text, flag, otherFlag);
        sender.deliver(data);
    }

    public static void sendComputerRobber(Item item, boolean flag) {
        // The game picks the hex for the item, so no player choice is involved.
        byte[] data = GameMessageHandler.encodePlaceRobber(item, game.pickRobberHex(item, flag), flag);
        sender.deliver(data);
    }

    public static void sendPlayDevelopmentCard(Item item, int status) {
        // Message type 19 carries the id and status as single bytes; the casts keep only the low
        // eight bits.
        sender.deliver(new byte[]{19, (byte) item.getId(), (byte) status});
    }

    public static void sendPlayKnight(Item item) {
        // The play-card message with status 4 goes out before the robber start, so receivers see
        // them in that order.
        sendPlayDevelopmentCard(item, 4);
        sender.deliver(GameMessageHandler.encodeStartRobber(item));
    }

    public static void sendCity(Move move, Item item, boolean flag) {
        byte[] data = GameMessageHandler.encodeCity(move, item, flag);
        sender.deliver(data);
    }

    public static void sendSettlement(Move move, Item item, boolean flag) {
        byte[] data = GameMessageHandler.encodeSettlement(move, item, flag);
        sender.deliver(data);
    }

    public static void sendRoadOrShip(Battle battle, int index, Item item, boolean flag) {
        byte[] data = GameMessageHandler.encodeRoadOrShip(battle, index, item, flag);
        sender.deliver(data);
    }

    public static void sendCardPlay(Battle battle, Item item) {
        byte[] data = GameMessageHandler.encodeBattleEnd(battle, item);
        sender.deliver(data);
    }

    public static void sendCardSwap(Item item, Card card, Card otherCard) {
        byte[] data = GameMessageHandler.encodeMove(item, card, otherCard);
        sender.deliver(data);
    }

    public static void sendRobber(Item item, Card card, boolean flag) {
        sender.deliver(GameMessageHandler.encodePlaceRobber(item, card, flag));
    }

    public static Vector getPendingChoices() {
        return pendingChoices;
    }

    public static void sendTradeReply(Item item, Choice choice) {
        sender.deliver(GameMessageHandler.encodeTrade(item, choice, true));
    }

    public static int countReadyChoices() {
        int count = 0;
        for (int i = 0; i < pendingChoices.size(); ++i) {
            if (((Choice) pendingChoices.elementAt(i)).isReady()) {
                count++;
            }
        }
        return count;
    }

    public static void sendTradeOffer(Item item, Choice choice) {
        // Old replies are dropped first, so countReadyChoices only sees replies added after this
        // offer.
        pendingChoices.removeAllElements();
        sender.deliver(GameMessageHandler.encodeTrade(item, choice, false));
    }

    public static void sendSteal(Item item, Item target) {
        // Example: counts {2,0,1} give weights [0,0,2], so index 0 is chosen two times in three. A
        // target holding nothing sends no message. picks has five slots, so every counts index
        // must be below 5.
        int[] counts = target.getCounts();
        // one entry per held unit, so the random pick is weighted by the counts
        Vector weights = new Vector(counts.length);
        for (int i = 0; i < counts.length; ++i) {
            for (int j = 0; j < counts[i]; ++j) {
                weights.addElement(new Integer(i));
            }
        }
        Vector candidates;
        if (!(candidates = weights).isEmpty()) {
            int chosen = (Integer) candidates.elementAt(Game.random.nextInt(candidates.size()));
            int[] picks;
            (picks = new int[5])[chosen] = 1;
            sendTransfer(item, target, picks, item, true);
        }
    }

    public static void sendDiscard(Item item, int[] counts) {
        sender.deliver(GameMessageHandler.encodeDiscard(item, counts));
    }

    public static void sendSingleValue(Item item, int value) {
        // The value rides in the sixth slot of a six-slot array with the other slots zero.
        int[] counts = new int[]{0, 0, 0, 0, 0, value};
        sender.deliver(GameMessageHandler.encodeUpgrade(item, counts));
    }

    public static void sendExtendedCounts(Item item, int[] counts) {
        sender.deliver(GameMessageHandler.encodeSpecial(item, counts));
    }

    public static void sendTransfer(Item item, Item target, int[] deltas, Item initiator, boolean flag) {
        sender.deliver(GameMessageHandler.encodeCombatResult(item, target, deltas, initiator, flag));
    }

    public static void sendTargetedTransfer(Item item, int[] counts, Item other, Item trade, boolean isTrade) {
        // Either the other player or the trade partner must be given.
        Debug.check(other != null || trade != null);
        sender.deliver(GameMessageHandler.encodeCombat(item, counts, other, trade, isTrade));
    }

    /**
     * Each other player holding the resource produces its own message; gains only ever has slot
     * res written, so each message carries that player's whole amount. Example: opponents holding
     * 3 and 0 give one message with 3.
     */
    public static void playMonopoly(Item item, int res) {
        Vector players = game.getPlayers();
        int[] gains = new int[5];
        for (int i = 0; i < players.size(); ++i) {
            Item other;
            int amount;
            if ((amount = (other = (Item) players.elementAt(i)).getResource(res)) > 0 && other != item) {
                gains[res] = amount;
                sendTargetedTransfer(item, gains, other, item, false);
            }
        }
    }

    /**
     * Before stage 2 the player's turn is skipped. At stage 2, sub-stage 0 every player is marked
     * ready before the current one takes its turn. The first-round notice appears only for a local
     * offline game at stage 0, sub-stage 0.
     */
    protected static void finishAction(Item item, Item other) {
        handOverIfNeeded(item, other);
        item.resetStatus();
        if (!multiplayer) {
            if (game.getStage() == 0 && game.getSubStage() == 0 && !sender.isMultiplayer()) {
                String text = Strings.get(8, item.getName());
                enqueueAction(new Notice(Strings.get(51), text));
            }
            if (game.getStage() < 2) {
                item.skipTurn();
            } else {
                if (game.getStage() == 2 && game.getSubStage() == 0) {
                    for (int i = 0; i < game.getPlayerCount(); ++i) {
                        game.getPlayer(i).markReady();
                    }
                }
                item.takeTurn();
            }
        }
        showNextScreen();
    }

    private static void handOverIfNeeded(Item item, Item other) {
        // The director switches to the item only for a kind-0 item that differs from the other one
        // and that the sender reports as movable.
        if (item != other && item.getKind() == 0 && sender.isMovable(item.getId())) {
            director.showPlayer(item);
        }
    }

    public static void sendRoll(Item item) {
        sender.deliver(sender.encodeRoll(item));
    }

    /**
     * Each card matching the roll pays 1 per present move, or 2 for a double, to the move's owner;
     * level-5 cards also count toward captures. Example: a double on a level-5 card and a single
     * elsewhere give that owner a total of 3 and captures of 2.
     */
    public static void processTurnResults(int roll) {
        int[] totals = new int[game.getPlayerCount()];
        int[] captureCounts = new int[game.getPlayerCount()];
        Vector cards = game.getDeck().cardsFor(roll);
        for (int i = 0; i < cards.size(); ++i) {
            Card card;
            Card obj = (card = (Card) cards.elementAt(i));
            for (int j = 0; j < 6; ++j) {
                Move move;
                if ((move = obj.getMove(j)).isPresent()) {
                    Item item = move.getOwner();
                    int amount = move.isDouble() ? 2 : 1;
                    totals[item.getId()] += amount;
                    if (obj.level == 5) {
                        captureCounts[item.getId()] += amount;
                        CardAction cardAction;
                        enqueueAction(cardAction = new CardAction(obj, move, item, amount, true));
                    } else {
                        CardAction cardAction;
                        enqueueAction(cardAction = new CardAction(obj, move, item, amount, false));
                    }
                }
            }
        }
        int[] rewardCounts;
        // A networked sender whose current player is not kind 2 reports how many kind-2 players
        // captured something.
        if (sender.isMultiplayer() && game.getCurrentPlayer().getKind() != 2) {
            int count = 0;
            for (int k = 0; k < game.getPlayerCount(); ++k) {
                Item player;
                if ((player = game.getPlayer(k)).getKind() == 2 && captureCounts[k] > 0) {
                    count++;
                }
            }
            GameMessageHandler.sendReinforcements(count);
        }
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            if ((rewardCounts = captureCounts)[i] > 0) {
                Item obj = game.getPlayer(i);
                String text = Strings.get(10, obj.getName());
                // A kind-0 player gets a ProgressNotice screen, kind 1 a Notice screen, and any
                // other kind a Notice as an action; then the player is adjusted by its capture
                // count.
                if (obj.getKind() == 0) {
                    pendingScreens.addElement(new ProgressNotice(obj, text));
                } else {
                    Notice notice = new Notice(obj, Strings.get(52), text, false);
                    if (obj.getKind() == 1) {
                        pendingScreens.addElement(notice);
                    } else {
                        enqueueAction(notice);
                    }
                }
                game.getPlayer(i).adjust(rewardCounts[i], true);
            }
        }
        for (int i = 0; i < game.getPlayerCount(); ++i) {
            Item item = game.getPlayer(i);
            if (totals[i] > 0) {
                String text;
                if (totals[i] == 1) {
                    text = Strings.get(9, item.getName());
                } else {
                    text = Strings.get(1, new String[]{item.getName(), String.valueOf(totals[i])});
                }
                // Every player gets each label, so a later player's text overwrites an earlier
                // one.
                setLabelExcept(text, null);
            }
        }
        game.advance(roll, false);
        // With a single player left alive, the current player receives the sender's turn bonus.
        if (game.getAliveCount() == 1) {
            sender.applyTurnBonus(game.getCurrentPlayer().getId());
        }
    }

    /**
     * Reveals only the first hidden card across both moves' three slots and returns. Below stage 2
     * a card of level 0 or more only gets a notice. Level 5 queues a capture action and adjusts
     * the item by 1, other non-negative levels queue a plain action, and negative levels are only
     * revealed.
     */
    public static void applyCardEffect(Battle battle, Item item) {
        for (int i = 0; i < 2; ++i) {
            Move move = battle.getMove(i);
            for (int j = 0; j < 3; ++j) {
                Card card;
                if ((card = move.getCard(j)) != null && card.isHidden()) {
                    card.setHidden(false);
                    if (game.getStage() < 2 && card.level >= 0) {
                        enqueueAction(new Notice(Strings.get(53), Strings.get(54)));
                        return;
                    }
                    if (card.level == 5) {
                        CardAction cardAction;
                        enqueueAction(cardAction = new CardAction(card, move, item, 1, true));
                        item.adjust(1);
                        return;
                    }
                    if (card.level >= 0) {
                        CardAction cardAction;
                        enqueueAction(cardAction = new CardAction(card, move, item, 1, false));
                    }
                    return;
                }
            }
        }
    }

    /**
     * Acts on the first card of type 1: a non-zero pending draw becomes a number placement through
     * TargetSelection, otherwise the card goes straight to the item.
     */
    public static void useCard(Battle battle, Item item) {
        for (int i = 0; i < 2; ++i) {
            Move move = battle.getMove(i);
            for (int j = 0; j < 3; ++j) {
                Card card;
                if ((card = move.getCard(j)) != null && card.getType() == 1) {
                    int pending;
                    if ((pending = game.getDeck().getPendingDraw()) != 0) {
                        TargetSelection targetSelection;
                        (targetSelection = new TargetSelection(item)).placeNumber(card, pending);
                        enqueueAction(targetSelection);
                        return;
                    }
                    item.addCard(card);
                    return;
                }
            }
        }
    }

    /**
     * Uses the first move the deck can play, always queueing its corner selection before the
     * outcome. Outcome 0 adjusts by 2, 1 grants a free development card, and 2 and 3 trigger the
     * robber or the extended counts only for kinds other than 2; 4 shows a different notice.
     */
    public static void resolveDiscovery(Battle battle, Item item, int outcome) {
        CardDeck deck = game.getDeck();
        for (int i = 0; i < 2; ++i) {
            Move move = battle.getMove(i);
            if (deck.canPlay(move)) {
                TargetSelection targetSelection;
                (targetSelection = new TargetSelection(item)).showCorner(move);
                enqueueAction(targetSelection);
                switch (outcome) {
                    case 0:
                        enqueueAction(new Notice(Strings.get(55), Strings.get(2, new String[]{item.getName(), Strings.getArray(3)[outcome]})));
                        item.adjust(2);
                        return;
                    case 1:
                        enqueueAction(new Notice(Strings.get(55), Strings.get(2, new String[]{item.getName(), Strings.getArray(3)[outcome]})));
                        item.takeFreeDevelopmentCard();
                        return;
                    case 2:
                        enqueueAction(new Notice(Strings.get(55), Strings.get(2, new String[]{item.getName(), Strings.getArray(3)[outcome]})));
                        if (item.getKind() != 2) {
                            sendComputerRobber(item, false);
                            return;
                        }
                        break;
                    case 3:
                        enqueueAction(new Notice(Strings.get(55), Strings.get(2, new String[]{item.getName(), Strings.getArray(3)[outcome]})));
                        if (item.getKind() != 2) {
                            sendExtendedCounts(item, new int[]{0, 0, 1, 1, 1});
                            return;
                        }
                        break;
                    case 4:
                        enqueueAction(new Notice(Strings.get(55), Strings.get(56)));
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    /**
     * Priority: an open overlay dialog, then panning, which swallows input, then key 15 for sound,
     * the turn menu, the unblocked action head, and finally the current screen.
     */
    public static void handleInput() {
        if (Overlay.isDialogShown()) {
            Overlay.handleDialogInput();
            return;
        }
        if (inputHandler.isPanning()) {
            return;
        }
        if (Capabilities.isPressed(15)) {
            SoundPlayer.playNext();
            return;
        }
        if (turnController != null) {
            turnController.handleInput();
            return;
        }
        if (!actionQueue.isEmpty() && !actionBlocked) {
            Action action;
            (action = (Action) actionQueue.elementAt(0)).handleInput();
            return;
        }
        if (GameController.currentScreen != null) {
            if (Capabilities.isPressed(21)) {
                if (multiplayer) {
                    DialogFactory currentDialog;
                    // The current screen is pushed back first and the dialog in front of it, so
                    // the dialog shows now and the old screen returns after it.
                    if ((currentDialog = DialogFactory.getCurrent()) != null && currentDialog != GameController.currentScreen) {
                        pushScreen(GameController.currentScreen);
                        pushScreen(currentDialog);
                        showNextScreen();
                    }
                    return;
                }
            }
            if (screenStarted) {
                GameController.currentScreen.onShow();
                screenStarted = false;
            }
            GameController.currentScreen.handleInput();
        }
    }

    /**
     * Saving needs the multiplayer flag off, a game at stage 2 or later, and, for a networked
     * sender, our turn.
     */
    public static boolean canSave() {
        boolean allowed;
        if (!multiplayer && game != null && game.getStage() >= 2) {
            if (sender.isMultiplayer()) {
                allowed = sender.hasTurn();
            } else {
                allowed = true;
            }
        } else {
            allowed = false;
        }
        return allowed;
    }

    public static void handleAlternate() {
        // With a networked sender and an overlay dialog showing, the board, pieces and HUD are
        // drawn directly instead of being routed.
        if (!sender.isMultiplayer() || !Overlay.isDialogShown()) {
            if (turnController != null) {
                turnController.handleAlternate();
            } else if (!actionQueue.isEmpty() && !actionBlocked) {
                Action action;
                if (!(action = (Action) actionQueue.elementAt(0)).started) {
                    action.onShow();
                }
                action.handleAlternate();
            } else if (GameController.currentScreen != null) {
                if (screenStarted) {
                    GameController.currentScreen.onShow();
                    screenStarted = false;
                }
                GameController.currentScreen.handleAlternate();
            }
        } else {
            inputHandler.drawTerrain();
            inputHandler.drawPieces();
            director.paintHud();
        }
        DialogFactory dialog;
        // Anchor 17 is MIDP's HCENTER|TOP, so the string is centred at the top edge; it appears
        // only while another dialog waits behind a plain screen.
        if (multiplayer && actionQueue.isEmpty() && GameController.currentScreen != null && !(GameController.currentScreen instanceof OptionScreen) && !(GameController.currentScreen instanceof Dialog) && !(GameController.currentScreen instanceof Prompt) && (dialog = DialogFactory.getCurrent()) != null && dialog != GameController.currentScreen) {
            AppCanvas.splash.drawString(AppCanvas.graphics, Strings.get(57), AppCanvas.centerX, 0 + AppCanvas.splash.offsetY, 17);
        }
    }

    public static void handleConfirm() {
        // The camera updates on every confirm, even when the event is consumed by a dialog.
        inputHandler.updateCamera();
        int flag;
        if (sender.isMultiplayer()) {
            if (overlay.isDeferred() && !Overlay.isDialogShown()) {
                int state;
                // A deferred overlay opens dialog 1 on the server side and dialog 2 otherwise.
                Overlay.showDialog(state = overlay.isServer() ? 1 : 2);
            }
            flag = !Overlay.isDialogShown() ? 1 : 0;
        } else {
            flag = 1;
        }
        if (flag != 0) {
            if (turnController != null) {
                turnController.handleConfirm();
            } else {
                if (!actionQueue.isEmpty() && !actionBlocked) {
                    Action action;
                    if (!(action = (Action) actionQueue.elementAt(0)).started) {
                        action.onShow();
                    }
                    action.handleConfirm();
                } else if (!sender.dequeueAndProcess()) {
                    if (GameController.currentScreen != null) {
                        if (screenStarted) {
                            GameController.currentScreen.onShow();
                            screenStarted = false;
                        }
                        GameController.currentScreen.handleConfirm();
                    } else if (multiplayer) {
                        CatanCanvas.startLoadTask(18);
                    } else if (!requestSent && game.getCurrentPlayer().getKind() != 2) {
                        requestSent = true;
                        sender.deliver(new byte[]{8, (byte) game.getCurrentPlayer().getId()});
                    }
                }
            }
        }
    }

    public static boolean hasActions() {
        boolean result;
        if (!actionQueue.isEmpty()) {
            result = true;
        } else {
            result = false;
        }
        return result;
    }

    public static boolean isMultiplayer() {
        return multiplayer;
    }

    public static boolean isAdvancedMode() {
        return advancedMode;
    }

    public static boolean hasNotice() {
        return noticeShown;
    }

    public static boolean isUnitLost() {
        return unitLost;
    }

    // keeps pending choices ordered by player index
    protected static synchronized void addChoice(Choice choice) {
        // Inserts before the first entry with a larger id, so equal ids follow existing ones.
        // Example: ids [0,2] plus 1 give [0,1,2], plus 2 give [0,2,2]. Being static, it
        // synchronizes on the class.
        if (pendingChoices.isEmpty()) {
            pendingChoices.addElement(choice);
            return;
        }
        int flag = 0;
        for (int i = 0; i < pendingChoices.size(); ++i) {
            Choice other;
            if (choice.item.getId() < (other = (Choice) pendingChoices.elementAt(i)).item.getId()) {
                pendingChoices.insertElementAt(choice, i);
                flag = 1;
                return;
            }
        }
        if (!(flag != 0)) {
            pendingChoices.addElement(choice);
        }
    }
}
