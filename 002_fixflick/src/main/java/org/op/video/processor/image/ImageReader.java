package org.op.video.processor.image;

import org.op.video.job.Job;
import org.op.video.meta.FileMetaReaderPhoto;
import org.op.video.processor.Image2Process;
import org.opencv.core.Mat;

/** Wraps a loaded photo (EXIF orientation already applied by the loader) into an Image2Process with its EXIF values. */
public class ImageReader {

	public Image2Process createI2p(Job job, Mat mat) {
		Image2Process i2p = new Image2Process(0, 0, mat, job);
		if (job != null && job.getInputFile() != null && job.getInputFile().isImage()) {
			i2p.setMeta(FileMetaReaderPhoto.readExif(job.getInputFile().getFileName()));
		}
		return i2p;
	}
}
