import java.util.Vector;
import org.junit.*;
import static org.junit.Assert.*;

public class SeaTest {
    private Game game;
    private Item p;
    private CardDeck deck;

    @BeforeClass
    public static void attach() throws Exception {
        TurnTest.attach();
    }

    // scenario 15 as CatanCanvas.createMatch makes it, with a settlement of player 0 at (x, y) corner c, in the main game
    private Move start(int x, int y, int c) {
        game = MatchFactory.create(15, null, true);
        deck = game.getDeck();
        // The numbers uncovered lands are given; the hidden land test expects one of these four.
        deck.setCounts(new int[] {3, 5, 9, 10});
        for (int i = 0; i < 3; i++) {
            game.addPlayer(new Option("P" + i, i));
        }
        game.setupDeck();
        GameController.startGame(game, false, false, false);
        GameController.initialize(game);
        GameController.start();
        AppCanvas.timeStep = 5000;
        p = game.getPlayer(0);
        Move m = deck.getCell(x, y).getMove(c);
        game.build(p, m, 2, false);
        BuildRulesTest.toMainStage(game);
        return m;
    }

    // ships go on edges by the sea from a settlement, then on from a ship; a road does not go on from a ship
    @Test
    public void shipsFollowTheCoast() {
        Move m = start(5, 2, 0);
        assertTrue(deck.canPlay(m));
        // A second check for the same corner answers false.
        assertFalse(deck.canPlay(m));
        Vector ships = CardDeck.getCards(1, p);
        // Three sea edges for ships from this settlement, two land edges for roads.
        assertEquals(3, ships.size());
        assertEquals(2, CardDeck.getCards(0, p).size());
        Battle ship = (Battle) ships.elementAt(0);
        assertTrue(ship.borders(false));
        game.build(p, ship, 1, false);
        Move end = ship.nextMove(m);
        ships = CardDeck.getCards(1, p);
        boolean onward = false;
        for (int i = 0; i < ships.size(); i++) {
            // A ship leads on when its far corner from end is not end itself.
            onward |= ((Battle) ships.elementAt(i)).nextMove(end) != end;
        }
        assertTrue(onward);
        Vector roads = CardDeck.getCards(0, p);
        // Every road still starts at the settlement: none goes on from the ship's end.
        for (int i = 0; i < roads.size(); i++) {
            Battle b = (Battle) roads.elementAt(i);
            assertTrue(b.getMove(0) == m || b.getMove(1) == m);
        }
    }

    // a roll of the gold field's 10 lets its owner pick any resource: here ore
    @Test
    public void goldPaysTheOwnersChoice() {
        start(6, 1, 3);
        // Dice 4 and 6 make 10, the gold field's number.
        GameController.getSender().deliver(new byte[] {10, (byte) game.getCurrentPlayer().getId(), 4, 6});
        TurnTest.run();
        // Four downs and fire choose the fifth entry, resource 4, ore.
        for (int i = 0; i < 4; i++) {
            TurnTest.key(-2);
        }
        TurnTest.key(-5);
        TurnTest.run();
        assertArrayEquals(new int[] {0, 0, 0, 0, 1}, p.getCounts());
    }

    // an edge next to a hidden hex uncovers it, pays one of it and gives it a number from the stack, once
    @Test
    public void hiddenLandIsUncoveredAndPays() {
        Move m = start(6, 4, 0);
        Card land = deck.getCell(6, 4);
        assertTrue(land.isHidden());
        // Whichever of edges 0 and 1 exists.
        GameController.sendRoadOrShip(m.getBattle(m.getBattle(0) != null ? 0 : 1), 1, p, false);
        TurnTest.run();
        assertFalse(land.isHidden());
        assertEquals(1, p.getResource(land.level));
        int n = land.number;
        assertTrue(n == 3 || n == 5 || n == 9 || n == 10);
        // Building next to the same land again leaves its number as first drawn.
        GameController.useCard(m.getBattle(2), p);
        assertEquals(n, land.number);
    }

    // a road to a special corner finds "A surprise" (the draw, seeded to 1, travels in the move): a development card, unpaid
    @Test
    public void surpriseGivesADevelopmentCard() {
        start(5, 2, 0);
        Game.random.setSeed(6);
        GameController.sendRoadOrShip((Battle) CardDeck.getCards(0, p).elementAt(0), 0, p, false);
        TurnTest.run();
        assertEquals(1, p.developmentCards.size());
        // All zeros: the development card cost nothing.
        assertArrayEquals(new int[5], p.getCounts());
    }
}
