package org.op.video.meta;

import org.op.video.job.Job;
import org.opencv.core.Mat;

/** Stores a job's thumbnail and meta text in the cache. */
public interface ICachedFileMetaWriter {
	void writeMetaThumbnail(Job j, Mat m);

	void writeMetaTxt(Job j, String meta);
}
