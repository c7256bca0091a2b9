/*
 * Undistorts frames with OpenCV remap, using maps built from the camera profile's calibration,
 * rescaled to the frame size and with the distortion coefficients multiplied by the strength.
 * Building the maps is costly, so one set lives in static fields shared by all instances and is
 * rebuilt only when the calibration object, strength or frame size changes.
 */
package org.op.video.filter;

import org.op.opencv.calibration.CalibData;
import org.op.opencv.profile.Camera;
import org.op.video.job.jobparts.JobPartFisheye;
import org.op.video.processor.Image2Process;
import org.opencv.calib3d.Calib3d;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/** Removes the lens distortion of the job's camera profile (strength 0..2, 1 = the calibrated correction). */
public class FilterUndistort extends FilterBase {

	/**
	 * Guards all the cached fields below; together they form one entry and change as a unit.
	 */
	private static final Object CACHE_LOCK = new Object();
	private static CalibData cachedCalib;
	private static double cachedStrength;
	private static int cachedW;
	private static int cachedH;
	private static Mat cachedMap1;
	private static Mat cachedMap2;

	private final JobPartFisheye part;

	public FilterUndistort() {
		this(null);
	}

	public FilterUndistort(JobPartFisheye part) {
		this.part = part;
	}

	protected JobPartFisheye getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getFisheye();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartFisheye p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		Camera cam = p.getCamera();
		if (cam == null || cam.getCalibData() == null || p.getStrength() <= 0) {
			return;
		}
		setResult(i2p, undistort(i2p.getMat(), cam.getCalibData(), p.getStrength()));
	}

	/** A new Mat: src undistorted with the calibration scaled to src's size; strength 1 = full correction. */
	public Mat undistort(Mat src, CalibData cd, double strength) {
		int w = src.width();
		int h = src.height();
		Mat map1;
		Mat map2;
		synchronized (CACHE_LOCK) {
			// The calibration is compared by identity, so a different CalibData object with equal
			// values still causes a rebuild.
			if (cachedCalib != cd || cachedStrength != strength || cachedW != w || cachedH != h || cachedMap1 == null) {
				if (cachedMap1 != null) {
					cachedMap1.release();
					cachedMap2.release();
				}
				cachedMap1 = new Mat();
				cachedMap2 = new Mat();
				buildMaps(cd, strength, w, h, cachedMap1, cachedMap2);
				cachedCalib = cd;
				cachedStrength = strength;
				cachedW = w;
				cachedH = h;
			}
			// Each caller works on its own copies, so remap runs outside the lock and a rebuild by
			// another thread cannot release maps that are in use.
			map1 = cachedMap1.clone();
			map2 = cachedMap2.clone();
		}
		Mat out = new Mat();
		// Pixels that map outside the source are filled with the constant border value.
		Imgproc.remap(src, out, map1, map2, Imgproc.INTER_LINEAR, Core.BORDER_CONSTANT);
		map1.release();
		map2.release();
		return out;
	}

	private static void buildMaps(CalibData cd, double strength, int w, int h, Mat map1, Mat map2) {
		// The camera matrix is in calibration pixels, so focal lengths and principal point scale
		// by the frame-to-calibration ratio; e.g. calibrated at 1920 wide and used at 960 gives sx
		// 0.5. A zero calibration size leaves that axis unscaled.
		double sx = cd.calibSize.width > 0 ? w / cd.calibSize.width : 1;
		double sy = cd.calibSize.height > 0 ? h / cd.calibSize.height : 1;
		Mat k = Mat.eye(3, 3, CvType.CV_64F);
		k.put(0, 0, cd.camera.get(0, 0)[0] * sx);
		k.put(1, 1, cd.camera.get(1, 1)[0] * sy);
		k.put(0, 2, cd.camera.get(0, 2)[0] * sx);
		k.put(1, 2, cd.camera.get(1, 2)[0] * sy);
		int n = (int) cd.distortionCoeffs.total();
		Mat d = new Mat(n, 1, CvType.CV_64F);
		// Coefficients may be stored as one row or one column; both are copied into a single
		// column, each multiplied by strength, so 0.5 halves the correction and 2 doubles it.
		boolean row = cd.distortionCoeffs.rows() == 1;
		for (int i = 0; i < n; i++) {
			d.put(i, 0, cd.distortionCoeffs.get(row ? 0 : i, row ? i : 0)[0] * strength);
		}
		Size size = new Size(w, h);
		// Alpha 0 gives a new camera matrix that keeps only valid pixels, cropping away the empty
		// areas undistortion leaves at the edges.
		Mat newK = Calib3d.getOptimalNewCameraMatrix(k, d, size, 0, size);
		// CV_16SC2 yields fixed-point maps, which remap reads faster than floating-point ones.
		Calib3d.initUndistortRectifyMap(k, d, Mat.eye(3, 3, CvType.CV_64F), newK, size, CvType.CV_16SC2, map1, map2);
		k.release();
		d.release();
		newK.release();
	}
}
