/*
 * Turns LEFT and RIGHT key presses into single-frame steps on a VideoPlayerBase.
 * setControlEventFilters installs it as a KEY_PRESSED filter on the given controls, so it sees
 * arrow keys before those controls handle them. Events already consumed are skipped, and handled
 * ones are consumed.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.scene.control.Control;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.op.tools.fx.misc.StandardEventsListener;

public class VideoPlayerKeyHandler {

	final VideoPlayerBase vp;

	public VideoPlayerKeyHandler(VideoPlayerBase p) {
		vp = p;
	}

	public void handle(KeyEvent ke) {
		if (ke.isConsumed()) {
			return;
		} else {
			if (ke.getCode() == KeyCode.LEFT) {
				vp.showPrevFrame();
				ke.consume();
			}
			if (ke.getCode() == KeyCode.RIGHT) {
				// Passes false as the pause argument.
				vp.showNextFrame(false);
				ke.consume();
			}
		}
	}

	public void setControlEventFilters(Control[] controls) {
		StandardEventsListener.setEventFilter(controls, KeyEvent.KEY_PRESSED,
				new EventHandler<KeyEvent>() {
					@Override
					public void handle(KeyEvent ke) {
						VideoPlayerKeyHandler.this.handle(ke);
					}
				});
	}
}
