/*
 * Checks building rules on a fresh three-player game: the distance rule and road placement, costs
 * and the city limit, and the score and rank at the points limit.
 */
import java.util.Vector;
import org.junit.*;
import static org.junit.Assert.*;

public class BuildRulesTest {
    static Game game(int players) {
        Game game = MatchFactory.create(1, null, true);
        for (int i = 0; i < players; i++) {
            game.addPlayer(new Option("P" + i, i));
        }
        game.setupDeck();
        return game;
    }

    static void toMainStage(Game game) {
        // Calls resetTurn 2n+1 times, 7 for three players, which the tests take to reach the main
        // stage.
        for (int i = 0; i <= 2 * game.getPlayerCount(); i++) {
            game.resetTurn();
        }
    }

    @Test
    public void settlementsKeepTheirDistanceAndRoadsStartAtThem() {
        Game game = game(3);
        Item p = game.getPlayer(0);
        Move m = (Move) p.getSettlementSites().elementAt(10);
        game.build(p, m, 2, false);
        Vector free = game.getPlayer(1).getSettlementSites();
        assertFalse(free.contains(m));
        for (int i = 0; i < 3; i++) {
            if (m.getBattle(i) != null) {
                // Neither the built corner nor any corner one road away may stay free for another
                // player.
                assertFalse(free.contains(m.getBattle(i).nextMove(m)));
            }
        }
        Vector roads = CardDeck.getCards(0, p);
        assertTrue(roads.size() >= 2);
        for (int i = 0; i < roads.size(); i++) {
            Battle b = (Battle) roads.elementAt(i);
            assertTrue(b.getMove(0) == m || b.getMove(1) == m);
        }
        assertTrue(CardDeck.getCards(0, game.getPlayer(1)).isEmpty());
        toMainStage(game);
        // Past those turns, the test expects player 0, who has built no road, to have no site
        // left.
        assertTrue(p.getSettlementSites().isEmpty());
    }

    @Test
    public void buildingCostsAndLimits() {
        Game game = game(3);
        Item p = game.getPlayer(0);
        Move m = (Move) p.getSettlementSites().elementAt(0);
        game.build(p, m, 2, false);
        toMainStage(game);
        assertFalse(Game.canBuildCity(p));
        p.add(new int[] {0, 0, 0, 2, 2});
        assertFalse(Game.canBuildCity(p));
        p.add(new int[] {0, 0, 0, 0, 1});
        assertTrue(Game.canBuildCity(p));
        game.build(p, m, 3, true);
        // Paying for the city is expected to use up all five cards added above.
        assertEquals(0, p.getHandSize());
        assertEquals(1, p.getCities().size());
        assertFalse(Game.canBuildRoadOrShip(p, 0, true));
        p.add(Game.ROAD_COST);
        assertTrue(Game.canBuildRoadOrShip(p, 0, true));
    }

    @Test
    public void victoryAtTheLimit() {
        Game game = game(3);
        game.setPointsToWin(3);
        Item p = game.getPlayer(1);
        Vector spots = p.getSettlementSites();
        // Building type 3 straight on a site is expected to score 2, one short of the lowered
        // limit of 3.
        game.build(p, spots.elementAt(0), 3, false);
        assertEquals(2, game.getScore(p));
        assertTrue(game.getScore(p) < game.getPointsToWin());
        game.build(p, p.getSettlementSites().elementAt(0), 2, false);
        assertEquals(3, game.getScore(p));
        // Rank 0 is the leader, so player 1 ranks ahead of player 0.
        assertEquals(0, game.getRank(p));
        assertEquals(1, game.getRank(game.getPlayer(0)));
    }
}
