/*
 * Estimates temperature and tint from a sample. The sample is converted to 8-bit BGR, and pixels
 * whose grey value lies in 3..252 are averaged, or all pixels if none qualify. Mean b 100, g 90, r
 * 60 gives temp 200*40/160 = 50 and gains 1.25 and 0.75. That makes red and blue both 75, so tint
 * is 200*(1 - 75/90) ≈ 33.
 */
package org.op.opencv.wb;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Finds the temperature and tint (-50..50) that turn a sampled patch neutral grey, inverting the colour
 * filter's gains: red x (1 + temp/200), blue x (1 - temp/200), green x (1 - tint/200).
 */
public class WhiteBalanceCalculator {

	public static final double GAIN_DIVISOR = 200.0;

	public static int[] calcAutoWhiteBalance(Mat sample) {
		Mat bgr = new Mat();
		if (sample.channels() == 4) {
			Imgproc.cvtColor(sample, bgr, Imgproc.COLOR_BGRA2BGR);
		} else if (sample.channels() == 1) {
			Imgproc.cvtColor(sample, bgr, Imgproc.COLOR_GRAY2BGR);
		} else {
			sample.copyTo(bgr);
		}
		if (bgr.depth() != CvType.CV_8U) {
			bgr.convertTo(bgr, CvType.CV_8U);
		}
		Mat gray = new Mat();
		Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
		Mat mask = new Mat();
		Core.inRange(gray, new Scalar(3), new Scalar(252), mask);
		Scalar mean = Core.countNonZero(mask) > 0 ? Core.mean(bgr, mask) : Core.mean(bgr);
		gray.release();
		mask.release();
		bgr.release();
		double b = mean.val[0];
		double g = mean.val[1];
		double r = mean.val[2];
		// An all-black mean would divide by zero below, so such a sample returns {0, 0}.
		if (b + r <= 0 || g <= 0) {
			return new int[] { 0, 0 };
		}
		// Solves r(1 + temp/200) = b(1 - temp/200) for temp, so red and blue become equal after
		// the gains.
		double temp = GAIN_DIVISOR * (b - r) / (b + r);
		double gr = 1 + temp / GAIN_DIVISOR;
		double gb = 1 - temp / GAIN_DIVISOR;
		double target = (gr * r + gb * b) / 2.0;
		double tint = GAIN_DIVISOR * (1 - target / g);
		return new int[] { clamp(temp), clamp(tint) };
	}

	private static int clamp(double v) {
		return (int) Math.max(-50, Math.min(50, Math.round(v)));
	}
}
