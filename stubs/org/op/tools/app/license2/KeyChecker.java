// Stand-in for the licence service's key check, which can't be had here: it accepts no key.
package org.op.tools.app.license2;

import org.op.tools.app.JavaApplication;

/** Licence key check stand-in: no key is valid and none is a special or promo key. */
public class KeyChecker {

	public boolean isSpecialOrPromoLicense(JavaApplication app, String key) {
		return false;
	}

	public boolean isValidKey(String[] appNames, String key) {
		return false;
	}
}
