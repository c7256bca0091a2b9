package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** VP9 video in WebM with Opus audio. */
public class CodecWebm extends OutputCodecVideo {

	public static final String NAME = "WebM";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "webm";
	}

	@Override
	protected double getBitrateFactor() {
		return 0.8;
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
		return matches(audioCodec, "opus", "vorbis");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "libvpx-vp9", "-b:v", "0", "-crf", Integer.toString(scaleQuality(63, 10)), "-deadline", "good",
				"-cpu-used", "4", "-row-mt", "1", "-pix_fmt", "yuv420p");
	}

	@Override
	public List<String> getFfmpegAudioArgs() {
		return Arrays.asList("-c:a", "libopus", "-b:a", "128k");
	}
}
