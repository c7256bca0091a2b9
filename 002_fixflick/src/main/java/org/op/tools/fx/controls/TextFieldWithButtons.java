package org.op.tools.fx.controls;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;

import org.op.tools.fx.misc.DoubleStringConverter;
import org.op.tools.misc.TwoValuesStrDbl;

/** A text field followed by small buttons, each writing a preset number into the field. */
public class TextFieldWithButtons {
	private final String buttonCss;

	/** buttonCss: inline style of the preset buttons. */
	public TextFieldWithButtons(String buttonCss) {
		this.buttonCss = buttonCss;
	}

	/** Adds the field and one button per preset (its label shown) to parent; returns the field. */
	public TextField create(HBox parent, TwoValuesStrDbl[] presets) {
		final TextField tf = new TextField();
		parent.getChildren().add(tf);
		final DoubleStringConverter conv = new DoubleStringConverter(-Double.MAX_VALUE, Double.MAX_VALUE);
		if (presets != null) {
			for (final TwoValuesStrDbl p : presets) {
				Button b = new Button(p.getLabel());
				if (buttonCss != null) {
					b.setStyle(buttonCss);
				}
				b.setFocusTraversable(false);
				b.setOnAction(new EventHandler<ActionEvent>() {
					@Override
					public void handle(ActionEvent e) {
						tf.setText(conv.toString(p.getValue()));
					}
				});
				parent.getChildren().add(b);
			}
		}
		return tf;
	}
}
