/*
 * Looks up the earliest version of a named browser that can play any codec in a list. A static
 * table maps each browser name to three minimum versions, in the order MP4, WebM, Ogg.
 * getCompatibleVersion maps each codec to a column through kindOf and keeps the smallest version
 * found, comparing with compareVersions.
 */
package org.op.video.html5;

import java.util.HashMap;
import java.util.List;

import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

/** The first browser versions that play H.264/MP4, WebM and Ogg Theora in a video element. */
public class Html5VideoCodecCompatibility {

	private static final String MP4 = "mp4";
	private static final String WEBM = "webm";
	private static final String OGG = "ogg";
	/**
	 * Keys must match browser names exactly; an unknown name yields null.
	 */
	private static final HashMap<String, String[]> TABLE = new HashMap<String, String[]>();

	static {
		// browser -> { mp4, webm, ogg }; null = never
		TABLE.put("Android", new String[] { "4.4", "2.3", null });
		TABLE.put("Chrome", new String[] { "4", "6", "3" });
		TABLE.put("Edge", new String[] { "12", "14", "79" });
		TABLE.put("Firefox", new String[] { "21", "4", "3.5" });
		TABLE.put("Internet Explorer", new String[] { "9", null, null });
		TABLE.put("Opera", new String[] { "25", "10.6", "10.5" });
		TABLE.put("Safari", new String[] { "3.1", "14.1", null });
	}

	/** The lowest version of the browser that plays at least one of the codecs, or null. */
	public static String getCompatibleVersion(String browser, List<OutputCodec> codecs) {
		String[] row = TABLE.get(browser);
		if (row == null || codecs == null) {
			return null;
		}
		String best = null;
		// Codecs of any other class map to no column and are skipped, so an empty list or such
		// codecs alone return null.
		for (OutputCodec c : codecs) {
			String kind = kindOf(c);
			String v = null;
			if (MP4.equals(kind)) {
				v = row[0];
			} else if (WEBM.equals(kind)) {
				v = row[1];
			} else if (OGG.equals(kind)) {
				v = row[2];
			}
			// Example: Firefox with MP4 and Ogg gives 21, then 3.5; 3.5 compares lower, so 3.5 is
			// returned.
			if (v != null && (best == null || compareVersions(v, best) < 0)) {
				best = v;
			}
		}
		return best;
	}

	private static String kindOf(OutputCodec c) {
		if (c instanceof CodecH264Mp4) {
			return MP4;
		}
		if (c instanceof CodecWebm) {
			return WEBM;
		}
		if (c instanceof CodecOgg) {
			return OGG;
		}
		return null;
	}

	/**
	 * Compares each dot-separated part as a number, with missing parts read as 0, so "4" ranks
	 * below "10.5" and "3" equals "3.0". A non-numeric part throws NumberFormatException.
	 */
	static int compareVersions(String a, String b) {
		String[] pa = a.split("\\.");
		String[] pb = b.split("\\.");
		for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
			int x = i < pa.length ? Integer.parseInt(pa[i]) : 0;
			int y = i < pb.length ? Integer.parseInt(pb[i]) : 0;
			if (x != y) {
				return x < y ? -1 : 1;
			}
		}
		return 0;
	}
}
