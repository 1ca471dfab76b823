/*
 * Shows a level picker: a grid of numbered cells centred on the screen, with a star on each level
 * recorded as completed and a movable cursor. load must run before painting or input, since it
 * sets the grid size, font, colours, cell sizes and the completion bytes that paint and
 * isCompleted read. Arrow keys move the cursor with wrap-around, a pointer drag moves it to the
 * touched cell, and a release or fire stores the chosen level as the game.level string and
 * switches to the game view. The same centring arithmetic is repeated in selectCellAt,
 * onPointerClicked and paint, so the three must change together.
 */
package board;

import framework.data.model.AttributeMap;
import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import framework.ui.kit.widget.TextBoxFactory;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LevelSelectScreen implements Screen {

	private String title;
	private String label;
	private int rows, columns;
	private int cursorRow, cursorCol;
	/**
	 * Labels shown in the grid, indexed [row][column]; each must parse to a number from 1 to
	 * completed.length, since isCompleted indexes by it.
	 */
	private String[][] levels;
	private String[][] initialLevels;
	private int flags;
	private int cellSize = 36;
	private int cellGap = 2;
	private int labelLength = 14;
	/**
	 * One byte per level, non-zero meaning completed, loaded under the pack name and group number
	 * joined by an underscore.
	 */
	private byte[] completed;
	private int textColor;
	private String titleFont;
	private TextBoxFactory titleBox;
	private String paddedLabel;
	private Image starImage;
	private int titleColor;

	public LevelSelectScreen() {
		initialLevels = new String[][] {
				 new String[] { "1", "2", "3", "4", "5" },
				 new String[] { "6", "7", "8", "9", "10" },
				 new String[] { "11", "12", "13", "14", "15" },
				 new String[] { "16", "17", "18", "19", "20" },
				 new String[] { "21", "22", "23", "24", "25" },
				 new String[] { "26", "27", "28", "29", "30" } };
		levels = initialLevels;
	}
	public void onDrag(int xDragStart, int yDragStart, int xDrag, int yDrag) {

	}

	/**
	 * Moves the cursor to the cell containing (x, y) without starting it; points on a cell border
	 * or in a gap match nothing and leave the cursor where it was.
	 */
	public void selectCellAt(int x, int y) {
		Font font = AppContext.getFont(titleFont);

		int cellOffset = cellSize + cellGap;
		int offsetX = (AppContext.width - (columns * cellOffset)) / 2;
		// On a 240-wide screen load sets cellGap to 10, so the step is 46, five columns take 230
		// pixels and offsetX is 5; the grid is also pushed down by half the font height.
		int offsetY = (AppContext.viewHeight - (rows * cellOffset)) / 2 + (font.getHeight() / 2);

		int cx1;
		int cy1;
		int cx2;
		int cy2;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cx1 = offsetX + (j * (cellSize + cellGap));
				cy1 = offsetY + (i * (cellSize + cellGap));
				cx2 = cx1 + cellSize;
				cy2 = cy1 + cellSize;
				if (x > cx1 && x < cx2 && y > cy1 && y < cy2) {
					cursorCol = j;
					cursorRow = i;
					return;
				}
			}
		}
	}

	public void onPointerDrag(int x, int y) {
		selectCellAt(x, y);
	}

	public void onPointerPress(int x, int y) {

	}

	/**
	 * Releasing the pointer counts as a click, so a tap starts the level under it.
	 */
	public void onPointerRelease(int x, int y) {
		onPointerClicked(x, y);

	}

	public void onPointerClicked(int x, int y) {
		Font font = AppContext.getFont(titleFont);

		int cellOffset = cellSize + cellGap;
		int offsetX = (AppContext.width - (columns * cellOffset)) / 2;
		int offsetY = (AppContext.viewHeight - (rows * cellOffset)) / 2 + (font.getHeight() / 2);

		int cx1;
		int cy1;
		int cx2;
		int cy2;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				cx1 = offsetX + (j * (cellSize + cellGap));
				cy1 = offsetY + (i * (cellSize + cellGap));
				cx2 = cx1 + cellSize;
				cy2 = cy1 + cellSize;
				if (x > cx1 && x < cx2 && y > cy1 && y < cy2) {
					cursorCol = j;
					cursorRow = i;
					// Goes through the fire branch of handleKey so clicks and keys start a level
					// the same way.
					handleKey(AppContext.fireKey, Canvas.FIRE);
					AppContext.repaint();
					return;
				}
			}
		}
	}

	public void handleKey(int key, int action) {
		// Movement wraps: left from column 0 goes to the last column, down from the last row goes
		// back to row 0.
		if (action == Canvas.LEFT) {
			cursorCol--;
			if (cursorCol < 0)
				cursorCol = columns - 1;
		} else if (action == Canvas.RIGHT) {
			cursorCol++;
			if (cursorCol >= columns)
				cursorCol = 0;
		} else if (action == Canvas.UP) {
			cursorRow--;
			if (cursorRow < 0)
				cursorRow = rows - 1;
		} else if (action == Canvas.DOWN) {
			cursorRow++;
			if (cursorRow >= rows)
				cursorRow = 0;
		} else if (key == AppContext.fireKey || action == Canvas.FIRE) {
			// A label that fails to parse starts level 1; the level is stored as a decimal string.
			String sval = levels[cursorRow][cursorCol];
			int level;
			try {
				level = Integer.parseInt(sval);
			} catch (Exception ex) {
				level = 1;
			}

			AppContext.setString("game.level", "" + level);
			AppContext.showView(AppContext.resolveView("view.game"));
		}
	}

	public void onHide() {
		hide(true);
		releaseBox();

	}

	public void onShow() {

	}

	public void paint(Graphics g) {
		g.setColor(0x0);
		g.fillRect(0, 0, AppContext.width, AppContext.height);

		if (title != null && title.length() > 0) {
			g.setFont(AppContext.getFont("$header"));
			g.setColor(titleColor);
			g.drawString(title, AppContext.width >> 1, 1, Graphics.TOP | Graphics.HCENTER);
		}

		Font font = AppContext.getFont(titleFont);

		g.setFont(font);
		g.setClip(0, 0, AppContext.width, AppContext.height);

		int cellOffset = cellSize + cellGap;
		int offsetX = (AppContext.width - (columns * cellOffset)) / 2;
		int offsetY = (AppContext.viewHeight - (rows * cellOffset)) / 2 + (font.getHeight() / 2);

		// paint cells
		g.setFont(font);
		g.setColor(textColor);

		int x, y;

		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < columns; j++) {
				x = offsetX + (j * (cellSize + cellGap));
				y = offsetY + (i * (cellSize + cellGap));

				// The star is drawn first so the border and label appear on top of it.
				if (isCompleted(levels[i][j]))
					g.drawImage(starImage, x + (cellSize >> 1), y + (cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);

				g.drawRect(x, y, cellSize, cellSize);

				drawLabel(g, levels[i][j], x + (cellSize >> 1), y + (cellSize >> 1));
			}
		}

		// The cursor cell is painted over the grid: a black square offset 2 pixels as a shadow, a
		// box filled in the title colour and an outline, then the star and label again so they
		// show above the fill.
		x = offsetX + (cursorCol * (cellSize + cellGap));
		y = offsetY + (cursorRow * (cellSize + cellGap));
		g.setColor(0x000000);

		g.fillRect(x + 2, y + 2, cellSize + 2, cellSize + 2);
		g.setColor(titleColor);

		g.fillRect(x - 1, y - 1, cellSize + 2, cellSize + 2);
		g.setColor(textColor);

		g.drawRect(x - 1, y - 1, cellSize + 2, cellSize + 2);

		if (isCompleted(levels[cursorRow][cursorCol])) {
			g.drawImage(starImage, x + (cellSize >> 1), y + (cellSize >> 1), Graphics.VCENTER | Graphics.HCENTER);
		}

		g.setColor(textColor);
		drawLabel(g, levels[cursorRow][cursorCol], x + (cellSize >> 1) + 1, y + (cellSize >> 1));

		g.setClip(0, 0, AppContext.width, AppContext.height);
	}

	private void drawLabel(Graphics g, String text, int x, int y) {
		g.setColor(textColor);

		// Centres the text on (x, y) by subtracting half its width and height and anchoring at the
		// top left.
		g.drawString(text, x - g.getFont().stringWidth(text) / 2, y - g.getFont().getHeight() / 2, Graphics.TOP | Graphics.LEFT);
	}

	public void releaseBox() {
		if (titleBox != null)
			titleBox.releaseBox();
	}

	public void load(int x, int y, AttributeMap atts, boolean widescreen) {
		title = AppContext.getString("game.group-title", "levels");
		label = "";

		labelLength = 255;

		rows = 6;
		columns = 5;

		levels = initialLevels;

		titleFont = "$bold";

		AppContext.resetScreen();

		flags = 0;

		// setColor ignores the top byte, so this draws white.
		textColor = 0xFFFFFFFF;
		titleColor = 0xFF0000;

		int c;

		// Groups 1 to 4 pick a default title colour of green, yellow, red or blue; any other group
		// keeps red, and a group.color setting overrides all of these.
		if ((c = AppContext.getInt("game.group", 1)) == 1) {
			titleColor = 0x00FF00;
		}

		if (c == 2) {
			titleColor = 0xC4C400;
		}

		if (c == 3) {
			titleColor = 0xFF0000;
		}

		if (c == 4) {
			titleColor = 0x0000FF;
		}

		titleColor = AppContext.getInt("group.color", titleColor);

		if (titleFont == null)
			titleFont = "";

		AppContext.clearCache();
		AppContext.resetScreen();

		AppContext.setFlag("$select", true);
		AppContext.setScreen(AppContext.currentScreen);

		// Checked in order: 240 or more wide adds 8 to the gap, giving 36-pixel cells with gap 10
		// from the defaults; 360 or more switches to 54-pixel cells with gap 6; a height of 320 or
		// less finally forces gap 2 whatever the width.
		if (AppContext.width >= 240)
			cellGap += 8;

		if (AppContext.width >= 360) {
			cellSize = 54;
			cellGap = 6;
		}

		if (AppContext.height <= 320) {
			cellGap = 2;
		}

		String type = AppContext.getString("game.pack", "start");
		int g = AppContext.getInt("game.group", 1);

		completed = AppContext.loadBytes(type + "_" + g);

		// With no stored record, 30 zero bytes, one per grid cell, mean no level is completed.
		if (completed == null) {
			completed = new byte[30];

			for (int i = 0; i < completed.length; i++) {
				completed[i] = 0;
			}
		}

		starImage = AppContext.loadImage("/star.png");

		buildLabel();
		AppContext.setShown(true);
	}

	/**
	 * Parses the label as a level number, falling back to 1, and reads completed at that number
	 * minus one.
	 */
	private boolean isCompleted(String ssval) {
		int val;

		try {
			val = Integer.parseInt(ssval);
		} catch (Exception ex) {
			val = 1;
		}

		return completed[val - 1] != 0;
	}

	/**
	 * Pads the label and builds the text box 5 pixels below the header font height. With the empty
	 * label and length 255 set by load, sp is 255 and paddedLabel becomes a single underscore.
	 */
	private void buildLabel() {
		if (label == null)
			label = "";

		int i;

		paddedLabel = label;
		int sp = labelLength - label.length();

		// a label shorter than labelLength gets a single trailing underscore
		if (sp > 0) {
			for (i = 0; i < sp; i++) {
				if (i == 0) {
					paddedLabel += "_";
				}
			}
		}

		Font font = AppContext.getFont("$header");

		titleBox = TextBoxFactory.create(paddedLabel, 0, font.getHeight() + 5, AppContext.width, 100, true, true, "", textColor, "center", "top");
	}

	public void hide(boolean last) {
		AppContext.setShown(false);
	}

	public void setBounds(int x, int y, int w, int h) {
	}

	public void move(int dx, int dy) {
	}

	public void onPointerHold(int x, int y) {
	}

	public void onFocus(boolean hasFocus) {
	}

	public void pulseStep() {
	}
}
