/*
 * Stores a job's colour correction values as plain fields, with no range checks. It writes them
 * into the name/value map under short keys such as sat, lvLow and hlColor. Renaming a key makes
 * maps written earlier fall back to the current value for that field. Every setter compares with
 * the current value and calls changed() only when it differs, so setDefaults and readValues notify
 * only for fields that actually move. Colours pass through JobPart's toStr and c as "#aarrggbb"
 * text, so their alpha survives a round trip.
 */
package org.op.video.job.jobparts;

import java.awt.Color;
import java.util.Map;

import org.op.video.analyzer.MinMax;

/** Exposure, white balance, levels, shadows/highlights and vignette settings. */
public class JobPartColor extends JobPart {

	private double exposure, saturation;
	private int temp, tint, shadowRecovery, highlightRecovery, shadowColorStrength, highlightColorStrength;
	private Color shadowColor, highlightColor;
	private double levelsLow, levelsMid, levelsHigh;
	private int whitePoint, blackPoint, vignette;
	private boolean autoLevelsRequested;

	/**
	 * parts is still null here, so the changed() calls from setters moving fields off 0 or null
	 * reach no job.
	 */
	public JobPartColor() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "color";
	}

	@Override
	protected void setDefaults() {
		setExposure(0);
		setSaturation(1);
		setTemp(0);
		setTint(0);
		setShadowRecovery(0);
		setHighlightRecovery(0);
		setShadowColor(Color.BLACK);
		setHighlightColor(Color.WHITE);
		setShadowColorStrength(0);
		setHighlightColorStrength(0);
		// Levels use a 0..1 scale (black 0, mid 0.5, white 1); white and black points use 0..255.
		setLevels(0, 0.5, 1);
		setWhitePoint(255);
		setBlackPoint(0);
		setVignette(0);
		setAutoLevelsRequested(false);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("exposure", Double.toString(exposure));
		// The key is "sat", not "saturation".
		m.put("sat", Double.toString(saturation));
		m.put("temp", Integer.toString(temp));
		m.put("tint", Integer.toString(tint));
		m.put("shadow", Integer.toString(shadowRecovery));
		m.put("highlight", Integer.toString(highlightRecovery));
		// Opaque black is written as "#ff000000".
		m.put("shadowColor", toStr(shadowColor));
		m.put("shadowStr", Integer.toString(shadowColorStrength));
		m.put("hlColor", toStr(highlightColor));
		m.put("hlStr", Integer.toString(highlightColorStrength));
		m.put("lvLow", Double.toString(levelsLow));
		m.put("lvMid", Double.toString(levelsMid));
		m.put("lvHigh", Double.toString(levelsHigh));
		m.put("white", Integer.toString(whitePoint));
		m.put("black", Integer.toString(blackPoint));
		m.put("vignette", Integer.toString(vignette));
		m.put("autoReq", Boolean.toString(autoLevelsRequested));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setExposure(d(m, "exposure", exposure));
		setSaturation(d(m, "sat", saturation));
		setTemp(i(m, "temp", temp));
		setTint(i(m, "tint", tint));
		setShadowRecovery(i(m, "shadow", shadowRecovery));
		setHighlightRecovery(i(m, "highlight", highlightRecovery));
		// c accepts only "#" plus eight hex digits; any other text keeps the current colour.
		setShadowColor(c(m, "shadowColor", shadowColor));
		setShadowColorStrength(i(m, "shadowStr", shadowColorStrength));
		setHighlightColor(c(m, "hlColor", highlightColor));
		setHighlightColorStrength(i(m, "hlStr", highlightColorStrength));
		// The three levels are set together. A missing key falls back to its own current value,
		// and the call sends at most one notification.
		setLevels(d(m, "lvLow", levelsLow), d(m, "lvMid", levelsMid), d(m, "lvHigh", levelsHigh));
		setWhitePoint(i(m, "white", whitePoint));
		setBlackPoint(i(m, "black", blackPoint));
		setVignette(i(m, "vignette", vignette));
		setAutoLevelsRequested(b(m, "autoReq", autoLevelsRequested));
	}

	public double getExposure() {
		return exposure;
	}

	public void setExposure(double v) {
		if (v != exposure) {
			exposure = v;
			changed();
		}
	}

	public double getSaturation() {
		return saturation;
	}

	public void setSaturation(double v) {
		if (v != saturation) {
			saturation = v;
			changed();
		}
	}

	public int getTemp() {
		return temp;
	}

	public void setTemp(int v) {
		if (v != temp) {
			temp = v;
			changed();
		}
	}

	public int getTint() {
		return tint;
	}

	public void setTint(int v) {
		if (v != tint) {
			tint = v;
			changed();
		}
	}

	public int getShadowRecovery() {
		return shadowRecovery;
	}

	public void setShadowRecovery(int v) {
		if (v != shadowRecovery) {
			shadowRecovery = v;
			changed();
		}
	}

	public int getHighlightRecovery() {
		return highlightRecovery;
	}

	public void setHighlightRecovery(int v) {
		if (v != highlightRecovery) {
			highlightRecovery = v;
			changed();
		}
	}

	public Color getShadowColor() {
		return shadowColor;
	}

	public void setShadowColor(Color v) {
		// Null is ignored, so after construction the colour fields are never null.
		if (v != null && !v.equals(shadowColor)) {
			shadowColor = v;
			changed();
		}
	}

	public Color getHighlightColor() {
		return highlightColor;
	}

	public void setHighlightColor(Color v) {
		if (v != null && !v.equals(highlightColor)) {
			highlightColor = v;
			changed();
		}
	}

	public int getShadowColorStrength() {
		return shadowColorStrength;
	}

	public void setShadowColorStrength(int v) {
		if (v != shadowColorStrength) {
			shadowColorStrength = v;
			changed();
		}
	}

	public int getHighlightColorStrength() {
		return highlightColorStrength;
	}

	public void setHighlightColorStrength(int v) {
		if (v != highlightColorStrength) {
			highlightColorStrength = v;
			changed();
		}
	}

	public double getLevelsLow() {
		return levelsLow;
	}

	public double getLevelsMid() {
		return levelsMid;
	}

	public double getLevelsHigh() {
		return levelsHigh;
	}

	public void setLevels(double low, double mid, double high) {
		// One test covers all three values, so changing all of them still fires changed() once.
		if (low != levelsLow || mid != levelsMid || high != levelsHigh) {
			levelsLow = low;
			levelsMid = mid;
			levelsHigh = high;
			changed();
		}
	}

	/** Levels from a histogram's clipped range: low = min/255, high = max/255, mid halfway. */
	public void setLevels(MinMax mm) {
		if (mm == null) {
			return;
		}
		// Example: min 16 and max 235 give low 16/255 ≈ 0.0627, high 235/255 ≈ 0.9216 and mid ≈
		// 0.4922.
		double low = mm.min / 255.0;
		double high = mm.max / 255.0;
		setLevels(low, (low + high) / 2, high);
	}

	public int getWhitePoint() {
		return whitePoint;
	}

	/**
	 * Nothing keeps the white point above the black point; any int is accepted.
	 */
	public void setWhitePoint(int v) {
		if (v != whitePoint) {
			whitePoint = v;
			changed();
		}
	}

	public int getBlackPoint() {
		return blackPoint;
	}

	public void setBlackPoint(int v) {
		if (v != blackPoint) {
			blackPoint = v;
			changed();
		}
	}

	public int getVignette() {
		return vignette;
	}

	public void setVignette(int v) {
		if (v != vignette) {
			vignette = v;
			changed();
		}
	}

	/**
	 * isAutoLevels and isAutoLevelsRequested return the same flag.
	 */
	public boolean isAutoLevels() {
		return autoLevelsRequested;
	}

	public boolean isAutoLevelsRequested() {
		return autoLevelsRequested;
	}

	public void setAutoLevelsRequested(boolean v) {
		if (v != autoLevelsRequested) {
			autoLevelsRequested = v;
			changed();
		}
	}
}
