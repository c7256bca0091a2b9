package org.op.tools.app.license;

/** Licence manager type of the application object; this program uses none. */
public class BasicLicenseManager {
}
