package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * One step of the filter chain. process() replaces the image's Mat with the result (releasing the replaced
 * one) and leaves it unchanged when its part is off. Parameters come from the part given to the constructor,
 * or from i2p.getJobParts() when that is null.
 */
public abstract class FilterBase {

	private boolean preview = false;

	public abstract void process(Image2Process i2p);

	/** The name shown in the computing times, e.g. "Rotate". */
	public String getName() {
		String n = getClass().getSimpleName();
		return n.startsWith("Filter") && n.length() > 6 ? n.substring(6) : n;
	}

	/** Preview mode: the editor's fast variant (e.g. no multi-frame work). */
	public boolean isPreview() {
		return preview;
	}

	public void setPreview(boolean preview) {
		this.preview = preview;
	}

	/** Puts result into i2p and releases the Mat it replaces. */
	protected static void setResult(Image2Process i2p, Mat result) {
		Mat old = i2p.getMat();
		i2p.setMat(result);
		if (old != null && old != result) {
			old.release();
		}
	}

	/** True when there is no image to work on. */
	protected static boolean isEmpty(Image2Process i2p) {
		return CvTools.isEmpty(i2p.getMat());
	}

	/** The colour channels of m as a new BGR Mat. */
	protected static Mat toBgr(Mat m) {
		Mat bgr = CvTools.toBgr(m);
		return bgr == m ? m.clone() : bgr;
	}

	/** bgr with the alpha channel of like (if like has one); bgr is released when a new Mat is made. */
	protected static Mat withAlphaOf(Mat bgr, Mat like) {
		if (like.channels() != 4) {
			return bgr;
		}
		Mat out = new Mat();
		Imgproc.cvtColor(bgr, out, Imgproc.COLOR_BGR2BGRA);
		Mat alpha = new Mat();
		if (like.width() == bgr.width() && like.height() == bgr.height()) {
			Core.extractChannel(like, alpha, 3);
		} else {
			Mat a = new Mat();
			Core.extractChannel(like, a, 3);
			Imgproc.resize(a, alpha, new Size(bgr.width(), bgr.height()));
			a.release();
		}
		Core.insertChannel(alpha, out, 3);
		alpha.release();
		bgr.release();
		return out;
	}

	/** The size of the image relative to the job's source (1 = full size; previews are smaller). */
	protected static double getScale(Image2Process i2p) {
		Size s = i2p.getJob() == null ? null : i2p.getJob().getOriginalSize();
		if (s == null || s.width <= 0 || s.height <= 0) {
			return 1.0;
		}
		Mat m = i2p.getMat();
		return Math.max(m.width(), m.height()) / Math.max(s.width, s.height);
	}

	/**
	 * Blends the BGRA image over dst (in place) with its top-left corner at (x, y), times opacity; the parts
	 * outside dst are skipped. dst keeps its channel count.
	 */
	protected static void blendOver(Mat dst, Mat bgra, int x, int y, double opacity) {
		int x0 = Math.max(0, x);
		int y0 = Math.max(0, y);
		int x1 = Math.min(dst.width(), x + bgra.width());
		int y1 = Math.min(dst.height(), y + bgra.height());
		if (x1 <= x0 || y1 <= y0 || opacity <= 0) {
			return;
		}
		Mat src = bgra.submat(y0 - y, y1 - y, x0 - x, x1 - x);
		Mat roi = dst.submat(y0, y1, x0, x1);
		java.util.List<Mat> ch = new java.util.ArrayList<Mat>();
		Core.split(src, ch);
		Mat a = new Mat();
		ch.get(3).convertTo(a, org.opencv.core.CvType.CV_32F, opacity / 255.0);
		Mat col = new Mat();
		Core.merge(ch.subList(0, 3), col);
		Mat roiBgr = roi.channels() == 4 ? new Mat() : roi;
		if (roi.channels() == 4) {
			Imgproc.cvtColor(roi, roiBgr, Imgproc.COLOR_BGRA2BGR);
		}
		Mat res = lerp(roiBgr, col, a);
		if (roi.channels() == 4) {
			Mat resA = new Mat();
			Imgproc.cvtColor(res, resA, Imgproc.COLOR_BGR2BGRA);
			Mat dstA = new Mat();
			Core.extractChannel(roi, dstA, 3);
			Mat srcA = new Mat();
			a.convertTo(srcA, org.opencv.core.CvType.CV_8U, 255.0);
			Core.max(dstA, srcA, dstA);
			Core.insertChannel(dstA, resA, 3);
			resA.copyTo(roi);
			resA.release();
			dstA.release();
			srcA.release();
			roiBgr.release();
		} else {
			res.copyTo(roi);
		}
		for (Mat m : ch) {
			m.release();
		}
		a.release();
		col.release();
		res.release();
		src.release();
		roi.release();
	}

	/** a where mask is 0, b where mask is 1 (same type as a). */
	protected static Mat lerp(Mat a, Mat b, Mat mask) {
		int ch = a.channels();
		Mat fa = new Mat();
		Mat fb = new Mat();
		a.convertTo(fa, org.opencv.core.CvType.CV_32FC(ch));
		b.convertTo(fb, org.opencv.core.CvType.CV_32FC(ch));
		java.util.List<Mat> ms = new java.util.ArrayList<Mat>();
		for (int i = 0; i < ch; i++) {
			ms.add(mask);
		}
		Mat mN = new Mat();
		Core.merge(ms, mN);
		Mat diff = new Mat();
		Core.subtract(fb, fa, diff);
		Core.multiply(diff, mN, diff);
		Core.add(fa, diff, fa);
		Mat out = new Mat();
		fa.convertTo(out, a.type());
		fa.release();
		fb.release();
		mN.release();
		diff.release();
		return out;
	}

	/** The top-left corner for an item of size w x h in a frame of fw x fh: h 0 left / 1 centre / 2 right, v 3 top / 1 middle / 4 bottom. */
	protected static int[] alignedPosition(int fw, int fh, int w, int h, int hAlign, int vAlign, int margin) {
		int x = hAlign == FormattedText.ALIGN_LEFT ? margin : hAlign == FormattedText.ALIGN_RIGHT ? fw - w - margin : (fw - w) / 2;
		int y = vAlign == FormattedText.ALIGN_TOP ? margin : vAlign == FormattedText.ALIGN_BOTTOM ? fh - h - margin : (fh - h) / 2;
		return new int[] { x, y };
	}
}
