package org.op.tools.fx.controls.popover;

import javafx.scene.Scene;

import org.op.tools.observers.Delegs;

/** A scene that reports mouse moves (scene coordinates) to its observers. */
public interface IMouseMove {
	void addObserver(Delegs.DoubleDoubleObserver observer);

	Scene getScene();
}
