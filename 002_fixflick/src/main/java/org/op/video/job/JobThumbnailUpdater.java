/*
 * Runs one daemon thread that takes jobs from an insertion-ordered set and builds a filtered copy
 * of each job's thumbnail. requestUpdate adds a job and wakes the thread, and the loop removes the
 * oldest job while holding the set's lock. stop ends the loop and drops the jobs still waiting.
 */
package org.op.video.job;

import java.util.Iterator;
import java.util.LinkedHashSet;

import org.op.tools.app.JavaApplication;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Mat;

/** A background thread that recomputes the filtered thumbnail of changed jobs. */
public class JobThumbnailUpdater {

	private static JobThumbnailUpdater instance;

	/**
	 * A job queued twice before the thread takes it stays in the set once, in its first position.
	 */
	private final LinkedHashSet<Job> queue = new LinkedHashSet<Job>();
	private volatile boolean running = true;
	private final Thread thread;

	private JobThumbnailUpdater() {
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				loop();
			}
		}, "job-thumbnail-updater");
		thread.setDaemon(true);
		thread.start();
	}

	public static synchronized JobThumbnailUpdater getInstance() {
		if (instance == null) {
			instance = new JobThumbnailUpdater();
		}
		return instance;
	}

	/** Queues the job; a job already waiting is computed once. */
	public void requestUpdate(Job j) {
		synchronized (queue) {
			queue.add(j);
			queue.notifyAll();
		}
	}

	public void stop() {
		running = false;
		synchronized (queue) {
			queue.clear();
			queue.notifyAll();
		}
	}

	private void loop() {
		while (running) {
			Job j;
			synchronized (queue) {
				// This is a loop, not an if, so the condition is checked again after every
				// wake-up, including the one that stop causes.
				while (running && queue.isEmpty()) {
					try {
						queue.wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!running) {
					return;
				}
				Iterator<Job> it = queue.iterator();
				j = it.next();
				it.remove();
			}
			// Filtering runs outside the lock so requestUpdate does not wait for it; a job that
			// fails is logged and the thread moves on.
			try {
				update(j);
			} catch (RuntimeException e) {
				JavaApplication.log(e);
			}
		}
	}

	/** Runs the job's preview filters over a copy of its thumbnail; without usable filters the copy stays unfiltered. */
	private void update(Job j) {
		JobThumbnail t = j.getThumbnail();
		if (t == null || t.getMat() == null || t.getMat().empty()) {
			return;
		}
		int frame = j.getCutSections().size() > 0 ? j.getCutSections().get(0).getStartFrame() : 0;
		// The filters work on a clone, so the stored thumbnail itself stays unfiltered.
		Mat src = t.getMat().clone();
		Mat result;
		try {
			Image2Process i2p = new Image2Process(0, frame, src, j);
			new ImageFilterer(j.getFilters(true)).filter(i2p);
			result = i2p.getMat();
		} catch (RuntimeException e) {
			result = t.getMat().clone();
		}
		j.setThumbnailFiltered(new JobThumbnail(result));
	}
}
