package org.op.video.job.codec;

import java.util.List;

import org.op.video.job.OutputSettings;

/** H.264 video in MP4 without audio, for animated photos. */
public class CodecH264Mp4Animation extends OutputCodecVideo {

	public static final String NAME = "MP4 (H.264 - animation)";

	public CodecH264Mp4Animation() {
		super(NAME, "mp4", 1, Kind.MOVIE);
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return x264Args();
	}
}
