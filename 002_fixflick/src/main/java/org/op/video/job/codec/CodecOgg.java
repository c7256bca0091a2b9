package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Theora video in Ogg with Vorbis audio. */
public class CodecOgg extends OutputCodecVideo {

	public static final String NAME = "OGG";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "ogv";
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
		return matches(audioCodec, "vorbis", "opus", "flac");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "libtheora", "-q:v", Integer.toString(scaleQuality(0, 10)));
	}

	@Override
	public List<String> getFfmpegAudioArgs() {
		return Arrays.asList("-c:a", "libvorbis", "-q:a", "5");
	}
}
