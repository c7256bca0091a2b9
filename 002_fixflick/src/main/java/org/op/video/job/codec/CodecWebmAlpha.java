package org.op.video.job.codec;

/** VP9 video with transparency in WebM, without audio. */
public class CodecWebmAlpha extends OutputCodecVideo {

	public static final String NAME = "WebM (+alpha)";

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
		return 1;
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	@Override
	public boolean supportsMeta(String key) {
		return isMetaKey(key);
	}
}
