/*
 * Checks the main menu on the running MIDlet: what launch reads from the records, the ad that the
 * free build puts in front of the menu, how keys and taps move the hover and pick packs and
 * groups, the blink of the hovered entry, the star counts per group and pack, the addresses that
 * Facebook and buy open, and AdController's modes. All tests share the one MIDlet that Phone
 * starts, so settings and ad modes carry over from one test to the next.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import framework.app.ui.core.AdController;
import framework.app.ui.core.AppContext;
import framework.data.model.AttributeMap;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import menu.FacebookButton;

import org.junit.Before;
import org.junit.Test;

import store.Purchase;

public class MenuTest {

	@Before
	public void start() throws Exception {
		Phone.start();
	}

	private static int hover() {
		// The hovered entry's number, as AppContext.getId returns it for that name.
		return AppContext.getId("sys.menu.hover");
	}

	@Test
	public void launchReadsTheSettingsAndTheResumeRecord() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		new DataOutputStream(bytes).writeUTF("Bob");
		AppContext.writeRecord(AppContext.appPrefix + "_settings", bytes.toByteArray());
		// A game_cache record, here of one byte, makes launch set game.resume to true.
		AppContext.writeRecord("game_cache", new byte[] { 1 });
		Phone.midlet.initLayout();
		assertEquals("Bob", AppContext.getProperty("hs.nickname"));
		assertEquals("true", AppContext.getProperty("game.resume"));
		assertTrue(AppContext.getProperty("buynow.url").startsWith("http://"));
		assertEquals("%PROMO_URL%", AppContext.getProperty("promo.url"));
	}

	@Test
	public void theAdComesBeforeTheMainMenuOnceAndLeavingItLeadsThere() throws Exception {
		// Mode 2 sends the next showing of the main menu through the ad first.
		AdController.loadAd();
		Phone.show("view.main");
		assertEquals(AppContext.getId("view.ad"), Phone.view());
		Phone.softKey(-7);
		assertEquals(AppContext.getId("view.main"), Phone.view());
		Phone.key(Canvas.DOWN);
		assertEquals(2, hover());
		Phone.show("view.options");
		// The ad's onHide set the mode back to 0, so the ad is used up and the menu now opens
		// directly.
		Phone.show("view.main");
		assertEquals(AppContext.getId("view.main"), Phone.view());
	}

	@Test
	public void theMenuMovesItsHoverPicksAGroupAndOpensThePack() throws Exception {
		Phone.main();
		Phone.key(Canvas.UP);
		// UP from entry 1 wraps to entry 10, and four DOWNs then go 10, 1, 2, 3, 4.
		assertEquals(10, hover());
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.DOWN);
		Phone.key(Canvas.DOWN);
		assertEquals(4, hover());
		Phone.key(Canvas.RIGHT);
		Phone.key(Canvas.FIRE);
		assertEquals("3", AppContext.getProperty("input.bonus"));
		Phone.key(Canvas.LEFT);
		assertEquals("2", AppContext.getProperty("input.bonus"));
		//the group selector of the start pack: a tap on its right half, then its left half
		int y = AppContext.getIntProperty("sz-menu-y", 0) + AppContext.getIntProperty("sz-menu-h", 0) + 10;
		Phone.tap(200, y);
		assertEquals(2, hover());
		assertEquals("2", AppContext.getProperty("input.start"));
		// From group 2, two taps on the left half go to group 1 and then wrap to group 4.
		Phone.tap(40, y);
		Phone.tap(40, y);
		assertEquals("4", AppContext.getProperty("input.start"));
		// Twenty pixels higher, on the start pack's entry, the tap opens its level select with the
		// chosen group.
		Phone.tap(120, y - 20);
		assertEquals(AppContext.getId("view.level"), Phone.view());
		assertEquals("start", AppContext.getProperty("game.pack"));
		assertEquals("4", AppContext.getProperty("game.group"));
		assertEquals("Start 4", AppContext.getProperty("game.group-title"));
		assertEquals("255", AppContext.getProperty("group.color"));
	}

	@Test
	public void theHoveredEntryShowsItsLitBackgroundWhileTheBlinkIsOn() throws Exception {
		Phone.main();
		assertEquals(1, hover());
		int x = AppContext.getIntProperty("sz-menu-x", 0) + 5;
		int y = AppContext.getIntProperty("sz-menu-y", 0) + 5;
		int[] pixel = new int[1];
		//just after the blink turns off, then on (the timer turns it every half second)
		while (!AppContext.isBlinkOn())
			Phone.tick();
		while (AppContext.isBlinkOn())
			Phone.tick();
		// The first paint comes just after the blink turns off and the second just after it turns
		// on, so each paint shows one state.
		Phone.paint().getRGB(pixel, 0, 1, x, y, 1, 1);
		assertEquals(0x1e1e3c, pixel[0] & 0xFFFFFF);
		while (!AppContext.isBlinkOn())
			Phone.tick();
		Phone.paint().getRGB(pixel, 0, 1, x, y, 1, 1);
		assertEquals(0x3c3c78, pixel[0] & 0xFFFFFF);
	}

	@Test
	public void theMenuCountsTheStarsOfEachPackAndGroup() throws Exception {
		// Three stars in group 3 and one in group 4 of the bonus pack, so the pack counts 3 + 1 =
		// 4.
		AppContext.writeRecord("bonus_3", new byte[] { 1, 0, 1, 1 });
		AppContext.writeRecord("bonus_4", new byte[] { 0, 1 });
		Phone.main();
		assertEquals("3", AppContext.getProperty("progress.bonus.3"));
		assertEquals("4", AppContext.getProperty("progress.bonus"));
	}

	@Test
	public void facebookAndBuyOpenTheirAddresses() throws Exception {
		Phone.main();
		Phone.key(Canvas.UP);
		Phone.paint();
		assertEquals("Facebook", AppContext.getStatusText());
		Phone.key(Canvas.FIRE);
		assertEquals(AppContext.getProperty("bravo.facebook.url"), Phone.url);
		// UP from entry 10 reaches entry 9, the buy entry, which leaves the status text empty.
		Phone.key(Canvas.UP);
		assertEquals("", AppContext.getStatusText());
		Phone.key(Canvas.FIRE);
		assertEquals(AppContext.getProperty("buynow.url"), Phone.url);
	}

	@Test
	public void facebookInConnectModeOpensTheConnectAddressUntilConnected() throws Exception {
		Phone.show("view.main");
		Phone.canvas().serviceRepaints();
		AttributeMap attrs = new AttributeMap();
		attrs.put("mode", "connect");
		FacebookButton button = new FacebookButton();
		button.setBounds(0, 0, 100, 20);
		// Bounds are set before load, as Screen asks, and mode "connect" makes the button open the
		// connect address.
		button.load(0, 0, attrs, false);
		AppContext.setSetting("sys.menu.hover", AppContext.getProperty("sys.list.init"));
		button.paint(Image.createImage(1, 1).getGraphics());
		assertEquals("Connect", AppContext.getStatusText());
		button.onPointerRelease(50, 10);
		assertEquals(AppContext.getProperty("bravo.facebook.connect.url"), Phone.url);
		AppContext.setSetting("bravo.facebook.connected", "true");
		// Reloaded once connected, the button opens the plain Facebook address.
		button.load(0, 0, attrs, false);
		button.onPointerRelease(50, 10);
		// Reset before the check, so later tests see an unconnected button even if the check
		// fails.
		AppContext.setSetting("bravo.facebook.connected", "false");
		assertEquals(AppContext.getProperty("bravo.facebook.url"), Phone.url);
	}

	@Test
	public void adsFollowTheirModesAndOnlyThePaidBuildHasNone() throws Exception {
		Phone.show("view.options");
		assertEquals(0, AdController.getMode());
		// request moves mode 0 to 1 and leaves any other mode as it is.
		AdController.request();
		assertEquals(1, AdController.getMode());
		Phone.show("view.main");
		assertTrue(AdController.isShowing());
		Phone.show("view.main");
		// Showing the main menu again hid the ad, which turned showing off and set the mode back
		// to 0.
		assertFalse(AdController.isShowing());
		assertEquals(0, AdController.getMode());
		assertTrue(AppContext.isFreeVersion());
		Purchase.setPaidForTest(true);
		AdController.loadAd();
		Phone.show("view.main");
		// Reset before the check, so the paid flag cannot outlive a failing assert; while it was
		// set, a loaded ad still left the main menu shown.
		Purchase.setPaidForTest(false);
		assertEquals(AppContext.getId("view.main"), Phone.view());
	}
}
