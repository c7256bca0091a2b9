package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

/** File chooser helpers: extension filter patterns from bare extensions ("mp4" or ".mp4"). */
public class FxFileTools {

	/** "*.mp4, *.mov" for the filter's description. */
	public static String getExtensionFilterDisplay(String[] exts) {
		StringBuilder sb = new StringBuilder();
		for (String e : exts) {
			if (sb.length() > 0) {
				sb.append(", ");
			}
			sb.append("*.").append(bare(e));
		}
		return sb.toString();
	}

	/** "*.mp4", "*.MP4", ... in lower and upper case for the filter's patterns. */
	public static List<String> getExtensionFilterList(String[] exts) {
		List<String> res = new ArrayList<String>();
		for (String e : exts) {
			String b = bare(e);
			for (String v : new String[] { b.toLowerCase(), b.toUpperCase() }) {
				if (!res.contains("*." + v)) {
					res.add("*." + v);
				}
			}
		}
		return res;
	}

	private static String bare(String ext) {
		String e = ext.trim();
		if (e.startsWith("*")) {
			e = e.substring(1);
		}
		if (e.startsWith(".")) {
			e = e.substring(1);
		}
		return e;
	}
}
