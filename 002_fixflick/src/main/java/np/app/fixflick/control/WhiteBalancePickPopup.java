/*
 * Shows pixel samples from an image data provider as an enlarged preview with average RGB
 * percentages. On confirmation it turns the last sample into temperature and tint on a color job
 * part. The provider calls the observer's setImage for each sample and confirm when picking ends.
 * setImageDataProvider must run first, and unsetImageDataProvider removes the same observer.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;

import org.controlsfx.control.PopOver;
import org.op.opencv.wb.WhiteBalanceCalculator;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.popover.IPopOverCloseable;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Core;
import org.opencv.core.Mat;
import org.opencv.core.Scalar;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;

public class WhiteBalancePickPopup extends AnchorPane implements IPopOverCloseable {

	
	@FXML
	public HBox fxContainer;
	@FXML
	public Button fxBtnClose;
	@FXML
	public Label fxLblRgb;
	@FXML
	public ImageView fxImage;

	Job job = null;
	/**
	 * Observer handed to the provider; the sample's coordinates are not used.
	 */
	private final IImageDataProvider.ImageObserver obs = new IImageDataProvider.ImageObserver() {
		
		@Override
		public void confirm() {
			handleWbConfirmed();
		}
		
		@Override
		public void setImage(final Image i, int xCoord, int yCoord) {
			handleImageData(i);
		}
	};
	IImageDataProvider idp = null;
	JobPartColor jpColor = null;
	/**
	 * The last sampled pixels, written by showRgbVals and read on confirm; null until a sample
	 * arrives.
	 */
	private Mat lastMat = null;
	
	@Override
	public void closePopOver() {
	}

	@Override
	public PopOver.ArrowLocation getArrowLocation() {
		return PopOver.ArrowLocation.BOTTOM_CENTER;
	}

	@Override
	public Button getCancelButton() {
		return null;
	}

	@Override
	public Button getCloseButton() {
		return fxBtnClose;
	}

	private void handleImageData(final Image i) {
						
		try {
			showRgbVals(i);
			try {
				Mat iup = FxCvTools.getMat(i);
				// Each pixel becomes a 30 by 30 block, so a 3x3 sample gives a 90x90 preview;
				// nearest-neighbour keeps the blocks sharp.
				Imgproc.resize(iup, iup, new Size(30*iup.width(), 30*iup.height()), 0.0, 0.0, Imgproc.INTER_NEAREST);			
				fxImage.setImage(FxCvTools.getImage(iup));
			} catch (Exception ex) {
				// If conversion or resizing fails, the sample is shown unscaled.
				fxImage.setImage(i);
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void handleWbConfirmed() {
		if (jpColor != null && lastMat != null) {
			try {
				// Temperature and tint come from the first two entries of the calculator's result.
				int[] wb = WhiteBalanceCalculator.calcAutoWhiteBalance(lastMat);
				jpColor.setTemp(wb[0]);
				jpColor.setTint(wb[1]);
			}
			catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
		// Closes the popup whether or not a value was applied.
		fxBtnClose.fire();
	}

	@Override
	public boolean isNoArrow() {
		return true;
	}

	public void setImageDataProvider(IImageDataProvider idp) {
		try {
			this.idp = idp;
			idp.addImageDataObserver(obs);
		}
		catch (Exception ex) {
		}
	}

	public void setJobPart(JobPartColor jp) {
		jpColor = jp;
	}

	private synchronized void showRgbVals(final Image i) {
		lastMat = FxCvTools.getMat(i);
		// Per-channel mean, where index 2 is read as red and index 0 as blue; a mean of 127.5
		// shows as 50.00%.
		Scalar c = Core.mean(lastMat);

		double r = c.val[2] / 255.0 * 100.0;
		double g = c.val[1] / 255.0 * 100.0;
		double b = c.val[0] / 255.0 * 100.0;

		fxLblRgb.setText("R: " + StringTools.toString(r, 2) + "%, G: " + StringTools.toString(g, 2) + "%, B: " + StringTools.toString(b, 2) + "%");
	}
	
	public void unsetImageDataProvider() {
		try {
			// Uses the provider stored by setImageDataProvider; an exception, such as a null
			// provider, is ignored.
			idp.removeImageDataObserver(obs);
		}
		catch (Exception ex) {
		}
	}
	
}
