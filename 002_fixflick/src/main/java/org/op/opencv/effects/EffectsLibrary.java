/*
 * Builds a fixed catalogue in the constructor, made of anonymous Effect subclasses keyed by name.
 * The LinkedHashMap keeps insertion order, so getEffectNames lists them as added, and a repeated
 * name would replace the earlier effect while keeping its slot. Each apply returns a new BGR Mat
 * built from private helpers for grey conversion, colour matrices, channel gains, tone lookup
 * tables, vignetting and stylised filters.
 */
package org.op.opencv.effects;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.CLAHE;
import org.opencv.imgproc.Imgproc;

/** The named effects, in a stable order. */
public class EffectsLibrary {

	private final LinkedHashMap<String, Effect> effects = new LinkedHashMap<String, Effect>();

	public EffectsLibrary() {
		add(new Effect("Sepia") {
			@Override
			protected Mat apply(Mat bgr) {
				return sepia(bgr);
			}
		});
		add(new Effect("Black & White") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat g = gray(bgr);
				Mat out = toBgr(g);
				g.release();
				return out;
			}
		});
		add(new Effect("Noir") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat g = gray(bgr);
				Mat c = new Mat();
				Core.LUT(g, curveLut(1.6, 0), c);
				Mat out = toBgr(c);
				g.release();
				c.release();
				return out;
			}
		});
		add(new Effect("Cool") {
			@Override
			protected Mat apply(Mat bgr) {
				// gains takes factors in B, G, R order, so Cool lifts blue by 15% and cuts red by
				// 12%, and values saturate at 255.
				return gains(bgr, 1.15, 1.0, 0.88);
			}
		});
		add(new Effect("Warm") {
			@Override
			protected Mat apply(Mat bgr) {
				return gains(bgr, 0.85, 1.03, 1.15);
			}
		});
		add(new Effect("Vintage") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat s = sepia(bgr);
				// Vintage mixes 40% original with 60% sepia, then lowers contrast to 0.85 and
				// lifts by 25 (255 becomes 242, 0 becomes 25). A vignette then darkens the corners
				// to half.
				Core.addWeighted(bgr, 0.4, s, 0.6, 0, s);
				Mat faded = new Mat();
				s.convertTo(faded, -1, 0.85, 25);
				Mat out = vignette(faded, 0.5);
				s.release();
				faded.release();
				return out;
			}
		});
		add(new Effect("Cartoon") {
			@Override
			protected Mat apply(Mat bgr) {
				return cartoon(bgr);
			}
		});
		add(new Effect("Pencil") {
			@Override
			protected Mat apply(Mat bgr) {
				return pencil(bgr);
			}
		});
		add(new Effect("Detail") {
			@Override
			protected Mat apply(Mat bgr) {
				return detail(bgr);
			}
		});
		add(new Effect("Soft Glow") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat blur = new Mat();
				// The blur grows with the smaller side but never drops below 2; for example, 1200
				// px gives sigma 20. The blurred copy is then blended over the original with
				// SCREEN at 0.6.
				double sigma = Math.max(2, Math.min(bgr.width(), bgr.height()) / 60.0);
				Imgproc.GaussianBlur(bgr, blur, new Size(0, 0), sigma);
				Mat out = ImageBlending.blend(bgr, blur, ImageBlending.SCREEN, 0.6);
				blur.release();
				return out;
			}
		});
		add(new Effect("Cross Process") {
			@Override
			protected Mat apply(Mat bgr) {
				// Blue keeps a straight curve shifted darker by 0.12, green gets an S-curve, and
				// red gets a stronger S-curve shifted up by 0.05.
				return perChannelLut(bgr, curveLut(1.0, -0.12), curveLut(1.5, 0), curveLut(1.7, 0.05));
			}
		});
		add(new Effect("Posterize") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat lut = new Mat(1, 256, CvType.CV_8U);
				byte[] v = new byte[256];
				for (int i = 0; i < 256; i++) {
					// The integer division makes four bands, so inputs map to 0, 85, 170 or 255.
					v[i] = (byte) Math.min(255, (i / 64) * 85);
				}
				lut.put(0, 0, v);
				Mat out = new Mat();
				Core.LUT(bgr, lut, out);
				lut.release();
				return out;
			}
		});
		add(new Effect("Emboss") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat g = gray(bgr);
				Mat k = new Mat(3, 3, CvType.CV_32F);
				// The kernel sums to 1, so flat areas keep their grey while edges across the
				// diagonal turn brighter or darker.
				k.put(0, 0, -2, -1, 0, -1, 1, 1, 0, 1, 2);
				Mat e = new Mat();
				Imgproc.filter2D(g, e, -1, k, new org.opencv.core.Point(-1, -1), 0);
				Mat out = toBgr(e);
				g.release();
				k.release();
				e.release();
				return out;
			}
		});
		add(new Effect("Invert") {
			@Override
			protected Mat apply(Mat bgr) {
				Mat out = new Mat();
				Core.bitwise_not(bgr, out);
				return out;
			}
		});
	}

	private void add(Effect e) {
		effects.put(e.getName(), e);
	}

	public List<String> getEffectNames() {
		// Each call returns a new list, so changing it does not touch the catalogue.
		return new ArrayList<String>(effects.keySet());
	}

	/** The effect of that name, or null when there is none. */
	public Effect getEffect(String name) {
		if (name == null) {
			return null;
		}
		return effects.get(name);
	}

	private static Mat gray(Mat bgr) {
		Mat g = new Mat();
		Imgproc.cvtColor(bgr, g, Imgproc.COLOR_BGR2GRAY);
		return g;
	}

	private static Mat toBgr(Mat g) {
		Mat out = new Mat();
		Imgproc.cvtColor(g, out, Imgproc.COLOR_GRAY2BGR);
		return out;
	}

	private static Mat sepia(Mat bgr) {
		Mat k = new Mat(3, 3, CvType.CV_32F);
		// The rows produce the new B, G and R from the B, G, R input, which is sepia weighting
		// written for OpenCV's channel order. Results above 255 saturate.
		k.put(0, 0, 0.131, 0.534, 0.272, 0.168, 0.686, 0.349, 0.189, 0.769, 0.393);
		Mat out = new Mat();
		Core.transform(bgr, out, k);
		k.release();
		return out;
	}

	private static Mat gains(Mat bgr, double b, double g, double r) {
		Mat out = new Mat();
		Core.multiply(bgr, new Scalar(b, g, r), out);
		return out;
	}

	/** An S-shaped contrast curve (strength 1 = none) plus an offset of the mid tones (-1..1). */
	private static Mat curveLut(double strength, double offset) {
		Mat lut = new Mat(1, 256, CvType.CV_8U);
		byte[] v = new byte[256];
		for (int i = 0; i < 256; i++) {
			double x = i / 255.0 + offset;
			x = Math.max(0, Math.min(1, x));
			// The arctan curve is scaled so that 0, 0.5 and 1 map to themselves. For example,
			// strength 1.6 at x = 0.75 gives 0.5 + atan(0.8)/(2·atan(1.6)) ≈ 0.83.
			double y = 0.5 + Math.atan((x - 0.5) * strength * 2.0) / (2.0 * Math.atan(strength));
			// At strength 1 the arctan formula would still bend the tones, so the identity (offset
			// already applied) is used instead.
			if (strength == 1.0) {
				y = x;
			}
			v[i] = (byte) Math.round(Math.max(0, Math.min(255, y * 255)));
		}
		lut.put(0, 0, v);
		return lut;
	}

	private static Mat perChannelLut(Mat bgr, Mat lutB, Mat lutG, Mat lutR) {
		List<Mat> ch = new ArrayList<Mat>();
		Core.split(bgr, ch);
		Mat[] luts = { lutB, lutG, lutR };
		for (int i = 0; i < 3; i++) {
			Mat o = new Mat();
			Core.LUT(ch.get(i), luts[i], o);
			ch.get(i).release();
			ch.set(i, o);
			// The three LUTs are released here, so each call needs fresh ones, as the Cross
			// Process caller passes.
			luts[i].release();
		}
		Mat out = new Mat();
		Core.merge(ch, out);
		for (Mat m : ch) {
			m.release();
		}
		return out;
	}

	private static Mat vignette(Mat bgr, double strength) {
		int w = bgr.width();
		int h = bgr.height();
		Mat mask = new Mat(h, w, CvType.CV_32F);
		float[] row = new float[w];
		double cx = w / 2.0;
		double cy = h / 2.0;
		// Squared distance is divided by the squared half-diagonal, so r2 runs from 0 at the
		// centre to 1 at the corners. The mask value is 1 - strength·r2, floored at 0.
		double norm = cx * cx + cy * cy;
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				double r2 = ((x - cx) * (x - cx) + (y - cy) * (y - cy)) / norm;
				row[x] = (float) Math.max(0, 1.0 - strength * r2);
			}
			mask.put(y, 0, row);
		}
		Mat f = new Mat();
		bgr.convertTo(f, CvType.CV_32FC3);
		Mat m3 = new Mat();
		Imgproc.cvtColor(mask, m3, Imgproc.COLOR_GRAY2BGR);
		Core.multiply(f, m3, f);
		Mat out = new Mat();
		f.convertTo(out, CvType.CV_8UC3);
		mask.release();
		m3.release();
		f.release();
		return out;
	}

	private static Mat cartoon(Mat bgr) {
		Mat smooth = new Mat();
		Imgproc.bilateralFilter(bgr, smooth, 9, 75, 75);
		Mat g = gray(bgr);
		Imgproc.medianBlur(g, g, 5);
		Mat edges = new Mat();
		// The adaptive threshold of the median-blurred grey marks dark outlines as 0 and
		// everything else as 255.
		Imgproc.adaptiveThreshold(g, edges, 255, Imgproc.ADAPTIVE_THRESH_MEAN_C, Imgproc.THRESH_BINARY, 9, 5);
		Mat lut = new Mat(1, 256, CvType.CV_8U);
		byte[] v = new byte[256];
		for (int i = 0; i < 256; i++) {
			// Colours are quantised to the middle of each 32-wide band, giving 8 levels; for
			// example, 70 becomes 80.
			v[i] = (byte) Math.min(255, (i / 32) * 32 + 16);
		}
		lut.put(0, 0, v);
		Mat poster = new Mat();
		Core.LUT(smooth, lut, poster);
		Mat out = new Mat(bgr.size(), bgr.type(), new Scalar(0, 0, 0));
		// Posterised colour is copied only where the edge mask is non-zero, so outlines stay black
		// from the zero-filled output.
		poster.copyTo(out, edges);
		smooth.release();
		g.release();
		edges.release();
		lut.release();
		poster.release();
		return out;
	}

	private static Mat pencil(Mat bgr) {
		Mat g = gray(bgr);
		Mat inv = new Mat();
		Core.bitwise_not(g, inv);
		Mat blur = new Mat();
		// The blur scales with the smaller side, so 500 px gives sigma 5, with 2 as the minimum.
		double sigma = Math.max(2, Math.min(bgr.width(), bgr.height()) / 100.0);
		Imgproc.GaussianBlur(inv, blur, new Size(0, 0), sigma);
		Mat den = new Mat();
		Core.bitwise_not(blur, den);
		Mat sketch = new Mat();
		// This computes grey·256 / (255 − blurred inverted grey), saturating at 255, which
		// brightens flat areas to white and keeps strokes along edges.
		Core.divide(g, den, sketch, 256.0);
		Mat out = toBgr(sketch);
		g.release();
		inv.release();
		blur.release();
		den.release();
		sketch.release();
		return out;
	}

	private static Mat detail(Mat bgr) {
		Mat lab = new Mat();
		Imgproc.cvtColor(bgr, lab, Imgproc.COLOR_BGR2Lab);
		List<Mat> ch = new ArrayList<Mat>();
		Core.split(lab, ch);
		// Contrast-limited equalisation runs only on the L channel of Lab, with clip limit 2.5 on
		// an 8x8 tile grid, so local contrast rises while colour channels stay as they are.
		CLAHE clahe = Imgproc.createCLAHE(2.5, new Size(8, 8));
		Mat l = new Mat();
		clahe.apply(ch.get(0), l);
		ch.get(0).release();
		ch.set(0, l);
		Core.merge(ch, lab);
		Mat out = new Mat();
		Imgproc.cvtColor(lab, out, Imgproc.COLOR_Lab2BGR);
		for (Mat m : ch) {
			m.release();
		}
		lab.release();
		return out;
	}
}
