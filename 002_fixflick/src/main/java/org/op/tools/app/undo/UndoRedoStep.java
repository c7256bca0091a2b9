package org.op.tools.app.undo;

/** One step that can be undone and redone. */
public interface UndoRedoStep {

	void undo();

	void redo();
}
