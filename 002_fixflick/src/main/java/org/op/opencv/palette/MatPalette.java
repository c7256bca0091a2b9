package org.op.opencv.palette;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

import org.opencv.core.Mat;

/** The colour palette of an image (most frequent first) and, optionally, the per-pixel palette index. */
public class MatPalette {

	private final List<Color> palette;
	private Mat labels;

	public MatPalette(List<Color> palette, Mat labels) {
		this.palette = palette == null ? null : new ArrayList<Color>(palette);
		this.labels = labels;
	}

	public List<Color> getPalette() {
		return palette;
	}

	/** CV_32S, one palette index per pixel of the analysed image; may be null. */
	public Mat getLabels() {
		return labels;
	}

	public void release() {
		if (labels != null) {
			labels.release();
			labels = null;
		}
	}
}
