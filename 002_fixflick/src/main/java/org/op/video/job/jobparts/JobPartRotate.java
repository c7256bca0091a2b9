package org.op.video.job.jobparts;

import java.util.Map;

import org.op.tools.numbers.Rectangle4d;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyDouble;
import org.op.video.job.Job;
import org.opencv.core.Size;

/** Rotation angle, flips, crop rectangle (fractions of the rotated frame) and crop aspect. */
public class JobPartRotate extends JobPart {

	private final NpPropertyDouble angle = new NpPropertyDouble("angle", 0);
	private final NpPropertyBoolean flipH = new NpPropertyBoolean("flipH", false);
	private final NpPropertyBoolean flipV = new NpPropertyBoolean("flipV", false);
	private Rectangle4d cropRect = new Rectangle4d(0, 0, 1, 1);
	private int aspectW, aspectH;
	private boolean aspectRatioLocked;

	public JobPartRotate() {
		angle.addListener(changeListener);
		flipH.addListener(changeListener);
		flipV.addListener(changeListener);
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "rotate";
	}

	@Override
	protected void setDefaults() {
		setAngle(0);
		setFlipH(false);
		setFlipV(false);
		setCropRect(new Rectangle4d(0, 0, 1, 1));
		if (aspectW != 0 || aspectH != 0) {
			aspectW = 0;
			aspectH = 0;
			changed();
		}
		setAspectRatioLocked(false);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("angle", Double.toString(getAngle()));
		m.put("flipH", Boolean.toString(isFlipH()));
		m.put("flipV", Boolean.toString(isFlipV()));
		m.put("cx", Double.toString(cropRect.x));
		m.put("cy", Double.toString(cropRect.y));
		m.put("cw", Double.toString(cropRect.w));
		m.put("ch", Double.toString(cropRect.h));
		m.put("aw", Integer.toString(aspectW));
		m.put("ah", Integer.toString(aspectH));
		m.put("lock", Boolean.toString(aspectRatioLocked));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setAngle(d(m, "angle", getAngle()));
		setFlipH(b(m, "flipH", isFlipH()));
		setFlipV(b(m, "flipV", isFlipV()));
		setCropRect(new Rectangle4d(d(m, "cx", cropRect.x), d(m, "cy", cropRect.y), d(m, "cw", cropRect.w), d(m, "ch", cropRect.h)));
		int aw = i(m, "aw", aspectW);
		int ah = i(m, "ah", aspectH);
		if (aw != aspectW || ah != aspectH) {
			aspectW = Math.max(0, aw);
			aspectH = Math.max(0, ah);
			changed();
		}
		setAspectRatioLocked(b(m, "lock", aspectRatioLocked));
	}

	public NpPropertyDouble angleProperty() {
		return angle;
	}

	public double getAngle() {
		return angle.get();
	}

	public void setAngle(double a) {
		angle.set(a);
	}

	public NpPropertyBoolean flipHProperty() {
		return flipH;
	}

	public boolean isFlipH() {
		return flipH.get();
	}

	public void setFlipH(boolean b) {
		flipH.set(b);
	}

	public NpPropertyBoolean flipVProperty() {
		return flipV;
	}

	public boolean isFlipV() {
		return flipV.get();
	}

	public void setFlipV(boolean b) {
		flipV.set(b);
	}

	/** True when the angle is a quarter turn (90 or 270 degrees, either sign). */
	public boolean is90() {
		return Math.abs(Math.abs(getAngle()) % 180 - 90) < 1e-9;
	}

	/** True when the angle is a multiple of 180 degrees. */
	public boolean is180() {
		return Math.abs(getAngle()) % 180 < 1e-9;
	}

	public Rectangle4d getCropRect() {
		return cropRect;
	}

	/** Stores a copy clamped into the unit square. */
	public void setCropRect(Rectangle4d r) {
		if (r == null) {
			return;
		}
		double x = clamp01(r.x);
		double y = clamp01(r.y);
		double w = Math.min(clamp01(r.w), 1 - x);
		double h = Math.min(clamp01(r.h), 1 - y);
		if (cropRect != null && x == cropRect.x && y == cropRect.y && w == cropRect.w && h == cropRect.h) {
			return;
		}
		cropRect = new Rectangle4d(x, y, w, h);
		changed();
	}

	private static double clamp01(double v) {
		return Double.isNaN(v) ? 0 : Math.max(0, Math.min(1, v));
	}

	/** The aspect width; the source width while none was chosen. */
	public int getAspectW() {
		if (aspectW > 0 && aspectH > 0) {
			return aspectW;
		}
		Size s = getSourceSize();
		return s.width > 0 ? (int) s.width : 16;
	}

	/** The aspect height; the source height while none was chosen. */
	public int getAspectH() {
		if (aspectW > 0 && aspectH > 0) {
			return aspectH;
		}
		Size s = getSourceSize();
		return s.height > 0 ? (int) s.height : 9;
	}

	/** Sets the crop aspect; a zero or negative side (unparsable text) is ignored. */
	public void setAspect(int w, int h) {
		if (w <= 0 || h <= 0) {
			return;
		}
		if (w != aspectW || h != aspectH) {
			aspectW = w;
			aspectH = h;
			changed();
		}
	}

	public boolean isAspectRatioLocked() {
		return aspectRatioLocked;
	}

	public void setAspectRatioLocked(boolean b) {
		if (b != aspectRatioLocked) {
			aspectRatioLocked = b;
			changed();
		}
	}

	/** Whether this rotation swaps width and height of the output (photos, and vertical videos). */
	public boolean isSwitchWidthAndHeight() {
		Job j = getJob();
		return isEnabled() && is90() && j != null && (j.getInputFile().isImage() || j.isVertical());
	}

	/** The source size after rotation and crop, rounded to even numbers. */
	public Size getAdjustedSize() {
		Size s = getSourceSize();
		double w = s.width;
		double h = s.height;
		if (isSwitchWidthAndHeight()) {
			double t = w;
			w = h;
			h = t;
		}
		if (isEnabled()) {
			w *= cropRect.w;
			h *= cropRect.h;
		}
		return new Size(even(w), even(h));
	}

	private static double even(double v) {
		return Math.max(2, Math.round(v / 2) * 2);
	}

	private Size getSourceSize() {
		Job j = getJob();
		Size s = j == null ? null : j.getOriginalSize();
		return s == null ? new Size(0, 0) : s;
	}
}
