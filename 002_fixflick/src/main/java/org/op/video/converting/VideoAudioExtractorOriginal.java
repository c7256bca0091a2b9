/*
 * Copies the first audio stream without re-encoding and picks the extension from the decoder name
 * in the job's video info, so the container matches the copied codec.
 */
package org.op.video.converting;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;

/** Copies the audio stream unchanged into a container that fits its codec. */
public class VideoAudioExtractorOriginal extends VideoAudioExtractor {

	public VideoAudioExtractorOriginal(Job job) {
		super(job);
	}

	@Override
	public String getExtension() {
		String c = null;
		if (job.getVideoInfo() != null) {
			AudioStreamInfo a = job.getVideoInfo().getAudio();
			c = a == null ? null : a.getDecoderFormat();
		}
		// Without video info, audio info or a decoder name, the Matroska audio extension is used,
		// as it is for any codec not listed below.
		if (c == null) {
			return "mka";
		}
		if (c.equals("aac") || c.equals("alac")) {
			return "m4a";
		}
		if (c.equals("mp3") || c.equals("mp2") || c.equals("ac3") || c.equals("flac") || c.equals("opus")) {
			return c;
		}
		if (c.equals("vorbis")) {
			return "ogg";
		}
		if (c.startsWith("pcm_")) {
			return "wav";
		}
		if (c.equals("eac3")) {
			return "eac3";
		}
		if (c.startsWith("wma")) {
			return "wma";
		}
		return "mka";
	}

	@Override
	protected List<String> getCodecArgs() {
		return Arrays.asList("-c:a", "copy");
	}
}
