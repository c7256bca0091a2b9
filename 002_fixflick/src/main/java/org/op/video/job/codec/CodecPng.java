/*
 * A lossless PNG photo format: quality cannot be chosen and alpha is supported.
 */
package org.op.video.job.codec;

/** A PNG photo (with transparency). */
public class CodecPng extends OutputCodec {

	public static final String NAME = "PNG";

	public CodecPng() {
		super(NAME, "png");
	}

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	@Override
	public double getBytesPerPixel() {
		// A fixed 2 bytes per pixel, so 1920x1080 is estimated at 4050 KB.
		return 2;
	}
}
