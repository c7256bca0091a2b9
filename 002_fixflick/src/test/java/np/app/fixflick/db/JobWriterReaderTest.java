/*
 * Holds the ffmpeg helpers that the other tests use to make clips and frames, and one round-trip
 * test. The test sets colour, flip, quality and two cut sections on a job, writes them with
 * JobWriter, loads a fresh job for the same file and checks that JobReader gives back the same
 * settings XML. The database lives in a class-wide temporary folder set up once in app().
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.copypaste.JobXml;

import np.app.fixflick.TestApp;

public class JobWriterReaderTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void app() {
		TestApp.useDb(dir.resolve("jobs.db"));
	}

	/** A short test clip made by ffmpeg: 160x120, 10 fps, 2 s; more: inputs and options put before its length. */
	public static String clip(Path dir, String name, String... more) throws Exception {
		// lavfi with testsrc makes a synthetic moving pattern, so no input file is needed: 160x120
		// at 10 fps.
		List<String> args = new ArrayList<String>(Arrays.asList("-f", "lavfi", "-i", "testsrc=size=160x120:rate=10"));
		// Extra arguments go before -t, so an added input such as an audio source is also cut to 2
		// s.
		args.addAll(Arrays.asList(more));
		// -t 2 at 10 fps gives 20 frames; yuv420p is the pixel format the tests decode.
		args.addAll(Arrays.asList("-t", "2", "-pix_fmt", "yuv420p"));
		return ffmpeg(dir, name, args.toArray(new String[0]));
	}

	/** Runs ffmpeg with these arguments and dir/name as its output; that file. */
	public static String ffmpeg(Path dir, String name, String... args) throws Exception {
		// -v error keeps the output to errors only; -y overwrites, so a name used twice replaces
		// the earlier file.
		List<String> cmd = new ArrayList<String>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
		cmd.addAll(Arrays.asList(args));
		// The output path goes last, where ffmpeg expects it, after all given inputs and options.
		cmd.add(dir.resolve(name).toString());
		// inheritIO lets ffmpeg's errors reach the test log; any exit code but 0 fails the calling
		// test.
		assertEquals(0, new ProcessBuilder(cmd).inheritIO().start().waitFor());
		return dir.resolve(name).toString();
	}

	@Test
	void settingsWrittenByJobWriterComeBackThroughJobReader() throws Exception {
		String path = clip(dir, "a.mp4");
		// No persistor, so the job holds only defaults and nothing is read or written by itself.
		Job job = JobFactory.getInstance().getJob(path, null);
		job.getJobParts().getColor().setEnabled(true);
		job.getJobParts().getColor().setExposure(0.75);
		job.getJobParts().getRotateCrop().setFlipH(true);
		job.getOutputSettings().setQuality(55);
		// The first section ends at 12 and the second starts at 14, leaving a gap, so both
		// boundaries must be stored exactly.
		job.getCutSections().get(0).setEndFrame(12);
		CutSection second = new CutSection(job);
		second.setStartFrame(14);
		job.getCutSections().add(second);
		// The XML is taken before writing, as the reference for the read-back job.
		String written = new JobXml().getXml(job);
		new JobWriter().writeSettings(job);

		Job fresh = JobFactory.getInstance().getJob(path, null);
		// The fresh job differs before reading, so the equality below can only come from the
		// database.
		assertNotEquals(written, new JobXml().getXml(fresh));
		assertTrue(new JobReader().readSettings(fresh));
		assertEquals(written, new JobXml().getXml(fresh));
		assertEquals(0.75, fresh.getJobParts().getColor().getExposure(), 1e-9);
		assertEquals(2, fresh.getCutSections().size());
	}
}
