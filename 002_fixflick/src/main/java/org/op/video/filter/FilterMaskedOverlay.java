package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.processor.Image2Process;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

/**
 * The cinemagraph step: out = frame x mask + still x (1 - mask), with the painted mask (white = the video moves)
 * and the still frame of the part, both scaled to the frame. Runs first, so later filters treat both alike.
 */
public class FilterMaskedOverlay extends FilterBase {

	public static final int MAX_MASK_SIZE = 1000;

	private final JobPartMaskedOverlay part;

	public FilterMaskedOverlay() {
		this(null);
	}

	public FilterMaskedOverlay(JobPartMaskedOverlay part) {
		this.part = part;
	}

	protected JobPartMaskedOverlay getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getMaskedOverlay();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartMaskedOverlay p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		float[] mask = p.getMask();
		if (mask == null || mask.length == 0) {
			return;
		}
		Mat still = p.getOverlay();
		if (CvTools.isEmpty(still)) {
			return;
		}
		Mat frame = i2p.getMat();
		Mat m = maskMat(mask, i2p, frame);
		if (m == null) {
			return;
		}
		Mat stillSized = CvTools.resize(still, frame.size());
		Mat stillTyped = stillSized;
		if (stillSized.channels() != frame.channels()) {
			stillTyped = frame.channels() == 4 ? CvTools.toBgra(stillSized) : CvTools.toBgr(stillSized);
		}
		Mat out = lerp(stillTyped, frame, m);
		if (stillTyped != stillSized) {
			stillTyped.release();
		}
		stillSized.release();
		m.release();
		setResult(i2p, out);
	}

	/** The mask as CV_32F at the frame's size; null when its size cannot be worked out. */
	private static Mat maskMat(float[] mask, Image2Process i2p, Mat frame) {
		Size src = i2p.getJob() == null ? null : i2p.getJob().getOriginalSize();
		double aspect = src != null && src.width > 0 && src.height > 0 ? src.width / src.height
				: frame.width() / (double) frame.height();
		int w = 0;
		int h = 0;
		if (src != null && src.width > 0) {
			Size ms = src;
			if (src.width > MAX_MASK_SIZE || src.height > MAX_MASK_SIZE) {
				ms = CvTools.fitIn(src.width, src.height, MAX_MASK_SIZE, MAX_MASK_SIZE);
			}
			w = (int) Math.round(ms.width);
			h = (int) Math.round(ms.height);
		}
		if (w * h != mask.length) {
			w = (int) Math.round(Math.sqrt(mask.length * aspect));
			h = w > 0 ? mask.length / w : 0;
			if (w * h != mask.length) {
				return null;
			}
		}
		Mat m = new Mat(h, w, CvType.CV_32F);
		m.put(0, 0, mask);
		if (w == frame.width() && h == frame.height()) {
			return m;
		}
		Mat r = new Mat();
		Imgproc.resize(m, r, frame.size(), 0, 0, Imgproc.INTER_LINEAR);
		m.release();
		return r;
	}
}
