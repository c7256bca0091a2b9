package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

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

	/** The plays (0 forever) and the final delay from the settings. */
	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		int n = os.getLoopCount();
		return Arrays.asList("-c:v", "apng", "-f", "apng", "-plays", Integer.toString(n < 0 ? 1 : n), "-final_delay",
				Math.max(0, os.getFinalDelayMs()) + "/1000");
	}
}
