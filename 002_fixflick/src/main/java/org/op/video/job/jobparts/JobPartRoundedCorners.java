/*
 * Stores a corner radius and a corner colour for a job part and saves them under the keys "radius"
 * and "color". The setters signal a change only on a real difference.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.Map;

/** Rounded corners: radius as a fraction of half the shorter side, and the corner colour. */
public class JobPartRoundedCorners extends JobPart {

	private double radius;
	private Color color;

	public JobPartRoundedCorners() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "roundedcorners";
	}

	@Override
	protected void setDefaults() {
		setRadius(0);
		setColor(Color.WHITE);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("radius", Double.toString(radius));
		m.put("color", toStr(color));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setRadius(d(m, "radius", radius));
		setColor(c(m, "color", color));
	}

	public double getRadius() {
		return radius;
	}

	public void setRadius(double v) {
		if (v != radius) {
			radius = v;
			changed();
		}
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color v) {
		// A null colour is ignored and the previous one is kept, so after the defaults set white,
		// getColor does not return null.
		if (v != null && !v.equals(color)) {
			color = v;
			changed();
		}
	}
}
