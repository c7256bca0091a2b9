/*
 * Checks the persistor's undo steps and its background writes. The first test changes a clip with
 * no stored settings, undoes to the defaults and redoes the change. The second holds the UndoRedo
 * monitor, which the persistor needs after each write, so a second change is saved while the first
 * is still in flight; it then checks that the database ends with the later value. Each test gets
 * its own folder and database, since the TempDir field is not static.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.undo.UndoRedo;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;

import np.app.fixflick.TestApp;

class JobPersistorUndoTest {

	@TempDir
	Path dir;

	/** A clip without stored settings has no earlier state: undoing its first change resets it. */
	@Test
	void theFirstChangeOfANewClipIsUndoneToTheDefaultsWithOneCutSection() throws Exception {
		// A new database per test, so the clip starts with no stored settings and nothing to
		// restore.
		TestApp.useDb(dir.resolve("undo.db"));
		Job job = JobFactory.getInstance().getJob(JobWriterReaderTest.clip(dir, "u.mp4"), JobPersistor.getInstance());
		// Both changes sit between beginUpdate and endUpdate(true), so together they form one step
		// and one undo reverts both.
		job.beginUpdate();
		job.getJobParts().getColor().setExposure(0.4);
		job.getCutSections().add(new CutSection(job));
		job.endUpdate(true);
		// The persistor's save runs off this thread; the pause gives it time to push its undo step
		// before undo is called.
		Thread.sleep(600);

		JavaApplication.getApp().getUndoRedo().undo();
		assertEquals(0, job.getJobParts().getColor().getExposure(), 1e-9);
		// The defaults hold one cut section, so undo removes the one added above.
		assertEquals(1, job.getCutSections().size());
		JavaApplication.getApp().getUndoRedo().redo();
		assertEquals(0.4, job.getJobParts().getColor().getExposure(), 1e-9);
		assertEquals(2, job.getCutSections().size());
	}

	/** A change saved while the job's previous change is being written is written on a later pass. */
	@Test
	void aChangeSavedWhileThePreviousOneIsWrittenReachesTheDatabase() throws Exception {
		TestApp.useDb(dir.resolve("during.db"));
		String path = JobWriterReaderTest.clip(dir, "d.mp4");
		Job job = JobFactory.getInstance().getJob(path, JobPersistor.getInstance());
		// Each completed write grows the saved data by one, which the loops below use to see
		// progress.
		int saved = job.getSavedData().size();
		UndoRedo undoRedo = JavaApplication.getApp().getUndoRedo();
		synchronized (undoRedo) { // the persistor waits here to push its undo step, after the write
			job.beginUpdate();
			job.getJobParts().getColor().setExposure(0.4);
			job.endUpdate(true);
			// Waits for the first write to be recorded; only then is the persistor stuck on the
			// monitor, so the next change arrives during that save.
			while (job.getSavedData().size() == saved) {
				Thread.sleep(10);
			}
			job.beginUpdate();
			job.getJobParts().getColor().setExposure(0.7);
			job.endUpdate(true);
		}
		// Waits up to 50 × 100 ms, 5 s, for the second write once the monitor is released, instead
		// of failing at once.
		for (int i = 0; i < 50 && job.getSavedData().size() < saved + 2; i++) {
			Thread.sleep(100);
		}
		// A null persistor gives a job that loads nothing by itself, so the exposure read next
		// comes only from readSettings.
		Job fresh = JobFactory.getInstance().getJob(path, null);
		assertTrue(new JobReader().readSettings(fresh));
		assertEquals(0.7, fresh.getJobParts().getColor().getExposure(), 1e-9);
	}
}
