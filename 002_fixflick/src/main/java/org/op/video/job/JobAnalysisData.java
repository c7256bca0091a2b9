/*
 * Holds the per-frame motion list, histogram bins and histogram range produced by analysis, and
 * converts them to and from a key-value map kept in its own database column. Each entry goes into
 * the map only when present, so absent keys read back as null. Setters keep the passed object and
 * mark the data dirty, while map conversion copies the arrays and lists in both directions.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.db.DbC;

import org.op.video.analyzer.MinMax;

/** Results of the analysis pass: per-frame camera motion and the luminance histogram. */
public class JobAnalysisData extends PersistableJobData {

	private static final String K_TRANS = "frameTrans";
	private static final String K_HIST = "hist";
	private static final String K_MINMAX = "histMinMax";

	private volatile List<double[]> frameTransList;
	private volatile long[] histogramHist;
	private volatile MinMax histogramMinMax;

	@Override
	public String getDbColumn() {
		return DbC.C_S_DATA;
	}

	@Override
	public HashMap<String, Object> getPersistableData() {
		HashMap<String, Object> m = new HashMap<String, Object>();
		List<double[]> t = frameTransList;
		if (t != null) {
			m.put(K_TRANS, copy(t));
		}
		if (histogramHist != null) {
			m.put(K_HIST, histogramHist.clone());
		}
		if (histogramMinMax != null) {
			// MinMax is put in as the same object, not a copy.
			m.put(K_MINMAX, histogramMinMax);
		}
		return m;
	}

	@SuppressWarnings("unchecked")
	@Override
	public void setPersistedData(HashMap<String, Object> data) {
		Object t = data == null ? null : data.get(K_TRANS);
		Object h = data == null ? null : data.get(K_HIST);
		Object mm = data == null ? null : data.get(K_MINMAX);
		// A value of the wrong type is dropped to null rather than rejected.
		frameTransList = t instanceof List ? copy((List<double[]>) t) : null;
		histogramHist = h instanceof long[] ? ((long[]) h).clone() : null;
		histogramMinMax = mm instanceof MinMax ? (MinMax) mm : null;
		setDirty(true);
	}

	private static ArrayList<double[]> copy(List<double[]> src) {
		ArrayList<double[]> c = new ArrayList<double[]>(src.size());
		for (double[] d : src) {
			// Null entries stay null, so the list keeps one slot per frame.
			c.add(d == null ? null : d.clone());
		}
		return c;
	}

	/** Per frame {dx, dy, da} of the camera motion; null until analysed. */
	public List<double[]> getFrameTransList() {
		return frameTransList;
	}

	public void setFrameTransList(List<double[]> l) {
		frameTransList = l;
		setDirty(true);
	}

	/** The 256-bin luminance histogram; null until analysed. */
	public long[] getHistogramHist() {
		return histogramHist;
	}

	public void setHistogramHist(long[] h) {
		histogramHist = h;
		setDirty(true);
	}

	public MinMax getHistogramMinMax() {
		return histogramMinMax;
	}

	public void setHistogramMinMax(MinMax mm) {
		histogramMinMax = mm;
		setDirty(true);
	}
}
