package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.LinkedHashMap;
import java.util.Map;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;

/** Base of the job's filter settings: an enabled flag, change notification and copying through a name/value map. */
public abstract class JobPart {

	private final NpPropertyBoolean enabled;
	private JobParts parts;

	protected final NpPropertyListener changeListener = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty source, Object newVal) {
			changed();
		}
	};

	protected JobPart() {
		enabled = new NpPropertyBoolean(getXmlName() + ".enabled", false);
		enabled.addListener(changeListener);
	}

	/** The element name of this part in the job XML. */
	public abstract String getXmlName();

	/** Puts every field except the enabled flag into the map as text. */
	protected abstract void writeValues(Map<String, String> m);

	/** Reads the fields found in the map; missing keys keep their value. */
	protected abstract void readValues(Map<String, String> m);

	/** Sets every field except the enabled flag to its default. */
	protected abstract void setDefaults();

	public NpPropertyBoolean enabledProperty() {
		return enabled;
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean b) {
		enabled.set(b);
	}

	public Job getJob() {
		return parts == null ? null : parts.getJob();
	}

	public JobParts getJobParts() {
		return parts;
	}

	void setJobParts(JobParts p) {
		parts = p;
	}

	protected void changed() {
		if (parts != null) {
			parts.partChanged();
		}
	}

	public LinkedHashMap<String, String> getValues() {
		LinkedHashMap<String, String> m = new LinkedHashMap<String, String>();
		m.put("enabled", Boolean.toString(isEnabled()));
		writeValues(m);
		return m;
	}

	public void setValues(Map<String, String> m) {
		Job j = getJob();
		if (j != null) {
			j.beginUpdate();
		}
		try {
			setEnabled(b(m, "enabled", isEnabled()));
			readValues(m);
		} finally {
			if (j != null) {
				j.endUpdate(true);
			}
		}
	}

	/** Copies every field, the enabled flag included, into a part of the same type. */
	public void copyTo(JobPart target) {
		if (target == null || target == this) {
			return;
		}
		if (target.getClass() != getClass()) {
			throw new IllegalArgumentException("cannot copy " + getClass().getSimpleName() + " to " + target.getClass().getSimpleName());
		}
		target.setValues(getValues());
	}

	public void reset() {
		Job j = getJob();
		if (j != null) {
			j.beginUpdate();
		}
		try {
			setEnabled(false);
			setDefaults();
		} finally {
			if (j != null) {
				j.endUpdate(true);
			}
		}
	}

	protected static double d(Map<String, String> m, String key, double def) {
		String v = m.get(key);
		if (v == null || v.length() == 0) {
			return def;
		}
		try {
			return Double.parseDouble(v.trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	protected static int i(Map<String, String> m, String key, int def) {
		String v = m.get(key);
		if (v == null || v.length() == 0) {
			return def;
		}
		try {
			return Integer.parseInt(v.trim());
		} catch (NumberFormatException e) {
			return (int) Math.round(d(m, key, def));
		}
	}

	protected static boolean b(Map<String, String> m, String key, boolean def) {
		String v = m.get(key);
		if (v == null || v.length() == 0) {
			return def;
		}
		return Boolean.parseBoolean(v.trim());
	}

	protected static String s(Map<String, String> m, String key, String def) {
		String v = m.get(key);
		return v == null ? def : v;
	}

	protected static Color c(Map<String, String> m, String key, Color def) {
		String v = m.get(key);
		if (v == null || !v.startsWith("#") || v.length() != 9) {
			return def;
		}
		try {
			return new Color((int) Long.parseLong(v.substring(1), 16), true);
		} catch (NumberFormatException e) {
			return def;
		}
	}

	protected static String toStr(Color c) {
		return String.format("#%08x", c.getRGB());
	}
}
