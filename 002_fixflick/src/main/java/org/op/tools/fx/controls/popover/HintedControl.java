package org.op.tools.fx.controls.popover;

import javafx.scene.Node;

import org.controlsfx.control.PopOver;

/** A hint shown as a popover at a node: the node, the arrow side, the text and a stable id. */
public abstract class HintedControl {

	/** The node the hint points at (null if not available now). */
	public abstract Node getHintedNode();

	public abstract PopOver.ArrowLocation getArrowLocation();

	public abstract String getText();

	/** Identifies the hint (for remembering that it was shown). */
	public abstract int getHintId();
}
