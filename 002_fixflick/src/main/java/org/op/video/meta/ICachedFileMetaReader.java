package org.op.video.meta;

import org.op.video.job.Job;

/** Reads a job's cached thumbnail and meta text (null when not cached). */
public interface ICachedFileMetaReader {
	CachedTumbnail readMetaThumbnail(Job j);

	String readMetaTxt(Job j);
}
