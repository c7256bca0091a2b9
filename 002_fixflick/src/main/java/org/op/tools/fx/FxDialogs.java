/*
 * Shows modal alerts, yes/no(/cancel) questions and text input dialogs. Each public method hands
 * its work to onFx, which runs it at once on the FX thread or queues it there, so callers on other
 * threads may use them too. Each dialog is then passed to open, which sets owner, resizing and the
 * style sheets in cssSheets. It either blocks with showAndWait or, where a nested event loop is
 * not allowed, answers when the dialog hides. A ResultHandler carries that answer back to the
 * caller's handler.
 */
package org.op.tools.fx;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.event.EventHandler;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.TextInputControl;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.Callback;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.dialogs.InputDescriptor;
import org.op.tools.fx.dialogs.InputDialogOkHandler;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;

/** Modal message, question and input dialogs; callbacks run on the FX thread. */
public class FxDialogs {
	/** Answers given to YesNoCancelDialogHandler: yesNo gives YES or NO, yesNoCancel gives YNC_YES, YNC_NO or CANCEL. */
	public static final int CANCEL = 0, YES = 1, NO = 2, YNC_NO = 3, YNC_YES = 4;

	/** Style sheets (URLs) applied to every dialog. */
	public static String[] cssSheets = null;

	/**
	 * Callback through which open delivers a dialog's result to the code that built it; it gets
	 * null when the dialog produced none.
	 */
	private interface ResultHandler<R> {
		void handle(R result);
	}

	public static void info(String title, String msg) {
		message(Alert.AlertType.INFORMATION, title, msg);
	}

	public static void warn(String title, String msg) {
		message(Alert.AlertType.WARNING, title, msg);
	}

	public static void error(String title, String msg) {
		message(Alert.AlertType.ERROR, title, msg);
	}

	/** An error dialog with a long text shown in a scrollable area. */
	public static void exception(final String msg) {
		onFx(new Runnable() {
			@Override
			public void run() {
				String t = JavaApplication.getLabel("error");
				Alert a = new Alert(Alert.AlertType.ERROR);
				a.setTitle(t == null ? "Error" : t);
				a.setHeaderText(null);
				// Only the first line goes into the content text, so "Boom\n at x" shows "Boom";
				// the whole text stays in the expandable area below.
				String first = msg == null ? "" : msg.split("\n", 2)[0];
				a.setContentText(first);
				TextArea ta = new TextArea(msg);
				ta.setEditable(false);
				ta.setWrapText(false);
				ta.setPrefColumnCount(80);
				ta.setPrefRowCount(20);
				a.getDialogPane().setExpandableContent(ta);
				// Expanded at once, so the full text is visible without a click.
				a.getDialogPane().setExpanded(true);
				open(a, null);
			}
		});
	}

	/** handler gets YES (1) or NO (2; also when the dialog is closed). */
	public static void yesNo(String title, String msg, YesNoCancelDialogHandler handler) {
		question(title, msg, handler, false);
	}

	/** handler gets YNC_YES (4), YNC_NO (3) or CANCEL (0; also when the dialog is closed). */
	public static void yesNoCancel(String title, String msg, YesNoCancelDialogHandler handler) {
		question(title, msg, handler, true);
	}

	private static void question(final String title, final String msg, final YesNoCancelDialogHandler handler, final boolean cancel) {
		onFx(new Runnable() {
			@Override
			public void run() {
				Alert a = cancel ? new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO, ButtonType.CANCEL)
						: new Alert(Alert.AlertType.CONFIRMATION, msg, ButtonType.YES, ButtonType.NO);
				a.setTitle(title);
				a.setHeaderText(null);
				open(a, new ResultHandler<ButtonType>() {
					@Override
					public void handle(ButtonType r) {
						if (handler != null && cancel) {
							// Any result that is not YES or NO, including null, maps to CANCEL
							// here and to NO in the two-button branch.
							handler.handle(r == ButtonType.YES ? YNC_YES : r == ButtonType.NO ? YNC_NO : CANCEL);
						} else if (handler != null) {
							handler.handle(r == ButtonType.YES ? YES : NO);
						}
					}
				});
			}
		});
	}

	/** One text field; on OK the handler gets {question: text}. maxLength &lt;= 0 means no limit. Nothing is called on cancel. */
	public static void input(String title, String question, InputDialogOkHandler handler, double maxLength) {
		List<InputDescriptor> l = new ArrayList<InputDescriptor>();
		// The question becomes the field's label and therefore the key of the result map; the
		// field starts empty.
		l.add(new InputDescriptor(0, question, true, "", true));
		input(title, l, handler, maxLength);
	}

	/** Several fields (ordered by index); on OK the handler gets {label: text}. maxLength &lt;= 0 means no limit. Nothing is called on cancel. */
	public static void input(final String title, final List<InputDescriptor> inputs, final InputDialogOkHandler handler,
			final double maxLength) {
		onFx(new Runnable() {
			@Override
			public void run() {
				// Sorting a copy leaves the caller's list unchanged; Collections.sort is stable,
				// so inputs with equal indexes keep their given order.
				final List<InputDescriptor> sorted = new ArrayList<InputDescriptor>(inputs);
				Collections.sort(sorted, new Comparator<InputDescriptor>() {
					@Override
					public int compare(InputDescriptor a, InputDescriptor b) {
						return Integer.compare(a.getIndex(), b.getIndex());
					}
				});
				final Dialog<HashMap<String, String>> d = new Dialog<HashMap<String, String>>();
				d.setTitle(title);
				d.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
				GridPane gp = new GridPane();
				gp.setHgap(8);
				gp.setVgap(8);
				// LinkedHashMap keeps the top-to-bottom order used for focusing the first field.
				// Two inputs with the same label both appear, but only the later one's text
				// reaches the result.
				final Map<String, TextInputControl> fields = new LinkedHashMap<String, TextInputControl>();
				int row = 0;
				for (InputDescriptor in : sorted) {
					TextInputControl tc;
					if (in.isSingleLine()) {
						tc = new TextField();
						((TextField) tc).setPrefColumnCount(30);
					} else {
						TextArea ta = new TextArea();
						ta.setPrefRowCount(10);
						ta.setPrefColumnCount(50);
						tc = ta;
					}
					tc.setText(in.getInitialValue() == null ? "" : in.getInitialValue());
					tc.setEditable(in.isEditable());
					// The double is cast to int, so 40.0 allows 40 characters; 0 or less adds no
					// formatter.
					if (maxLength > 0) {
						limit(tc, (int) maxLength);
					}
					GridPane.setHgrow(tc, Priority.ALWAYS);
					gp.add(new Label(in.getLabel()), 0, row);
					gp.add(tc, 1, row);
					fields.put(in.getLabel(), tc);
					row++;
				}
				d.getDialogPane().setContent(gp);
				d.setResultConverter(new Callback<ButtonType, HashMap<String, String>>() {
					@Override
					public HashMap<String, String> call(ButtonType bt) {
						// Cancel and closing return null, so open hands null on and the OK handler
						// is not called.
						if (bt == null || bt.getButtonData() != ButtonBar.ButtonData.OK_DONE) {
							return null;
						}
						HashMap<String, String> res = new HashMap<String, String>();
						for (Map.Entry<String, TextInputControl> e : fields.entrySet()) {
							res.put(e.getKey(), e.getValue().getText());
						}
						return res;
					}
				});
				if (!fields.isEmpty()) {
					final TextInputControl first = fields.values().iterator().next();
					// Queued so it runs after the dialog is showing, since showAndWait below does
					// not return until the dialog closes.
					Platform.runLater(new Runnable() {
						@Override
						public void run() {
							first.requestFocus();
						}
					});
				}
				open(d, new ResultHandler<HashMap<String, String>>() {
					@Override
					public void handle(HashMap<String, String> r) {
						if (r != null && handler != null) {
							handler.handleOkResponse(r);
						}
					}
				});
			}
		});
	}

	private static void limit(TextInputControl tc, final int max) {
		tc.setTextFormatter(new TextFormatter<String>(new UnaryOperator<TextFormatter.Change>() {
			@Override
			public TextFormatter.Change apply(TextFormatter.Change ch) {
				// Any edit that would make the text longer than max is dropped whole. With max 5
				// and "abcde", typing "f" gives length 6 and is refused; a paste is not cut down.
				return ch.getControlNewText().length() <= max ? ch : null;
			}
		}));
	}

	private static void message(final Alert.AlertType type, final String title, final String msg) {
		onFx(new Runnable() {
			@Override
			public void run() {
				// A null message is shown as empty text.
				Alert a = new Alert(type, msg == null ? "" : msg, ButtonType.OK);
				a.setTitle(title);
				a.setHeaderText(null);
				open(a, null);
			}
		});
	}

	private static void onFx(Runnable r) {
		// Running directly on the FX thread keeps nested dialog calls in call order instead of
		// deferring them.
		if (Platform.isFxApplicationThread()) {
			r.run();
		} else {
			Platform.runLater(r);
		}
	}

	/** Waits for the answer where a nested event loop is allowed, else shows and answers on hiding. */
	private static <R> void open(final Dialog<R> d, final ResultHandler<R> h) {
		Window owner = getOwnerWindow();
		if (owner != null) {
			// With no window showing, the dialog opens without an owner.
			d.initOwner(owner);
		}
		d.setResizable(true);
		if (cssSheets != null) {
			for (String s : cssSheets) {
				d.getDialogPane().getStylesheets().add(s);
			}
		}
		// A nested loop is refused, for example, during animation or layout processing. In that
		// case show() returns at once and the result is read when the dialog hides.
		if (Platform.canStartNestedEventLoop()) {
			Optional<R> r = d.showAndWait();
			if (h != null) {
				// An empty Optional is passed on as null.
				h.handle(r.isPresent() ? r.get() : null);
			}
		} else {
			d.setOnHidden(new EventHandler<DialogEvent>() {
				@Override
				public void handle(DialogEvent e) {
					if (h != null) {
						// After hiding, getResult holds what the result converter returned, or the
						// pressed button for an Alert.
						h.handle(d.getResult());
					}
				}
			});
			d.show();
		}
	}

	/** The focused window of the program, else the last shown one (e.g. an open dialog over the main window), or null. */
	public static Window getOwnerWindow() {
		// Only showing Stages count; the last one in the window list is kept in case none of them
		// is focused.
		Stage last = null;
		for (Window w : Window.getWindows()) {
			if (w instanceof Stage && w.isShowing()) {
				if (w.isFocused()) {
					return w;
				}
				last = (Stage) w;
			}
		}
		return last;
	}
}
