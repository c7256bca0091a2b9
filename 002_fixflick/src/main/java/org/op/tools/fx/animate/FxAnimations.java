package org.op.tools.fx.animate;

import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.util.Duration;

/** Short UI transitions: opacity, heights, width and progress. */
public class FxAnimations {
	private static final Duration DURATION = Duration.millis(250);

	/** Fades each node (null entries skipped) to its target opacity; onFinished (may be null) runs once at the end. */
	public static void animateOpacity(Node[] nodes, double[] targets, final Runnable onFinished) {
		Timeline t = new Timeline(new KeyFrame(DURATION));
		for (int i = 0; i < nodes.length && i < targets.length; i++) {
			if (nodes[i] != null) {
				t.getKeyFrames().add(new KeyFrame(DURATION, new KeyValue(nodes[i].opacityProperty(), targets[i])));
			}
		}
		play(t, onFinished);
	}

	/** Changes min, pref and max height together to h. */
	public static void animateAllHeights(Region r, double h) {
		double from = r.getHeight();
		r.setMinHeight(from);
		r.setPrefHeight(from);
		r.setMaxHeight(from);
		Timeline t = new Timeline(new KeyFrame(DURATION, new KeyValue(r.minHeightProperty(), h),
				new KeyValue(r.prefHeightProperty(), h), new KeyValue(r.maxHeightProperty(), h)));
		play(t, null);
	}

	/** Changes the preferred width to w (min width is let go to 0) and the opacity to opacity. */
	public static void animatePrefWidthAndOpacity(Region r, double w, double opacity) {
		r.setMinWidth(0);
		r.setPrefWidth(r.getWidth());
		Timeline t = new Timeline(new KeyFrame(DURATION, new KeyValue(r.prefWidthProperty(), w),
				new KeyValue(r.opacityProperty(), opacity)));
		play(t, null);
	}

	public static void animateProgress(ProgressBar pb, double progress) {
		Timeline t = new Timeline(new KeyFrame(Duration.millis(400), new KeyValue(pb.progressProperty(), progress)));
		play(t, null);
	}

	private static void play(Timeline t, final Runnable onFinished) {
		if (onFinished != null) {
			t.setOnFinished(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					onFinished.run();
				}
			});
		}
		t.play();
	}
}
