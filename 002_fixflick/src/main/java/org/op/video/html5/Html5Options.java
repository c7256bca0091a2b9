/*
 * Immutable holder of the attributes for a written video element; the constructor copies each
 * argument into a final field, and the getters return the fields unchanged.
 */
package org.op.video.html5;

/** The attributes of the written HTML5 video element (width/height -1 = the output size; poster null or "Frame #n"). */
public class Html5Options {

	private final int width;
	private final int height;
	private final boolean controls;
	private final boolean autoplay;
	/**
	 * Only a boolean is kept, so it cannot carry a specific preload value.
	 */
	private final boolean preload;
	private final boolean loop;
	private final boolean muted;
	private final String poster;

	/** flash is not kept. */
	public Html5Options(int width, int height, boolean controls, boolean autoplay, boolean preload, boolean loop,
			boolean muted, String poster, boolean flash) {
		this.width = width;
		this.height = height;
		this.controls = controls;
		this.autoplay = autoplay;
		this.preload = preload;
		this.loop = loop;
		this.muted = muted;
		// Stored as given, including null.
		this.poster = poster;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isControls() {
		return controls;
	}

	public boolean isAutoplay() {
		return autoplay;
	}

	public boolean isPreload() {
		return preload;
	}

	public boolean isLoop() {
		return loop;
	}

	public boolean isMuted() {
		return muted;
	}

	public String getPoster() {
		return poster;
	}
}
