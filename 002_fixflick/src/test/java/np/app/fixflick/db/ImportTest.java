/*
 * Imports clips the way the import dialog does and checks what comes back: size, rate, length and
 * one full cut section, a thumbnail matching ffmpeg's first frame, the meta text and thumbnail
 * served from the cache on a second import, history entries for odd file names, refusal of a
 * non-video file, and the saved file list. All tests share one temporary folder and one database
 * set up once in app(), so clips and rows written by one test stay visible to the others. Each
 * clip is JobWriterReaderTest.clip's 160x120, 10 fps, 2 s test pattern.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import javafx.collections.FXCollections;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import np.app.fixflick.TestApp;

/** Importing files as the import dialog does: JobFactory with the program's meta cache and JobPersistor. */
class ImportTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void app() {
		TestApp.useDb(dir.resolve("import.db"));
		// Both cache hooks are set on the shared JobFactory singleton, so every getJob in this
		// class reads and writes meta text and thumbnails through the database.
		JobFactory.getInstance().setFileMetaCachedReader(new JobCachedMetaReader());
		JobFactory.getInstance().setFileMetaCachedWriter(new JobCachedMetaWriter());
	}

	/** Mean per-pixel difference of two pictures, b scaled to a's size. */
	private static double difference(Mat a, Mat b) {
		// absdiff needs equal sizes, so b is first resized to a's size; the thumbnail and the
		// decoded frame differ in size.
		Mat d = new Mat();
		Core.absdiff(a, CvTools.resize(b, a.size()), d);
		Scalar m = Core.mean(d);
		// Averages the first three channel means, so colour pictures are expected; channel means
		// of 3, 6 and 9 give 6 on the 0 to 255 scale.
		return (m.val[0] + m.val[1] + m.val[2]) / 3;
	}

	@Test
	void aClipComesWithItsMetadataThumbnailAndOneFullSectionAlsoFromTheCache() throws Exception {
		String path = JobWriterReaderTest.clip(dir, "clip.mp4");
		Job job = JobFactory.getInstance().getJob(path, JobPersistor.getInstance());
		assertEquals(160, job.getOriginalSize().width);
		assertEquals(120, job.getOriginalSize().height);
		assertEquals(10, job.getFps(), 0.01);
		// 10 fps over 2 s gives these 20 frames.
		assertEquals(20, job.getFramesCount());
		assertEquals(2000, job.getVideoInfo().getDuration(), 100);
		assertNull(job.getVideoInfo().getAudio());
		assertTrue(job.getMeta().getMetaInfo().startsWith("160x120, 10.00 fps, 00:00:02"), job.getMeta().getMetaInfo());
		assertEquals(1, job.getCutSections().size());
		assertEquals(0, job.getCutSections().get(0).getStartFrame());
		// The single section ends at frame 20, the frame count, so a fresh import covers the whole
		// clip.
		assertEquals(20, job.getCutSections().get(0).getEndFrame());

		// the thumbnail is the clip's picture, colours in order
		Mat thumb = job.getThumbnail().getMat();
		// 160 / 120 is 1.333; the 0.02 slack allows for rounding when the thumbnail is scaled.
		assertEquals(4.0 / 3.0, (double) thumb.cols() / thumb.rows(), 0.02);
		// ffmpeg writes the clip's first frame as a PNG, the reference the thumbnail is compared
		// with.
		String png = JobWriterReaderTest.ffmpeg(dir, "frame.png", "-i", path, "-frames:v", "1");
		// Below 12 on the 0 to 255 scale counts as the same picture; swapped colour channels would
		// push the difference well above this.
		assertTrue(difference(CvTools.loadImage(png), thumb) < 12);

		// the second import reads meta text and thumbnail from the settings row
		assertTrue(new JobCachedMetaReader().readMetaTxt(job).contains("durationMs=2000"));
		Job again = JobFactory.getInstance().getJob(path, JobPersistor.getInstance());
		assertEquals(job.getMeta().getMetaInfo(), again.getMeta().getMetaInfo());
		Mat cached = again.getThumbnail().getMat();
		assertEquals(4.0 / 3.0, (double) cached.cols() / cached.rows(), 0.02);
		// The cached thumbnail is compared with the first one rather than with the PNG, so it must
		// survive the round trip through the settings row.
		assertTrue(difference(thumb, cached) < 12);
	}

	/** Path and name are stored as they are, so the history finds the file and its thumbnail. */
	@Test
	void aClipWithAQuoteInItsNameComesBackThroughTheHistory() throws Exception {
		String path = JobWriterReaderTest.clip(dir, "it's.mp4");
		JobFactory.getInstance().getJob(path, JobPersistor.getInstance());
		boolean loadable = false;
		// The history holds every clip this class has imported so far, so the loop searches all
		// entries rather than taking the first.
		for (JobTrace jt : new JobHistoryReader().readJobsHistory()) {
			// The |= keeps a match once found; one entry with the exact path that can load is
			// enough.
			loadable |= jt.getFileName().equals(path) && jt.canLoad();
		}
		assertTrue(loadable);
	}

	@Test
	void aTextFileNamedMp4IsRefusedNamingTheFile() throws Exception {
		// The .mp4 name with text inside checks that refusal depends on the content, not the
		// extension.
		final Path txt = Files.write(dir.resolve("notes.mp4"), "just text\n".getBytes());
		JobCreateException e = assertThrows(JobCreateException.class, new Executable() {
			@Override
			public void execute() throws Throwable {
				JobFactory.getInstance().getJob(txt.toString(), JobPersistor.getInstance());
			}
		});
		// The second argument is shown only when the assertion fails, so a wrong message is
		// printed in full.
		assertTrue(e.getMsg().contains(txt.toString()), e.getMsg());
	}

	@Test
	void theSavedListComesBackInOrderWithoutFilesThatAreGone() throws Exception {
		String a = JobWriterReaderTest.clip(dir, "first.mp4");
		String b = JobWriterReaderTest.clip(dir, "second.mp4");
		JobPersistor jp = JobPersistor.getInstance();
		// Jobs are saved in the order b, a, the reverse of how the files were made, so the order
		// read back cannot come from names or creation order.
		jp.saveFilesList(FXCollections.observableArrayList(JobFactory.getInstance().getJob(b, jp), JobFactory.getInstance().getJob(a, jp)));
		assertEquals(Arrays.asList(new File(b), new File(a)), jp.loadFilesList());
		new File(b).delete();
		// Deleting second.mp4 on disk is enough for loadFilesList to drop it; the saved list
		// itself is not rewritten.
		assertEquals(Arrays.asList(new File(a)), jp.loadFilesList());
	}
}
