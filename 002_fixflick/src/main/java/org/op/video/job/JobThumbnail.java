package org.op.video.job;

import javafx.scene.image.Image;

import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

/** A small frame of a job (BGR Mat) with its JavaFX image made on first use. */
public class JobThumbnail {

	public final Mat mat;
	private volatile Image image;

	public JobThumbnail(Mat mat) {
		this.mat = mat;
	}

	public Mat getMat() {
		return mat;
	}

	public Image getImage() {
		Image i = image;
		if (i == null && mat != null && !mat.empty()) {
			i = FxCvTools.getImage(mat);
			image = i;
		}
		return i;
	}
}
