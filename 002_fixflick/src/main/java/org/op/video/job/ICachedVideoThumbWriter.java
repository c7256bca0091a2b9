package org.op.video.job;

import org.opencv.core.Mat;

/** Stores one strip thumbnail of a video under its index. */
public interface ICachedVideoThumbWriter {

	void write(Job j, int index, Mat m);
}
