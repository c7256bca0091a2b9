package org.op.video.processor;

/** How long one processing step (e.g. a filter) took for a frame. */
public class ComputingTime {

	public String process;
	public long durationMs;

	public ComputingTime(String process, long durationMs) {
		this.process = process;
		this.durationMs = durationMs;
	}
}
