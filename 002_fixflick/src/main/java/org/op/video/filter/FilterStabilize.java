/*
 * Applies the stored correction for the current frame index as one affine warp: a turn by da about
 * the centre, a zoom, and a shift by dx, dy. Pixel offsets are multiplied by getScale to fit the
 * working resolution, while the angle is used as is. Frames without an entry, or with no
 * correction list, pass through unchanged.
 */
package org.op.video.filter;

import java.util.List;

import org.op.video.job.jobparts.JobPartShake;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/**
 * Steadies the video with the part's per-frame corrections {dx, dy, da} (source pixels, radians): shifts and
 * turns the frame, then zooms in to hide the uncovered borders (the largest correction of the clip, or with
 * adaptive crop this frame's).
 */
public class FilterStabilize extends FilterBase {

	private final JobPartShake part;

	public FilterStabilize() {
		this(null);
	}

	public FilterStabilize(JobPartShake part) {
		this.part = part;
	}

	protected JobPartShake getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getShake();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartShake p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		List<double[]> corr = p.getCorrections();
		int idx = i2p.getFrameIndex();
		if (corr == null || idx < 0 || idx >= corr.size()) {
			return;
		}
		Mat src = i2p.getMat();
		double w = src.width();
		double h = src.height();
		double scale = getScale(i2p);
		double[] c = corr.get(idx);
		double dx = c[0] * scale;
		double dy = c[1] * scale;
		double da = c[2];
		double mx = Math.abs(dx);
		double my = Math.abs(dy);
		double ma = Math.abs(da);
		// Without adaptive crop the zoom uses the largest absolute values over all frames, so it
		// is the same on every frame; with it, only this frame's values count.
		if (!p.isAdaptiveCrop()) {
			for (double[] d : corr) {
				mx = Math.max(mx, Math.abs(d[0] * scale));
				my = Math.max(my, Math.abs(d[1] * scale));
				ma = Math.max(ma, Math.abs(d[2]));
			}
		}
		// Rough extra border that a turn by ma uncovers at the edges.
		double rot = Math.abs(Math.sin(ma)) * Math.max(w, h);
		// The zoom enlarges the region left after trimming shift plus turn border on both sides to
		// the full frame; e.g. w 1000, mx 20, rot 30 gives 1000 / 900 ≈ 1.11. Math.max(1, ...)
		// keeps very large corrections from dividing by zero or a negative, and the cap of 2
		// limits the enlargement.
		double zoom = Math.max(w / Math.max(1, w - 2 * (mx + rot)), h / Math.max(1, h - 2 * (my + rot)));
		zoom = Math.min(zoom, 2.0);
		double cos = Math.cos(da) * zoom;
		double sin = Math.sin(da) * zoom;
		double cx = w / 2.0;
		double cy = h / 2.0;
		Mat m = new Mat(2, 3, CvType.CV_64F);
		// Row-major 2x3 matrix: rotation and zoom about (cx, cy), plus the shift multiplied by the
		// zoom.
		m.put(0, 0, cos, -sin, cx - cos * cx + sin * cy + dx * zoom, sin, cos, cy - sin * cx - cos * cy + dy * zoom);
		Mat out = new Mat();
		// Replicated edge pixels fill any border the zoom does not cover.
		Imgproc.warpAffine(src, out, m, src.size(), Imgproc.INTER_LINEAR, Core.BORDER_REPLICATE, new Scalar(0, 0, 0, 0));
		m.release();
		setResult(i2p, out);
	}
}
