/*
 * Applies a JobPartColor to the image in a fixed order. First one three-channel lookup table
 * applies black/white point, levels with a gamma from the mid level, exposure and the white
 * balance gains. Then comes a blend with the gray image for saturation, and, only when a tonal
 * setting is nonzero, a float pass for recovery, split toning and vignette. All steps work on a
 * BGR copy; the source's alpha is restored before the result replaces the image.
 */
package org.op.video.filter;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.op.opencv.wb.WhiteBalanceCalculator;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Black/white point, levels, exposure and white balance (one LUT per channel), saturation, shadow/highlight
 * recovery, split toning and vignette. White balance gains: red 1 + temp/200, blue 1 - temp/200, green
 * 1 - tint/200 (WhiteBalanceCalculator inverts them).
 */
public class FilterColor extends FilterBase {

	private final JobPartColor part;

	public FilterColor() {
		this(null);
	}

	public FilterColor(JobPartColor part) {
		this.part = part;
	}

	protected JobPartColor getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getColor();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartColor p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		Mat src = i2p.getMat();
		Mat bgr = toBgr(src);
		Mat lut = buildLut(p);
		// A CV_8UC3 table maps each channel through its own column, in place.
		Core.LUT(bgr, lut, bgr);
		lut.release();
		double sat = p.getSaturation();
		if (Math.abs(sat - 1.0) > 1e-6) {
			Mat gray = new Mat();
			Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
			Mat gray3 = new Mat();
			Imgproc.cvtColor(gray, gray3, Imgproc.COLOR_GRAY2BGR);
			// sat 0 gives gray, sat above 1 pushes colours away from gray; the 8-bit result
			// saturates at 0 and 255.
			Core.addWeighted(bgr, sat, gray3, 1.0 - sat, 0, bgr);
			gray.release();
			gray3.release();
		}
		boolean tonal = p.getShadowRecovery() != 0 || p.getHighlightRecovery() != 0 || p.getShadowColorStrength() != 0
				|| p.getHighlightColorStrength() != 0 || p.getVignette() != 0;
		if (tonal) {
			Mat t = tonal(bgr, p);
			bgr.release();
			bgr = t;
		}
		setResult(i2p, withAlphaOf(bgr, src));
	}

	private static Mat buildLut(JobPartColor p) {
		double temp = p.getTemp() / WhiteBalanceCalculator.GAIN_DIVISOR;
		double tint = p.getTint() / WhiteBalanceCalculator.GAIN_DIVISOR;
		// Gains are in BGR order: with temp/divisor 0.1, blue is scaled by 0.9 and red by 1.1.
		double[] gains = { 1 - temp, 1 - tint, 1 + temp };
		double black = p.getBlackPoint() / 255.0;
		double white = p.getWhitePoint() / 255.0;
		double low = p.getLevelsLow();
		double high = p.getLevelsHigh();
		double mid = p.getLevelsMid();
		double gamma = 1.0;
		if (high - low > 1e-6) {
			// The gamma maps the mid level onto 0.5: low 0, high 1, mid 0.25 gives m 0.25, gamma
			// ln 0.5 / ln 0.25 = 0.5, and 0.25^0.5 = 0.5. If m is 0.01 or less, or 0.99 or more,
			// gamma stays 1.
			double m = (mid - low) / (high - low);
			if (m > 0.01 && m < 0.99) {
				gamma = Math.log(0.5) / Math.log(m);
			}
		}
		double exp = Math.pow(2, p.getExposure());
		byte[] data = new byte[256 * 3];
		for (int i = 0; i < 256; i++) {
			double v = i / 255.0;
			// If white is not above black, the stretch is skipped rather than dividing by zero or
			// a negative range.
			v = white - black > 1e-6 ? (v - black) / (white - black) : v;
			v = clamp01(v);
			v = high - low > 1e-6 ? clamp01((v - low) / (high - low)) : v;
			// Exposure is in stops: 1 doubles every value before the clamp, -1 halves it.
			v = Math.pow(v, gamma) * exp;
			for (int c = 0; c < 3; c++) {
				// Entry i*3+c matches the interleaved layout of a 1x256 CV_8UC3 Mat.
				data[i * 3 + c] = (byte) Math.round(clamp01(v * gains[c]) * 255.0);
			}
		}
		Mat lut = new Mat(1, 256, CvType.CV_8UC3);
		lut.put(0, 0, data);
		return lut;
	}

	private static double clamp01(double v) {
		return v < 0 ? 0 : v > 1 ? 1 : v;
	}

	/** Shadow/highlight recovery, split toning and vignette on float data; returns a new BGR Mat. */
	private static Mat tonal(Mat bgr, JobPartColor p) {
		int w = bgr.width();
		int h = bgr.height();
		Mat f = new Mat();
		bgr.convertTo(f, CvType.CV_32FC3, 1.0 / 255.0);
		Mat gray = new Mat();
		Imgproc.cvtColor(bgr, gray, Imgproc.COLOR_BGR2GRAY);
		Mat l = new Mat();
		gray.convertTo(l, CvType.CV_32F, 1.0 / 255.0);
		// Blurs luma over 2% of the shorter side, at least 1 pixel (1920x1080 gives sigma 21.6),
		// so recovery follows regions rather than single pixels.
		double sigma = Math.max(1, Math.min(w, h) * 0.02);
		Imgproc.GaussianBlur(l, l, new Size(0, 0), sigma);
		Mat inv = new Mat();
		Core.subtract(Mat.ones(l.size(), CvType.CV_32F), l, inv);
		Mat ones3 = new Mat(f.size(), f.type(), new Scalar(1, 1, 1));
		if (p.getShadowRecovery() != 0) {
			Mat wgt = new Mat();
			// Weight is (1-L)^2 x 0.6 x strength/100; at strength 100 and L 0, a value of 0.2
			// moves 60% of the way to 1, giving 0.68.
			Core.multiply(inv, inv, wgt, 0.6 * p.getShadowRecovery() / 100.0);
			Mat w3 = to3(wgt);
			Mat room = new Mat();
			Core.subtract(ones3, f, room);
			Core.multiply(room, w3, room);
			Core.add(f, room, f);
			release(wgt, w3, room);
		}
		if (p.getHighlightRecovery() != 0) {
			Mat wgt = new Mat();
			// Highlights are cut by the fraction L^2 x 0.6 x strength/100 of their own value.
			Core.multiply(l, l, wgt, 0.6 * p.getHighlightRecovery() / 100.0);
			Mat w3 = to3(wgt);
			Mat cut = new Mat();
			Core.multiply(f, w3, cut);
			Core.subtract(f, cut, f);
			release(wgt, w3, cut);
		}
		if (p.getShadowColorStrength() != 0 && p.getShadowColor() != null) {
			// Shadow toning is weighted by 1-L and highlight toning by L, so each tints mainly its
			// own tonal range.
			tone(f, inv, p.getShadowColor(), 0.5 * p.getShadowColorStrength() / 100.0);
		}
		if (p.getHighlightColorStrength() != 0 && p.getHighlightColor() != null) {
			tone(f, l, p.getHighlightColor(), 0.5 * p.getHighlightColorStrength() / 100.0);
		}
		if (p.getVignette() != 0) {
			Mat v = vignetteMask(w, h, p.getVignette() / 100.0);
			Mat v3 = to3(v);
			Core.multiply(f, v3, f);
			release(v, v3);
		}
		Mat out = new Mat();
		// The 8-bit conversion clamps values that the float steps pushed outside 0..1.
		f.convertTo(out, CvType.CV_8UC3, 255.0);
		release(f, gray, l, inv, ones3);
		return out;
	}

	/** f = f + weight x strength x (colour - f), per pixel weight (1 channel). */
	private static void tone(Mat f, Mat weight, Color c, double strength) {
		// java.awt.Color components are 0..255 and are given in BGR order to match f.
		Mat col = new Mat(f.size(), f.type(), new Scalar(c.getBlue() / 255.0, c.getGreen() / 255.0, c.getRed() / 255.0));
		Mat diff = new Mat();
		Core.subtract(col, f, diff);
		Mat w = new Mat();
		Core.multiply(weight, new Scalar(strength), w);
		Mat w3 = to3(w);
		Core.multiply(diff, w3, diff);
		Core.add(f, diff, f);
		release(col, diff, w, w3);
	}

	private static Mat vignetteMask(int w, int h, double amount) {
		Mat m = new Mat(h, w, CvType.CV_32F);
		float[] row = new float[w];
		double cx = w / 2.0;
		double cy = h / 2.0;
		double rmax = Math.sqrt(cx * cx + cy * cy);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double r = Math.sqrt((x - cx) * (x - cx) + (y - cy) * (y - cy)) / rmax;
				// Smoothstep from radius 0.4 to 1 of the half-diagonal: the centre keeps factor 1
				// and the corners get 1 - amount (0.5 at vignette 50); a negative amount
				// brightens.
				double t = clamp01((r - 0.4) / 0.6);
				double s = t * t * (3 - 2 * t);
				row[x] = (float) (1.0 - amount * s);
			}
			m.put(y, 0, row);
		}
		return m;
	}

	private static Mat to3(Mat one) {
		List<Mat> l = new ArrayList<Mat>();
		l.add(one);
		l.add(one);
		l.add(one);
		Mat out = new Mat();
		Core.merge(l, out);
		return out;
	}

	private static void release(Mat... mats) {
		for (Mat m : mats) {
			m.release();
		}
	}
}
