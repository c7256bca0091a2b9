package org.op.video.job.codec;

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
}
