/*
 * A variant of the rotate/crop panel shown inside a dialog. Its preview comes from a freshly
 * decoded frame instead of the editor's displayed image. It also stops the crop helper and the
 * panel from pushing changes to the editor preview.
 */
package np.app.fixflick.control.filterpanels;

import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.op.video.processor.ffmpeg.VideoPlayerFrameSaver;
import org.opencv.core.Mat;

public class FilterPanelRotateCropInDialog extends FilterPanelRotateCrop {

	@Override
	protected Image2Process getImageForPreview() {
		final VideoPlayerFrameSaver vfs = new VideoPlayerFrameSaver();
		final Image2Process playerCurFrame = getEditor().getPlayer().getCurrentImage();
		Mat m = null;
		if (jobModel.getInputFile().isImage()) {
			m = playerCurFrame.getMat();
		} else {
			// For video, the frame at the player's current index is decoded again through
			// VideoPlayerFrameSaver, not taken from the image the player is showing.
			m = vfs.getFrame(jobModel, playerCurFrame.getFrameIndex(), false);
		}

		return new Image2Process(0, playerCurFrame.getFrameIndex(), m, jobModel);
	}



	@Override
	public void setModel(final Job jobModel, final JobParts jps) {
		super.setModel(jobModel, jps);
		// This runs after the base setup, so editor updates are turned off only once the helper
		// has been initialised.
		rotCropControl.setUpdateEditor(false);
	}



	@Override
	protected void updateEditorPreview() {
	}
}
