/*
 * Holds a Double: convert turns any Number into its double value and parses other objects from
 * their text with ',' or '.', so set compares and stores only Doubles.
 */
package org.op.tools.properties;

import org.op.tools.misc.StringTools;

/**
 * A double property; set(Object) takes any Number or a numeric String.
 */
public class NpPropertyDouble extends NpProperty {

	public NpPropertyDouble(String name, double initial) {
		super(name, initial);
	}

	@Override
	protected Object convert(Object newVal) {
		if (newVal instanceof Number) {
			return ((Number) newVal).doubleValue();
		}
		// Null becomes 0.0; text that is no number throws NumberFormatException out of set, and
		// the old value stays.
		return newVal == null ? 0.0 : StringTools.parseDoubleAnySep(newVal.toString());
	}

	public double get() {
		return (Double) value;
	}

	public void set(double newVal) {
		super.set(newVal);
	}
}
