package org.op.tools.fx;

import javafx.scene.input.DragEvent;

/** Takes over the files dropped on the main window. */
public interface IDragDropEventHandler {
	void handleDragDropped(DragEvent event);
}
