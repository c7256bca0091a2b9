package org.op.tools.numbers;

/** Clamping and comparing numbers. */
public class MathTools {
	private static final double EPSILON = 1e-9;

	public static int clamp(int v, int min, int max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static long clamp(long v, long min, long max) {
		return v < min ? min : (v > max ? max : v);
	}

	public static double clamp(double v, double min, double max) {
		return v < min ? min : (v > max ? max : v);
	}

	/** True when the two values differ by less than a tiny tolerance. */
	public static boolean equals(double a, double b) {
		return Math.abs(a - b) < EPSILON;
	}
}
