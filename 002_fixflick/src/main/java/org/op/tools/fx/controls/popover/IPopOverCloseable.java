package org.op.tools.fx.controls.popover;

import javafx.scene.control.Button;

import org.controlsfx.control.PopOver;

/** The controller of a popover's content: where its arrow sits and which buttons close it. */
public interface IPopOverCloseable {
	/** Called after the popover closed. */
	void closePopOver();

	PopOver.ArrowLocation getArrowLocation();

	/** May be null. */
	Button getCancelButton();

	/** May be null. */
	Button getCloseButton();

	boolean isNoArrow();
}
