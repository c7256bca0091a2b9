package org.op.video.job.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

/** A moving-picture output format; estimates its bitrate from size, frame rate and quality. */
public abstract class OutputCodecVideo extends OutputCodec {

	/** A movie (meta data, even size), an animation (delay, loop, transparency, no quality choice) or numbered frames. */
	protected enum Kind {
		MOVIE, ANIMATION, FRAMES
	}

	/** Bitrate relative to H.264 at the same quality. */
	private final double bitrateFactor;
	private final Kind kind;
	private final List<String> audioArgs;
	private final String[] copyableAudio;

	/** A format without audio. */
	protected OutputCodecVideo(String displayName, String fileExtension, double bitrateFactor, Kind kind) {
		this(displayName, fileExtension, bitrateFactor, kind, Collections.<String>emptyList());
	}

	/** A movie with audio encoded by audioArgs; source audio named in copyableAudio (see matches) is taken over unchanged. */
	protected OutputCodecVideo(String displayName, String fileExtension, double bitrateFactor, List<String> audioArgs, String... copyableAudio) {
		this(displayName, fileExtension, bitrateFactor, Kind.MOVIE, audioArgs, copyableAudio);
	}

	private OutputCodecVideo(String displayName, String fileExtension, double bitrateFactor, Kind kind, List<String> audioArgs,
			String... copyableAudio) {
		super(displayName, fileExtension);
		this.bitrateFactor = bitrateFactor;
		this.kind = kind;
		this.audioArgs = audioArgs;
		this.copyableAudio = copyableAudio;
	}

	@Override
	public boolean canChooseQuality() {
		return kind != Kind.ANIMATION;
	}

	@Override
	public boolean canAddDelay() {
		return kind == Kind.ANIMATION;
	}

	@Override
	public boolean isSupportEndlessLoop() {
		return kind == Kind.ANIMATION;
	}

	@Override
	public boolean isSupportTransparency() {
		return kind == Kind.ANIMATION;
	}

	@Override
	public boolean isVideoAsFrames() {
		return kind == Kind.FRAMES;
	}

	@Override
	public boolean supportsMeta(String key) {
		return kind == Kind.MOVIE && isMetaKey(key);
	}

	@Override
	public boolean hasAudio() {
		return !audioArgs.isEmpty();
	}

	@Override
	public boolean needsEvenSize() {
		return kind == Kind.MOVIE;
	}

	@Override
	public boolean canCopyAudio(String audioCodec) {
		return matches(audioCodec, copyableAudio);
	}

	@Override
	public List<String> getFfmpegAudioArgs() {
		return new ArrayList<String>(audioArgs);
	}

	/** "-c:v" encoder "-q:v" with the quality mapped onto qscale 31..2, then the more arguments. */
	protected List<String> qscaleArgs(String encoder, String... more) {
		List<String> a = new ArrayList<String>(Arrays.asList("-c:v", encoder, "-q:v", Integer.toString(scaleQuality(31, 2))));
		a.addAll(Arrays.asList(more));
		return a;
	}

	/** H.264 with the quality mapped onto crf 51..18, in yuv420p, ready to play while loading. */
	protected List<String> x264Args() {
		return Arrays.asList("-c:v", "libx264", "-preset", "medium", "-crf", Integer.toString(scaleQuality(51, 18)), "-pix_fmt", "yuv420p", "-movflags",
				"+faststart");
	}

	/** The expected video bitrate in kbit/s. */
	public int getOutputBitratePerSecond(Job job) {
		OutputSettings os = job.getOutputSettings();
		double q = (canChooseQuality() ? getQuality() : DEFAULT_QUALITY) / 100.0;
		double bitsPerPixel = 0.01 + 0.25 * q * q;
		double fps = os.getOutFps() > 0 ? os.getOutFps() : job.getFps();
		return (int) Math.round((double) os.getOutWidth() * os.getOutHeight() * fps * bitsPerPixel * bitrateFactor / 1000.0);
	}
}
