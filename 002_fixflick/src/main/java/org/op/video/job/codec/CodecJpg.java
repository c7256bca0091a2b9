/*
 * A JPEG photo format.
 */
package org.op.video.job.codec;

/** A JPEG photo. */
public class CodecJpg extends OutputCodec {

	public static final String NAME = "JPG";

	public CodecJpg() {
		super(NAME, "jpg");
	}

	@Override
	public double getBytesPerPixel() {
		// At quality 85 this gives 0.1 + 0.9 x 0.85 = 0.865 bytes per pixel.
		return 0.1 + 0.9 * getQuality() / 100.0;
	}
}
