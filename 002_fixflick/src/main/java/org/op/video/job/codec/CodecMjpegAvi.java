package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Motion JPEG video in AVI with PCM audio. */
public class CodecMjpegAvi extends OutputCodecVideo {

	public static final String NAME = OUT_FORMAT_AVI;

	@Override
	public String getDisplayName() {
		return NAME;
	}

	@Override
	public String getFileExtension() {
		return "avi";
	}

	@Override
	protected double getBitrateFactor() {
		return 6;
	}

	@Override
	public boolean hasAudio() {
		return true;
	}

	@Override
	public boolean supportsMeta(String key) {
		return isMetaKey(key);
	}

	@Override
	public boolean canCopyAudio(String audioCodec) {
		return matches(audioCodec, "mp3", "ac3", "pcm_*");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "mjpeg", "-q:v", Integer.toString(scaleQuality(31, 2)), "-pix_fmt", "yuvj422p");
	}

	@Override
	public List<String> getFfmpegAudioArgs() {
		return Arrays.asList("-c:a", "pcm_s16le");
	}
}
