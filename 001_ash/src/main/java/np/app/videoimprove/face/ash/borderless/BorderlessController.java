package np.app.videoimprove.face.ash.borderless;

import javafx.fxml.FXML;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

/** Controller of Borderless.fxml: the frame of the undecorated main window (title bar, window buttons, content area). */
public class BorderlessController {

	@FXML
	public Pane fxTitleBar;
	@FXML
	public Label fxLblTitle;
	@FXML
	public Button fxBtnMinimize;
	@FXML
	public Button fxBtnMaximize;
	@FXML
	public Button fxBtnClose;
	@FXML
	public StackPane fxContent;

	private Stage stage;
	private boolean maximized = false;
	private Rectangle2D restoreBounds = null;

	void setStage(Stage stage) {
		this.stage = stage;
	}

	boolean isMaximized() {
		return maximized;
	}

	@FXML
	public void fxHandleBtnMinimize() {
		if (stage != null) {
			stage.setIconified(true);
		}
	}

	@FXML
	public void fxHandleBtnMaximize() {
		toggleMaximized();
	}

	/** Asks to close the window as the system's close button would, so close handlers can refuse. */
	@FXML
	public void fxHandleBtnClose() {
		if (stage != null) {
			stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST));
		}
	}

	/** Fills the visual bounds of the window's screen, or goes back to the size before. */
	void toggleMaximized() {
		if (stage == null) {
			return;
		}
		if (maximized) {
			if (restoreBounds != null) {
				stage.setX(restoreBounds.getMinX());
				stage.setY(restoreBounds.getMinY());
				stage.setWidth(restoreBounds.getWidth());
				stage.setHeight(restoreBounds.getHeight());
			}
			maximized = false;
			return;
		}
		restoreBounds = new Rectangle2D(stage.getX(), stage.getY(), stage.getWidth(), stage.getHeight());
		Screen screen = Screen.getPrimary();
		for (Screen s : Screen.getScreensForRectangle(stage.getX(), stage.getY(), Math.max(1, stage.getWidth()), Math.max(1, stage.getHeight()))) {
			screen = s;
			break;
		}
		Rectangle2D vb = screen.getVisualBounds();
		stage.setX(vb.getMinX());
		stage.setY(vb.getMinY());
		stage.setWidth(vb.getWidth());
		stage.setHeight(vb.getHeight());
		maximized = true;
	}

	/** Leaves the maximised state without moving the window, e.g. when the user drags or resizes it. */
	void clearMaximized() {
		maximized = false;
	}

	Rectangle2D getRestoreBounds() {
		return restoreBounds;
	}

}
