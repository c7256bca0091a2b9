/*
 * Calibrates from a single image in several steps. It converts the image to grayscale and tries a
 * fixed list of board sizes in both orientations until OpenCV finds the chessboard corners. It
 * then refines those corners to sub-pixel precision, builds the matching flat grid of object
 * points, and runs calibrateCamera from an initial guess. The result is a CalibData sized to the
 * image with exactly five distortion coefficients.
 */
package org.op.opencv.calibration;

import java.util.ArrayList;
import java.util.List;

import org.opencv.calib3d.Calib3d;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfPoint2f;
import org.opencv.core.MatOfPoint3f;
import org.opencv.core.Point3;
import org.opencv.core.Size;
import org.opencv.core.TermCriteria;
import org.opencv.imgproc.Imgproc;

/** Calibrates a camera from one photo of a chessboard. */
public class Calibrator {

	/**
	 * Inner-corner counts are given as columns by rows and tried in this order, and the first
	 * board detected wins, so 9x6 is preferred over sub-grids such as 8x6 that it also contains.
	 */
	private static final int[][] PATTERNS = { { 9, 6 }, { 8, 6 }, { 7, 6 }, { 7, 5 }, { 6, 5 }, { 6, 4 },
			{ 10, 7 }, { 9, 7 }, { 8, 5 }, { 5, 4 }, { 4, 3 } };

	/** Finds the inner chessboard corners and computes the camera matrix and distortion; throws when no board is found. */
	public CalibData calibrate(Mat img) {
		if (img == null || img.empty()) {
			throw new IllegalArgumentException("No image to calibrate");
		}
		Mat gray = new Mat();
		if (img.channels() == 1) {
			img.copyTo(gray);
		} else if (img.channels() == 4) {
			Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGRA2GRAY);
		} else {
			Imgproc.cvtColor(img, gray, Imgproc.COLOR_BGR2GRAY);
		}
		try {
			MatOfPoint2f corners = new MatOfPoint2f();
			Size pattern = findPattern(gray, corners);
			if (pattern == null) {
				throw new IllegalStateException("No chessboard found");
			}
			// Refines the corners in place with an 11x11 search window, stopping after 30
			// iterations or once a step moves less than 0.001.
			Imgproc.cornerSubPix(gray, corners, new Size(11, 11), new Size(-1, -1),
					new TermCriteria(TermCriteria.EPS + TermCriteria.COUNT, 30, 0.001));

			List<Point3> obj = new ArrayList<Point3>();
			// Object points lie on z = 0 in square units, in row-major order; for example, a 9x6
			// board gives 54 points from (0,0,0) to (8,5,0).
			for (int y = 0; y < (int) pattern.height; y++) {
				for (int x = 0; x < (int) pattern.width; x++) {
					obj.add(new Point3(x, y, 0));
				}
			}
			MatOfPoint3f objPts = new MatOfPoint3f();
			objPts.fromList(obj);
			List<Mat> objList = new ArrayList<Mat>();
			objList.add(objPts);
			List<Mat> imgList = new ArrayList<Mat>();
			imgList.add(corners);

			Size imgSize = new Size(img.width(), img.height());
			// The initial guess sets the focal length to the image width on both axes and puts the
			// principal point at the centre, so a 1920x1080 image gives fx = fy = 1920, cx = 960
			// and cy = 540. With the flags below, the centre stays fixed, fx/fy keep that ratio
			// and tangential distortion stays zero.
			Mat k = Mat.eye(3, 3, CvType.CV_64F);
			k.put(0, 0, img.width());
			k.put(1, 1, img.width());
			k.put(0, 2, img.width() / 2.0);
			k.put(1, 2, img.height() / 2.0);
			Mat d = Mat.zeros(5, 1, CvType.CV_64F);
			List<Mat> rvecs = new ArrayList<Mat>();
			List<Mat> tvecs = new ArrayList<Mat>();
			int flags = Calib3d.CALIB_USE_INTRINSIC_GUESS | Calib3d.CALIB_FIX_PRINCIPAL_POINT
					| Calib3d.CALIB_FIX_ASPECT_RATIO | Calib3d.CALIB_ZERO_TANGENT_DIST;
			Calib3d.calibrateCamera(objList, imgList, imgSize, k, d, rvecs, tvecs, flags);
			// Copies up to five coefficients into a 5x1 column whether OpenCV returned them as a
			// row or a column, and fills any missing ones with 0.
			Mat d5 = Mat.zeros(5, 1, CvType.CV_64F);
			for (int i = 0; i < Math.min(5, (int) d.total()); i++) {
				d5.put(i, 0, d.get(d.rows() == 1 ? 0 : i, d.rows() == 1 ? i : 0)[0]);
			}
			return new CalibData(imgSize, k, d5);
		} finally {
			gray.release();
		}
	}

	private Size findPattern(Mat gray, MatOfPoint2f corners) {
		int flags = Calib3d.CALIB_CB_ADAPTIVE_THRESH | Calib3d.CALIB_CB_NORMALIZE_IMAGE | Calib3d.CALIB_CB_FAST_CHECK;
		for (int[] p : PATTERNS) {
			for (int o = 0; o < 2; o++) {
				// Each pattern is tried first as listed and then transposed.
				Size s = o == 0 ? new Size(p[0], p[1]) : new Size(p[1], p[0]);
				if (Calib3d.findChessboardCorners(gray, s, corners, flags)) {
					return s;
				}
			}
		}
		return null;
	}
}
