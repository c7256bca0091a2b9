/*
 * A delayed tooltip. handleMouseEntered starts a 500 ms pause, and when the pause ends the popover
 * is shown at the anchor. handleMouseExited stops the pause, hides the popover at once and takes
 * it out of PopOverCreator.TOOLTIPS. While it is showing, the popover stays in that list, so
 * PopOverCreator.closeAllPops can hide it with the others. Pressing the optional node set by
 * setNodeToPressWhenClosing has the same effect as the mouse leaving, and subclasses can hook
 * beforeShow.
 */
package org.op.tools.fx.controls.popover;

import javafx.animation.PauseTransition;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.controlsfx.control.PopOver;

/** A tooltip in a popover at an anchor node: shown shortly after the mouse enters, hidden when it leaves. */
public class PopOverTooltipText {
	private static final Duration DELAY = Duration.millis(500);

	protected final Node anchor;
	protected final PopOver popOver;
	protected final VBox content = new VBox(6);
	private final Label label = new Label();
	private final PauseTransition delay = new PauseTransition(DELAY);
	private Node nodeToPress = null;
	private final EventHandler<MouseEvent> hideOnPress = new EventHandler<MouseEvent>() {
		@Override
		public void handle(MouseEvent e) {
			handleMouseExited();
		}
	};

	public PopOverTooltipText(Node anchor, PopOver.ArrowLocation arrowLocation) {
		this.anchor = anchor;
		content.setPadding(new Insets(6));
		content.getChildren().add(label);
		content.setMouseTransparent(true);
		popOver = new PopOver(content);
		popOver.setArrowLocation(arrowLocation);
		popOver.setDetachable(false);
		// Auto-hide is off, so only handleMouseExited, a press on nodeToPress or
		// PopOverCreator.closeAllPops hide it.
		popOver.setAutoHide(false);
		popOver.setAnimated(false);
		delay.setOnFinished(new EventHandler<ActionEvent>() {
			@Override
			public void handle(ActionEvent e) {
				show();
			}
		});
	}

	public void setText(String text) {
		label.setText(text);
	}

	/** Pressing that node hides the tooltip (replaces the node given before). */
	public void setNodeToPressWhenClosing(Node n) {
		if (nodeToPress != null) {
			// The filter comes off the old node, so only the latest node hides the tooltip.
			nodeToPress.removeEventFilter(MouseEvent.MOUSE_PRESSED, hideOnPress);
		}
		nodeToPress = n;
		if (n != null) {
			n.addEventFilter(MouseEvent.MOUSE_PRESSED, hideOnPress);
		}
	}

	public void handleMouseEntered() {
		// Restarting on each enter means leaving and re-entering within 500 ms postpones the show
		// again.
		delay.playFromStart();
	}

	public void handleMouseExited() {
		delay.stop();
		if (popOver.isShowing()) {
			popOver.hide(Duration.ZERO);
		}
		PopOverCreator.TOOLTIPS.remove(popOver);
	}

	/** Runs right before the tooltip shows. */
	protected void beforeShow() {
	}

	private void show() {
		// The tooltip is skipped if the anchor has left its scene or its window has closed during
		// the delay.
		if (anchor == null || anchor.getScene() == null || anchor.getScene().getWindow() == null
				|| !anchor.getScene().getWindow().isShowing()) {
			return;
		}
		beforeShow();
		if (!popOver.isShowing()) {
			popOver.show(anchor);
		}
		// The check keeps TOOLTIPS free of duplicates when show runs while the popover is already
		// open.
		if (!PopOverCreator.TOOLTIPS.contains(popOver)) {
			PopOverCreator.TOOLTIPS.add(popOver);
		}
	}
}
