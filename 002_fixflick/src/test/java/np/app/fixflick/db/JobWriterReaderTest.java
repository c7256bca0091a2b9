package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.tools.db.DbTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;

import np.app.fixflick.TestApp;

class JobWriterReaderTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void app() {
		TestApp.ensure();
		DbTools.setDbFilePath(dir.resolve("jobs.db").toString());
		assertTrue(new DataBaseInitializer().initializeDatabase());
	}

	/** A short test clip made by ffmpeg. */
	static String clip(Path dir, String name) throws Exception {
		String f = dir.resolve(name).toString();
		Process p = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i", "testsrc=size=160x120:rate=10", "-t", "2",
				"-pix_fmt", "yuv420p", f).inheritIO().start();
		assertEquals(0, p.waitFor());
		return f;
	}

	@Test
	void settingsWrittenByJobWriterComeBackThroughJobReader() throws Exception {
		String path = clip(dir, "a.mp4");
		Job job = JobFactory.getInstance().getJob(path, null);
		job.getJobParts().getColor().setEnabled(true);
		job.getJobParts().getColor().setExposure(0.75);
		job.getJobParts().getRotateCrop().setFlipH(true);
		job.getOutputSettings().setQuality(55);
		job.getCutSections().get(0).setEndFrame(12);
		CutSection second = new CutSection(job);
		second.setStartFrame(14);
		job.getCutSections().add(second);
		String written = new JobXml().getXml(job);
		new JobWriter().writeSettings(job);

		Job fresh = JobFactory.getInstance().getJob(path, null);
		assertNotEquals(written, new JobXml().getXml(fresh));
		assertTrue(new JobReader().readSettings(fresh));
		assertEquals(written, new JobXml().getXml(fresh));
		assertEquals(0.75, fresh.getJobParts().getColor().getExposure(), 1e-9);
		assertEquals(2, fresh.getCutSections().size());
	}
}
