/*
 * Keeps the effect name and opacity in observable properties whose listeners forward every change
 * to changed(). The blend mode is a plain field with its own compare-and-notify setter. All three
 * go into the map under the keys name, opacity and blend.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.tools.properties.NpPropertyDouble;
import org.op.tools.properties.NpPropertyString;

/** A named effect blended over the frame with a blend mode and an opacity. */
public class JobPartEffect extends JobPart {

	private final NpPropertyString effectName = new NpPropertyString("effectName", "");
	private final NpPropertyDouble opacity = new NpPropertyDouble("opacity", 1);
	private int blendMode;

	public JobPartEffect() {
		// With these listeners, a change made here or through the exposed property objects reaches
		// changed().
		effectName.addListener(changeListener);
		opacity.addListener(changeListener);
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "effect";
	}

	@Override
	protected void setDefaults() {
		setEffectName("");
		setOpacity(1);
		setBlendMode(0);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("name", getEffectName());
		m.put("opacity", Double.toString(getOpacity()));
		m.put("blend", Integer.toString(blendMode));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setEffectName(s(m, "name", getEffectName()));
		setOpacity(d(m, "opacity", getOpacity()));
		setBlendMode(i(m, "blend", blendMode));
	}

	public NpPropertyString effectNameProperty() {
		return effectName;
	}

	public String getEffectName() {
		String n = effectName.get();
		return n == null ? "" : n;
	}

	public void setEffectName(String n) {
		// Null becomes "", and the getter maps a null property value to "" as well.
		effectName.set(n == null ? "" : n);
	}

	public NpPropertyDouble opacityProperty() {
		return opacity;
	}

	public double getOpacity() {
		return opacity.get();
	}

	public void setOpacity(double v) {
		opacity.set(v);
	}

	/** Index into ImageBlending.MODES; a negative value means the first mode. */
	public int getBlendMode() {
		// The raw value is stored and written to the map as given: -3 is saved as -3 but read back
		// through this getter as 0.
		return Math.max(0, blendMode);
	}

	public void setBlendMode(int v) {
		if (v != blendMode) {
			blendMode = v;
			changed();
		}
	}
}
