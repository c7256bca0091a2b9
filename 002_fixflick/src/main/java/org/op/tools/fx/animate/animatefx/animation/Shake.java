/*
 * Moves the node sideways every 100 ms over 1000 ms, starting and ending at 0.
 */
package org.op.tools.fx.animate.animatefx.animation;

import javafx.animation.Timeline;
import javafx.scene.Node;

/** Shakes sideways by a twentieth of its width. */
public class Shake extends AnimationFX {

	public Shake(Node node, boolean resetOnFinished) {
		super(node, resetOnFinished);
	}

	@Override
	protected Timeline createTimeline(Node n) {
		double d = 0.05 * width(n);
		Timeline t = new Timeline(frame(0, kv(n.translateXProperty(), 0.0)));
		// i runs from 1 to 9, so odd steps go left and even steps go right: 100 ms is at -d, 200
		// ms at +d, and 900 ms at -d. The frame added after the loop returns the node to 0 at 1000
		// ms.
		for (int i = 1; i < 10; i++) {
			t.getKeyFrames().add(frame(i * 100, kv(n.translateXProperty(), i % 2 == 1 ? -d : d)));
		}
		t.getKeyFrames().add(frame(1000, kv(n.translateXProperty(), 0.0)));
		return t;
	}

	@Override
	public double[] getExtentFractions() {
		return new double[] { 0.05, 0, 0.05, 0 };
	}
}
