package org.op.tools.misc;

/** A label and the number it stands for. */
public class TwoValuesStrDbl {
	private final String label;
	private final double value;

	public TwoValuesStrDbl(String label, double value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public double getValue() {
		return value;
	}
}
