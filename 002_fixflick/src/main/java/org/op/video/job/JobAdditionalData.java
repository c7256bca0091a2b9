/*
 * Holds the painted mask as a float array and converts it to and from a key-value map kept in its
 * own database column. Loading or setting the mask marks the data dirty. Observers in
 * obsDataChanged are told on every load, and on a set only when asked.
 */
package org.op.video.job;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import np.app.fixflick.db.DbC;

import org.op.tools.observers.Delegs;

/** Data painted by the user that is not part of the XML settings: the cinemagraph mask. */
public class JobAdditionalData extends PersistableJobData {

	private static final String K_MASK = "mask";

	public final List<Delegs.VoidObserver> obsDataChanged = new CopyOnWriteArrayList<Delegs.VoidObserver>();

	private volatile float[] mask;

	@Override
	public String getDbColumn() {
		return DbC.C_S_DATA_ADDITIONAL;
	}

	@Override
	public HashMap<String, Object> getPersistableData() {
		HashMap<String, Object> m = new HashMap<String, Object>();
		float[] k = mask;
		if (k != null) {
			// A copy goes into the map, so later edits of the live array do not alter what is
			// saved.
			m.put(K_MASK, k.clone());
		}
		return m;
	}

	@Override
	public void setPersistedData(HashMap<String, Object> data) {
		Object k = data == null ? null : data.get(K_MASK);
		mask = k instanceof float[] ? ((float[]) k).clone() : null;
		setDirty(true);
		fireChanged();
	}

	public float[] getMask() {
		return mask;
	}

	/**
	 * The array is kept by reference, not copied.
	 */
	public void setMask(float[] m, boolean notify) {
		mask = m;
		setDirty(true);
		if (notify) {
			fireChanged();
		}
	}

	private void fireChanged() {
		for (Delegs.VoidObserver o : obsDataChanged) {
			o.invoke();
		}
	}
}
