/*
 * Runs ffprobe with flat key=value output on a media file and turns it into a duration, a tag map
 * and the first video and audio stream. load resets the fields, runs the probe, turns the text
 * into an ordered map with parseFlat and reads that map with parse; analyze and
 * getDuration(String) wrap load. isDecodable lists ffmpeg's codecs once and caches, in a static
 * set, the names of those marked as decodable; each audio stream records whether its codec is in
 * that set.
 */
package org.op.video.processor.ffmpeg.meta;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;

/** What ffprobe tells about a media file: duration, tags, the first video and audio stream. */
public class MediaFileAnalysis {

	/**
	 * Null until the first successful isDecodable call; shared by all instances and guarded by the
	 * class lock.
	 */
	private static Set<String> decodableCodecs = null;

	private String fileName;
	private long durationMs;
	/** The container tags, plus the video stream's tags prefixed "video.". */
	private final Map<String, String> tags = new LinkedHashMap<String, String>();
	private VideoStreamInfo video;
	private AudioStreamInfo audio;

	public MediaFileAnalysis() {
	}

	/** Probes the file; null when ffprobe fails or finds no audio or video stream. */
	public static MediaFileAnalysis analyze(String path) {
		MediaFileAnalysis mfa = new MediaFileAnalysis();
		return mfa.load(path) ? mfa : null;
	}

	/** Probes the file and returns its duration in ms; 0 when it is no playable media. */
	public long getDuration(String path) {
		return load(path) ? durationMs : 0;
	}

	/** Probes the file into this object; false when ffprobe fails or finds no audio or video stream. */
	public boolean load(String path) {
		// Every field is reset first so a reused object holds nothing from an earlier probe when
		// this one fails.
		fileName = path;
		video = null;
		audio = null;
		tags.clear();
		durationMs = 0;
		int[] rc = new int[1];
		String out;
		try {
			out = FfMpegExecutor.run(FfMpegExecutor.ffprobe("-v", "error", "-show_entries",
					"stream=index,codec_type,codec_name,codec_long_name,width,height,r_frame_rate,avg_frame_rate,"
							+ "nb_frames,duration,field_order:stream_tags:stream_side_data=rotation:"
							+ "stream_disposition=attached_pic:format=duration:format_tags",
					"-of", "flat", path), rc);
		} catch (Exception ex) {
			return false;
		}
		if (rc[0] != 0) {
			return false;
		}
		parse(parseFlat(out));
		return video != null || audio != null;
	}

	private void parse(Map<String, String> kv) {
		// The container duration is in seconds; when it is missing or unparsable it becomes 0.
		durationMs = Math.round(parseDouble(kv.get("format.duration")) * 1000.0);
		for (Map.Entry<String, String> e : kv.entrySet()) {
			if (e.getKey().startsWith("format.tags.")) {
				tags.put(e.getKey().substring("format.tags.".length()), e.getValue());
			}
		}
		// Streams are numbered from 0 without gaps, so the loop stops at the first index with no
		// entry.
		for (int i = 0; kv.containsKey("streams.stream." + i + ".index"); i++) {
			String p = "streams.stream." + i + ".";
			String type = kv.get(p + "codec_type");
			int index = (int) parseDouble(kv.get(p + "index"));
			// Only the first video stream that is not an attached picture is taken, so cover art
			// is never treated as the video.
			if ("video".equals(type) && video == null && !"1".equals(kv.get(p + "disposition.attached_pic"))) {
				int rot = (int) Math.round(parseDouble(kv.get(p + "tags.rotate")));
				String r = kv.get(p + "side_data_list.side_data.0.rotation");
				// The side-data rotation, when present, replaces the rotate tag with its sign
				// flipped; e.g. side data -90 gives 90.
				if (r != null) {
					rot = -(int) Math.round(parseDouble(r));
				}
				String rRate = kv.get(p + "r_frame_rate");
				String avgRate = kv.get(p + "avg_frame_rate");
				double rr = parseRational(rRate);
				double ar = parseRational(avgRate);
				double fps = rr;
				// The real frame rate is used unless it is not positive, above 240, or more than
				// twice the average; e.g. r 90/1 with avg 30/1 gives 30.
				if (rr <= 0 || rr > 240 || (ar > 0 && rr > 2 * ar)) {
					fps = ar;
				}
				double dur = parseDouble(kv.get(p + "duration"));
				if (dur <= 0) {
					dur = durationMs / 1000.0;
				}
				video = new VideoStreamInfo(index, kv.get(p + "codec_name"), (int) parseDouble(kv.get(p + "width")),
						(int) parseDouble(kv.get(p + "height")), rot, fps, (long) parseDouble(kv.get(p + "nb_frames")), dur,
						kv.get(p + "field_order"));
			} else if ("audio".equals(type) && audio == null) {
				String codec = kv.get(p + "codec_name");
				audio = new AudioStreamInfo(codec, kv.get(p + "codec_long_name"), isDecodable(codec));
			}
			// Tags are copied only for the chosen video stream; the check sits after the
			// assignment so it applies in the same iteration.
			if (video != null && video.getIndex() == index) {
				for (Map.Entry<String, String> e : kv.entrySet()) {
					if (e.getKey().startsWith(p + "tags.")) {
						tags.put("video." + e.getKey().substring((p + "tags.").length()), e.getValue());
					}
				}
			}
		}
	}

	public String getFileName() {
		return fileName;
	}

	/** Duration in ms. */
	public long getDuration() {
		return durationMs;
	}

	/** The camera model from the tags (e.g. com.apple.quicktime.model), or null. */
	public String getCameraModel() {
		// Tags keep insertion order, so a container tag wins over a video stream tag whose key
		// also ends in "model".
		for (Map.Entry<String, String> e : tags.entrySet()) {
			String k = e.getKey().toLowerCase();
			if (k.endsWith("model") && e.getValue() != null && !e.getValue().trim().isEmpty()) {
				return e.getValue().trim();
			}
		}
		return null;
	}

	/** The first video stream (cover pictures excluded), or null. */
	public VideoStreamInfo getVideo() {
		return video;
	}

	/** The first audio stream, or null. */
	public AudioStreamInfo getAudio() {
		return audio;
	}

	/** True when the installed ffmpeg can decode the codec (by name, e.g. "aac"). */
	public static synchronized boolean isDecodable(String codecName) {
		if (codecName == null) {
			return false;
		}
		// A failed codec listing returns false without caching, so the next call tries again.
		if (decodableCodecs == null) {
			Set<String> set = new HashSet<String>();
			try {
				String out = FfMpegExecutor.run(FfMpegExecutor.ffmpeg("-hide_banner", "-codecs"), null);
				boolean table = false;
				for (String line : out.split("\n")) {
					String l = line.trim();
					// Lines up to the dashed separator are the legend; in each later row the first
					// column holds flags and the second the codec name, and a leading D marks
					// decoding.
					if (l.startsWith("-------")) {
						table = true;
						continue;
					}
					String[] parts = l.split("\\s+");
					if (table && parts.length >= 2 && parts[0].length() >= 1 && parts[0].charAt(0) == 'D') {
						set.add(parts[1]);
					}
				}
			} catch (Exception ex) {
				return false;
			}
			decodableCodecs = set;
		}
		return decodableCodecs.contains(codecName);
	}

	/** Parses ffprobe's "-of flat" output (key=value, values maybe quoted) into a map. */
	static Map<String, String> parseFlat(String out) {
		Map<String, String> kv = new LinkedHashMap<String, String>();
		for (String line : out.split("\n")) {
			int eq = line.indexOf('=');
			// Lines without '=' or starting with '=' are skipped.
			if (eq <= 0) {
				continue;
			}
			String v = line.substring(eq + 1).trim();
			if (v.length() >= 2 && v.startsWith("\"") && v.endsWith("\"")) {
				v = unescape(v.substring(1, v.length() - 1));
			}
			kv.put(line.substring(0, eq).trim(), v);
		}
		return kv;
	}

	private static String unescape(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash followed by n, r or t gives that control character; any other character
			// is taken as is, so \" becomes ". A trailing lone backslash is kept.
			if (c == '\\' && i + 1 < s.length()) {
				char n = s.charAt(++i);
				switch (n) {
				case 'n':
					sb.append('\n');
					break;
				case 'r':
					sb.append('\r');
					break;
				case 't':
					sb.append('\t');
					break;
				default:
					sb.append(n);
				}
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	/**
	 * Missing or unparsable values read as 0, so absent fields give zero sizes and rates.
	 */
	private static double parseDouble(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Double.parseDouble(s.trim());
		} catch (NumberFormatException ex) {
			return 0;
		}
	}

	private static double parseRational(String s) {
		if (s == null) {
			return 0;
		}
		int slash = s.indexOf('/');
		if (slash < 0) {
			return parseDouble(s);
		}
		double num = parseDouble(s.substring(0, slash));
		double den = parseDouble(s.substring(slash + 1));
		// "30000/1001" gives about 29.97; a zero denominator such as "0/0" gives 0.
		return den == 0 ? 0 : num / den;
	}
}
