/*
 * Slides the node in over 1000 ms from one width to the left of its place, fading in by 600 ms,
 * then overshooting right by 3%, left by 1% and right by 0.5% of the width before it settles at 0.
 */
package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Timeline;
import javafx.scene.Node;

/** Comes in from the left (one width away), overshoots and bounces into place. */
public class BounceInLeft extends AnimationFX {

	public BounceInLeft(Node node, boolean resetOnFinished) {
		super(node, resetOnFinished);
	}

	@Override
	protected Timeline createTimeline(Node n) {
		// The width is read once, when the timeline is built, and is fixed in the key values.
		double w = width(n);
		return new Timeline(
				frame(0, kv(n.opacityProperty(), 0.0, BOUNCE), kv(n.translateXProperty(), -w, BOUNCE)),
				frame(600, kv(n.opacityProperty(), 1.0, BOUNCE), kv(n.translateXProperty(), 0.03 * w, BOUNCE)),
				frame(750, kv(n.translateXProperty(), -0.01 * w, BOUNCE)),
				frame(900, kv(n.translateXProperty(), 0.005 * w, BOUNCE)),
				frame(1000, kv(n.opacityProperty(), 1.0, BOUNCE), kv(n.translateXProperty(), 0.0, BOUNCE)));
	}

	@Override
	public double[] getExtentFractions() {
		// Left 1.0 covers the start one width away; right 0.03 covers the largest overshoot.
		return new double[] { 1.0, 0, 0.03, 0 };
	}
}
