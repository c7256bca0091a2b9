package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** H.264 video in MP4 without audio, for animated photos. */
public class CodecH264Mp4Animation extends OutputCodecVideo {

	public static final String NAME = "MP4 (H.264 - animation)";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "mp4";
	}

	@Override
	protected double getBitrateFactor() {
		return 1;
	}

	@Override
	public boolean supportsMeta(String key) {
		return isMetaKey(key);
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "libx264", "-preset", "medium", "-crf", Integer.toString(scaleQuality(51, 18)), "-pix_fmt", "yuv420p", "-movflags",
				"+faststart");
	}
}
