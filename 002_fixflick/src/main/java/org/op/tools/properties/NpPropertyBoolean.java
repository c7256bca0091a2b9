package org.op.tools.properties;

/**
 * A boolean property; set(Object) takes a Boolean or a number (non zero is true).
 */
public class NpPropertyBoolean extends NpProperty {

	public NpPropertyBoolean(String name, boolean initial) {
		super(name, initial);
	}

	@Override
	protected Object convert(Object newVal) {
		if (newVal instanceof Number) {
			return ((Number) newVal).doubleValue() != 0;
		}
		return Boolean.valueOf(Boolean.TRUE.equals(newVal) || "true".equals(newVal));
	}

	public boolean get() {
		return (Boolean) value;
	}

	public void set(boolean newVal) {
		super.set(newVal);
	}
}
