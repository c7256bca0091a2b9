package org.op.video.tools;

import javafx.scene.image.Image;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelReader;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.op.opencv.CvTools;
import org.opencv.core.CvType;
import org.opencv.core.Mat;

/** Conversions between OpenCV Mats and JavaFX images and colours. */
public class FxCvTools {

	/** A JavaFX image of a gray, BGR or BGRA Mat; null for a null or empty Mat. */
	public static Image getImage(Mat m) {
		if (CvTools.isEmpty(m)) {
			return null;
		}
		Mat bgra = CvTools.toBgra(m);
		int w = bgra.width();
		int h = bgra.height();
		byte[] buf = new byte[w * h * 4];
		if (bgra.isContinuous()) {
			bgra.get(0, 0, buf);
		} else {
			Mat c = bgra.clone();
			c.get(0, 0, buf);
			c.release();
		}
		if (bgra != m) {
			bgra.release();
		}
		WritableImage img = new WritableImage(w, h);
		img.getPixelWriter().setPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), buf, 0, w * 4);
		return img;
	}

	/** A BGRA (CV_8UC4) Mat of the image; null for a null or empty image. */
	public static Mat getMat(Image img) {
		if (img == null || img.getPixelReader() == null) {
			return null;
		}
		int w = (int) img.getWidth();
		int h = (int) img.getHeight();
		if (w <= 0 || h <= 0) {
			return null;
		}
		PixelReader pr = img.getPixelReader();
		byte[] buf = new byte[w * h * 4];
		pr.getPixels(0, 0, w, h, PixelFormat.getByteBgraInstance(), buf, 0, w * 4);
		Mat m = new Mat(h, w, CvType.CV_8UC4);
		m.put(0, 0, buf);
		return m;
	}

	public static Color getFxColorFromAwt(java.awt.Color c) {
		if (c == null) {
			return null;
		}
		return Color.rgb(c.getRed(), c.getGreen(), c.getBlue(), c.getAlpha() / 255.0);
	}
}
