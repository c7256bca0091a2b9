/*
 * Labels each pixel with its nearest palette colour by squared BGR distance. For each palette
 * colour that the ColorMap maps, it writes the pixel moved by the target-minus-source offset, with
 * the target's opacity as alpha. Pixels whose palette colour has no mapping keep the BGRA copy of
 * the image, with the source alpha when it had one.
 */
package org.op.video.filter;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.op.opencv.CvTools;
import org.op.opencv.palette.ColorMap;
import org.op.opencv.palette.MatPalette;
import org.op.video.job.jobparts.JobPartColorMap;
import org.op.video.processor.Image2Process;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;

/**
 * Recolours the image by its palette: every pixel takes the nearest palette colour's mapping, shifted by its
 * difference to that palette colour (so shading stays), and the mapped colour's opacity. Output is BGRA.
 */
public class FilterColorMap extends FilterBase {

	private final JobPartColorMap part;

	public FilterColorMap() {
		this(null);
	}

	public FilterColorMap(JobPartColorMap part) {
		this.part = part;
	}

	protected JobPartColorMap getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getColorMap();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartColorMap p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p)) {
			return;
		}
		MatPalette mp = p.getMatPalette();
		ColorMap cm = p.getColorMap();
		if (mp == null || mp.getPalette() == null || mp.getPalette().isEmpty() || cm == null) {
			return;
		}
		List<Color> pal = mp.getPalette();
		Mat src = i2p.getMat();
		Mat bgr = toBgr(src);
		Mat f = new Mat();
		bgr.convertTo(f, CvType.CV_32FC3);
		// Starting at Float.MAX_VALUE makes palette entry 0 win everywhere at first; the strict
		// less-than keeps the earlier index on ties.
		Mat best = new Mat(bgr.size(), CvType.CV_32F, new Scalar(Float.MAX_VALUE));
		Mat label = new Mat(bgr.size(), CvType.CV_8U, new Scalar(0));
		Mat k = new Mat(1, 3, CvType.CV_32F);
		// Transforming with the 1x3 row of ones sums the three squared channel differences into
		// one channel.
		k.put(0, 0, 1, 1, 1);
		for (int i = 0; i < pal.size(); i++) {
			Color c = pal.get(i);
			Mat d = new Mat();
			// JavaFX colour components are 0..1, so they are scaled to the 0..255 range of f.
			Core.subtract(f, new Scalar(c.getBlue() * 255, c.getGreen() * 255, c.getRed() * 255), d);
			Core.multiply(d, d, d);
			Mat dist = new Mat();
			Core.transform(d, dist, k);
			Mat closer = new Mat();
			Core.compare(dist, best, closer, Core.CMP_LT);
			dist.copyTo(best, closer);
			label.setTo(new Scalar(i), closer);
			d.release();
			dist.release();
			closer.release();
		}
		Mat out = CvTools.toBgra(bgr);
		if (out == bgr) {
			out = bgr.clone();
		}
		if (src.channels() == 4) {
			Mat a = new Mat();
			Core.extractChannel(src, a, 3);
			Core.insertChannel(a, out, 3);
			a.release();
		}
		for (int i = 0; i < pal.size(); i++) {
			Color from = pal.get(i);
			Color to = cm.getMappedColor(from);
			if (to == null) {
				continue;
			}
			Mat sel = new Mat();
			Core.compare(label, new Scalar(i), sel, Core.CMP_EQ);
			Mat shifted = new Mat();
			Core.add(f, new Scalar((to.getBlue() - from.getBlue()) * 255, (to.getGreen() - from.getGreen()) * 255,
					(to.getRed() - from.getRed()) * 255), shifted);
			Mat s8 = new Mat();
			// The 8-bit conversion saturates, so a shifted channel clamps at 0 or 255 instead of
			// wrapping.
			shifted.convertTo(s8, CvType.CV_8UC3);
			List<Mat> parts = new ArrayList<Mat>();
			Core.split(s8, parts);
			parts.add(new Mat(s8.size(), CvType.CV_8U, new Scalar(to.getOpacity() * 255)));
			Mat s8a = new Mat();
			Core.merge(parts, s8a);
			// The mask limits the write to pixels labelled with this palette entry, alpha
			// included.
			s8a.copyTo(out, sel);
			for (Mat m : parts) {
				m.release();
			}
			release(sel, shifted, s8, s8a);
		}
		release(bgr, f, best, label, k);
		setResult(i2p, out);
	}

	private static void release(Mat... mats) {
		for (Mat m : mats) {
			m.release();
		}
	}
}
