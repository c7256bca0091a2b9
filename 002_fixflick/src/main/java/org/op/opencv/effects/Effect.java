package org.op.opencv.effects;

import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/** A named image look applied in place to a BGR or BGRA 8-bit image. */
public abstract class Effect {

	private final String name;

	protected Effect(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/** Applies the look in place, mixed with the original by opacity (0..1); alpha is kept. */
	public void filter(Mat img, double opacity) {
		if (img == null || img.empty() || opacity <= 0) {
			return;
		}
		double o = Math.min(1.0, opacity);
		Mat bgr;
		Mat alpha = null;
		if (img.channels() == 4) {
			bgr = new Mat();
			alpha = new Mat();
			Imgproc.cvtColor(img, bgr, Imgproc.COLOR_BGRA2BGR);
			Core.extractChannel(img, alpha, 3);
		} else if (img.channels() == 1) {
			bgr = new Mat();
			Imgproc.cvtColor(img, bgr, Imgproc.COLOR_GRAY2BGR);
		} else {
			bgr = img;
		}
		Mat fx = apply(bgr);
		if (o < 1.0) {
			Core.addWeighted(bgr, 1.0 - o, fx, o, 0, fx);
		}
		if (img.channels() == 4) {
			Imgproc.cvtColor(fx, img, Imgproc.COLOR_BGR2BGRA);
			Core.insertChannel(alpha, img, 3);
			alpha.release();
			bgr.release();
		} else if (img.channels() == 1) {
			Imgproc.cvtColor(fx, img, Imgproc.COLOR_BGR2GRAY);
			bgr.release();
		} else {
			fx.copyTo(img);
		}
		fx.release();
	}

	/** Returns a new BGR image with the look applied to bgr (which stays unchanged). */
	protected abstract Mat apply(Mat bgr);
}
