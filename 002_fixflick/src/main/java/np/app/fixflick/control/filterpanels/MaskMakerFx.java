/*
 * Converts between a mask held as a flat, row-major float array and a grayscale image. Writing
 * puts each value into all three color channels; reading takes each pixel's brightness.
 */
package np.app.fixflick.control.filterpanels;

import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelReader;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

import org.op.tools.fx.FxTools;

public class MaskMakerFx {

	/**
	 * The index runs as y*width+x, so the mask needs at least width*height entries, each within 0
	 * to 1, or the Color constructor throws.
	 */
	public WritableImage getMask(float[] mask, int width, int height) {
		WritableImage img = new WritableImage(width, height);
		PixelWriter pw = img.getPixelWriter();
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				pw.setColor(x, y, new Color(mask[i], mask[i], mask[i], 1.0));
				i++;
			}
		}
		return img;
	}

	public float[] getMask(Image maskImg) {
		return getMask(maskImg, (int) maskImg.getWidth(), (int) maskImg.getHeight());
	}

	/**
	 * If the requested size differs from the image, the image is scaled through an image view
	 * snapshot. The size is then read back from the result so that the array matches the pixels
	 * actually read. The public overload passes the image's own size, so it never rescales.
	 */
	private float[] getMask(Image maskImg, int width, int height) {
		if (width != (int) maskImg.getWidth() || height != (int) maskImg.getHeight()) {
			ImageView imageView = FxTools.getImageView(maskImg, width, height);
			maskImg = imageView.snapshot(null, null);
		}
		width = (int) maskImg.getWidth();
		height = (int) maskImg.getHeight();

		float[] maskArr = new float[width * height];
		PixelReader pr = maskImg.getPixelReader();
		int i = 0;
		for (int y = 0; y < height; y++) {
			for (int x = 0; x < width; x++) {
				Color color = pr.getColor(x, y);
				// For a gray pixel, brightness equals the channel value, so reading an image made
				// by the first method gives back the levels it wrote.
				maskArr[i++] = (float) color.getBrightness();
			}
		}
		return maskArr;
	}

}
