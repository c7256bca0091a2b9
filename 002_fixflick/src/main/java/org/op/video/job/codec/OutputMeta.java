/*
 * Keeps the metadata switch and four text fields, and runs one callback per effective change.
 * Setters turn null into the empty string and fire only when the stored value really differs, so
 * setting the same title twice notifies once. copyTo and reset notify every time, and copyTo
 * notifies on the target, not on itself.
 */
package org.op.video.job.codec;

/** Title, artist, comment and copyright written into the output when enabled. */
public class OutputMeta {

	private boolean enabled;
	private String title = "", artist = "", comment = "", copyright = "";
	private Runnable onChange;

	/** Run after each change (OutputSettings hooks its job here). */
	public void setOnChange(Runnable r) {
		onChange = r;
	}

	private void changed() {
		if (onChange != null) {
			onChange.run();
		}
	}

	/**
	 * Null becomes the empty string here, so the four text fields never hold null and readers such
	 * as JobXml can write them without checks.
	 */
	private static String nn(String s) {
		return s == null ? "" : s;
	}

	public void copyTo(OutputMeta m) {
		m.enabled = enabled;
		m.title = title;
		m.artist = artist;
		m.comment = comment;
		m.copyright = copyright;
		m.changed();
	}

	public void reset() {
		enabled = false;
		title = "";
		artist = "";
		comment = "";
		copyright = "";
		changed();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean b) {
		if (b != enabled) {
			enabled = b;
			changed();
		}
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String s) {
		if (!nn(s).equals(title)) {
			title = nn(s);
			changed();
		}
	}

	public String getArtist() {
		return artist;
	}

	public void setArtist(String s) {
		if (!nn(s).equals(artist)) {
			artist = nn(s);
			changed();
		}
	}

	public String getComment() {
		return comment;
	}

	public void setComment(String s) {
		if (!nn(s).equals(comment)) {
			comment = nn(s);
			changed();
		}
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String s) {
		if (!nn(s).equals(copyright)) {
			copyright = nn(s);
			changed();
		}
	}
}
