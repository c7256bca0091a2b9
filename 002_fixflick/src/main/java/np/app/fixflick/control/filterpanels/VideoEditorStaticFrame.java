/*
 * Shows one video frame chosen as the source of the job's masked overlay, with its index as "#n".
 * setEditor loads the stored index and overlay image from the job. The use-current button copies
 * the player's frame into the job, and a left click on the image seeks the player back to that
 * frame. setEditor must run before either action, since both use the editor it stores.
 */
package np.app.fixflick.control.filterpanels;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.VideoPlayerV;

import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartMaskedOverlay;
import org.op.video.tools.FxCvTools;

public class VideoEditorStaticFrame extends HBox {
	private IEditor vidEditor;

	@FXML
	public Label fxLblFrameNr;

	@FXML
	public HBox fxHboxRoot;

	@FXML
	public ImageView fxIvFrame;

	/**
	 * -1 until setEditor or the button assigns a frame; while it is negative, a click on the image
	 * does not seek.
	 */
	private int frameIndex = -1;

	@FXML
	public void fxHandleBtnUseCur() {
		setFromPlayer();
	}

	@FXML
	public void initialize() {
		// An event filter sees the press before the image view's own handlers. Only primary-button
		// presses are consumed; other buttons pass through.
		this.fxIvFrame.addEventFilter(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (event.isPrimaryButtonDown()) {
					event.consume();
					setPlayerToStaticFrame();
				}
			}
		});
	}

	public void setEditor(IEditor edt) {
		this.vidEditor = edt;
		JobPartMaskedOverlay jmo = edt.getJob().getJobParts().getMaskedOverlay();
		this.frameIndex = jmo.getOverlayFromVideoFrameIndex();
		setLabel(this.frameIndex);
		setOverlayFromJob(jmo);
	}

	private void setFromPlayer() {
		VideoPlayerV player = (VideoPlayerV) this.vidEditor.getPlayer();
		// One less than the player's showing index, clamped at zero: showing 10 stores 9, and
		// showing 1 or 0 store 0.
		this.frameIndex = Math.max(player.getShowingFrameIndex() - 1, 0);
		this.fxIvFrame.setImage(player.getShowingImageOriginal());

		Job job = this.vidEditor.getJob();
		setLabel(this.frameIndex);
		// The index is stored in the job before loadOverlay, so the overlay is reloaded for the
		// new frame. The editor then refreshes its filter cache and redraws.
		job.getJobParts().getMaskedOverlay().setOverlayFromVideoFrameIndex(this.frameIndex);
		job.getJobParts().getMaskedOverlay().loadOverlay();

		this.vidEditor.updateFilterCacheAndShowCurrentFrameDelayed();
	}

	private void setLabel(int frameidx) {
		this.fxLblFrameNr.setText("#" + frameidx);
	}

	private void setOverlayFromJob(final JobPartMaskedOverlay jmo) {
		FxTools.runInUiThread(new Runnable() {
			@Override
			public void run() {
				// If the overlay cannot be turned into an image, the view is cleared instead of
				// the exception propagating.
				try {
					VideoEditorStaticFrame.this.fxIvFrame.setImage(FxCvTools.getImage(jmo.getOverlay()));
				} catch (Exception ex) {
					VideoEditorStaticFrame.this.fxIvFrame.setImage(null);
				}
			}
		});

	}

	private void setPlayerToStaticFrame() {
		// Any exception while seeking is caught, so a click never raises.
		try {
			if (this.frameIndex >= 0) {
				((VideoPlayerV) this.vidEditor.getPlayer()).goToFrame(this.frameIndex, true);
			}
		} catch (Exception ex) {
		}
	}

}
