/*
 * Scales the node over 750 ms from 0.3 through 1.1, 0.9, 1.03 and 0.97 to 1, with the BOUNCE
 * spline on every step. Opacity rises from 0 to 1 by 450 ms.
 */
package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Timeline;
import javafx.scene.Node;

/** Grows from small with a bounce while fading in. */
public class BounceIn extends AnimationFX {

	public BounceIn(Node node, boolean resetOnFinished) {
		super(node, resetOnFinished);
	}

	@Override
	protected Timeline createTimeline(Node n) {
		return new Timeline(
				frame(0, kv(n.opacityProperty(), 0.0, BOUNCE), kv(n.scaleXProperty(), 0.3, BOUNCE), kv(n.scaleYProperty(), 0.3, BOUNCE)),
				frame(150, kv(n.scaleXProperty(), 1.1, BOUNCE), kv(n.scaleYProperty(), 1.1, BOUNCE)),
				frame(300, kv(n.scaleXProperty(), 0.9, BOUNCE), kv(n.scaleYProperty(), 0.9, BOUNCE)),
				frame(450, kv(n.opacityProperty(), 1.0, BOUNCE), kv(n.scaleXProperty(), 1.03, BOUNCE), kv(n.scaleYProperty(), 1.03, BOUNCE)),
				frame(600, kv(n.scaleXProperty(), 0.97, BOUNCE), kv(n.scaleYProperty(), 0.97, BOUNCE)),
				frame(750, kv(n.opacityProperty(), 1.0, BOUNCE), kv(n.scaleXProperty(), 1.0, BOUNCE), kv(n.scaleYProperty(), 1.0, BOUNCE)));
	}

	@Override
	public double[] getExtentFractions() {
		// The peak scale of 1.1 about the centre adds 10% of the size, which is 5% on each side,
		// so each extent is 0.05.
		return new double[] { 0.05, 0.05, 0.05, 0.05 };
	}
}
