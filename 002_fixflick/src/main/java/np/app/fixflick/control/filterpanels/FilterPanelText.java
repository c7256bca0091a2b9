/*
 * Shows the text overlays held by the text job part in a list view and hosts an edit pane loaded
 * from FXML that stays disabled until an overlay is opened for editing. Adding creates an overlay
 * and opens it in the editor; for a video it starts one frame before the shown frame and runs
 * about five seconds. Deleting or clearing changes the job part, rebuilds the list and asks the
 * editor to redraw the current frame. Edits go straight into the job part, so updateJobFromUi has
 * nothing to copy.
 */
package np.app.fixflick.control.filterpanels;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.Callback;

import np.app.fixflick.control.PopOverTextOverlayEdit;
import np.app.fixflick.control.VideoPlayerBase;
import np.app.fixflick.view.ListCellTextOverlay;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.filter.TextOverlay;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartText;

public class FilterPanelText extends FilterPanelBase {

	/**
	 * Backing list of the list view, rebuilt from the job part on every refresh.
	 */
	ObservableList<TextOverlay> lstTexts = FXCollections.observableArrayList();

	@FXML
	public Button fxBtnTextAdd;

	@FXML
	public VBox fxVbTextRoot;

	@FXML
	public ListView<TextOverlay> fxLstText;

	/**
	 * Set in initTextPane; deleteText and editText dereference it, so initControls must have run
	 * before either is called.
	 */
	PopOverTextOverlayEdit textOverlayCtrl = null;

	public void deleteText(TextOverlay to) {
		getJobPart().remove(to);
		updateUiFromJob();
		getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
		// The removed overlay may still be loaded in the edit pane, so the pane is disabled until
		// another one is opened.
		textOverlayCtrl.fxVbRoot.setDisable(true);
	}

	public void editText(TextOverlay to, boolean updateFormatSettings) {
		// Loading the overlay, enabling the pane and selecting its text lets the user overwrite
		// the placeholder at once.
		this.textOverlayCtrl.setData(getJobPart(), to, updateFormatSettings);
		textOverlayCtrl.fxVbRoot.setDisable(false);
		textOverlayCtrl.fxTxtText.requestFocus();
		textOverlayCtrl.fxTxtText.selectAll();
		fxLstText.getSelectionModel().select(to);
	}

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnDelAllTexts() {
		getJobPart().clear();
		updateUiFromJob();
		getEditor().updateFilterCacheAndShowCurrentFrame();
	}

	@FXML
	public void fxHandleBtnTextAdd() {
		TextOverlay to = new TextOverlay(jobModel);
		to.getText().setText("...");
		getJobPart().add(to);

		// Still images have no timeline, so frame range is set only for video.
		if (!jobModel.getInputFile().isImage()) {
			// Example: showing frame 10 at 25 fps gives start 9 and end 1 + (int)(9 + 125) = 135;
			// showing frame 0 gives -1, clamped to 0.
			int index = ((VideoPlayerBase) getEditor().getPlayer()).getShowingFrameIndex() - 1;
			index = Math.max(0, index);

			to.setStartFrame(index);

			int endFrame = 1 + (int) (to.getStartFrame() + 5 * jobModel.getFps());
			to.setEndFrame(endFrame);
		}

		editText(to, false);
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getText().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {};
	}

	@Override
	protected JobPartText getJobPart() {
		return jobParts.getText();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpText";
	}

	public void handleTextOverlayChange() {
		updateUiFromJob();
		getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
	}

	@Override
	protected void initControls() {
		fxLstText.setCellFactory(new Callback<ListView<TextOverlay>, ListCell<TextOverlay>>() {
			@Override
			public ListCell<TextOverlay> call(ListView<TextOverlay> param) {
				return new ListCellTextOverlay(FilterPanelText.this);
			}
		});
		// Single selection matches editText, which always selects exactly one overlay.
		fxLstText.getSelectionModel().setSelectionMode(SelectionMode.SINGLE);

		fxLstText.setItems(lstTexts);

		initTextPane();
	}

	private void initTextPane() {
		// The edit pane is loaded from FXML and its controller is kept so overlays can be handed
		// to it later.
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("PopOverTextOverlayEdit"));

		textOverlayCtrl = (PopOverTextOverlayEdit) fxrc.controller;

		fxVbTextRoot.getChildren().add(fxrc.root);

		// The pane keeps its own height in the vertical box but may widen to the available width.
		VBox.setVgrow(fxrc.root, Priority.NEVER);
		HBox.setHgrow(fxrc.root, Priority.ALWAYS);

		textOverlayCtrl.setParent(this);
		textOverlayCtrl.initControls();
		textOverlayCtrl.fxVbRoot.setDisable(true);
	}

	@Override
	protected void updateJobFromUi() {
	}

	@Override
	protected void updateUiFromJob() {
		// clear() drops the selection, so the selected overlay is saved first and reselected after
		// the list is refilled.
		TextOverlay selItem = fxLstText.getSelectionModel().getSelectedItem();

		lstTexts.clear();
		lstTexts.addAll(getJobPart().getTextList());

		fxLstText.getSelectionModel().select(selItem);
	}
}
