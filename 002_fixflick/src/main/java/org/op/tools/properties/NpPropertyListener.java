package org.op.tools.properties;

/**
 * Told of each real change of an NpProperty; newVal is the boxed new value.
 */
public interface NpPropertyListener {
	void invoke(NpProperty source, Object newVal);
}
