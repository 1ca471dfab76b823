import framework.app.ui.core.AppContext;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/*
 * Starts MIDletEntry in MicroEmulator with no window (as org.microemu.app.Headless does, on a
 * 240x320 screen and records in memory) and acts on its canvas as a player would.
 */
final class Phone {

	static MIDletEntry midlet;

	static MIDletEntry start() throws Exception {
		if (midlet == null) {
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MIDletEntry" });
			midlet = (MIDletEntry) MIDletBridge.getCurrentMIDlet();
		}
		return midlet;
	}

	static Canvas canvas() {
		return (Canvas) Display.getDisplay(midlet).getCurrent();
	}

	private static void call(String name, Class[] types, Object[] args) throws Exception {
		Method m = Canvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(canvas(), args);
	}

	static void key(int gameAction) throws Exception {
		call("keyPressed", new Class[] { int.class }, new Object[] { new Integer(canvas().getKeyCode(gameAction)) });
	}

	static void softKey(int code) throws Exception {
		call("keyPressed", new Class[] { int.class }, new Object[] { new Integer(code) });
	}

	static void tap(int x, int y) throws Exception {
		press(x, y);
		call("pointerReleased", new Class[] { int.class, int.class }, new Object[] { new Integer(x), new Integer(y) });
	}

	static void press(int x, int y) throws Exception {
		call("pointerPressed", new Class[] { int.class, int.class }, new Object[] { new Integer(x), new Integer(y) });
	}

	static void drag(int x, int y) throws Exception {
		call("pointerDragged", new Class[] { int.class, int.class }, new Object[] { new Integer(x), new Integer(y) });
	}

	static void release(int x, int y) throws Exception {
		call("pointerReleased", new Class[] { int.class, int.class }, new Object[] { new Integer(x), new Integer(y) });
	}

	private static Object framework(String name) throws Exception {
		java.lang.reflect.Field f = AppContext.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(null);
	}

	/* the id of the shown view */
	static int view() throws Exception {
		return ((Integer) framework("currentView")).intValue();
	}

	/* a tick of the framework's timer */
	static void tick() throws Exception {
		Method m = AppContext.class.getDeclaredMethod("tick", new Class[0]);
		m.setAccessible(true);
		m.invoke(null, new Object[0]);
	}
}
