/*
 * WMV2 video through the qscale helper, with wmav2 audio at 192k; wmav1 and wmav2 are the audio
 * names handed to the superclass.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Windows Media video (WMV2) with WMA audio. */
public class CodecWmv extends OutputCodecVideo {

	public static final String NAME = "WMV";

	public CodecWmv() {
		super(NAME, "wmv", 1.5, Arrays.asList("-c:a", "wmav2", "-b:a", "192k"), "wmav1", "wmav2");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return qscaleArgs("wmv2");
	}
}
