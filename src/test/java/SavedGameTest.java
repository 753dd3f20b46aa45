import org.junit.*;

public class SavedGameTest {
    @BeforeClass
    public static void setUp() throws Exception {
        ServerTest.setUpRecordStores();
    }

    private static Game playing() {
        Game game = BuildRulesTest.game(3);
        Item p = game.getPlayer(1);
        // A city, a road and cards in hand, so the saved state differs from a bare set-up.
        game.build(p, p.getSettlementSites().elementAt(5), 3, false);
        game.build(p, CardDeck.getCards(0, p).elementAt(0), 0, false);
        p.add(new int[] {2, 1, 0, 3, 1});
        BuildRulesTest.toMainStage(game);
        game.resetTurn();
        GameController.startGame(game, false, false, false);
        return game;
    }

    // turn menu "save" on a game on one phone, then the program starts again and loads it from the list
    @Test
    public void gameSavedMidTurnLoadsAsItStood() throws Exception {
        Game game = playing();
        GameRules rules = new GameRules();
        // Mode 3 saves the game; isDone turns true only after update runs.
        rules.setMode(3);
        Assert.assertFalse(rules.isDone());
        rules.update();
        Assert.assertTrue(rules.isDone());
        // Reads the stores again as a program start would.
        GameRules.init();
        Assert.assertTrue(GameRules.canLoad());
        Game copy = GameRules.loadGame(0);
        // Compared byte for byte through Game.write, so every field of the game must survive the
        // save.
        Assert.assertArrayEquals(GameStateTest.save(game), GameStateTest.save(copy));
        Assert.assertEquals(game.getCurrentPlayer().getId(), copy.getCurrentPlayer().getId());
        Assert.assertEquals(game.getScore(game.getCurrentPlayer()), copy.getScore(copy.getCurrentPlayer()));
    }

    // the campaign keeps its own save until the campaign restarts or goes on; without it, the load item is off
    @Test
    public void campaignSaveIsKeptUntilCleared() {
        playing();
        GameRules rules = new GameRules();
        rules.start();
        rules.update();
        GameRules.init();
        Assert.assertTrue(GameRules.hasSavedGame());
        // Slot 4 holds the campaign's save.
        Assert.assertNotNull(GameRules.loadGame(4));
        // After clearing, init must find no save left.
        rules.clearSavedGame();
        GameRules.init();
        Assert.assertFalse(GameRules.hasSavedGame());
    }
}
