package org.op.tools.properties;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An observable value of the job model. Listeners are told only of real changes.
 * This base holds any object (used for the String valued properties).
 */
public class NpProperty {
	private final String name;
	protected Object value;
	private final List<NpPropertyListener> listeners = new ArrayList<NpPropertyListener>();

	public NpProperty(String name, Object initial) {
		this.name = name;
		this.value = initial;
	}

	public String getName() {
		return name;
	}

	public Object getValue() {
		return value;
	}

	/** Converts a value handed in as any object to the type this property holds. */
	protected Object convert(Object newVal) {
		return newVal;
	}

	public void set(Object newVal) {
		Object v = convert(newVal);
		if (Objects.equals(v, value)) {
			return;
		}
		value = v;
		List<NpPropertyListener> copy;
		synchronized (listeners) {
			copy = new ArrayList<NpPropertyListener>(listeners);
		}
		for (NpPropertyListener l : copy) {
			l.invoke(this, v);
		}
	}

	public void addListener(NpPropertyListener l) {
		synchronized (listeners) {
			if (!listeners.contains(l)) {
				listeners.add(l);
			}
		}
	}

	public void removeListener(NpPropertyListener l) {
		synchronized (listeners) {
			listeners.remove(l);
		}
	}
}
