package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Animated PNG with transparency, loop count and final delay. */
public class CodecApng extends OutputCodecVideo {

	public static final String NAME = "APNG";

	public CodecApng() {
		super(NAME, "png", 8, Kind.ANIMATION);
	}

	/** The plays (0 forever) and the final delay from the settings. */
	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		int n = os.getLoopCount();
		return Arrays.asList("-c:v", "apng", "-f", "apng", "-plays", Integer.toString(n < 0 ? 1 : n), "-final_delay",
				Math.max(0, os.getFinalDelayMs()) + "/1000");
	}
}
