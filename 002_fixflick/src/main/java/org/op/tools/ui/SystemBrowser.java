/*
 * Hands a location to the desktop. navigate starts a daemon thread that calls open, which turns
 * the text into a URI and tries java.awt.Desktop mail or browse. When neither is available it
 * falls back to the platform's open command. Errors are logged, not reported to the caller.
 */
package org.op.tools.ui;

import java.awt.Desktop;
import java.io.File;
import java.net.URI;

import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;

/** Opens a web address, mail address, file or folder with the system's handler (java.awt.Desktop, else xdg-open). */
public class SystemBrowser {

	/** Returns at once; the opening runs on a daemon thread. */
	public static void navigate(final String url) {
		if (url == null || url.trim().isEmpty()) {
			return;
		}
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				open(url.trim());
			}
		}, "SystemBrowser");
		t.setDaemon(true);
		t.start();
	}

	private static void open(String url) {
		Logger.getLogger().log("open: " + url);
		try {
			// Text with a scheme of two or more characters, such as "http:", that names no
			// existing file is used as a URI. "C:\x" has a one-letter scheme part, which the
			// pattern rejects, so it becomes a file URI.
			URI uri = url.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(url).exists() ? new URI(url) : new File(url).toURI();
			if (Desktop.isDesktopSupported()) {
				Desktop d = Desktop.getDesktop();
				// A mailto address goes to the mail client when that action is supported;
				// everything else is browsed.
				if ("mailto".equalsIgnoreCase(uri.getScheme()) && d.isSupported(Desktop.Action.MAIL)) {
					d.mail(uri);
					return;
				}
				if (d.isSupported(Desktop.Action.BROWSE)) {
					d.browse(uri);
					return;
				}
			}
			String[] cmd;
			if (OsTools.isOsWindows()) {
				cmd = new String[] { "rundll32", "url.dll,FileProtocolHandler", uri.toString() };
			} else if (OsTools.isOsMac()) {
				cmd = new String[] { "open", uri.toString() };
			} else {
				cmd = new String[] { "xdg-open", uri.toString() };
			}
			// The command's output is discarded and the process is not waited for, so a failing
			// command goes unnoticed.
			new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		} catch (Exception ex) {
			Logger.getLogger().log("cannot open " + url + ": " + ex);
		}
	}
}
