package org.op.tools.fx.controls.controlsfx;

import impl.org.controlsfx.skin.RangeSliderSkin;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.MouseEvent;

/**
 * The ControlsFX range slider with its skin made at once, so both thumbs exist right after
 * construction, and with a drag state that does not depend on the thumbs' own release handlers.
 */
public class RangeSlider extends org.controlsfx.control.RangeSlider {
	private final Node lowThumb;
	private final Node highThumb;
	private boolean adjusting = false;

	public RangeSlider(double min, double max, double lowValue, double highValue) {
		super(min, max, lowValue, highValue);
		setSkin(new RangeSliderSkin(this));
		lowThumb = lookup(".low-thumb");
		highThumb = lookup(".high-thumb");
		addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				adjusting = true;
			}
		});
		addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				adjusting = false;
				setLowValueChanging(false);
				setHighValueChanging(false);
			}
		});
	}

	public Node getLowThumb() {
		return lowThumb;
	}

	public Node getHighThumb() {
		return highThumb;
	}

	/** True while the mouse is pressed on the slider (a thumb or the range is being dragged). */
	public boolean isAdjusting() {
		return adjusting;
	}
}
