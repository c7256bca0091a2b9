package org.op.tools.misc;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

/** String formatting and parsing helpers. */
public class StringTools {
	/** Line break used in dialog texts. */
	public static final String BR = "\n";

	/** The value rounded to at most the given decimals, with '.' and without trailing zeros ("1.5", "25"). */
	public static String toString(double v, int decimals) {
		if (Double.isNaN(v) || Double.isInfinite(v)) {
			return String.valueOf(v);
		}
		BigDecimal bd = BigDecimal.valueOf(v).setScale(Math.max(0, decimals), RoundingMode.HALF_UP).stripTrailingZeros();
		if (bd.signum() == 0) {
			return "0";
		}
		return bd.toPlainString();
	}

	public static String toString(int v) {
		return Integer.toString(v);
	}

	public static String toString(Date d) {
		if (d == null) {
			return "";
		}
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(d);
	}

	public static String toSizeString(double w, double h) {
		return Math.round(w) + " x " + Math.round(h);
	}

	/** Player time: "mm:ss.t", with hours in front from one hour on ("1:02:03.4"). */
	public static String getMsToTimeString(long ms) {
		long t = Math.max(0, ms);
		long tenths = (t % 1000) / 100;
		long s = (t / 1000) % 60;
		long m = (t / 60000) % 60;
		long h = t / 3600000;
		String res = String.format("%02d:%02d.%d", m, s, tenths);
		return h > 0 ? h + ":" + res : res;
	}

	/** Duration for reading: "5.3s", "2m 5.3s", "1h 2m 5.3s". */
	public static String getMsToTimeStringReadable(long ms) {
		long t = Math.max(0, ms);
		long h = t / 3600000;
		long m = (t / 60000) % 60;
		String sec = toString((t % 60000) / 1000.0, 1) + "s";
		if (h > 0) {
			return h + "h " + m + "m " + sec;
		}
		if (m > 0) {
			return m + "m " + sec;
		}
		return sec;
	}

	/** Whole number from text; decimals are rounded; 0 for text that is no number. */
	public static int parseInt(String s) {
		if (s == null) {
			return 0;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException ex) {
			return (int) Math.round(parseDouble(s));
		}
	}

	/** Number from text with '.' or ','; 0 for text that is no number. */
	public static double parseDouble(String s) {
		try {
			return parseDoubleAnySep(s);
		} catch (RuntimeException ex) {
			return 0;
		}
	}

	/** Number from text with '.' or ',' as decimal separator; throws NumberFormatException for other text. */
	public static double parseDoubleAnySep(String s) {
		if (s == null) {
			throw new NumberFormatException("null");
		}
		return Double.parseDouble(s.trim().replace(',', '.'));
	}

	public static String truncate(String s, int maxLen) {
		if (s == null || s.length() <= maxLen) {
			return s;
		}
		return s.substring(0, Math.max(0, maxLen));
	}

	public static String replaceLast(String s, String find, String replacement) {
		if (s == null || find == null || find.isEmpty()) {
			return s;
		}
		int idx = s.lastIndexOf(find);
		if (idx < 0) {
			return s;
		}
		return s.substring(0, idx) + replacement + s.substring(idx + find.length());
	}

	/** The digits of the text only ("1.2.3b" gives "123"). */
	public static String keepNumbers(String s) {
		StringBuilder sb = new StringBuilder();
		if (s != null) {
			for (char c : s.toCharArray()) {
				if (c >= '0' && c <= '9') {
					sb.append(c);
				}
			}
		}
		return sb.toString();
	}

	/** Null becomes "", other text is trimmed. */
	public static String normalize(String s) {
		return s == null ? "" : s.trim();
	}

	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}

	public static InputStream getInputStream(String s) {
		return new ByteArrayInputStream(normalizeNull(s).getBytes(StandardCharsets.UTF_8));
	}

	/** "#rrggbb" of an AWT colour. */
	public static String getColorHexCode(java.awt.Color c) {
		return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
	}

	private static String normalizeNull(String s) {
		return s == null ? "" : s;
	}

	/** Escapes text for element content and attribute values. */
	public static String escapeXml(String s) {
		if (s == null) {
			return "";
		}
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '&':
				sb.append("&amp;");
				break;
			case '<':
				sb.append("&lt;");
				break;
			case '>':
				sb.append("&gt;");
				break;
			case '"':
				sb.append("&quot;");
				break;
			case '\'':
				sb.append("&apos;");
				break;
			case '\n':
				sb.append("&#10;");
				break;
			case '\r':
				sb.append("&#13;");
				break;
			case '\t':
				sb.append("&#9;");
				break;
			default:
				sb.append(c);
			}
		}
		return sb.toString();
	}
}
