import org.junit.*;

public class TurnTest {
    private Game game;

    @BeforeClass
    public static void attach() throws Exception {
        MenuTest.attachCanvas();
        ResourceLoaderTest.device();
        Strings.load("en");
        for (int i = 0; i < 7; i++) {
            Director.load(i);
        }
    }

    @Before
    public void start() {
        // Each test gets a new three-player game.
        game = start(3);
    }

    static Game start(int players) {
        Game game = BuildRulesTest.game(players);
        GameController.startGame(game, false, false, false);
        GameController.initialize(game);
        GameController.start();
        // With 5 s per frame every notice and animation ends within one handleConfirm step, which
        // run() relies on.
        AppCanvas.timeStep = 5000;
        return game;
    }

    // runs the queued notices and animations (each ends within one 5 s frame); a screen waiting for keys stays
    static void run() {
        // Eight steps bound the loop; a queue with more than eight timed items is not emptied by
        // one call.
        for (int i = 0; i < 8; i++) {
            GameController.handleConfirm();
        }
    }

    static void key(int raw) {
        MenuTest.press(raw);
        GameController.handleInput();
    }

    // the first set-up turn: its notice (it times out), then the settlement and road screens of player 0, then player 1's turn
    @Test
    public void setupTurnRunsThroughTheQueue() {
        GameController.handleConfirm();
        Assert.assertTrue(GameController.hasActions());
        Assert.assertTrue(GameController.getCurrentScreen() instanceof RosterScreen);
        GameController.handleConfirm();
        Assert.assertFalse(GameController.hasActions());
        GameController.handleConfirm();
        // The key places player 0's settlement; the road screen follows.
        MenuTest.press(-5);
        GameController.handleInput();
        Assert.assertEquals(1, game.getPlayer(0).getSettlements().size());
        Assert.assertTrue(GameController.getCurrentScreen() instanceof BoardScreen);
        GameController.handleConfirm();
        Assert.assertFalse(GameController.hasActions());
        GameController.handleConfirm();
        // The road is placed; with no screen left, the next steps pass the turn to player 1.
        MenuTest.press(-5);
        GameController.handleInput();
        Assert.assertNull(GameController.getCurrentScreen());
        GameController.handleConfirm();
        Assert.assertFalse(GameController.hasActions());
        GameController.handleConfirm();
        Assert.assertSame(game.getPlayer(1), game.getCurrentPlayer());
        Assert.assertTrue(GameController.getCurrentScreen() instanceof RosterScreen);
    }

    // a turn of the main game: the dice first, then the turn menu; closing the menu leaves no screen
    @Test
    public void turnRollsThenOpensTheMenu() {
        for (int i = 0; i <= 6; i++) {
            game.resetTurn();
        }
        Item p = game.getCurrentPlayer();
        GameController.queueScreen(new OptionScreen(p));
        GameController.skipCurrentScreen();
        GameController.handleConfirm();
        MenuTest.press(-5);
        GameController.handleInput();
        Assert.assertTrue(GameController.hasActions());
        BaseScreen menu = GameController.getCurrentScreen();
        Assert.assertTrue(menu instanceof MainMenuScreen);
        menu.close();
        Assert.assertNull(GameController.getCurrentScreen());
    }

    // enough points end the game: the game-over dialog comes first, then the ranking
    @Test
    public void victoryEndsTheGame() {
        Item p = game.getPlayer(0);
        // With 1 point to win, the single settlement built below ends the game.
        game.setPointsToWin(1);
        GameController.queueScreen(new MenuScreen(0));
        GameController.skipCurrentScreen();
        TargetSelection build = new TargetSelection(p);
        build.buildSettlement((Move) p.getSettlementSites().elementAt(0), false);
        Assert.assertTrue(GameController.isUnitLost());
        Assert.assertTrue(GameController.getCurrentScreen() instanceof DialogFactory);
        // Closing the game-over dialog brings up the ranking.
        GameController.getCurrentScreen().close();
        Assert.assertTrue(GameController.getCurrentScreen() instanceof DefeatNotice);
    }
}
