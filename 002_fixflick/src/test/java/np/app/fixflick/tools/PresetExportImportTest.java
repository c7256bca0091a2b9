/*
 * Runs a preset through the full path: saved with PresetWriter in one database, exported to an XML
 * file through PresetExportImport's private getXml, imported into a second, empty database and
 * applied to a new job. It checks that the name with XML special characters survives, that only
 * the chosen colour values carry over, and that a setting not chosen stays off.
 */
package np.app.fixflick.tools;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.presets.Preset;

import np.app.fixflick.TestApp;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.PresetWriter;

class PresetExportImportTest {

	@TempDir
	Path dir;

	/**
	 * Saved as the projects view saves a preset, exported to a file as its Export button writes it,
	 * imported into a fresh database as its Import button does, and applied as a click on its name.
	 */
	@Test
	void anExportedPresetImportedIntoAFreshDatabaseAppliesTheSameValues() throws Exception {
		// Per-test folder, so first.db and fresh.db are new for this run.
		TestApp.useDb(dir.resolve("first.db"));
		Job a = JobFactory.getInstance().getJobDummy();
		a.getJobParts().getColor().setEnabled(true);
		a.getJobParts().getColor().setExposure(0.6);
		a.getJobParts().getColor().setVignette(25);
		a.getJobParts().getSharpen().setEnabled(true);
		SettingsCopyChoice colour = new SettingsCopyChoice();
		// Only exposure and vignette are chosen; sharpen is enabled on the job but not chosen, so
		// it must not be in the preset.
		colour.colorExp = colour.colorVignette = true;
		// The name's & and angle brackets must survive export to XML and the import that follows.
		new PresetWriter().writeSettings(new Preset("Look & <feel>", "", a, colour));

		// getXml is private, so reflection reaches it to write the same text the Export button
		// writes.
		Method getXml = PresetExportImport.class.getDeclaredMethod("getXml", List.class);
		getXml.setAccessible(true);
		Path file = dir.resolve("look.xml");
		Files.writeString(file, (String) getXml.invoke(new PresetExportImport(), new PresetReader().readPresets()));

		// A new, empty database, so the one preset read below can only come from the import.
		TestApp.useDb(dir.resolve("fresh.db"));
		// importPresets only parses; each preset is written to the database so readPresets can see
		// it.
		for (Preset p : new PresetExportImport().importPresets(Files.readString(file))) {
			new PresetWriter().writeSettings(p);
		}
		List<Preset> fresh = new PresetReader().readPresets();
		assertEquals(1, fresh.size());
		assertEquals("Look & <feel>", fresh.get(0).getName());
		assertFalse(fresh.get(0).isFromLpl());
		Job b = JobFactory.getInstance().getJobDummy();
		fresh.get(0).apply(b);
		// Colour is enabled on the target although only exposure and vignette were chosen.
		assertTrue(b.getJobParts().getColor().isEnabled());
		assertEquals(0.6, b.getJobParts().getColor().getExposure(), 1e-9);
		assertEquals(25, b.getJobParts().getColor().getVignette());
		// Sharpen stays off, as it was not among the chosen values.
		assertFalse(b.getJobParts().getSharpen().isEnabled());
	}
}
