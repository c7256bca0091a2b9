package org.op.tools.app.undo;

import java.util.ArrayDeque;
import java.util.Deque;

import org.op.tools.logging.Logger;

/** Undo and redo stacks; a new step clears the redo stack. Safe to use from any thread. */
public class UndoRedo {
	private static final int MAX_STEPS = 200;

	private final Deque<UndoRedoStep> undoStack = new ArrayDeque<UndoRedoStep>();
	private final Deque<UndoRedoStep> redoStack = new ArrayDeque<UndoRedoStep>();

	public synchronized void push(UndoRedoStep step) {
		if (step == null) {
			return;
		}
		undoStack.push(step);
		if (undoStack.size() > MAX_STEPS) {
			undoStack.removeLast();
		}
		redoStack.clear();
	}

	/** Undoes the latest step, if any; errors of the step are logged. */
	public void undo() {
		move(undoStack, redoStack, true);
	}

	/** Redoes the latest undone step, if any; errors of the step are logged. */
	public void redo() {
		move(redoStack, undoStack, false);
	}

	private void move(Deque<UndoRedoStep> from, Deque<UndoRedoStep> to, boolean undo) {
		UndoRedoStep step;
		synchronized (this) {
			step = from.poll();
			if (step == null) {
				return;
			}
			to.push(step);
		}
		try {
			if (undo) {
				step.undo();
			} else {
				step.redo();
			}
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
		}
	}
}
