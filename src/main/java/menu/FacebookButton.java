/*
 * Shows an icon centred in its bounds as a menu item that opens a configured link. The link opens
 * on the select key or FIRE while the item is hovered, or on a pointer release inside its bounds.
 * load picks between a connect mode and a plain mode from the "mode" attribute and a stored
 * connected setting, and the mode selects both the image and the URL property. The item counts as
 * hovered when the current "sys.menu.hover" id equals the id captured at load.
 */
package menu;

import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class FacebookButton implements Screen {
	private int x;
	private int y;
	private int width;
	private int height;
	
	/**
	 * Id captured from "sys.list.init" in load, and isHovered compares it with the current hover
	 * id.
	 */
	private int hover;
	private boolean connect;
	private boolean fill;
	private Image fb;
	private String url;
	private int counter;
	private boolean forward;
	
	public FacebookButton() {
	}
	
	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#load(int, int, framework.data.model.AttributeMap, boolean)
	 */
	public void load(int x, int y, AttributeMap attrs, boolean widescreen) {
		this.fill = false;
		
		this.hover = AppContext.getId("sys.list.init");
		
		String mode = AppContext.getAttribute(attrs, "mode");
		if (mode != null && mode.indexOf("connect") >= 0) {
			this.connect = true;
			// Connect mode is dropped once the stored setting contains "true", so the plain icon
			// and URL are used instead.
			if (AppContext.getSetting("bravo.facebook.connected", String.valueOf(false)).indexOf(String.valueOf(true)) >= 0)
				connect = false;
		} else {
			this.connect = false;
		}
		
		//pick icon and link for the current mode
		if (connect) {
			fb = AppContext.loadImage("/facebook_connect.png");
			url = AppContext.getProperty("bravo.facebook.connect.url");
		} else {
			fb = AppContext.loadImage("/facebook.png");
			url = AppContext.getProperty("bravo.facebook.url");
		}
		
		// Reuses mode to hold the "fill" attribute, which turns on the light grey background in
		// paint.
		if ((mode = AppContext.getAttribute(attrs, "fill")) != null && mode.indexOf("true") >= 0)
			fill = true;
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#setBounds(int, int, int, int)
	 */
	public void setBounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#move(int, int)
	 */
	public void move(int dx, int dy) {
		this.x += dx;
		this.y += dy;
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#paint(javax.microedition.lcdui.Graphics)
	 */
	public void paint(Graphics g) {
		if (fill) {
			//draw button bg
			g.setColor(0xEDEDED);
			g.fillRect(x, y, width, height);
		}
		
		//draw facebook icon
		g.drawImage(fb, x + width / 2, y + height / 2, Graphics.HCENTER | Graphics.VCENTER);
		
		//draw facebook text
		if (isHovered() && AppContext.getStatusText().length() == 0) {
			// The label is set only when the status text is empty, so it does not replace another
			// item's text.
			if (connect) 
				AppContext.showStatusText("Connect", false);
			else
				AppContext.showStatusText("Facebook", false);
		}
	}

	private boolean isHovered() {
		return AppContext.getId("sys.menu.hover") == hover;
	}
	
	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#handleKey(int, int)
	 */
	public void handleKey(int keyCode, int gameAction) {
		if (isHovered() && (keyCode == AppContext.selectKey || gameAction == Canvas.FIRE))
			openLink();
	}
	
	private void openLink() {
		AppContext.openUrl(url);
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onPointerHold(int, int)
	 */
	public void onPointerHold(int px, int py) {
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onShow()
	 */
	public void onShow() {
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onHide()
	 */
	public void onHide() {
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onFocus(boolean)
	 */
	public void onFocus(boolean hasFocus) {
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#pulseStep()
	 */
	public void pulseStep() {
		// Makes counter bounce. From 0 with forward false it goes to -1 and turns around, then
		// climbs 0 to 4, then falls back to 0.
		if (forward) {
			counter++;
			if (counter > 3)
				forward = false;
		} else {
			counter--;
			if (counter <= 0)
				forward = true;
		}
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onPointerDrag(int, int)
	 */
	public void onPointerDrag(int px, int py) {
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onPointerPress(int, int)
	 */
	public void onPointerPress(int px, int py) {
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onPointerRelease(int, int)
	 */
	public void onPointerRelease(int px, int py) {
		// Strict comparisons, so a release exactly on the edge does not open the link.
		if (px > x && py > y && px < x + width && py < y + height) {
			AppContext.playClick();
			openLink();
		}
	}
}
