package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Windows Media video (WMV2) with WMA audio. */
public class CodecWmv extends OutputCodecVideo {

	public static final String NAME = "WMV";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "wmv";
	}

	@Override
	protected double getBitrateFactor() {
		return 1.5;
	}

	@Override
	public boolean hasAudio() {
		return true;
	}

	@Override
	public boolean supportsMeta(String key) {
		return isMetaKey(key);
	}

	@Override
	public boolean canCopyAudio(String audioCodec) {
		return matches(audioCodec, "wmav1", "wmav2");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "wmv2", "-q:v", Integer.toString(scaleQuality(31, 2)));
	}

	@Override
	public List<String> getFfmpegAudioArgs() {
		return Arrays.asList("-c:a", "wmav2", "-b:a", "192k");
	}
}
