package org.op.tools.observers;

/** A task that reports its progress (done, total) to observers. */
public interface RunnableProgress {

	void addObserver(Delegs.IntIntObserver observer);

	Runnable getRunnable();
}
