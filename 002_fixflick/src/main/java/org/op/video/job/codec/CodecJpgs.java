package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** A folder of numbered JPEG frames. */
public class CodecJpgs extends OutputCodecVideo {

	public static final String NAME = "JPGs";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "jpg";
	}

	@Override
	protected double getBitrateFactor() {
		return 5;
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
		return Arrays.asList("-c:v", "mjpeg", "-q:v", Integer.toString(scaleQuality(31, 2)));
	}
}
