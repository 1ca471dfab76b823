/*
 * Drives the real MIDlet through Phone, starting from the start pack's group 1 with its star
 * record reset. The tests check what each play leaves behind: the level setting, the shown view,
 * the per-level star bytes of "start_1" and the group's progress. play puts a level on the board
 * and lets it settle, and the tests then act by keys, taps, pointer strokes and the soft key. One
 * test also reads the level files directly to check their shape.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import framework.app.ui.core.AppContext;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class LevelTest {

	/* the flows of start/1_1.txt and start/1_30.txt, each from end to end */
	static final String LEVEL_1 = "44-34-24-23 13-14-04 03-02-01-00 10-20-30-40-41-31 21-11-12-22-32-42-43-33";
	/**
	 * Cells are row then column, and Phone.draw presses the first cell of a flow, drags through
	 * the rest and lets go on the last, so each flow is drawn in the order written.
	 */
	static final String LEVEL_30 = "13-03-04-14-24-23 22-12-02-01-00-10-11 21-20-30-40 41-31-32-42-43-44-34-33";

	@Before
	public void start() throws Exception {
		Phone.start();
		Phone.main();
		Phone.key(Canvas.FIRE); //the start pack, group 1
		// Thirty zero bytes, one per level, so no level starts with a star left over from an
		// earlier test.
		AppContext.writeRecord("start_1", new byte[30]);
	}

	private static void play(int level) throws Exception {
		AppContext.setSetting("game.level", "" + level);
		Phone.show("view.game");
		assertEquals(AppContext.getId("view.game"), Phone.view());
		//the board settles in its first tick
		Phone.tick();
		Phone.tick();
	}

	@Test
	public void theLevelSelectWrapsItsCursorAndStartsTheLevelUnderIt() throws Exception {
		assertEquals(AppContext.getId("view.level"), Phone.view());
		// From level 1, LEFT then UP lands on level 30, so the cursor wraps past both edges of the
		// grid.
		Phone.key(Canvas.LEFT);
		Phone.key(Canvas.UP);
		Phone.key(Canvas.FIRE);
		assertEquals("30", AppContext.getProperty("game.level"));
		assertEquals(AppContext.getId("view.game"), Phone.view());
		Phone.show("view.level");
		// This is the top of the 6-row grid of 38-pixel cells, centred and moved down by half the
		// bold font's height. A tap 18 pixels into the second column and the second row picks
		// level 5 + 1 + 1 = 7, five levels to a row.
		int top = (AppContext.viewHeight - 6 * 38) / 2 + AppContext.getFont("$bold").getHeight() / 2;
		Phone.tap(25 + 38 + 18, top + 38 + 18);
		assertEquals("7", AppContext.getProperty("game.level"));
		assertEquals(AppContext.getId("view.game"), Phone.view());
	}

	@Test
	public void theLevelSelectStarsTheLevelsDone() throws Exception {
		byte[] stars = new byte[30];
		stars[2] = 1;
		AppContext.writeRecord("start_1", stars);
		Phone.show("view.level");
		int top = (AppContext.viewHeight - 6 * 38) / 2 + AppContext.getFont("$bold").getHeight() / 2;
		Image screen = Phone.paint();
		int[] pixel = new int[1];
		// This point is six pixels left of and below the middle of level 3's cell, whose star byte
		// is set; the same point of level 4, with no star, stays black.
		screen.getRGB(pixel, 0, 1, 25 + 2 * 38 + 18 - 6, top + 18 + 6, 1, 1);
		assertEquals(0xC8AA00, pixel[0] & 0xFFFFFF);
		screen.getRGB(pixel, 0, 1, 25 + 3 * 38 + 18 - 6, top + 18 + 6, 1, 1);
		assertEquals(0, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void everyLevelFileIsABoardWithTwoEndsOfEachColour() throws Exception {
		String[] packs = { "start", "bonus", "8x8noads" };
		for (int p = 0; p < packs.length; p++)
			for (int g = 1; g <= 4; g++)
				for (int l = 1; l <= 30; l++) {
					String name = packs[p] + "/" + g + "_" + l + ".txt";
					InputStream in = getClass().getResourceAsStream("/" + name);
					assertNotNull(name, in);
					in.close();
					AppContext.loadProperties(name);
					int size = AppContext.getIntProperty("flow.size", 0);
					// One count per cell value from 0 to 9; value 0 is an empty cell and is not
					// checked.
					int[] ends = new int[10];
					for (int r = 1; r <= size; r++) {
						String[] row = AppContext.split(AppContext.getProperty("row." + r), ',');
						assertEquals(name, size, row.length);
						for (int c = 0; c < size; c++)
							ends[Integer.parseInt(row[c])]++;
					}
					// Only a count of 0 or 2 gives 0: a count of 1 gives 1 + 0, 3 gives 1 + 1 and
					// 4 gives 0 + 1.
					for (int c = 1; c < 10; c++)
						assertEquals(name, 0, ends[c] % 2 + ends[c] / 3);
				}
	}

	@Test
	public void aLevelPlayedWithKeysAndThePointerEndsWithItsStarAndTheAdBeforeTheNext() throws Exception {
		play(1);
		//the red flow with keys: to the bottom right corner, pick it, then up, up and left
		for (int i = 0; i < 5; i++)
			Phone.key(Canvas.DOWN);
		for (int i = 0; i < 4; i++)
			Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.FIRE);
		Phone.key(Canvas.UP);
		Phone.key(Canvas.UP);
		Phone.key(Canvas.LEFT);
		// The keys have drawn the first flow of LEVEL_1, 44-34-24-23, and the pointer draws every
		// flow after its first space.
		Phone.draw(LEVEL_1.substring(LEVEL_1.indexOf(' ') + 1));
		assertEquals(1, AppContext.loadRecord("start_1")[0]);
		assertEquals(AppContext.getId("view.ad-level"), Phone.view());
		Phone.softKey(-7); //Next Level
		assertEquals(AppContext.getId("view.game"), Phone.view());
		assertEquals("2", AppContext.getProperty("game.level"));
	}

	@Test
	public void theLastLevelPlayedWithThePointerAloneLeadsToTheMainMenu() throws Exception {
		play(30);
		Phone.draw(LEVEL_30);
		assertEquals(1, AppContext.loadRecord("start_1")[29]);
		Phone.softKey(-7); //past the ad
		assertEquals(AppContext.getId("view.main"), Phone.view());
		// Only level 30 holds a star in the group record, so the group's progress reads 1.
		assertEquals("1", AppContext.getProperty("progress.start.1"));
	}

	@Test
	public void theMenuCommandGoesBackALevelAndBelowTheFirstToTheMainMenu() throws Exception {
		play(2);
		Phone.softKey(-7); //$menu
		assertEquals(AppContext.getId("view.game-menu"), Phone.view());
		Phone.key(Canvas.FIRE);
		// FIRE on the game menu's first entry goes back one level, from 2 to 1.
		assertEquals("1", AppContext.getProperty("game.level"));
		assertEquals(AppContext.getId("view.game"), Phone.view());
		Phone.softKey(-7);
		Phone.key(Canvas.FIRE);
		// On level 1 the same entry has no level below it, so after a tick and the ad it leads to
		// the main menu.
		Phone.tick();
		Phone.softKey(-7); //past the ad
		assertEquals(AppContext.getId("view.main"), Phone.view());
		play(3);
		Phone.softKey(-7);
		// The entry below the first one also leads to the main menu, past the ad.
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		Phone.softKey(-7); //past the ad
		assertEquals(AppContext.getId("view.main"), Phone.view());
	}
}
