package org.op.video.job.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.op.video.job.OutputSettings;

/** Animated GIF (palette, no audio) with loop count and final delay. */
public class CodecGif extends OutputCodecVideo {

	public static final String NAME = "GIF";

	public CodecGif() {
		super(NAME, "gif", 4, Kind.ANIMATION);
	}

	/** Palette per clip; the loop count (-1 once, 0 forever, n plays) and the final delay from the settings. */
	@Override
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		int n = os.getLoopCount();
		List<String> a = new ArrayList<String>(Arrays.asList("-vf", "split[a][b];[a]palettegen=stats_mode=diff[p];[b][p]paletteuse=dither=sierra2_4a",
				"-c:v", "gif", "-loop", Integer.toString(n < 0 || n == 1 ? -1 : Math.max(0, n - 1))));
		if (os.getFinalDelayMs() > 0) {
			a.add("-final_delay");
			a.add(Integer.toString(os.getFinalDelayMs() / 10));
		}
		return a;
	}
}
