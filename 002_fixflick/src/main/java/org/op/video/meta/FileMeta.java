/*
 * Holds what the job list knows about one input file: forImage or forVideo fill it from a decoded
 * photo or a probed video, and the camera model is set afterwards. getMetaInfo turns it into a
 * one-line summary whose form depends on the image flag. toText and fromText round-trip it through
 * key=value lines, one per non-null field.
 */
package org.op.video.meta;

import java.util.Locale;

/** What a job list shows about an input file; stored as text in the meta cache (toText/fromText). */
public class FileMeta {

	/**
	 * The image flag picks the short summary form; fps, durationMs and both codecs are only filled
	 * by forVideo, so for images they stay 0 or null.
	 */
	private boolean image;
	private int width;
	private int height;
	private double fps;
	private long durationMs;
	private String videoCodec;
	private String audioCodec;
	private String format;
	private String cameraModel;

	public FileMeta() {
	}

	public static FileMeta forImage(int width, int height, String format) {
		FileMeta m = new FileMeta();
		m.image = true;
		m.width = width;
		m.height = height;
		m.format = format;
		return m;
	}

	/**
	 * The image flag stays false, so getMetaInfo prints the video form.
	 */
	public static FileMeta forVideo(int width, int height, double fps, long durationMs, String videoCodec,
			String audioCodec, String format) {
		FileMeta m = new FileMeta();
		m.width = width;
		m.height = height;
		m.fps = fps;
		m.durationMs = durationMs;
		m.videoCodec = videoCodec;
		m.audioCodec = audioCodec;
		m.format = format;
		return m;
	}

	/** One line, e.g. "1920x1080, 29.97 fps, 00:01:23, H264/AAC" or "4000x3000 JPG". */
	public String getMetaInfo() {
		StringBuilder sb = new StringBuilder();
		sb.append(width).append("x").append(height);
		if (image) {
			if (format != null && !format.isEmpty()) {
				sb.append(" ").append(format.toUpperCase(Locale.ROOT));
			}
			return sb.toString();
		}
		// Locale.ROOT keeps a dot as the decimal mark whatever the user's locale, e.g. 29.97 and
		// not 29,97.
		sb.append(", ").append(String.format(Locale.ROOT, "%.2f", fps)).append(" fps");
		// Whole seconds, truncated: 83999 ms gives s = 83, printed as 00:01:23; hours are not
		// wrapped, so 100 hours prints as 100:00:00.
		long s = durationMs / 1000;
		sb.append(", ").append(String.format(Locale.ROOT, "%02d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60));
		// The audio codec is only shown after a video codec, so a video with audio but no video
		// codec shows neither.
		if (videoCodec != null) {
			sb.append(", ").append(videoCodec.toUpperCase(Locale.ROOT));
			if (audioCodec != null) {
				sb.append("/").append(audioCodec.toUpperCase(Locale.ROOT));
			}
		}
		return sb.toString();
	}

	/** key=value lines holding every field. */
	public String toText() {
		StringBuilder sb = new StringBuilder();
		line(sb, "image", String.valueOf(image));
		line(sb, "width", String.valueOf(width));
		line(sb, "height", String.valueOf(height));
		line(sb, "fps", String.valueOf(fps));
		line(sb, "durationMs", String.valueOf(durationMs));
		line(sb, "videoCodec", videoCodec);
		line(sb, "audioCodec", audioCodec);
		line(sb, "format", format);
		line(sb, "cameraModel", cameraModel);
		return sb.toString();
	}

	/** Parses what toText wrote; null for null or unreadable text. */
	public static FileMeta fromText(String text) {
		// Quick reject: every text toText writes has a width line, so anything without one is
		// taken as unreadable.
		if (text == null || !text.contains("width=")) {
			return null;
		}
		FileMeta m = new FileMeta();
		try {
			// Splits on the same newline toText ends each pair with.
			for (String l : text.split("\n")) {
				int eq = l.indexOf('=');
				// Skips lines with no '=' or an empty key; only the first '=' splits, so a value
				// may itself contain '='.
				if (eq <= 0) {
					continue;
				}
				String k = l.substring(0, eq);
				String v = l.substring(eq + 1);
				if (k.equals("image")) {
					// parseBoolean does not throw; any value other than "true" in any case gives
					// false.
					m.image = Boolean.parseBoolean(v);
				} else if (k.equals("width")) {
					m.width = Integer.parseInt(v);
				} else if (k.equals("height")) {
					m.height = Integer.parseInt(v);
				} else if (k.equals("fps")) {
					m.fps = Double.parseDouble(v);
				} else if (k.equals("durationMs")) {
					m.durationMs = Long.parseLong(v);
				} else if (k.equals("videoCodec")) {
					m.videoCodec = v;
				} else if (k.equals("audioCodec")) {
					m.audioCodec = v;
				} else if (k.equals("format")) {
					m.format = v;
				} else if (k.equals("cameraModel")) {
					m.cameraModel = v;
				}
			}
		} catch (NumberFormatException ex) {
			// One unparsable number discards the whole record rather than returning a half-filled
			// one.
			return null;
		}
		// Keys that were absent keep their defaults: false, 0, or null.
		return m;
	}

	private static void line(StringBuilder sb, String k, String v) {
		if (v != null) {
			// Null fields are left out, so fromText leaves them null; newlines in a value become
			// spaces so the pair stays on one line for the split in fromText.
			sb.append(k).append('=').append(v.replace('\n', ' ')).append('\n');
		}
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public String getCameraModel() {
		return cameraModel;
	}

	public void setCameraModel(String cameraModel) {
		this.cameraModel = cameraModel;
	}
}
