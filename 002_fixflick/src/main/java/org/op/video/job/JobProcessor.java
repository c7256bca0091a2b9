package org.op.video.job;

/** Runs the analysis pass and the export of a job through ffmpeg. */
public class JobProcessor {

	private final String outFolder;
	private final boolean analysisOnly;
	private volatile boolean cancelled;

	public JobProcessor(String outFolder, boolean analysisOnly) {
		this.outFolder = outFolder;
		this.analysisOnly = analysisOnly;
	}

	/** Analyses and/or exports the job on the calling (worker) thread; true on success. */
	public boolean process(Job job, JobProgress.JobProgressObserver progress, JobPerformance.JobPerformanceObserver performance,
			boolean analysisOnly, boolean overwrite) {
		throw new UnsupportedOperationException("export and analysis are not written yet");
	}

	/** Stops a running process() as soon as possible. */
	public void cancel() {
		cancelled = true;
	}
}
