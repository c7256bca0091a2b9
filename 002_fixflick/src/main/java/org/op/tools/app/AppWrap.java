package org.op.tools.app;

import org.op.tools.logging.Logger;

/** The face's app wrap: it only records the key info it is started with and grants nothing. */
public class AppWrap {
	private String keyId;

	/** Starts the wrap for the face's key info (may be null). */
	public void start(IAppCustomKeyInfo info) {
		keyId = info == null ? null : info.getKeyId() + "/" + info.getKeyVersion();
		Logger.getLogger().log("app wrap started, key info: " + keyId);
	}

	/** 0: the program goes on in the licence state its checker reports (1 or 2 would stop it). */
	public int check() {
		return 0;
	}

	public void shutDown() {
		Logger.getLogger().log("app wrap shut down, key info: " + keyId);
		keyId = null;
	}
}
