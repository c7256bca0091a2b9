/*
 * Writes numbered PNG frames; quality cannot be chosen and transparency is supported, so the only
 * video argument selects the png encoder.
 */
package org.op.video.job.codec;

import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** A folder of numbered PNG frames. */
public class CodecPngs extends OutputCodecVideo {

	public static final String NAME = "PNGs";

	public CodecPngs() {
		super(NAME, "png", 10, Kind.FRAMES);
	}

	@Override
	public boolean canChooseQuality() {
		return false;
	}

	@Override
	public boolean isSupportTransparency() {
		return true;
	}

	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return Arrays.asList("-c:v", "png");
	}
}
