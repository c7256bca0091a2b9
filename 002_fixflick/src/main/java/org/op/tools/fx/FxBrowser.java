package org.op.tools.fx;

import org.op.tools.ui.SystemBrowser;

/** Opens a web address, file URI or other link with the system's handler. */
public class FxBrowser {

	public static void navigate(String uri) {
		SystemBrowser.navigate(uri);
	}
}
