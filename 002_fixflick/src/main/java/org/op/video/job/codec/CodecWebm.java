/*
 * VP9 in WebM, with Opus audio at 128k.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** VP9 video in WebM with Opus audio. */
public class CodecWebm extends OutputCodecVideo {

	public static final String NAME = "WebM";

	public CodecWebm() {
		super(NAME, "webm", 0.8, Arrays.asList("-c:a", "libopus", "-b:a", "128k"), "opus", "vorbis");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		// -b:v 0 together with -crf selects VP9 constant-quality mode; crf runs from 63 at quality
		// 1 to 10 at quality 100, and is 18 at the default 85.
		return Arrays.asList("-c:v", "libvpx-vp9", "-b:v", "0", "-crf", Integer.toString(scaleQuality(63, 10)), "-deadline", "good",
				"-cpu-used", "4", "-row-mt", "1", "-pix_fmt", "yuv420p");
	}
}
