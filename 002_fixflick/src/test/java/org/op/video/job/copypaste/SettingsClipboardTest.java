/*
 * Checks that the UI settings clipboard pastes the values the source job held at Copy, only in the
 * groups chosen at Copy. Changing the source value and the choice after copying must not affect
 * the paste, and a setting outside the choice, the vertical flip, must stay unchanged on the
 * target.
 */
package org.op.video.job.copypaste;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

class SettingsClipboardTest {

	/** Paste gives what the copied job held when Copy was pressed, only in the chosen groups. */
	@Test
	void pasteGivesTheChosenValuesOfTheMomentOfTheCopy() {
		Job a = JobFactory.getInstance().getJobDummy();
		Job b = JobFactory.getInstance().getJobDummy();
		a.getJobParts().getColor().setSaturation(1.5);
		a.getJobParts().getRotateCrop().setFlipV(true);
		SettingsCopyChoice c = new SettingsCopyChoice();
		c.colorSat = true;
		// ID_UI picks the clipboard instance used by the user interface.
		SettingsClipboard clip = SettingsClipboard.getInstance(SettingsClipboard.ID_UI);
		clip.copySettings(a.getJobParts(), a.getOutputSettings(), a, false, c);
		a.getJobParts().getColor().setSaturation(0.2);
		// Both the value and the choice change after the copy; the paste below is expected to
		// ignore both changes.
		c.colorSat = false;

		clip.pasteSettings(b.getJobParts(), b.getOutputSettings(), b);
		assertEquals(1.5, b.getJobParts().getColor().getSaturation(), 1e-9);
		// The flip was set on the source but not chosen, so it stays off.
		assertFalse(b.getJobParts().getRotateCrop().isFlipV());
	}
}
