package org.op.tools.numbers;

/** A rectangle of doubles with public fields. */
public class Rectangle4d {
	public double x;
	public double y;
	public double w;
	public double h;

	public Rectangle4d(double x, double y, double w, double h) {
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
	}

	@Override
	public Rectangle4d clone() {
		return new Rectangle4d(x, y, w, h);
	}
}
