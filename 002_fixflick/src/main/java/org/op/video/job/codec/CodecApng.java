package org.op.video.job.codec;

/** Animated PNG with transparency, loop count and final delay. */
public class CodecApng extends OutputCodecVideo {

	public static final String NAME = "APNG";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "png";
	}

	@Override
	protected double getBitrateFactor() {
		return 8;
	}

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	public boolean canAddDelay() {
		return true;
	}

	@Override
	public boolean isSupportEndlessLoop() {
		return true;
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	@Override
	public boolean needsEvenSize() {
		return false;
	}
}
