/*
 * Turns board coordinates into screen pixels under a scrolling camera and paints the board: hexes,
 * numbers and harbours, then pieces, robber and highlights. Hexes sit in columns one and a half
 * radii apart, with odd columns shifted down by half a hex, and corners and edge midpoints are
 * derived from hex centres through the corner tables. Drawing and panning therefore share at,
 * pixelX and pixelY. The camera either jumps through moveBy or glides towards a goal set by pan,
 * one step per updateCamera call, while candidates, target and selectedEdge hold highlight state
 * that clear drops.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class InputHandler {
    // corner k of a hex, 0 top left clockwise to 5 left, in half radii and half heights
    private static final int[] cornerX = {-1, 1, 2, 1, -1, -2};
    private static final int[] cornerY = {-1, -1, 0, 1, 1, 0};
    private final CardDeck deck;
    /**
     * These two sizes set the whole layout; every offset below scales with them.
     */
    int hexRadius = 24;
    int hexHalfHeight = 21;
    int camX;
    int camY;
    private int goalX;
    private int goalY;
    private boolean moving;
    private Vector candidates;
    private Object target;
    private int targetSeat;
    private Battle selectedEdge;

    public InputHandler(CardDeck deck) {
        this.deck = deck;
        refresh();
    }

    public static void shutdown() {
    }

    public final boolean isPanning() {
        return moving;
    }

    // camera update: glides towards its goal
    public final void updateCamera() {
        // Each call moves at most 12 pixels per axis, so a goal 30 pixels to the right takes three
        // calls of 12, 12 and 6; moving stays true until both axes arrive.
        if (moving) {
            int dx = goalX - camX;
            int dy = goalY - camY;
            camX += Math.max(-12, Math.min(12, dx));
            camY += Math.max(-12, Math.min(12, dy));
            moving = camX != goalX || camY != goalY;
        }
    }

    // the terrain: hexes, numbers, harbours
    public final void drawTerrain() {
        Graphics g = AppCanvas.graphics;
        g.setColor(0x1a3a80);
        g.fillRect(0, 0, AppCanvas.width, AppCanvas.height);
        for (int i = 0; i < deck.cards.size(); i++) {
            Card card = (Card) deck.cards.elementAt(i);
            int x = pixelX(card.x);
            int y = pixelY(card.x, card.y);
            // Skips hexes whose centre lies more than a radius or a half height outside the
            // screen.
            if (x < -hexRadius || y < -hexHalfHeight || x > AppCanvas.width + hexRadius || y > AppCanvas.height + hexHalfHeight) {
                continue;
            }
            // Hidden hexes are grey; a negative level picks palette entry level + 8, so -1 gives
            // entry 7.
            g.setColor(card.isHidden() ? 0x404040 : Director.colours[card.level < 0 ? card.level + 8 : card.level]);
            // The hexagon is a central rectangle one radius wide plus a triangle on each side
            // reaching out to the left and right corners.
            g.fillRect(x - hexRadius / 2, y - hexHalfHeight, hexRadius, 2 * hexHalfHeight);
            g.fillTriangle(x - hexRadius / 2, y - hexHalfHeight, x - hexRadius, y, x - hexRadius / 2, y + hexHalfHeight);
            g.fillTriangle(x + hexRadius / 2, y - hexHalfHeight, x + hexRadius, y, x + hexRadius / 2, y + hexHalfHeight);
            g.setColor(0x202020);
            // Only land hexes get an outline, joining corner k to corner k + 1.
            for (int k = 0; k < 6 && card.isLand(); k++) {
                g.drawLine(x + cornerX[k] * hexRadius / 2, y + cornerY[k] * hexHalfHeight, x + cornerX[(k + 1) % 6] * hexRadius / 2, y + cornerY[(k + 1) % 6] * hexHalfHeight);
            }
            if (card.number > 1 && !card.isHidden()) {
                // The number disc is red when Game.values for the number is at least 5 and dark
                // brown otherwise.
                g.setColor(Game.values[card.number] >= 5 ? 0xb02010 : 0x403020);
                g.fillArc(x - hexRadius / 3, y - hexRadius / 3, hexRadius * 2 / 3, hexRadius * 2 / 3, 0, 360);
                AppCanvas.splash.drawString(g, String.valueOf(card.number), x, y, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        // Each row holds hex column, row, first corner and type; two lines run from the hex centre
        // to corners p[2] and p[2] + 1, taken modulo 6.
        byte[][] harbours = deck.board.placements;
        for (int i = 0; i < harbours.length; i++) {
            byte[] p = harbours[i];
            int x = pixelX(p[0]);
            int y = pixelY(p[0], p[1]);
            g.setColor(0x6a4a2a);
            for (int k = p[2]; k < p[2] + 2; k++) {
                g.drawLine(x, y, x + cornerX[k % 6] * hexRadius / 2, y + cornerY[k % 6] * hexHalfHeight);
            }
            // Types below 5 take their palette colour, any other type white.
            g.setColor(p[3] < 5 ? Director.colours[p[3]] : 0xffffff);
            g.fillArc(x - hexRadius / 4, y - hexRadius / 4, hexRadius / 2, hexRadius / 2, 0, 360);
        }
    }

    // the pieces and highlights
    public final void drawPieces() {
        Graphics g = AppCanvas.graphics;
        // On for four frames and off for four, from animFrame modulo 8.
        boolean blink = CatanCanvas.animFrame % 8 < 4;
        for (int i = 0; i < deck.battles.size(); i++) {
            Battle battle = (Battle) deck.battles.elementAt(i);
            // Owned edges draw as ships when type is 1 and as roads otherwise, in the owner's
            // colour; an unowned selected edge blinks white, and an unowned target shows steadily
            // in the seat's colour.
            if (battle.owner != null) {
                drawPiece(g, battle, battle.type == 1 ? 4 : 2, Director.colour(battle.owner.getId()));
            } else if (battle == selectedEdge && blink) {
                drawPiece(g, battle, 2, 0xffffff);
            } else if (battle == target) {
                drawPiece(g, battle, 2, Director.colour(targetSeat));
            }
        }
        for (int i = 0; i < deck.moves.size(); i++) {
            Move move = (Move) deck.moves.elementAt(i);
            if (move == target && blink) {
                // A target corner blinks as a city when it already has an owner and as a
                // settlement otherwise.
                drawPiece(g, move, move.owner != null ? 1 : 0, Director.colour(targetSeat));
            } else if (move.owner != null) {
                drawPiece(g, move, move.city ? 1 : 0, Director.colour(move.owner.getId()));
            }
        }
        int x = at(deck.robber, true);
        int y = at(deck.robber, false);
        g.setColor(0x181818);
        g.fillArc(x - hexRadius / 6, y - hexRadius / 2, hexRadius / 3, hexRadius / 3, 0, 360);
        g.fillTriangle(x, y - hexRadius / 3, x - hexRadius / 4, y + hexRadius / 3, x + hexRadius / 4, y + hexRadius / 3);
        // Candidate places get blinking white rings half a radius across, and a target hex gets a
        // ring one radius across.
        for (int i = 0; blink && candidates != null && i < candidates.size(); i++) {
            Object o = candidates.elementAt(i);
            g.setColor(0xffffff);
            g.drawArc(at(o, true) - hexRadius / 4, at(o, false) - hexRadius / 4, hexRadius / 2, hexRadius / 2, 0, 360);
        }
        if (target instanceof Card && blink) {
            g.drawArc(at(target, true) - hexRadius / 2, at(target, false) - hexRadius / 2, hexRadius, hexRadius, 0, 360);
        }
    }

    // 2 a road along an edge; 4 a ship, 0 a settlement, 1 a city on its place
    private void drawPiece(Graphics g, Object place, int shape, int colour) {
        // A road fills the middle two thirds of its edge: the edge is split into sixths, and a
        // band from 1/6 to 5/6 is drawn as two triangles offset sideways by the perpendicular (px,
        // py). An edge 24 pixels long to the right gives dx 4, dy 0, px 0 and py 3, so a bar 6
        // pixels thick from x0 + 4 to x0 + 20.
        if (shape == 2) {
            Battle battle = (Battle) place;
            int x0 = getX(battle.getMove(0));
            int y0 = getY(battle.getMove(0));
            int dx = (getX(battle.getMove(1)) - x0) / 6;
            int dy = (getY(battle.getMove(1)) - y0) / 6;
            int px = -dy * 18 / hexRadius;
            int py = dx * 18 / hexRadius;
            g.setColor(colour);
            g.fillTriangle(x0 + dx - px, y0 + dy - py, x0 + dx + px, y0 + dy + py, x0 + 5 * dx + px, y0 + 5 * dy + py);
            g.fillTriangle(x0 + dx - px, y0 + dy - py, x0 + 5 * dx - px, y0 + 5 * dy - py, x0 + 5 * dx + px, y0 + 5 * dy + py);
            return;
        }
        int x = at(place, true);
        int y = at(place, false);
        // s is a third of the radius, 8 pixels at radius 24.
        int s = hexRadius / 3;
        g.setColor(colour);
        // A ship is a sail in the player's colour above a brown hull made of two triangles.
        if (shape == 4) {
            g.fillTriangle(x, y - s, x, y + s / 4, x + s * 2 / 3, y + s / 4);
            g.setColor(0x5a3a1a);
            g.fillTriangle(x - s, y + s / 4, x + s, y + s / 4, x + s / 2, y + s * 3 / 4);
            g.fillTriangle(x - s, y + s / 4, x + s / 2, y + s * 3 / 4, x - s / 2, y + s * 3 / 4);
            return;
        }
        // A city adds a square to the right of the point and shifts the house half its width to
        // the left.
        if (shape == 1) {
            g.fillRect(x, y - s, s, s);
            x -= s / 2;
        }
        // The house body has a black outline and sits under a roof one pixel wider on each side.
        g.fillRect(x - s / 2, y - s / 4, s, s * 3 / 4);
        g.fillTriangle(x - s / 2 - 1, y - s / 4, x + s / 2 + 1, y - s / 4, x, y - s);
        g.setColor(0);
        g.drawRect(x - s / 2, y - s / 4, s, s * 3 / 4);
    }

    // screen position of a hex centre, a corner or an edge's middle
    private int at(Object o, boolean x) {
        // Anything that is neither Card nor Move is taken as a Battle, placed at the midpoint of
        // its two corners.
        if (o instanceof Card) {
            return x ? pixelX(((Card) o).x) : pixelY(((Card) o).x, ((Card) o).y);
        }
        if (o instanceof Move) {
            Move move = (Move) o;
            // A corner is its hex centre plus the table offset scaled by half a radius across and
            // by the half height down.
            return at(move.card, x) + (x ? cornerX[move.corner] * hexRadius / 2 : cornerY[move.corner] * hexHalfHeight);
        }
        return (at(((Battle) o).getMove(0), x) + at(((Battle) o).getMove(1), x)) / 2;
    }

    // centres the camera on the board
    public final void refresh() {
        // Centres on the hex at half the board width and height, so width 7 and height 6 give hex
        // (3, 3).
        pan(pixelX(deck.width / 2), pixelY(deck.width / 2, deck.height / 2), true);
    }

    public final void moveBy(int dx, int dy) {
        // Each input unit moves the camera 6 pixels and stops any glide.
        camX = clampX(camX + dx * 6);
        camY = clampY(camY + dy * 6);
        moving = false;
    }

    private int clampX(int x) {
        // Allows one radius of margin on the left, up to the board's right end minus one screen
        // width.
        return Math.max(-hexRadius, Math.min(x, deck.width * hexRadius * 3 / 2 + hexRadius * 3 / 2 - AppCanvas.width));
    }

    private int clampY(int y) {
        // Vertically 40 pixels are allowed above the board and 48 below, the same margins pan
        // keeps clear.
        return Math.max(-40, Math.min(y, deck.height * 2 * hexHalfHeight + hexHalfHeight + 48 - AppCanvas.height));
    }

    // moves the camera so that the screen point (x, y) comes into view, or to the centre
    private void pan(int x, int y, boolean centre) {
        // Pans only when the point is within a radius of the left or right edge, or within the 40
        // or 48 pixel margin plus half a hex of the top or bottom, unless centre forces it; the
        // goal puts the point at the screen centre.
        if (centre || x < hexRadius || x > AppCanvas.width - hexRadius || y < 40 + hexHalfHeight || y > AppCanvas.height - 48 - hexHalfHeight) {
            goalX = clampX(camX + x - AppCanvas.centerX);
            goalY = clampY(camY + y - AppCanvas.centerY);
            moving = true;
        }
    }

    public final int getX(Move move) {
        return at(move, true);
    }

    public final int getY(Move move) {
        return at(move, false);
    }

    public final int pixelX(int x) {
        // With radius 24, column 2 and camera 0: 2 * 24 * 3 / 2 + 24 = 96.
        return x * hexRadius * 3 / 2 + hexRadius - camX;
    }

    public final int pixelY(int x, int y) {
        // Odd columns drop by one half height: column 1, row 0 gives (0 + 1 + 1) * 21 = 42, while
        // column 0, row 0 gives 21.
        return (2 * y + 1 + (x & 1)) * hexHalfHeight - camY;
    }

    public final void setCandidates(Vector candidates, int type, boolean flag) {
        // drawPieces shows this list as blinking rings until clear drops it.
        this.candidates = candidates;
    }

    public final void setTarget(Object target, int seat) {
        this.target = target;
        targetSeat = seat;
        if (target != null) {
            // Brings the target into view when it lies near or past the screen edge.
            pan(at(target, true), at(target, false), false);
        }
    }

    public final void setSelected(Battle battle) {
        selectedEdge = battle;
    }

    public final void clear() {
        candidates = null;
        target = null;
        selectedEdge = null;
    }
}
