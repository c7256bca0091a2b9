package org.op.tools.fx;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.UnaryOperator;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Cursor;
import javafx.scene.Group;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.WritableImage;
import javafx.scene.image.WritablePixelFormat;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.fx.controls.ValueRestore;

/** JavaFX helpers: FXML loading with the app's labels, threading, small node and image tools. */
public class FxTools {
	/** AppOptionsStore id of the chosen UI language ("" or unset = system default). */
	public static final int OPTION_LANGUAGE = 55;

	private static final AtomicInteger WORKER_COUNT = new AtomicInteger();
	private static final ExecutorService WORKERS = Executors.newCachedThreadPool(new ThreadFactory() {
		@Override
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "FxTools-worker-" + WORKER_COUNT.incrementAndGet());
			t.setDaemon(true);
			return t;
		}
	});

	/** Loads the FXML at that class-path path (or URL) with the app's label bundle; throws if that fails. */
	public static FxRootControl load(String fxmlPath) {
		URL url = resolve(fxmlPath);
		try {
			FXMLLoader loader = new FXMLLoader(url, JavaApplication.getBundle());
			Parent root = loader.load();
			return new FxRootControl(root, loader.getController());
		} catch (Exception ex) {
			JavaApplication.log("cannot load FXML " + fxmlPath);
			JavaApplication.log(ex);
			throw new RuntimeException("cannot load FXML " + fxmlPath, ex);
		}
	}

	/** Loads FXML given as text; location (may be null) resolves relative references. */
	public static FxRootControl loadFromString(String fxml, URL location) {
		try {
			FXMLLoader loader = new FXMLLoader(location, JavaApplication.getBundle());
			Parent root = loader.load(new ByteArrayInputStream(fxml.getBytes(StandardCharsets.UTF_8)));
			return new FxRootControl(root, loader.getController());
		} catch (Exception ex) {
			JavaApplication.log(ex);
			throw new RuntimeException("cannot load FXML from text", ex);
		}
	}

	private static URL resolve(String path) {
		if (path == null) {
			throw new IllegalArgumentException("no FXML path given");
		}
		try {
			if (path.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*") && !new File(path).exists()) {
				return new URL(path);
			}
			URL url = null;
			AppFace face = AppFace.get();
			if (face != null) {
				url = face.getClass().getResource(path);
			}
			if (url == null) {
				url = FxTools.class.getResource(path);
			}
			if (url == null && new File(path).isFile()) {
				url = new File(path).toURI().toURL();
			}
			if (url != null) {
				return url;
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		throw new IllegalArgumentException("FXML not found: " + path);
	}

	/** Runs work on a background (daemon) thread. */
	public static void runInWorker(Runnable work) {
		runInWorker(work, null);
	}

	/** Runs work on a background thread, then thenOnFx (if not null) on the FX thread, also when work failed. */
	public static void runInWorker(final Runnable work, final Runnable thenOnFx) {
		WORKERS.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (work != null) {
						work.run();
					}
				} catch (Throwable t) {
					JavaApplication.log(t);
				}
				if (thenOnFx != null) {
					Platform.runLater(thenOnFx);
				}
			}
		});
	}

	/** Posts r to the FX thread (always later, also when called on it). */
	public static void runInUiThread(Runnable r) {
		Platform.runLater(r);
	}

	/** Shows the wait cursor on the main window while r runs on the FX thread. */
	public static void runWithWaitCursor(final Runnable r) {
		if (!Platform.isFxApplicationThread()) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					runWithWaitCursor(r);
				}
			});
			return;
		}
		final Scene scene = getMainScene();
		final Cursor before = scene == null ? null : scene.getCursor();
		if (scene != null) {
			scene.setCursor(Cursor.WAIT);
		}
		try {
			r.run();
		} finally {
			if (scene != null) {
				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						scene.setCursor(before);
					}
				});
			}
		}
	}

	private static Scene getMainScene() {
		JavaApplication app = JavaApplication.getApp();
		if (app instanceof JavaFxApplication) {
			Stage st = ((JavaFxApplication) app).getMainStage();
			return st == null ? null : st.getScene();
		}
		return null;
	}

	/** Removes the node from its parent's children, if it has a parent. */
	public static void removeControlFromParent(Node n) {
		if (n == null || n.getParent() == null) {
			return;
		}
		Parent p = n.getParent();
		if (p instanceof Pane) {
			((Pane) p).getChildren().remove(n);
		} else if (p instanceof Group) {
			((Group) p).getChildren().remove(n);
		}
	}

	/** A smooth view fitted to that width, keeping the ratio. */
	public static ImageView getImageView(Image img, double fitWidth) {
		ImageView iv = new ImageView(img);
		iv.setPreserveRatio(true);
		iv.setSmooth(true);
		iv.setFitWidth(fitWidth);
		return iv;
	}

	/** A smooth view stretched to exactly that size. */
	public static ImageView getImageView(Image img, double width, double height) {
		ImageView iv = new ImageView(img);
		iv.setPreserveRatio(false);
		iv.setSmooth(true);
		iv.setFitWidth(width);
		iv.setFitHeight(height);
		return iv;
	}

	public static void setButtonImage(Button b, Image img) {
		b.setGraphic(new ImageView(img));
	}

	public static ColorPicker createColorPicker() {
		return createColorPicker(null, false);
	}

	/** A colour picker, added to parent if given; keepCustomColors shares the remembered custom colours. */
	public static ColorPicker createColorPicker(Pane parent, boolean keepCustomColors) {
		ColorPicker cp = new ColorPicker();
		if (keepCustomColors) {
			ValueRestore.bindCustomColors(cp, true);
		}
		if (parent != null) {
			parent.getChildren().add(cp);
		}
		return cp;
	}

	public static java.awt.Color getAwtColorFromFx(Color c) {
		if (c == null) {
			return null;
		}
		return new java.awt.Color((float) c.getRed(), (float) c.getGreen(), (float) c.getBlue(), (float) c.getOpacity());
	}

	/** The node itself or the first descendant carrying that style class, or null. */
	public static Node getSubNodeWithStyleClass(Node parent, String styleClass) {
		if (parent == null) {
			return null;
		}
		if (parent.getStyleClass().contains(styleClass)) {
			return parent;
		}
		if (parent instanceof Control && ((Control) parent).getSkin() == null) {
			parent.applyCss();
		}
		if (parent instanceof Parent) {
			for (Node c : ((Parent) parent).getChildrenUnmodifiable()) {
				Node n = getSubNodeWithStyleClass(c, styleClass);
				if (n != null) {
					return n;
				}
			}
		}
		return null;
	}

	/** Sets the text only if it differs, keeping the caret where it was. */
	public static void updateTextFieldKeepingCaret(TextField tf, String text) {
		String t = text == null ? "" : text;
		if (t.equals(tf.getText())) {
			return;
		}
		int caret = tf.getCaretPosition();
		tf.setText(t);
		tf.positionCaret(Math.min(caret, t.length()));
	}

	/** Lets the field take digits only. */
	public static void makeNumericTextInput(TextField tf) {
		tf.setTextFormatter(new TextFormatter<String>(new UnaryOperator<TextFormatter.Change>() {
			@Override
			public TextFormatter.Change apply(TextFormatter.Change ch) {
				return ch.getControlNewText().matches("\\d*") ? ch : null;
			}
		}));
	}

	/** Min, pref and max height (-1 = computed size). */
	public static void setAllHeights(Region r, double h) {
		r.setMinHeight(h);
		r.setPrefHeight(h);
		r.setMaxHeight(h);
	}

	/** Min, pref and max width (-1 = computed size). */
	public static void setAllWidths(Region r, double w) {
		r.setMinWidth(w);
		r.setPrefWidth(w);
		r.setMaxWidth(w);
	}

	public static void requestLayoutLater(final Parent p) {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				p.requestLayout();
			}
		});
	}

	/** Adds the app's style sheets to the node. */
	public static void setStyleSheetsFromApp(Parent p) {
		String[] css = FxDialogs.cssSheets;
		if (css == null) {
			JavaApplication app = JavaApplication.getApp();
			if (app instanceof JavaFxApplication) {
				List<String> l = ((JavaFxApplication) app).getCssFiles();
				css = l.toArray(new String[l.size()]);
			}
		}
		if (css != null) {
			for (String s : css) {
				if (!p.getStylesheets().contains(s)) {
					p.getStylesheets().add(s);
				}
			}
		}
	}

	/** Inverts the colour channels in place, keeping alpha. */
	public static void invert(WritableImage img) {
		int w = (int) img.getWidth();
		int h = (int) img.getHeight();
		int[] px = new int[w * h];
		WritablePixelFormat<java.nio.IntBuffer> f = PixelFormat.getIntArgbInstance();
		img.getPixelReader().getPixels(0, 0, w, h, f, px, 0, w);
		for (int i = 0; i < px.length; i++) {
			px[i] = (px[i] & 0xff000000) | (~px[i] & 0x00ffffff);
		}
		img.getPixelWriter().setPixels(0, 0, w, h, f, px, 0, w);
	}

	/** Output scale of the primary screen (1 if unknown). */
	public static double getUiScale() {
		try {
			return Screen.getPrimary().getOutputScaleX();
		} catch (Exception ex) {
			return 1.0;
		}
	}

	/** The UI locale: the chosen language, else the system default. */
	public static Locale getLocale() {
		try {
			String opt = AppOptionsStore.getInstance().getOption(OPTION_LANGUAGE);
			if (opt != null && !opt.trim().isEmpty()) {
				return Locale.forLanguageTag(opt.trim().replace('_', '-'));
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		return Locale.getDefault();
	}
}
