package org.op.video.processor.ffmpeg;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Reads single frames of a job at full size (optionally filtered) and saves them as JPG or PNG. */
public class VideoPlayerFrameSaver {

	/**
	 * Saves the source frame frameIndex at full size (filtered if asked). A name without .jpg/.jpeg/.png gets
	 * ".jpg" appended.
	 */
	public File saveFrame(Job job, int frameIndex, boolean filtered, File dest) {
		Mat m = getFrame(job, frameIndex, filtered);
		if (CvTools.isEmpty(m)) {
			throw new IllegalStateException("The frame cannot be read");
		}
		String name = dest.getName().toLowerCase();
		File out = dest;
		String ext = ".jpg";
		if (name.endsWith(".png")) {
			ext = ".png";
		} else if (!name.endsWith(".jpg") && !name.endsWith(".jpeg")) {
			out = new File(dest.getAbsolutePath() + ".jpg");
		}
		byte[] bytes = CvTools.getBytes(m, ext);
		m.release();
		try {
			Files.write(out.toPath(), bytes);
		} catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		return out;
	}

	/** The source frame frameIndex at full size (a photo: the photo), with the job's filters if asked; a new Mat or null. */
	public Mat getFrame(Job job, int frameIndex, boolean filtered) {
		Mat m;
		if (job.getInputFile().isImage()) {
			m = CvTools.loadImage(job.getInputFile().getFileName());
		} else {
			Size s = QpVideoFramesReaderBase.getSourceSize(job);
			m = QpVideoFramesReaderBase.readFrame(job.getInputFile().getFileName(), job.getFps(), frameIndex,
					(int) s.width, (int) s.height);
		}
		if (CvTools.isEmpty(m) || !filtered) {
			return m;
		}
		Image2Process i2p = new Image2Process(0, frameIndex, m, job);
		new ImageFilterer(job.getFilters(false)).filter(i2p);
		return i2p.getMat();
	}
}
