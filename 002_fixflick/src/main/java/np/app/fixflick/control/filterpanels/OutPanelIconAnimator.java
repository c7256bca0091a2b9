/*
 * Shows one of two export panels in its root box, picked by whether the job's animation part is
 * enabled. Setting a model, or any UI or job update from the base class, clears the box and adds
 * the chosen panel on the UI thread. Both export panels are loaded together on first display and
 * then reused.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.IconEditor;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;

public class OutPanelIconAnimator extends OutPanelBase {

	ExportPanelSingle expPanelSingle = null;
	ExportPanelAnimation expPanelAnimation = null;

	/**
	 * The root box is made to grow vertically and the editor is stored here, before any model
	 * arrives, because the export panels are later loaded with this editor.
	 */
	public static OutPanelIconAnimator load(IconEditor editor, String fxml) {
		FxRootControl fxrc = FxTools.load(fxml);
		OutPanelIconAnimator controller = (OutPanelIconAnimator) fxrc.controller;
		VBox.setVgrow(controller.fxVbRoot, Priority.ALWAYS);
		controller.fxVbRoot.setMaxHeight(Double.MAX_VALUE);
		controller.setEditor(editor);
		return controller;
	}

	IconEditor editor = null;
	@FXML
	public VBox fxVbRoot;

	@Override
	protected void enableControls() {
	}

	/**
	 * Needs jobModel to be set. After the first call, toggling animation only swaps which cached
	 * root is returned, so panel state is kept between switches.
	 */
	private Pane getExportPanel() {
		if (expPanelAnimation == null || expPanelSingle == null) {
			expPanelSingle = (ExportPanelSingle) ExportPanelBase.load(editor, "ExportPanelSingle");
			expPanelAnimation = (ExportPanelAnimation) ExportPanelBase.load(editor, "ExportPanelAnimation");
		}
		if (jobModel.getJobParts().getAnimate().isEnabled()) {
			return expPanelAnimation.fxRoot;
		} else {
			return expPanelSingle.fxRoot;
		}
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {
		};
	}

	@Override
	protected String getTpUiBindId() {
		return "filterpanel.iconanimatorexport";
	}

	@Override
	protected void initControls() {
	}

	private void setEditor(IconEditor editor) {
		this.editor = editor;
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		showExportPanel();
	}

	private void showExportPanel() {
		FxTools.runInUiThread(new Runnable() {

			@Override
			public void run() {
				// Clearing first means the box never holds both panels, and it detaches the
				// current pane so that it can be added again.
				fxVbRoot.getChildren().clear();
				Pane exportPanel = getExportPanel();
				fxVbRoot.getChildren().add(exportPanel);
			}
		});
	}

	@Override
	protected void updateJobFromUi() {
		showExportPanel();
	}

	@Override
	protected void updateUiFromJob() {
		showExportPanel();
	}

}
