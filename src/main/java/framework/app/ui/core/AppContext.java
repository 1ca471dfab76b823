/*
 * Runs a property-driven interface on one full-screen canvas. startApp loads the layout resource
 * into a shared table, and handleViewChange turns a view's numbered element lines into Item
 * records whose Screen objects come from the subclass's createView. Key, pointer and timer events
 * come from the Board canvas and go through keyEvent, pointerEvent and tick, each holding the
 * shared lock, down to the items. A hovered item (1-based, 0 for none) runs its layout action when
 * selected. Actions write properties, switch views or open URLs, and painting reads the same
 * properties, so a property write with refresh asks for a repaint.
 */
package framework.app.ui.core;

import framework.data.model.AttributeMap;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import store.Purchase;

/*
 * The framework's MIDlet. It keeps one property store (the layout resource /layout.txt, the level
 * files and the settings of the game), one record store and one full-screen canvas. The views and
 * their elements come from the layout: "view.<name>=<id>" numbers a view, "<name>.<k>" is its
 * element k as "type|x,y,w,h|attribute=value;...|action" (an empty y stacks the element below the
 * one before it), "<name>.title", ".bg", ".back" and ".cmd" give its title, background, back action
 * and command, and "cmd.<command>=<label>|<action>" what a command does. An action is a list of
 * "property=value" (with {property} replaced by its value), "show=<view>", "url=<property>" and
 * "toggle=<setting>", separated by ';'.
 */
public abstract class AppContext extends MIDlet {

	/**
	 * getId returns this for a name with no integer value, and switchTarget holds it when no
	 * switch is pending.
	 */
	public static final int NO_VIEW = -1;
	/**
	 * startApp shows this view first; its name comes from a "view.<name>=1" line of the layout.
	 */
	public static final int VIEW_LAUNCH = 1;

	/* the screen size: the whole canvas, and the view above the command bar */
	public static int screenWidth, screenHeight, fullHeight, width, height, viewHeight, footerY;

	/* the key code of the select (fire) key */
	public static int fireKey = -5, fireKeyCode = fireKey, selectKey = fireKey;
	/**
	 * keyEvent compares raw key codes with these: -6 runs the view's .back action and -7 runs its
	 * command.
	 */
	private static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	/**
	 * prepareStorage names the settings record store "<prefix>_settings" from this.
	 */
	public static String appPrefix = "flow";

	/* the element that is being loaded */
	public static Screen currentScreen;

	/**
	 * Set in startApp; the static helpers reach the Display, platformRequest and the overridable
	 * handleViewChange, applySetting and drawScreen through it.
	 */
	static AppContext instance;
	/**
	 * Non-null from startApp until destroyApp. Board.run loops only while this is that same Board,
	 * so clearing it ends the timer thread, and repaint does nothing while it is null.
	 */
	static Board canvas;
	/**
	 * paint, keyEvent, pointerEvent, tick, showView and TextInputScreen.commandAction all hold
	 * this, so a view change and a paint cannot interleave.
	 */
	static final Object lock = new Object();

	/**
	 * Layout lines, level files, settings and flags share this one table of name to string, with
	 * flags stored as "true" or "false".
	 */
	private static final Hashtable properties = new Hashtable();
	/**
	 * Cache of images keyed by resource path; loadImage(path, true) fills it and clearCache
	 * empties it.
	 */
	private static final Hashtable images = new Hashtable();
	/**
	 * Maps a view id (Integer) to its view name, filled while "view.<name>" lines load; the name
	 * is the prefix of that view's layout lines.
	 */
	private static final Hashtable viewNames = new Hashtable();

	/**
	 * The shown view's elements in layout order. The array is replaced whole, so every loop copies
	 * the reference first and keeps using the old array if the view changes during the loop.
	 */
	private static Item[] items = new Item[0];
	/**
	 * switchTarget is the view that waits for the next tick, NO_VIEW when there is none.
	 */
	private static int currentView = NO_VIEW, switchTarget = NO_VIEW;
	private static String viewName = "";
	private static Image background;
	/**
	 * hover and pressed are 1-based item indexes with 0 for none; ticks counts timer ticks for the
	 * blink.
	 */
	private static int hover, pressed, ticks;
	/**
	 * barPressed records that the current pointer gesture began in the command bar; statusBlink
	 * makes the status text follow blink.
	 */
	private static boolean blink, barPressed, statusBlink;
	/**
	 * command names the "cmd.<command>" entry that the right soft key runs; statusText is drawn in
	 * the middle of the bar.
	 */
	private static String command, statusText = "";
	/**
	 * While set, dispatchKey gives every key to this element alone, with no hover movement and no
	 * item action.
	 */
	private static Screen focus;

	/* an element of the shown view */
	static final class Item {
		Screen screen;
		int x, y, w, h;
		/**
		 * text is the element's "text" attribute, drawn centred over it; action is the fourth
		 * layout field, run when the element is selected.
		 */
		String text, action;
	}

	protected final void startApp() {
		// startApp runs again on a resume; the null check keeps the layout and canvas from being
		// rebuilt and only shows the canvas again.
		if (canvas == null) {
			instance = this;
			canvas = new Board();
			canvas.setFullScreenMode(true);
			Display.getDisplay(this).setCurrent(canvas);
			// The properties load before showView so the launch view's name and element lines can
			// be found.
			loadProperties("/layout.txt");
			// The canvas is already current here, so a paint could come in while the first view is
			// half built.
			synchronized (lock) {
				initLayout();
				showView(VIEW_LAUNCH);
			}
		} else {
			Display.getDisplay(this).setCurrent(canvas);
		}
	}

	protected final void pauseApp() {
	}

	protected final void destroyApp(boolean unconditional) {
		// Ends the loop in Board.run and so stops the timer thread.
		canvas = null;
	}

	/*
	 * Sets the screen figures from the canvas; the game's layout follows.
	 */
	public void initLayout() {
		width = screenWidth = canvas.getWidth();
		height = fullHeight = canvas.getHeight();
		// The view ends above the bar. For example, a 240x320 canvas with a 16-pixel default font
		// gives a 20-pixel bar, so screenHeight, viewHeight and footerY are all 300.
		viewHeight = screenHeight = footerY = fullHeight - getBarHeight();
	}

	/*
	 * Ends the start: the timer begins to tick the shown elements.
	 */
	public static void finishInit() {
		// Board.run calls tick about every 100 ms. startApp does not start it, so pulseStep calls
		// and switchView requests take effect only after this call.
		new Thread(canvas).start();
	}

	/*
	 * Makes the element of a layout type; null for a type that the framework does not know.
	 */
	public Screen createView(String type) {
		return null;
	}

	/*
	 * Shows a view: hides the elements of the one shown and builds the new one's from the layout.
	 */
	protected void handleViewChange(int view, int parentView) {
		// The old elements get onHide before the new ones are made; AdController, for example,
		// drops its mode to 0 there.
		Item[] old = items;
		for (int i = 0; i < old.length; i++) {
			old[i].screen.onHide();
		}
		currentView = view;
		// An id with no view name gives "", so no layout lines match and the view has no elements.
		viewName = (String) viewNames.get(new Integer(view));
		if (viewName == null)
			viewName = "";
		// This clears command, status, focus and $select before the new elements load, so whatever
		// they set in load or onShow stays.
		resetScreen();
		command = getProperty(viewName + ".cmd");
		String bg = getProperty(viewName + ".bg");
		background = bg == null ? null : loadStyleImage(bg);

		Vector list = new Vector();
		String line;
		// The bottom of the previous element, used when a line leaves y empty.
		int y = 0;
		// Elements are read as <name>.1, <name>.2 and so on until the first missing number, so a
		// gap ends the list.
		for (int k = 1; (line = getProperty(viewName + "." + k)) != null; k++) {
			String[] fields = split(line, '|');
			String[] b = split(fields[1], ',');
			Item item = new Item();
			item.x = figure(b[0]);
			// For example, "button|10,,100,30|text=Play|show=game" after an element ending at y=50
			// gives x=10, y=50, w=100, h=30, and the next empty y becomes 80.
			item.y = b[1].length() == 0 ? y : figure(b[1]);
			item.w = figure(b[2]);
			item.h = figure(b[3]);
			y = item.y + item.h;
			AttributeMap attrs = new AttributeMap();
			String[] pairs = fields.length > 2 ? split(fields[2], ';') : new String[0];
			for (int i = 0; i < pairs.length; i++) {
				int e = pairs[i].indexOf('=');
				// A pair with no '=' or with '=' first (an empty name) is dropped.
				if (e > 0)
					attrs.put(pairs[i].substring(0, e), pairs[i].substring(e + 1));
			}
			item.text = (String) attrs.get("text");
			item.action = fields.length > 3 ? fields[3] : null;
			// Sets the element's 1-based number just before its load; TextInputScreen keeps it as
			// its index and compares it with sys.menu.hover.
			setProperty("sys.list.init", "" + k, false);
			item.screen = currentScreen = createView(fields[0]);
			item.screen.setBounds(item.x, item.y, item.w, item.h);
			// widescreen is true when the screen is wider than it is tall.
			item.screen.load(item.x, item.y, attrs, screenWidth > screenHeight);
			list.addElement(item);
		}
		items = new Item[list.size()];
		list.copyInto(items);
		setHover(1);
		// Every element of the view has loaded before any of them gets onShow.
		for (int i = 0; i < items.length; i++) {
			items[i].screen.onShow();
		}
		repaint();
	}

	/*
	 * Paints the shown view: background, header, title, elements with their texts, and the command bar.
	 */
	protected void drawScreen(Graphics g) {
		// The clip covers the whole canvas, the command bar included.
		g.setClip(0, 0, width, fullHeight);
		g.setColor(0x000000);
		g.fillRect(0, 0, width, fullHeight);
		if (background != null)
			g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
		Image header = loadImage("/top_header.png");
		if (header != null)
			g.drawImage(header, width >> 1, 0, Graphics.TOP | Graphics.HCENTER);
		Font font = Font.getDefaultFont();
		g.setFont(font);
		String title = getProperty(viewName + ".title");
		if (title != null) {
			g.setColor(0xFFFFFF);
			// The title has its {property} parts filled and is drawn 2 px below the sz-header-h
			// value, or at y=2 when that is missing.
			g.drawString(fill(title), width >> 1, getIntProperty("sz-header-h", 0) + 2, Graphics.TOP | Graphics.HCENTER);
		}
		Item[] list = items;
		for (int i = 0; i < list.length; i++) {
			Item item = list[i];
			item.screen.paint(g);
			// An element may change the clip and font in its paint, so both are put back before
			// its text is drawn.
			g.setClip(0, 0, width, fullHeight);
			g.setFont(font);
			// A view with one element draws no highlight frame.
			boolean hovered = i + 1 == hover && list.length > 1;
			g.setColor(hovered ? 0xFFFF00 : 0xFFFFFF);
			if (hovered)
				g.drawRect(item.x, item.y, item.w - 1, item.h - 1);
			if (item.text != null)
				g.drawString(fill(item.text), item.x + (item.w >> 1), item.y + ((item.h - font.getHeight()) >> 1), Graphics.TOP | Graphics.HCENTER);
		}

		//command bar
		g.setColor(0x202020);
		// The bar runs from screenHeight to the bottom of the canvas.
		g.fillRect(0, screenHeight, width, fullHeight - screenHeight);
		g.setColor(0xFFFFFF);
		int y = screenHeight + 2;
		if (getProperty(viewName + ".back") != null)
			g.drawString("Back", 2, y, Graphics.TOP | Graphics.LEFT);
		// The right label is the part before '|' of "cmd.<command>", or the command name when
		// there is no such entry; for example, "cmd.play=Play|show=game" shows "Play". Without a
		// command, "Select" shows while the $select flag is true.
		String right = command != null ? split(getPropertyOrDefault("cmd." + command, command), '|')[0] : getFlag("$select") ? "Select" : null;
		if (right != null)
			g.drawString(right, width - 2, y, Graphics.TOP | Graphics.RIGHT);
		// A blinking status text shows only in the blink-on phases, which are 5 of every 10 ticks.
		if (!statusBlink || blink)
			g.drawString(statusText, width >> 1, y, Graphics.TOP | Graphics.HCENTER);
	}

	protected Image loadStyleImage(String page) {
		return loadImage(page);
	}

	/*
	 * Takes a setting that the player changed.
	 */
	protected void applySetting(String name, String value) {
		// refresh is true, so the changed setting repaints at once.
		setProperty(name, value, true);
	}

	/* views */

	public static void showView(int view) {
		synchronized (lock) {
			instance.handleViewChange(view, currentView);
		}
	}

	/*
	 * Shows a view once the current tick has ended.
	 */
	public static void switchView(int view) {
		// Only recorded here; tick applies it after the elements' pulseStep, so a switch asked for
		// during a key or a pulse does not replace items in the middle of a loop.
		switchTarget = view;
	}

	public static boolean isSwitching() {
		return switchTarget != NO_VIEW;
	}

	public static int getId(String name) {
		// A view's id is the value of its "view.<name>" line; a missing or non-integer value gives
		// NO_VIEW.
		return getIntProperty(name, NO_VIEW);
	}

	public static int resolveView(String name) {
		return getId(name);
	}

	/*
	 * Clears the command, the status line, the flags and the key focus of the shown view.
	 */
	public static void resetScreen() {
		command = null;
		statusText = "";
		focus = null;
		setFlag("$select", false);
	}

	/*
	 * Hands all keys of the view to one element.
	 */
	public static void setScreen(Screen screen) {
		focus = screen;
	}

	public static void setShown(boolean shown) {
		if (shown)
			repaint();
	}

	public static void setCommand(String name) {
		command = name;
	}

	public static void setFlag(String name, boolean value) {
		// Flags share the property table, so getProperty on a flag returns "true" or "false".
		properties.put(name, value ? "true" : "false");
	}

	private static boolean getFlag(String name) {
		return "true".equals(getProperty(name));
	}

	public static String getStatusText() {
		return statusText;
	}

	public static void showStatusText(String text, boolean blinking) {
		statusText = text;
		statusBlink = blinking;
	}

	public static boolean isBlinkOn() {
		return blink;
	}

	public static boolean isHighlightEnabled() {
		return true;
	}

	public static void repaint() {
		if (canvas != null)
			canvas.repaint();
	}

	public static int getBarHeight() {
		// The default font height with 2 px of padding above and below.
		return Font.getDefaultFont().getHeight() + 4;
	}

	public static int getTouchMargin() {
		// For example, a 240-pixel-wide screen gives 8.
		return screenWidth / 30;
	}

	private static void setHover(int index) {
		Item[] list = items;
		// The old index is checked against the current list before onFocus(false), since it may
		// point past its end.
		if (hover > 0 && hover <= list.length)
			list[hover - 1].screen.onFocus(false);
		hover = index;
		// Published so that elements can compare it with their own index; each hover move also
		// clears the status text.
		setProperty("sys.menu.hover", "" + index, false);
		statusText = "";
		if (hover > 0 && hover <= list.length)
			list[hover - 1].screen.onFocus(true);
	}

	/*
	 * Carries out an action of the layout.
	 */
	static void runAction(String action) {
		if (action == null)
			return;
		// Steps run in order and a step with no '=' is skipped; for example, "score=0;show=menu"
		// sets score to "0" and then shows the view named menu.
		String[] steps = split(action, ';');
		for (int i = 0; i < steps.length; i++) {
			int e = steps[i].indexOf('=');
			if (e < 0)
				continue;
			String name = steps[i].substring(0, e);
			String value = steps[i].substring(e + 1);
			if (name.equals("show")) {
				// An unknown view name gives NO_VIEW, which shows an empty view.
				showView(getId(value));
			} else if (name.equals("url")) {
				openUrl(getProperty(value));
			} else if (name.equals("toggle")) {
				// Flips between "on" and "off"; any other value, or none, becomes "on".
				instance.applySetting(value, "on".equals(getProperty(value)) ? "off" : "on");
			} else {
				setProperty(name, fill(value), true);
			}
		}
	}

	/*
	 * Replaces each {property} in a text by its value, the innermost first.
	 */
	private static String fill(String text) {
		int e;
		// Each pass takes the first '}' and the nearest '{' before it, so nesting resolves from
		// the inside out: with b="x" and ax="5", "{a{b}}" becomes "{ax}" and then "5". A missing
		// property is replaced with "", and a '}' with no '{' before it ends the loop.
		while ((e = text.indexOf('}')) >= 0) {
			int b = text.lastIndexOf('{', e);
			if (b < 0)
				break;
			text = text.substring(0, b) + getPropertyOrDefault(text.substring(b + 1, e), "") + text.substring(e + 1);
		}
		return text;
	}

	private static int figure(String term) {
		if (term.length() == 0)
			return 0;
		char c = term.charAt(0);
		// Text that starts with a digit or '-' is parsed as a number; anything else is read as a
		// property name, for example "sz-header-h", and defaults to 0.
		if (c == '-' || (c >= '0' && c <= '9'))
			return Integer.parseInt(term);
		return getIntProperty(term, 0);
	}

	/* events */

	static void keyEvent(int code) {
		synchronized (lock) {
			int action = 0;
			try {
				// getGameAction can throw for a code that has no game action; action then stays 0.
				action = canvas.getGameAction(code);
			} catch (Exception e) {
			}
			// The soft keys are handled here and are not passed to the elements.
			if (code == SOFT_LEFT) {
				runAction(getProperty(viewName + ".back"));
			} else if (code == SOFT_RIGHT) {
				runCommand();
			} else {
				dispatchKey(code, action);
			}
			repaint();
		}
	}

	private static void runCommand() {
		if (command != null) {
			// Runs the part after '|' of "cmd.<command>"; a command with no entry or no '|' does
			// nothing.
			String[] c = split(getPropertyOrDefault("cmd." + command, ""), '|');
			runAction(c.length > 1 ? c[1] : null);
		} else if (getFlag("$select")) {
			// With $select set and no command, the right soft key acts as the fire key.
			dispatchKey(fireKey, Canvas.FIRE);
		}
	}

	private static void dispatchKey(int code, int action) {
		if (focus != null) {
			focus.handleKey(code, action);
			return;
		}
		Item[] list = items;
		int view = currentView;
		// With more than one element, up and down wrap around: up from 1 goes to the last, down
		// from the last goes to 1. These keys do not reach the elements.
		if ((action == Canvas.UP || action == Canvas.DOWN) && list.length > 1) {
			int next = hover + (action == Canvas.UP ? -1 : 1);
			setHover(next < 1 ? list.length : next > list.length ? 1 : next);
			return;
		}
		// Every element gets the key, not only the hovered one; the loop stops once one of them
		// has changed the view.
		for (int i = 0; i < list.length; i++) {
			list[i].screen.handleKey(code, action);
			if (currentView != view)
				return;
		}
		// After the elements, fire runs the hovered element's action, unless the loop above
		// returned because the view changed.
		if ((action == Canvas.FIRE || code == fireKey) && hover > 0 && hover <= list.length && list[hover - 1].action != null) {
			playClick();
			runAction(list[hover - 1].action);
		}
	}

	/*
	 * A pointer event: 0 press, 1 drag, 2 release.
	 */
	static void pointerEvent(int type, int x, int y) {
		synchronized (lock) {
			Item[] list = items;
			int view = currentView;
			if (type == 0) {
				// A press in the bar decides the whole gesture: its drags and release go to the
				// bar even if they move into the view.
				barPressed = y >= screenHeight;
				pressed = barPressed ? 0 : itemAt(list, x, y);
				if (pressed > 0 && pressed != hover)
					setHover(pressed);
			}
			if (barPressed) {
				if (type == 2) {
					// The release point picks the side: the left half runs the back action and the
					// right half runs the command.
					if (x < (width >> 1))
						runAction(getProperty(viewName + ".back"));
					else
						runCommand();
				}
			} else {
				// Every element gets each pointer event wherever it lands; the loop stops if the
				// view changes.
				for (int i = 0; i < list.length && currentView == view; i++) {
					if (type == 0)
						list[i].screen.onPointerPress(x, y);
					else if (type == 1)
						list[i].screen.onPointerDrag(x, y);
					else
						list[i].screen.onPointerRelease(x, y);
				}
				// The action runs only when the release lands on the element that was pressed; a
				// press on item 2 that is dragged off it runs nothing.
				if (type == 2 && currentView == view && pressed > 0 && itemAt(list, x, y) == pressed && list[pressed - 1].action != null) {
					playClick();
					runAction(list[pressed - 1].action);
				}
			}
			repaint();
		}
	}

	private static int itemAt(Item[] list, int x, int y) {
		// The search runs from the last element, so where elements overlap, the one painted last
		// wins; the result is 1-based, with 0 for none.
		for (int i = list.length - 1; i >= 0; i--) {
			Item item = list[i];
			if (x >= item.x && x < item.x + item.w && y >= item.y && y < item.y + item.h)
				return i + 1;
		}
		return 0;
	}

	/*
	 * A tick of the timer: the blink, the shown elements' pulse, then a pending view switch.
	 */
	static void tick() {
		synchronized (lock) {
			ticks++;
			// ticks reaches 1 on the first tick, so blink is on for ticks 1–4, off for 5–9, on for
			// 10–14, and so on: about half a second per phase at 100 ms.
			blink = (ticks / 5) % 2 == 0;
			Item[] list = items;
			int view = currentView;
			for (int i = 0; i < list.length && currentView == view; i++) {
				list[i].screen.pulseStep();
			}
			if (switchTarget != NO_VIEW) {
				int target = switchTarget;
				// Cleared before showView, so a switchView made by the new view's elements is kept
				// for the next tick.
				switchTarget = NO_VIEW;
				showView(target);
			}
		}
		// The repaint is asked for outside the lock; paint takes the lock itself.
		repaint();
	}

	/* feedback */

	/*
	 * The item-select feedback: a click when sounds are on, a short vibration when vibration is on.
	 */
	public static void playClick() {
		// These feedback settings count as on only when their value is "1".
		if ("1".equals(getProperty("sound.item-select")))
			AlertType.CONFIRMATION.playSound(Display.getDisplay(instance));
		if ("1".equals(getProperty("vibration.item-select")))
			vibrate(40);
	}

	public static void vibrate(int millis) {
		Display.getDisplay(instance).vibrate(millis);
	}

	public static void openUrl(String url) {
		if (url == null)
			return;
		try {
			// Errors from platformRequest are dropped, and the app stays as it is.
			instance.platformRequest(url);
		} catch (Exception e) {
		}
	}

	/* properties */

	public static void setProperty(String name, String value, boolean refresh) {
		// Hashtable cannot hold null, so a null value removes the name.
		if (value == null)
			properties.remove(name);
		else
			properties.put(name, value);
		if (refresh)
			repaint();
	}

	public static void setSetting(String name, String value) {
		setProperty(name, value, false);
	}

	public static void putSetting(String name, String value) {
		setProperty(name, value, false);
	}

	public static void setString(String name, String value) {
		setProperty(name, value, false);
	}

	public static String getProperty(String name) {
		return (String) properties.get(name);
	}

	public static String getSetting(String name) {
		return getProperty(name);
	}

	public static String getPropertyOrDefault(String name, String def) {
		String value = getProperty(name);
		return value == null ? def : value;
	}

	public static String getSetting(String name, String def) {
		return getPropertyOrDefault(name, def);
	}

	public static String getString(String name, String def) {
		return getPropertyOrDefault(name, def);
	}

	public static int getIntProperty(String name, int def) {
		try {
			// A missing value throws NullPointerException and a non-number throws
			// NumberFormatException; both give def. Spaces around the number are trimmed first.
			return Integer.parseInt(getProperty(name).trim());
		} catch (Exception e) {
			return def;
		}
	}

	public static int getSettingInt(String name, int def) {
		return getIntProperty(name, def);
	}

	public static int getInt(String name, int def) {
		return getIntProperty(name, def);
	}

	public static int getIntSetting(String name) {
		return getIntProperty(name, 0);
	}

	public static String getAttribute(AttributeMap attrs, String name) {
		return (String) attrs.get(name);
	}

	/*
	 * Reads "name=value" lines of a resource into the properties; a "view.<name>" line numbers a view.
	 */
	public static void loadProperties(String file) {
		// A name without a leading '/' gets one, since a relative name would resolve against this
		// class's package.
		InputStream in = AppContext.class.getResourceAsStream(file.startsWith("/") ? file : "/" + file);
		if (in == null)
			return;
		String[] lines;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			in.close();
			// Decoded as UTF-8 and split on '\n'; the trim below removes a trailing '\r'.
			lines = split(new String(out.toByteArray(), "UTF-8"), '\n');
		} catch (Exception e) {
			return;
		}
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			int e = line.indexOf('=');
			// Lines starting with '#' and lines with no name before '=' are skipped; a later line
			// with the same name replaces the earlier value.
			if (line.startsWith("#") || e <= 0)
				continue;
			String name = line.substring(0, e).trim();
			String value = line.substring(e + 1).trim();
			properties.put(name, value);
			if (name.startsWith("view."))
				viewNames.put(new Integer(getIntProperty(name, NO_VIEW)), name.substring(5));
		}
	}

	/**
	 * Empty parts are kept: "a||b" gives "a", "" and "b", and "" gives a single "".
	 */
	public static String[] split(String text, char separator) {
		Vector parts = new Vector();
		int start = 0, e;
		while ((e = text.indexOf(separator, start)) >= 0) {
			parts.addElement(text.substring(start, e));
			start = e + 1;
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	/* records */

	public static byte[] readRecord(String name, int id) {
		try {
			// Opened without create, so a missing store or record gives null.
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				return store.getRecord(id);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
			return null;
		}
	}

	public static byte[] loadRecord(String name) {
		return readRecord(name, 1);
	}

	public static byte[] loadBytes(String name) {
		return readRecord(name, 1);
	}

	public static void writeRecord(String name, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore(name, true);
			try {
				// Each store holds one record, id 1: the first write adds it and later writes
				// replace it.
				if (store.getNumRecords() == 0)
					store.addRecord(data, 0, data.length);
				else
					store.setRecord(1, data, 0, data.length);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception e) {
		}
	}

	public static void saveRecord(String name, byte[] data) {
		writeRecord(name, data);
	}

	/*
	 * Creates the game's settings store when it is missing.
	 */
	public static void prepareStorage() {
		try {
			RecordStore.openRecordStore(appPrefix + "_settings", true).closeRecordStore();
		} catch (Exception e) {
		}
	}

	/* images and fonts */

	public static Image loadImage(String path) {
		return loadImage(path, true);
	}

	/*
	 * Loads an image resource, from the cache when asked to; null when it is missing.
	 */
	public static Image loadImage(String path, boolean cached) {
		// With cached false the cache is neither read nor filled.
		Image image = cached ? (Image) images.get(path) : null;
		if (image == null) {
			try {
				// A missing resource gives null and is not cached, so it is tried again on every
				// call.
				image = Image.createImage(path);
			} catch (Exception e) {
				return null;
			}
			if (cached)
				images.put(path, image);
		}
		return image;
	}

	public static void clearCache() {
		images.clear();
	}

	public static Font getFont(String name) {
		if ("$header".equals(name))
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE);
		if ("$bold".equals(name))
			return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		return Font.getDefaultFont();
	}

	public static void setClip(Graphics g, int x, int y, int w, int h) {
		g.setClip(x, y, w, h);
	}

	public static void resetClip(Graphics g) {
		g.setClip(0, 0, width, fullHeight);
	}

	public static boolean isFreeVersion() {
		return !Purchase.isPaid();
	}

	public static boolean adsEnabled() {
		return isFreeVersion();
	}

	/*
	 * The full-screen canvas: paints the view, hands on its events and runs the timer.
	 */
	static final class Board extends Canvas implements Runnable {

		protected void paint(Graphics g) {
			synchronized (lock) {
				// Painting under the lock keeps it from seeing a view that is half built.
				instance.drawScreen(g);
			}
		}

		protected void keyPressed(int keyCode) {
			keyEvent(keyCode);
		}

		protected void pointerPressed(int x, int y) {
			pointerEvent(0, x, y);
		}

		protected void pointerDragged(int x, int y) {
			pointerEvent(1, x, y);
		}

		protected void pointerReleased(int x, int y) {
			pointerEvent(2, x, y);
		}

		public void run() {
			while (canvas == this) {
				tick();
				try {
					// Sets the timer's pace of about ten ticks a second; an interrupt only
					// shortens one pause.
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
			}
		}
	}
}
