/*
 * Holds the watermark choice: an image id where -1 means none, an opacity, a size, and two
 * alignment codes. They are saved under "id", "alpha", "size", "h" and "v". The setters signal a
 * change only when the value differs. None of them checks ranges, so any integer read from the map
 * becomes the id or alignment.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.video.filter.FormattedText;

/** Watermark image id (-1 = none), opacity, size relative to the frame width and alignment. */
public class JobPartWatermark extends JobPart {

	private int watermarkId, hAlign, vAlign;
	private double alpha, size;

	public JobPartWatermark() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "watermark";
	}

	@Override
	protected void setDefaults() {
		// The fields start at 0, so setting -1 here counts as a change. The defaults place the
		// mark at the right and bottom using the FormattedText alignment constants.
		setWatermarkId(-1);
		setAlpha(1);
		setSize(0.1);
		sethAlign(FormattedText.ALIGN_RIGHT);
		setvAlign(FormattedText.ALIGN_BOTTOM);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("id", Integer.toString(watermarkId));
		m.put("alpha", Double.toString(alpha));
		m.put("size", Double.toString(size));
		m.put("h", Integer.toString(hAlign));
		m.put("v", Integer.toString(vAlign));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setWatermarkId(i(m, "id", watermarkId));
		setAlpha(d(m, "alpha", alpha));
		setSize(d(m, "size", size));
		sethAlign(i(m, "h", hAlign));
		setvAlign(i(m, "v", vAlign));
	}

	public int getWatermarkId() {
		return watermarkId;
	}

	public void setWatermarkId(int v) {
		if (v != watermarkId) {
			watermarkId = v;
			changed();
		}
	}

	public double getAlpha() {
		return alpha;
	}

	public void setAlpha(double v) {
		if (v != alpha) {
			alpha = v;
			changed();
		}
	}

	public double getSize() {
		return size;
	}

	public void setSize(double v) {
		if (v != size) {
			size = v;
			changed();
		}
	}

	/** 0 left, 1 centre, 2 right. */
	public int gethAlign() {
		return hAlign;
	}

	public void sethAlign(int v) {
		if (v != hAlign) {
			hAlign = v;
			changed();
		}
	}

	/** 3 top, 1 middle, 4 bottom. */
	public int getvAlign() {
		return vAlign;
	}

	public void setvAlign(int v) {
		if (v != vAlign) {
			vAlign = v;
			changed();
		}
	}
}
