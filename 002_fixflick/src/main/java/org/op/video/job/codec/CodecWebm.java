package org.op.video.job.codec;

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
}
