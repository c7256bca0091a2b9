package org.op.tools.fx.dialogs;

import javafx.scene.control.Labeled;

/** The licence state shown in the About dialog, and the way to enter a key. */
public interface IAboutLicenseCheck {
	boolean checkLicense(Labeled show, boolean showIfActivated);

	void showLicenseKeyInput();
}
