package game2;

import javax.microedition.lcdui.Graphics;

/*
 * This represents an on-screen graphical cell in a grid. The amount of cells is fixed once
 * you define the grid, but each cell can be turned on and off to change its appearance, as well as
 * its position.
 */
public class Cell {

	/*
	 * A generic tag value, stored in the cell.
	 */
	private int tag;

	/*
	 * The location of the cell in the grid. E.g., if set to 2 and the grid has
	 * 10 columns, then this cell is in the third column of the first row. If
	 * set to 13 and there are 10 columns, this cell is in the fourth column of
	 * the second row. The value should never be less than zero or more than the
	 * amount of <code>columns * rows</code> in the grid.
	 * 
	 * @see CellGrid#columns
	 * @see CellGrid#rows
	 */
	protected int index;

	/*
	 * This is the state of the cell, which can be set to 0 for no state, or any
	 * positive value for an arbitrary state.
	 */
	protected int state;

	/*
	 * A flag used during updates; zero means the flag is clear.
	 */
	protected int flag;

	/*
	 * A value that is set to an arbitrary value for implementation-specific
	 * purposes.
	 */
	protected int counter;

	/*
	 * A timer of a sort that has an implementation-specific purpose.
	 */
	protected int timer;

	/*
	 * Reference to the board that this cell belongs to.
	 */
	protected CellGrid board;

	/*
	 * A list of links to other cells.
	 */
	private Cell[] links = null;

	public void draw(Graphics g) {
	}

	public void update() {
	}

	public void refresh() {
	}

	/*
	 * Sets the state of this cell to the specified value. 0 means no state.
	 */
	public void setState(int s) {
		state = s;
	}

	/*
	 * Returns a boolean that denotes whether this cell accepts a new state
	 * specified by <code>s</code>. If we return false, the update should
	 * reject the attempt to change the state.
	 */
	public boolean accepts(int s) {
		return true;
	}

	/*
	 * Resets the state of this cell to zero.
	 */
	public void resetState(int s) {
		state = 0;
	}

	public final boolean isActive() {
		return (state != 0);
	}

	public final int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	/*
	 * Sets the implementation-specific value (the counter) of this cell.
	 */
	public void setValue(int value) {
		counter = value;
	}

	public boolean hasValue(int value) {
		return counter == value;
	}

	public final int getState() {
		return state;
	}

	/*
	 * Returns a boolean that denotes whether or not the flag variable is zero.
	 * Implementation specific.
	 */
	public final boolean isFlagClear() {
		return (flag == 0);
	}

	/*
	 * Clears the cell flag to zero.
	 */
	public void clearFlag() {
		flag = 0;
	}

	/*
	 * Gets the center X coordinate of this cell.
	 */
	public final int getX() {
		return board.getCellX(index) + (CellGrid.cellWidth >> 1);
	}

	/*
	 * Gets the center Y coordinate of this cell.
	 */
	public final int getY() {
		return board.getCellY(index) + (CellGrid.cellHeight >> 1);
	}

	/*
	 * Gets the tag value of this cell. This is useful especially for interactive cells.
	 */
	public final int getTag() {
		return tag;
	}

	/*
	 * Sets the tag value of the cell to something else.
	 */
	public final void setTag(int tag) {
		this.tag = tag;
	}

	public final Cell[] getLinks() {
		return links;
	}

	/*
	 * Sets what cells this cell is linked to, by setting a variable
	 * size array. <code>null</code> can be used to include no links. If given an array with no
	 * elements, it will be interpreted as a null value, which sets this cell to have no links. 
	 */
	public final void setLinks(Cell[] links) {
		if (links != null && links.length != 0) {
			this.links = links;
		} else {
			this.links = null;
		}
	}
}
