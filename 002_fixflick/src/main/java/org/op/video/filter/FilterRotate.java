package org.op.video.filter;

import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Rect;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * Flips, rotates (positive angles clockwise) and crops the image. Quarter turns swap width and height only
 * where the part says so (photos, vertical videos); otherwise the turned picture is fitted into the unturned
 * frame. Other angles zoom in just enough to hide the corners. The crop rectangle holds fractions of the
 * rotated, uncropped frame.
 */
public class FilterRotate extends FilterBase {

	private final JobPartRotate part;
	private boolean crop = true;

	public FilterRotate() {
		this(null);
	}

	public FilterRotate(JobPartRotate part) {
		this.part = part;
	}

	/** false: rotate and flip only, without cropping (the crop editor draws the crop rectangle itself). */
	public void setCrop(boolean crop) {
		this.crop = crop;
	}

	protected JobPartRotate getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getRotateCrop();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartRotate p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		Mat src = i2p.getMat();
		int w = src.width();
		int h = src.height();
		Mat cur = src;
		if (p.isFlipH() || p.isFlipV()) {
			Mat f = new Mat();
			Core.flip(cur, f, p.isFlipH() && p.isFlipV() ? -1 : p.isFlipH() ? 1 : 0);
			cur = replace(cur, src, f);
		}
		double angle = p.getAngle() % 360;
		int quarters = (int) Math.round(angle / 90.0);
		double rest = angle - quarters * 90.0;
		int q = ((quarters % 4) + 4) % 4;
		if (q != 0) {
			Mat r = new Mat();
			Core.rotate(cur, r, q == 1 ? Core.ROTATE_90_CLOCKWISE : q == 2 ? Core.ROTATE_180
					: Core.ROTATE_90_COUNTERCLOCKWISE);
			cur = replace(cur, src, r);
		}
		if (Math.abs(rest) > 1e-6) {
			cur = replace(cur, src, rotateCovering(cur, rest));
		}
		boolean swap = p.isSwitchWidthAndHeight();
		int fw = swap ? h : w;
		int fh = swap ? w : h;
		if (cur.width() != fw || cur.height() != fh) {
			cur = replace(cur, src, fitInto(cur, fw, fh));
		}
		Rectangle4d r = p.getCropRect();
		if (crop && r != null && (r.x > 0 || r.y > 0 || r.w < 1 || r.h < 1)) {
			int x = clamp((int) Math.round(r.x * fw), 0, fw - 1);
			int y = clamp((int) Math.round(r.y * fh), 0, fh - 1);
			int cw = clamp((int) Math.round(r.w * fw), 1, fw - x);
			int ch = clamp((int) Math.round(r.h * fh), 1, fh - y);
			Mat roi = cur.submat(new Rect(x, y, cw, ch));
			Mat c = roi.clone();
			roi.release();
			cur = replace(cur, src, c);
		}
		if (cur == src) {
			return;
		}
		setResult(i2p, cur);
	}

	private static Mat replace(Mat cur, Mat src, Mat next) {
		if (cur != src) {
			cur.release();
		}
		return next;
	}

	private static int clamp(int v, int lo, int hi) {
		return Math.max(lo, Math.min(hi, v));
	}

	/** Rotates by deg (clockwise) about the centre at the same size, zoomed so no empty corner shows. */
	private static Mat rotateCovering(Mat m, double deg) {
		double w = m.width();
		double h = m.height();
		double a = Math.toRadians(Math.abs(deg));
		double c = Math.cos(a);
		double s = Math.sin(a);
		double scale = Math.max((w * c + h * s) / w, (w * s + h * c) / h);
		Mat rm = Imgproc.getRotationMatrix2D(new Point(w / 2.0, h / 2.0), -deg, scale);
		Mat out = new Mat();
		Imgproc.warpAffine(m, out, rm, m.size(), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, new Scalar(0, 0, 0, 0));
		rm.release();
		return out;
	}

	/** m scaled to fit into fw x fh and centred on black (transparent for BGRA). */
	private static Mat fitInto(Mat m, int fw, int fh) {
		double s = Math.min(fw / (double) m.width(), fh / (double) m.height());
		int iw = clamp((int) Math.round(m.width() * s), 1, fw);
		int ih = clamp((int) Math.round(m.height() * s), 1, fh);
		Mat scaled = new Mat();
		Imgproc.resize(m, scaled, new Size(iw, ih), 0, 0, s < 1 ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
		Mat out = new Mat(fh, fw, m.type(), new Scalar(0, 0, 0, m.channels() == 4 ? 0 : 255));
		Mat roi = out.submat(new Rect((fw - iw) / 2, (fh - ih) / 2, iw, ih));
		scaled.copyTo(roi);
		roi.release();
		scaled.release();
		return out;
	}
}
