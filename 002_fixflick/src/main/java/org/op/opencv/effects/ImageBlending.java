/*
 * Blends two images pixel by pixel. blend turns both inputs into three-channel floats in 0..1
 * through colourFloat and stretches the top to the base's size. It then computes the chosen mode,
 * mixes the result with the base by opacity, and converts back to 8 bits with the base's channel
 * count. The helpers build their results from the all-ones image that blend creates, and each
 * returns a new Mat that the caller releases.
 */
package org.op.opencv.effects;

import org.op.opencv.CvTools;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Photoshop-style blend modes of two images of the same size. */
public class ImageBlending {

	public static final int NORMAL = 0;
	public static final int MULTIPLY = 1;
	public static final int SCREEN = 2;
	public static final int OVERLAY = 3;
	public static final int SOFTLIGHT = 4;
	public static final int LIGHTEN = 5;
	public static final int DARKEN = 6;
	public static final int DIFFERENCE = 7;

	public static final int[] MODES = { NORMAL, MULTIPLY, SCREEN, OVERLAY, SOFTLIGHT, LIGHTEN, DARKEN, DIFFERENCE };

	/**
	 * Blends top over base with the mode and opacity (0..1) and returns a new Mat of base's type. The colour
	 * channels are blended; base's alpha (if any) is kept.
	 */
	public static Mat blend(Mat base, Mat top, int mode, double opacity) {
		Mat b = colourFloat(base);
		Mat t = colourFloat(top);
		// A top of another size is stretched, not cropped, to the base's size, so the per-pixel
		// operations below line up.
		if (t.size().width != b.size().width || t.size().height != b.size().height) {
			Mat r = new Mat();
			Imgproc.resize(t, r, b.size());
			t.release();
			t = r;
		}
		Mat f = new Mat();
		Mat ones = new Mat(b.size(), b.type(), new Scalar(1, 1, 1, 1));
		switch (mode) {
		case MULTIPLY:
			Core.multiply(b, t, f);
			break;
		case SCREEN:
			f = screen(b, t, ones, 1.0);
			break;
		case OVERLAY:
			f = overlay(b, t, ones);
			break;
		case SOFTLIGHT:
			f = softLight(b, t, ones);
			break;
		case LIGHTEN:
			Core.max(b, t, f);
			break;
		case DARKEN:
			Core.min(b, t, f);
			break;
		case DIFFERENCE:
			Core.absdiff(b, t, f);
			break;
		default:
			// NORMAL and unknown mode values take the top as it is, so opacity alone mixes the two
			// images.
			t.copyTo(f);
			break;
		}
		double o = Math.max(0, Math.min(1, opacity));
		// Mixes in place as base*(1-o) + f*o: base 0.8, mode result 0.4 and opacity 0.25 give
		// 0.8*0.75 + 0.4*0.25 = 0.7.
		Core.addWeighted(b, 1.0 - o, f, o, 0, f);
		Mat out8 = new Mat();
		// Scales 0..1 back to 0..255; convertTo rounds and saturates, so values outside 0..1 end
		// at 0 or 255.
		f.convertTo(out8, CvType.CV_8U, 255.0);
		Mat out;
		if (base.channels() == 4) {
			out = new Mat();
			Imgproc.cvtColor(out8, out, Imgproc.COLOR_BGR2BGRA);
			Mat alpha = new Mat();
			Core.extractChannel(base, alpha, 3);
			Core.insertChannel(alpha, out, 3);
			alpha.release();
			out8.release();
		} else if (base.channels() == 1) {
			out = new Mat();
			Imgproc.cvtColor(out8, out, Imgproc.COLOR_BGR2GRAY);
			out8.release();
		} else {
			out = out8;
		}
		b.release();
		t.release();
		f.release();
		ones.release();
		return out;
	}

	/** 1 - scale * (1 - b) * (1 - t). */
	private static Mat screen(Mat b, Mat t, Mat ones, double scale) {
		Mat ib = new Mat();
		Mat it = new Mat();
		Core.subtract(ones, b, ib);
		Core.subtract(ones, t, it);
		Mat p = new Mat();
		Core.multiply(ib, it, p, scale);
		Mat f = new Mat();
		Core.subtract(ones, p, f);
		ib.release();
		it.release();
		p.release();
		return f;
	}

	private static Mat overlay(Mat b, Mat t, Mat ones) {
		Mat low = new Mat();
		Core.multiply(b, t, low, 2.0);
		Mat high = screen(b, t, ones, 2.0);
		Mat mask = new Mat();
		// Mask is 1 where base is strictly above 0.5, which picks 1 - 2(1-b)(1-t) there and 2bt
		// elsewhere; b 0.6 with t 0.5 gives 1 - 2*0.4*0.5 = 0.6.
		Imgproc.threshold(b, mask, 0.5, 1.0, Imgproc.THRESH_BINARY);
		Mat f = lerp(low, high, mask, ones);
		low.release();
		high.release();
		mask.release();
		return f;
	}

	private static Mat softLight(Mat b, Mat t, Mat ones) {
		Mat b2 = new Mat();
		Core.multiply(b, b, b2);
		Mat k = new Mat();
		// k = 1 - 2t, so the result is (1 - 2t)b² + 2tb; with t 0.5 this is b itself, so b 0.4
		// stays 0.4.
		Core.addWeighted(ones, 1.0, t, -2.0, 0, k);
		Mat first = new Mat();
		Core.multiply(k, b2, first);
		Mat second = new Mat();
		Core.multiply(t, b, second, 2.0);
		Mat f = new Mat();
		Core.add(first, second, f);
		b2.release();
		k.release();
		first.release();
		second.release();
		return f;
	}

	/** a where mask is 0, b where mask is 1. */
	private static Mat lerp(Mat a, Mat b, Mat mask, Mat ones) {
		Mat inv = new Mat();
		Core.subtract(ones, mask, inv);
		Mat pa = new Mat();
		Mat pb = new Mat();
		Core.multiply(a, inv, pa);
		Core.multiply(b, mask, pb);
		Mat f = new Mat();
		Core.add(pa, pb, f);
		inv.release();
		pa.release();
		pb.release();
		return f;
	}

	private static Mat colourFloat(Mat m) {
		Mat bgr = CvTools.toBgr(m);
		Mat f = new Mat();
		bgr.convertTo(f, CvType.CV_32FC3, 1.0 / 255.0);
		// The converted copy is released only when toBgr returned a new Mat, so the caller's input
		// is left untouched.
		if (bgr != m) {
			bgr.release();
		}
		return f;
	}
}
