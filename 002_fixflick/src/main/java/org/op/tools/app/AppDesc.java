package org.op.tools.app;

/** Name, version, edition and data folder name of the running program. */
public class AppDesc {
	public String appName;
	public String appVersion;
	public String edition;
	public String folderName;

	public AppDesc(String appName, String appVersion, String edition, String folderName) {
		this.appName = appName;
		this.appVersion = appVersion;
		this.edition = edition;
		this.folderName = folderName;
	}
}
