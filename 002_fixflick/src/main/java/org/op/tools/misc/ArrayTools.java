package org.op.tools.misc;

/** Small helpers for arrays. */
public class ArrayTools {

	/** The largest value, or Long.MIN_VALUE for an empty array. */
	public static long getMax(long[] values) {
		long max = Long.MIN_VALUE;
		for (long v : values) {
			if (v > max) {
				max = v;
			}
		}
		return max;
	}

	public static <T> boolean contains(T[] arr, T value) {
		if (arr == null) {
			return false;
		}
		for (T t : arr) {
			if (t == null ? value == null : t.equals(value)) {
				return true;
			}
		}
		return false;
	}
}
