package org.op.tools.app;

/** A language the labels exist in: its shown name and its locale code. */
public class AppLanguage {
	public String dispName;
	public String locale;

	public AppLanguage(String dispName, String locale) {
		this.dispName = dispName;
		this.locale = locale;
	}
}
