/*
 * Turns directional key input into cursor movement over a board of moves, regions (Battle) and
 * card cells. moveCursor scrolls the view while keys are held. The find-nearest methods, nextCell
 * and stepFromCursor instead react to presses and return a new selection, falling back to the
 * origin when nothing is pressed or no target qualifies. For the pixel-based finders, key indices
 * 0 to 3 select smaller x, larger x, smaller y and larger y, using positions from the
 * InputHandler. Only the first pressed index in that order is acted on.
 */
import java.util.Vector;

public final class CursorNavigator {

    // ---- Offsets tried in order when looking for a neighbouring cell ----
    private static final int[] directionOffsets = {
        0, -1, 1
    };

    /**
     * Grid lookup by column and row, used only by the two private cell search helpers.
     */
    private final CardDeck grid;
    /**
     * Supplies pixel positions for moves and cells, and receives the scrolling done by moveCursor.
     */
    private final InputHandler view;

    public CursorNavigator(CardDeck deck, InputHandler board) {
        this.grid = deck;
        this.view = board;
    }

    /**
     * Checks held directional keys and moves the view cursor accordingly.
     * The vertical and horizontal axes are handled independently.
     */
    public final void moveCursor() {
        // Returns early when none of the four keys is held, so nothing is moved.
        if (!Capabilities.isHeld(2) && !Capabilities.isHeld(3) && !Capabilities.isHeld(0) && !Capabilities.isHeld(1)) {
            return;
        }

        // The two axes use separate if chains, so holding keys 2 and 0 together moves by (0, -1)
        // and then (-1, 0). Within one axis the lower key index wins.
        if (Capabilities.isHeld(2)) {
            view.moveBy(0, -1);
        } else if (Capabilities.isHeld(3)) {
            view.moveBy(0, 1);
        }

        if (Capabilities.isHeld(0)) {
            view.moveBy(-1, 0);
        } else if (Capabilities.isHeld(1)) {
            view.moveBy(1, 0);
        }
    }

    /**
     * Finds the nearest move node in the given direction from the origin node.
     * Returns the best scoring candidate, or the origin itself if none found.
     */
    public final Move findNearestNode(Vector nodes, Move origin) {
        // The origin is returned unchanged when no key is pressed or when no candidate lies
        // strictly on the pressed side.
        Move best = origin;
        if (!Capabilities.isPressed(0) && !Capabilities.isPressed(1) && !Capabilities.isPressed(2) && !Capabilities.isPressed(3)) {
            return best;
        }

        int originPixelX = view.getX(origin);
        int originPixelY = view.getY(origin);
        // Starting at Integer.MAX_VALUE means the first qualifying candidate always replaces the
        // origin.
        int bestDist = Integer.MAX_VALUE;

        for (int i = 0; i < nodes.size(); i++) {
            Move candidate;
            // This is a reference comparison, so a distinct object equal to the origin is still
            // scored.
            if ((candidate = (Move) nodes.elementAt(i)) == origin) {
                continue;
            }
            int candPixelX = view.getX(candidate);
            int candPixelY = view.getY(candidate);
            // Squaring keeps the same ordering as the plain sum. For example, offsets (3, 4) score
            // 49 and beat offsets (5, 5), which score 100. Only the sign on the pressed axis
            // filters candidates, so a node far off that axis can still win if it is nearest by
            // this measure.
            int manhattan = Math.abs(candPixelX - originPixelX) + Math.abs(candPixelY - originPixelY);
            int candidateDist = manhattan * manhattan;

            // The pressed key is re-tested for every candidate. The strict comparison means a
            // candidate level with the origin on that axis is never picked, and the >= test means
            // ties keep the earlier vector entry.
            if (Capabilities.isPressed(0)) {
                if (!(candPixelX < originPixelX) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(1)) {
                if (!(candPixelX > originPixelX) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(2)) {
                if (!(candPixelY < originPixelY) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(3)) {
                if (!(candPixelY > originPixelY) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Finds the nearest region in the given direction from the origin region.
     */
    public final Battle findNearestRegion(Vector regions, Battle origin) {
        Battle best = origin;
        if (!Capabilities.isPressed(0) && !Capabilities.isPressed(1) && !Capabilities.isPressed(2) && !Capabilities.isPressed(3)) {
            return best;
        }

        Move originMoveA = origin.getMove(0);
        Move originMoveB = origin.getMove(1);
        // A region's position is the midpoint of its two moves, and integer division truncates it.
        // Moves at x 10 and 15 give a centre of 12.
        int originCenterX = (view.getX(originMoveA) + view.getX(originMoveB)) / 2;
        int originCenterY = (view.getY(originMoveA) + view.getY(originMoveB)) / 2;
        int bestDist = Integer.MAX_VALUE;

        for (int i = 0; i < regions.size(); i++) {
            Battle candidate;
            if ((candidate = (Battle) regions.elementAt(i)) == origin) {
                continue;
            }
            Move m0 = candidate.getMove(0);
            Move m1 = candidate.getMove(1);
            int candCenterX = (view.getX(m0) + view.getX(m1)) / 2;
            int candCenterY = (view.getY(m0) + view.getY(m1)) / 2;
            int manhattan = Math.abs(candCenterX - originCenterX) + Math.abs(candCenterY - originCenterY);
            int candidateDist = manhattan * manhattan;

            // Uses the same direction filter, key priority and tie rule as findNearestNode,
            // applied to the region centres.
            if (Capabilities.isPressed(0)) {
                if (!(candCenterX < originCenterX) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(1)) {
                if (!(candCenterX > originCenterX) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(2)) {
                if (!(candCenterY < originCenterY) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(3)) {
                if (!(candCenterY > originCenterY) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Finds the nearest card cell in the given direction from the origin cell.
     */
    public final Card findNearestCell(Vector cards, Card origin) {
        Card best = origin;
        if (!Capabilities.isPressed(0) && !Capabilities.isPressed(1) && !Capabilities.isPressed(2) && !Capabilities.isPressed(3)) {
            return best;
        }

        // pixelY takes both coordinates, so a cell's vertical pixel position depends on its column
        // as well as its row.
        int originPixelX = view.pixelX(origin.x);
        int originPixelY = view.pixelY(origin.x, origin.y);
        int bestDist = Integer.MAX_VALUE;

        for (int i = 0; i < cards.size(); i++) {
            Card candidate;
            if ((candidate = (Card) cards.elementAt(i)) == origin) {
                continue;
            }
            int candPixelX = view.pixelX(candidate.x);
            int candPixelY = view.pixelY(candidate.x, candidate.y);
            int manhattan = Math.abs(candPixelX - originPixelX) + Math.abs(candPixelY - originPixelY);
            int candidateDist = manhattan * manhattan;

            // Uses the same selection rules as the other finders: a strict side test, the smallest
            // score wins and the earlier entry wins a tie.
            if (Capabilities.isPressed(0)) {
                if (!(candPixelX < originPixelX) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(1)) {
                if (!(candPixelX > originPixelX) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(2)) {
                if (!(candPixelY < originPixelY) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            } else if (Capabilities.isPressed(3)) {
                if (!(candPixelY > originPixelY) || candidateDist >= bestDist) {
                    continue;
                }
                bestDist = candidateDist;
                best = candidate;
            }
        }
        return best;
    }

    /**
     * Finds the next card cell in the given direction using grid coordinates.
     * Falls back to returning the origin if no adjacent cell exists.
     */
    public final Card nextCell(Card origin) {
        Card result = origin;
        // Keys 0 and 1 shift the column by one, while keys 2 and 3 shift the row by one.
        if (Capabilities.isPressed(0) || Capabilities.isPressed(1) || Capabilities.isPressed(2) || Capabilities.isPressed(3)) {
            int cx = origin.x;
            int cy = origin.y;
            if (Capabilities.isPressed(0)) {
                // Example: an origin at column 4, row 7 with key 0 pressed looks at column 3, rows
                // 7, 6 and then 8.
                result = findCellVertical(cx - 1, cy);
            } else if (Capabilities.isPressed(1)) {
                result = findCellVertical(cx + 1, cy);
            } else if (Capabilities.isPressed(2)) {
                result = findCellHorizontal(cx, cy - 1);
            } else if (Capabilities.isPressed(3)) {
                result = findCellHorizontal(cx, cy + 1);
            }
        }
        // A null from a helper means all three tried positions were empty, so the selection stays
        // on the origin.
        return result == null ? origin : result;
    }

    /**
     * Finds a cell in the given column, trying row offsets 0, -1 and +1.
     */
    private Card findCellVertical(int col, int baseRow) {
        // Returns the first non-null getCell(col, baseRow + offset) for offsets 0, -1 and 1, or
        // null if all three are empty.
        int i = 0;
        do {
            Card found;
            if ((found = grid.getCell(col, baseRow + directionOffsets[i])) != null) {
                return found;
            }
            i++;
        } while (i < 3);
        return null;
    }

    /**
     * Finds a cell in the given row, trying column offsets 0, -1 and +1.
     */
    private Card findCellHorizontal(int baseCol, int row) {
        for (int i = 0; i < 3; i++) {
            // Keeps the row fixed and varies the column, the reverse of findCellVertical.
            Card result = grid.getCell(baseCol + directionOffsets[i], row);
            if (result != null) {
                return result;
            }
        }
        return null;
    }

    /**
     * Steps the cursor one connected move in the current D-pad direction.
     */
    public static Move stepFromCursor(Item mv) {
        // Static because it uses only the Item's cursor and the links between moves, battles and
        // cards, not pixel positions.
        Move cur = mv.getCursor();
        if (!Capabilities.isPressed(0) && !Capabilities.isPressed(1) && !Capabilities.isPressed(2) && !Capabilities.isPressed(3)) {
            return cur;
        }
        // Parity picks the link slot for keys 0, 1 and 3, while key 2 always follows battle slot
        // 0.
        boolean isAlt = cur.getParity() % 2 == 0;
        Battle nextBattle;
        if (Capabilities.isPressed(0)) {
            // With key 0, odd parity follows battle slot 2 to its next move, while even parity
            // goes through card slot 2 to that card's move 5.
            if (!isAlt) {
                nextBattle = cur.getBattle(2);
                if (nextBattle != null) {
                    cur = nextBattle.nextMove(cur);
                }
            } else {
                Card card = cur.getCard(2);
                if (card != null) {
                    cur = card.getMove(5);
                }
            }
        } else if (Capabilities.isPressed(1)) {
            // Key 1 mirrors key 0: even parity uses battle slot 1, and odd parity uses card slot 1
            // and its move 2.
            if (isAlt) {
                nextBattle = cur.getBattle(1);
                if (nextBattle != null) {
                    cur = nextBattle.nextMove(cur);
                }
            } else {
                Card card = cur.getCard(1);
                if (card != null) {
                    cur = card.getMove(2);
                }
            }
        } else if (Capabilities.isPressed(2)) {
            nextBattle = cur.getBattle(0);
            if (nextBattle != null) {
                cur = nextBattle.nextMove(cur);
            }
        } else if (Capabilities.isPressed(3)) {
            // Even parity follows battle slot 2 and odd parity follows battle slot 1.
            nextBattle = cur.getBattle(isAlt ? 2 : 1);
            if (nextBattle != null) {
                cur = nextBattle.nextMove(cur);
            }
        }
        // The cursor is written back even when no link existed, in which case the unchanged cursor
        // is stored.
        mv.setCursor(cur);
        return cur;
    }
}
