package org.op.tools.app.license2;

/** Tells whether a licence key is needed and which level a key gives (0 and 1: demo). */
public interface ILicenseChecker {

	boolean needsLicenseKey();

	int getLicenseLevel(String key);
}
