/*
 * Keeps a mask image matched to the video image's size and rotation. When the video's fit width or
 * height changes, and after every filter update, the mask's fit size is copied from the video's
 * bounds in its parent. Width and height are swapped when a 90-degree rotation is enabled. The
 * mask is then turned by the job's angle for 90-degree rotation, by 180 for an enabled non-zero
 * 180-degree rotation, and otherwise set to 0.
 */
package np.app.fixflick.control;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.image.ImageView;

import org.op.tools.numbers.MathTools;
import org.op.video.job.jobparts.JobPartRotate;

public class VideoPlayerVWithMask extends VideoPlayerV {

	@FXML public ImageView fxImgMask;

	private JobPartRotate getJpRc() {
		return job.getJobParts().getRotateCrop();
	}
	
	@Override
	public ImageView[] getZoomableImageViews() {
		return new ImageView[] {fxImgVideo};
	}
	
	private void handleImgVideoResized() {
		double h = fxImgVideo.getBoundsInParent().getHeight();
		double w = fxImgVideo.getBoundsInParent().getWidth();
		// The mask is turned by setRotate, so its unrotated box is transposed to cover the same
		// area: video bounds 800x450 give a mask fit width of 450 and a fit height of 800.
		if (isRotate90()) {
			fxImgMask.setFitHeight(w);
			fxImgMask.setFitWidth(h);
		} else {
			fxImgMask.setFitHeight(h);
			fxImgMask.setFitWidth(w);
		}
	}
	
	@Override
	public void initialize() {
		super.initialize();
		
		ChangeListener<Number> listener = new ChangeListener<Number>() {
		    @Override
		    public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
		        handleImgVideoResized();
		    }
		};
		fxImgVideo.fitWidthProperty().addListener(listener);
		fxImgVideo.fitHeightProperty().addListener(listener);
	}
	
	private boolean isRotate180() {
		// Any failure, e.g. no job yet, counts as not rotated.
		try {
			JobPartRotate jprc = getJpRc();
			return jprc.is180() && jprc.isEnabled() && !MathTools.equals(jprc.getAngle(), 0.0);
		} catch (Exception ex) {
			return false;
		}
	}

	private boolean isRotate90() {
		try {
			JobPartRotate jprc = getJpRc();
			return jprc.is90() && jprc.isEnabled();
		} catch (Exception ex) {
			return false;
		}
	}
	
	@Override
	public void updateFilters() {
		super.updateFilters();
		// The 90-degree case is checked before the 180-degree case, so it wins when both apply.
		if (isRotate90()) {
			JobPartRotate jprc = getJpRc();
			fxImgMask.setRotate(jprc.getAngle());
		} else if (isRotate180()) {
			fxImgMask.setRotate(180);
		} else {
			fxImgMask.setRotate(0);
		}
		
		// The size is recomputed after the rotation, because the swap depends on the current
		// rotation state.
		handleImgVideoResized();
	}

}
