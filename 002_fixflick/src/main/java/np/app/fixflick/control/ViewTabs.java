/*
 * Hosts the basic and advanced job views in two tabs that share one observable job list, saving
 * that list on every change and showing a drop overlay while it is empty. After FXML injection,
 * initialize loads both views from their own FXML, hands each the shared list and binders, and
 * mirrors list selection between them. Tab switches are handled on a later pulse: the player is
 * stopped, popovers are closed, the export pane is refreshed and the showing flags are swapped.
 * Unless the switch was flagged as an undo step, a tab-selection step is then pushed to the
 * application's undo/redo stack.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Pane;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.fx.controls.undo.UndoRedoTabSelection;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

@SuppressWarnings("unused")
public class ViewTabs extends AnchorPane {

	/**
	 * Shared by both views through setJobList; its listener is the one place that saves the list
	 * and toggles the overlay.
	 */
	private final ObservableList<Job> jobs = FXCollections.observableArrayList();

	@FXML
	public Pane fxPaneOverlay;
	@FXML
	public Tab fxTabBasic, fxTabAdvanced;
	@FXML
	public AnchorPane fxTpBasic, fxTpAdvanced;
	@FXML
	public ImageView fxImageDragHere;
	@FXML
	public TabPane fxTabPane;
	@FXML
	private JobsViewBasic basicView; 
	@FXML
	public Label fxLblDragHere;
	private JobsViewAdvanced advancedView; 

	JobsPaneJobsBinder jpjb = new JobsPaneJobsBinder();
	JobsPaneSectionsBinder jpsb = new JobsPaneSectionsBinder();

	public ViewTabs() {

		jobs.addListener(new ListChangeListener<Job>() {

			@Override
			public void onChanged(
					Change<? extends Job> c) {

				JobPersistor.getInstance().saveFilesList(jobs);

				// The null check covers changes that arrive before the FXML fields are injected.
				if (null != fxPaneOverlay) {
					// The overlay shows only while the list is empty, so removing the last job
					// makes it visible again.
					fxPaneOverlay.setVisible(jobs.size() == 0);
				}
			}
		});

	}

	/**
	 * Forwards the same list to both views, advanced first; both views are created in
	 * initControlsViews, so initialize must have run.
	 */
	public void addJobs(List<Job> jobs) {
		advancedView.addJobs(jobs);
		basicView.addJobs(jobs);
	}

	@FXML
	public void fxHandleClickToOpen() {
		try {
			// Reaches the toolbar through the main stage's scene, so a click here opens files the
			// same way the toolbar's open button does; any exception is ignored.
			RootScene rs = (RootScene) FxApp.getApp().getMainStage().getScene();
			rs.getToolbar().fxHandleBtnOpen();
		}
		catch (Exception ex) {
		}
	}

	/**
	 * Returns null when neither tab is selected; getAllJobs and getSelectedJobs dereference the
	 * result, so they expect one tab to be selected.
	 */
	public JobsView getActiveJobsview() {
		if (fxTabBasic.isSelected())
			return basicView;
		if (fxTabAdvanced.isSelected())
			return advancedView;

		return null;
	}

	public JobsViewAdvanced getAdvancedView() {
		return advancedView;
	}

	public ObservableList<Job> getAllJobs() {
		return getActiveJobsview().getAllJobs();
	}

	public ObservableList<Job> getSelectedJobs() {
		return getActiveJobsview().getSelectedJobs();
	}

	private void handleTabSelectionChanged() {

		Object userData = fxTabPane.getUserData();
		// A Boolean true in the tab pane's user data marks the change as an undo step; it is read
		// now, not in the deferred run.
		final boolean isUndoStep = userData != null && userData instanceof Boolean && (boolean) userData;

		// Deferred to a later FX pulse so the work runs after the selection change has finished.
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Inverted, so an undo step pushes no new undo step.
				handleTabSelectionChangedRun(!isUndoStep);
			}
		});
	}

	protected void handleTabSelectionChangedRun(boolean saveUndoStep) {
		VideoPlayerC.getInstance().stop();
		PopOverCreator.closeAllPops();

		RootScene rs = (RootScene) FxApp.getApp().getMainStage().getScene();
		rs.getExportPane().updateSelectedItems(rs.getSelectedJobs());

		if (fxTabAdvanced.isSelected()) {
			advancedView.setShowing(true);
			basicView.setShowing(false);
			// Refreshes the open editor's filter controls and current frame from its job; any
			// exception is ignored, so the undo step is still saved.
			try {
				advancedView.getOpenEditor().getFiltersPanel().updateUiFromJob();
				advancedView.getOpenEditor().updateFilterCacheAndShowCurrentFrame();
			} catch (Exception ex) {
			}
			
			if (saveUndoStep)
				saveUndoRedo(fxTabBasic, fxTabAdvanced);
		}
		else {
			advancedView.setShowing(false);
			basicView.setShowing(true);
			if (saveUndoStep)
				saveUndoRedo(fxTabAdvanced, fxTabBasic);
		}
	}

	private void initControlsViews() {
		// Each view is loaded from its own FXML; zero anchors and an unbounded max size make its
		// root fill the tab's pane.
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("JobsViewBasic"));
		AnchorPane basicRoot = (AnchorPane) fxrc.root;
		basicView = (JobsViewBasic) fxrc.controller;
		basicView.setJobList(jobs);
		basicView.setJobsBinder(jpjb, jpsb);

		basicRoot.setMaxHeight(Double.MAX_VALUE);
		basicRoot.setMaxWidth(Double.MAX_VALUE);

		AnchorPane.setBottomAnchor(basicRoot, 0.0);
		AnchorPane.setTopAnchor(basicRoot, 0.0);
		AnchorPane.setLeftAnchor(basicRoot, 0.0);
		AnchorPane.setRightAnchor(basicRoot, 0.0);

		fxTpBasic.getChildren().add(basicRoot);

		fxrc = FxTools.load(AppFace.get().getFxml("JobsViewAdvanced"));
		AnchorPane advRoot = (AnchorPane) fxrc.root;
		advancedView = (JobsViewAdvanced) fxrc.controller;
		advancedView.setJobsBinder(jpjb, jpsb);
		advancedView.setJobList(jobs);

		advRoot.setMaxHeight(Double.MAX_VALUE);
		advRoot.setMaxWidth(Double.MAX_VALUE);

		AnchorPane.setBottomAnchor(advRoot, 0.0);
		AnchorPane.setTopAnchor(advRoot, 0.0);
		AnchorPane.setLeftAnchor(advRoot, 0.0);
		AnchorPane.setRightAnchor(advRoot, 0.0);

		fxTpAdvanced.getChildren().add(advRoot);

		// Called in both directions, so a selection in either view is mirrored into the other.
		initListSelectionSync(basicView, advancedView);
		initListSelectionSync(advancedView, basicView);

		// Keeps the overlay above the tab pane, so it covers the tabs while the list is empty.
		fxPaneOverlay.toFront();
		fxTabPane.toBack();

		basicView.setShowing(true);

		fxTabPane.getSelectionModel().selectedIndexProperty()
				.addListener(new ChangeListener<Number>() {
					public void changed(
							ObservableValue<? extends Number> ov,
							Number oldValue, Number newValue) {
						handleTabSelectionChanged();
					}
				});

	}

	@FXML
	public void initialize() {
		// Tab titles are moved into Label graphics and the text is cleared, so a Label node
		// renders each title.
		fxTabAdvanced.setGraphic(new Label(fxTabAdvanced.getText()));
		fxTabBasic.setGraphic(new Label(fxTabBasic.getText()));
		fxTabAdvanced.setText("");
		fxTabBasic.setText("");
		
		// Must follow FXML injection, since it adds the loaded views into fxTpBasic and
		// fxTpAdvanced.
		initControlsViews();

		ValueRestore.bind(fxTabPane, "fxModulesTabPane");
		
		Platform.runLater(new Runnable() {
			
			@Override
			public void run() {
				FxApp.getApp().showTutorial(false);
			}
		});
	}

	/**
	 * Runs on each list change of the source view and passes that view's selected job to the
	 * target; any exception is ignored.
	 */
	private void initListSelectionSync(final JobsView from, final JobsView to) {
		from.observersListChanged.add(new Delegs.VoidObserver() {

			@Override
			public void invoke() {
				try {
					Job sel = from.fxListJobs.getSelectionModel()
							.getSelectedItem();
					to.doSelect(sel);

				} catch (Exception ex) {
				}
			}
		});
	}

	private void saveUndoRedo(Tab before, Tab after) {
		JavaApplication.getApp().getUndoRedo()
				.push(new UndoRedoTabSelection(fxTabPane, before, after));
	}

}
