/*
 * Keeps the output speed factor in a property whose listener reports its changes, and saves it
 * under the key "speed". Unlike most parts, the constructor does not call setDefaults, so the
 * property's initial value of 1 is the starting speed.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.tools.properties.NpPropertyDouble;

/** Playback speed factor of the output (1 = unchanged). */
public class JobPartSpeed extends JobPart {

	public static final double MIN_SPEED = 0.1;
	public static final double MAX_SPEED = 120;

	private final NpPropertyDouble speed = new NpPropertyDouble("speed", 1);

	public JobPartSpeed() {
		speed.addListener(changeListener);
	}

	@Override
	public String getXmlName() {
		return "speed";
	}

	@Override
	protected void setDefaults() {
		setSpeed(1);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("speed", Double.toString(getSpeed()));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setSpeed(d(m, "speed", getSpeed()));
	}

	public NpPropertyDouble speedProperty() {
		return speed;
	}

	public double getSpeed() {
		return speed.get();
	}

	/** Values of 0 or less (unparsable text) are ignored; others are clamped to 0.1..120. */
	public void setSpeed(double v) {
		if (v <= 0 || Double.isNaN(v)) {
			return;
		}
		// For example, 0.05 becomes 0.1 and 200 becomes 120, while 0, a negative value or NaN
		// leaves the speed unchanged.
		speed.set(Math.max(MIN_SPEED, Math.min(MAX_SPEED, v)));
	}
}
