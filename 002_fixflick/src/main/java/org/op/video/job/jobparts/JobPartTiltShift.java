/*
 * Holds the tilt-shift settings: a centre x and y, an angle alpha, a band size, an integer blur
 * strength, and flags for high quality and zoom. They are saved under short keys and read back
 * with the current values as fallbacks. Every setter signals a change only on a real difference.
 * No setter clamps, so out-of-range values read from the map are stored as given.
 */
package org.op.video.job.jobparts;

import java.util.Map;

/** Tilt-shift: centre and angle of the sharp band, its half height and the blur strength. */
public class JobPartTiltShift extends JobPart {

	private double x, y, alpha, size;
	private int strength;
	private boolean hiQuality, zoom;

	public JobPartTiltShift() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "tiltshift";
	}

	@Override
	protected void setDefaults() {
		// The defaults are centre (0.5, 0.6), angle 0, size 0.15, strength 30 and both flags off.
		// The fields start at zero, so during construction each non-zero default triggers
		// changed().
		setX(0.5);
		setY(0.6);
		setAlpha(0);
		setSize(0.15);
		setStrength(30);
		setHiQuality(false);
		setZoom(false);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("x", Double.toString(x));
		m.put("y", Double.toString(y));
		m.put("alpha", Double.toString(alpha));
		m.put("size", Double.toString(size));
		m.put("strength", Integer.toString(strength));
		m.put("hq", Boolean.toString(hiQuality));
		m.put("zoom", Boolean.toString(zoom));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setX(d(m, "x", x));
		setY(d(m, "y", y));
		setAlpha(d(m, "alpha", alpha));
		setSize(d(m, "size", size));
		setStrength(i(m, "strength", strength));
		setHiQuality(b(m, "hq", hiQuality));
		setZoom(b(m, "zoom", zoom));
	}

	public double getX() {
		return x;
	}

	public void setX(double v) {
		if (v != x) {
			x = v;
			changed();
		}
	}

	public double getY() {
		return y;
	}

	public void setY(double v) {
		if (v != y) {
			y = v;
			changed();
		}
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double v) {
		if (v != alpha) {
			alpha = v;
			changed();
		}
	}

	public double getSize() {
		return size;
	}

	public void setSize(double v) {
		if (v != size) {
			size = v;
			changed();
		}
	}

	public int getStrength() {
		return strength;
	}

	public void setStrength(int v) {
		if (v != strength) {
			strength = v;
			changed();
		}
	}

	public boolean isHiQuality() {
		return hiQuality;
	}

	public void setHiQuality(boolean v) {
		if (v != hiQuality) {
			hiQuality = v;
			changed();
		}
	}

	public boolean isZoom() {
		return zoom;
	}

	public void setZoom(boolean v) {
		if (v != zoom) {
			zoom = v;
			changed();
		}
	}
}
