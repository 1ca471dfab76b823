import static org.junit.Assert.assertEquals;

import framework.app.ui.core.AppContext;

import org.junit.Test;

public class StartTest {

	@Test
	public void startsOnA240x320ScreenWithItsFiguresAndTheFirstView() throws Exception {
		Phone.start();
		assertEquals(240, AppContext.screenWidth);
		assertEquals(320, AppContext.fullHeight);
		assertEquals("120", AppContext.getProperty("szw-50"));
		// szw-50 is half the 240 width, 120; szh-100 is all of screenHeight, not fullHeight.
		assertEquals("" + AppContext.screenHeight, AppContext.getProperty("szh-100"));
		assertEquals("20", AppContext.getProperty("sz-menu-x"));
		//the free build puts the ad in front of the main menu
		assertEquals(AppContext.getId("view.ad"), Phone.view());
	}
}
