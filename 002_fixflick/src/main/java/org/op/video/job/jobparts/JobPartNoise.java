/*
 * Holds the denoise settings of a job part: a strength, a device name and a multi-frame flag,
 * saved under the keys "strength", "device" and "multi". Each setter signals a change only when
 * the new value differs from the stored one.
 */
package org.op.video.job.jobparts;

import java.util.Map;

/** Denoise strength, the device name and whether several frames are combined. */
public class JobPartNoise extends JobPart {

	private double strength;
	private String denoiseDevice;
	private boolean multiFrames;

	public JobPartNoise() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "noise";
	}

	@Override
	protected void setDefaults() {
		setStrength(3);
		setDenoiseDevice("cpu");
		setMultiFrames(true);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("strength", Double.toString(strength));
		m.put("device", denoiseDevice);
		m.put("multi", Boolean.toString(multiFrames));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setStrength(d(m, "strength", strength));
		setDenoiseDevice(s(m, "device", denoiseDevice));
		setMultiFrames(b(m, "multi", multiFrames));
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

	public String getDenoiseDevice() {
		return denoiseDevice;
	}

	public void setDenoiseDevice(String v) {
		// A null or empty name falls back to "cpu", so once set the device is never null or empty,
		// and a blank value read from the map cannot clear it.
		if (v == null || v.length() == 0) {
			v = "cpu";
		}
		if (!v.equals(denoiseDevice)) {
			denoiseDevice = v;
			changed();
		}
	}

	public boolean isMultiFrames() {
		return multiFrames;
	}

	public void setMultiFrames(boolean v) {
		if (v != multiFrames) {
			multiFrames = v;
			changed();
		}
	}
}
