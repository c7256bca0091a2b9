package org.op.tools.fx.controls.popover;

import java.util.ArrayList;
import java.util.List;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.stage.Window;
import javafx.stage.WindowEvent;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;

/** Shows content in ControlsFX popovers and keeps track of the open ones so they can all be closed. */
public class PopOverCreator {
	private static final double MOUSE_GAP = 14;
	private static final List<PopOver> OPEN = new ArrayList<PopOver>();
	static final List<PopOver> TOOLTIPS = new ArrayList<PopOver>();

	/**
	 * Shows content at owner (other popovers close first). The close and cancel buttons of ctrl
	 * hide it; once hidden, ctrl.closePopOver() runs, then onCancel (if it was cancelled) and
	 * onClosed (each may be null). A click outside hides it too.
	 */
	public void createPopOver(Node owner, Node content, IPopOverCloseable ctrl, Runnable onClosed, Runnable onCancel) {
		closeAllPops();
		PopOver po = newPopOver(content, ctrl);
		po.setAutoHide(true);
		wire(po, ctrl, onClosed, onCancel);
		po.show(owner);
	}

	/** Shows content next to the mouse pointer and moves it with the pointer until it is closed. */
	public void createPopOverFollowingMouse(final IMouseMove scene, Node content, IPopOverCloseable ctrl, Runnable onClosed) {
		closeAllPops();
		final PopOver po = newPopOver(content, ctrl);
		po.setAutoHide(false);
		wire(po, ctrl, onClosed, null);
		final Scene sc = scene.getScene();
		final Window w = sc.getWindow();
		scene.addObserver(new Delegs.DoubleDoubleObserver() {
			@Override
			public void invoke(double x, double y) {
				if (!po.isShowing()) {
					return;
				}
				double sx = w.getX() + sc.getX() + x;
				double sy = w.getY() + sc.getY() + y;
				// Kept off the pointer, so its moves and clicks reach the scene, not the popover.
				po.setAnchorX(sx + MOUSE_GAP);
				po.setAnchorY(sy + MOUSE_GAP);
			}
		});
		po.show(w, w.getX() + w.getWidth() / 2, w.getY() + w.getHeight() / 2 - MOUSE_GAP);
	}

	/** Closes all popovers, fading out, including tooltips. */
	public static void closeAllPops() {
		closeAllPops(false, true);
	}

	/** Closes all popovers; immediately skips the fade-out, withTooltips also hides the tooltip popovers. */
	public static void closeAllPops(boolean immediately, boolean withTooltips) {
		List<PopOver> all = new ArrayList<PopOver>(OPEN);
		if (withTooltips) {
			all.addAll(TOOLTIPS);
		}
		for (PopOver po : all) {
			try {
				if (po.isShowing()) {
					if (immediately) {
						po.hide(Duration.ZERO);
					} else {
						po.hide();
					}
				}
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	}

	private static PopOver newPopOver(Node content, IPopOverCloseable ctrl) {
		PopOver po = new PopOver(content);
		po.setDetachable(false);
		po.setArrowLocation(ctrl.getArrowLocation());
		if (ctrl.isNoArrow()) {
			po.setArrowSize(0);
		}
		return po;
	}

	private static void wire(final PopOver po, final IPopOverCloseable ctrl, final Runnable onClosed, final Runnable onCancel) {
		final Button close = ctrl.getCloseButton();
		final Button cancel = ctrl.getCancelButton();
		final boolean[] cancelled = { false };
		final EventHandler<ActionEvent> onCloseBtn = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				po.hide();
			}
		};
		final EventHandler<ActionEvent> onCancelBtn = new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				cancelled[0] = true;
				po.hide();
			}
		};
		if (close != null) {
			close.addEventHandler(ActionEvent.ACTION, onCloseBtn);
		}
		if (cancel != null) {
			cancel.addEventHandler(ActionEvent.ACTION, onCancelBtn);
		}
		po.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
			@Override
			public void handle(WindowEvent e) {
				synchronized (OPEN) {
					OPEN.remove(po);
				}
				if (close != null) {
					close.removeEventHandler(ActionEvent.ACTION, onCloseBtn);
				}
				if (cancel != null) {
					cancel.removeEventHandler(ActionEvent.ACTION, onCancelBtn);
				}
				try {
					ctrl.closePopOver();
					if (cancelled[0] && onCancel != null) {
						onCancel.run();
					}
					if (onClosed != null) {
						onClosed.run();
					}
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
			}
		});
		synchronized (OPEN) {
			OPEN.add(po);
		}
	}
}
