/*
 * Carries one timing report, the per-filter computing times for a frame and whether that frame was
 * written out, to observers registered through JobPerformanceObserver.
 */
package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.op.video.processor.ComputingTime;

/** Per-frame timing of the filters during an export. */
public class JobPerformance {

	/** Told of each performance report. */
	public interface JobPerformanceObserver {
		void invoke(JobPerformance p);
	}

	private final List<ComputingTime> computingTimes;
	private final boolean frameOutputted;

	public JobPerformance(List<ComputingTime> times, boolean frameOutputted) {
		// A null list becomes an empty one, so getComputingTimes never returns null.
		this.computingTimes = times == null ? new ArrayList<ComputingTime>() : times;
		this.frameOutputted = frameOutputted;
	}

	public List<ComputingTime> getComputingTimes() {
		return computingTimes;
	}

	public boolean isFrameOutputted() {
		return frameOutputted;
	}
}
