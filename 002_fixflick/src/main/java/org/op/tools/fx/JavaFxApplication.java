package org.op.tools.fx;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;

/** The JavaFX program object: main stage, icon, style sheets, cursor, tutorial and the close guard. It is not a javafx Application. */
public abstract class JavaFxApplication extends JavaApplication {
	/** AppOptionsStore id: true once the tutorial was shown. */
	public static final int OPTION_TUTORIAL_SHOWN = 81;
	/** Image name (in the face's image folders) of the app icon. */
	public static final String APP_ICON_NAME = "app.png";

	private final Set<Object> closePreventors = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>()));

	public abstract Stage getMainStage();

	/** Images of the tutorial slideshow, in order. */
	protected abstract List<Image> getTutorialImages();

	/** True when the primary screen has at most 1920 x 1080 (logical) pixels. */
	public boolean isScreenResHdOrSmaller() {
		try {
			Rectangle2D b = Screen.getPrimary().getBounds();
			return b.getWidth() <= 1920 && b.getHeight() <= 1080;
		} catch (Exception ex) {
			return true;
		}
	}

	public double getUiScale() {
		return FxTools.getUiScale();
	}

	/** Sets the cursor of the main window's scene. */
	public void setCursor(Cursor c) {
		Stage s = getMainStage();
		if (s != null && s.getScene() != null) {
			s.getScene().setCursor(c);
		}
	}

	/** URL of the app icon (APP_ICON_NAME in the face's image folders), or null. */
	public URL getAppIconUrl() {
		AppFace face = getFace();
		return face == null ? null : face.getImageResource(APP_ICON_NAME);
	}

	/** The app icon, or null if the face has none. */
	public Image getAppIcon() {
		URL u = getAppIconUrl();
		return u == null ? null : new Image(u.toExternalForm());
	}

	/** URLs of the style sheets: the face's app CSS. */
	public List<String> getCssFiles() {
		List<String> res = new ArrayList<String>();
		AppFace face = getFace();
		URL u = face == null ? null : face.getClass().getResource(face.getCssFileApp());
		if (u != null) {
			res.add(u.toExternalForm());
		} else {
			log("css not found: " + (face == null ? null : face.getCssFileApp()));
		}
		return res;
	}

	/**
	 * Marks an open dialog that must keep the main window from closing (prevent true), or
	 * clears the mark (false, also when the dialog closes).
	 */
	public void setClosePrevented(Object dialog, boolean prevent) {
		if (prevent) {
			closePreventors.add(dialog);
		} else {
			closePreventors.remove(dialog);
		}
	}

	public boolean isClosePrevented() {
		return !closePreventors.isEmpty();
	}

	/** A close request of the stage is refused while a dialog prevents it; otherwise the program exits. */
	public void installCloseEventHandler(Stage stage) {
		stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				if (isClosePrevented()) {
					log("close refused: a dialog is open");
					e.consume();
					return;
				}
				Platform.exit();
			}
		});
	}

	/** Shows the tutorial slideshow; unless always, only if it was never shown before. */
	public void showTutorial(boolean always) {
		if (!always && AppOptionsStore.getInstance().getOptionBool(OPTION_TUTORIAL_SHOWN)) {
			return;
		}
		final List<Image> images = getTutorialImages();
		if (images == null || images.isEmpty()) {
			return;
		}
		AppOptionsStore.getInstance().setOption(OPTION_TUTORIAL_SHOWN, true);
		final Stage st = new Stage();
		if (getMainStage() != null) {
			st.initOwner(getMainStage());
			st.initModality(Modality.WINDOW_MODAL);
		}
		st.setTitle(getAppDesc().appName);
		final ImageView iv = new ImageView();
		iv.setPreserveRatio(true);
		Rectangle2D vb = Screen.getPrimary().getVisualBounds();
		final double maxW = vb.getWidth() * 0.8;
		final double maxH = vb.getHeight() * 0.75;
		final Label count = new Label();
		final Button prev = new Button("<");
		final Button next = new Button(">");
		final int[] idx = { 0 };
		final Runnable show = new Runnable() {
			@Override
			public void run() {
				Image img = images.get(idx[0]);
				iv.setImage(img);
				iv.setFitWidth(Math.min(img.getWidth(), maxW));
				iv.setFitHeight(Math.min(img.getHeight(), maxH));
				count.setText((idx[0] + 1) + " / " + images.size());
				prev.setDisable(idx[0] == 0);
			}
		};
		prev.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				idx[0] = Math.max(0, idx[0] - 1);
				show.run();
			}
		});
		next.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				if (idx[0] + 1 >= images.size()) {
					st.close();
					return;
				}
				idx[0]++;
				show.run();
			}
		});
		HBox bar = new HBox(10, prev, count, next);
		bar.setAlignment(Pos.CENTER);
		bar.setPadding(new Insets(8));
		BorderPane root = new BorderPane(iv);
		root.setBottom(bar);
		Scene scene = new Scene(root);
		scene.getStylesheets().addAll(getCssFiles());
		scene.addEventFilter(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent e) {
				if (e.getCode() == KeyCode.ESCAPE) {
					st.close();
				} else if (e.getCode() == KeyCode.LEFT) {
					prev.fire();
				} else if (e.getCode() == KeyCode.RIGHT) {
					next.fire();
				}
			}
		});
		st.setScene(scene);
		show.run();
		st.show();
	}
}
