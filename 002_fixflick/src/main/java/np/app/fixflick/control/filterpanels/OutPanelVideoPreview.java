/*
 * Panel with two buttons that pre-render a preview of 3 or 10 seconds of output. The preview
 * starts one frame before the frame the player currently shows. It holds no settings, so the job
 * and UI sync hooks are empty.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.PreviewRenderer;

import org.op.video.job.Job;
import org.op.video.player.VideoPlayerC;

public class OutPanelVideoPreview extends OutPanelBase {

	@FXML
	public Button fxBtnPrerender3, fxBtnPrerender10;

	@Override
	protected void enableControls() {
	}

	@FXML
	public void fxHandleBtnPrerender10() {
		preRender(10_000);
	}

	@FXML
	public void fxHandleBtnPrerender3() {
		preRender(3_000);
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[] {
		};
	}

	/**
	 * With the speed part enabled, the output length is multiplied by its speed factor to give the
	 * input span; speed 2.0 and 3000 ms give 6000 ms. Otherwise the length is returned as is.
	 */
	private int getInputDuration(Job job, int millisec) {
		if (job.getJobParts().getSpeed().isEnabled()) {
			double s = job.getJobParts().getSpeed().getSpeed();
			millisec = (int) (s * millisec);
		}
		return millisec;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpVideoPreview";
	}

	@Override
	protected void initControls() {
	}

	private void preRender(int millisec) {
		PreviewRenderer pr = new PreviewRenderer();
		int durationMs = getInputDuration(getJobModel(), millisec);
		// Starting one frame back is clamped at 0, so frame 0 still yields a valid index.
		int startIndex = Math.max(0, VideoPlayerC.getInstance().getShowFrameIndex() - 1);
		pr.renderPreviewVideo(
				getJobModel(),
				(RootScene) FxApp.getApp().getMainStage().getScene(),
				startIndex, durationMs);
	}

	@Override
	protected void updateJobFromUi() {
	}

	@Override
	protected void updateUiFromJob() {
	}

}
