package org.op.opencv.palette;

import java.io.Serializable;
import java.util.HashMap;

import javafx.scene.paint.Color;

/** Maps palette colours to replacement colours (kept as ARGB ints so it stays serializable). */
public class ColorMap implements Serializable {

	private static final long serialVersionUID = 1L;

	private final HashMap<Integer, Integer> map = new HashMap<Integer, Integer>();

	public ColorMap() {
	}

	public void put(Color from, Color to) {
		if (from == null) {
			return;
		}
		map.put(toArgb(from), to == null ? null : toArgb(to));
	}

	/** The colour mapped to c, or null when c is not mapped. */
	public Color getMappedColor(Color c) {
		if (c == null) {
			return null;
		}
		Integer to = map.get(toArgb(c));
		return to == null ? null : fromArgb(to);
	}

	public static int toArgb(Color c) {
		int a = (int) Math.round(c.getOpacity() * 255);
		int r = (int) Math.round(c.getRed() * 255);
		int g = (int) Math.round(c.getGreen() * 255);
		int b = (int) Math.round(c.getBlue() * 255);
		return (a << 24) | (r << 16) | (g << 8) | b;
	}

	public static Color fromArgb(int argb) {
		return Color.rgb((argb >> 16) & 0xff, (argb >> 8) & 0xff, argb & 0xff, ((argb >>> 24) & 0xff) / 255.0);
	}
}
