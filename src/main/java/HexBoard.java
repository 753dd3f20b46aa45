/*
 * Builds and rearranges a 7-by-7 hex board held as parallel byte grids: cells holds -3 for
 * outside, -2 for water, -1 for desert and 0 to 4 for the five land types, and numbers holds -1
 * for none, 0 for the desert and, on preset and generated boards, 2 to 12 otherwise. Boards come
 * from a fixed preset; from generate, which shuffles the land, deals numbers along a spiral and
 * lays cards around the water ring; or from create, which wraps given grids and can reshuffle them
 * per artifact level under the static bounds. Every neighbour walk goes through step, which writes
 * its result into currentRow and currentCol, so callers must read those fields right after the
 * call and before the next step.
 */
import java.util.Vector;

public final class HexBoard {
	public int width, height;
	public byte[][] cells;
	public byte[][] numbers;
	/**
	 * Bit 1 marks a negative artifact value and bit 2 an artifact magnitude of exactly 2; only
	 * create fills this grid.
	 */
	public byte[][] flags;
	/**
	 * Each row is x, y, a step direction from that water cell toward land, and a card code.
	 */
	public byte[][] placements;
	public byte[][] extras;
	/**
	 * Scratch output of step: the row and column reached, or both -1 when the move leaves the grid
	 * or reaches an outside cell.
	 */
	private int currentRow, currentCol;
	public int spanLimit = 15;
	public int spanStep = 4;

	/**
	 * Indexed by land type 0 to 4 and shared by all boards; create and balanceNumbers read them,
	 * while presetBoard and generate reset them to null.
	 */
	private static byte[] lowBounds = null;
	private static byte[] highBounds = null;
	public static void setBounds(byte[] low, byte[] high) {
		lowBounds = low;
		highBounds = high;
	}

	public HexBoard() {
	}

	/**
	 * Leaves flags and extras null, and its placements field refers to the same array as
	 * CardDeck.cardLayout.
	 */
	public static HexBoard presetBoard() {
		setBounds(null, null);
		HexBoard newBoard = new HexBoard();
		newBoard.width = 7;
		newBoard.height = 7;
		newBoard.cells = new byte[][] {
				{ -3, -3, -3, -2, -3, -3, -3 },
				{ -3, -2, -2, 2, -2, -2, -3 },
				{ -2, 1, 0, 4, 3, 1, -2 },
				{ -2, 3, 4, -1, 3, 4, -2 },
				{ -2, 2, 0, 1, 2, 3, -2 },
				{ -2, -2, 0, 0, 2, -2, -2 },
				{ -3, -3, -2, -2, -2, -3, -3 } };
		newBoard.numbers = new byte[][] {
				{ -1, -1, -1, -1, -1, -1, -1 },
				{ -1, -1, -1, 8, -1, -1, -1 },
				{ -1, 5, 4, 3, 10, 11, -1 },
				{ -1, 3, 8, 0, 6, 4, -1 },
				{ -1, 9, 5, 9, 12, 2, -1 },
				{ -1, -1, 11, 6, 10, -1, -1 },
				{ -1, -1, -1, -1, -1, -1, -1 } };
		newBoard.placements = CardDeck.cardLayout;
		return newBoard;
	}

	public static HexBoard generate() {
		setBounds(null, null);
		HexBoard newBoard = new HexBoard();
		newBoard.width = 7;
		newBoard.height = 7;
		newBoard.cells = new byte[7][7];
		// Numbers start at -1 because assignNumbers only enters land whose number is still -1;
		// water keeps the -1.
		newBoard.numbers = new byte[7][7];
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				newBoard.numbers[i][j] = (byte) -1;
			}
		}
		// 0 = outside the board, 1 = water, 2 = land
		int[][] layout = {
				{ 0, 0, 0, 1, 0, 0, 0 },
				{ 0, 1, 1, 2, 1, 1, 0 },
				{ 1, 2, 2, 2, 2, 2, 1 },
				{ 1, 2, 2, 2, 2, 2, 1 },
				{ 1, 2, 2, 2, 2, 2, 1 },
				{ 1, 1, 2, 2, 2, 1, 1 },
				{ 0, 0, 1, 1, 1, 0, 0 } };
		// The counts per land type 0 to 4 add up to 18; with the single desert code the vector
		// holds 19 codes, one per land cell in the layout, used in row order.
		int[] tiles = { 4, 3, 4, 4, 3 };
		Vector cells = new Vector(19);
		cells.addElement(new Byte((byte) -1));
		for (int i = 0; i < tiles.length; i++) {
			for (int j = 0; j < tiles[i]; j++) {
				cells.addElement(new Byte((byte) i));
			}
		}
		BluetoothConnector.shuffle(cells);
		for (int i = 0; i < 7; i++) {
			for (int j = 0; j < 7; j++) {
				if (layout[i][j] == 0) {
					newBoard.cells[i][j] = (byte) (-3);
				} else if (layout[i][j] == 1) {
					newBoard.cells[i][j] = (byte) (-2);
				} else if (layout[i][j] == 2) {
					newBoard.cells[i][j] = ((Byte) cells.firstElement())
							.byteValue();
					cells.removeElementAt(0);
				}
			}
		}
		// Eighteen numbers, one per non-desert land cell; the desert gets 0 without using one.
		newBoard.assignNumbers(new int[] {
				5, 2, 6, 3, 8, 10, 9, 12, 11, 4, 8, 10, 9, 4, 5, 6, 3, 11 });
		// A shuffled permutation of 0 to 5 sets the order of the six coast card layouts.
		Vector numbers = BluetoothConnector.toVector(new int[] { 0, 1, 2, 3,
				4, 5 });
		BluetoothConnector.shuffle(numbers);
		int[] sequence = new int[6];
		for (int i = 0; i < numbers.size(); i++) {
			sequence[i] = ((Integer) numbers.elementAt(i)).intValue();
		}
		newBoard.buildPlacements(sequence);
		return newBoard;
	}

	// Walks the land in a spiral from a random start and hands out the numbers
	private void assignNumbers(int[] pieces) {
		// Each starter is an x, y and first heading on one of six outer land cells.
		int[][] starters = { { 3, 1, 1 }, { 5, 2, 2 }, { 5, 4, 3 },
				{ 3, 5, 4 }, { 1, 4, 5 }, { 1, 2, 0 } };
		int number = 0;
		int starter = Game.random.nextInt(6);
		int x = starters[starter][0];
		int y = starters[starter][1];
		int direction = starters[starter][2];
		int count = 0;
		int cell;
		do {
			// Land types 0 to 4 take the next piece; the desert (-1) gets 0 and leaves that piece
			// for the next cell.
			if (((cell = this.cells[y][x]) >= 0 && cell < 5)) {
				number = pieces[count++];
			} else {
				number = 0;
			}
			this.numbers[y][x] = (byte) number;
			int found = -1;
			// Tries the current heading first, then turns clockwise; since visited land is
			// skipped, the walk curls inward.
			for (int j = direction; j < direction + 6; j++) {
				step(x, y, j % 6);
				if (currentCol != -1
						&& cells[currentRow][currentCol] != -2
						&& numbers[currentRow][currentCol] == -1) {
					found = j % 6;
					break;
				}
			}
			// With no unvisited land neighbour, found stays -1, step keeps x and y, and the loop
			// ends.
			direction = found;
			step(x, y, direction);
			x = currentCol;
			y = currentRow;
		} while (direction != -1);
	}

	// Moves one hex from (x, y); currentCol/currentRow are -1 when off the board
	private void step(int x, int y, int direction) {
		// Columns are offset: from an even column the north-east and north-west neighbours are one
		// row up, from an odd column the south-east and south-west ones are one row down.
		// Directions 0 to 5 run clockwise from north, so from (2, 3) direction 1 reaches (3, 2),
		// while from (3, 3) it reaches (4, 3).
		boolean greater = x % 2 == 0;
		switch (direction) {
			case 0:
				y--;
				break;
			case 1:
				x++;
				if (greater) {
					y--;
				}
				break;
			case 2:
				x++;
				if (!greater) {
					y++;
				}
				break;
			case 3:
				y++;
				break;
			case 4:
				x--;
				if (!greater) {
					y++;
				}
				break;
			case 5:
				x--;
				if (greater) {
					y--;
				}
				break;
			// Any other direction, such as -1 from a failed search, keeps x and y, so the result
			// is the starting cell.
			default:
				break;
		}
		if (x < 0 || x >= this.width || y < 0
				|| y >= this.height || this.cells[y][x] == -3) {
			this.currentCol = -1;
			this.currentRow = -1;
		} else {
			this.currentCol = x;
			this.currentRow = y;
		}
	}

	// Walks around the coast and places the cards along the water ring
	private void buildPlacements(int[] cardValues) {
		Vector cards = BluetoothConnector.toVector(cardValues);
		int x = 3;
		int y = 0;
		int direction = 2;
		int count = 0;
		// Each layout gives five slots, used in walk order, one per land-facing side; -1 leaves a
		// side empty, and the six layouts hold nine card codes in total.
		int[][] layouts = {
				{ 5, -1, -1, 3, -1 },
				{ -1, -1, 5, -1, -1 },
				{ 5, -1, -1, 4, -1 },
				{ -1, -1, 0, -1, -1 },
				{ 5, -1, -1, 2, -1 },
				{ -1, -1, 1, -1, -1 } };
		// Six layouts of five slots make 30, and the walk stops once all 30 are used.
		int[] sequence = new int[30];
		int offset = 0;
		for (int i = 0; i < cards.size(); i++) {
			int[] layout = layouts[((Integer) cards.elementAt(i)).intValue()];
			for (int j = 0; j < layout.length; j++) {
				sequence[offset++] = layout[j];
			}
		}
		cardValues = sequence;
		this.placements = new byte[9][4];
		int placed = 0;
		// Starts on water at (3, 0) heading south-east; each next cell is the first water
		// neighbour found clockwise from the current heading, so the walk follows the water ring.
		do {
			int found = -1;
			for (int l = direction; l < direction + 6; l++) {
				step(x, y, l % 6);
				if (currentCol != -1
						&& cells[currentRow][currentCol] == -2) {
					found = l % 6;
					break;
				}
			}
			direction = found;
			Vector placements = new Vector();
			// Sides are taken from one turn anticlockwise of the heading back down to the heading,
			// keeping those that face on-board cells that are not water.
			for (int l = direction + 5; l >= direction; l--) {
				step(x, y, l % 6);
				if (currentCol != -1
						&& cells[currentRow][currentCol] != -2) {
					placements.addElement(new Integer(l % 6));
				}
			}
			for (int l = 0; l < placements.size(); l++) {
				int cardCode;
				// A -1 slot uses up this side without placing a card.
				if ((cardCode = cardValues[count]) < 0) {
					count++;
					continue;
				}
				int originDirection = ((Integer) placements.elementAt(l))
						.intValue();
				this.placements[placed][0] = (byte) x;
				this.placements[placed][1] = (byte) y;
				this.placements[placed][2] = (byte) originDirection;
				this.placements[placed++][3] = (byte) cardCode;
				count++;
			}
			step(x, y, direction);
			x = currentCol;
			y = currentRow;
		} while (count < cardValues.length);
	}

	public static HexBoard create(byte[][] cells, byte[][] numbers,
			byte[][] artifacts, byte[][] placements, byte[][] extras,
			boolean shuffleNumbers, int rule, int goal) {
		HexBoard newBoard = new HexBoard();
		newBoard.height = cells.length;
		newBoard.width = cells[0].length;
		newBoard.cells = cells;
		newBoard.numbers = numbers;
		newBoard.placements = placements;
		newBoard.extras = extras;
		newBoard.flags = new byte[newBoard.height][newBoard.width];
		// The magnitude of an artifact value is the level of its cell; the highest level found, at
		// least 1, limits the per-level reshuffle.
		int maxLevel = 1;
		for (int i = 0; i < newBoard.height; i++) {
			for (int j = 0; j < newBoard.width; j++) {
				if (artifacts[i][j] < 0) {
					newBoard.flags[i][j] |= 1;
				}
				int level = Math.abs(artifacts[i][j]);
				if (level == 2) {
					newBoard.flags[i][j] |= 2;
				}
				maxLevel = Math.max(level, maxLevel);
			}
		}
		// Without shuffleNumbers, the given grids are kept as they are.
		if (shuffleNumbers) {
			// Only levels 2 and above are reshuffled; cells at level 0 or 1 keep their tiles and
			// numbers.
			if (maxLevel > 1) {
				Vector cellTypes = new Vector(newBoard.width * newBoard.height);
				Vector numbersNotDesert = new Vector();
				for (int i = 2; i <= maxLevel; i++) {
					Vector[] replacements = new Vector[5];
					// separate number lists for resource types with a lower bound
					if (lowBounds != null) {
						for (int j = 0; j < 5; j++) {
							if (lowBounds[j] > 0) {
								replacements[j] = new Vector();
							}
						}
					}
					cellTypes.removeAllElements();
					numbersNotDesert.removeAllElements();
					for (int j = 0; j < newBoard.height; j++) {
						for (int k = 0; k < newBoard.width; k++) {
							if (Math.abs(artifacts[j][k]) != i) {
								continue;
							}
							byte cell = newBoard.cells[j][k];
							byte number = newBoard.numbers[j][k];
							cellTypes.addElement(new Byte(cell));
							// At level 2, numbers on types with a positive lower bound go to that
							// type's own list, and numbers on any other land type go to the shared
							// pool; water and desert numbers are not collected, because they are
							// rewritten below.
							if (i == 2 && cell >= 0 && cell < 5
									&& replacements[cell] != null) {
								replacements[cell]
										.addElement(new Byte(number));
							} else if (cell >= 0) {
								numbersNotDesert.addElement(new Byte(number));
							}
						}
					}
					// Shuffling the types moves tiles only among cells of this level.
					BluetoothConnector.shuffle(cellTypes);
					if (i == 2 && lowBounds != null) {
						// For 25 rounds, each bounded type tries one random trade with the pool
						// and keeps it only if the sum of Game.values over its list stays within
						// its bounds. Example: a list with values 3 and 4 (sum 7) trading the 3
						// for a pool value of 5 gives 7 - 3 + 5 = 9, kept if low <= 9 <= high.
						for (int j = 0; j < 25; j++) {
							for (int k = 0; k < 5; k++) {
								Vector currentList;
								if ((currentList = replacements[k]) != null) {
									if (!currentList.isEmpty()) {
										int firstDelta = Game.random.nextInt(currentList
												.size());
										int secondDelta = Game.random
												.nextInt(numbersNotDesert
														.size());
										Byte firstValue = (Byte) currentList
												.elementAt(firstDelta);
										Byte secondValue = (Byte) numbersNotDesert
												.elementAt(secondDelta);
										int targetValue = -Game.values[firstValue
												.byteValue()]
												+ Game.values[secondValue
														.byteValue()];
										for (int l = 0; l < currentList
												.size(); l++) {
											byte onSearch = ((Byte) currentList
													.elementAt(l))
													.byteValue();
											targetValue += Game.values[onSearch];
										}
										if (targetValue >= lowBounds[k]
												&& targetValue <= highBounds[k]) {
											currentList
													.removeElementAt(firstDelta);
											numbersNotDesert
													.removeElementAt(secondDelta);
											currentList
													.addElement(secondValue);
											numbersNotDesert
													.addElement(firstValue);
										}
									}
								}
							}
						}
					}
					BluetoothConnector.shuffle(
							numbersNotDesert);
					// Revisits this level's cells in the same row order: each takes the next
					// shuffled type, then water gets -1, the desert 0, a bounded type the front of
					// its list, and anything else the front of the pool.
					for (int j = 0; j < newBoard.height; j++) {
						for (int k = 0; k < newBoard.width; k++) {
							if (Math.abs(artifacts[j][k]) != i) {
								continue;
							}
							byte cell = ((Byte) cellTypes
									.elementAt(0)).byteValue();
							cellTypes.removeElementAt(0);
							newBoard.cells[j][k] = cell;
							if (cell == -2) {
								newBoard.numbers[j][k] = (byte) -1;
							} else if (cell == -1) {
								newBoard.numbers[j][k] = (byte) 0;
							} else if (i == 2 && cell >= 0 && cell < 5
									&& replacements[cell] != null) {
								newBoard.numbers[j][k] = ((Byte) replacements[cell]
										.elementAt(0)).byteValue();
								replacements[cell].removeElementAt(0);
							} else {
								byte pickValue = ((Byte) numbersNotDesert
										.elementAt(0)).byteValue();
								newBoard.numbers[j][k] = pickValue;
								numbersNotDesert.removeElementAt(0);
							}
						}
					}
				}
				if (rule != 0) {
					// split the land of this level into at least goal islands
					newBoard.balanceRegions(artifacts, rule, goal);
				}
				// Runs after the region split, so it sees the final tile positions.
				newBoard.balanceNumbers(artifacts);
			}
			// Card codes are shuffled across the placement rows, while positions and directions
			// stay fixed.
			Vector cardList = new Vector(
					newBoard.placements.length);
			for (int i = 0; i < newBoard.placements.length; i++) {
				cardList
						.addElement(new Byte(newBoard.placements[i][3]));
			}
			BluetoothConnector.shuffle(cardList);
			for (int i = 0; i < newBoard.placements.length; i++) {
				newBoard.placements[i][3] = ((Byte) cardList.elementAt(i))
						.byteValue();
			}
			// The third entry of the first extras row grows by 6 on every shuffled create.
			if (newBoard.extras != null) {
				newBoard.extras[0][2] += 6;
			}
		}
		return newBoard;
	}

	// Moves high-value numbers away from neighbouring high-value numbers
	private void balanceNumbers(byte[][] levels) {
		// A cell to move must be at level 2 or more, have a Game.values entry of 5 or more, and
		// touch another such cell; numbers below 2 (the none and desert codes) are skipped before
		// Game.values is indexed.
		for (int i = 0; i < height; i++) {
			for (int j = 0; j < width; j++) {
				byte number = this.numbers[i][j];
				int level = Math.abs(levels[i][j]);
				if (number < 2 || Game.values[number] < 5 || level < 2
						|| !hasValuableNeighbor(j, i, -1, -1)) {
					continue;
				}
				byte swapNumber = -1;
				int swapRow = -1;
				int swapColumn = -1;
				// A partner must be at the same level, have a Game.values entry under 5, and touch
				// no high-value cell other than the one being moved, because that cell will hold
				// the low number after the swap.
				for (int k = 0; k < height; k++) {
					for (int l = 0; l < width; l++) {
						if (l == j && k == i) {
							continue;
						}
						byte newNumber = this.numbers[k][l];
						int newLevel = Math.abs(levels[k][l]);
						if (newNumber >= 2
								&& Game.values[newNumber] < 5
								&& newLevel == level
								&& !hasValuableNeighbor(l, k, j, i)) {
							// The first match is always taken, and each later match replaces it
							// with chance one half, so cells later in row order are favoured.
							if (swapNumber != -1
									&& Game.random.nextInt(2) != 0) {
								continue;
							}
							swapNumber = newNumber;
							swapRow = k;
							swapColumn = l;
						}
					}
				}
				if (swapNumber != -1) {
					byte temp = this.numbers[swapRow][swapColumn];
					this.numbers[swapRow][swapColumn] = this.numbers[i][j];
					this.numbers[i][j] = temp;
					// With bounds set, the types move along with their numbers when the first
					// cell's type has a positive lower bound or the second's has a positive upper
					// bound, so that type keeps the same numbers and the same sum.
					if (lowBounds != null) {
						byte swapType = this.cells[i][j];
						byte newType = this.cells[swapRow][swapColumn];
						if ((swapType >= 0 && swapType < 5 && lowBounds[swapType] > 0)
								|| (newType >= 0
										&& newType < 5 && highBounds[newType] > 0)) {
							this.cells[swapRow][swapColumn] = swapType;
							this.cells[i][j] = newType;
						}
					}
				}
			}
		}
	}

	/**
	 * Reports whether any on-board neighbour other than (exceptX, exceptY) holds a number of 2 or
	 * more whose Game.values entry is at least 5; passing -1, -1 excludes no cell.
	 */
	private boolean hasValuableNeighbor(int x, int y, int exceptX, int exceptY) {
		for (int i = 0; i < 6; i++) {
			step(x, y, i);
			if (this.currentCol != -1
					&& (this.currentCol != exceptX || this.currentRow != exceptY)
					&& this.numbers[currentRow][currentCol] >= 2
					&& Game.values[this.numbers[this.currentRow][this.currentCol]] >= 5) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Labels the connected land regions of the rule level and, while there are fewer than g, swaps
	 * a random cell of the largest region with the water cell that has the most water or off-board
	 * neighbours, then labels again.
	 */
	private void balanceRegions(byte[][] levels, int rule, int g) {
		byte[][] traversed = new byte[this.height][this.width];
		// Holds region sizes by label; label 0 is never used and keeps size 0, which serves as the
		// starting pick in the largest-region search.
		int[] score = new int[10];
		do {
			// land of other levels is marked as traversed, so regions keep to this level
			for (int i = 0; i < this.height; i++) {
				for (int j = 0; j < this.width; j++) {
					traversed[i][j] = (byte) (Math.abs(levels[i][j]) == rule ? 0 : -1);
				}
			}
			for (int i = 0; i < score.length; i++) {
				score[i] = 0;
			}
			byte n = 0;
			for (int i = 0; i < this.height; i++) {
				for (int j = 0; j < this.width; j++) {
					// Only land of the rule level starts a region; water (-2) and outside (-3)
					// cells are excluded.
					if (Math.abs(levels[i][j]) != rule
							|| this.cells[i][j] <= -2
							|| traversed[i][j] != 0) {
						continue;
					}
					traversed[i][j] = ++n;
					score[n]++;
					fillRegion(j, i, traversed, score);
				}
			}
			if (n >= g) {
				break;
			}
			// pick a cell of the largest region
			int x1 = -1;
			int y1 = -1;
			byte n1 = 0;
			for (int i = 0; i < this.height; i++) {
				for (int j = 0; j < this.width; j++) {
					byte n0 = traversed[i][j];
					// A cell replaces the current pick if its region is larger, or the same size
					// with chance 1/size; since n1 starts at label 0, whose size is 0, the first
					// labelled cell always replaces it.
					if (!(n0 <= 0 || score[n0] <= score[n1] && (score[n0] != score[n1] || Game.random
							.nextInt(score[n0]) != 0))) {
						x1 = j;
						y1 = i;
						n1 = n0;
					}
				}
			}
			// pick the water cell with the most water around it
			int x2 = -1;
			int y2 = -1;
			int maximum = 0;
			for (int i = 0; i < this.height; i++) {
				for (int j = 0; j < this.width; j++) {
					if (Math.abs(levels[i][j]) == rule
							&& this.cells[i][j] == -2) {
						int score1 = 0;
						for (int k = 0; k < 6; k++) {
							step(j, i, k);
							// Off-board neighbours count as water, so cells near the edge score
							// high.
							if (this.currentCol == -1
									|| this.cells[currentRow][currentCol] == -2) {
								score1++;
							}
						}
						if (score1 <= maximum
								&& (score1 != maximum || Game.random
										.nextInt(2) != 0)) {
							continue;
						}
						x2 = j;
						y2 = i;
						maximum = score1;
					}
				}
			}
			// Swapping both cell and number moves the land tile and its number into open water,
			// where it tends to stand alone as a new region, and puts the water code in the old
			// spot.
			byte temp = this.cells[y2][x2];
			this.cells[y2][x2] = this.cells[y1][x1];
			this.cells[y1][x1] = temp;
			temp = this.numbers[y2][x2];
			this.numbers[y2][x2] = this.numbers[y1][x1];
			this.numbers[y1][x1] = temp;
		} while (true);
	}

	/**
	 * Depth-first fill that gives each unlabelled land neighbour the label n and counts it in
	 * score[n]; step runs again for each direction after the recursive call returns, so currentRow
	 * and currentCol are read only right after their own step.
	 */
	private void fillRegion(int x, int y, byte[][] traversed, int[] score) {
		byte n = traversed[y][x];
		for (int i = 0; i < 6; i++) {
			step(x, y, i);
			if (this.currentCol == -1
					|| traversed[this.currentRow][this.currentCol] != 0
					|| this.cells[this.currentRow][this.currentCol] <= -2) {
				continue;
			}
			score[n]++;
			traversed[this.currentRow][this.currentCol] = n;
			fillRegion(this.currentCol, this.currentRow, traversed, score);
		}
	}
}
