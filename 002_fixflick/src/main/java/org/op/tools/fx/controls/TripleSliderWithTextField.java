package org.op.tools.fx.controls;

import javafx.beans.property.DoubleProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.misc.StringTools;

/**
 * A TripleSlider with a text field for each of its three values; typing a number and pressing
 * Enter or leaving the field sets that thumb (kept between its neighbours). Add fxRoot.
 */
public class TripleSliderWithTextField {
	public final HBox fxRoot;
	public final TripleSlider fxSlider;
	private final int decimals;

	/**
	 * unit is the snapping step of dragged thumbs if snapToUnit; the text fields are shown if
	 * showTextFields. blockIncrement and minorTickCount are accepted for the same call form as
	 * SliderWithTextField (this slider has neither keyboard steps nor tick marks).
	 */
	public static TripleSliderWithTextField create(double unit, double blockIncrement, double min, double max, double low,
			double mid, double high, int minorTickCount, boolean showTextFields, boolean snapToUnit, int decimals) {
		return new TripleSliderWithTextField(unit, min, max, low, mid, high, showTextFields, snapToUnit, decimals);
	}

	protected TripleSliderWithTextField(double unit, double min, double max, double low, double mid, double high,
			boolean showTextFields, boolean snapToUnit, int decimals) {
		this.decimals = Math.max(0, decimals);
		fxSlider = new TripleSlider(min, max, low, mid, high);
		fxSlider.setSnapUnit(snapToUnit ? unit : 0);
		fxSlider.setMaxWidth(Double.MAX_VALUE);
		fxRoot = new HBox(5, fxSlider);
		fxRoot.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(fxSlider, Priority.ALWAYS);
		DoubleProperty[] values = { fxSlider.lowValueProperty(), fxSlider.midValueProperty(), fxSlider.highValueProperty() };
		for (int i = 0; i < 3; i++) {
			TextField tf = createField(i, values);
			if (showTextFields) {
				fxRoot.getChildren().add(tf);
			}
		}
	}

	private TextField createField(final int i, final DoubleProperty[] values) {
		final TextField tf = new TextField(SliderWithTextField.format(values[i].get(), decimals));
		tf.setPrefColumnCount(Math.max(3, decimals + 2));
		tf.setMinWidth(40);
		tf.setMaxWidth(60);
		values[i].addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> o, Number a, Number b) {
				tf.setText(SliderWithTextField.format(b.doubleValue(), decimals));
			}
		});
		final Runnable commit = new Runnable() {
			@Override
			public void run() {
				try {
					fxSlider.setBetweenNeighbours(i, StringTools.parseDoubleAnySep(tf.getText()));
				} catch (NumberFormatException ex) {
					// not a number: the text is reset below
				}
				tf.setText(SliderWithTextField.format(values[i].get(), decimals));
			}
		};
		tf.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				commit.run();
			}
		});
		tf.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean a, Boolean focused) {
				if (!focused) {
					commit.run();
				}
			}
		});
		return tf;
	}
}
