/*
 * Jobs list that opens one project at a time. A selection loads the editor FXML named by the
 * subclass, opens the job in that editor, and passes the editor and the nodes from
 * initEditorFiltersPanel to the root pane along with the preset panes. Call setRootPane first,
 * because opening and closing go through the root pane. While addJobs runs, list content and
 * selection callbacks are suppressed.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.ListCell;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.view.ListCellProjectsView;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public abstract class ProjectsView extends JobsViewAdvanced {

	// gui
	@FXML
	public VBox fxVbTitledPanes;
	IProjectsViewRootPane rp = null;
	/**
	 * True only during addJobs; the finally block resets it even when adding fails.
	 */
	private boolean isAdjustingList = false;

	@Override
	public void addJobs(List<Job> jobsList) {
		try {
			isAdjustingList = true;
			super.addJobs(jobsList);
		} finally {
			isAdjustingList = false;
		}
	}

	/**
	 * Besides the base cleanup, hides the preset panes and lets the root pane close the project
	 * view.
	 */
	@Override
	protected void closeEditor() {
		super.closeEditor();
		showPresets(false);
		rp.closeProject();
	}

	@Override
	protected ListCell<Job> getListCellFactory() {
		return new ListCellProjectsView(this);
	}

	@Override
	protected SelectionMode getListSelectionMode() {
		return SelectionMode.SINGLE;
	}

	protected abstract String getVideoEditorFxmlId();

	@Override
	protected void handleListContentsChanged() {
		if (!isAdjustingList)
			super.handleListContentsChanged();
	}

	@Override
	protected void handleListSelectionChanged() {
		if (!isAdjustingList)
			super.handleListSelectionChanged();
	}

	protected abstract Node[] initEditorFiltersPanel(IEditor editor);

	/**
	 * If setJob refuses the job, the editor is disposed, the selection cleared and closeEditor
	 * run, so the presets are hidden and the root pane closes the project.
	 */
	@Override
	protected void openEditor(Job selected) {
		Pane root = null;
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml(getVideoEditorFxmlId()));
		IEditor ve = (IEditor) fxrc.controller;
		setEditor(ve);
		root = (Pane) fxrc.root;
		getOpenEditor().setJobsView(this);
		// setJob returns false if the job could not be opened
		if (getOpenEditor().setJob(selected)) {
			Node[] nodes = initEditorFiltersPanel(ve);
			root.setMaxHeight(Double.MAX_VALUE);
			root.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(root, Priority.ALWAYS);
			rp.openProject(root, nodes);
			showPresets(true);
		} else {
			getOpenEditor().dispose();
			fxListJobs.getSelectionModel().clearSelection();
			closeEditor();
		}
	}

	public void setRootPane(RootPaneProjects rp) {
		this.rp = rp;
	}

	/**
	 * Hiding removes both panes. Showing first adds any missing pane and then removes each one
	 * whose feature is not enabled, so a pane stays visible only when its feature is present.
	 */
	public void showPresets(boolean show) {
		if (!show) {
			FxTools.removeControlFromParent(fxTpPresets);
			FxTools.removeControlFromParent(fxTpPresetsLqd);
		} else {
			if (!fxVbTitledPanes.getChildren().contains(fxTpPresetsLqd))
				fxVbTitledPanes.getChildren().add(fxTpPresetsLqd);
			if (!fxVbTitledPanes.getChildren().contains(fxTpPresets))
				fxVbTitledPanes.getChildren().add(fxTpPresets);
			// presets of the lpl feature
			boolean lpl = AppFace.get().getFeatures().hasFeature("lpl");
			if (!lpl)
				FxTools.removeControlFromParent(fxTpPresetsLqd);
			// custom added presets
			boolean userpreset = AppFace.get().getFeatures().hasFeature("userpresets");
			if (!userpreset)
				FxTools.removeControlFromParent(fxTpPresets);
		}
	}

}
