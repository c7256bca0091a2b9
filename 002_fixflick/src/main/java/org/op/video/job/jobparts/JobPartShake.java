package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.opencv.core.Size;

/** Stabilisation: sensitivity, smoothing length (seconds) and adaptive crop. */
public class JobPartShake extends JobPart {

	private double sensitivity, smoothNrFrames;
	private boolean adaptiveCrop;
	/** The last corrections and the analysis list, frame rate, sensitivity and smoothing they came from. */
	private List<double[]> corrections, correctionsTrans;
	private double correctionsFps, correctionsSensitivity, correctionsSmooth;

	public JobPartShake() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "shake";
	}

	@Override
	protected void setDefaults() {
		setSensitivity(0.2);
		setSmoothNrFrames(0.625);
		setAdaptiveCrop(false);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("sensitivity", Double.toString(sensitivity));
		m.put("smooth", Double.toString(smoothNrFrames));
		m.put("adaptive", Boolean.toString(adaptiveCrop));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setSensitivity(d(m, "sensitivity", sensitivity));
		setSmoothNrFrames(d(m, "smooth", smoothNrFrames));
		setAdaptiveCrop(b(m, "adaptive", adaptiveCrop));
	}

	public double getSensitivity() {
		return sensitivity;
	}

	public void setSensitivity(double v) {
		if (v != sensitivity) {
			sensitivity = v;
			changed();
		}
	}

	public void setSmoothNrFrames(double v) {
		if (v != smoothNrFrames) {
			smoothNrFrames = v;
			changed();
		}
	}

	public boolean isAdaptiveCrop() {
		return adaptiveCrop;
	}

	public void setAdaptiveCrop(boolean v) {
		if (v != adaptiveCrop) {
			adaptiveCrop = v;
			changed();
		}
	}

	/**
	 * Per frame the correction {dx, dy, da} that moves the raw camera path onto its moving average
	 * (radius smoothNrFrames x fps frames), scaled by the sensitivity. Null without analysis data.
	 * Computed again only when one of these inputs changed (the filter asks on every frame).
	 */
	public synchronized List<double[]> getCorrections() {
		Job j = getJob();
		List<double[]> trans = j == null ? null : j.getAnalysisData().getFrameTransList();
		if (trans == null) {
			return null;
		}
		double fps = j.getFps() > 0 ? j.getFps() : OutputSettings.DEFAULT_FPS;
		if (trans == correctionsTrans && fps == correctionsFps && sensitivity == correctionsSensitivity && smoothNrFrames == correctionsSmooth) {
			return corrections;
		}
		int n = trans.size();
		double[][] path = new double[n][3];
		double x = 0, y = 0, a = 0;
		for (int f = 0; f < n; f++) {
			double[] t = trans.get(f);
			x += t[0];
			y += t[1];
			a += t[2];
			path[f][0] = x;
			path[f][1] = y;
			path[f][2] = a;
		}
		int radius = Math.max(1, (int) Math.round(smoothNrFrames * fps));
		double amount = Math.max(0, Math.min(1, sensitivity * 5));
		List<double[]> corr = new ArrayList<double[]>(n);
		for (int f = 0; f < n; f++) {
			int from = Math.max(0, f - radius);
			int to = Math.min(n - 1, f + radius);
			double[] avg = new double[3];
			for (int k = from; k <= to; k++) {
				for (int c = 0; c < 3; c++) {
					avg[c] += path[k][c];
				}
			}
			double[] d = new double[3];
			for (int c = 0; c < 3; c++) {
				d[c] = (avg[c] / (to - from + 1) - path[f][c]) * amount;
			}
			corr.add(d);
		}
		correctionsTrans = trans;
		correctionsFps = fps;
		correctionsSensitivity = sensitivity;
		correctionsSmooth = smoothNrFrames;
		corrections = corr;
		return corr;
	}

	/** The largest output size with the source aspect that hides the borders the corrections uncover. */
	public Size getRecommendedSize() {
		Job j = getJob();
		Size s = j == null ? null : j.getOriginalSize();
		if (s == null) {
			return new Size(0, 0);
		}
		List<double[]> corr = getCorrections();
		if (corr == null || s.width <= 0 || s.height <= 0) {
			return new Size(s.width, s.height);
		}
		double mx = 0, my = 0;
		for (double[] d : corr) {
			mx = Math.max(mx, Math.abs(d[0]));
			my = Math.max(my, Math.abs(d[1]));
		}
		double scale = Math.min((s.width - 2 * mx) / s.width, (s.height - 2 * my) / s.height);
		scale = Math.max(0.1, Math.min(1, scale));
		return new Size(Math.max(2, Math.floor(s.width * scale / 2) * 2), Math.max(2, Math.floor(s.height * scale / 2) * 2));
	}
}
