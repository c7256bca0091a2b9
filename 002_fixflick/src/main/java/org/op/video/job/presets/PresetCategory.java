package org.op.video.job.presets;

/** A category of downloaded presets by its title (the date it was updated is not kept). */
public class PresetCategory {

	private final String title;

	public PresetCategory(String title, String updated) {
		this.title = title;
	}

	public String getTitle() {
		return title;
	}
}
