package org.op.opencv.palette;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.paint.Color;

/** The colour palette of an image, most frequent first. */
public class MatPalette {

	private final List<Color> palette;

	public MatPalette(List<Color> palette) {
		this.palette = palette == null ? null : new ArrayList<Color>(palette);
	}

	public List<Color> getPalette() {
		return palette;
	}
}
