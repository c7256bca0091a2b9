package org.op.video.processor;

import java.util.HashMap;

import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Mat;

/** One image on its way through the filters: the Mat, its output index, its source frame, the job and cut section. */
public class Image2Process {

	private final int index;
	private final int frameIndex;
	private Mat mat;
	private final Job job;
	private CutSection cutSection;
	private JobParts heldParts;
	private HashMap<String, Object> meta = new HashMap<String, Object>();

	public Image2Process(int index, int frameIndex, Mat mat, Job job) {
		this.index = index;
		this.frameIndex = frameIndex;
		this.mat = mat;
		this.job = job;
	}

	public Mat getMat() {
		return mat;
	}

	/** Replaces the Mat (the filters do this; they release the old one themselves). */
	public void setMat(Mat mat) {
		this.mat = mat;
	}

	public int getIndex() {
		return index;
	}

	public int getFrameIndex() {
		return frameIndex;
	}

	public Job getJob() {
		return job;
	}

	/** The cut section's merged parts when a section is set, else the job's parts. */
	public JobParts getJobParts() {
		if (heldParts != null) {
			return heldParts;
		}
		if (cutSection != null) {
			return cutSection.getMergedJobParts();
		}
		return job == null ? null : job.getJobParts();
	}

	/** While held, getJobParts() returns the parts of this moment, so one filter pass merges a section's parts once. */
	public void holdJobParts(boolean hold) {
		heldParts = null;
		heldParts = hold ? getJobParts() : null;
	}

	public CutSection getCutSection() {
		return cutSection;
	}

	public void setCutSection(CutSection cutSection) {
		this.cutSection = cutSection;
	}

	/** Per-image metadata (for photos the EXIF values); never null. */
	public HashMap<String, Object> getMeta() {
		return meta;
	}

	public void setMeta(HashMap<String, Object> meta) {
		this.meta = meta == null ? new HashMap<String, Object>() : meta;
	}
}
