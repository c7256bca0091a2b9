package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** A folder of numbered PNG frames. */
public class CodecPngs extends OutputCodecVideo {

	public static final String NAME = "PNGs";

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
		return 10;
	}

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	@Override
	public boolean isVideoAsFrames() {
		return true;
	}

	@Override
	public boolean needsEvenSize() {
		return false;
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "png");
	}
}
