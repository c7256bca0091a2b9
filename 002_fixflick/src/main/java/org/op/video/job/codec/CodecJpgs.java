/*
 * Writes numbered JPEG frames (Kind.FRAMES), with video arguments from the qscale helper using the
 * mjpeg encoder.
 */
package org.op.video.job.codec;

import java.util.List;

import org.op.video.job.OutputSettings;

/** A folder of numbered JPEG frames. */
public class CodecJpgs extends OutputCodecVideo {

	public static final String NAME = "JPGs";

	public CodecJpgs() {
		super(NAME, "jpg", 5, Kind.FRAMES);
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return qscaleArgs("mjpeg");
	}
}
