package org.op.video.job.codec;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

/** A moving-picture output format; estimates its bitrate from size, frame rate and quality. */
public abstract class OutputCodecVideo extends OutputCodec {

	/** Bitrate relative to H.264 at the same quality. */
	protected abstract double getBitrateFactor();

	@Override
	public boolean needsEvenSize() {
		return true;
	}

	/** The expected video bitrate in kbit/s. */
	public int getOutputBitratePerSecond(Job job) {
		OutputSettings os = job.getOutputSettings();
		double q = (canChooseQuality() ? getQuality() : DEFAULT_QUALITY) / 100.0;
		double bitsPerPixel = 0.01 + 0.25 * q * q;
		double fps = os.getOutFps() > 0 ? os.getOutFps() : job.getFps();
		return (int) Math.round((double) os.getOutWidth() * os.getOutHeight() * fps * bitsPerPixel * getBitrateFactor() / 1000.0);
	}
}
