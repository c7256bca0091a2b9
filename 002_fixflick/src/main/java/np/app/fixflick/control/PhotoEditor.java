/*
 * Editor for still images that builds a filters panel and a PhotoPreview for the current job and
 * keeps both on the same job. It forwards filter-update requests to the preview only while no jobs
 * view is set or the set one is showing. initialize creates the filters panel and starts the base
 * class's delayed update thread. setJob then loads the preview and reports whether the input is an
 * image. Video analysis does nothing here.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.SplitPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

public class PhotoEditor extends EditorBase {

	@FXML
	public VBox			fxVboxPhoto;
	@FXML
	public SplitPane	fxSplitPlayer;
	@FXML
	public AnchorPane	fxAnchorRight;

	protected Job			job	= null;
	protected PhotoPreview	pPreview;
	private FiltersPanel	fp;
	private AnchorPane		previewRoot;
	private JobsViewAdvanced jobsView = null;

	@Override
	public void analyzeVideo(Delegs.BooleanObserver callback) {
		// not needed for images
	}

	@Override
	public void dispose() {
		// pPreview exists only after setJob has run, so disposing requires a job to have been set;
		// disposing the preview ends its quick-update polling thread.
		disposed = true;
		pPreview.dispose();
	}

	@Override
	public Stage getEditorDialogStage() {
		return FxApp.getApp().getMainStage();
	}

	@Override
	public FiltersPanel getFiltersPanel() {
		return fp;
	}

	@Override
	public Job getJob() {
		return job;
	}

	@Override
	public PlayerAnchorPane getPlayer() {
		return pPreview;
	}

	protected String getPreviewFxmlId() {
		return "PhotoPreview";
	}

	private void handlePreviewResized() {
	}

	@Override
	public void initFilterPanel() {
		FxRootControl fxrcFiltPanel = FiltersPanel.getNewFiltersPanel();
		fp = (FiltersPanel) fxrcFiltPanel.controller;
		// When initialize runs before setJob, job is still null here; setJob passes the job to fp
		// again once fp exists.
		fp.setJob(job);
		fp.setEditor(this);

		// add filters panel to anchor
		if (null != fxAnchorRight) {
			fxAnchorRight.getChildren().add((AnchorPane) fxrcFiltPanel.root);
		}
	}

	@FXML
	public void initialize() {
		initFilterPanel();
		startDelayedUpdateThread();
	}

	protected void initPreview() {
		// The FXML is looked up by getPreviewFxmlId, so a subclass can supply another layout as
		// long as its controller is a PhotoPreview.
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml(getPreviewFxmlId()));
		pPreview = (PhotoPreview) fxrc.controller;
		// PhotoPreview.setJob loads the image from the job's input file and requests a filter
		// pass.
		pPreview.setJob(job);
		previewRoot = (AnchorPane) fxrc.root;

		// add to vbox
		previewRoot.setMaxHeight(Double.MAX_VALUE);
		previewRoot.setMaxWidth(Double.MAX_VALUE);
		VBox.setVgrow(previewRoot, Priority.ALWAYS);
		// Index 0 places the preview above the VBox's existing children; the unbounded max size
		// and ALWAYS grow let it take the remaining height.
		fxVboxPhoto.getChildren().add(0, previewRoot);

		// resize event
		ChangeListener<Number> listener = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				handlePreviewResized();
			}
		};
		previewRoot.widthProperty().addListener(listener);
		previewRoot.heightProperty().addListener(listener);
	}

	@Override
	public boolean isInitFinished() {
		return true;
	}

	@Override
	protected void quickUpdatePreview() {
		// The condition is the same as in updateFilterCacheAndShowCurrentFrame; the quick path
		// only sets a flag, which the preview's polling thread acts on.
		if ((jobsView == null || jobsView.isShowing()) && pPreview != null) {
			pPreview.updateFiltersQuick();
		}
	}

	@Override
	public boolean setJob(Job j) {
		job = j;
		if (fp != null) {
			fp.setJob(job);
		}
		// Every call loads a fresh preview and inserts it at the top of fxVboxPhoto.
		initPreview();
		// Returns false for a non-image input, after the preview has already been built.
		return j.getInputFile().isImage();
	}

	@Override
	public void setJobsView(JobsViewAdvanced jva) {
		jobsView = jva;
	}

	@Override
	public void updateFilterCacheAndShowCurrentFrame() {
		// only update filters while the jobs view is showing
		if ((jobsView == null || jobsView.isShowing()) && pPreview != null) {
			pPreview.updateFilters();
		}
	}
}
