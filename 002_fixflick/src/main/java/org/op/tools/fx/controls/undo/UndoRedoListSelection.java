package org.op.tools.fx.controls.undo;

import java.util.ArrayList;
import java.util.List;

import javafx.collections.ObservableList;
import javafx.scene.control.ListView;
import javafx.scene.control.MultipleSelectionModel;

import org.op.tools.app.undo.UndoRedoStep;

/**
 * A change of a list's selection. While undo or redo selects, the list's user data is
 * Boolean.TRUE, so selection listeners can tell it from a user's change.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class UndoRedoListSelection implements UndoRedoStep {
	private final ListView list;
	private final List before;
	private final List after;

	public UndoRedoListSelection(ListView list, ObservableList before, ObservableList after) {
		this.list = list;
		this.before = before == null ? new ArrayList() : new ArrayList(before);
		this.after = after == null ? new ArrayList() : new ArrayList(after);
	}

	@Override
	public void undo() {
		select(before);
	}

	@Override
	public void redo() {
		select(after);
	}

	private void select(List items) {
		Object prev = list.getUserData();
		list.setUserData(Boolean.TRUE);
		try {
			MultipleSelectionModel sm = list.getSelectionModel();
			sm.clearSelection();
			for (Object o : items) {
				sm.select(o);
			}
		} finally {
			list.setUserData(prev);
		}
	}
}
