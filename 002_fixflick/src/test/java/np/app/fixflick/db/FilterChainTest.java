/*
 * Drives each filter job part along the program's own path: ImageReader.createI2p wraps a Mat, and
 * an ImageFilterer built from the job's filters changes it. Results are compared with the input by
 * summed absolute difference, Laplacian spread or channel means. All tests share one clip job and
 * its JobParts, and allOff resets them before each test. The last test builds shaky and flickering
 * ffmpeg clips, runs analysis through JobProcessor, and reads frames 5 to 14 with and without
 * filters to measure how much consecutive frames change.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.numbers.Rectangle4d;
import org.op.tools.observers.Delegs;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobProcessor;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfDouble;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

import np.app.fixflick.TestApp;

/** Each filter panel's job part changes a small frame through the job's filter chain as its rule says. */
class FilterChainTest {

	@TempDir
	static Path dir;
	static Job job;
	static JobParts parts;

	@BeforeAll
	static void app() throws Exception {
		TestApp.useDb(dir.resolve("filters.db"));
		job = JobFactory.getInstance().getJob(JobWriterReaderTest.clip(dir, "f.mp4"), null);
		parts = job.getJobParts();
	}

	@BeforeEach
	void allOff() {
		// Returns the parts to their defaults and drops text overlays added by an earlier test.
		parts.reset();
		parts.getText().clear();
	}

	/** A 160x120 picture: a horizontal grey ramp with a coloured square and a white line. */
	static Mat picture() {
		Mat m = new Mat(120, 160, CvType.CV_8UC3);
		for (int x = 0; x < 160; x++) {
			// Column x gets grey 1.5*x, so the ramp runs from 0 on the left to about 238 on the
			// right.
			Imgproc.line(m, new Point(x, 0), new Point(x, 119), new Scalar(x * 1.5, x * 1.5, x * 1.5));
		}
		// A BGR (40,160,220) square from (60,40) to (100,80) gives a strongly coloured patch. The
		// 2 px white line through row 60 adds a hard edge.
		Imgproc.rectangle(m, new Point(60, 40), new Point(100, 80), new Scalar(40, 160, 220), -1);
		Imgproc.line(m, new Point(0, 60), new Point(159, 60), new Scalar(255, 255, 255), 2);
		return m;
	}

	static Mat filtered(Mat in) {
		return filtered(job, in);
	}

	static Mat filtered(Job j, Mat in) {
		// Cloning keeps the caller's picture unchanged, so the same input can be reused for every
		// comparison.
		Image2Process i2p = new ImageReader().createI2p(j, in.clone());
		new ImageFilterer(j.getFilters(true)).filter(i2p);
		return i2p.getMat();
	}

	static double diff(Mat a, Mat b) {
		Mat d = new Mat();
		Core.absdiff(a, b, d);
		// The first three elements of sumElems are the B, G and R totals.
		return Core.sumElems(d).val[0] + Core.sumElems(d).val[1] + Core.sumElems(d).val[2];
	}

	static double sharpness(Mat m) {
		Mat lap = new Mat();
		// The standard deviation of the Laplacian grows with edge contrast: blurring lowers it and
		// sharpening raises it.
		Imgproc.Laplacian(m, lap, CvType.CV_64F);
		MatOfDouble mean = new MatOfDouble(), sd = new MatOfDouble();
		Core.meanStdDev(lap, mean, sd);
		return sd.get(0, 0)[0];
	}

	@Test
	void colourRulesAndADisabledPartChangesNothing() {
		Mat in = picture();
		parts.getColor().setExposure(1);
		// Exposure is set but the part is still off, so the output must equal the input exactly.
		assertEquals(0, diff(filtered(in), in));
		parts.getColor().setEnabled(true);
		// Once enabled, exposure 1 must raise the mean blue channel by more than 20.
		assertTrue(Core.mean(filtered(in)).val[0] > Core.mean(in).val[0] + 20);
		parts.getColor().setExposure(0);
		parts.getColor().setSaturation(0);
		// Saturation 0 must turn the square grey: blue and red means within 2 over a 30x30 patch
		// lying inside the square.
		Scalar sq = Core.mean(filtered(in).submat(new Rect(65, 45, 30, 30)));
		assertEquals(sq.val[0], sq.val[2], 2);
		parts.getColor().setSaturation(1);
		parts.getColor().setTemp(40);
		Mat warm = filtered(in);
		// Warmth is measured as red mean minus blue mean; temperature 40 must widen it by more
		// than 10.
		assertTrue(Core.mean(warm).val[2] - Core.mean(warm).val[0] > Core.mean(in).val[2] - Core.mean(in).val[0] + 10);
		parts.getColor().setTemp(0);
		parts.getColor().setVignette(100);
		Mat vig = filtered(in);
		// Vignette 100 must darken the top-right pixel (row 2, column 150) by over 30, while the
		// centre pixel (60,80) stays within 3.
		assertTrue(vig.get(2, 150)[0] < in.get(2, 150)[0] - 30);
		assertEquals(in.get(60, 80)[0], vig.get(60, 80)[0], 3);
	}

	@Test
	void rotateFlipCropAndRoundedCorners() throws Exception {
		Mat in = picture();
		parts.getRotateCrop().setEnabled(true);
		parts.getRotateCrop().setAngle(90);
		// For the clip's job a 90 degree turn keeps the 160x120 size, and row 60 must be under 5
		// at columns 5 and 154.
		Mat rot = filtered(in);
		assertEquals(in.size(), rot.size());
		assertTrue(rot.get(60, 5)[0] < 5 && rot.get(60, 154)[0] < 5);
		String png = dir.resolve("p.png").toString();
		Imgcodecs.imwrite(png, in);
		// A PNG of the same picture gives a photo job, where the same turn instead swaps the size
		// to 120x160.
		Job photo = JobFactory.getInstance().getJob(png, null);
		photo.getJobParts().reset();
		photo.getJobParts().getRotateCrop().setEnabled(true);
		photo.getJobParts().getRotateCrop().setAngle(90);
		assertEquals(new Size(120, 160), filtered(photo, in).size());
		parts.getRotateCrop().setAngle(0);
		parts.getRotateCrop().setFlipH(true);
		// A horizontal flip moves column 0 to column 159 of the same row.
		assertEquals(in.get(100, 0)[0], filtered(in).get(100, 159)[0], 1);
		parts.getRotateCrop().setFlipH(false);
		// (0.5, 0, 0.5, 0.5) keeps the upper right quarter, 80x60 px. Crop column 20 is therefore
		// source column 80+20 = 100.
		parts.getRotateCrop().setCropRect(new Rectangle4d(0.5, 0, 0.5, 0.5));
		Mat crop = filtered(in);
		assertEquals(new Size(80, 60), crop.size());
		assertEquals(in.get(10, 100)[0], crop.get(10, 20)[0], 2);
		parts.reset();
		parts.getRoundedCorners().setEnabled(true);
		parts.getRoundedCorners().setRadius(1);
		parts.getRoundedCorners().setColor(java.awt.Color.RED);
		Mat rc = filtered(in);
		// Radius 1 in red must paint the corner pixel (1,158) red: R over 250 and G under 5, while
		// the centre stays unchanged.
		assertTrue(rc.get(1, 158)[2] > 250 && rc.get(1, 158)[1] < 5);
		assertEquals(in.get(60, 80)[0], rc.get(60, 80)[0], 1);
	}

	@Test
	void effectSharpenTiltShiftDenoiseAndLensCorrection() {
		Mat in = picture();
		parts.getEffect().setEnabled(true);
		// Black & White must turn the square grey. Opacity 0 then allows at most 160*120 summed
		// difference, a third of a unit per channel value.
		parts.getEffect().setEffectName("Black & White");
		Scalar sq = Core.mean(filtered(in).submat(new Rect(65, 45, 30, 30)));
		assertEquals(sq.val[0], sq.val[2], 2);
		parts.getEffect().setOpacity(0);
		assertEquals(0, diff(filtered(in), in), 160 * 120);
		parts.reset();

		Mat soft = new Mat();
		Imgproc.GaussianBlur(in, soft, new Size(0, 0), 1.5);
		parts.getSharpen().setEnabled(true);
		// The input is blurred first so sharpening has edges to restore. Strength 3 must raise the
		// Laplacian spread by half.
		parts.getSharpen().setStrength(3);
		assertTrue(sharpness(filtered(soft)) > sharpness(soft) * 1.5);
		parts.reset();

		parts.getTiltShift().setEnabled(true);
		parts.getTiltShift().setStrength(100);
		Mat ts = filtered(in);
		// Strength 100 must halve the sharpness of rows 36 to 49, while rows 66 to 69 stay within
		// 100 summed difference.
		assertTrue(sharpness(ts.rowRange(36, 50)) < sharpness(in.rowRange(36, 50)) * 0.5);
		assertEquals(0, diff(ts.rowRange(66, 70), in.rowRange(66, 70)), 100);
		parts.reset();

		Mat noise = new Mat(in.size(), in.type());
		// The noise has mean 128 and spread 25; adding it with offset -128 puts centred noise on
		// the picture.
		Core.randn(noise, 128, 25);
		Mat noisy = new Mat();
		Core.addWeighted(in, 1, noise, 1, -128, noisy);
		parts.getNoise().setEnabled(true);
		parts.getNoise().setStrength(10);
		// Denoise strength 10 must remove over 30 percent of the difference to the clean picture.
		assertTrue(diff(filtered(noisy), in) < diff(noisy, in) * 0.7);
		parts.reset();

		parts.getFisheye().setEnabled(true);
		// Strength 1 of a named built-in profile must change the frame, and strength 2 must change
		// it more.
		parts.getFisheye().setCamera(CameraLibrary.getInstance().getCameraByDisplayName("Generic action camera 170° (4:3)"));
		parts.getFisheye().setStrength(1);
		double one = diff(filtered(in), in);
		parts.getFisheye().setStrength(2);
		assertTrue(one > 0 && diff(filtered(in), in) > one);
	}

	@Test
	void textIsDrawnWhileItsFramesShow() {
		Mat in = picture();
		TextOverlay to = new TextOverlay(job);
		to.getText().setText("HELLO");
		to.getText().setColorText(java.awt.Color.RED);
		parts.getText().add(to);
		parts.getText().setEnabled(true);
		// The overlay must change frame 0. Moving its start to frame 5 must leave frame 0
		// untouched.
		assertTrue(diff(filtered(in), in) > 1000);
		to.setStartFrame(5);
		assertEquals(0, diff(filtered(in), in));
	}

	@Test
	void aChangedPartNotifiesItsJob() throws Exception {
		final CountDownLatch changed = new CountDownLatch(1);
		job.observersDataChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				changed.countDown();
			}
		});
		// Changing a setting alone, with no explicit notify, must reach the job's observers within
		// 5 seconds.
		parts.getSharpen().setStrength(2.5);
		assertTrue(changed.await(5, TimeUnit.SECONDS));
	}

	/** A clip made by ffmpeg from a test source through the given video filter. */
	static String clip(String name, String vf) throws Exception {
		// The testsrc source at 200x150, 10 fps and 3 seconds gives 30 frames, each passed through
		// vf.
		return JobWriterReaderTest.ffmpeg(dir, name, "-f", "lavfi", "-i", "testsrc=size=200x150:rate=10", "-t", "3", "-vf", vf, "-pix_fmt", "yuv420p");
	}

	/** Frames 5..14, read and filtered in order as an export does. */
	static List<Mat> frames(Job j, boolean filtered) {
		// One filterer sees frames 5 to 14 in rising order, as an export feeds them.
		ImageFilterer filterer = new ImageFilterer(j.getFilters(false));
		List<Mat> frames = new ArrayList<Mat>();
		for (int i = 5; i < 15; i++) {
			Image2Process i2p = new Image2Process(i, i, new VideoPlayerFrameSaver().getFrame(j, i, false), j);
			if (filtered) {
				filterer.filter(i2p);
			}
			frames.add(i2p.getMat());
		}
		return frames;
	}

	/** Sum of the changes between consecutive frames: of the pixels in the middle, or of the mean brightness. */
	static double changes(List<Mat> frames, boolean brightness) {
		double sum = 0;
		for (int i = 1; i < frames.size(); i++) {
			// Only the central 80x60 region is compared. Brightness uses the green mean, val[1].
			Mat a = frames.get(i).submat(new Rect(40, 30, 80, 60));
			Mat b = frames.get(i - 1).submat(new Rect(40, 30, 80, 60));
			sum += brightness ? Math.abs(Core.mean(a).val[1] - Core.mean(b).val[1]) : diff(a, b);
		}
		return sum;
	}

	@Test
	void analysisFeedsStabilisationAndTheHistogramAndDeflickerEvensBrightness() throws Exception {
		// The crop window moves by a sine and a cosine of the frame number, up to 15 and 12 px,
		// inside the 200x150 source.
		Job shaky = JobFactory.getInstance().getJob(clip("shaky.mp4", "crop=160:120:'20+15*sin(n*0.9)':'15+12*cos(n*1.3)'"), null);
		shaky.getJobParts().reset();
		shaky.getJobParts().getShake().setEnabled(true);
		assertTrue(shaky.getJobParts().needsAnalysis());
		// Analysis must fill the frame transforms and the histogram range and clear needsAnalysis.
		// Stabilised frames must then change less than 60 percent as much as unfiltered ones.
		assertTrue(new JobProcessor(null, true).process(shaky, null, null, true, false));
		assertNotNull(shaky.getAnalysisData().getFrameTransList());
		assertNotNull(shaky.getAnalysisData().getHistogramMinMax());
		assertFalse(shaky.getJobParts().needsAnalysis());
		assertTrue(changes(frames(shaky, true), false) < changes(frames(shaky, false), false) * 0.6);

		// lutrgb halves the contrast and lifts the values, and eq adds 0.06 brightness on odd
		// frames. Deflicker must cut the summed green-mean jumps by more than half.
		Job flicker = JobFactory.getInstance().getJob(clip("flicker.mp4", "lutrgb=r=val/2+60:g=val/2+60:b=val/2+60,eq=brightness='0.06*mod(n,2)':eval=frame"), null);
		flicker.getJobParts().reset();
		flicker.getJobParts().getFlicker().setEnabled(true);
		assertTrue(changes(frames(flicker, true), true) < changes(frames(flicker, false), true) * 0.5);
	}
}
