/*
 * Sharpens by mixing the frame with a Gaussian-blurred copy at weights strength and 1 - strength,
 * which for strength above 1 subtracts the blur and lifts edges; the result keeps the source's
 * alpha.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JobPartSharpen;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/** Sharpens with an unsharp mask: strength x image + (1 - strength) x blurred. */
public class FilterSharpen extends FilterBase {

	private final JobPartSharpen part;

	public FilterSharpen() {
		this(null);
	}

	public FilterSharpen(JobPartSharpen part) {
		this.part = part;
	}

	protected JobPartSharpen getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getSharpen();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartSharpen p = getPart(i2p);
		// Strength 1 would return the image unchanged and lower values would soften it, so both
		// are skipped.
		if (p == null || !p.isEnabled() || isEmpty(i2p) || p.getStrength() <= 1.0) {
			return;
		}
		Mat src = i2p.getMat();
		Mat bgr = toBgr(src);
		Mat blur = new Mat();
		// The blur grows with getScale but never drops below 0.6; e.g. scale 0.25 gives 0.6, scale
		// 1 gives 1.2.
		double sigma = Math.max(0.6, 1.2 * getScale(i2p));
		Imgproc.GaussianBlur(bgr, blur, new Size(0, 0), sigma);
		// E.g. strength 1.5 gives 1.5 x image - 0.5 x blur, written back into bgr.
		Core.addWeighted(bgr, p.getStrength(), blur, 1.0 - p.getStrength(), 0, bgr);
		blur.release();
		setResult(i2p, withAlphaOf(bgr, src));
	}
}
