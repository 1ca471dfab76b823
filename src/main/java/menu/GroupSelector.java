/*
 * Lets the user cycle through four images for the group named by the "group" attribute. The choice
 * is stored as the 1-based setting "input.<group>" on load and on every change. paint stacks a
 * header, a bottom strip and the current image, with arrows on each side that drift outward by
 * counter as pulseStep runs. Keys act only while hovered. A pointer release on the left or right
 * half maps to LEFT or RIGHT through handleKey, unless a vertical drag has turned the gesture into
 * a scroll.
 */
package menu;

import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GroupSelector implements Screen {
	private int x;
	private int y;
	private int width;
	private int height;
	
	/**
	 * Position in groups, kept within 0..3 by wrapping in handleKey.
	 */
	private int index;
	
	private int hover;
	
	private String group;
	
	private Image[] groups;
	private Image menu;
	private Image menuBottom;
	private Image left;
	private Image right;
	
	private int counter;
	private boolean forward;
	
	private boolean scroll = false;
	
	/**
	 * Both are -1 when the last press was outside bounds, and onPointerDrag then ignores the drag.
	 */
	private int pressX;
	private int pressY;
	
	public GroupSelector() {
	}
	
	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#load(int, int, framework.data.model.AttributeMap, boolean)
	 */
	public void load(int x, int y, AttributeMap attrs, boolean widescreen) {
		this.hover = AppContext.getId("sys.list.init");
		
		this.group = AppContext.getAttribute(attrs, "group");
		
		//load group images
		this.groups = new Image[4];
		groups[0] = AppContext.loadImage("/" + group + "_1.png");
		groups[1] = AppContext.loadImage("/" + group + "_2.png");
		groups[2] = AppContext.loadImage("/" + group + "_3.png");
		groups[3] = AppContext.loadImage("/" + group + "_4.png");
		
		//load menu
		menu = AppContext.loadImage("/menu_" + group + ".png");
		menuBottom = AppContext.loadImage("/menu_bottom.png");
		
		left = AppContext.loadImage("/select_left.png");
		right = AppContext.loadImage("/select_right.png");
		
		this.index = 0;
		// Stored 1-based, so index 0 is saved as "1".
		AppContext.setSetting("input." + group, "" + (this.index + 1));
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
		//top
		g.drawImage(menu, x, y, Graphics.TOP | Graphics.LEFT);
		
		//bottom
		g.drawImage(menuBottom, x, y + menu.getHeight(), Graphics.TOP | Graphics.LEFT);
		
		//center
		g.drawImage(groups[index], x + (width >> 1), y + menu.getHeight(), Graphics.TOP | Graphics.HCENTER);
		
		//draw arrows
		int groupWidth = groups[index].getWidth();
		
		//hover selector
		int imgY = y + menu.getHeight();
		// The arrows sit 4 px outside the image edges. For x=0, width=200 and a 100 px image, the
		// left arrow's right edge is at 46 and the right arrow's left edge at 154, each pushed out
		// by counter.
		int imgXMin = x + (width >> 1) - (groupWidth >> 1) - 4;
		int imgXPlus = x + (width >> 1) + (groupWidth >> 1) + 4;
		
		g.drawImage(left, imgXMin - counter, imgY, Graphics.TOP | Graphics.RIGHT);
		g.drawImage(right, imgXPlus + counter, imgY, Graphics.TOP | Graphics.LEFT);
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#handleKey(int, int)
	 */
	public void handleKey(int keyCode, int gameAction) {
		boolean selected = AppContext.getId("sys.menu.hover") == hover;
		if (!selected)
			return;
		
		// FIRE advances like RIGHT, wrapping from the last image to the first.
		if (gameAction == Canvas.RIGHT || gameAction == Canvas.FIRE) {
			index++;
			if (index >= groups.length)
				index = 0;
			
			AppContext.setSetting("input." + group, "" + (this.index + 1));
		}
		// LEFT steps back, wrapping from the first image to the last.
		if (gameAction == Canvas.LEFT) {
			index--;
			if (index < 0)
				index = groups.length - 1;
			
			AppContext.setSetting("input." + group, "" + (this.index + 1));
		}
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
		// Swings counter between 0 and 4 after the first step, which moves the arrows outward by
		// up to 4 px.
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
		if (pressX == -1 && pressY == -1)
			return;
		
		if (!scroll) {
			// Only vertical distance is measured. Once it exceeds 22 px the gesture counts as a
			// scroll and the release is ignored.
			if (py - pressY < 0)
				py = -(py - pressY);
			else
				py = py - pressY;
			
			if (py > (24 - 2))
				scroll = true;
		}
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onPointerPress(int, int)
	 */
	public void onPointerPress(int px, int py) {
		// Reset on every press, so a drag only counts as a scroll within one press-and-release.
		pressX = -1;
		pressY = -1;
		scroll = false;
		
		if (px > x && px < x + width &&
				py > y && py < y + height) {
			pressX = px;
			pressY = py;
		}
	}

	/* (non-Javadoc)
	 * @see framework.app.ui.core.Screen#onPointerRelease(int, int)
	 */
	public void onPointerRelease(int px, int py) {
		//do not scroll
		if (scroll)
			return;
		
		// Vertical bounds are strict, but horizontally the touch margin is allowed on each side.
		if (py < y ||
				py > y + height)
			return;
		
		if (px < x - AppContext.getTouchMargin() || px > x + width + AppContext.getTouchMargin())
			return;
		
		//move to next group or previous
		if (px < (x + (width >> 1))) {
			// Taps on the left half go back and others go forward. handleKey still requires hover,
			// so a tap changes the image only when this item is hovered.
			AppContext.playClick();
			handleKey(Canvas.KEY_NUM4, Canvas.LEFT);
		} else {
			AppContext.playClick();
			handleKey(Canvas.KEY_NUM6, Canvas.RIGHT);
		}
	}
}
