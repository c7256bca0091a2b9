package org.op.tools.fx.dialogs;

import javafx.application.ConditionalFeature;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;
import javafx.stage.Modality;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.StageStyle;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.JavaFxApplication;

/**
 * A dialog over the program window that blocks it while open (not a blocking call). The FXML's
 * controller is the subclass; where the system allows transparent windows, the dialog sits on a
 * dimmed layer covering the owner window, otherwise it is a plain borderless window.
 */
public abstract class PseudoModalDialog {
	/** Largest share of the owner window's width (and height) the dialog takes by default. */
	public static final double DEFAULT_WIDTH_FRACTION = 0.8;
	public static final double DEFAULT_HEIGHT_FRACTION = 0.85;
	private static final String DEFAULT_OVERLAY_CSS = "-fx-background-color: rgba(0, 0, 0, 0.45);";

	/** The window of the open dialog (null before show). */
	protected Stage dialogStage;
	private Window owner;
	private Runnable runOnClose;
	private boolean closed = true;
	private ChangeListener<Number> followOwner;
	private double dragX, dragY;

	/** Called once the dialog is showing. */
	protected abstract void init();

	/** While true and the dialog is open, the program window refuses to close. */
	protected abstract boolean isPreventCloseApp();

	protected double getWidthFraction() {
		return DEFAULT_WIDTH_FRACTION;
	}

	protected double getHeightFraction() {
		return DEFAULT_HEIGHT_FRACTION;
	}

	/** Where the dialog sits on the dimmed layer (null = centre). */
	public Pos getAlignOverride() {
		return null;
	}

	/** Style of the dimmed layer (null = default). */
	public String getOverlayCssOverride() {
		return null;
	}

	/** Whether the dimmed layer follows the owner window when it moves or resizes. */
	protected boolean isResizeWithStage() {
		return true;
	}

	/** Whether the dialog may show its close button at all. */
	protected boolean isShowCloseButton() {
		return true;
	}

	public void show(FxRootControl fxrc, String title, boolean showCloseButton) {
		show(fxrc, title, showCloseButton, null);
	}

	/** Shows the loaded FXML as dialog; runOnClose (may be null) runs after it closed. */
	public void show(FxRootControl fxrc, String title, boolean showCloseButton, Runnable runOnClose) {
		this.runOnClose = runOnClose;
		this.closed = false;
		final boolean canClose = showCloseButton && isShowCloseButton();
		owner = FxDialogs.getOwnerWindow();
		// A dialog shown from another one belongs to that one's window, so it stays open when the other closes.
		while (owner instanceof Stage && owner.getProperties().containsKey(PseudoModalDialog.class) && ((Stage) owner).getOwner() != null) {
			owner = ((Stage) owner).getOwner();
		}

		BorderPane box = new BorderPane() {
			@Override
			protected double computePrefWidth(double h) {
				return Math.min(super.computePrefWidth(h), getMaxDialogSize().getWidth());
			}

			@Override
			protected double computePrefHeight(double w) {
				return Math.min(super.computePrefHeight(w), getMaxDialogSize().getHeight());
			}
		};
		box.getStyleClass().add("pseudo-modal-dialog");
		box.setStyle("-fx-background-color: -fx-background; -fx-border-color: derive(-fx-background, -35%);");
		box.setMaxSize(Region.USE_PREF_SIZE, Region.USE_PREF_SIZE);
		HBox header = createHeader(title, canClose);
		box.setTop(header);
		box.setCenter(fxrc.root);
		BorderPane.setMargin(fxrc.root, new Insets(0, 10, 10, 10));

		dialogStage = new Stage();
		dialogStage.getProperties().put(PseudoModalDialog.class, Boolean.TRUE);
		dialogStage.setTitle(title);
		if (owner != null) {
			dialogStage.initOwner(owner);
			dialogStage.initModality(Modality.WINDOW_MODAL);
		} else {
			dialogStage.initModality(Modality.APPLICATION_MODAL);
		}
		boolean overlay = owner != null && Platform.isSupported(ConditionalFeature.TRANSPARENT_WINDOW);
		Scene scene;
		if (overlay) {
			StackPane back = new StackPane(box);
			back.setStyle(getOverlayCssOverride() != null ? getOverlayCssOverride() : DEFAULT_OVERLAY_CSS);
			StackPane.setAlignment(box, getAlignOverride() != null ? getAlignOverride() : Pos.CENTER);
			StackPane.setMargin(box, new Insets(20));
			scene = new Scene(back);
			scene.setFill(Color.TRANSPARENT);
			dialogStage.initStyle(StageStyle.TRANSPARENT);
			coverOwner();
			if (isResizeWithStage()) {
				followOwner = new ChangeListener<Number>() {
					@Override
					public void changed(ObservableValue<? extends Number> o, Number a, Number b) {
						coverOwner();
					}
				};
				owner.xProperty().addListener(followOwner);
				owner.yProperty().addListener(followOwner);
				owner.widthProperty().addListener(followOwner);
				owner.heightProperty().addListener(followOwner);
			}
		} else {
			scene = new Scene(box);
			dialogStage.initStyle(StageStyle.UNDECORATED);
			makeDraggable(header);
		}
		if (FxDialogs.cssSheets != null) {
			scene.getStylesheets().addAll(FxDialogs.cssSheets);
		}
		scene.addEventHandler(KeyEvent.KEY_PRESSED, new EventHandler<KeyEvent>() {
			@Override
			public void handle(KeyEvent e) {
				if (e.getCode() == KeyCode.ESCAPE && canClose) {
					e.consume();
					close();
				}
			}
		});
		dialogStage.setOnCloseRequest(new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				e.consume();
				if (canClose) {
					close();
				}
			}
		});
		dialogStage.setScene(scene);
		setClosePrevented(isPreventCloseApp());
		dialogStage.show();
		if (!overlay) {
			fitAndCenter();
		}
		try {
			init();
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		if (!overlay) {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					if (!closed) {
						fitAndCenter();
					}
				}
			});
		}
	}

	/** Hides the dialog, then runs the close callback given to show. Safe to call from any thread and more than once. */
	protected void close() {
		if (Platform.isFxApplicationThread()) {
			doClose();
		} else {
			Platform.runLater(new Runnable() {
				@Override
				public void run() {
					doClose();
				}
			});
		}
	}

	private void doClose() {
		if (closed || dialogStage == null) {
			return;
		}
		closed = true;
		setClosePrevented(false);
		if (followOwner != null && owner != null) {
			owner.xProperty().removeListener(followOwner);
			owner.yProperty().removeListener(followOwner);
			owner.widthProperty().removeListener(followOwner);
			owner.heightProperty().removeListener(followOwner);
			followOwner = null;
		}
		dialogStage.hide();
		if (runOnClose != null) {
			try {
				runOnClose.run();
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}

	private HBox createHeader(String title, boolean canClose) {
		Label lbl = new Label(title);
		lbl.getStyleClass().add("pseudo-modal-title");
		lbl.setStyle("-fx-font-weight: bold;");
		Region gap = new Region();
		HBox.setHgrow(gap, Priority.ALWAYS);
		HBox header = new HBox(8, lbl, gap);
		header.setAlignment(Pos.CENTER_LEFT);
		header.setPadding(new Insets(6, 6, 6, 10));
		if (canClose) {
			Button btn = new Button("\u2715");
			btn.getStyleClass().add("pseudo-modal-close");
			btn.setFocusTraversable(false);
			btn.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					close();
				}
			});
			header.getChildren().add(btn);
		}
		return header;
	}

	private void makeDraggable(Node n) {
		n.setOnMousePressed(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				dragX = dialogStage.getX() - e.getScreenX();
				dragY = dialogStage.getY() - e.getScreenY();
			}
		});
		n.setOnMouseDragged(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent e) {
				dialogStage.setX(e.getScreenX() + dragX);
				dialogStage.setY(e.getScreenY() + dragY);
			}
		});
	}

	private Rectangle2D getMaxDialogSize() {
		double w, h;
		if (owner != null && owner.getWidth() > 0) {
			w = owner.getWidth();
			h = owner.getHeight();
		} else {
			Rectangle2D vb = Screen.getPrimary().getVisualBounds();
			w = vb.getWidth();
			h = vb.getHeight();
		}
		return new Rectangle2D(0, 0, w * getWidthFraction(), h * getHeightFraction());
	}

	private void coverOwner() {
		dialogStage.setX(owner.getX());
		dialogStage.setY(owner.getY());
		dialogStage.setWidth(owner.getWidth());
		dialogStage.setHeight(owner.getHeight());
	}

	private void fitAndCenter() {
		dialogStage.sizeToScene();
		Rectangle2D area = owner != null ? new Rectangle2D(owner.getX(), owner.getY(), owner.getWidth(), owner.getHeight())
				: Screen.getPrimary().getVisualBounds();
		dialogStage.setX(area.getMinX() + Math.max(0, (area.getWidth() - dialogStage.getWidth()) / 2));
		dialogStage.setY(area.getMinY() + Math.max(0, (area.getHeight() - dialogStage.getHeight()) / 2));
	}

	private void setClosePrevented(boolean prevent) {
		JavaApplication app = JavaApplication.getApp();
		if (app instanceof JavaFxApplication) {
			((JavaFxApplication) app).setClosePrevented(this, prevent);
		}
	}
}
