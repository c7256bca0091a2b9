/*
 * Stores default export settings as the settings dialog does, each value paired with a tick, and
 * checks that a new job imported through the persistor takes only the ticked values. The store
 * writes in the background, so waitForFinish must come before the database is switched away and
 * back; the job is then made against the file as stored.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.db.DbTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

import np.app.fixflick.TestApp;

class NewJobDefaultsTest {

	@TempDir
	Path dir;

	@Test
	void aNewJobTakesTheStoredDefaultExportSettingsWhoseBoxIsTicked() throws Exception {
		// useDb returns the database file path, needed below to switch back to it.
		String file = TestApp.useDb(dir.resolve("defaults.db"));
		// as the settings dialog stores them: video format and artist ticked, quality set but not ticked
		DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		s.setOption(6, true);
		s.setOption(106, "WebM");
		s.setOption(3, true);
		s.setOption(103, "Jane Doe");
		s.setOption(8, false);
		s.setOption(108, 60);
		// The store's writes must be finished before the database is switched, or the values might
		// not be in the file.
		s.waitForFinish();
		DbTools.setDbFilePath(dir.resolve("other.db").toString());
		// Switching away and back makes later reads go to the database file rather than to values
		// set during this test.
		DbTools.setDbFilePath(file);

		Job job = JobFactory.getInstance().getJob(JobWriterReaderTest.clip(dir, "b.mp4"), JobPersistor.getInstance());
		assertEquals("WebM", job.getOutputSettings().getOutCodec().getDisplayName());
		assertEquals("Jane Doe", job.getOutputSettings().getMeta().getArtist());
		// 85 rather than the stored 60, since that value's box was not ticked.
		assertEquals(85, job.getOutputSettings().getQuality());
	}
}
