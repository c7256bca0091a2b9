package org.op.video.job.jobparts;

import java.util.Map;

import org.op.opencv.CvTools;
import org.op.video.job.Job;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Mat;

/** Cinemagraph: a painted mask (1 = video moves, 0 = still) over a still frame of the video. */
public class JobPartMaskedOverlay extends JobPart {

	private int overlayFromVideoFrameIndex;
	private volatile Mat overlay;

	public JobPartMaskedOverlay() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "maskedoverlay";
	}

	@Override
	protected void setDefaults() {
		setOverlayFromVideoFrameIndex(0);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("frame", Integer.toString(overlayFromVideoFrameIndex));
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setOverlayFromVideoFrameIndex(i(m, "frame", overlayFromVideoFrameIndex));
	}

	/** The mask kept in the job's additional data (row-major, 0..1), or null. */
	public float[] getMask() {
		Job j = getJob();
		return j == null ? null : j.getAdditionalData().getMask();
	}

	/** Stores the mask in the job's additional data; notify tells its observers as well. */
	public void setMask(float[] mask, boolean notify) {
		Job j = getJob();
		if (j == null) {
			return;
		}
		j.getAdditionalData().setMask(mask, notify);
		changed();
	}

	public int getOverlayFromVideoFrameIndex() {
		return overlayFromVideoFrameIndex;
	}

	public void setOverlayFromVideoFrameIndex(int v) {
		if (v != overlayFromVideoFrameIndex) {
			overlayFromVideoFrameIndex = v;
			// The frame of the old index is dropped; getOverlay decodes the new one.
			overlay = null;
			changed();
		}
	}

	/** Decodes the still frame (for a photo: the photo itself) into the overlay Mat. */
	public void loadOverlay() {
		Job j = getJob();
		if (j == null || j.getInputFile().getFileName().length() == 0) {
			return;
		}
		Mat m;
		if (j.getInputFile().isImage()) {
			m = CvTools.loadImage(j.getInputFile().getFileName());
		} else {
			m = new VideoPlayerFrameSaver().getFrame(j, overlayFromVideoFrameIndex, false);
		}
		overlay = m;
		changed();
	}

	/**
	 * The still frame, decoded on first use (e.g. for a job whose settings came from the database). A copy of the
	 * job's part (a cut section's merged settings) takes the job's own still frame of the same index, so it is
	 * decoded once for the job and not once per copy.
	 */
	public Mat getOverlay() {
		if (overlay == null) {
			Job j = getJob();
			JobPartMaskedOverlay own = j == null ? null : j.getJobParts().getMaskedOverlay();
			if (own != null && own != this && own.overlayFromVideoFrameIndex == overlayFromVideoFrameIndex) {
				overlay = own.getOverlay();
			} else {
				loadOverlay();
			}
		}
		return overlay;
	}

	@Override
	public void copyTo(JobPart target) {
		super.copyTo(target);
		if (target instanceof JobPartMaskedOverlay && target != this && overlay != null) {
			((JobPartMaskedOverlay) target).overlay = overlay;
		}
	}
}
