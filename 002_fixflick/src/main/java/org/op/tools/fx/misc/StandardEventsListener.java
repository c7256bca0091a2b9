/*
 * Wires one shared change listener to the value-carrying properties of a set of JavaFX controls,
 * so a single callback fires on any edit. initStandardEvents builds the listener and, for each
 * non-null control, asks getValues which properties to watch. setEventFilter attaches one event
 * filter to each non-null control in the same way. Controls of an unrecognised kind are logged and
 * left unwatched.
 */
package org.op.tools.fx.misc;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.event.EventType;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBoxBase;
import javafx.scene.control.Slider;
import javafx.scene.control.Spinner;
import javafx.scene.control.TextInputControl;
import javafx.scene.control.ToggleButton;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.TripleSlider;

/** Runs one callback whenever the value of any of several controls changes. */
public class StandardEventsListener {

	/** Null entries are skipped; each control kind is watched through its value, selection or text. */
	public static void initStandardEvents(Node[] controls, final Runnable onChange) {
		// One listener instance serves every watched property, and onChange gets neither the old
		// nor the new value; a RangeSlider whose low and high values both change calls it twice.
		ChangeListener<Object> l = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> o, Object oldVal, Object newVal) {
				onChange.run();
			}
		};
		for (Node n : controls) {
			if (n == null) {
				continue;
			}
			// A multi-thumb slider yields several properties and is watched on each of them; an
			// unknown control yields an empty list and gets no listener.
			for (ObservableValue<?> ov : getValues(n)) {
				ov.addListener(l);
			}
		}
	}

	/**
	 * Adds the same filter for the given event type to every non-null control; filters run in the
	 * capture phase, before the controls' own handlers.
	 */
	public static <T extends Event> void setEventFilter(Node[] controls, EventType<T> type, EventHandler<? super T> handler) {
		for (Node n : controls) {
			if (n != null) {
				n.addEventFilter(type, handler);
			}
		}
	}

	/**
	 * Picks the properties that hold a control's current value. That is the value for sliders,
	 * choice boxes, combo-box-like controls and spinners, each thumb for multi-thumb sliders, the
	 * selected flag for check and toggle buttons, and the text for text inputs. The first matching
	 * branch wins.
	 */
	private static List<ObservableValue<?>> getValues(Node n) {
		List<ObservableValue<?>> res = new ArrayList<ObservableValue<?>>();
		if (n instanceof Slider) {
			res.add(((Slider) n).valueProperty());
		} else if (n instanceof org.controlsfx.control.RangeSlider) {
			res.add(((org.controlsfx.control.RangeSlider) n).lowValueProperty());
			res.add(((org.controlsfx.control.RangeSlider) n).highValueProperty());
		} else if (n instanceof TripleSlider) {
			res.add(((TripleSlider) n).lowValueProperty());
			res.add(((TripleSlider) n).midValueProperty());
			res.add(((TripleSlider) n).highValueProperty());
		} else if (n instanceof CheckBox) {
			res.add(((CheckBox) n).selectedProperty());
		} else if (n instanceof ToggleButton) {
			res.add(((ToggleButton) n).selectedProperty());
		} else if (n instanceof ChoiceBox) {
			res.add(((ChoiceBox<?>) n).valueProperty());
		} else if (n instanceof ComboBoxBase) {
			res.add(((ComboBoxBase<?>) n).valueProperty());
		} else if (n instanceof Spinner) {
			res.add(((Spinner<?>) n).valueProperty());
		} else if (n instanceof TextInputControl) {
			res.add(((TextInputControl) n).textProperty());
		} else {
			// Only logged, nothing thrown, so a control type that needs its own branch shows up in
			// the log.
			JavaApplication.log("no standard event for " + n.getClass().getName());
		}
		return res;
	}
}
