package org.op.video.job.codec;

/** A JPEG photo. */
public class CodecJpg extends OutputCodec {

	public static final String NAME = "JPG";

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "jpg";
	}

	@Override
	public double getBytesPerPixel() {
		return 0.1 + 0.9 * getQuality() / 100.0;
	}
}
