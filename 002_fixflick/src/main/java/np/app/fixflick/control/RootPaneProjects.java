/*
 * Abstract JavaFX controller for the projects screen: initialize loads a ProjectsView into the
 * left of fxHbRoot and a Toolbar into fxHbToolbar, and the observable job list it shares with the
 * view is saved through JobPersistor on every change. openProject and closeProject switch between
 * the drag-here placeholder and the split editor area; closeProject stops the active editor first.
 * Subclasses supply export handling, the settings FXML id and which media kinds the toolbar may
 * open. setRootScene needs the toolbar that initialize creates, and openFile needs rootScene to be
 * set.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.SplitPane;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.undo.UndoRedoTabSelection;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public abstract class RootPaneProjects implements IRootPaneProjects, IToolbarDataProvider, IProjectsViewRootPane {

	protected RootScene rootScene = null;
	/**
	 * Output folder the user picked in getOutFolder; once set, it is used for later jobs as long
	 * as it stays writable.
	 */
	protected String userSelectedFolder = null;

	@FXML
	public TabPane fxTabFiltersPanel;
	@FXML
	public Button fxBtnExport;
	@FXML
	public Button fxBtnCloseProject;
	@FXML
	public HBox fxHboxEditor;
	@FXML
	public HBox fxHbToolbar;
	@FXML
	public HBox fxHbHeader;
	@FXML
	public VBox fxVboxDragHere;
	@FXML
	public VBox fxVboxFilters;
	@FXML
	public SplitPane fxSplit;
	@FXML
    public Button fxOutputSettingsButton;

	private Toolbar toolbar;

	@FXML
	public HBox fxHbRoot;

	protected ProjectsView projView = null;

	/**
	 * Shared with projView through setJobList, so rows the view adds or removes land in this list
	 * and get persisted.
	 */
	private final ObservableList<Job> jobs = FXCollections.observableArrayList();

	public RootPaneProjects() {

		// Any change, whether add, remove or reorder, saves the whole list rather than only the
		// changed rows.
		jobs.addListener(new ListChangeListener<Job>() {

			@Override
			public void onChanged(final Change<? extends Job> c) {
				JobPersistor.getInstance().saveFilesList(jobs);
			}
		});
	}

	@Override
	public void addJobs(final List<Job> jobs, final boolean loadIntoEditor) {
		// Captured before adding, because new rows can move the selection; -1 when nothing is
		// selected.
		final int sel = projView.fxListJobs.getSelectionModel().getSelectedIndex();
		projView.addJobs(jobs);
		if (!loadIntoEditor) {
			projView.fxListJobs.getSelectionModel().select(sel);
		}
		else {
			// With loadIntoEditor, the last row is selected instead of restoring the previous
			// selection. A row selected while the list was adjusting (the first row of an empty
			// list) told no one, so it is cleared first.
			if (sel < 0) projView.fxListJobs.getSelectionModel().clearSelection();
			// Selects the newest row: with 3 existing jobs and 2 added, size is 5 and index 4 is
			// selected.
			projView.fxListJobs.getSelectionModel().select(projView.fxListJobs.getItems().size() - 1);
		}
	}

	/**
	 * Stops the open editor before its node is removed, so playback does not continue after the
	 * editor leaves the scene.
	 */
	private void closeEditor() {
		if (projView.getOpenEditor() != null) {
			projView.getOpenEditor().stop();
		}
		this.fxHboxEditor.getChildren().clear();
	}

	@Override
	public void closeProject() {
		stopPlayer();
		closeEditor();
		// The close button is optional and is only toggled when the FXML injected it.
		if (null != fxBtnCloseProject) {
		  this.fxBtnCloseProject.setVisible(false);
		}
		this.fxSplit.setVisible(false);
		this.fxVboxDragHere.setVisible(true);
		this.fxVboxFilters.setDisable(true);
	}

	@FXML
	public void fxHandleBtnCloseProject() {
		closeProject();
	}

	@FXML
	public abstract void fxHandleBtnExport();

	@FXML
	public void fxHandleBtnOpen() {
		openFile();
	}

	@FXML
	public void fxHandleHypOpen() {
		openFile();
	}

	@Override
	public IEditor getActiveEditor() {
		return projView.getOpenEditor();
	}

	/**
	 * Resolution order: a non-empty, writable user folder; otherwise the input file's own folder;
	 * if that is not writable, the user is told and asked for a directory, which is remembered.
	 * Returns null when the dialog is cancelled or the chosen folder is missing or not writable,
	 * so callers must handle null.
	 */
	protected String getOutFolder(final Job job) {
		if (null != userSelectedFolder && userSelectedFolder.length() > 0 && FileTools.canWriteToFolder(userSelectedFolder)) {
			return userSelectedFolder;
		}
		String outFolder = FileTools.getPath(job.getInputFile().getFileName());
		if (!FileTools.canWriteToFolder(outFolder)) {
			FxDialogs.info(JavaApplication.getLabel("cnooutfldrt"), JavaApplication.getLabel("cnooutfldrm"));
			final DirectoryChooser dc = new DirectoryChooser();
			final File f = dc.showDialog(FxApp.getApp().getMainStage());
			if (f == null || !f.exists()
			|| !FileTools.canWriteToFolder(f.getAbsolutePath())) {

				return null;
			}
			userSelectedFolder = f.getAbsolutePath();
			outFolder = userSelectedFolder;
		}
		return outFolder;
	}

	@Override
	public Job getSelectedJobForCopy() {
		// The copy source is the active editor's job; null when no editor is open.
		if ( getActiveEditor() != null) {
		   return getActiveEditor().getJob();
		}
		return null;
	}

	@Override
  public List<Job> getSelectedJobsForPasteReset() {
    // Holds at most one job, and is empty when no editor is open.
    List<Job> lst = new ArrayList<>();
    if ( getActiveEditor() != null) {
      lst.add(getActiveEditor().getJob());
    } return lst;
  }

	protected abstract String getSettingsFxmlId();

	@Override
	public Toolbar getToolbar() {
		return toolbar;
	}

	private void handleHistListSelectionChanged() {

	}

	private void handleTabSelectionChanged(final Tab before, final Tab after) {
		final Object userData = fxTabFiltersPanel.getUserData();
		// A Boolean true in the tab pane's user data marks a change made by undo or redo, which
		// must not be pushed again or undoing would record a new step.
		final boolean isUndoStep = userData != null && userData instanceof Boolean && (boolean) userData;
		if (!isUndoStep && before != null && after != null) {
			JavaApplication.getApp().getUndoRedo().push(new UndoRedoTabSelection(fxTabFiltersPanel, before, after));
		}
	}

	@FXML
	public void initialize() {
		fxSplit.setVisible(false);
		initProjectsView();
		initToolbar();
		// Deferred with runLater so the tutorial is shown after initialize has returned.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				FxApp.getApp().showTutorial(false);
			}
		});
		if (null != fxTabFiltersPanel) {
			fxTabFiltersPanel.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {
				@Override
				public void changed(final ObservableValue<? extends Number> ov, final Number oldValue, final Number newValue) {
					// When no tab was selected before, oldValue is -1 and tabs.get throws; the
					// catch discards it, so no undo step is recorded for that first selection.
					try {
						final ObservableList<Tab> tabs = fxTabFiltersPanel.getTabs();
						handleTabSelectionChanged(tabs.get(oldValue.intValue()), tabs.get(newValue.intValue()));
					}
					catch (final Exception ex) {
					}
				}
			});
		}
	}

	/**
	 * Besides sharing the job list and giving the view a back-reference, this removes fxTpFiles
	 * unless the restorefileslist property is true, and inserts the left side at index 0 so it
	 * comes before the existing children.
	 */
	private void initProjectsView() {
		final String fxml = AppFace.get().getFxml("ProjectsView");
		final FxRootControl fxrc = FxTools.load(fxml);
		projView = (ProjectsView) fxrc.controller;
		projView.setJobList(jobs);
		projView.setRootPane(this);
		projView.showPresets(false);
		if (!FxApp.getApp().getPropertyBool("restorefileslist")) {
			FxTools.removeControlFromParent(projView.fxTpFiles);
		}
		projView.setShowing(true);
		fxHbRoot.getChildren().add(0, projView.fxVbLeftSide);
		projView.observersListChanged.add(new Delegs.VoidObserver() {
			@Override
			public void invoke() {
				handleHistListSelectionChanged();
			}
		});
	}

	/**
	 * The minimum height is pinned to the preferred height so the toolbar cannot be squeezed, and
	 * Hgrow ALWAYS lets it fill the row. The toolbar reads job data back through this controller
	 * as its data provider.
	 */
	private void initToolbar() {
		final FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("Toolbar"));
		toolbar = (Toolbar) fxrc.controller;
		toolbar.setOpenPhotos(isOpenPhotos());
		toolbar.setOpenVideos(isOpenVideos());
		toolbar.setFxmlSettings(AppFace.get().getFxml(getSettingsFxmlId()));
		toolbar.setOpenMultipleFiles(false);
		toolbar.setDataProvider(this);
		final Pane toolbarPane = (Pane) fxrc.root;
		toolbarPane.setMinHeight(toolbarPane.getPrefHeight());
		HBox.setHgrow(toolbarPane, Priority.ALWAYS);
		fxHbToolbar.getChildren().add(toolbarPane);
	}

	public boolean isHandleAudioFiles() {
		return false;
	}

	protected boolean isOpenMultiple() {
		return false;
	}

	protected abstract boolean isOpenPhotos();

	protected abstract boolean isOpenVideos();

	/**
	 * A cancelled single-file dialog returns null, which is still added to the list; hence the
	 * null check on the first entry. Only the first file is checked for existence, and its folder
	 * is saved under key 56 before jobs are created. Failures are logged, not rethrown.
	 */
	private void openFile() {
		try {
			final FileChooser fileChooser = FileChooserManager.createFileChooser(false, true);
			List<File> opened = new ArrayList<File>();
			if (!isOpenMultiple()) {
				final File f = fileChooser.showOpenDialog(rootScene.getWindow());
				opened.add(f);
			}
			else {
				opened = fileChooser.showOpenMultipleDialog(rootScene.getWindow());
			}
			if (opened != null && opened.size() > 0 && opened.get(0) != null && opened.get(0).exists()) {
				FileChooserManager.saveOpenedDir(opened.get(0), 56);
				rootScene.createJobs(opened);
			}
		}
		catch (final Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@Override
	public void openProject(final Pane root, final Node[] nodes) {
		fxVboxFilters.getChildren().clear();
		fxVboxFilters.getChildren().addAll(Arrays.asList(nodes));
		fxHboxEditor.getChildren().clear();
		fxHboxEditor.getChildren().add(root);
		if (null != fxBtnCloseProject) {
		  this.fxBtnCloseProject.setVisible(true);
		}
		this.fxSplit.setVisible(true);
		this.fxVboxDragHere.setVisible(false);
		this.fxVboxFilters.setDisable(false);
	}

	@Override
	public void setRootScene(final RootScene rootScene) {
		this.rootScene = rootScene;
		// toolbar is created in initialize, so this must be called after the FXML has loaded.
		toolbar.setRootScene(rootScene);
	}

	@Override
	public void stopPlayer() {
		if (getActiveEditor() != null) {
			getActiveEditor().stop();
		}
	}

}
