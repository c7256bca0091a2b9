package org.op.tools.fx.animate;

import javafx.scene.image.ImageView;

/** A frame handler that does nothing with the frames (on-screen preview). */
public class FrameHandlerNull implements IFrameHandler {

	@Override
	public void handleFrame(ImageView view, int frameIndex, double timeMs) {
	}
}
