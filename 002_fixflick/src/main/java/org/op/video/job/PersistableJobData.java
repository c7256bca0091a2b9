package org.op.video.job;

import java.util.HashMap;

/** Job data kept in its own binary column as a map of serializable values. */
public abstract class PersistableJobData {

	private volatile boolean dirty;

	/** A new map holding copies of the values (Serializable only). */
	public abstract HashMap<String, Object> getPersistableData();

	/** Replaces the values from a stored map (null clears them) and marks the data dirty. */
	public abstract void setPersistedData(HashMap<String, Object> data);

	/** The settings table column the map is written to. */
	public abstract String getDbColumn();

	public boolean isDirty() {
		return dirty;
	}

	public void setDirty(boolean dirty) {
		this.dirty = dirty;
	}
}
