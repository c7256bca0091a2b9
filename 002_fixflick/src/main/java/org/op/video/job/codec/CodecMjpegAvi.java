/*
 * Motion JPEG in AVI, named by the shared OUT_FORMAT_AVI constant, with 16-bit PCM audio; video
 * comes from the qscale helper with full-range 4:2:2 yuvj422p pixels.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Motion JPEG video in AVI with PCM audio. */
public class CodecMjpegAvi extends OutputCodecVideo {

	public static final String NAME = OUT_FORMAT_AVI;

	public CodecMjpegAvi() {
		super(NAME, "avi", 6, Arrays.asList("-c:a", "pcm_s16le"), "mp3", "ac3", "pcm_*");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return qscaleArgs("mjpeg", "-pix_fmt", "yuvj422p");
	}
}
