package org.op.tools.fx.controls.undo;

import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;

import org.op.tools.app.undo.UndoRedoStep;

/**
 * A change of the selected tab. While undo or redo selects, the tab pane's user data is
 * Boolean.TRUE, so selection listeners can tell it from a user's change.
 */
public class UndoRedoTabSelection implements UndoRedoStep {
	private final TabPane tabPane;
	private final Tab before;
	private final Tab after;

	public UndoRedoTabSelection(TabPane tabPane, Tab before, Tab after) {
		this.tabPane = tabPane;
		this.before = before;
		this.after = after;
	}

	@Override
	public void undo() {
		select(before);
	}

	@Override
	public void redo() {
		select(after);
	}

	private void select(Tab t) {
		if (t == null || !tabPane.getTabs().contains(t)) {
			return;
		}
		Object prev = tabPane.getUserData();
		tabPane.setUserData(Boolean.TRUE);
		try {
			tabPane.getSelectionModel().select(t);
		} finally {
			tabPane.setUserData(prev);
		}
	}
}
