package org.op.tools.fx;

import javafx.scene.Parent;

/** The root node and the controller of one loaded FXML file. */
public class FxRootControl {
	public final Parent root;
	public final Object controller;

	public FxRootControl(Parent root, Object controller) {
		this.root = root;
		this.controller = controller;
	}
}
