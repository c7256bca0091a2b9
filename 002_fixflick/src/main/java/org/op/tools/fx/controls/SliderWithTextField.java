package org.op.tools.fx.controls;

import java.util.Locale;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Slider;
import javafx.scene.control.TextField;
import javafx.scene.control.skin.SliderSkin;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.misc.StringTools;

/**
 * A slider with a text field showing its value (minus an offset) with fixed decimals; typing a
 * number and pressing Enter or leaving the field sets the slider. Not a node itself: add fxRoot.
 */
public class SliderWithTextField {
	public final HBox fxRoot;
	public final Slider fxSlider;
	public final TextField fxTextField;

	private final int decimals;
	private double textOffset = 0;
	private Double doubleClickDefault = null;

	/**
	 * unit is the tick unit (and the snapping step), blockIncrement the keyboard step; the slider
	 * starts at value. The text field is shown if showTextField; showTickMarks shows ticks with
	 * minorTickCount minor ticks between two major ones.
	 */
	public static SliderWithTextField create(double unit, double blockIncrement, double min, double max, double value,
			int minorTickCount, boolean showTextField, boolean showTickMarks, boolean snapToTicks, int decimals) {
		return new SliderWithTextField(unit, blockIncrement, min, max, value, minorTickCount, showTextField, showTickMarks,
				snapToTicks, decimals);
	}

	protected SliderWithTextField(double unit, double blockIncrement, double min, double max, double value,
			int minorTickCount, boolean showTextField, boolean showTickMarks, boolean snapToTicks, int decimals) {
		this.decimals = Math.max(0, decimals);
		fxSlider = new Slider(min, max, value);
		if (unit > 0) {
			fxSlider.setMajorTickUnit(unit);
		}
		fxSlider.setMinorTickCount(Math.max(0, minorTickCount));
		fxSlider.setBlockIncrement(blockIncrement);
		fxSlider.setShowTickMarks(showTickMarks);
		fxSlider.setSnapToTicks(snapToTicks);
		fxSlider.setMaxWidth(Double.MAX_VALUE);
		fxSlider.setSkin(new SliderSkin(fxSlider));
		fxTextField = new TextField();
		fxTextField.setPrefColumnCount(Math.max(3, this.decimals + 3));
		fxTextField.setMinWidth(40);
		fxTextField.setMaxWidth(70);
		fxRoot = new HBox(5, fxSlider);
		fxRoot.setAlignment(Pos.CENTER_LEFT);
		HBox.setHgrow(fxSlider, Priority.ALWAYS);
		if (showTextField) {
			fxRoot.getChildren().add(fxTextField);
		}
		fxSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> o, Number a, Number b) {
				updateText();
			}
		});
		fxTextField.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				commitText();
			}
		});
		fxTextField.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean a, Boolean focused) {
				if (!focused) {
					commitText();
				}
			}
		});
		fxSlider.addEventHandler(MouseEvent.MOUSE_CLICKED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (doubleClickDefault != null && e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
					set(doubleClickDefault);
				}
			}
		});
		updateText();
	}

	public void set(double v) {
		fxSlider.setValue(v);
		updateText();
	}

	/** The value rounded to the decimals shown. */
	public double dblVal() {
		double f = Math.pow(10, decimals);
		return Math.round(fxSlider.getValue() * f) / f;
	}

	public int intVal() {
		return (int) Math.round(fxSlider.getValue());
	}

	/** A double click on the slider sets this value. */
	public void setDoubleClickDefaultValue(double v) {
		doubleClickDefault = v;
	}

	/** The text shows value - offset (a slider from 5 to 14 with offset 4 shows 1 to 10). */
	public void setTextOffsetValue(double offset) {
		textOffset = offset;
		updateText();
	}

	public void setDisable(boolean disable) {
		fxRoot.setDisable(disable);
	}

	private void updateText() {
		fxTextField.setText(format(fxSlider.getValue() - textOffset, decimals));
	}

	private void commitText() {
		try {
			double v = StringTools.parseDoubleAnySep(fxTextField.getText()) + textOffset;
			fxSlider.setValue(Math.max(fxSlider.getMin(), Math.min(fxSlider.getMax(), v)));
		} catch (NumberFormatException ex) {
			// not a number: the text is reset below
		}
		updateText();
	}

	static String format(double v, int decimals) {
		return String.format(Locale.US, "%." + decimals + "f", v);
	}
}
