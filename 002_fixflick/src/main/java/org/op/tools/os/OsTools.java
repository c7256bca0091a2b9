package org.op.tools.os;

import java.io.File;

/** Operating system checks and the per-user data folder. */
public class OsTools {
	private static final String OS = System.getProperty("os.name", "").toLowerCase();

	public static boolean isOsMac() {
		return OS.startsWith("mac") || OS.contains("darwin");
	}

	public static boolean isOsWindows() {
		return OS.startsWith("windows");
	}

	/**
	 * The user's data folder for the app, created if missing, with a trailing separator:
	 * %APPDATA% on Windows, ~/Library/Application Support on macOS, $XDG_DATA_HOME or ~/.local/share elsewhere.
	 */
	public static String getWritableDir(String appFolder) {
		String home = System.getProperty("user.home");
		String base;
		if (isOsWindows()) {
			String appData = System.getenv("APPDATA");
			base = appData != null ? appData : home;
		} else if (isOsMac()) {
			base = home + "/Library/Application Support";
		} else {
			String xdg = System.getenv("XDG_DATA_HOME");
			base = (xdg != null && !xdg.isEmpty()) ? xdg : home + "/.local/share";
		}
		File dir = new File(base, appFolder == null ? "" : appFolder);
		dir.mkdirs();
		String p = dir.getAbsolutePath();
		return p.endsWith(File.separator) ? p : p + File.separator;
	}
}
