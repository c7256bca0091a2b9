package org.op.video.job;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.jobparts.JobParts;

/** A frame range of a source job (end exclusive) with its own optional filter settings. */
public class CutSection {

	private final NpPropertyInteger startFrame = new NpPropertyInteger("startFrame", 0);
	private final NpPropertyInteger endFrame = new NpPropertyInteger("endFrame", 0);
	private final NpPropertyBoolean enabled = new NpPropertyBoolean("enabled", true);
	private final JobParts jobParts;
	private Job job;
	private Job mergerJob;
	private boolean mergeOwnJobPartsWithJob;

	private final NpPropertyListener changeListener = new NpPropertyListener() {
		@Override
		public void invoke(NpProperty source, Object newVal) {
			changed();
		}
	};

	/** A new enabled section over the whole clip (a photo gets frames 0..1). */
	public CutSection(Job job) {
		this(job, new JobParts(job), 0, job != null && !job.getInputFile().isImage() ? job.getFramesCount() : 1, true);
	}

	private CutSection(Job job, JobParts parts, int start, int end, boolean en) {
		this.job = job;
		this.jobParts = parts;
		startFrame.set(start);
		endFrame.set(end);
		enabled.set(en);
		startFrame.addListener(changeListener);
		endFrame.addListener(changeListener);
		enabled.addListener(changeListener);
	}

	/** A deep copy that belongs to the given job. */
	public CutSection copy(Job owner) {
		CutSection c = new CutSection(owner, jobParts.copy(owner), getStartFrame(), getEndFrame(), isEnabled());
		c.mergeOwnJobPartsWithJob = mergeOwnJobPartsWithJob;
		c.mergerJob = mergerJob;
		return c;
	}

	private void changed() {
		if (job != null) {
			job.changed(false);
		}
	}

	public NpPropertyInteger startFrameProperty() {
		return startFrame;
	}

	public NpPropertyInteger endFrameProperty() {
		return endFrame;
	}

	public NpPropertyBoolean enabledProperty() {
		return enabled;
	}

	public int getStartFrame() {
		return startFrame.get();
	}

	public void setStartFrame(int f) {
		startFrame.set(f);
	}

	public int getEndFrame() {
		return endFrame.get();
	}

	public void setEndFrame(int f) {
		endFrame.set(f);
	}

	public boolean isEnabled() {
		return enabled.get();
	}

	public void setEnabled(boolean b) {
		enabled.set(b);
	}

	public int getDurationFrames() {
		return getEndFrame() - getStartFrame();
	}

	public Job getJob() {
		return job;
	}

	public void setJob(Job j) {
		job = j;
		jobParts.setJob(j);
	}

	/** The merge job whose output settings (size, fps) apply when sections of several jobs are merged; may be null. */
	public Job getMergerJob() {
		return mergerJob;
	}

	public void setMergerJob(Job j) {
		mergerJob = j;
	}

	/** The section's own filter settings. */
	public JobParts getJobParts() {
		return jobParts;
	}

	public boolean isMergeOwnJobPartsWithJob() {
		return mergeOwnJobPartsWithJob;
	}

	public void setMergeOwnJobPartsWithJob(boolean b) {
		if (b != mergeOwnJobPartsWithJob) {
			mergeOwnJobPartsWithJob = b;
			if (job != null) {
				job.changed(true);
			}
		}
	}

	/** The settings in effect: with custom filters the job's parts overlaid by the enabled own parts, else the job's parts. */
	public JobParts getMergedJobParts() {
		if (job == null) {
			return jobParts;
		}
		if (!mergeOwnJobPartsWithJob) {
			return job.getJobParts();
		}
		return job.getJobParts().getMerged(jobParts);
	}
}
