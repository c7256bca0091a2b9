/*
 * Makes a stage undecorated and wraps the program's root in the Borderless.fxml frame. Dragging
 * the title bar moves the window, and a double click toggles maximising. A press within
 * RESIZE_MARGIN of a scene edge resizes the window instead. resizeCursor, set on every mouse move,
 * decides both whether a press starts a resize and which edges it moves. The press position and
 * the stage bounds are stored at the press, so each drag sets the bounds from the total offset
 * since the press rather than by steps.
 */
package np.app.videoimprove.face.ash.borderless;

import javafx.event.EventHandler;
import javafx.geometry.Rectangle2D;
import javafx.scene.Cursor;
import javafx.scene.Parent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;
import javafx.stage.StageStyle;

import org.op.tools.app.JavaApplication;

/** Turns a stage into an undecorated window with the frame of Borderless.fxml: content, title bar, window buttons, moving and edge resizing. */
public class RootSceneBorderlessHelpers {

	/**
	 * Width in pixels of the band along each scene edge where a press resizes; twice this is also
	 * the smallest size a resize allows.
	 */
	private static final double RESIZE_MARGIN = 6;

	private Stage stage;
	private BorderlessController ctrl;
	private AnchorPane frame;

	private Cursor resizeCursor = null;
	/**
	 * The title-bar move and the edge resize both write and read these press values.
	 */
	private double pressScreenX, pressScreenY;
	private double pressX, pressY, pressW, pressH;
	private boolean dragging = false;

	public void init(BorderlessController controller, AnchorPane borderlessRoot, Parent appRoot, Stage primaryStage) {
		this.ctrl = controller;
		this.frame = borderlessRoot;
		this.stage = primaryStage;

		controller.fxContent.getChildren().setAll(appRoot);
		controller.setStage(primaryStage);
		try {
			// initStyle throws once the stage has been shown; the error is only logged and the
			// frame is still set up.
			primaryStage.initStyle(StageStyle.UNDECORATED);
		} catch (IllegalStateException ex) {
			JavaApplication.log(ex);
		}
		if (controller.fxLblTitle != null) {
			controller.fxLblTitle.textProperty().bind(primaryStage.titleProperty());
		}
		if (controller.fxTitleBar != null) {
			initMove();
		}
		initResize();
	}

	private void initMove() {
		ctrl.fxTitleBar.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				pressScreenX = e.getScreenX();
				pressScreenY = e.getScreenY();
				pressX = stage.getX();
				pressY = stage.getY();
			}
		});
		ctrl.fxTitleBar.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				// While the pointer is over a resize band, a drag resizes and does not move the
				// window.
				if (resizeCursor != null || e.getButton() != MouseButton.PRIMARY) {
					return;
				}
				// Dragging a maximised window restores its earlier size and keeps the pointer at
				// the same fraction of the width. For example, a press at screen x 960 on a
				// 1920-wide window at x 0 gives rel 0.5; with a restored width of 800, pressX
				// becomes 560, so the middle stays under the pointer.
				if (ctrl.isMaximized()) {
					Rectangle2D rb = ctrl.getRestoreBounds();
					double w = rb != null ? rb.getWidth() : stage.getWidth();
					double h = rb != null ? rb.getHeight() : stage.getHeight();
					double rel = (pressScreenX - stage.getX()) / stage.getWidth();
					ctrl.clearMaximized();
					stage.setWidth(w);
					stage.setHeight(h);
					pressX = pressScreenX - rel * w;
				}
				stage.setX(pressX + e.getScreenX() - pressScreenX);
				stage.setY(pressY + e.getScreenY() - pressScreenY);
			}
		});
		ctrl.fxTitleBar.setOnMouseClicked(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (e.getButton() == MouseButton.PRIMARY && e.getClickCount() == 2) {
					ctrl.toggleMaximized();
				}
			}
		});
	}

	private void initResize() {
		frame.addEventFilter(MouseEvent.MOUSE_MOVED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				// No resize cursor is set while the window is maximised, so its edges cannot be
				// dragged.
				Cursor c = ctrl.isMaximized() ? null : getEdgeCursor(e.getSceneX(), e.getSceneY());
				if (c != resizeCursor) {
					resizeCursor = c;
					frame.setCursor(c);
				}
			}
		});
		frame.addEventHandler(MouseEvent.MOUSE_EXITED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (!dragging && resizeCursor != null) {
					resizeCursor = null;
					frame.setCursor(null);
				}
			}
		});
		// As a filter it runs before the children's handlers, and consuming the press keeps
		// controls under the edge band from getting it.
		frame.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (resizeCursor == null || e.getButton() != MouseButton.PRIMARY) {
					return;
				}
				dragging = true;
				pressScreenX = e.getScreenX();
				pressScreenY = e.getScreenY();
				pressX = stage.getX();
				pressY = stage.getY();
				pressW = stage.getWidth();
				pressH = stage.getHeight();
				e.consume();
			}
		});
		frame.addEventFilter(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (!dragging) {
					return;
				}
				resize(e.getScreenX() - pressScreenX, e.getScreenY() - pressScreenY);
				e.consume();
			}
		});
		frame.addEventFilter(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				if (dragging) {
					dragging = false;
					e.consume();
				}
			}
		});
	}

	private Cursor getEdgeCursor(double x, double y) {
		// x and y are scene coordinates, so the scene size is used; the frame's own size is only
		// the fallback before it is in a scene.
		double w = frame.getScene() != null ? frame.getScene().getWidth() : frame.getWidth();
		double h = frame.getScene() != null ? frame.getScene().getHeight() : frame.getHeight();
		boolean left = x < RESIZE_MARGIN;
		boolean right = x > w - RESIZE_MARGIN;
		boolean top = y < RESIZE_MARGIN;
		boolean bottom = y > h - RESIZE_MARGIN;
		if (top && left) {
			return Cursor.NW_RESIZE;
		}
		if (top && right) {
			return Cursor.NE_RESIZE;
		}
		if (bottom && left) {
			return Cursor.SW_RESIZE;
		}
		if (bottom && right) {
			return Cursor.SE_RESIZE;
		}
		if (left) {
			return Cursor.W_RESIZE;
		}
		if (right) {
			return Cursor.E_RESIZE;
		}
		if (top) {
			return Cursor.N_RESIZE;
		}
		if (bottom) {
			return Cursor.S_RESIZE;
		}
		return null;
	}

	private void resize(double dx, double dy) {
		Cursor c = resizeCursor;
		// The floor is the stage's minimum size, but never under 12 pixels, so opposite edge bands
		// still fit.
		double minW = Math.max(stage.getMinWidth(), 2 * RESIZE_MARGIN);
		double minH = Math.max(stage.getMinHeight(), 2 * RESIZE_MARGIN);
		if (c == Cursor.E_RESIZE || c == Cursor.NE_RESIZE || c == Cursor.SE_RESIZE) {
			stage.setWidth(Math.max(minW, pressW + dx));
		}
		if (c == Cursor.S_RESIZE || c == Cursor.SW_RESIZE || c == Cursor.SE_RESIZE) {
			stage.setHeight(Math.max(minH, pressH + dy));
		}
		// For the left and top edges the opposite edge stays put, because x moves by the change in
		// width. For example, pressX 100, pressW 500 and dx 50 give w 450 and x 150. Once the
		// minimum caps w, x stops moving too.
		if (c == Cursor.W_RESIZE || c == Cursor.NW_RESIZE || c == Cursor.SW_RESIZE) {
			double w = Math.max(minW, pressW - dx);
			stage.setX(pressX + pressW - w);
			stage.setWidth(w);
		}
		if (c == Cursor.N_RESIZE || c == Cursor.NW_RESIZE || c == Cursor.NE_RESIZE) {
			double h = Math.max(minH, pressH - dy);
			stage.setY(pressY + pressH - h);
			stage.setHeight(h);
		}
	}

}
