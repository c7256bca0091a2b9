package org.op.video.job.codec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

import org.op.tools.app.AppFace;
import org.op.video.job.OutputSettings;

/** An output format with its capabilities and quality; the registry creates one by display name. */
public abstract class OutputCodec {

	public static final String OUT_FORMAT_AVI = "AVI (Motion JPEG)";
	public static final int DEFAULT_QUALITY = 85;
	public static final String DEFAULT_VIDEO = "MP4 (H.264)";
	public static final String DEFAULT_PHOTO = "JPG";

	private static final LinkedHashMap<String, Class<? extends OutputCodec>> REGISTRY = new LinkedHashMap<String, Class<? extends OutputCodec>>();
	private static final List<String> PHOTO_NAMES = Collections.unmodifiableList(Arrays.asList(CodecJpg.NAME, CodecPng.NAME));
	private static final List<String> VIDEO_NAMES = Collections.unmodifiableList(Arrays.asList(CodecH264Mp4.NAME, CodecMjpegMov.NAME,
			CodecWebm.NAME, CodecGif.NAME, CodecWmv.NAME, CodecOgg.NAME, OUT_FORMAT_AVI));

	static {
		REGISTRY.put(CodecH264Mp4.NAME, CodecH264Mp4.class);
		REGISTRY.put(CodecMjpegMov.NAME, CodecMjpegMov.class);
		REGISTRY.put(CodecWebm.NAME, CodecWebm.class);
		REGISTRY.put(CodecGif.NAME, CodecGif.class);
		REGISTRY.put(CodecWmv.NAME, CodecWmv.class);
		REGISTRY.put(CodecOgg.NAME, CodecOgg.class);
		REGISTRY.put(OUT_FORMAT_AVI, CodecMjpegAvi.class);
		REGISTRY.put(CodecPngs.NAME, CodecPngs.class);
		REGISTRY.put(CodecJpgs.NAME, CodecJpgs.class);
		REGISTRY.put(CodecApng.NAME, CodecApng.class);
		REGISTRY.put(CodecH264Mp4Animation.NAME, CodecH264Mp4Animation.class);
		REGISTRY.put(CodecWebmAlpha.NAME, CodecWebmAlpha.class);
		REGISTRY.put(CodecJpg.NAME, CodecJpg.class);
		REGISTRY.put(CodecPng.NAME, CodecPng.class);
	}

	private final String displayName;
	private final String fileExtension;
	private int quality = DEFAULT_QUALITY;

	/** A format by its display name and its file extension (without dot). */
	protected OutputCodec(String displayName, String fileExtension) {
		this.displayName = displayName;
		this.fileExtension = fileExtension;
	}

	/** A new codec for the display name; an unknown or null name gives MP4 (H.264). */
	public static OutputCodec getCodec(String displayName) {
		Class<? extends OutputCodec> c = displayName == null ? null : REGISTRY.get(displayName);
		if (c == null) {
			c = CodecH264Mp4.class;
		}
		try {
			return c.getDeclaredConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean isKnown(String displayName) {
		return displayName != null && REGISTRY.containsKey(displayName);
	}

	/** Every registered display name. */
	public static List<String> getNames() {
		return new ArrayList<String>(REGISTRY.keySet());
	}

	/** The formats the application offers for photos or videos (all built-in ones without an application face). */
	public static List<String> getAppCodecNames(boolean image) {
		try {
			AppFace f = AppFace.get();
			if (f != null && f.getFeatures() != null) {
				List<String> l = image ? f.getFeatures().getPhotoCodecs() : f.getFeatures().getVideoCodecs();
				if (l != null && !l.isEmpty()) {
					return l;
				}
			}
		} catch (RuntimeException e) {
			// no application face (library use): fall back to the built-in lists
		}
		return image ? PHOTO_NAMES : VIDEO_NAMES;
	}

	/** The first format the application offers for the kind of input. */
	public static String getDefaultName(boolean image) {
		List<String> l = getAppCodecNames(image);
		String n = l.isEmpty() ? null : l.get(0);
		return isKnown(n) ? n : image ? DEFAULT_PHOTO : DEFAULT_VIDEO;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The file extension without dot. */
	public String getFileExtension() {
		return fileExtension;
	}

	public int getQuality() {
		return quality;
	}

	/** 1..100; values outside are clamped. */
	public void setQuality(int q) {
		quality = Math.max(1, Math.min(100, q));
	}

	public boolean canChooseQuality() {
		return true;
	}

	/** Whether a delay on the last frame can be set (animations). */
	public boolean canAddDelay() {
		return false;
	}

	public boolean isSupportEndlessLoop() {
		return false;
	}

	public boolean isSupportTransparency() {
		return false;
	}

	/** Whether the output is a folder of numbered images. */
	public boolean isVideoAsFrames() {
		return false;
	}

	/** Keys "metaartist", "metacopyright", "metacomment", "metatitle". */
	public boolean supportsMeta(String key) {
		return false;
	}

	/** Whether the format carries an audio track. */
	public boolean hasAudio() {
		return false;
	}

	/** Whether width and height must be even (4:2:0 chroma). */
	public boolean needsEvenSize() {
		return false;
	}

	/** Whether source audio in this codec (ffprobe codec name) can be copied unchanged into the container. */
	public boolean canCopyAudio(String audioCodec) {
		return false;
	}

	/** Average bytes per pixel of a written still image, for the size estimate. */
	public double getBytesPerPixel() {
		return 3;
	}

	/** The ffmpeg output arguments of the video stream (encoder, quality, pixel format); none for photo formats. */
	public List<String> getFfmpegVideoArgs(OutputSettings os) {
		return new ArrayList<String>();
	}

	/** The ffmpeg output arguments of the audio stream (used when hasAudio()). */
	public List<String> getFfmpegAudioArgs() {
		return new ArrayList<String>();
	}

	/** The quality 1..100 mapped linearly onto worst..best and rounded (for crf and qscale values). */
	protected int scaleQuality(int worst, int best) {
		return (int) Math.round(worst + (best - worst) * (getQuality() - 1) / 99.0);
	}

	/** Helper for supportsMeta: true for the four known keys. */
	protected static boolean isMetaKey(String key) {
		return "metaartist".equals(key) || "metacopyright".equals(key) || "metacomment".equals(key) || "metatitle".equals(key);
	}

	/** Helper for canCopyAudio: whether the codec name is one of the names or starts with a prefix ending in '*'. */
	protected static boolean matches(String audioCodec, String... names) {
		if (audioCodec == null) {
			return false;
		}
		String a = audioCodec.toLowerCase();
		for (String n : names) {
			if (n.endsWith("*") ? a.startsWith(n.substring(0, n.length() - 1)) : a.equals(n)) {
				return true;
			}
		}
		return false;
	}
}
