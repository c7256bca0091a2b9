/*
 * Raises opacity from 0 to 1 over 1000 ms; a KeyValue with no interpolator uses linear
 * interpolation.
 */
package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Timeline;
import javafx.scene.Node;

/** Fades in from transparent. */
public class FadeIn extends AnimationFX {

	public FadeIn(Node node, boolean resetOnFinished) {
		super(node, resetOnFinished);
	}

	@Override
	protected Timeline createTimeline(Node n) {
		return new Timeline(frame(0, kv(n.opacityProperty(), 0.0)), frame(1000, kv(n.opacityProperty(), 1.0)));
	}
}
