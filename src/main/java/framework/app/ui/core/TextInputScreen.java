/*
 * Opens the phone's text entry from a view element. During load, each instance keeps its element
 * number from "sys.list.init" and its setting name. The box opens when a key comes while
 * "sys.menu.hover" equals that number, or when a pointer is released inside the bounds. The
 * TextBox, filled with the setting's current value, replaces the canvas. commandAction runs under
 * AppContext.lock, passes the text on OK and shows the canvas again after OK or Cancel.
 */
package framework.app.ui.core;

import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/*
 * A text entry of a view: choosing it opens the phone's text entry for the setting that its
 * "setting" attribute names, and OK hands the text to applySetting.
 */
public final class TextInputScreen implements Screen, CommandListener {

	private static final Command OK = new Command("OK", Command.OK, 1);
	private static final Command CANCEL = new Command("Cancel", Command.BACK, 1);

	private int x, y, width, height;
	private int index;
	private String setting;
	private TextBox box;

	public void load(int x, int y, AttributeMap attrs, boolean widescreen) {
		// handleViewChange sets this property just before load, so it holds this element's 1-based
		// number.
		index = AppContext.getId("sys.list.init");
		setting = AppContext.getAttribute(attrs, "setting");
	}

	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void move(int dx, int dy) {
		x += dx;
		y += dy;
	}

	public void paint(Graphics g) {
		g.setColor(0x808080);
		g.drawRect(x + 2, y + 2, width - 5, height - 5);
	}

	public void handleKey(int keyCode, int gameAction) {
		// Every element of the view gets each key, so the hover check keeps other entries from
		// opening.
		if (AppContext.getId("sys.menu.hover") == index && (keyCode == AppContext.selectKey || gameAction == Canvas.FIRE))
			open();
	}

	private void open() {
		AppContext.playClick();
		// The box's title is the setting name, and it takes up to 32 characters of any kind.
		box = new TextBox(setting, AppContext.getPropertyOrDefault(setting, ""), 32, TextField.ANY);
		box.addCommand(OK);
		box.addCommand(CANCEL);
		box.setCommandListener(this);
		Display.getDisplay(AppContext.instance).setCurrent(box);
	}

	public void commandAction(Command c, Displayable d) {
		synchronized (AppContext.lock) {
			if (c == OK)
				AppContext.instance.applySetting(setting, box.getString());
			Display.getDisplay(AppContext.instance).setCurrent(AppContext.canvas);
		}
	}

	public void onPointerHold(int x, int y) {
	}

	public void onShow() {
	}

	public void onHide() {
	}

	public void onFocus(boolean hasFocus) {
	}

	public void pulseStep() {
	}

	public void onPointerDrag(int x, int y) {
	}

	public void onPointerPress(int x, int y) {
	}

	public void onPointerRelease(int px, int py) {
		// Strict comparisons, so a release on the edge row or column of the bounds does not open
		// the box.
		if (px > x && py > y && px < x + width && py < y + height)
			open();
	}
}
