/*
 * Tests camera profiles against one test database that each test class creates in a temporary
 * folder. A made-up chessboard photo with a known barrel distortion is calibrated, the result must
 * straighten the board's lines, and the profile is saved through UserCameras and found again after
 * the database path is switched away and back. Other tests pick a built-in profile for a clip and
 * check that the preview changes and that the choice survives a settings write and read. The rest
 * keep a name full of XML-reserved characters, hide a built-in profile from job lists, and refuse
 * a photo without a board.
 */
package np.app.fixflick.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;
import org.op.opencv.calibration.CalibData;
import org.op.opencv.calibration.Calibrator;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.db.DbTools;
import org.op.video.filter.FilterUndistort;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.Image2Process;
import org.op.video.processor.Preview;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

import np.app.fixflick.TestApp;
import np.app.fixflick.usercalib.UserCameras;

/** Camera profiles: calibrating a chessboard photo, saving and listing the profile, choosing a profile for a job. */
class CameraProfilesTest {

	@TempDir
	static Path dir;
	static String db;

	@BeforeAll
	static void app() {
		// useDb also sets up the app object and OpenCV, so every test can rely on both. The
		// returned path is kept so the first test can switch back to this file.
		db = TestApp.useDb(dir.resolve("cams.db"));
	}

	/** A 640x480 photo of a 10x7 chessboard, a little tilted and bent by a known barrel distortion (f 500, k1 -0.3). */
	static Mat boardPhoto() {
		// White page. Squares sit 54 px apart with 53 px of fill, so the 10x7 board spans x
		// 50..589 and y 51..428 and fits inside 640x480.
		Mat flat = new Mat(480, 640, CvType.CV_8UC3, new Scalar(255, 255, 255));
		for (int r = 0; r < 7; r++) {
			for (int c = 0; c < 10; c++) {
				// Filling only when r+c is even makes (0,0) black and the colours alternate in
				// both directions, which gives the board's 9x6 inner corners.
				if ((r + c) % 2 == 0) {
					Imgproc.rectangle(flat, new Point(50 + c * 54, 51 + r * 54), new Point(103 + c * 54, 104 + r * 54), new Scalar(0, 0, 0), -1);
				}
			}
		}
		// Moves the image corners to an uneven quadrilateral. Straight lines stay straight under
		// this perspective transform, so only the later distortion bends them.
		Mat tilt = Imgproc.getPerspectiveTransform(new MatOfPoint2f(new Point(0, 0), new Point(640, 0), new Point(640, 480), new Point(0, 480)),
				new MatOfPoint2f(new Point(30, 10), new Point(610, 30), new Point(630, 470), new Point(10, 450)));
		Mat tilted = new Mat();
		Imgproc.warpPerspective(flat, tilted, tilt, flat.size(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
		// each pixel of the photo shows the point of the straight picture that the lens bends onto it
		Mat k = Mat.eye(3, 3, CvType.CV_64F);
		// Row-major put fills the first two rows: focal length 500 in x and y, principal point at
		// the centre (320,240). The last row stays 0 0 1 from eye.
		k.put(0, 0, 500, 0, 320, 0, 500, 240);
		Mat d = Mat.zeros(1, 5, CvType.CV_64F);
		// Only k1 is set, negative for barrel distortion. The other four coefficients stay zero.
		d.put(0, 0, -0.3);
		// Every pixel coordinate in row-major order, 640*480 = 307200 points.
		List<Point> px = new ArrayList<Point>();
		for (int y = 0; y < 480; y++) {
			for (int x = 0; x < 640; x++) {
				px.add(new Point(x, y));
			}
		}
		MatOfPoint2f straight = new MatOfPoint2f();
		// Passing k as the new camera matrix returns pixel coordinates. For each photo pixel this
		// gives the spot of the tilted picture to sample, which is the inverse map that remap
		// needs.
		Calib3d.undistortPoints(new MatOfPoint2f(px.toArray(new Point[0])), straight, k, d, new Mat(), k);
		Mat photo = new Mat();
		// reshape(2, 480) turns the 307200-point list into a 480x640 two-channel map, matching the
		// order the points were added in. Samples falling outside the picture read as white.
		Imgproc.remap(tilted, photo, straight.reshape(2, 480), new Mat(), Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT, new Scalar(255, 255, 255));
		return photo;
	}

	/** How far (px) the inner corners of the board's rows and columns lie off the straight line through their ends. */
	static double bend(Mat img) {
		MatOfPoint2f c = new MatOfPoint2f();
		// Size(9,6) is the inner corner count of the 10x7 board. The assertion fails the test when
		// the board is not found, for example if a correction has cut it off.
		assertTrue(Calib3d.findChessboardCorners(img, new Size(9, 6), c));
		Point[] p = c.toArray();
		double max = 0;
		// There are 15 lines: 6 rows of 9 corners and 9 columns of 6. For each interior corner,
		// the cross product divided by the chord length is its distance to the line through the
		// two end corners.
		for (int line = 0; line < 15; line++) {
			int n = line < 6 ? 9 : 6;
			for (int i = 1; i < n - 1; i++) {
				Point a = p[at(line, 0)], b = p[at(line, n - 1)], q = p[at(line, i)];
				double dist = Math.abs((b.x - a.x) * (q.y - a.y) - (b.y - a.y) * (q.x - a.x)) / Math.hypot(b.x - a.x, b.y - a.y);
				max = Math.max(max, dist);
			}
		}
		return max;
	}

	/** Index of the i-th corner of a line: lines 0..5 are the rows, 6..14 the columns. */
	private static int at(int line, int i) {
		return line < 6 ? line * 9 + i : i * 9 + line - 6;
	}

	@Test
	void aCalibratedChessboardPhotoGivesASavedProfileThatStraightensItAndIsListedAfterAReopen() {
		Mat photo = boardPhoto();
		// The raw photo bends by more than 4 px. After undistorting with the calibrated data, the
		// bend must be under 1 px.
		assertTrue(bend(photo) > 4);
		CalibData cd = new Calibrator().calibrate(photo);
		assertTrue(bend(new FilterUndistort(null).undistort(photo, cd, 1)) < 1);
		new UserCameras().saveCamera("My action cam", cd);

		// The user cameras are cleared and the database file is switched to another file and back,
		// so the listing below comes from loadCameras on the reopened file.
		CameraLibrary.getInstance().setCamsUser(null);
		DbTools.setDbFilePath(dir.resolve("other.db").toString());
		DbTools.setDbFilePath(db);
		// as the program does at start
		CameraLibrary.getInstance().setCamsUser(new UserCameras().loadCameras());
		assertTrue(new UserCameras().loadCameraNames().contains("My action cam"));
		assertTrue(CameraLibrary.getInstance().getCameraDisplayNamesSorted(null, false, true).contains("My action cam"));
		// The saved name must resolve to a camera whose calibration still straightens the same
		// photo.
		Camera saved = CameraLibrary.getInstance().getCameraByDisplayName("My action cam");
		assertTrue(bend(new FilterUndistort(null).undistort(photo, saved.getCalibData(), 1)) < 1);
	}

	@Test
	void aBuiltInProfileChosenForAClipCorrectsItsFramesAndStaysWithTheJob() throws Exception {
		String path = JobWriterReaderTest.clip(dir, "cam.mp4");
		Job job = JobFactory.getInstance().getJob(path, null);
		Mat photo = boardPhoto();
		// The 640x480 preview before any lens correction is the baseline.
		Mat before = new Preview().getPreview(job, new Image2Process(0, 0, photo, job), 640, 480);
		String name = CameraLibrary.getInstance().getCameraDisplayNamesSorted(true, true).get(0);
		job.getJobParts().getFisheye().setEnabled(true);
		// Setting the job's camera property alone must make the fisheye part hold the very same
		// library object.
		job.metaProps.camera.set(name);
		assertSame(CameraLibrary.getInstance().getCameraByDisplayName(name), job.getJobParts().getFisheye().getCamera());
		Mat after = new Preview().getPreview(job, new Image2Process(0, 0, photo, job), 640, 480);
		// An L1 norm above zero only shows that the corrected preview differs from the baseline.
		assertTrue(Core.norm(before, after, Core.NORM_L1) > 0);
		new JobWriter().writeSettings(job);

		// A fresh job of the same path gets its state from readSettings, so both checks prove the
		// choice was written and read back.
		Job fresh = JobFactory.getInstance().getJob(path, null);
		assertTrue(new JobReader().readSettings(fresh));
		assertEquals(name, fresh.getJobParts().getFisheye().getCamera().getDisplayName());
		assertEquals(name, fresh.metaProps.camera.get());
	}

	@Test
	void aProfileNamedWithCharactersThatXmlReservesIsKept() {
		// A name with &, ', <, " and > is saved with a built-in profile's calibration and must
		// come back unchanged.
		new UserCameras().saveCamera("Mum & Dad's <\"wide\"> cam", CameraLibrary.getInstance().getCameraByDisplayName(
				CameraLibrary.getInstance().getCameraDisplayNamesSorted(true, false).get(0)).getCalibData());
		assertTrue(new UserCameras().loadCameraNames().contains("Mum & Dad's <\"wide\"> cam"));
	}

	@Test
	void aBuiltInProfileSwitchedOffInSettingsIsNotOfferedForJobs() {
		CameraLibrary lib = CameraLibrary.getInstance();
		String name = lib.getCameraDisplayNamesSorted(true, false).get(0);
		// Switched off, the name leaves the job-facing listing but stays in the two-argument
		// listing. enableAllBuiltInCams restores the shared library for the other tests.
		lib.enableCam(name, false);
		assertFalse(lib.getCameraDisplayNamesSorted(null, false, true).contains(name));
		assertTrue(lib.getCameraDisplayNamesSorted(true, false).contains(name));
		lib.enableAllBuiltInCams(true);
		assertTrue(lib.getCameraDisplayNamesSorted(null, false, true).contains(name));
	}

	@Test
	void aPhotoWithoutAChessboardIsRefused() {
		// A uniform grey picture has no corners, so calibrate must throw a RuntimeException.
		assertThrows(RuntimeException.class, new Executable() {
			@Override
			public void execute() {
				new Calibrator().calibrate(new Mat(240, 320, CvType.CV_8UC3, new Scalar(128, 128, 128)));
			}
		});
	}
}
