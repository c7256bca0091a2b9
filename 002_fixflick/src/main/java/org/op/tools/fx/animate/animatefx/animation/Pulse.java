/*
 * Scales the node up to 1.05 at 500 ms and back to 1 at 1000 ms.
 */
package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Interpolator;
import javafx.animation.Timeline;
import javafx.scene.Node;

/** Swells a little and back. */
public class Pulse extends AnimationFX {

	public Pulse(Node node, boolean resetOnFinished) {
		super(node, resetOnFinished);
	}

	@Override
	protected Timeline createTimeline(Node n) {
		// EASE_BOTH slows each half at its ends, so the swell turns smoothly at its peak.
		Interpolator ip = Interpolator.EASE_BOTH;
		return new Timeline(frame(0, kv(n.scaleXProperty(), 1.0, ip), kv(n.scaleYProperty(), 1.0, ip)),
				frame(500, kv(n.scaleXProperty(), 1.05, ip), kv(n.scaleYProperty(), 1.05, ip)),
				frame(1000, kv(n.scaleXProperty(), 1.0, ip), kv(n.scaleYProperty(), 1.0, ip)));
	}

	@Override
	public double[] getExtentFractions() {
		// A scale of 1.05 about the centre adds 5% of the size, 2.5% on each side.
		return new double[] { 0.025, 0.025, 0.025, 0.025 };
	}
}
