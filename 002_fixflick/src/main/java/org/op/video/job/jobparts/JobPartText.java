/*
 * Keeps an ordered, synchronized list of text overlays; add, remove and clear signal a change only
 * when the list actually changes. The overlays are not written to the string map, so writeValues
 * and readValues do nothing. copyTo builds fresh overlays owned by the target's job, so the two
 * lists share no overlay objects.
 */
package org.op.video.job.jobparts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.op.video.filter.FormattedText;
import org.op.video.filter.TextOverlay;

/** The list of text overlays shown over frame ranges. */
public class JobPartText extends JobPart {

	private final List<TextOverlay> textList = Collections.synchronizedList(new ArrayList<TextOverlay>());

	@Override
	public String getXmlName() {
		return "text";
	}

	@Override
	protected void setDefaults() {
		clear();
	}

	@Override
	protected void writeValues(Map<String, String> m) {
	}

	@Override
	protected void readValues(Map<String, String> m) {
	}

	public List<TextOverlay> getTextList() {
		return textList;
	}

	public void add(TextOverlay t) {
		if (t != null) {
			textList.add(t);
			changed();
		}
	}

	public void remove(TextOverlay t) {
		if (textList.remove(t)) {
			changed();
		}
	}

	public void clear() {
		if (!textList.isEmpty()) {
			textList.clear();
			changed();
		}
	}

	/** Copies the enabled flag and a copy of every overlay. */
	@Override
	public void copyTo(JobPart target) {
		super.copyTo(target);
		if (!(target instanceof JobPartText) || target == this) {
			return;
		}
		JobPartText dst = (JobPartText) target;
		List<TextOverlay> copies = new ArrayList<TextOverlay>();
		// Iterating a synchronized list needs a lock on the list itself. The copies are built
		// under this lock and only afterwards put into the target, so the source lock is not held
		// while the target list changes.
		synchronized (textList) {
			for (TextOverlay t : textList) {
				copies.add(copyOverlay(t, dst));
			}
		}
		dst.textList.clear();
		dst.textList.addAll(copies);
		dst.changed();
	}

	private static TextOverlay copyOverlay(TextOverlay src, JobPartText owner) {
		TextOverlay t = new TextOverlay(owner.getJob());
		t.setStartFrame(src.getStartFrame());
		t.setEndFrame(src.getEndFrame());
		FormattedText s = src.getText();
		FormattedText d = t.getText();
		d.setText(s.getText());
		d.setFont(s.getFont());
		d.setColorText(s.getColorText());
		d.setColorStroke(s.getColorStroke());
		d.setStroke(s.isStroke());
		d.sethAlign(s.gethAlign());
		d.setvAlign(s.getvAlign());
		return t;
	}
}
