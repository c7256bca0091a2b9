package org.op.video.job;

import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;

/** The strip thumbnails of a video, one every INTERVAL_MS, loaded lazily from the cache. */
public class VideoThumbnails {

	/** Time between two strip thumbnails; index i shows the time i x INTERVAL_MS. */
	public static final long INTERVAL_MS = 1000;

	public static ICachedVideoThumbReader VT_CACHE_READER;
	public static ICachedVideoThumbWriter VT_CACHE_WRITER;

	private final Job job;
	private final List<Mat> tns = new ArrayList<Mat>();
	private boolean loaded;

	public VideoThumbnails(Job job) {
		this.job = job;
	}

	private void load() {
		if (loaded) {
			return;
		}
		loaded = true;
		ICachedVideoThumbReader r = VT_CACHE_READER;
		if (r != null && job.getInputFile().getFileName().length() > 0) {
			List<Mat> l = r.read(job);
			if (l != null) {
				for (int i = 0; i < l.size(); i++) {
					if (i >= tns.size() || tns.get(i) == null) {
						set(i, l.get(i));
					}
				}
			}
		}
	}

	private void set(int index, Mat m) {
		while (tns.size() <= index) {
			tns.add(null);
		}
		tns.set(index, m);
	}

	/** The thumbnail nearest to the time, or null when none is there. */
	public synchronized Mat getTn(long ms) {
		load();
		if (tns.isEmpty()) {
			return null;
		}
		int i = (int) Math.max(0, Math.min(tns.size() - 1, Math.round((double) ms / INTERVAL_MS)));
		for (int d = 0; d < tns.size(); d++) {
			if (i - d >= 0 && tns.get(i - d) != null) {
				return tns.get(i - d);
			}
			if (i + d < tns.size() && tns.get(i + d) != null) {
				return tns.get(i + d);
			}
		}
		return null;
	}

	/** Whether the thumbnail of the index is there (cached or extracted). */
	public synchronized boolean has(int index) {
		load();
		return index < tns.size() && tns.get(index) != null;
	}

	/** Stores an extracted thumbnail and writes it to the cache. */
	public synchronized void put(int index, Mat m) {
		set(index, m);
		ICachedVideoThumbWriter w = VT_CACHE_WRITER;
		if (w != null && job.getInputFile().getFileName().length() > 0) {
			w.write(job, index, m);
		}
	}
}
