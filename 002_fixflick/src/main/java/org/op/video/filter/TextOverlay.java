package org.op.video.filter;

import java.io.Serializable;

import org.op.video.job.Job;

/** A text shown from a start frame up to an end frame (source frames; photos show it always). */
public class TextOverlay implements Serializable, Cloneable {

	private static final long serialVersionUID = 1L;

	private int startFrame = 0;
	private int endFrame = Integer.MAX_VALUE;
	private FormattedText text = new FormattedText();

	/** A text over the whole clip; job may be null. */
	public TextOverlay(Job job) {
		if (job != null && job.getInputFile() != null && !job.getInputFile().isImage() && job.getFramesCount() > 0) {
			endFrame = job.getFramesCount();
		}
	}

	public int getStartFrame() {
		return startFrame;
	}

	public void setStartFrame(int startFrame) {
		this.startFrame = startFrame;
	}

	public int getEndFrame() {
		return endFrame;
	}

	public void setEndFrame(int endFrame) {
		this.endFrame = endFrame;
	}

	public FormattedText getText() {
		return text;
	}

	public void setText(FormattedText text) {
		this.text = text == null ? new FormattedText() : text;
	}

	/** True when the text shows at the source frame (start <= frame < end). */
	public boolean isVisibleAt(int frame) {
		return frame >= startFrame && frame < endFrame;
	}

	@Override
	public TextOverlay clone() {
		try {
			TextOverlay c = (TextOverlay) super.clone();
			c.text = text.clone();
			return c;
		} catch (CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
}
