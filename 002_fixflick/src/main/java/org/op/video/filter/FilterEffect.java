/*
 * Runs the named effect from a shared library on a clone of the image and blends that clone over
 * the original with ImageBlending, using the part's mode and opacity.
 */
package org.op.video.filter;

import org.op.opencv.effects.Effect;
import org.op.opencv.effects.EffectsLibrary;
import org.op.opencv.effects.ImageBlending;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/** Applies the chosen effect and blends it over the image with the part's blend mode and opacity. */
public class FilterEffect extends FilterBase {

	/**
	 * Static, so all instances share one library.
	 */
	private static final EffectsLibrary EFFECTS = new EffectsLibrary();

	private final JobPartEffect part;

	public FilterEffect() {
		this(null);
	}

	public FilterEffect(JobPartEffect part) {
		this.part = part;
	}

	protected JobPartEffect getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getEffect();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartEffect p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p) || p.getOpacity() <= 0) {
			return;
		}
		Effect e = EFFECTS.getEffect(p.getEffectName());
		if (e == null) {
			return;
		}
		Mat src = i2p.getMat();
		Mat top = src.clone();
		e.filter(top, 1.0);
		int idx = p.getBlendMode();
		// An index outside ImageBlending.MODES falls back to normal blending.
		int mode = idx >= 0 && idx < ImageBlending.MODES.length ? ImageBlending.MODES[idx] : ImageBlending.NORMAL;
		Mat out = ImageBlending.blend(src, top, mode, p.getOpacity());
		top.release();
		setResult(i2p, out);
	}
}
