package game2;

import framework.app.ui.core.AppContext;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * This brainchild is a logic container built with the Cell class for the
 * purpose of board games, tile games, diagram visualisers, arcade puzzlers and
 * the like. It is a grid with a set amount of important grid data, and is
 * constructed with <code>Cell</code>s that provide the content.
 */
public abstract class CellGrid {

	/**
	 * Constructor.
	 */
	public CellGrid() {
	}

	/**
	 * Called when constructed at the beginning of the game. Use this to define
	 * the grid size and play-field width and height.
	 */
	public abstract void start();

	public abstract Cell createCell();

	public void onStop() {

	}

	/*
	 * The amount of columns in the grid; the implementation may or may not
	 * choose to display these.
	 */
	public static int columns = 10;
	/*
	 * The number rows in the grid; the implementation may or may not choose to
	 * display these.
	 */
	public static int rows = 10;
	/*
	 * Height of a Cell in pixels.
	 */
	public static int cellHeight = 0;
	/*
	 * Width of a Cell in pixels.
	 */
	public static int cellWidth = 0;

	/*
	 * The focus X-coordinate of the grid; the upper-left corner in pixels.
	 */
	protected int originX;
	/*
	 * The focus Y-coordinate of the grid; the upper-left corner in pixels.
	 */
	protected int originY;
	/*
	 * The frame width of the grid; the area of where the grid has free rein.
	 */
	protected int frameWidth;
	/*
	 * The frame height of the grid; the area of where the grid has free rein.
	 */
	protected int frameHeight;

	/**
	 * Cells are stored row-major, so slot = row * columns + column. Each cell's index field always
	 * matches its slot; swapCells keeps the two in step.
	 */
	private Cell[] cells;

	/*
	 * The index of the selected cell, or -1 if none is selected.
	 */
	private int selected;

	/*
	 * Idle ticks.
	 */
	private int idleTicks;

	private static Hashtable numberCache = new Hashtable();

	// numbers
	private static Image[] numberImages = null;

	private Vector effects = new Vector();

	private boolean changed;

	private int lockCount = 0;
	private boolean mergeEnabled = true;
	private boolean dropEnabled = true;

	public final void disableMerge(boolean val) {
		mergeEnabled = false;
	}

	public final void disableDrop(boolean val) {
		dropEnabled = false;
	}

	/*
	 * Loads a certain common set of game number icons for the implementation.
	 */
	public final void loadNumbers() {
		Object obj;
		String prefix = "num";

		// The cache is static, so every grid shares one image set. If any digit fails to load,
		// nothing is cached and numberImages becomes null, so the next call tries again.
		if ((obj = numberCache.get(prefix)) == null) {
			Image[] images = new Image[10];

			for (int i = 0; i < 10; i++) {
				images[i] = AppContext.loadImage("/" + prefix + "_" + i + ".png");
				if (images[i] == null) {
					images = null;
					break;
				}
			}

			if (images != null) {
				numberCache.put(prefix, images);
				numberImages = images;
			} else {
				// numbers not loaded
				numberImages = null;
			}
		} else {
			numberImages = (Image[]) obj;
		}

		// Clearing lockCount lets the key and pointer handlers act again.
		lockCount = 0;
	}

	/*
	 * Resets the idle ticks amount.
	 */
	public final void resetIdle(int amount) {
		idleTicks = 0;
	}

	public final void resetIdle() {
		resetIdle(0);
	}

	/*
	 * Sets the idle ticks amount.
	 */
	public final void setIdleTicks(int ticks) {
		idleTicks = ticks;
	}

	/*
	 * Returns the idle ticks amount.
	 */
	public final int getIdleTicks() {
		return idleTicks;
	}

	/**
	 * Sets the amount of columns and rows in the grid. This should be called in
	 * the extended class implemented from CellGrid, whenever it is created.
	 * 
	 * @param cols
	 *            The amount of columns on the grid.
	 * @param rows
	 *            The amount of rows on the grid.
	 * @param width
	 *            The width and height of the cell in pixels.
	 */
	public final void setGrid(int cols, int rows, int width) {
		// These fields are static, so setGrid resizes every grid instance, not only this one.
		cellWidth = width;
		cellHeight = width; // same size; keep it simple
		columns = cols;
		CellGrid.rows = rows;

		cells = new Cell[columns * rows];

		for (int i = 0; i < cells.length; i++) {
			// createCell runs once per slot before board and index are set. A null return fails in
			// the setup loop that follows.
			cells[i] = createCell();
		}

		for (int i = 0; i < cells.length; i++) {

			Cell cell = getCell(i);

			cell.board = this;
			cell.index = i;
			cell.flag = -1;
			cell.counter = 0;
			cell.timer = 0;
			cell.setLinks(null);
			cell.update();

			applyState(2, getCell(i));
		}

		// No cell is selected after the grid is rebuilt.
		selected = -1;

	}

	/*
	 * Returns true if an action has occurred in the grid changing a cell.
	 */
	public final boolean isChanged() {
		return changed;
	}

	/*
	 * Returns the total amount of game cells in this grid container.
	 */
	public final int getCellCount() {
		return cells.length;
	}

	/*
	 * Returns the left X-coordinate of a cell at the specified index.
	 */
	public final int getCellX(int cellIndex) {
		// The column is the index minus its row times columns. With 10 columns and cellWidth 16,
		// index 23 is in column 3, giving originX + 48.
		return originX
				+ ((cellIndex - (cellIndex / columns) * columns) * cellWidth);
	}

	/*
	 * Returns the coordinate of the right edge of the specified grid cell.
	 */
	public final int getCellRightEdge(int cellIndex) {
		return getCellX(cellIndex) + cellWidth;
	}

	/*
	 * Returns the top Y-coordinate of a cell at the specified index.
	 */
	public final int getCellY(int cellIndex) {
		// With 10 columns and cellHeight 16, index 23 is in row 2, giving originY + 32.
		return originY + (cellIndex / columns) * cellHeight;
	}

	/*
	 * Gets the bottom edge Y-coordinate of the specified cell.
	 */
	public final int getCellBottomEdge(int cellIndex) {
		return getCellY(cellIndex) + cellHeight;
	}

	/*
	 * Returns a reference to the cell at the specified position.
	 */
	public final Cell getCell(int cellIndex) {
		if (cellIndex < 0 || cellIndex >= cells.length) {
			return null;
		}
		return cells[cellIndex];
	}

	public final Cell getCellAt(int x, int y) {
		// x is not checked against columns, so x == columns wraps to the first cell of row y + 1.
		// Results outside the array give null.
		return getCell(x + (y * columns));
	}

	/*
	 * Draws the grid cells on the screen, relative to the top left corner.
	 */
	public void draw(Graphics g) {

		AppContext.setClip(g, originX, originY, frameWidth, frameHeight);

		// An exception from one cell's draw is swallowed, so the remaining cells still draw and
		// resetClip still runs.
		for (int i = cells.length - 1; i >= 0; i--) {
			try {
				cells[i].draw(g);
			} catch (Exception ex) {
			}
		}

		for (int i = 0; i < effects.size(); i++) {

			TimedEffect effect = (TimedEffect) effects.elementAt(i);

			if (effect.count >= effect.lifetime - 1
					&& System.currentTimeMillis() > 0) {
				effects.removeElementAt(i);
				// The decrement keeps the loop from skipping the effect that shifts into the
				// removed slot. count advances at most once per clock change, and the effect is
				// removed once count reaches lifetime - 1.
				i--;
			} else {
				if (System.currentTimeMillis() > effect.lastTick) {

					effect.count++;
					effect.lastTick = System.currentTimeMillis();
				}
			}
		}
		AppContext.resetClip(g);
	}

	/*
	 * Returns true if the specified index of a cell can be found in an array of
	 * cells (as links).
	 */
	private static boolean containsIndex(Cell[] cells, int index) {
		for (int i = 0; i < cells.length; i++) {
			Cell cell = cells[i];
			if (cell != null && cell.getIndex() == index) {
				return true;
			}
		}

		return false;
	}

	private Cell findCellAt(int x, int y) {
		Cell cell = null;
		for (int i = cells.length - 1; i >= 0; i--) {
			if (x >= getCellX(i) && x < getCellRightEdge(i) && y >= getCellY(i)
					&& y < getCellBottomEdge(i)) {
				cell = cells[i];
				break;
			}
		}
		return cell;
	}

	/**
	 * Returns a reference to the cell above this cell.
	 */
	public final Cell getCellAbove(int prevCellIndex) {
		int index = prevCellIndex - columns;
		return getCell(index);
	}

	/**
	 * Returns a reference to the cell below this cell.
	 */
	public final Cell getCellBelow(int prevCellIndex) {
		int index = prevCellIndex + columns;
		return getCell(index);
	}

	/*
	 * Returns a reference to the cell to the left of this cell, if same row.
	 * Otherwise, returns null (out of bounds).
	 */
	public final Cell getCellLeft(int prevCellIndex) {
		Cell cell = null;
		int row = prevCellIndex / columns;
		// Integer division truncates toward zero. Index 0 gives (-1) / columns == 0, which matches
		// row 0, but getCell(-1) still returns null. At 10 columns, index 10 gives row 1 against 9
		// / 10 == 0, so the result is null.
		if (prevCellIndex >= 0
				&& row == (prevCellIndex - 1) / columns) {
			cell = getCell(prevCellIndex - 1);
		}
		return cell;
	}

	/*
	 * Returns a reference to the cell to the right of this cell, if same row.
	 * Otherwise, returns null (out of bounds).
	 */
	public final Cell getCellRight(int prevCellIndex) {
		Cell cell = null;
		int row = prevCellIndex / columns;
		// With 10 columns, index 9 compares row 0 to 10 / 10 == 1 and returns null instead of
		// wrapping to the next row.
		if (prevCellIndex < cells.length - 1
				&& row == (prevCellIndex + 1) / columns) {
			cell = getCell(prevCellIndex + 1);
		}
		return cell;
	}

	/*
	 * Returns the index of the selected cell.
	 */
	public final int getSelected() {
		return selected;
	}

	public void onCellSelected(Cell cell, boolean b) {
	}

	public void onCellReleased(Cell cell, boolean b) {
	}

	/*
	 * Handles a grid key event with keyboard controls. The default can be
	 * overridden by derived classes.
	 * 
	 * @see #onKeyReleased(int, int)
	 */
	public void onKeyPressed(int keyCode, int action) {

		if (lockCount > 0) {
			return;
		}

		// FIRE reports onCellReleased(true) on press; onKeyReleased reports false for the same
		// cell.
		if (keyCode == AppContext.fireKeyCode || action == Canvas.FIRE) {
			if (selected != -1) {
				onCellReleased(getCell(selected), true);
			}
		}

		if (action == Canvas.DOWN || action == Canvas.RIGHT || action == Canvas.LEFT || action == Canvas.UP) {
			if (selected == -1) {
				// The first arrow press only selects cell 0 and does not move.
				selected = 0;
			} else {
				Cell cell = null;

				if (action == Canvas.DOWN) {
					cell = getCellBelow(selected);
				}
				if (action == Canvas.LEFT) {
					cell = getCellLeft(selected);
				}
				if (action == Canvas.RIGHT) {
					cell = getCellRight(selected);
				}
				if (action == Canvas.UP) {
					cell = getCellAbove(selected);
				}
				// At an edge the neighbour is null, so the selection stays put, but
				// onCellSelected(true) is still sent for the current cell.
				if (cell != null) {
					onCellSelected(getCell(selected), false);
					selected = cell.getIndex();
				}
			}

			onCellSelected(getCell(selected), true);
		}
	}

	/**
	 * Handles a grid key up event with keyboard controls. The default can be
	 * overridden.
	 */
	public void onKeyReleased(int keyCode, int action) {

		if (lockCount > 0) {
			return;
		}

		if (keyCode == AppContext.fireKeyCode || action == Canvas.FIRE) {
			if (selected != -1) {
				onCellReleased(getCell(selected), false);
			}
		}
	}

	/*
	 * Selects a grid cell. Frees up a previous selected cell.
	 */
	private void selectAt(int x, int y) {
		Cell c = findCellAt(x, y);

		if (c != null) {
			if (selected == -1) {
				onCellSelected(c, true);
				selected = c.getIndex();
			} else if (selected != c.getIndex()) {
				// The new cell is told it is selected before the old one is told it is deselected.
				onCellSelected(c, true);
				onCellSelected(getCell(selected), false);
				selected = c.getIndex();
			}
		} else if (selected != -1) {
			onCellSelected(getCell(selected), false);
			selected = -1;
		}
	}

	/*
	 * Use this method to handle a pointer press event.
	 */
	public final void pressAt(int x, int y) {
		if (lockCount > 0) {
			return;
		}

		selectAt(x, y);
	}

	/*
	 * Use this method to handle a tap event.
	 */
	public final void tapAt(int x, int y) {
		if (lockCount > 0) {
			return;
		}

		// The previous selection is cleared first. The tapped cell then gets onCellReleased before
		// onCellSelected.
		if (selected != -1) {
			onCellSelected(getCell(selected), false);
			selected = -1;
		}

		Cell c = findCellAt(x, y);
		if (c != null) {
			onCellReleased(c, true);
			onCellSelected(c, true);
			selected = c.getIndex();
		}
	}

	/*
	 * Use this method to handle a pointer release event.
	 */
	public final void releaseAt(int x, int y) {
		if (lockCount > 0) {
			return;
		}

		// selectAt runs first so the release applies to the cell under the pointer. selected is
		// already -1 when onCellReleased runs.
		selectAt(x, y);

		if (selected != -1) {
			Cell cell = getCell(selected);
			onCellSelected(cell, false);
			selected = -1;
			onCellReleased(cell, false);
		}
	}

	/*
	 * If the cell is in the given state, ends that state when the cell accepts
	 * it and returns false; otherwise returns true.
	 */
	private boolean handleState(int phase, Cell cell) {
		// This returns false whenever the cell is in the phase, even if accepts() refuses it. The
		// drop and merge blocks therefore skip cells that are still in state 3 or 6.
		if (cell.state == phase) {
			if (tryApplyState(phase, cell))
				resetCellState(phase, cell);
			return false;
		}
		return true;
	}

	public void update() {
		changed = false;
		idleTicks++;

		// The loop runs from the last slot back to the first, so the bottom row comes first. A
		// cell swapped down into slot i + columns lands on a slot this pass has already visited,
		// so it falls at most one row per update.
		int i = cells.length - 1;

		for (; i >= 0; i--) {
			Cell cell = getCell(i);

			handleState(4, cell);
			handleState(5, cell);
			handleState(7, cell);
			handleState(2, cell);
			handleState(8, cell);

			// put a new cell into an empty cell of the top row
			if (handleState(3, cell) && dropEnabled) {
				int index = cell.getIndex();

				// A new cell is dropped only into a top-row slot (index / columns == 0) that is
				// flag-clear, inactive and in state 0. Setting flag 1 and state 3 makes it fall on
				// later ticks.
				if (index / columns == 0 && cell.isFlagClear()
						&& !cell.isActive()) {
					if (getCell(index).state == 0) {
						Cell top = getCell(index);
						top.flag = 1;
						top.counter = 0;
						top.timer = 0;
						top.setLinks(null);
						top.refresh();

						applyState(3, getCell(index));
					}
				}
			}

			// move flagged cells down into clear cells below
			if (handleState(6, cell) && mergeEnabled) {

				if (cell.getLinks() != null) {

					if (!cell.isActive() && !cell.isFlagClear()) {
						Cell[] links = cell.getLinks();

						// check if merging links at a given range has
						// failed
						boolean okay = false;
						// A linked group moves only as a whole. Every link's cell below must be
						// either another member of the group or flag-clear. A member on the bottom
						// row (below is null) blocks the move. okay starts false, so a links array
						// holding only nulls moves nothing.
						for (int n = 0; n < links.length; n++) {
							Cell merge = links[n];
							if (merge != null) {
								okay = true;
								Cell below = this.getCellBelow(merge.getIndex());
								if (below == null || !containsIndex(links, below.getIndex())) {
									if (below == null
											|| !below.isFlagClear()) {
										okay = false;
										break;
									}
								}
							}
						}

						if (okay) {
							for (int n = 0; n < links.length; n++) {
								Cell merge = links[n];
								if (merge != null) {
									Cell below = this.getCellBelow(merge
											.getIndex());

									// merge: swap
									swapCells(merge.getIndex(), below.getIndex());
									applyState(6, merge);
								}
							}
						}
					}
				} else {
					Cell below = this.getCellBelow(cell.getIndex());

					if (!cell.isActive() && !cell.isFlagClear()
							&& below != null && below.isFlagClear()) {

						// merge: swap for base case
						swapCells(cell.getIndex(), below.getIndex());
						applyState(6, cell);
					}
				}

			}

			// end of the active state
			if (cell.state == 1 && tryApplyState(1, cell)) {
				resetCellState(1, cell);

				int index = cell.getIndex();

				getCell(index).clearFlag();

				if (getCell(index).getLinks() != null) {
					updateLinks(getCell(index));
				}
			}

			// States of 100 and above are handled generically through handleState, using the state
			// value itself as the phase.
			if (cell.getState() >= 100) {
				handleState(cell.getState(), cell);
			}
		}
	}

	/*
	 * Swaps two cells on the board.
	 */
	private void swapCells(int cellIndexA, int cellIndexB) {
		Cell cellA = getCell(cellIndexA);
		Cell cellB = getCell(cellIndexB);

		if (cellA != null && cellB != null) {
			// The index fields are rewritten before the array slots are swapped, so each cell ends
			// up carrying the index of its new slot. For example, with 10 columns, swapping 3 and
			// 13 gives the cell that was at 3 index 13.
			cells[cellIndexA].index = cellIndexB;
			cells[cellIndexB].index = cellIndexA;

			cells[cellIndexA] = cellB;
			cells[cellIndexB] = cellA;
		}
	}

	private void applyState(int phase, Cell cell) {
		cell.setState(phase);
		changed = true;
	}

	private boolean tryApplyState(int state, Cell cell) {
		// changed is set even when the cell refuses the state, so any cell sitting in a handled
		// phase marks the grid as changed for this tick.
		changed = true;
		return cell.accepts(state);
	}

	/*
	 * Use this to change cell state for timing implementation. By default, it
	 * just sets the state to none.
	 */
	public void resetCellState(int state, Cell cell) {
		cell.resetState(state);
	}

	/**
	 * This is a depth-first search over the four neighbours. It follows only neighbours listed in
	 * cellA's links, and any flag-clear cell ends the path. prevLinks is the visited list shared
	 * by the whole search, so each cell is entered at most once.
	 */
	private boolean isConnected(Cell cellA, Cell cellB, Cell[] prevLinks) {

		// true if cell B can be reached from cell A through linked neighbours
		if (cellA.getLinks() == null)
			return false;

		if (cellA.isFlagClear() || cellB.isFlagClear())
			return false;

		if (prevLinks != null) {
			// checked this cell before
			for (int i = 0; i < prevLinks.length; i++) {
				Cell link = prevLinks[i];
				if (link == null)
					continue;

				if (link.getIndex() == cellA.getIndex())
					return false;
			}
		}

		if (prevLinks == null) {
			// The list is allocated only at the top-level call, sized to hold every cell.
			// Recursive calls fill the same array.
			prevLinks = new Cell[cells.length];
		}

		// track this in the current list
		for (int i = 0; i < prevLinks.length; i++) {
			Cell link = prevLinks[i];
			if (link == null) {
				prevLinks[i] = cellA;
				break;
			}
		}

		Cell link = null;

		// scan to the right, left, above and below
		link = getCellRight(cellA.getIndex());
		if (link != null && link.getIndex() == cellB.getIndex())
			return true;
		if (link != null) {
			if (containsIndex(cellA.getLinks(), link.getIndex())) {
				if (isConnected(link, cellB, prevLinks))
					return true;
			}
		}

		link = getCellLeft(cellA.getIndex());
		if (link != null && link.getIndex() == cellB.getIndex())
			return true;
		if (link != null) {
			if (containsIndex(cellA.getLinks(), link.getIndex())) {
				if (isConnected(link, cellB, prevLinks))
					return true;
			}
		}

		link = getCellAbove(cellA.getIndex());
		if (link != null && link.getIndex() == cellB.getIndex())
			return true;
		if (link != null) {
			if (containsIndex(cellA.getLinks(), link.getIndex())) {
				if (isConnected(link, cellB, prevLinks))
					return true;
			}
		}

		link = getCellBelow(cellA.getIndex());
		if (link != null && link.getIndex() == cellB.getIndex())
			return true;
		if (link != null) {
			if (containsIndex(cellA.getLinks(), link.getIndex())) {
				if (isConnected(link, cellB, prevLinks))
					return true;
			}
		}

		return false;
	}

	private void updateLinks(Cell prevCell) {
		if (prevCell.isFlagClear()) {
			// erase previous links; no longer valid
			if (prevCell.getLinks() != null) {
				Cell[] prev = prevCell.getLinks();

				for (int i = 0; i < prev.length; i++) {
					if (prev[i] != null && prev[i].getIndex() != prevCell.getIndex()) {
						updateLinks(prev[i]);
					}
				}

				prevCell.setLinks(null);
			}
		} else {
			if (prevCell.getLinks() != null) {
				Cell[] prev = prevCell.getLinks();

				// The new array keeps the old positions. Links that are no longer connected stay
				// null, and the cell's own entry is always kept.
				Cell[] links = new Cell[prev.length];
				for (int i = 0; i < prev.length; i++) {
					// keep the links that are still connected
					if (prev[i] != null) {
						if (prevCell.getIndex() == prev[i].getIndex()
								|| isConnected(prevCell, prev[i], null)) {
							links[i] = prev[i];
						}
					}
				}

				prevCell.setLinks(links);
			}
		}
	}
}
