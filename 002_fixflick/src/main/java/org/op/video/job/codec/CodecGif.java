package org.op.video.job.codec;

/** Animated GIF (palette, no audio) with loop count and final delay. */
public class CodecGif extends OutputCodecVideo {

	public static final String NAME = "GIF";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "gif";
	}

	@Override
	protected double getBitrateFactor() {
		return 4;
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
