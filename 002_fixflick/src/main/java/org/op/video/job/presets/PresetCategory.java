package org.op.video.job.presets;

/** A category of downloaded presets: its title and the date it was updated. */
public class PresetCategory {

	private final String title;
	private final String updated;

	public PresetCategory(String title, String updated) {
		this.title = title;
		this.updated = updated;
	}

	public String getTitle() {
		return title;
	}

	public String getUpdated() {
		return updated;
	}
}
