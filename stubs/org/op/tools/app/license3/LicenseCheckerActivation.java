// Stand-in for the licence service's activation check, which can't be had here: it always refuses.
package org.op.tools.app.license3;

import org.op.tools.app.license2.ILicenseChecker;

/** Licence activation stand-in: a key is always needed and every key gives level 0 (demo). */
public class LicenseCheckerActivation implements ILicenseChecker {

	@Override
	public boolean needsLicenseKey() {
		return true;
	}

	@Override
	public int getLicenseLevel(String key) {
		return 0;
	}
}
