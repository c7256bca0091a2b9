package org.op.opencv.calibration;

import java.util.HashMap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** A camera calibration: the size it was made at, the 3x3 camera matrix and the distortion coefficients. */
public class CalibData {

	public Size calibSize;
	public Mat camera;
	public Mat distortionCoeffs;

	public CalibData(Size calibSize, Mat camera, Mat distortionCoeffs) {
		this.calibSize = calibSize;
		this.camera = camera;
		this.distortionCoeffs = distortionCoeffs;
	}

	/** From the values w, h, fx, fy, cx, cy, k1, k2, p1, p2, k3 (missing ones count as 0). */
	public CalibData(HashMap<String, Double> v) {
		calibSize = new Size(get(v, "w"), get(v, "h"));
		camera = Mat.zeros(3, 3, CvType.CV_64F);
		camera.put(0, 0, get(v, "fx"));
		camera.put(1, 1, get(v, "fy"));
		camera.put(0, 2, get(v, "cx"));
		camera.put(1, 2, get(v, "cy"));
		camera.put(2, 2, 1.0);
		distortionCoeffs = new Mat(5, 1, CvType.CV_64F);
		distortionCoeffs.put(0, 0, get(v, "k1"), get(v, "k2"), get(v, "p1"), get(v, "p2"), get(v, "k3"));
	}

	private static double get(HashMap<String, Double> v, String key) {
		Double d = v.get(key);
		return d == null ? 0.0 : d.doubleValue();
	}
}
