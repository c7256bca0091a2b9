package org.op.video.processor;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Renders a small filtered preview of an image. */
public class Preview {

	/** The image fitted into fitW x fitH (never enlarged) with the job's preview filters; a new Mat. */
	public Mat getPreview(Job job, Image2Process cur, int fitW, int fitH) {
		Mat src = cur.getMat();
		Size s = CvTools.fitIn(src.width(), src.height(), fitW, fitH);
		Mat small = s.width < src.width() ? CvTools.resize(src, s) : src.clone();
		Image2Process i2p = new Image2Process(cur.getIndex(), cur.getFrameIndex(), small, job);
		i2p.setCutSection(cur.getCutSection());
		i2p.setMeta(cur.getMeta());
		new ImageFilterer(job.getFilters(true)).filter(i2p);
		return i2p.getMat();
	}
}
