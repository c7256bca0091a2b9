package org.op.video.job;

/** Progress of one export or analysis run, sent to the progress dialog. */
public class JobProgress {

	/** Told of each progress report. */
	public interface JobProgressObserver {
		void invoke(JobProgress p);
	}

	public double progress;
	public String description;
	public boolean isAnalyzing;
	public String localizedExceptionMessage;

	public JobProgress() {
	}

	public JobProgress(double progress, String description, boolean isAnalyzing) {
		this.progress = progress;
		this.description = description;
		this.isAnalyzing = isAnalyzing;
	}
}
