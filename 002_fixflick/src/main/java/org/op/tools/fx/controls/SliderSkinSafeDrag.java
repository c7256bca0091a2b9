package org.op.tools.fx.controls;

import javafx.event.EventHandler;
import javafx.scene.control.Slider;
import javafx.scene.control.skin.SliderSkin;
import javafx.scene.input.MouseEvent;

/**
 * A slider skin that reports every mouse drag as "value changing", also one that starts on the
 * track, so listeners can tell a user drag from values set in code.
 */
public class SliderSkinSafeDrag extends SliderSkin {
	private final EventHandler<MouseEvent> onPress;
	private final EventHandler<MouseEvent> onRelease;

	public static void attach(Slider s) {
		s.setSkin(new SliderSkinSafeDrag(s));
	}

	public SliderSkinSafeDrag(final Slider s) {
		super(s);
		onPress = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				s.setValueChanging(true);
			}
		};
		onRelease = new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				s.setValueChanging(false);
			}
		};
		s.addEventFilter(MouseEvent.MOUSE_PRESSED, onPress);
		s.addEventFilter(MouseEvent.MOUSE_RELEASED, onRelease);
	}

	@Override
	public void dispose() {
		Slider s = getSkinnable();
		if (s != null) {
			s.removeEventFilter(MouseEvent.MOUSE_PRESSED, onPress);
			s.removeEventFilter(MouseEvent.MOUSE_RELEASED, onRelease);
		}
		super.dispose();
	}
}
