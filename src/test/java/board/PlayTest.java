/*
 * Plays LevelScreen directly, without the MIDlet, on level 1 of the start pack. Each test gets a
 * fresh board that has been started and updated twice. The tests check how pointer strokes and
 * link changes alter the cells' tags, flags and pair links.
 */
package board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import framework.app.ui.core.AppContext;

import org.junit.Before;
import org.junit.Test;

/*
 * The rules of drawing flows, on start/1_1.txt:
 * 6,0,0,6,1 / 5,0,0,1,0 / 0,3,0,2,0 / 0,5,0,3,0 / 0,0,0,0,2 (cells named by row and column, "00" to "44").
 */
public class PlayTest {

	private LevelScreen board;

	@Before
	public void start() {
		// Gives the board a screen size when no MIDlet has set one; a MIDlet started by another
		// test keeps its own.
		if (AppContext.screenWidth == 0) {
			AppContext.screenWidth = 240;
			AppContext.screenHeight = 300;
		}
		AppContext.setSetting("game.pack", "start");
		AppContext.setSetting("game.group", "1");
		AppContext.setSetting("game.level", "1");
		AppContext.setSetting("game.cmd.next", "");
		AppContext.setSetting("game.cmd.prev", "");
		board = new LevelScreen();
		board.start();
		board.update();
		board.update();
	}

	private Cell cell(int rc) {
		// Turns row and column into a board index, five cells to a row: 23 gives 2 * 5 + 3 = 13.
		return (Cell) board.getCell(rc / 10 * 5 + rc % 10);
	}

	/* presses the first cell, drags through the others and lets go on the last */
	private void draw(int[] cells) {
		for (int i = 0; i < cells.length; i++) {
			int x = board.getCellX(cell(cells[i]).getIndex()) + 1;
			int y = board.getCellY(cell(cells[i]).getIndex()) + 1;
			if (i == 0)
				board.tapAt(x, y);
			else
				board.pressAt(x, y);
			if (i == cells.length - 1)
				board.releaseAt(x, y);
		}
		board.update();
	}

	@Test
	public void rowNOfTheFileIsRowNOfTheBoard() {
		// Cell 04 takes the last value of the file's row 1, which is 1; cells 23 and 31 take 2 and
		// 5 from rows 3 and 4.
		assertEquals(1, cell(4).getTag());
		assertEquals(2, cell(23).getTag());
		assertEquals(5, cell(31).getTag());
		assertTrue(cell(13).kind == 1 && cell(32).isFlagClear());
	}

	@Test
	public void crossingAnotherFlowCutsIt() {
		draw(new int[] { 13, 12, 11 });
		assertEquals(1, cell(11).getTag());
		// From 10, an end of colour 5, the stroke crosses 11 and cuts the colour 1 flow back to
		// its end at 13.
		draw(new int[] { 10, 11, 21 });
		assertTrue(cell(12).isFlagClear());
		assertEquals(5, cell(11).getTag());
		assertEquals(-1, cell(13).pairRight);
	}

	@Test
	public void goingBackAlongAFlowShortensItAndPressingInsideGoesOnFromThere() {
		draw(new int[] { 10, 20, 30, 40, 30 });
		// Going back from 40 to 30 drops 40 from the flow.
		assertTrue(cell(40).isFlagClear());
		assertEquals(5, cell(30).getTag());
		draw(new int[] { 20 });
		// Pressing 20, which lies inside the flow, cuts the flow after 20.
		assertTrue(cell(30).isFlagClear());
		draw(new int[] { 20, 30, 40 });
		assertEquals(cell(30).getIndex(), cell(40).pairLeft);
		assertEquals(5, cell(40).getTag());
	}

	@Test
	public void aCellThatEndsItsActiveStateDropsTheLinksThatCanNoLongerBeReached() {
		//41 to 44 linked in a line, 41 also to 00; 40, linked to 41, ends its active state
		cell(41).select(1);
		cell(42).select(1);
		cell(43).select(1);
		cell(40).setLinks(new game2.Cell[] { cell(41) });
		cell(41).setLinks(new game2.Cell[] { cell(42), cell(0) });
		cell(42).setLinks(new game2.Cell[] { cell(41), cell(43) });
		cell(43).setLinks(new game2.Cell[] { cell(42), cell(44) });
		cell(44).setLinks(new game2.Cell[] { cell(43) });
		cell(40).setState(1);
		board.update();
		// Cell 40 loses all its links, and cell 41 keeps its link to 42 but drops the one to 00.
		assertEquals(null, cell(40).getLinks());
		assertEquals(cell(42), cell(41).getLinks()[0]);
		assertEquals(null, cell(41).getLinks()[1]);
	}

	@Test
	public void theScoreTicksFromTheStartOfALevel() {
		// Each of the two updates in start counted one tick, and start sets the count back to 0.
		assertEquals(2, board.getIdleTicks());
		board.start();
		assertEquals(0, board.getIdleTicks());
	}
}
