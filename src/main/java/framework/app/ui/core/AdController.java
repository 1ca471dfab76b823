package framework.app.ui.core;

import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Graphics;

/*
 * The ad view. It stands in for the ad service: no ad network is called, and the banner that it
 * shows is a blank placeholder. Its mode is 0 with no ad, 1 when an ad was requested and 2 when
 * one is loaded; an ad that has been shown is used up.
 */
public final class AdController implements Screen {

	private static int mode;
	private static boolean showing;

	private int x, y, width, height;

	public static boolean isShowing() {
		return showing;
	}

	public static int getMode() {
		return mode;
	}

	public static void loadAd() {
		mode = 2;
	}

	public static void request() {
		if (mode == 0)
			mode = 1;
	}

	public void load(int x, int y, AttributeMap attrs, boolean widescreen) {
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
		//blank banner
		g.setColor(0xE0E0E0);
		g.fillRect(x, y, width, height);
		g.setColor(0x808080);
		g.drawRect(x, y, width - 1, height - 1);
	}

	public void handleKey(int keyCode, int gameAction) {
	}

	public void onPointerHold(int x, int y) {
	}

	public void onShow() {
		showing = true;
	}

	public void onHide() {
		showing = false;
		mode = 0;
	}

	public void onFocus(boolean hasFocus) {
	}

	public void pulseStep() {
	}

	public void onPointerDrag(int x, int y) {
	}

	public void onPointerPress(int x, int y) {
	}

	public void onPointerRelease(int x, int y) {
	}
}
