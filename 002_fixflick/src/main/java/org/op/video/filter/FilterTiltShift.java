/*
 * Blends the frame with a blurred copy through a float mask that is 0 along a straight band and 1
 * away from it, so the band stays sharp and the rest blurs. The blur sigma is strength percent of
 * 3 % of the width, and except for high quality outside preview the blur runs on a quarter-size
 * copy. With zoom on, both sharp and blurred images get a saturation and contrast boost before the
 * blend.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Keeps a band through (x, y) at angle alpha sharp and blurs the rest, ramping over the band's width (size is a
 * fraction of the height). Zoom adds the miniature look: more saturation and contrast.
 */
public class FilterTiltShift extends FilterBase {

	private final JobPartTiltShift part;

	public FilterTiltShift() {
		this(null);
	}

	public FilterTiltShift(JobPartTiltShift part) {
		this.part = part;
	}

	protected JobPartTiltShift getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getTiltShift();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartTiltShift p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		Mat src = i2p.getMat();
		int w = src.width();
		int h = src.height();
		// E.g. strength 50 on a 1920-wide frame: 0.5 x 0.03 x 1920 = 28.8.
		double sigma = Math.max(0.5, p.getStrength() / 100.0 * 0.03 * w);
		Mat blur = new Mat();
		if (p.isHiQuality() && !isPreview()) {
			Imgproc.GaussianBlur(src, blur, new Size(0, 0), sigma);
		} else {
			// Blurring a quarter-size copy with a quarter of the sigma and scaling back up
			// approximates the full blur for far less work.
			Mat small = new Mat();
			Imgproc.resize(src, small, new Size(Math.max(1, w / 4), Math.max(1, h / 4)), 0, 0, Imgproc.INTER_AREA);
			Imgproc.GaussianBlur(small, small, new Size(0, 0), Math.max(0.5, sigma / 4));
			Imgproc.resize(small, blur, src.size(), 0, 0, Imgproc.INTER_LINEAR);
			small.release();
		}
		Mat mask = bandMask(w, h, p.getX(), p.getY(), p.getAlpha(), p.getSize());
		Mat base = src;
		if (p.isZoom()) {
			base = boost(src);
			Mat b2 = boost(blur);
			blur.release();
			blur = b2;
		}
		// Mask 0 keeps base, mask 1 takes the blurred image.
		Mat out = lerp(base, blur, mask);
		if (base != src) {
			base.release();
		}
		blur.release();
		mask.release();
		setResult(i2p, out);
	}

	/** 0 inside the band, rising smoothly to 1 at twice its half width. */
	private static Mat bandMask(int w, int h, double x, double y, double alphaDeg, double size) {
		double cx = x * w;
		double cy = y * h;
		double a = Math.toRadians(alphaDeg);
		// (nx, ny) is the unit normal of a line at angle alpha through (cx, cy), so d is each
		// pixel's perpendicular distance from the band's centre line.
		double nx = -Math.sin(a);
		double ny = Math.cos(a);
		// Fully sharp up to half of size x height from the line, fully blurred from size x height;
		// e.g. size 0.2 and height 1000 give 100 and 200. The max calls keep the ramp at least one
		// pixel wide so the division below never divides by zero.
		double inner = Math.max(1, size * h * 0.5);
		double outer = Math.max(inner + 1, size * h);
		Mat m = new Mat(h, w, CvType.CV_32F);
		float[] row = new float[w];
		for (int py = 0; py < h; py++) {
			for (int px = 0; px < w; px++) {
				double d = Math.abs((px - cx) * nx + (py - cy) * ny);
				double t = Math.max(0, Math.min(1, (d - inner) / (outer - inner)));
				// Smoothstep 3t² - 2t³ starts and ends the ramp with zero slope, so no edge shows
				// at either end.
				row[px] = (float) (t * t * (3 - 2 * t));
			}
			m.put(py, 0, row);
		}
		return m;
	}

	private static Mat boost(Mat m) {
		Mat bgr = toBgr(m);
		Mat hsv = new Mat();
		Imgproc.cvtColor(bgr, hsv, Imgproc.COLOR_BGR2HSV);
		java.util.List<Mat> ch = new java.util.ArrayList<Mat>();
		Core.split(hsv, ch);
		// Saturation is multiplied by 1.3; convertTo saturates integer results, so values clip at
		// the top of the range.
		ch.get(1).convertTo(ch.get(1), -1, 1.3, 0);
		Core.merge(ch, hsv);
		Imgproc.cvtColor(hsv, bgr, Imgproc.COLOR_HSV2BGR);
		// Contrast 1.1 and brightness -12 on every colour channel.
		bgr.convertTo(bgr, -1, 1.1, -12);
		for (Mat c : ch) {
			c.release();
		}
		hsv.release();
		return withAlphaOf(bgr, m);
	}
}
