package framework.app.ui.core;

/*
 * The start-up options that the layout resource switches on ("true") or off.
 */
public final class StartupCheck {

	public static boolean isEnabled(String name) {
		return "true".equals(AppContext.getProperty(name));
	}
}
