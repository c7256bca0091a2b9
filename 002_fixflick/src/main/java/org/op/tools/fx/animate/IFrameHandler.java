package org.op.tools.fx.animate;

import javafx.scene.image.ImageView;

/** Told of each frame of an image animation (e.g. to snapshot it for export). */
public interface IFrameHandler {
	/** The view shows frame frameIndex, timeMs into the animation. */
	void handleFrame(ImageView view, int frameIndex, double timeMs);
}
