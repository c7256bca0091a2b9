/*
 * VP9 in WebM with an alpha channel, built as the MOVIE kind with no audio arguments.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** VP9 video with transparency in WebM, without audio. */
public class CodecWebmAlpha extends OutputCodecVideo {

	public static final String NAME = "WebM (+alpha)";

	public CodecWebmAlpha() {
		super(NAME, "webm", 1, Kind.MOVIE);
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		// yuva420p carries the alpha plane; crf maps as in the plain WebM format, for example 18
		// at quality 85.
		return Arrays.asList("-c:v", "libvpx-vp9", "-b:v", "0", "-crf", Integer.toString(scaleQuality(63, 10)), "-pix_fmt", "yuva420p",
				"-auto-alt-ref", "0");
	}
}
