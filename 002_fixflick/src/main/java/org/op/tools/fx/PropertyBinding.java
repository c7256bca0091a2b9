package org.op.tools.fx;

import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.property.Property;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.util.StringConverter;

import org.op.tools.app.JavaApplication;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyListener;

/**
 * Two-way bindings between JavaFX properties and model NpProperties. Binding copies the model
 * value to the JavaFX side; model changes made off the FX thread reach the JavaFX side on it.
 * A value the converter cannot read (null) is not written to the model.
 */
public class PropertyBinding {
	private static final List<Binding> BINDINGS = new ArrayList<Binding>();

	public static <T> void bindBidirectional(Property<T> fx, NpProperty np) {
		bind(fx, np, null);
	}

	/** Binds a text to a model value through conv (e.g. IntStringConverter, DoubleStringConverter). */
	public static <T> void bindBidirectional(Property<String> fx, NpProperty np, StringConverter<T> conv) {
		bind(fx, np, conv);
	}

	/** Ends a binding made by either bindBidirectional. */
	public static void unbindBidirectional(Property<?> fx, NpProperty np) {
		synchronized (BINDINGS) {
			for (int i = BINDINGS.size() - 1; i >= 0; i--) {
				Binding b = BINDINGS.get(i);
				if (b.fx == fx && b.np == np) {
					b.detach();
					BINDINGS.remove(i);
				}
			}
		}
	}

	private static void bind(Property<?> fx, NpProperty np, StringConverter<?> conv) {
		if (fx == null || np == null) {
			return;
		}
		unbindBidirectional(fx, np);
		Binding b = new Binding(fx, np, conv);
		synchronized (BINDINGS) {
			BINDINGS.add(b);
		}
		b.attach();
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static class Binding {
		final Property fx;
		final NpProperty np;
		final StringConverter conv;
		boolean updating = false;

		final ChangeListener fxListener = new ChangeListener() {
			@Override
			public void changed(ObservableValue o, Object oldVal, Object newVal) {
				if (updating) {
					return;
				}
				updating = true;
				try {
					Object v = newVal;
					if (conv != null) {
						v = newVal == null ? null : conv.fromString((String) newVal);
						if (v == null) {
							return;
						}
					}
					np.set(v);
				} catch (Exception ex) {
					// text that does not convert is ignored
				} finally {
					updating = false;
				}
			}
		};

		final NpPropertyListener npListener = new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				if (Platform.isFxApplicationThread()) {
					if (!updating) {
						pushToFx(newVal);
					}
				} else {
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							pushToFx(np.getValue());
						}
					});
				}
			}
		};

		Binding(Property fx, NpProperty np, StringConverter conv) {
			this.fx = fx;
			this.np = np;
			this.conv = conv;
		}

		void attach() {
			pushToFx(np.getValue());
			fx.addListener(fxListener);
			np.addListener(npListener);
		}

		void detach() {
			fx.removeListener(fxListener);
			np.removeListener(npListener);
		}

		void pushToFx(Object v) {
			updating = true;
			try {
				fx.setValue(conv == null ? v : conv.toString(v));
			} catch (Exception ex) {
				JavaApplication.log(ex);
			} finally {
				updating = false;
			}
		}
	}
}
