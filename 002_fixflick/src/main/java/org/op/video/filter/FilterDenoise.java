/*
 * Denoises a BGR copy of the image with OpenCV's colour non-local-means filter and restores the
 * source alpha. In multi-frame mode the instance keeps a clone of its last result and that frame's
 * index. Frames must therefore pass through one instance in index order. The kept frame is
 * replaced on each multi-frame call, even when no averaging took place.
 */
package org.op.video.filter;

import org.op.video.job.jobparts.JobPartNoise;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;
import org.opencv.photo.Photo;

/**
 * Non-local-means denoising (h = 2.5 x strength; smaller windows in preview). With multiFrames, outside preview
 * and on consecutive frames, still areas are also averaged with the previous result.
 */
public class FilterDenoise extends FilterBase {

	private final JobPartNoise part;
	private Mat previous;
	private int previousFrame = -2;

	public FilterDenoise() {
		this(null);
	}

	public FilterDenoise(JobPartNoise part) {
		this.part = part;
	}

	protected JobPartNoise getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getNoise();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartNoise p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p) || p.getStrength() <= 0) {
			return;
		}
		Mat src = i2p.getMat();
		Mat bgr = toBgr(src);
		float hv = (float) (2.5 * p.getStrength());
		Mat den = new Mat();
		// Template window 7 and search window 21 in full mode, 5 and 11 in preview, which is
		// faster.
		Photo.fastNlMeansDenoisingColored(bgr, den, hv, hv, isPreview() ? 5 : 7, isPreview() ? 11 : 21);
		bgr.release();
		if (p.isMultiFrames() && !isPreview()) {
			// Averaging only applies when the stored result is from the directly preceding frame
			// and has the same size.
			if (previous != null && previousFrame == i2p.getFrameIndex() - 1 && previous.size().equals(den.size())) {
				Mat diff = new Mat();
				Core.absdiff(den, previous, diff);
				Mat gray = new Mat();
				Imgproc.cvtColor(diff, gray, Imgproc.COLOR_BGR2GRAY);
				Mat still = new Mat();
				// A pixel counts as still when its gray difference to the previous result is at
				// most h; strength 4 gives h 10.
				Core.compare(gray, new Scalar(hv), still, Core.CMP_LE);
				Mat avg = new Mat();
				Core.addWeighted(den, 0.5, previous, 0.5, 0, avg);
				avg.copyTo(den, still);
				diff.release();
				gray.release();
				still.release();
				avg.release();
			}
			if (previous != null) {
				previous.release();
			}
			// A clone is kept because den is handed to setResult and then belongs to the image.
			previous = den.clone();
			previousFrame = i2p.getFrameIndex();
		}
		setResult(i2p, withAlphaOf(den, src));
	}
}
