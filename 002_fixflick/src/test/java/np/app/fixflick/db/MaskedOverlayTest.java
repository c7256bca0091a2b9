/*
 * Checks the masked overlay used for cinemagraphs. Where the mask is 1 the frame's own pixels
 * stay; where it is 0 the pixels of a chosen still frame are used, and filters added later, such
 * as a Black & White effect, apply to those pixels too. The second test writes a mask with a
 * fractional value and a still index with JobWriter and checks that JobReader restores both
 * exactly. Both tests share one database set up once in app().
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

import np.app.fixflick.TestApp;

/** The cinemagraph mask: the still frame shows where it is black, and it is kept with the job. */
class MaskedOverlayTest {

	@TempDir
	static Path dir;

	@BeforeAll
	static void app() {
		TestApp.useDb(dir.resolve("mask.db"));
	}

	/** 160x120, row-major: 1 (moving) left of x = 80, else 0 (still). */
	static float[] leftHalf() {
		// One value per pixel of the 160x120 test clip.
		float[] m = new float[160 * 120];
		for (int i = 0; i < m.length; i++) {
			// i % 160 is the column, since rows are 160 long: i = 239 is x = 79, so 1; i = 240 is
			// x = 80, so 0.
			m[i] = i % 160 < 80 ? 1 : 0;
		}
		return m;
	}

	static double diff(Mat a, Mat b) {
		Mat d = new Mat();
		Core.absdiff(a, b, d);
		Scalar s = Core.mean(d);
		// Sums the first three channel means without dividing, so a difference in one channel
		// alone still counts in full.
		return s.val[0] + s.val[1] + s.val[2];
	}

	@Test
	void theStillFrameShowsWhereTheMaskIsBlackAndTakesTheLaterFiltersToo() throws Exception {
		Job job = JobFactory.getInstance().getJob(JobWriterReaderTest.clip(dir, "m.mp4"), null);
		JobPartMaskedOverlay mo = job.getJobParts().getMaskedOverlay();
		mo.setEnabled(true);
		mo.loadOverlay();
		mo.setMask(leftHalf(), false);
		// Frame 3 becomes the still picture used where the mask is 0.
		mo.setOverlayFromVideoFrameIndex(3);
		VideoPlayerFrameSaver reader = new VideoPlayerFrameSaver();
		Mat frame = reader.getFrame(job, 15, false);
		Mat still = reader.getFrame(job, 3, false);
		// The moving pattern makes frames 15 and 3 differ on the right, so the equality checks
		// below cannot pass by chance.
		assertTrue(diff(frame.colRange(80, 160), still.colRange(80, 160)) > 10);

		// A clone is filtered so that frame stays the unfiltered reference.
		Image2Process i2p = new Image2Process(15, 15, frame.clone(), job);
		new ImageFilterer(job.getFilters(false)).filter(i2p);
		// The left half, mask 1, keeps frame 15 unchanged and the right half, mask 0, equals frame
		// 3 exactly.
		assertEquals(0, diff(i2p.getMat().colRange(0, 80), frame.colRange(0, 80)), 1e-9);
		assertEquals(0, diff(i2p.getMat().colRange(80, 160), still.colRange(80, 160)), 1e-9);

		job.getJobParts().getEffect().setEnabled(true);
		job.getJobParts().getEffect().setEffectName("Black & White");
		i2p = new Image2Process(15, 15, frame.clone(), job);
		// getFilters(true) is used here with the effect enabled, and the right half is checked for
		// grey.
		new ImageFilterer(job.getFilters(true)).filter(i2p);
		Scalar right = Core.mean(i2p.getMat().colRange(80, 160));
		// Equal blue and red means, within 2, show grey pixels, so the effect reached the still
		// frame's pixels too.
		assertEquals(right.val[0], right.val[2], 2);
	}

	@Test
	void theMaskAndStillFrameComeBackThroughJobWriterAndJobReader() throws Exception {
		String path = JobWriterReaderTest.clip(dir, "k.mp4");
		Job job = JobFactory.getInstance().getJob(path, null);
		float[] mask = leftHalf();
		// A value between 0 and 1 checks that stored mask values are not rounded to 0 or 1.
		mask[5] = 0.25f;
		job.getJobParts().getMaskedOverlay().setMask(mask, false);
		job.getJobParts().getMaskedOverlay().setOverlayFromVideoFrameIndex(12);
		new JobWriter().writeSettings(job);

		Job fresh = JobFactory.getInstance().getJob(path, null);
		// The fresh job starts without a mask, so the one compared below comes from the database.
		assertNull(fresh.getJobParts().getMaskedOverlay().getMask());
		assertTrue(new JobReader().readSettings(fresh));
		assertArrayEquals(mask, fresh.getJobParts().getMaskedOverlay().getMask());
		assertEquals(12, fresh.getJobParts().getMaskedOverlay().getOverlayFromVideoFrameIndex());
	}
}
