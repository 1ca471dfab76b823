package game2;

import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import board.LevelScreen;
import board.LevelSelectScreen;
import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Graphics;

public final class GameScreen implements Screen {

	private CellGrid grid = new LevelScreen();
	private static String hashSalt = "SALT_PLACEHOLDER";
	private static int group = 146;
	private int originX;
	private int originY;
	private int width;
	private int height;

	/**
	 * Copies the bounds stored by setBounds into the grid before loading and starting it, so
	 * setBounds must run first; the size, params and widescreen arguments are not used.
	 */
	public final void load(int screenWidth, int screenHeight, AttributeMap params, boolean widescreen) {

		grid.originX = originX;
		grid.originY = originY;
		grid.frameHeight = height;
		grid.frameWidth = width;

		grid.loadNumbers();

		grid.start();
	}

	public final void setBounds(int x, int y, int w, int h) {
		originX = x;
		originY = y;
		width = w;
		height = h;
	}

	public static Screen create() {
		return new LevelSelectScreen();
	}

	/**
	 * Records the group and the grid's idle tick count as the score, then stops the grid; the flag
	 * is ignored. onHide calls this, so hiding the screen saves a score.
	 */
	public final void saveScore(boolean levelUnplayed) {
		AppContext.putSetting("hs.group", "" + group);
		AppContext.putSetting("hs.score", "" + grid.getIdleTicks());

		grid.onStop();
	}

	/**
	 * Hashes the salt, stored score and nickname joined as one string, so the score must already
	 * be saved for the hash to match it.
	 */
	public static void saveHash() {
		AppContext.putSetting("hs.hash", ""
				+ hashString("" + hashSalt
						+ AppContext.getIntSetting("hs.score")
						+ AppContext.getSetting("hs.nickname")));
	}

	/**
	 * Blanks the score and hash but still writes the group.
	 */
	public static void clearScore() {
		AppContext.putSetting("hs.group", "" + group);
		AppContext.putSetting("hs.score", "");
		AppContext.putSetting("hs.hash", "");
	}

	public final void pulseStep() {
		grid.update();
	}

	/**
	 * Shifts only this screen's origin; the grid keeps the origin copied in load.
	 */
	public final void move(int x, int y) {
		originX += x;
		originY += y;
	}

	/**
	 * The background is filled first so the grid draws on top of it.
	 */
	public final void paint(Graphics g) {

		g.setColor(0x00de25a3);
		g.fillRect(originX, originY, width, height);

		grid.draw(g);
	}

	public final void onHide() {
		saveScore(false);
	}

	public final void handleKey(int keyCode, int action) {
		grid.onKeyPressed(keyCode, action);
	}

	public final void keyReleased(int keyCode, int action) {
		grid.onKeyReleased(keyCode, action);
	}

	public final void pointerPressed(int x, int y) {
		grid.pressAt(x, y);
	}

	public final void pointerTapped(int x, int y) {
		grid.tapAt(x, y);
	}

	public final void pointerReleased(int x, int y) {
		grid.releaseAt(x, y);
	}

	public final void onDestroy() {
	}

	/**
	 * A platform press is forwarded as a tap, and a drag as a press.
	 */
	public final void onPointerPress(int x, int y) {
		pointerTapped(x, y);
	}

	public final void onPointerDrag(int x, int y) {
		pointerPressed(x, y);
	}

	public final void onPointerRelease(int x, int y) {
		pointerReleased(x, y);
	}

	public final void onPointerHold(int x, int y) {
	}

	public final void onShow() {
	}

	public final void onFocus(boolean hasFocus) {
	}

	/**
	 * Each step computes hash * 65599 + char, with int overflow wrapping; for "AB" that gives 65,
	 * then 65 * 65599 + 66 = 4264001. The final mask clears the sign bit, so the result is never
	 * negative.
	 */
	private static long hashString(String input) {
		int hash = 0;
		for (int i = 0; i < input.length(); i++) {
			hash = input.charAt(i) + (hash << 6) + (hash << 16) - hash;
		}
		return (hash & 0x7fffffff);
	}
}
