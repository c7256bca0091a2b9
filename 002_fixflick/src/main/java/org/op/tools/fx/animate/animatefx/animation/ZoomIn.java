/*
 * Scales the node from 0.3 to 1 over 1000 ms while opacity reaches 1 already at 500 ms. Scale
 * never exceeds 1, so the zero extents of the base class fit.
 */
package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Timeline;
import javafx.scene.Node;

/** Grows from a third of its size while fading in. */
public class ZoomIn extends AnimationFX {

	public ZoomIn(Node node, boolean resetOnFinished) {
		super(node, resetOnFinished);
	}

	@Override
	protected Timeline createTimeline(Node n) {
		return new Timeline(
				frame(0, kv(n.opacityProperty(), 0.0), kv(n.scaleXProperty(), 0.3), kv(n.scaleYProperty(), 0.3)),
				frame(500, kv(n.opacityProperty(), 1.0)),
				frame(1000, kv(n.opacityProperty(), 1.0), kv(n.scaleXProperty(), 1.0), kv(n.scaleYProperty(), 1.0)));
	}
}
