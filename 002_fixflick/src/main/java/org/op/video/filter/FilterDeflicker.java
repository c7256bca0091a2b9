/*
 * Rescales each frame toward the average mean luma of recent frames. This history lives in the
 * instance, so one instance must see a run's frames in index order. Frames are left unchanged when
 * they are the first of a run, have a mean luma of 1 or less, or deviate beyond the threshold.
 */
package org.op.video.filter;

import java.util.ArrayDeque;

import org.op.video.job.jobparts.JobPartFlicker;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.imgproc.Imgproc;

/**
 * Evens out brightness: over consecutive frames, a frame whose mean luma differs from the mean of the last
 * 2 x window + 1 frames by at most threshold percent is scaled to that mean.
 */
public class FilterDeflicker extends FilterBase {

	private final JobPartFlicker part;
	private final ArrayDeque<Double> history = new ArrayDeque<Double>();
	/**
	 * Starting at -2 means no frame index can follow it, so the first call always starts a new
	 * run.
	 */
	private int lastFrame = -2;

	public FilterDeflicker() {
		this(null);
	}

	public FilterDeflicker(JobPartFlicker part) {
		this.part = part;
	}

	protected JobPartFlicker getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getFlicker();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartFlicker p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		Mat src = i2p.getMat();
		Mat gray = new Mat();
		if (src.channels() == 1) {
			src.copyTo(gray);
		} else {
			Imgproc.cvtColor(src, gray, src.channels() == 4 ? Imgproc.COLOR_BGRA2GRAY : Imgproc.COLOR_BGR2GRAY);
		}
		double luma = Core.mean(gray).val[0];
		gray.release();
		// A skipped or repeated index clears the history, so averages never mix unrelated runs.
		if (i2p.getFrameIndex() != lastFrame + 1) {
			history.clear();
		}
		lastFrame = i2p.getFrameIndex();
		history.addLast(luma);
		while (history.size() > 2 * Math.max(1, p.getWindow()) + 1) {
			history.removeFirst();
		}
		double sum = 0;
		for (double v : history) {
			sum += v;
		}
		double target = sum / history.size();
		// Example: luma 100 and target 104 is a 4% deviation; with threshold 5 the frame is scaled
		// by 1.04, with threshold 3 it is left unchanged.
		if (luma <= 1 || history.size() < 2 || Math.abs(target - luma) / luma * 100.0 > p.getThreshold()) {
			return;
		}
		Mat bgr = toBgr(src);
		// Scales the frame in place; 8-bit values saturate at 255.
		bgr.convertTo(bgr, -1, target / luma, 0);
		setResult(i2p, withAlphaOf(bgr, src));
	}
}
