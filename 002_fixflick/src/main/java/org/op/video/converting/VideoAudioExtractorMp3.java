/*
 * Supplies the MP3 extension and the libmp3lame variable-quality arguments that the base class
 * appends to its ffmpeg command.
 */
package org.op.video.converting;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.Job;

/** Extracts the audio as MP3 (LAME VBR quality 2). */
public class VideoAudioExtractorMp3 extends VideoAudioExtractor {

	public VideoAudioExtractorMp3(Job job) {
		super(job);
	}

	@Override
	public String getExtension() {
		return "mp3";
	}

	@Override
	protected List<String> getCodecArgs() {
		return Arrays.asList("-c:a", "libmp3lame", "-q:a", "2");
	}
}
