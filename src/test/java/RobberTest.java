/*
 * Plays a roll of 7 through the queue in a three-player game, confirming each step with fire
 * presses, and checks both the discard and the robber's move.
 */
import org.junit.*;

public class RobberTest {
    @BeforeClass
    public static void attach() throws Exception {
        TurnTest.attach();
    }

    // a 7: the person holding 9 cards gives up 4 (picked on the phone), the roller moves the robber,
    // whose land then produces nothing
    @Test
    public void sevenMakesAPersonDiscardAndTheRobberBlocksItsLand() {
        Game game = TurnTest.start(3);
        BuildRulesTest.toMainStage(game);
        Item roller = game.getCurrentPlayer();
        Item rich = (Item) game.getTradePartners().elementAt(0);
        // 9 cards puts this player over the limit, so it must give up 4.
        rich.add(new int[] {5, 4, 0, 0, 0});
        Card old = game.getDeck().robber;
        GameController.getSender().deliver(new byte[] {10, (byte) roller.getId(), 3, 4});
        TurnTest.run();
        // Each fire press picks one discard. The final counts show that all four came from kind 0
        // (5 down to 1).
        for (int i = 0; i < 4; i++) {
            TurnTest.key(-5);
        }
        TurnTest.run();
        // One more fire confirms the roller's robber placement.
        TurnTest.key(-5);
        TurnTest.run();
        Assert.assertArrayEquals(new int[] {1, 4, 0, 0, 0}, rich.getCounts());
        Card robber = game.getDeck().robber;
        Assert.assertNotSame(old, robber);
        // The robber's cell must no longer appear among the cells paying out for its number.
        Assert.assertFalse(game.getDeck().cardsFor(robber.number).contains(robber));
    }
}
