/*
 * Tests the computer players' decisions in a four-seat game where seat 0 is a person and seats 1
 * to 3 are computer players. Each test starts from a fresh game that is started and initialized,
 * with timeStep at 5000. Queued actions are run through run, which confirms them one at a time.
 * The checks cover set-up placement, trade replies, robber placement, a two-card pick and the
 * discard on a 7.
 */
import java.util.Vector;
import org.junit.*;
import static org.junit.Assert.*;

public class ComputerPlayerTest {
    private Game game;

    @BeforeClass
    public static void attach() throws Exception {
        TurnTest.attach();
        CatanCanvas.loadGuiImages();
    }

    @Before
    public void start() {
        game = MatchFactory.create(1, null, true);
        game.addPlayer(new Option("P", 0));
        for (int i = 1; i < 4; i++) {
            game.addPlayer(PinEntryScreen.createComputerPlayer(i));
        }
        GameController.startGame(game, false, false, false);
        GameController.initialize(game);
        AppCanvas.timeStep = 5000;
    }

    private void run() {
        // The cap of 50 confirms keeps the loop finite if the queue keeps refilling itself.
        for (int i = 0; i < 50 && GameController.hasActions(); i++) {
            GameController.handleConfirm();
        }
    }

    @Test
    public void setupPiecesAreLegal() {
        // Eight turns cover two set-up rounds of the four seats, which gives each computer player
        // two settlements.
        for (int turn = 0; turn < 8; turn++) {
            game.resetTurn();
            game.getCurrentPlayer().skipTurn();
        }
        for (int i = 1; i < 4; i++) {
            Item unit = game.getPlayer(i);
            Vector own = unit.getSettlements();
            assertEquals(2, own.size());
            assertEquals(2, unit.slotCount(0));
            for (int j = 0; j < 2; j++) {
                Move m = (Move) own.elementAt(j);
                for (int k = 0; k < 3; k++) {
                    Battle b = m.getBattle(k);
                    // The far corner of each of up to three edges from a settlement must be
                    // unowned, so no two pieces sit next to each other.
                    assertTrue(b == null || b.nextMove(m).owner == null);
                }
            }
        }
    }

    @Test
    public void answersOnlyOffersItCanPay() {
        Item unit = game.getPlayer(1);
        // The unit holds only one card, of kind 4. The two offers differ only in their second
        // array, and only the one asking for kind 4 gets a ready reply.
        unit.add(new int[] {0, 0, 0, 0, 1});
        unit.applyChoice(new Choice(game.getPlayer(0), new int[] {2, 0, 0, 0, 0}, new int[] {0, 0, 0, 1, 0}));
        unit.applyChoice(new Choice(game.getPlayer(0), new int[] {2, 0, 0, 0, 0}, new int[] {0, 0, 0, 0, 1}));
        Vector replies = GameController.getPendingChoices();
        assertFalse(((Choice) replies.elementAt(0)).isReady());
        assertTrue(((Choice) replies.elementAt(1)).isReady());
    }

    @Test
    public void robberAvoidsItsOwnHexes() {
        Item unit = game.getPlayer(2);
        Card six = game.getDeck().getCell(4, 3);
        // The unit builds with 3 on a corner of cell (4,3), and the person builds with 2
        // elsewhere. Over 20 random picks, the robber must go to land that is neither that cell
        // nor its current spot.
        game.build(unit, six.getMove(0), 3, false);
        game.build(game.getPlayer(0), game.getDeck().getCell(0, 2).getMove(1), 2, false);
        for (int i = 0; i < 20; i++) {
            Card card = game.pickRobberHex(unit, false);
            assertTrue(card.isLand() && card != six && card != game.getDeck().robber);
        }
    }

    @Test
    public void plentyPicksWhatItLacks() {
        Item unit = game.getPlayer(3);
        unit.adjust(2, false);
        run();
        // After adjust, the unit ends with exactly one card each of kinds 2 and 3.
        assertEquals(2, unit.getHandSize());
        assertTrue(unit.getResource(2) == 1 && unit.getResource(3) == 1);
    }

    @Test
    public void sevenHalvesBigHands() {
        Item unit = game.getPlayer(1);
        unit.add(new int[] {5, 0, 2, 1, 1});
        game.getPlayer(2).add(new int[] {1, 1, 1, 1, 3});
        // Rolling 3 and 4 makes 7. Seat 1 holds 9 cards and drops to 5, with 4 of them taken from
        // kind 0 (5 down to 1). Seat 2 holds 7 and keeps all of them.
        GameController.getSender().deliver(new byte[] {10, 0, 3, 4});
        run();
        assertEquals(5, unit.getHandSize());
        assertEquals(1, unit.getResource(0));
        assertEquals(7, game.getPlayer(2).getHandSize());
    }
}
