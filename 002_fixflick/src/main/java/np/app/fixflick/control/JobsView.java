/*
 * Keeps a JavaFX list of video jobs in sync with an observable job list and sends every user
 * selection change on to the binders, the export pane, the toolbar, the selection undo history and
 * the registered observers. A subclass supplies the cells, the widgets and the selection mode.
 * initialize must run after FXML injection, and setJobList must follow before jobs are added or
 * removed. Content changes re-run selection handling later on the FX thread, and the first job is
 * picked whenever the list has items but no selection.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.event.EventTarget;
import javafx.fxml.FXML;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.util.Callback;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

import org.op.tools.app.JavaApplication;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public abstract class JobsView extends AnchorPane {
	/**
	 * Called with no arguments at the end of every selection change that is not suppressed, in the
	 * order the observers were added.
	 */
	public ArrayList<Delegs.VoidObserver> observersListChanged = new ArrayList<Delegs.VoidObserver>();

	@FXML
	public ListView<Job> fxListJobs;
	JobsPaneJobsBinder jpjb = null;
	JobsPaneSectionsBinder jpsb = null;
	protected ObservableList<Job> jobs;
	/**
	 * While true, handleListSelectionChanged does nothing; it is set only around the programmatic
	 * selection in doSelect.
	 */
	protected boolean isAdjustingSelection = false;

	private JobsViewSelectionUndoRedo undoRedoHandler = null;

	protected boolean isShowing = false;

	public JobsView() {
	}

	/**
	 * Skips jobs already present, so adding the same list twice leaves the jobs unchanged; jobs
	 * must already be set by setJobList.
	 */
	public void addJobs(List<Job> jobsList) {
		for (Job j : jobsList) {
			if (!jobs.contains(j)) {
				jobs.add(j);
			}
		}
	}

	public void doSelect(Job selectedItem) {
		try {
			// Both the clear and the select fire the selection listener. With the flag set,
			// neither reaches the binders, the undo history or the observers, and the finally
			// block resets the flag even if selection throws.
			isAdjustingSelection = true;
			fxListJobs.getSelectionModel().clearSelection();
			fxListJobs.getSelectionModel().select(selectedItem);
		} finally {
			isAdjustingSelection = false;
		}
	}

	@FXML
	public void fxHandleListKeyRelease(KeyEvent ke) {
		KeyCodeCombination combination = new KeyCodeCombination(KeyCode.D, KeyCombination.CONTROL_DOWN);
		EventTarget et = ke.getTarget();
		// Exact class comparison, so the keys act only when the list view itself is the target,
		// not a subclass or a control inside a cell.
		boolean isListViewTarget = et.getClass().equals(ListView.class);
		if (isListViewTarget) {
			if (ke.getCode() == KeyCode.DELETE || ke.getCode() == KeyCode.BACK_SPACE) {
				removeSelectedJobs();
			} else if (combination.match(ke)) {
				this.fxListJobs.getSelectionModel().clearSelection();
			}
		}
	}

	public ObservableList<Job> getAllJobs() {
		return jobs;
	}

	protected abstract Collection<ListWidgetJobsView> getAllWidgets();

	public ObservableList<Job> getJobs() {
		return jobs;
	}

	protected abstract ListCell<Job> getListCellFactory();

	protected abstract SelectionMode getListSelectionMode();

	public ObservableList<Job> getSelectedJobs() {
		return fxListJobs.getSelectionModel().getSelectedItems();
	}

	protected abstract ListWidgetJobsView getWidget(Job jm);

	/**
	 * Runs when some modification in the underlying observable list of jobs
	 * occurs.
	 */
	protected void handleListContentsChanged() {
		// Deferred so the list view has applied the content change before the selection is
		// published again; nothing happens when no job is selected.
		Platform.runLater(new Runnable() {
			public void run() {
				try {
					Job jm = fxListJobs.getSelectionModel().getSelectedItem();
					if (jm != null) {
						handleListSelectionChanged();
					}
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
			}
		});
	}

	protected void handleListSelectionChanged() {
		if (!isAdjustingSelection) {

			// A copy, so every consumer receives the same snapshot even if the live selection
			// changes while they run.
			ObservableList<Job> allSels = FXCollections.observableArrayList(fxListJobs.getSelectionModel()
					.getSelectedItems());

			if (jpjb != null) {
				jpjb.doBinding(allSels);
			}
			if (jpsb != null) {
				jpsb.doBinding(allSels);
			}
			// The export pane and toolbar are updated only when the main stage has a scene and
			// that scene has them.
			RootScene rs = (RootScene) FxApp.getApp().getMainStage().getScene();
			if (rs != null) {
				if (rs.getExportPane() != null) {
					rs.getExportPane().updateSelectedItems(allSels);
				}
				if (rs.getToolbar() != null) {
					rs.getToolbar().updateSelectedItems(allSels);
				}
			}

			if (null != undoRedoHandler) {
				undoRedoHandler.saveUndoRedo(allSels);
			}
			for (Delegs.VoidObserver obs : observersListChanged) {
				obs.invoke();
			}
		}
	}

	@FXML
	public void initialize() {
		initLists();
		// Created after the selection listener is registered; until then the null check in
		// handleListSelectionChanged skips undo recording.
		undoRedoHandler = new JobsViewSelectionUndoRedo(fxListJobs);
	}

	protected void initLists() {
		fxListJobs.getSelectionModel().setSelectionMode(getListSelectionMode());

		// associate ListCell for job display
		fxListJobs.setCellFactory(new Callback<ListView<Job>, ListCell<Job>>() {
			// Called once for each cell the list view creates, so each call has to return a new
			// cell.
			public ListCell<Job> call(ListView<Job> param) {
				return getListCellFactory();
			}
		});

		// add listener, so widgets properties are set when jobs are selected
		fxListJobs.getSelectionModel().getSelectedItems().addListener(new ListChangeListener<Job>() {
			public void onChanged(ListChangeListener.Change<? extends Job> c) {
				handleListSelectionChanged();
			}
		});
	}

	public boolean isShowing() {
		return isShowing;
	}

	public void removeJob(Job jm) {
		boolean isSelectedRemoved = false;
		try {
			// Checked before removal, because afterwards the job is no longer in the selection;
			// any error here counts as not selected.
			if (fxListJobs.getSelectionModel().getSelectedItems().contains(jm)) {
				isSelectedRemoved = true;
			}
		} catch (Exception e) {
		}

		if (jobs != null) {
			jobs.remove(jm);
		}

		if (isSelectedRemoved) {
			selectFirst();
		}
	}

	private void removeSelectedJobs() {
		final ObservableList<Job> selItems = FXCollections.observableArrayList(fxListJobs.getSelectionModel()
				.getSelectedItems());
		// Several selected jobs are removed from the list items directly. One or no selected job
		// goes through the runnable: it takes the first copied job, drops it from the copy and
		// asks that job's widget to remove it, passing the runnable itself. With nothing selected
		// it does nothing.
		if (selItems.size() > 1) {
			fxListJobs.getItems().removeAll(selItems);
		} else {
			Runnable r = new Runnable() {
				public void run() {
					if (selItems.size() > 0) {
						Job jm = selItems.get(0);
						selItems.remove(0);

						getWidget(jm).removeJob(true, this);
					}
				}
			};
			r.run();
		}
	}

	protected void scrollListToSelectedItem() {
		try {
			fxListJobs.scrollTo(fxListJobs.getSelectionModel().getSelectedItem());
		} catch (Exception e) {
		}
	}

	protected void selectFirst() {
		// Example: three items and an empty selection select index 0; with any item already
		// selected, nothing changes.
		if (fxListJobs.getItems().size() > 0 && (fxListJobs.getSelectionModel().getSelectedItem() == null || fxListJobs.getSelectionModel().getSelectedIndices().size() == 0)) {
			fxListJobs.getSelectionModel().select(0);
		}
	}

	public void setJobList(ObservableList<Job> jobs) {
		this.jobs = jobs;
		// The first listener publishes the selection again after each content change; the second,
		// added after the list view takes the items, keeps a first job selected.
		jobs.addListener(new ListChangeListener<Job>() {
			public void onChanged(ListChangeListener.Change<? extends Job> c) {
				handleListContentsChanged();
			}
		});
		fxListJobs.setItems(jobs);

		this.jobs.addListener(new ListChangeListener<Job>() {
			public void onChanged(ListChangeListener.Change<? extends Job> c) {
				selectFirst();
			}
		});
		
		selectFirst();
	}

	public void setJobsBinder(JobsPaneJobsBinder jpjb, JobsPaneSectionsBinder jpsb) {
		this.jpjb = jpjb;
		this.jpsb = jpsb;
	}

	public void setShowing(boolean isShowing) {
		this.isShowing = isShowing;
		// Every widget's thumbnail is refreshed on both showing and hiding, and null entries from
		// the subclass are skipped.
		updateAllThumbnails();
	}

	private void updateAllThumbnails() {
		Collection<ListWidgetJobsView> allWidgets = getAllWidgets();
		for (ListWidgetJobsView wi : allWidgets) {
			if (wi != null) {
				wi.updateThumbnail();
			}
		}
	}
}
