package menu;

import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Menu item background that flashes a highlight image over the base image while hovered.
 */
public final class MenuBackground implements Screen {
	private int x;
	private int y;
	private int hover;
	private Image bg;
	private Image bgOn;
	
	public MenuBackground() {
	}
	
	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#load(int, int, framework.data.model.AttributeMap, boolean)
	 */
	public void load(int aX, int aY, AttributeMap attrs, boolean widescreen) {
		// This id is compared with the current hover id in paint.
		this.hover = AppContext.getId("sys.list.init");
		
		this.bg = AppContext.loadImage("/menu_bg.png");
		this.bgOn = AppContext.loadImage("/menu_bg_on.png");
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#setBounds(int, int, int, int)
	 */
	public void setBounds(int px, int py, int width, int height) {
		// Only the position is kept. Images are drawn at their own size.
		this.x = px;
		this.y = py;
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
		g.drawImage(bg, x, y, Graphics.TOP | Graphics.LEFT);
		
		//check hover
		if (AppContext.getId("sys.menu.hover") == hover) {
			// bgOn is drawn over bg only on blink-on frames, so the highlight flashes.
			if (AppContext.isBlinkOn())
				g.drawImage(bgOn, x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#handleKey(int, int)
	 */
	public void handleKey(int keyCode, int gameAction) {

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
	}
}
