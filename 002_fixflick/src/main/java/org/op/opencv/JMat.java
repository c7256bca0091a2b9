package org.op.opencv;

import org.opencv.core.Mat;

/** A Mat holding a BGRA image; remembers whether the source had an alpha channel. */
public class JMat extends Mat {

	private boolean hadAlpha = false;

	public JMat() {
		super();
	}

	/** Copies src (1, 3 or 4 channels) into a new BGRA JMat. */
	public static JMat fromMat(Mat src) {
		JMat jm = new JMat();
		if (src == null || src.empty()) {
			return jm;
		}
		Mat bgra = CvTools.toBgra(src);
		bgra.copyTo(jm);
		if (bgra != src) {
			bgra.release();
		}
		jm.hadAlpha = src.channels() == 4;
		return jm;
	}

	public boolean hadAlpha() {
		return hadAlpha;
	}

	public void setHadAlpha(boolean hadAlpha) {
		this.hadAlpha = hadAlpha;
	}
}
