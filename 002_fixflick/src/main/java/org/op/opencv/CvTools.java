package org.op.opencv;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfInt;
import org.opencv.core.Size;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;

/** Static helpers around OpenCV Mats: null-safe basics, sizing, loading and encoding images. */
public class CvTools {

	private static final String[] IMAGE_EXTENSIONS = { "jpg", "jpeg", "jpe", "png", "bmp", "dib", "tif", "tiff",
			"webp", "jp2", "pbm", "pgm", "ppm", "pnm", "sr", "ras", "gif" };

	public static Mat clone(Mat m) {
		if (m == null) {
			return null;
		}
		try {
			return m.clone();
		} catch (Exception ex) {
			return null;
		}
	}

	public static void release(Mat m) {
		if (m != null) {
			m.release();
		}
	}

	public static boolean isEmpty(Mat m) {
		return m == null || m.empty() || m.width() == 0 || m.height() == 0;
	}

	/** A new Mat of the given size; a copy when the size is not positive or the source is empty. */
	public static Mat resize(Mat src, Size size) {
		if (isEmpty(src)) {
			return src == null ? null : src.clone();
		}
		int w = size == null ? 0 : (int) Math.round(size.width);
		int h = size == null ? 0 : (int) Math.round(size.height);
		if (w <= 0 || h <= 0) {
			return src.clone();
		}
		Mat dst = new Mat();
		if (w == src.width() && h == src.height()) {
			src.copyTo(dst);
			return dst;
		}
		boolean shrink = w * (double) h < src.width() * (double) src.height();
		Imgproc.resize(src, dst, new Size(w, h), 0, 0, shrink ? Imgproc.INTER_AREA : Imgproc.INTER_LINEAR);
		return dst;
	}

	/** The largest size of the aspect w:h that fits into maxW x maxH (may scale up). */
	public static Size fitIn(double w, double h, double maxW, double maxH) {
		if (w <= 0 || h <= 0 || maxW <= 0 || maxH <= 0) {
			return new Size(0, 0);
		}
		double scale = Math.min(maxW / w, maxH / h);
		return new Size(Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)));
	}

	/** Loads an image as BGR (EXIF orientation applied); an empty Mat when it cannot be read. */
	public static Mat loadImage(String fileName) {
		Mat m = decodeFile(fileName, Imgcodecs.IMREAD_COLOR);
		if (!isEmpty(m)) {
			return m;
		}
		release(m);
		Mat alt = readWithImageIo(fileName);
		if (alt == null) {
			return new Mat();
		}
		Mat bgr = toBgr(alt);
		if (bgr != alt) {
			alt.release();
		}
		return bgr;
	}

	/** Loads an image as BGRA (opaque alpha when the file has none). */
	public static JMat loadImageBgra(String fileName) {
		Mat m = decodeFile(fileName, Imgcodecs.IMREAD_UNCHANGED);
		if (isEmpty(m)) {
			release(m);
			m = readWithImageIo(fileName);
		}
		if (m == null) {
			return new JMat();
		}
		if (m.depth() != CvType.CV_8U) {
			Mat m8 = new Mat();
			double scale = m.depth() == CvType.CV_16U ? 1.0 / 257.0 : 1.0;
			m.convertTo(m8, CvType.CV_8U, scale);
			m.release();
			m = m8;
		}
		JMat jm = JMat.fromMat(m);
		m.release();
		return jm;
	}

	/** Smooths block artifacts of the colour channels and keeps the alpha channel. */
	public static JMat removeJpegArtifacts(JMat src) {
		JMat out = new JMat();
		if (isEmpty(src)) {
			return out;
		}
		Mat bgra = toBgra(src);
		Mat bgr = new Mat();
		Imgproc.cvtColor(bgra, bgr, Imgproc.COLOR_BGRA2BGR);
		Mat smooth = new Mat();
		Imgproc.bilateralFilter(bgr, smooth, 5, 30, 5);
		Mat alpha = new Mat();
		Core.extractChannel(bgra, alpha, 3);
		Mat res = new Mat();
		Imgproc.cvtColor(smooth, res, Imgproc.COLOR_BGR2BGRA);
		Core.insertChannel(alpha, res, 3);
		res.copyTo(out);
		out.setHadAlpha(src.hadAlpha());
		release(res);
		release(alpha);
		release(smooth);
		release(bgr);
		if (bgra != src) {
			bgra.release();
		}
		return out;
	}

	public static Mat fromBytes(byte[] bytes) {
		return fromBytes(bytes, Imgcodecs.IMREAD_COLOR);
	}

	/** Decodes image bytes with the imdecode flags (-1 = unchanged); null for no bytes. */
	public static Mat fromBytes(byte[] bytes, int flags) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		MatOfByte mob = new MatOfByte(bytes);
		Mat m = Imgcodecs.imdecode(mob, flags);
		mob.release();
		return m;
	}

	/** Decodes image bytes into BGRA. */
	public static Mat fromBytesBgra(byte[] bytes) {
		Mat m = fromBytes(bytes, Imgcodecs.IMREAD_UNCHANGED);
		if (isEmpty(m)) {
			return m;
		}
		Mat bgra = toBgra(m);
		if (bgra != m) {
			m.release();
		}
		return bgra;
	}

	/** Encodes the Mat with the format of the extension (".jpg", ".png", ...). */
	public static byte[] getBytes(Mat m, String ext) {
		if (isEmpty(m)) {
			return new byte[0];
		}
		String e = ext.startsWith(".") ? ext : "." + ext;
		MatOfByte mob = new MatOfByte();
		if (e.equalsIgnoreCase(".jpg") || e.equalsIgnoreCase(".jpeg")) {
			Mat bgr = toBgr(m);
			Imgcodecs.imencode(e, bgr, mob, new MatOfInt(Imgcodecs.IMWRITE_JPEG_QUALITY, 92));
			if (bgr != m) {
				bgr.release();
			}
		} else {
			Imgcodecs.imencode(e, m, mob);
		}
		byte[] b = mob.toArray();
		mob.release();
		return b;
	}

	/** The Mat as PNG bytes in a stream, for javafx.scene.image.Image; null for an empty Mat. */
	public static InputStream getImageInputStream(Mat m) {
		if (isEmpty(m)) {
			return null;
		}
		return new ByteArrayInputStream(getBytes(m, ".png"));
	}

	public static String[] getSupportedImageExtensionsArr() {
		return IMAGE_EXTENSIONS.clone();
	}

	/** The Mat as BGR 8-bit; returns src itself when it already is. */
	public static Mat toBgr(Mat src) {
		return to8U(src, 3, Imgproc.COLOR_BGRA2BGR, Imgproc.COLOR_GRAY2BGR);
	}

	/** The Mat as BGRA 8-bit; returns src itself when it already is. */
	public static Mat toBgra(Mat src) {
		return to8U(src, 4, Imgproc.COLOR_BGR2BGRA, Imgproc.COLOR_GRAY2BGRA);
	}

	/** src as 8-bit with the channel count: a colour image (3 or 4 channels) converts by colourCode, else by grayCode. */
	private static Mat to8U(Mat src, int channels, int colourCode, int grayCode) {
		Mat m8 = to8U(src);
		if (m8.channels() == channels) {
			return m8;
		}
		Mat dst = new Mat();
		Imgproc.cvtColor(m8, dst, m8.channels() >= 3 ? colourCode : grayCode);
		if (m8 != src) {
			m8.release();
		}
		return dst;
	}

	private static Mat to8U(Mat src) {
		if (src.depth() == CvType.CV_8U) {
			return src;
		}
		Mat dst = new Mat();
		double scale = 1.0;
		if (src.depth() == CvType.CV_16U) {
			scale = 1.0 / 257.0;
		} else if (src.depth() == CvType.CV_32F || src.depth() == CvType.CV_64F) {
			scale = 255.0;
		}
		src.convertTo(dst, CvType.CV_8U, scale);
		return dst;
	}

	private static Mat decodeFile(String fileName, int flags) {
		try {
			byte[] bytes = Files.readAllBytes(new File(fileName).toPath());
			return fromBytes(bytes, flags);
		} catch (Exception ex) {
			return null;
		}
	}

	private static Mat readWithImageIo(String fileName) {
		try {
			BufferedImage bi = ImageIO.read(new File(fileName));
			if (bi == null) {
				return null;
			}
			int w = bi.getWidth();
			int h = bi.getHeight();
			byte[] data = new byte[w * h * 4];
			int[] row = new int[w];
			for (int y = 0; y < h; y++) {
				bi.getRGB(0, y, w, 1, row, 0, w);
				for (int x = 0; x < w; x++) {
					int argb = row[x];
					int i = (y * w + x) * 4;
					data[i] = (byte) (argb & 0xff);
					data[i + 1] = (byte) ((argb >> 8) & 0xff);
					data[i + 2] = (byte) ((argb >> 16) & 0xff);
					data[i + 3] = (byte) ((argb >>> 24) & 0xff);
				}
			}
			Mat m = new Mat(h, w, CvType.CV_8UC4);
			m.put(0, 0, data);
			return m;
		} catch (Exception ex) {
			return null;
		}
	}
}
