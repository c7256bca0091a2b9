package org.op.video.analyzer;

import java.io.Serializable;

/** The darkest and brightest luma levels (0..255) of an image after clipping the outliers. */
public class MinMax implements Serializable {

	private static final long serialVersionUID = 1L;

	public int min;
	public int max;

	public MinMax(int min, int max) {
		this.min = min;
		this.max = max;
	}

	public int getMin() {
		return min;
	}

	public int getMax() {
		return max;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MinMax && ((MinMax) o).min == min && ((MinMax) o).max == max;
	}

	@Override
	public int hashCode() {
		return min * 256 + max;
	}
}
