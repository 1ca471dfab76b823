import framework.app.ui.core.AppContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/*
 * Starts MIDletEntry in MicroEmulator with no window (as org.microemu.app.Headless does, on a
 * 240x320 screen and records in memory) and acts on its canvas as a player would.
 */
final class Phone {

	/**
	 * Shared by every test in the JVM; the emulator starts once, so settings and records carry
	 * over between tests.
	 */
	static MIDletEntry midlet;

	/* the last address that the game asked the phone to open */
	static String url;

	static MIDletEntry start() throws Exception {
		if (midlet == null) {
			// The system class loader makes the MIDlet's AppContext the same class and statics the
			// tests read; the screen is 240x320.
			Headless.main(new String[] { "--usesystemclassloader", "--resizableDevice", "240", "320", "MIDletEntry" });
			midlet = (MIDletEntry) MIDletBridge.getCurrentMIDlet();
			final MicroEmulator phone = MIDletBridge.getMicroEmulator();
			// Every emulator call passes through except platformRequest, whose address is kept
			// instead of opened.
			MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(Phone.class.getClassLoader(), new Class[] { MicroEmulator.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
					if (!m.getName().equals("platformRequest"))
						return m.invoke(phone, args);
					url = (String) args[0];
					// false tells the MIDlet it need not exit for the request.
					return Boolean.FALSE;
				}
			}));
		}
		return midlet;
	}

	/* shows a view as the game does */
	static void show(String view) throws Exception {
		AppContext.showView(AppContext.getId(view));
	}

	/* shows the main menu, past the ad that the free build puts in front of it */
	static void main() throws Exception {
		show("view.main");
		if (view() == AppContext.getId("view.ad"))
			softKey(-7);
	}

	/* draws flows with the pointer on a 5x5 board: "rc-rc-..." cells from end to end, flows apart by spaces */
	static void draw(String flows) throws Exception {
		String[] flow = AppContext.split(flows, ' ');
		for (int f = 0; f < flow.length; f++) {
			String[] cells = AppContext.split(flow[f], '-');
			for (int i = 0; i < cells.length; i++) {
				// A cell's centre: "23" gives x = 3 * 48 + 24 = 168, y = 2 * 48 + 24 = 120; five
				// cells fill the 240 width.
				int x = (cells[i].charAt(1) - '0') * 48 + 24;
				int y = (cells[i].charAt(0) - '0') * 48 + 24;
				// A one-cell flow is pressed and released on the same point.
				if (i == 0)
					press(x, y);
				else
					drag(x, y);
				if (i == cells.length - 1)
					release(x, y);
			}
		}
		tick();
	}

	/* the phone's shown screen, once it is of the given type (the phone shows a screen a moment after it is asked) */
	static Displayable current(Class type) throws Exception {
		// Waits at most 40 * 50 ms = 2 s, then returns the screen shown even if of another type.
		for (int i = 0; i < 40 && !type.isInstance(Display.getDisplay(midlet).getCurrent()); i++)
			Thread.sleep(50);
		return Display.getDisplay(midlet).getCurrent();
	}

	/* chooses a command of the phone's own screen (a text entry), as its soft key does */
	static void command(String label) throws Exception {
		Displayable d = Display.getDisplay(midlet).getCurrent();
		// MIDP has no public getters for a screen's commands or listener, so the emulator's own
		// members are reached.
		Method commands = Displayable.class.getDeclaredMethod("getCommands", new Class[0]);
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener", new Class[0]);
		commands.setAccessible(true);
		listener.setAccessible(true);
		Vector v = (Vector) commands.invoke(d, new Object[0]);
		for (int i = 0; i < v.size(); i++) {
			Command c = (Command) v.elementAt(i);
			// Every command with this label is chosen, not just the first.
			if (c.getLabel().equals(label))
				((CommandListener) listener.invoke(d, new Object[0])).commandAction(c, d);
		}
	}

	/* paints the shown view as the canvas does */
	static Image paint() {
		Image image = Image.createImage(240, 320);
		// Paints into an off-screen image so tests can read its pixels.
		midlet.drawScreen(image.getGraphics());
		return image;
	}

	static Canvas canvas() throws Exception {
		return (Canvas) framework("canvas");
	}

	private static void call(String name, Class[] types, Object[] args) throws Exception {
		// keyPressed and the pointer methods are protected; invoking Canvas's method still runs
		// the game's override.
		Method m = Canvas.class.getDeclaredMethod(name, types);
		m.setAccessible(true);
		m.invoke(canvas(), args);
	}

	static void key(int gameAction) throws Exception {
		// The device's key code for the game action, so tests do not depend on the keypad layout.
		call("keyPressed", new Class[] { int.class }, new Object[] { new Integer(canvas().getKeyCode(gameAction)) });
	}

	static void softKey(int code) throws Exception {
		call("keyPressed", new Class[] { int.class }, new Object[] { new Integer(code) });
	}

	static void tap(int x, int y) throws Exception {
		// A tap has no drag between press and release.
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
		// Reads a static field of AppContext, private or not.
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
		// Ticks by hand so a test decides how many pass.
		Method m = AppContext.class.getDeclaredMethod("tick", new Class[0]);
		m.setAccessible(true);
		m.invoke(null, new Object[0]);
	}
}
