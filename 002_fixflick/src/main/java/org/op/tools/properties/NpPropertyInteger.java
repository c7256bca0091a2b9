package org.op.tools.properties;

/**
 * An int property; set(Object) takes any Number or a numeric String.
 */
public class NpPropertyInteger extends NpProperty {

	public NpPropertyInteger(String name, int initial) {
		super(name, initial);
	}

	@Override
	protected Object convert(Object newVal) {
		if (newVal instanceof Number) {
			return (int) Math.round(((Number) newVal).doubleValue());
		}
		return newVal == null ? 0 : Integer.parseInt(newVal.toString().trim());
	}

	public int get() {
		return (Integer) value;
	}

	public void set(int newVal) {
		super.set(newVal);
	}
}
