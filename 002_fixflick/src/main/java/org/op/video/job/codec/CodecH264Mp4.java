package org.op.video.job.codec;

/** H.264 video in MP4 with AAC audio. */
public class CodecH264Mp4 extends OutputCodecVideo {

	public static final String NAME = "MP4 (H.264)";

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
	public boolean hasAudio() {
		return true;
	}

	@Override
	public boolean supportsMeta(String key) {
		return isMetaKey(key);
	}

	@Override
	public boolean canCopyAudio(String audioCodec) {
		return matches(audioCodec, "aac", "mp3", "ac3", "eac3", "alac");
	}
}
