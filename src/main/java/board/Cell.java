/*
 * Represents one square of a path-linking puzzle board: a cell is either a coloured end point
 * (select) or joins a flow by linking to a neighbour (pair), and it draws itself to match. Links
 * are stored as grid indices in pairLeft and pairRight, set in step across two cells so that one
 * cell's pairLeft names a cell whose pairRight names it back; unpair and update break or reset
 * them. The owning LevelScreen supplies cell lookup, neighbour lookup, pixel positions and the
 * active tag used for highlighting. draw picks a colour from the tag and then lets paintHighlight
 * and paintLinks fill shapes in that colour.
 */
package board;

import framework.app.ui.core.AppContext;
import game2.CellGrid;

import javax.microedition.lcdui.Graphics;

final class Cell extends game2.Cell {

    public boolean marked;
    public boolean highlighted;
    /**
     * Grid indices of the linked neighbours, or -1 when unlinked; pair sets this cell's pairLeft
     * and the other cell's pairRight together.
     */
    public int     pairLeft, pairRight;
    int kind; //1 for an end point, 3 for a cell of a flow
    private final LevelScreen levelScreen;

    Cell(LevelScreen b) {
        this.levelScreen = b;
    }

    @Override
    public final void refresh() {
        update();
    }

    public final void update() {
        // Resets both links, marking, highlight and tag to -1 or false, then calls the base
        // clearFlag.
        pairLeft = pairRight = -1;
	marked = false;
	highlighted = false;
	setTag(-1);
	super.clearFlag();
    }

    /**
     * Clears the back-links held by both neighbours before dropping its own, so no neighbour keeps
     * pointing at this cell; tag and kind are left unchanged.
     */
    public final void unpair() {
        Cell cell;
        if (pairRight != -1) {
            cell = (Cell) levelScreen.getCell(pairRight);
            cell.pairLeft = -1;
        }
        if (pairLeft != -1) {
            cell = (Cell) levelScreen.getCell(pairLeft);
            cell.pairRight = -1;
        }
        pairLeft = pairRight = -1;
    }

    /**
     * Links other as this cell's pairLeft and makes other point forward here; a null lookup
     * changes nothing. An end point (kind 1) keeps its own tag, while any other cell takes other's
     * tag and becomes a flow cell with flag 1, so a chain built cell by cell carries the first
     * cell's tag along.
     */
    public final void pair(int other) {
        Cell cell = (Cell) levelScreen.getCell(other);
        if (cell != null) {
            pairLeft = other;
            cell.pairRight = getIndex();
            if (kind != 1) {
                setTag(cell.getTag());
		kind = 3;
		flag = 1;
            }
        }
    }

    public final void select(int tag) {
	setTag(tag);
	kind = 1;
	flag = 1;
    }

    public final void draw(Graphics g) {
	g.setColor(64, 64, 48);
	g.drawRect(levelScreen.getCellX(this.getIndex()), levelScreen.getCellY(this.getIndex()), CellGrid.cellWidth, CellGrid.cellHeight);

        if (!isFlagClear()) {
            // Marked cells get a dim background fill; a tag outside 1 to 9 leaves the border
            // colour current, so the fill uses that.
            if (marked) {
                    if (getTag() == 2)
			g.setColor(64, 0, 0);
                    if (getTag() == 1)
			g.setColor(0, 0, 64);
                    if (getTag() == 3)
			g.setColor(0, 64, 0);
                    if (getTag() == 5)
			g.setColor(64, 64, 0);
                    if (getTag() == 4)
			g.setColor(64, 0, 64);
                    if (getTag() == 6)
			g.setColor(64, 32, 0);
                    if (getTag() == 7)
			g.setColor(16, 52, 64);
                    if (getTag() == 8)
			g.setColor(48, 12, 1);
                    if (getTag() == 9)
			g.setColor(28, 0, 28);

		    g.fillRect(
			levelScreen.getCellX(this.getIndex()), levelScreen.getCellY(this.getIndex()),
			CellGrid.cellWidth, CellGrid.cellHeight);
            }

            // The bright tag colour chosen here stays current for the highlight, the links and the
            // end-point disc, because paintHighlight restores it.
            if (getTag() == 2)
		g.setColor(0xff, 0x0, 0x0);
            if (getTag() == 1)
		g.setColor(0x0, 0x0, 0xff);
            if (getTag() == 3)
		g.setColor(0x0, 0xff, 0x0);
            if (getTag() == 5)
		g.setColor(0xff, 0xff, 0x0);
            if (getTag() == 4)
		g.setColor(0xff, 0x0, 0xff);
            if (getTag() == 6)
		g.setColor(0xff, 0x80, 0x0);
            if (getTag() == 7)
		g.setColor(0x1d, 0xd7, 0xff);
            if (getTag() == 8)
		g.setColor(0x7a, 0x21, 0x02);
            if (getTag() == 9)
		g.setColor(0x70, 0x0, 0x70);

	    if (kind == 1) {
		// The highlight shows only on an unlinked end point whose tag matches the screen's active
		// tag.
		if (highlighted && getTag() == levelScreen.activeTag && pairRight == -1 && pairLeft == -1) {
		    paintHighlight(g);
                }

                paintLinks(g);

                    // On a 128-pixel-wide screen the disc is inset 3 pixels on each side,
                    // elsewhere 5, so a cell 30 wide gets a disc 24 or 20 pixels across.
                    if (AppContext.width == 128) {
		    g.fillRoundRect(
			levelScreen.getCellX(this.getIndex()) + 3, levelScreen.getCellY(this.getIndex()) + 3,
			CellGrid.cellWidth - 6, CellGrid.cellHeight - 6,
			CellGrid.cellWidth - 6, CellGrid.cellHeight - 6);
                    } else {
                       g.fillRoundRect(
			levelScreen.getCellX(this.getIndex()) + 5, levelScreen.getCellY(this.getIndex()) + 5,
			CellGrid.cellWidth - 10, CellGrid.cellHeight - 10,
			CellGrid.cellWidth - 10, CellGrid.cellHeight - 10);
                    }
	    } else {
		paintLinks(g);
	    }
        } else {
            // With the base flag clear the cell shows nothing but its border and an optional
            // highlight.
            if (highlighted) {
                paintHighlight(g);
            }
        } 
    }

    private void paintHighlight(Graphics g) {
	// Saves the colour and restores it at the end, because draw calls this between choosing the
	// bright tag colour and filling the link and disc shapes; with highlighting disabled in
	// AppContext nothing is filled.
	int c = g.getColor();
	if (AppContext.isHighlightEnabled()) {
	    if (levelScreen.activeTag == 2)
		g.setColor(64, 0, 0);
	    if (levelScreen.activeTag == 1)
		g.setColor(0, 0, 64);
	    if (levelScreen.activeTag == 3)
		g.setColor(0, 64, 0);
	    if (levelScreen.activeTag == 5)
		g.setColor(64, 64, 0);
	    if (levelScreen.activeTag == 4)
		g.setColor(64, 0, 64);
	    if (levelScreen.activeTag == 6)
		g.setColor(64, 32, 0);
	    if (levelScreen.activeTag == 7)
		g.setColor(16, 52, 64);
	    if (levelScreen.activeTag == 8)
		g.setColor(48, 12, 1);
	    if (levelScreen.activeTag == 9)
		g.setColor(28, 0, 28);

	    g.fillRect(
		levelScreen.getCellX(this.getIndex()), levelScreen.getCellY(this.getIndex()),
		CellGrid.cellWidth, CellGrid.cellHeight);
	}
	g.setColor(c); 
    }

    /**
     * Checks which of the four neighbours is named by pairRight or pairLeft and draws a bar toward
     * each, plus a round blob, all in the current colour.
     */
    private void paintLinks(Graphics g) {
        game2.Cell c = null;
        boolean left = false, right = false, up = false, down = false;

        /* connected cells */
	if (pairRight != -1) {
	    c = levelScreen.getCellAbove(this.getIndex());
	    if (c != null && c.getIndex() == pairRight)
		up = true;
	    c = levelScreen.getCellBelow(this.getIndex());
	    if (c != null && c.getIndex() == pairRight)
		down = true;
	    c = levelScreen.getCellLeft(this.getIndex());
	    if (c != null && c.getIndex() == pairRight)
		left = true;
	    c = levelScreen.getCellRight(this.getIndex());
	    if (c != null && c.getIndex() == pairRight)
		right = true;
	}

	if (pairLeft != -1) {
	    c = levelScreen.getCellAbove(this.getIndex());
	    if (c != null && c.getIndex() == pairLeft)
		up = true;
	    c = levelScreen.getCellBelow(this.getIndex());
	    if (c != null && c.getIndex() == pairLeft)
		down = true;
	    c = levelScreen.getCellLeft(this.getIndex());
	    if (c != null && c.getIndex() == pairLeft)
		left = true;
	    c = levelScreen.getCellRight(this.getIndex());
	    if (c != null && c.getIndex() == pairLeft)
		right = true;
	}

	int cx = levelScreen.getCellX(this.getIndex());
	int cy = levelScreen.getCellY(this.getIndex());
	int mx = this.getX();
	int my = this.getY();
	// Bars are a third of the cell height thick: for a cell height of 30, sz is 10 and l is 5, so
	// the blob spans 10 pixels centred on (mx, my).
	int sz = CellGrid.cellHeight / 3;

	int l = sz / 2;
	g.fillRoundRect(mx - l, my - l, sz, sz, sz, sz);

	// The up bar starts at the cell's top edge and the down bar at my, each half a cell high; left
	// and right work the same way across.
	if (up)
	    g.fillRect(mx - l, cy, sz, CellGrid.cellHeight / 2);
	if (down)
	    g.fillRect(mx - l, my, sz, CellGrid.cellHeight / 2);
	if (left)
	    g.fillRect(cx, my - l, CellGrid.cellWidth / 2, sz);
	if (right)
	    g.fillRect(mx, my - l, CellGrid.cellWidth / 2, sz);
    }

    /**
     * These overrides only call the game2.Cell versions and make them final.
     */
    @Override
    public final void setIndex(int index) {
        super.setIndex(index);
    }

    @Override
    public final void setValue(int value) {
        super.setValue(value);
    }

    @Override
    public final boolean hasValue(int value) {
        return super.hasValue(value);
    }

    @Override
    public final void clearFlag() {
        super.clearFlag();
    }
}
