/*
 * Builds a soft-edged mask that is 1 inside a rounded rectangle and 0 in the corners, then blends
 * the frame over a solid background through it, so the corners take the part's colour (alpha 0 on
 * four-channel images). Nothing happens when the part is off, the image is empty, or the radius
 * rounds below one pixel.
 */
package org.op.video.filter;

import java.awt.Color;

import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.processor.Image2Process;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgproc.Imgproc;

/** Rounds the corners (radius: fraction of half the shorter side); outside is the colour, or transparent for BGRA images. */
public class FilterRoundedCorners extends FilterBase {

	private final JobPartRoundedCorners part;

	public FilterRoundedCorners() {
		this(null);
	}

	public FilterRoundedCorners(JobPartRoundedCorners part) {
		this.part = part;
	}

	protected JobPartRoundedCorners getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getRoundedCorners();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartRoundedCorners p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p) || p.getRadius() <= 0) {
			return;
		}
		Mat src = i2p.getMat();
		int w = src.width();
		int h = src.height();
		// The fraction is capped at 1, so a circle never exceeds half the shorter side; e.g. 0.2
		// on 1920x1080 gives round(0.2 x 1080 / 2) = 108 pixels.
		int r = (int) Math.round(Math.min(1.0, p.getRadius()) * Math.min(w, h) / 2.0);
		if (r < 1) {
			return;
		}
		Mat mask = Mat.zeros(h, w, CvType.CV_8U);
		Scalar white = new Scalar(255);
		// The two filled rectangles cover everything except the four r x r corner squares, and the
		// four anti-aliased circles, centred r pixels in from each corner, fill the rounded part
		// of those squares.
		Imgproc.rectangle(mask, new Point(r, 0), new Point(w - 1 - r, h - 1), white, -1);
		Imgproc.rectangle(mask, new Point(0, r), new Point(w - 1, h - 1 - r), white, -1);
		Imgproc.circle(mask, new Point(r, r), r, white, -1, Imgproc.LINE_AA, 0);
		Imgproc.circle(mask, new Point(w - 1 - r, r), r, white, -1, Imgproc.LINE_AA, 0);
		Imgproc.circle(mask, new Point(r, h - 1 - r), r, white, -1, Imgproc.LINE_AA, 0);
		Imgproc.circle(mask, new Point(w - 1 - r, h - 1 - r), r, white, -1, Imgproc.LINE_AA, 0);
		Mat m = new Mat();
		// Scaled to 0..1 floats so lerp can use it as a per-pixel weight and the anti-aliased edge
		// stays soft.
		mask.convertTo(m, CvType.CV_32F, 1.0 / 255.0);
		mask.release();
		Color c = p.getColor() == null ? Color.WHITE : p.getColor();
		// The Scalar is in B, G, R order to match the Mat; the fourth value 0 makes the outside
		// transparent in BGRA images.
		Mat bg = new Mat(h, w, src.type(), src.channels() == 4 ? new Scalar(c.getBlue(), c.getGreen(), c.getRed(), 0)
				: new Scalar(c.getBlue(), c.getGreen(), c.getRed()));
		// Where the mask is 1 the source shows, where it is 0 the background colour shows.
		Mat out = lerp(bg, src, m);
		bg.release();
		m.release();
		setResult(i2p, out);
	}
}
