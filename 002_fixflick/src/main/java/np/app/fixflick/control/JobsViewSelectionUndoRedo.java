/*
 * Records selection changes of the job list as undoable steps. Each published selection is
 * compared with the previous one and, when the set of jobs differs, both selections are pushed to
 * the app's undo-redo stack.
 */
package np.app.fixflick.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.ListView;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.undo.UndoRedoListSelection;
import org.op.video.job.Job;

public class JobsViewSelectionUndoRedo {
	private final ListView fxListJobs;

	ObservableList previousSelection = FXCollections.observableArrayList();

	private boolean initialListSelectionDone = false;

	public JobsViewSelectionUndoRedo(ListView list) {
		this.fxListJobs = list;
	}

	void saveUndoRedo(ObservableList<Job> allSels) {
		// Selections before the first non-empty one are only remembered, so the empty starting
		// selection never becomes an undo step.
		if (!initialListSelectionDone) {
			previousSelection = allSels;
			if (previousSelection.size() > 0) {
				initialListSelectionDone = true;
			}
			// ignore until some actual job selection occurs
			return;
		}
		try {
			// check if source is flag of undo redo action at time dispatched
			if (fxListJobs.getUserData() != null && fxListJobs.getUserData() instanceof Boolean && (Boolean) fxListJobs.getUserData()) {
				return;
			}

			if (selectionChanged(previousSelection, allSels)) {
				// push new undoable selection changed object
				JavaApplication.getApp().getUndoRedo().push(new UndoRedoListSelection(fxListJobs, previousSelection, allSels));
			}
			previousSelection = allSels;
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	private boolean selectionChanged(ObservableList sel1, ObservableList sel2) {
		// Order is ignored: [a, b] after [b, a] is no change, while [a] after [a, b] is a change.
		if (sel1.size() != sel2.size()) {
			return true;
		} else {
			for (Object o : sel1) {
				if (!sel2.contains(o)) {
					return true;
				}
			}
			return false;
		}
	}
}
