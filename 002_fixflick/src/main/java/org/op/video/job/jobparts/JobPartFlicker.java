/*
 * Stores the deflicker threshold (default 30) and window (default 2) under the keys "threshold"
 * and "window". The setters accept any int and notify only on change.
 */
package org.op.video.job.jobparts;

import java.util.Map;

/** Deflicker: brightness threshold and the number of frames averaged. */
public class JobPartFlicker extends JobPart {

	private int threshold, window;

	public JobPartFlicker() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "flicker";
	}

	@Override
	protected void setDefaults() {
		setThreshold(30);
		setWindow(2);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("threshold", Integer.toString(threshold));
		m.put("window", Integer.toString(window));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		// i() also accepts decimals: "2.6" gives a window of 3, and unparsable text keeps the
		// current value.
		setThreshold(i(m, "threshold", threshold));
		setWindow(i(m, "window", window));
	}

	public int getThreshold() {
		return threshold;
	}

	public void setThreshold(int v) {
		if (v != threshold) {
			threshold = v;
			changed();
		}
	}

	public int getWindow() {
		return window;
	}

	public void setWindow(int v) {
		if (v != window) {
			window = v;
			changed();
		}
	}
}
