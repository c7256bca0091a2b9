package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.op.video.job.Job;

/** The fixed set of filter settings of a job (or of one cut section). */
public class JobParts {

	private Job job;

	private final JobPartColor color = new JobPartColor();
	private final JobPartFisheye fisheye = new JobPartFisheye();
	private final JobPartShake shake = new JobPartShake();
	private final JobPartNoise noise = new JobPartNoise();
	private final JobPartFlicker flicker = new JobPartFlicker();
	private final JobPartRotate rotateCrop = new JobPartRotate();
	private final JobPartSharpen sharpen = new JobPartSharpen();
	private final JobPartEffect effect = new JobPartEffect();
	private final JobPartColorMap colorMap = new JobPartColorMap();
	private final JobPartTiltShift tiltShift = new JobPartTiltShift();
	private final JobPartMaskedOverlay maskedOverlay = new JobPartMaskedOverlay();
	private final JobPartText text = new JobPartText();
	private final JobPartWatermark watermark = new JobPartWatermark();
	private final JobPartRoundedCorners roundedCorners = new JobPartRoundedCorners();
	private final JobPartSpeed speed = new JobPartSpeed();
	private final JobPartAnimate animate = new JobPartAnimate();

	private final List<JobPart> parts;
	private boolean silent;

	public JobParts(Job job) {
		this.job = job;
		List<JobPart> l = new ArrayList<JobPart>();
		Collections.addAll(l, color, fisheye, shake, noise, flicker, rotateCrop, sharpen, effect, colorMap, tiltShift,
				maskedOverlay, text, watermark, roundedCorners, speed, animate);
		parts = Collections.unmodifiableList(l);
		for (JobPart p : parts) {
			p.setJobParts(this);
		}
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job job) {
		this.job = job;
	}

	void partChanged() {
		if (job != null && !silent) {
			job.changed(true);
		}
	}

	/** All parts in filter order. */
	public List<JobPart> getParts() {
		return parts;
	}

	/** The part with this XML element name, or null. */
	public JobPart getPart(String xmlName) {
		for (JobPart p : parts) {
			if (p.getXmlName().equals(xmlName)) {
				return p;
			}
		}
		return null;
	}

	public JobPartColor getColor() {
		return color;
	}

	public JobPartFisheye getFisheye() {
		return fisheye;
	}

	public JobPartShake getShake() {
		return shake;
	}

	public JobPartNoise getNoise() {
		return noise;
	}

	public JobPartFlicker getFlicker() {
		return flicker;
	}

	public JobPartRotate getRotateCrop() {
		return rotateCrop;
	}

	public JobPartSharpen getSharpen() {
		return sharpen;
	}

	public JobPartEffect getEffect() {
		return effect;
	}

	public JobPartColorMap getColorMap() {
		return colorMap;
	}

	public JobPartTiltShift getTiltShift() {
		return tiltShift;
	}

	public JobPartMaskedOverlay getMaskedOverlay() {
		return maskedOverlay;
	}

	public JobPartText getText() {
		return text;
	}

	public JobPartWatermark getWatermark() {
		return watermark;
	}

	public JobPartRoundedCorners getRoundedCorners() {
		return roundedCorners;
	}

	public JobPartSpeed getSpeed() {
		return speed;
	}

	public JobPartAnimate getAnimate() {
		return animate;
	}

	/** Every part back to its defaults and disabled. */
	public void reset() {
		if (job != null) {
			job.beginUpdate();
		}
		try {
			for (JobPart p : parts) {
				p.reset();
			}
		} finally {
			if (job != null) {
				job.endUpdate(true);
			}
		}
	}

	/** A video needs an analysis pass for stabilisation without transforms or auto levels without a histogram. */
	public boolean needsAnalysis() {
		if (job == null || job.getInputFile().isImage()) {
			return false;
		}
		if (shake.isEnabled() && job.getAnalysisData().getFrameTransList() == null) {
			return true;
		}
		return color.isEnabled() && color.isAutoLevelsRequested() && job.getAnalysisData().getHistogramMinMax() == null;
	}

	/** Copies every part into the same part of dst. */
	public void copyTo(JobParts dst) {
		Job dj = dst.silent ? null : dst.getJob();
		if (dj != null) {
			dj.beginUpdate();
		}
		try {
			for (int i = 0; i < parts.size(); i++) {
				parts.get(i).copyTo(dst.parts.get(i));
			}
		} finally {
			if (dj != null) {
				dj.endUpdate(true);
			}
		}
	}

	/** A deep copy that belongs to the given job; copying does not count as a change of that job. */
	public JobParts copy(Job owner) {
		JobParts c = new JobParts(owner);
		c.silent = true;
		copyTo(c);
		c.silent = false;
		return c;
	}

	/** A copy of these parts (same job) where every part enabled in over replaces the own one. */
	public JobParts getMerged(JobParts over) {
		JobParts c = new JobParts(job);
		c.silent = true;
		copyTo(c);
		if (over != null) {
			for (int i = 0; i < parts.size(); i++) {
				JobPart o = over.parts.get(i);
				if (o.isEnabled()) {
					o.copyTo(c.parts.get(i));
				}
			}
		}
		c.silent = false;
		return c;
	}
}
