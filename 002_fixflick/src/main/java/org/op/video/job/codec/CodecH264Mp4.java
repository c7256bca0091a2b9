/*
 * H.264 in MP4: AAC at 192k as audio arguments, the x264 helper for video, and the listed audio
 * codec names handed to the superclass.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** H.264 video in MP4 with AAC audio. */
public class CodecH264Mp4 extends OutputCodecVideo {

	public static final String NAME = "MP4 (H.264)";

	public CodecH264Mp4() {
		super(NAME, "mp4", 1, Arrays.asList("-c:a", "aac", "-b:a", "192k"), "aac", "mp3", "ac3", "eac3", "alac");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return x264Args();
	}
}
