/*
 * Fetches the watermark image from the shared library by id, converts it to BGRA and scales it to
 * size x frame width, keeping its aspect ratio. It is then blended onto a clone of the frame at
 * the aligned corner, with a margin of 3 % of the shorter side and the part's opacity.
 */
package org.op.video.filter;

import org.op.opencv.CvTools;
import org.op.video.job.jobparts.JobPartWatermark;
import org.op.video.processor.Image2Process;
import org.op.video.storedimages.StoredImage;
import org.op.video.storedimages.StoredImageLibrary;
import org.opencv.core.Mat;
import org.opencv.core.Size;

/** Places the stored watermark image, size x the frame width wide, at the aligned corner with its opacity. */
public class FilterWatermark extends FilterBase {

	private final JobPartWatermark part;

	public FilterWatermark() {
		this(null);
	}

	public FilterWatermark(JobPartWatermark part) {
		this.part = part;
	}

	protected JobPartWatermark getPart(Image2Process i2p) {
		return part != null ? part : i2p.getJobParts().getWatermark();
	}

	@Override
	public void process(Image2Process i2p) {
		JobPartWatermark p = getPart(i2p);
		if (p == null || !p.isEnabled() || isEmpty(i2p) || p.getWatermarkId() < 0 || p.getSize() <= 0) {
			return;
		}
		StoredImage si = StoredImageLibrary.getInstance().getImage(StoredImage.TYPE_WATERMARK, p.getWatermarkId());
		if (si == null || CvTools.isEmpty(si.getImg())) {
			return;
		}
		Mat frame = i2p.getMat();
		Mat wm = CvTools.toBgra(si.getImg());
		// E.g. size 0.2 on a 1920-wide frame gives 384 wide; a 500x250 image then becomes
		// round(250 x 384 / 500) = 192 high.
		int w = (int) Math.max(1, Math.round(p.getSize() * frame.width()));
		int h = (int) Math.max(1, Math.round(wm.height() * (double) w / wm.width()));
		Mat scaled = CvTools.resize(wm, new Size(w, h));
		// wm is released only when it is a new Mat, so the image held by the library stays usable.
		if (wm != si.getImg()) {
			wm.release();
		}
		int margin = (int) Math.round(Math.min(frame.width(), frame.height()) * 0.03);
		int[] pos = alignedPosition(frame.width(), frame.height(), w, h, p.gethAlign(), p.getvAlign(), margin);
		Mat out = frame.clone();
		blendOver(out, scaled, pos[0], pos[1], p.getAlpha());
		scaled.release();
		setResult(i2p, out);
	}
}
