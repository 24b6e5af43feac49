/*
 * Reads a named property from the current screen, giving null when no screen exists.
 */
package appsettings;

import app.game.GameScreen;

import ui.BaseScreen;

public final class AppProperties {

	public static String getProperty(String key) {
		BaseScreen screen = GameScreen.getInstance2();
		return screen != null ? screen.getAppProperty2(key) : null;
	}
}
