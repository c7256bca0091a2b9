/*
 * Holds a photo's animation preset, canvas extension and speed, written to the map under the keys
 * preset, extend and speed. Each setter calls changed() only when the value really differs, so
 * reading a map equal to the current state sends no notifications.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.tools.fx.animate.animatefx.animation.AnimationFX;

/** Photo animation: the animation preset (display name), canvas extension and speed. */
public class JobPartAnimate extends JobPart {

	private String presetName;
	private boolean extendCanvas;
	private double speed;

	public JobPartAnimate() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "animate";
	}

	@Override
	protected void setDefaults() {
		// An empty preset means no animation is chosen, and isAvailable returns false for it.
		setPresetName("");
		setExtendCanvas(false);
		setSpeed(1);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("preset", presetName);
		m.put("extend", Boolean.toString(extendCanvas));
		m.put("speed", Double.toString(speed));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setPresetName(s(m, "preset", presetName));
		setExtendCanvas(b(m, "extend", extendCanvas));
		setSpeed(d(m, "speed", speed));
	}

	public String getPresetName() {
		return presetName;
	}

	public void setPresetName(String v) {
		// Null is stored as "", so presetName is never null once the constructor has run.
		if (v == null) {
			v = "";
		}
		if (!v.equals(presetName)) {
			presetName = v;
			changed();
		}
	}

	public boolean isExtendCanvas() {
		return extendCanvas;
	}

	public void setExtendCanvas(boolean v) {
		if (v != extendCanvas) {
			extendCanvas = v;
			changed();
		}
	}

	public double getSpeed() {
		return speed;
	}

	public void setSpeed(double v) {
		// Zero, negative and NaN speeds are ignored: setSpeed(0) keeps the previous value, e.g.
		// the default 1.
		if (v > 0 && v != speed) {
			speed = v;
			changed();
		}
	}

	/** Whether the preset name belongs to one of the animations offered for photos. */
	public boolean isAvailable() {
		if (presetName == null || presetName.length() == 0) {
			return false;
		}
		try {
			// The preset matches if it equals the display name of any class in the photo animation
			// list. An exception from these lookups counts as not available.
			for (String cls : AnimationFX.getForIconAnimator()) {
				if (presetName.equals(AnimationFX.getDisplayName(cls))) {
					return true;
				}
			}
		} catch (RuntimeException e) {
			return false;
		}
		return false;
	}
}
