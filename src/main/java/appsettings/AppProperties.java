package appsettings;

import app.game.GameMain;

import ui.BaseScreen;

public final class AppProperties {

	public static String getProperty(String key) {
		BaseScreen screen = GameMain.getInstance2();
		return screen != null ? screen.getAppProperty2(key) : null;
	}
}
