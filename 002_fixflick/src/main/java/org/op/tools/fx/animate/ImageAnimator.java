package org.op.tools.fx.animate;

import javafx.animation.AnimationTimer;
import javafx.animation.Timeline;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.image.ImageView;
import javafx.util.Duration;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.animatefx.animation.AnimationFX;

/** Plays one AnimationFX on an image view, live or frame by frame (paused and stepped), and tells a frame handler of each frame. */
public class ImageAnimator {
	/** Frame rate used frame by frame when none is given. */
	public static final double DEFAULT_FPS = 25;

	private AnimationFX anim;
	private final boolean extendCanvas;
	private AnimationTimer pulses = null;
	private boolean stopped = false;

	/** extendCanvas: the canvas grows so the moving image stays inside (see getCanvasExtension). */
	public ImageAnimator(AnimationFX anim, boolean extendCanvas) {
		this.anim = anim;
		this.extendCanvas = extendCanvas;
	}

	/**
	 * Plays the animation on target (on the FX thread). Live (frameByFrame false) the handler gets
	 * each shown pulse; frame by frame it gets every 1/fps step at once, fps being a Number (null
	 * = DEFAULT_FPS). speed is the playback rate. onFinished (may be null) runs at the end, not
	 * after stop().
	 */
	public void animate(final ImageView target, final IFrameHandler handler, final Runnable onFinished, boolean frameByFrame,
			Object fps, double speed) {
		stopped = false;
		if (target != anim.getNode()) {
			AnimationFX other = AnimationFX.create(anim.getClass().getName(), target, false);
			if (other != null) {
				anim = other;
			}
		}
		final double rate = speed > 0 ? speed : 1;
		if (frameByFrame) {
			double f = fps instanceof Number && ((Number) fps).doubleValue() > 0 ? ((Number) fps).doubleValue() : DEFAULT_FPS;
			double total = anim.getTimeline().getCycleDuration().toMillis();
			int frames = (int) Math.ceil(total / rate / 1000.0 * f) + 1;
			Timeline tl = anim.getTimeline();
			tl.setRate(1);
			tl.play();
			tl.pause();
			for (int i = 0; i < frames && !stopped; i++) {
				double t = Math.min(total, i * 1000.0 / f * rate);
				tl.jumpTo(Duration.millis(t));
				handler.handleFrame(target, i, t);
			}
			anim.getTimeline().stop();
			anim.resetNode();
			if (!stopped) {
				finished(onFinished);
			}
			return;
		}
		anim.setSpeed(rate);
		anim.setOnFinished(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				stopPulses();
				if (!stopped) {
					finished(onFinished);
				}
			}
		});
		pulses = new AnimationTimer() {
			private int frame = 0;

			@Override
			public void handle(long now) {
				handler.handleFrame(target, frame++, anim.getTimeline().getCurrentTime().toMillis());
			}
		};
		pulses.start();
		anim.play();
	}

	/** Stops playing and shows the image unanimated. */
	public void stop() {
		stopped = true;
		stopPulses();
		anim.stop();
	}

	/** Pixels the canvas grows by on the left, top, right and bottom (all 0 unless extendCanvas). */
	public int[] getCanvasExtension() {
		int[] res = new int[4];
		if (!extendCanvas) {
			return res;
		}
		double[] fr = anim.getExtentFractions();
		double scale = FxTools.getUiScale();
		double w = anim.getNode().getBoundsInLocal().getWidth() * scale;
		double h = anim.getNode().getBoundsInLocal().getHeight() * scale;
		res[0] = (int) Math.ceil(fr[0] * w);
		res[1] = (int) Math.ceil(fr[1] * h);
		res[2] = (int) Math.ceil(fr[2] * w);
		res[3] = (int) Math.ceil(fr[3] * h);
		return res;
	}

	private void stopPulses() {
		if (pulses != null) {
			pulses.stop();
			pulses = null;
		}
	}

	private static void finished(Runnable r) {
		if (r != null) {
			try {
				r.run();
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}
}
