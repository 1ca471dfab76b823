/*
 * Draws one line of text placed inside a rectangle. All its settings come from create, and load
 * does nothing. Paint may clip to the bounds and fill them black, picks the font through
 * AppContext.getFont and anchors the text by align and valign. After releaseBox the text is null
 * and paint draws nothing.
 */
package framework.ui.kit.widget;

import framework.app.ui.core.AppContext;
import framework.app.ui.core.Screen;
import framework.data.model.AttributeMap;

import javax.microedition.lcdui.Graphics;

/*
 * A box of text: made by create, painted by whoever holds it, and let go with releaseBox.
 */
public final class TextBoxFactory implements Screen {

	private String text;
	private int x, y, width, height;
	private boolean clip, transparent;
	private String font;
	private int color;
	private String align, valign;

	public static TextBoxFactory create(String text, int x, int y, int width, int height, boolean clip, boolean transparent, String font, int color, String align, String valign) {
		TextBoxFactory box = new TextBoxFactory();
		box.text = text;
		box.setBounds(x, y, width, height);
		box.clip = clip;
		box.transparent = transparent;
		box.font = font;
		box.color = color;
		box.align = align;
		box.valign = valign;
		return box;
	}

	public void releaseBox() {
		text = null;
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
		if (text == null)
			return;
		if (clip)
			g.setClip(x, y, width, height);
		if (!transparent) {
			g.setColor(0x000000);
			g.fillRect(x, y, width, height);
		}
		g.setFont(AppContext.getFont(font));
		g.setColor(color);
		// The x anchor is the centre, right edge or left edge; with x=10, width=100 and "center",
		// the text is drawn centred on x=60.
		int tx = "center".equals(align) ? x + (width >> 1) : "right".equals(align) ? x + width : x;
		int ty = "center".equals(valign) ? y + (height >> 1) : "bottom".equals(valign) ? y + height : y;
		int anchor = ("center".equals(align) ? Graphics.HCENTER : "right".equals(align) ? Graphics.RIGHT : Graphics.LEFT)
				| ("bottom".equals(valign) ? Graphics.BOTTOM : Graphics.TOP);
		if ("center".equals(valign))
			ty -= g.getFont().getHeight() >> 1;
		g.drawString(text, tx, ty, anchor);
	}

	public void handleKey(int keyCode, int gameAction) {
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

	public void onPointerRelease(int x, int y) {
	}
}
