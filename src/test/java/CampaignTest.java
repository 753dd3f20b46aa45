/*
 * Tests the campaign's level progression, which lives in static CatanCanvas fields: maxTurnCount
 * holds the highest level reached and turnCount the level being played. Each test sets these
 * fields before it runs, because the values carry over from one test to the next. start sets up a
 * random match for a level. play then forces a win for one seat and counts the screens skipped
 * before DefeatNotice appears. It then resets the controller and waits for loading to finish.
 * Separate tests cover the queued-action flush, the last level's outro and a restart through
 * reflection.
 */
import org.junit.*;

public class CampaignTest {
    @BeforeClass
    public static void setUp() throws Exception {
        SettingsTest.setUp();
        ResourceLoaderTest.device();
        CatanCanvas.loadGuiImages();
        CatanCanvas.gameRules = new GameRules();
        AppCanvas.splash = new BitmapFont("/font");
    }

    // a level's game as the story starts it (PreloadTask), ended by the given winner, then the way back (DefeatNotice)
    private static Game start(int level) {
        CatanCanvas.turnCount = level;
        Game game = CatanCanvas.createRandomMatch(new Option("Me", 2), level);
        GameController.startGame(game, false, true, true);
        return game;
    }

    private static boolean play(int level, int winner) throws Exception {
        Game game = start(level);
        // With zero points to win, checkVictory on the next lines ends the game for whichever seat
        // is passed, without any building.
        game.setPointsToWin(0);
        game.setCurrentPlayer(game.getPlayer(winner));
        GameController.checkVictory(game.getPlayer(winner));
        int dialogs = 0;
        // Skips one screen before each check and counts every screen skipped. If DefeatNotice
        // never appears, this loop does not end.
        for (GameController.skipCurrentScreen(); !(GameController.getCurrentScreen() instanceof DefeatNotice);
                GameController.skipCurrentScreen()) {
            dialogs++; // game over, then the unlock notice
        }
        // Winning level 1 skips two screens, so this is true. Winning level 5 skips only one, so
        // levelSixOpensWithoutNotice gets false.
        boolean notice = dialogs == 2;
        // loading is set before resetState so that the wait below only ends once the reset clears
        // it again. Without this, the loop could exit before the reset has run.
        AppCanvas.loading = true;
        GameController.resetState(true);
        while (AppCanvas.loading) {
            Thread.sleep(10);
        }
        // Every path back, won or lost, must leave the canvas in state 29.
        Assert.assertEquals(29, CatanCanvas.getCurrentState());
        return notice;
    }

    @Test
    public void wonLevelUnlocksTheNextWithANoticeAndLeadsOn() throws Exception {
        CatanCanvas.maxTurnCount = 1;
        Assert.assertTrue(play(1, 0));
        Assert.assertEquals(2, CatanCanvas.maxTurnCount);
        Assert.assertEquals(2, CatanCanvas.turnCount);
        // Zeroing the field before loadSettings shows that level 2 comes back from the saved
        // settings and not from memory.
        CatanCanvas.turnCount = 0;
        CatanCanvas.loadSettings();
        Assert.assertEquals(2, CatanCanvas.turnCount);
    }

    @Test
    public void levelSixOpensWithoutNotice() throws Exception {
        CatanCanvas.maxTurnCount = 5;
        Assert.assertFalse(play(5, 0));
        Assert.assertEquals(6, CatanCanvas.maxTurnCount);
        Assert.assertEquals(6, CatanCanvas.turnCount);
    }

    @Test
    public void lostLevelIsPlayedAgain() throws Exception {
        CatanCanvas.maxTurnCount = 4;
        // Seat 1 wins, so the player loses, and neither the current level nor the highest level
        // moves.
        play(4, 1);
        Assert.assertEquals(4, CatanCanvas.turnCount);
        Assert.assertEquals(4, CatanCanvas.maxTurnCount);
    }

    // ending a game closes each queued action once: all three harvests still reach the player
    @Test
    public void endingClosesEveryQueuedAction() throws Exception {
        Game game = start(1);
        Item p = game.getPlayer(0);
        game.setCurrentPlayer(game.getPlayer(1));
        Card card = new Card(0, 0, 2, 6, 0);
        int before = p.getCounts()[card.level];
        for (int i = 0; i < 3; i++) {
            GameController.enqueueAction(new CardAction(card, null, p, 1, false));
        }
        AppCanvas.loading = true;
        GameController.resetState(true);
        while (AppCanvas.loading) {
            Thread.sleep(10);
        }
        Assert.assertEquals(before + 3, p.getCounts()[card.level]);
    }

    @Test
    public void lastLevelWonEndsTheCampaignWithTheOutro() throws Exception {
        CatanCanvas.maxTurnCount = 16;
        play(16, 0);
        Assert.assertEquals(16, CatanCanvas.maxTurnCount);
        // After level 16 is won, one story update moves to state 28 and sets the current level to
        // 0, while the highest level stays 16.
        StoryScreen.update();
        Assert.assertEquals(28, CatanCanvas.getCurrentState());
        Assert.assertEquals(0, CatanCanvas.turnCount);
    }

    // New campaign after some levels: level 1 again, the campaign save gone, the highest level kept
    @Test
    public void restartGoesBackToLevelOne() throws Exception {
        CatanCanvas.maxTurnCount = 9;
        start(9);
        // Starting and updating the rules, then reloading them, must produce a saved game, so that
        // the restart below has something to remove.
        CatanCanvas.gameRules.start();
        CatanCanvas.gameRules.update();
        GameRules.init();
        Assert.assertTrue(GameRules.hasSavedGame());
        // resetFirstTurn is not public, so it is called through reflection with no arguments.
        java.lang.reflect.Method restart = CatanCanvas.class.getDeclaredMethod("resetFirstTurn", new Class[0]);
        restart.setAccessible(true);
        restart.invoke(null, new Object[0]);
        GameRules.init();
        Assert.assertFalse(GameRules.hasSavedGame());
        Assert.assertEquals(1, CatanCanvas.turnCount);
        Assert.assertEquals(9, CatanCanvas.maxTurnCount);
    }
}
