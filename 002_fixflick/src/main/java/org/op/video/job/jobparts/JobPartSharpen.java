/*
 * Holds a single sharpening strength, default 1.25, stored under the key "strength". setStrength
 * signals a change only when the value differs, so reading back the same value raises no change.
 */
package org.op.video.job.jobparts;

import java.util.Map;

/** Unsharp-mask strength. */
public class JobPartSharpen extends JobPart {

	private double strength;

	public JobPartSharpen() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "sharpen";
	}

	@Override
	protected void setDefaults() {
		setStrength(1.25);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("strength", Double.toString(strength));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setStrength(d(m, "strength", strength));
	}

	public double getStrength() {
		return strength;
	}

	public void setStrength(double v) {
		if (v != strength) {
			strength = v;
			changed();
		}
	}
}
