/*
 * Checks the options and score views on the running MIDlet. A nickname typed into the phone's text
 * entry is saved and read back at the next launch. Sound and vibration toggle their settings, and
 * a played level's ticks become a signed score that leaving the submit view clears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import framework.app.ui.core.AppContext;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.Test;

public class ScoreTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	@Test
	public void theNicknameIsEnteredSavedAndReadBackAtTheNextStart() throws Exception {
		Phone.show("view.options");
		Phone.key(Canvas.FIRE);
		// Waits up to 40 times 50 ms for the text entry to become the shown screen.
		TextBox box = (TextBox) Phone.current(TextBox.class);
		box.setString("Zed");
		Phone.command("OK");
		assertEquals("Zed", AppContext.getProperty("hs.nickname"));
		assertTrue(Phone.current(Canvas.class) instanceof Canvas);
		// Cleared in memory, so only the saved record can bring the name back through initLayout.
		AppContext.setSetting("hs.nickname", "");
		Phone.midlet.initLayout();
		assertEquals("Zed", AppContext.getProperty("hs.nickname"));
	}

	@Test
	public void soundAndVibrationAreSwitchedOnAndOff() throws Exception {
		Phone.show("view.options");
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		assertEquals("off", AppContext.getProperty("sys.sound"));
		assertEquals("2", AppContext.getProperty("sound.item-select"));
		Phone.key(Canvas.FIRE);
		assertEquals("1", AppContext.getProperty("sound.item-select"));
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		assertEquals("on", AppContext.getProperty("sys.vibration"));
		assertEquals("1", AppContext.getProperty("vibration.item-select"));
		Phone.key(Canvas.FIRE);
		assertEquals("2", AppContext.getProperty("vibration.item-select"));
	}

	@Test
	public void leavingALevelScoresItsTicksWhichAreSignedAndCleared() throws Exception {
		AppContext.setSetting("game.level", "4");
		Phone.show("view.game");
		for (int i = 0; i < 5; i++)
			Phone.tick();
		Phone.show("view.highscore");
		// Five ticks were played, so the score is at least 5.
		assertTrue(AppContext.getIntProperty("hs.score", 0) >= 5);
		assertEquals("146", AppContext.getProperty("hs.group"));
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.FIRE);
		assertEquals(AppContext.getId("view.submit-highscore"), Phone.view());
		assertTrue(AppContext.getProperty("hs.hash").length() > 0);
		// After soft key -6, UP and FIRE lead to the update view, where score and hash are both
		// empty.
		Phone.softKey(-6);
		Phone.key(Canvas.UP);
		Phone.key(Canvas.FIRE);
		assertEquals(AppContext.getId("view.update-highscore"), Phone.view());
		assertEquals("", AppContext.getProperty("hs.score"));
		assertEquals("", AppContext.getProperty("hs.hash"));
	}
}
