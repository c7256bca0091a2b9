package org.op.tools.fx.misc;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javafx.util.StringConverter;

import org.op.tools.misc.StringTools;

/** Number to text and back, clamped to [min, max]; reads "," or "." as decimal mark; null for text that is no number. */
public class DoubleStringConverter extends StringConverter<Number> {
	private final double min;
	private final double max;

	public DoubleStringConverter(double min, double max) {
		this.min = min;
		this.max = max;
	}

	@Override
	public String toString(Number v) {
		if (v == null) {
			return "";
		}
		return new DecimalFormat("0.###", DecimalFormatSymbols.getInstance(Locale.US)).format(v.doubleValue());
	}

	@Override
	public Number fromString(String s) {
		if (s == null) {
			return null;
		}
		try {
			double d = StringTools.parseDoubleAnySep(s);
			if (Double.isNaN(d)) {
				return null;
			}
			return Math.max(min, Math.min(max, d));
		} catch (NumberFormatException ex) {
			return null;
		}
	}
}
