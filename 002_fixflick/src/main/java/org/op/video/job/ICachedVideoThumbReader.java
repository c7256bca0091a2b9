package org.op.video.job;

import java.util.List;

import org.opencv.core.Mat;

/** Reads the cached strip thumbnails of a video, in index order. */
public interface ICachedVideoThumbReader {

	List<Mat> read(Job job);
}
