/*
 * Stores text: convert keeps null and turns any other object into its toString result, so equal
 * text counts as no change.
 */
package org.op.tools.properties;

/**
 * A String valued property.
 */
public class NpPropertyString extends NpProperty {

	public NpPropertyString(String name, String initial) {
		super(name, initial);
	}

	@Override
	protected Object convert(Object newVal) {
		return newVal == null ? null : newVal.toString();
	}

	public String get() {
		return (String) value;
	}

	public void set(String newVal) {
		super.set(newVal);
	}
}
