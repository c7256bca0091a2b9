package org.op.tools.fx.misc;

import javafx.util.StringConverter;

import org.op.tools.misc.StringTools;

/** Whole number to text and back, clamped to [min, max]; null for text that is no number. */
public class IntStringConverter extends StringConverter<Number> {
	private final int min;
	private final int max;

	public IntStringConverter(int min, int max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public String toString(Number v) {
		return v == null ? "" : String.valueOf(Math.round(v.doubleValue()));
	}

	@Override
	public Number fromString(String s) {
		if (s == null) {
			return null;
		}
		try {
			long v = Math.round(StringTools.parseDoubleAnySep(s));
			return (int) Math.max(min, Math.min(max, v));
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
