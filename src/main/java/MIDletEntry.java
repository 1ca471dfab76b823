/*
 * Wires a game's views, layout and settings into the framework application context. At startup,
 * initLayout turns the screen size and the header and menu images into "sz-" size properties, then
 * loads the saved nickname and the resume flag. Later view changes pass through handleViewChange,
 * which updates high-score flags, may send the free version through an ad view first, and recounts
 * pack progress. All results are stored as properties, and createView maps view names to screen
 * classes.
 */
import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import framework.app.ui.core.AdController;
import framework.app.ui.core.StartupCheck;
import framework.app.ui.core.TextInputScreen;

import game2.GameScreen;

import menu.GroupSelector;
import menu.MenuBackground;
import menu.FacebookButton;

import board.LevelSelectScreen;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MIDletEntry extends AppContext
{
	private static String buyNowUrl = "http://publisher.example/mobi/?mid=ovi&am_src_prv=ovi&am_src_cmp=bubble&am_src_adv=bubble%24&app=bubble&content=bubble%24";
	private static String promoUrl = "%PROMO_URL%";	
	/**
	 * The view held back while an ad plays; NO_VIEW means nothing is waiting.
	 */
	private int pendingView = NO_VIEW;

	protected final void handleViewChange(int view, int parentView)
	{

		// A view id missing from the properties reads as 0, so view 0 also matches these checks.
		if (view == getIntProperty("view.update-highscore", 0)) {
			GameScreen.clearScore();
			setProperty("dyn.view.update-highscore", getProperty("view.update-highscore"), true );
		}
		if (view == getIntProperty("view.submit-highscore", 0)) {
			GameScreen.saveHash();
			setProperty("dyn.view.update-highscore", getProperty("view.update-highscore"), true );
		}

		// The free version takes two passes. On the first, entering the main view with an ad mode
		// other than 0 stores main here and shows the ad view instead. On the next view change,
		// whatever view was asked for is replaced by the stored one, and the stored value is
		// cleared.
		if (isFreeVersion()) {
			if (pendingView != NO_VIEW) {
				view = pendingView;
				pendingView = NO_VIEW;
				if (!AdController.isShowing()) showView( VIEW_LAUNCH ); //fall back to the launch view
			} else {
				pendingView = NO_VIEW;
				if (view == getIntProperty("view.main", 0)) {
					if (AdController.getMode() != 0) {
						pendingView = view;
					}
				}
				if ( view == VIEW_LAUNCH ) {
					if (parentView != getIntProperty("view.splash", 0) && parentView != getIntProperty("view.promo", 0) && parentView != getIntProperty("view.askbuy", 0)) {
						getIntProperty("view.buy", NO_VIEW);
					}
				}
				if (pendingView != NO_VIEW) {
					//has to show ad
					view = getIntProperty("view.ad", 0);
					AdController.loadAd();
					// Every mode except 2 blocks the calling thread for 2.5 seconds after the ad
					// load starts, which delays the view change.
					if (AdController.getMode() != 2) {
							try {
								Thread.sleep(2500);
							} catch (Exception e) {
							}
					}
				}
			}
		}

		// Each pack has four records named like "bonus_1" to "bonus_4", and every non-zero byte
		// counts as one finished item. For example, "bonus_2" holding {1,0,3} gives
		// progress.bonus.2 = "2", which is added into progress.bonus. A missing record counts as
		// 0.
		if (view == getIntProperty("view.main", 0)) {
			String[] packs = {"start", "bonus", "8x8noads"};
			for (int p=0; p<packs.length; p++) {
				int totalCount = 0;
				for (int i=0; i<4; i++) {
					byte[] data = readRecord(packs[p] + "_" + (i+1), 1);
					int count = 0;
					if (data != null) {
						for (int j=0; j<data.length; j++) {
							if (data[j] != 0) {
								count++;
							}
						}
					}
					setProperty("progress." + packs[p] + "." + (i+1), "" + count, true);
					totalCount += count;
				}
				setProperty("progress." + packs[p], "" + totalCount, true);
			}
			setProperty("pack/bonus", "true", true);
		}
		super.handleViewChange( view, parentView );
	}

	/**
	 * First loads folder plus page straight from resources. If that throws, the same prefixed path
	 * goes to the base loader. With no folder set, the base loader gets the page unchanged.
	 */
	protected final Image loadStyleImage( String page ) {
		if (getPropertyOrDefault("style.folder", "").length() > 0) {
			try {
				return Image.createImage(getPropertyOrDefault("style.folder", "") + page);
			}
			catch (Exception e) {
				//fall back to the base loader
			}
		}
		return super.loadStyleImage( getPropertyOrDefault("style.folder", "") + page );
	}

	/**
	 * Names must match exactly. Unknown names go to the superclass, and a null from any branch is
	 * replaced by GameScreen.create().
	 */
	public final Screen createView( String view ) {
		Screen s;

		if( view.compareTo( "app.menu-item" ) == 0 ) {
			s = new GroupSelector();
		} else if( view.compareTo( "app.menu-bg" ) == 0 ) {
			s = new MenuBackground();
		} else if( view.compareTo( "pharo.ex.textinput" ) == 0 ) {
			s = new TextInputScreen();
		} else if( view.compareTo( "app.result" ) == 0 ) {
			s = new GameScreen();
		} else if( view.compareTo( "app.game" ) == 0 ) {
			s = new GameScreen();
		} else if( view.compareTo( "app.facebook" ) == 0 ) {
			s = new FacebookButton();
		} else if( view.compareTo( "pharo.ad" ) == 0 ) {
			s = new AdController();
		} else if( view.compareTo( "app.level" ) == 0 ) {
			s = new LevelSelectScreen();
		} else {
			s = super.createView( view );
		}
		if( s == null ) {
			s = GameScreen.create();
		}
		return s;
	}

	public final void initLayout()
	{
		super.initLayout();
		// This is set after super.initLayout, so only image loads made after this line get the
		// "/style-old" prefix.
		setProperty( "style.folder", "/style-old", true );

		int sw = screenWidth;
		int sh = screenHeight;

		// These are percentages of the screen, truncated by integer division. A width of 176 gives
		// szw-10 = 17 and szw-50 = 88.
		for( int i = 10; i <= 100; i += 10 ) {
			setProperty( "szw-" + i, "" + ((sw * i) / 100)  , false );
		}
		for( int i = 10; i <= 100; i += 10 ) {
			setProperty( "szh-" + i, "" + ((sh * i) / 100)  , false );
		}
		setProperty( "sz-full-h", "" + fullHeight, false );

		Image header = loadImage( "/top_header.png", true );
		setProperty( "sz-header-w", "" + header.getWidth(), false );
		setProperty( "sz-header-h", "" + header.getHeight(), false  );
		setProperty( "sz-body-x", "" + 4, false );
		// The body is inset 4 pixels on each side, so a width of 240 gives a body width of 232. It
		// starts one pixel below the header and ends one pixel above the bottom.
		setProperty( "sz-body-w", "" + (screenWidth - (getIntProperty( "sz-body-x", 0 ) << 1)), false );
		setProperty( "sz-body-y", "" + (header.getHeight()+1), false );
		setProperty( "sz-body-h", "" + (screenHeight - getIntProperty( "sz-body-y", 0 ) - 1), false );

		setProperty( "sz-menu-y", "" + (header.getHeight()+getBarHeight()), false );

		Image menu = loadImage( "/menu_bg.png", true );

		// This centres the menu image: a screen of 240 and a menu of 200 gives x = 20.
		setProperty( "sz-menu-x", "" + (screenWidth / 2 - menu.getWidth() / 2), false );
		setProperty( "sz-menu-w", "" + menu.getWidth(), false );
		setProperty( "sz-menu-h", "" + menu.getHeight(), false  );
		setProperty( "sz-menubottom", "" + (getIntProperty( "sz-menu-h", 0 ) - 2), false );
		setProperty( "sz-menufull-h", "" + (screenHeight - getIntProperty( "sz-menu-y", 0 ) - getBarHeight()), false );
		setProperty( "sz-menumain-y", "" + getBarHeight(), false );
		setProperty( "sz-menumainfull-h", "" + (screenHeight - getIntProperty( "sz-menumain-y", 0 ) - getBarHeight()), false );
		setProperty( "sz-ad-x", "" + 0, false );
		setProperty( "sz-ad-h", "" + (loadImage( "/menu_bg.png", false ).getHeight() ), false );
		setProperty( "sz-ad-w", "" + screenWidth, false );
		// The ad strip sits at the bottom edge, and its height equals the menu background image's
		// height.
		setProperty( "sz-ad-y", "" + (getIntProperty( "szh-100", 0 ) - getIntProperty( "sz-ad-h", 0 )), false );
		setProperty( "sz-hs-h", "" + (getIntProperty( "sz-body-h", 0 ) - getIntProperty( "sz-ad-h", 0 )), false );

		int xInterval = 30;
		if( screenWidth <= 240 ) { //small screen
			xInterval = 10;
		}

		setProperty( "sz-tb-x", "" + (xInterval), false );
		setProperty( "sz-tb-y", "" + 10, false );
		// Example: fullHeight 320, margin 10 and menu height 50 give 320 - 20 - 100 = 200.
		setProperty( "sz-tb-h", "" + ((fullHeight - (xInterval<<1)) - (loadImage( "/menu_bg.png", false ).getHeight()<<1)), false );
		setProperty( "sz-tb-w", "" + (screenWidth-(xInterval<<1)), false );

		byte[] data;
		// The settings record holds only the nickname, as a single UTF string. When no record
		// exists, an empty nickname is saved at once. If the read fails, the nickname is left
		// unset.
		data = readRecord( appPrefix + "_settings", 1 );
		if( data == null ) {
			setProperty( "hs.nickname", "", false );
			saveSettings();
		} else {
			ByteArrayInputStream bais = new ByteArrayInputStream( data );
			DataInputStream dis = new DataInputStream( bais );

			try{
				setProperty( "hs.nickname", dis.readUTF(), false );
			} catch( Exception e ) {}
		}
		//resume game
		try {
			// The mere presence of the game_cache record turns on resume; its contents are not
			// read here.
			data = readRecord("game_cache",1);
			if (data != null) {
				setProperty("game.resume", "true", true);
				setProperty("game.no-resume", "", true);
			}
		}
		catch (Exception e) {
		}
		//end of resume
		setProperty("buynow.url",buyNowUrl, true );
		setProperty("promo.url",promoUrl, true );
		finishInit();

		// The ad is preloaded at startup unless the startup check enables "sys.lc.start".
		if (!StartupCheck.isEnabled("sys.lc.start")) {
			AdController.loadAd();
		}
		if (!isFreeVersion()) {
			setProperty("dyn.view-askbuy",getProperty("view.main"), true);
		}
	setProperty("dyn.view-askbuy",getProperty("view.main"), true);
	}

	protected final void applySetting(String name, String value)
	{
		// saveSettings writes only the nickname. The vibration and sound values stay in memory
		// through setProperty with false, while the item-select flags are set to "1" for on and
		// "2" for off.
		if( name.compareTo( "sys.vibration" ) == 0 ) {
			setProperty( name, value, false  );
			saveSettings();
			if( value.compareTo( "on" ) == 0 ) {
				//vibratation on
				setProperty( "vibration.item-select", "1", false );
				vibrate( 1000 );
			} else {
				//vibratation off
				setProperty( "vibration.item-select", "2", false  );
			}
		} else if( name.compareTo( "sys.sound" ) == 0 ) {
			setProperty( name, value, false  );
			saveSettings();
			if( value.compareTo( "on" ) == 0 ) {
				//enable sounds
				setProperty( "sound.item-select", "1", false  );
			} else {
				//disable sounds
				setProperty( "sound.item-select", "2", false  );
			}
		} else if( name.compareTo( "hs.nickname" ) == 0 ) {
			setProperty( name, value, false  );
			saveSettings();
		}
		super.applySetting( name, value );
	}

	/**
	 * prepareStorage runs before the write. The nickname is written as length-prefixed UTF, and
	 * any exception is swallowed, so a failed write leaves the earlier record in place.
	 */
	private static void saveSettings()
	{
		prepareStorage();
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream( baos );

		try{
			dos.writeUTF( getPropertyOrDefault( "hs.nickname", "" ) );

			writeRecord( appPrefix + "_settings", baos.toByteArray() );
		} catch( Exception e ) {}
	}

	protected final void drawScreen(Graphics g)
	{
		super.drawScreen(g);
	}
}
