package org.op.video.job;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/** A snapshot of a job's written state: its XML and a detached copy of its additional data. */
public class SavedJobData {

	private final String xml;
	private final JobAdditionalData data;

	public SavedJobData(String xml, JobAdditionalData live) {
		this.xml = xml;
		if (live == null) {
			this.data = null;
		} else {
			this.data = new JobAdditionalData();
			this.data.setPersistedData(live.getPersistableData());
		}
	}

	public String getXml() {
		return xml;
	}

	public JobAdditionalData getData() {
		return data;
	}

	/** Same XML and equal additional data (arrays compared by content). */
	public static boolean equals(SavedJobData a, SavedJobData b) {
		if (a == b) {
			return true;
		}
		if (a == null || b == null || !Objects.equals(a.xml, b.xml)) {
			return false;
		}
		if (a.data == null || b.data == null) {
			return a.data == b.data;
		}
		return mapEquals(a.data.getPersistableData(), b.data.getPersistableData());
	}

	private static boolean mapEquals(HashMap<String, Object> a, HashMap<String, Object> b) {
		if (!a.keySet().equals(b.keySet())) {
			return false;
		}
		for (Map.Entry<String, Object> e : a.entrySet()) {
			if (!Arrays.deepEquals(new Object[] { e.getValue() }, new Object[] { b.get(e.getKey()) })) {
				return false;
			}
		}
		return true;
	}
}
