package org.op.tools.fx.animate.animatefx.animation;

import java.util.ArrayList;
import java.util.List;

import javafx.animation.Interpolator;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.beans.value.WritableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;

/**
 * A named attention or entrance animation of one node (opacity, translation, scale), built as a
 * Timeline. Subclasses have a public (Node, boolean resetOnFinished) constructor.
 */
public abstract class AnimationFX {
	/** Simple names of the animations offered for animated icons. */
	private static final String[] ICON_ANIMATIONS = { "BounceIn", "BounceInLeft", "BounceInRight", "FadeIn", "Flash",
			"Pulse", "Shake", "ZoomIn" };
	protected static final Interpolator BOUNCE = Interpolator.SPLINE(0.215, 0.61, 0.355, 1);

	private final Node node;
	private final boolean resetOnFinished;
	private final Timeline timeline;
	private EventHandler<ActionEvent> onFinished = null;

	public AnimationFX(Node node, boolean resetOnFinished) {
		this.node = node;
		this.resetOnFinished = resetOnFinished;
		this.timeline = createTimeline(node);
		this.timeline.setOnFinished(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (AnimationFX.this.resetOnFinished) {
					resetNode();
				}
				if (onFinished != null) {
					onFinished.handle(e);
				}
			}
		});
	}

	/** The timeline animating the node. */
	protected abstract Timeline createTimeline(Node node);

	/** How far the node reaches beyond its bounds while animated, as fractions of its width/height: left, top, right, bottom. */
	public double[] getExtentFractions() {
		return new double[4];
	}

	public Node getNode() {
		return node;
	}

	public Timeline getTimeline() {
		return timeline;
	}

	/** Playback rate (1 = normal). */
	public void setSpeed(double speed) {
		timeline.setRate(speed > 0 ? speed : 1);
	}

	public void setOnFinished(EventHandler<ActionEvent> h) {
		onFinished = h;
	}

	public void play() {
		timeline.playFromStart();
	}

	/** Stops and puts the node back to its unanimated state. */
	public void stop() {
		timeline.stop();
		resetNode();
	}

	public void resetNode() {
		node.setOpacity(1);
		node.setTranslateX(0);
		node.setTranslateY(0);
		node.setScaleX(1);
		node.setScaleY(1);
		node.setRotate(0);
	}

	/** Fully qualified class names of the animations for animated icons. */
	public static List<String> getForIconAnimator() {
		List<String> res = new ArrayList<String>();
		for (String n : ICON_ANIMATIONS) {
			res.add(AnimationFX.class.getPackage().getName() + "." + n);
		}
		return res;
	}

	/** "org...BounceInLeft" gives "Bounce In Left". */
	public static String getDisplayName(String className) {
		String simple = className.substring(className.lastIndexOf('.') + 1);
		return simple.replaceAll("([a-z0-9])([A-Z])", "$1 $2");
	}

	/** An instance of that animation class on the node, or null if it cannot be made. */
	public static AnimationFX create(String className, Node node, boolean resetOnFinished) {
		try {
			Class<?> c = Class.forName(className);
			return (AnimationFX) c.getConstructor(Node.class, boolean.class).newInstance(node, resetOnFinished);
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return null;
		}
	}

	protected static double width(Node n) {
		return n.getBoundsInLocal().getWidth();
	}

	protected static KeyFrame frame(double ms, KeyValue... values) {
		return new KeyFrame(Duration.millis(ms), values);
	}

	protected static <T> KeyValue kv(WritableValue<T> target, T value) {
		return new KeyValue(target, value);
	}

	protected static <T> KeyValue kv(WritableValue<T> target, T value, Interpolator ip) {
		return new KeyValue(target, value, ip);
	}
}
