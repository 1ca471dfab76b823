package framework.app.ui.core;

import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Graphics;

/*
 * An element of a view: the framework builds it from the layout resource, lays it out,
 * ticks it, paints it and hands it the keys and pointer events of its view.
 */
public interface Screen {

	/*
	 * Loads the element with the attributes that the layout gives it; called after setBounds.
	 */
	void load(int x, int y, AttributeMap attrs, boolean widescreen);

	void setBounds(int x, int y, int width, int height);

	void move(int dx, int dy);

	void paint(Graphics g);

	void handleKey(int keyCode, int gameAction);

	void onPointerHold(int x, int y);

	void onShow();

	void onHide();

	void onFocus(boolean hasFocus);

	/*
	 * Called on every tick of the framework's timer while the view is shown.
	 */
	void pulseStep();

	void onPointerDrag(int x, int y);

	void onPointerPress(int x, int y);

	void onPointerRelease(int x, int y);
}
