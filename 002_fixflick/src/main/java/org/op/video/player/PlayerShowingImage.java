package org.op.video.player;

import javafx.scene.image.Image;

import org.op.opencv.CvTools;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.tools.FxCvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** An image the player shows; a cropped image can be padded back to the full frame it was cut from. */
public class PlayerShowingImage {

	private Image img;
	private boolean paddedCrop = false;

	public PlayerShowingImage(Image img) {
		this.img = img;
	}

	public Image getImg() {
		return img;
	}

	public boolean isPaddedCrop() {
		return paddedCrop;
	}

	/**
	 * Replaces the (cropped) image by one padWidth wide that holds it at the crop rectangle's place inside the
	 * uncropped frame, the rest transparent.
	 */
	public void addCropPadding(JobPartRotate rotate, int padWidth) {
		Rectangle4d r = rotate == null ? null : rotate.getCropRect();
		if (img == null || r == null || r.w <= 0 || r.h <= 0 || padWidth <= 0) {
			return;
		}
		Mat m = FxCvTools.getMat(img);
		if (CvTools.isEmpty(m)) {
			return;
		}
		double fullW = m.width() / r.w;
		double fullH = m.height() / r.h;
		double s = padWidth / fullW;
		int cw = padWidth;
		int ch = (int) Math.max(1, Math.round(fullH * s));
		int iw = (int) Math.max(1, Math.min(cw, Math.round(m.width() * s)));
		int ih = (int) Math.max(1, Math.min(ch, Math.round(m.height() * s)));
		int x = (int) Math.min(cw - iw, Math.max(0, Math.round(r.x * cw)));
		int y = (int) Math.min(ch - ih, Math.max(0, Math.round(r.y * ch)));
		Mat canvas = Mat.zeros(ch, cw, CvType.CV_8UC4);
		Mat scaled = CvTools.resize(m, new Size(iw, ih));
		Mat roi = canvas.submat(y, y + ih, x, x + iw);
		scaled.copyTo(roi);
		img = FxCvTools.getImage(canvas);
		paddedCrop = true;
		roi.release();
		scaled.release();
		canvas.release();
		m.release();
	}
}
