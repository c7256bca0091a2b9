package org.op.video.job.presets;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Renders a preview of a preset applied to an image. */
public class PresetPreview {

	public PresetPreview() {
	}

	/**
	 * The source image fitted into w x h with the preset's settings applied (on a job without
	 * file). Returns a new Mat; the source is left alone.
	 */
	public Mat getPresetPreview(Preset p, Image2Process src, int w, int h, boolean previewMode) {
		Mat in = src.getMat();
		Size fit = CvTools.fitIn(in.cols(), in.rows(), w, h);
		Mat m = CvTools.resize(in, new Size(Math.max(1, Math.round(fit.width)), Math.max(1, Math.round(fit.height))));
		Job j = JobFactory.getInstance().getJobDummy();
		Job sj = src.getJob();
		j.getInputFile().setIsImage(sj == null || sj.getInputFile().isImage());
		j.setOriginalSize(sj != null && sj.getOriginalSize() != null && sj.getOriginalSize().width > 0 ? sj.getOriginalSize() : new Size(in.cols(), in.rows()));
		p.apply(j);
		Image2Process i2p = new Image2Process(0, src.getFrameIndex(), m, j);
		new ImageFilterer(j.getFilters(previewMode)).filter(i2p);
		return i2p.getMat();
	}
}
