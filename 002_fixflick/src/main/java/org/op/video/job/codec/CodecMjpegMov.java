/*
 * Uses the same Motion JPEG video arguments as the AVI format but in MOV, with PCM audio; "pcm_*"
 * is the prefix form that OutputCodec.matches accepts.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Motion JPEG video in QuickTime MOV with PCM audio. */
public class CodecMjpegMov extends OutputCodecVideo {

	public static final String NAME = "MOV (Motion JPEG)";

	public CodecMjpegMov() {
		super(NAME, "mov", 6, Arrays.asList("-c:a", "pcm_s16le"), "aac", "mp3", "alac", "pcm_*");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return qscaleArgs("mjpeg", "-pix_fmt", "yuvj422p");
	}
}
