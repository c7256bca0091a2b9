/*
 * Theora in Ogg, with Vorbis audio at -q:a 5.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Theora video in Ogg with Vorbis audio. */
public class CodecOgg extends OutputCodecVideo {

	public static final String NAME = "OGG";

	public CodecOgg() {
		super(NAME, "ogv", 1.5, Arrays.asList("-c:a", "libvorbis", "-q:a", "5"), "vorbis", "opus", "flac");
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		// Theora's -q:v runs from 0 to 10; the default quality 85 gives round(10 x 84 / 99) = 8.
		return Arrays.asList("-c:v", "libtheora", "-q:v", Integer.toString(scaleQuality(0, 10)));
	}
}
