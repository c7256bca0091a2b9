package org.op.tools.fx.controls;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.ListChangeListener;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Slider;
import javafx.scene.control.TabPane;
import javafx.scene.control.TitledPane;
import javafx.scene.paint.Color;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.UiOptionsStore;

/**
 * Remembers the state of UI controls across runs in the UiOptionsStore: each bind restores the
 * stored state at once, then stores every change. The String key maps to the store's integer id
 * by its hash code.
 */
public class ValueRestore {
	/** Key under which the custom colours of colour pickers are kept (shared by all pickers). */
	public static final String KEY_CUSTOM_COLORS = "ValueRestore.customColors";

	public static void bind(CheckBox cb, String key) {
		if (cb != null) {
			bind(cb.selectedProperty(), key);
		}
	}

	/** Stores the value when a drag ends (or on any change outside a drag). */
	public static void bind(final Slider s, final String key) {
		if (s == null || key == null) {
			return;
		}
		String v = get(key);
		if (v != null) {
			try {
				s.setValue(Double.parseDouble(v));
			} catch (NumberFormatException ex) {
				JavaApplication.log(ex);
			}
		}
		s.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> o, Number a, Number b) {
				if (!s.isValueChanging()) {
					put(key, String.valueOf(b.doubleValue()));
				}
			}
		});
		s.valueChangingProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean a, Boolean changing) {
				if (!changing) {
					put(key, String.valueOf(s.getValue()));
				}
			}
		});
	}

	/** The expanded state. */
	public static void bind(TitledPane tp, String key) {
		if (tp != null) {
			bind(tp.expandedProperty(), key);
		}
	}

	private static void bind(Property<Boolean> p, final String key) {
		if (key == null) {
			return;
		}
		String v = get(key);
		if (v != null) {
			p.setValue(Boolean.parseBoolean(v));
		}
		p.addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> o, Boolean a, Boolean b) {
				put(key, String.valueOf(b));
			}
		});
	}

	/** The selected tab's index. */
	public static void bind(final TabPane tp, final String key) {
		if (tp == null || key == null) {
			return;
		}
		String v = get(key);
		if (v != null) {
			try {
				int i = Integer.parseInt(v.trim());
				if (i >= 0 && i < tp.getTabs().size()) {
					tp.getSelectionModel().select(i);
				}
			} catch (NumberFormatException ex) {
				JavaApplication.log(ex);
			}
		}
		tp.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> o, Number a, Number b) {
				if (b.intValue() >= 0) {
					put(key, String.valueOf(b.intValue()));
				}
			}
		});
	}

	/** Keeps the picker's custom colours (shared by all bound pickers); restore puts the stored ones into it first. */
	public static void bindCustomColors(final ColorPicker cp, boolean restore) {
		if (cp == null) {
			return;
		}
		if (restore) {
			String v = get(KEY_CUSTOM_COLORS);
			if (v != null && !v.trim().isEmpty()) {
				List<Color> colors = new ArrayList<Color>();
				for (String s : v.split(",")) {
					try {
						colors.add(Color.web(s.trim()));
					} catch (IllegalArgumentException ex) {
						JavaApplication.log("bad stored colour: " + s);
					}
				}
				cp.getCustomColors().setAll(colors);
			}
		}
		cp.getCustomColors().addListener(new ListChangeListener<Color>() {
			@Override
			public void onChanged(Change<? extends Color> c) {
				StringBuilder sb = new StringBuilder();
				for (Color col : cp.getCustomColors()) {
					if (sb.length() > 0) {
						sb.append(',');
					}
					sb.append(col.toString());
				}
				put(KEY_CUSTOM_COLORS, sb.toString());
			}
		});
	}

	private static int id(String key) {
		return key.hashCode();
	}

	private static String get(String key) {
		try {
			return UiOptionsStore.getInstance().getOption(id(key));
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return null;
		}
	}

	private static void put(String key, String value) {
		try {
			UiOptionsStore.getInstance().setOption(id(key), value);
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}
}
