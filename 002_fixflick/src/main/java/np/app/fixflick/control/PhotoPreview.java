/*
 * Shows a job's still image with its filters applied, at one of four zoom levels chosen by radio
 * buttons. setJob loads the full-size image into originalMat and requests a filter pass from the
 * base class. applyFilters runs on a worker: it scales a copy to the view's fit size, filters it
 * into filteredMat, then queues showImage and doUpdateResize on the FX thread. doUpdateResize sets
 * the ImageView fit size from the zoom, the scroll pane size and any quarter-turn rotation. A zoom
 * change or a scroll pane resize runs both the resize and the filter pass again.
 */
package np.app.fixflick.control;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Semaphore;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import np.app.fixflick.FxApp;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.threading.SemaphoreTools;
import org.op.video.filter.FilterBase;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.processor.image.ImageFilterer;
import org.op.video.processor.image.ImageReader;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class PhotoPreview extends PlayerAnchorPane {

	protected int			zoom				= 0;
	@FXML
	public RadioButton		fxRbFit;
	@FXML
	public RadioButton		fxRbFill;
	@FXML
	public RadioButton		fxRb100;
	@FXML
	public RadioButton		fxRb200;
	@FXML
	public ImageView		fxImgPhoto;
	@FXML
	public ScrollPane		fxScrollPane;
	@FXML
	public HBox				fxHbZoom;

	HashMap<String, Object>	originalMeta		= null;

	// variables
	protected double		originalImageAspect	= 1;

	private Mat				originalMat			= null;		// the image original mat

	private Mat				filteredMat			= null;		// our filteredMat is calculated each time from originalMatScaled

	protected Mat			originalMatScaled	= null;
	Semaphore				getScaledSema		= new Semaphore(1);	// guards calcScaledMat()

	@Override
	protected void applyFilters() {
		// Before setJob there is no image, so only showImage and updateResize run, and
		// updateResize returns at once.
		if (getOriginalMat() != null) {
			List<FilterBase> filters = job.getFilters(true);
			Mat oldFilteredMat = filteredMat;

			calcScaledMat();
			if (null != originalMatScaled && originalMatScaled.total() > 0) {
				// The filters work on a clone, so originalMatScaled stays unfiltered for the next
				// pass.
				Image2Process i2p = new ImageReader().createI2p(job, CvTools.clone(originalMatScaled));
				ImageFilterer ifilt = new ImageFilterer(filters);
				ifilt.filter(i2p);
				filteredMat = i2p.getMat();
			} else {
				// Without a usable scaled copy, an unfiltered full-size copy is shown instead.
				filteredMat = CvTools.clone(getOriginalMat());
			}
			// The previous pass's result is no longer shown once it is replaced.
			CvTools.release(oldFilteredMat);
		}
		showImage();
		updateResize();
	}

	protected void calcScaledMat() {
		if (getOriginalMat() == null || getOriginalMat().total() == 0) {
			return;
		}
		// The semaphore stops two passes from releasing and replacing originalMatScaled at the
		// same time; if acquiring fails, the previous scaled copy is kept.
		final boolean acquired = SemaphoreTools.acquire(getScaledSema);
		try {
			if (acquired) {
				if (originalMatScaled != null) {
					CvTools.release(originalMatScaled);
				}
				// Zoom 2 and 3 size the view from the full image dimensions, so only fit and fill
				// downscale, to the ImageView's current fit box.
				if (isDownsizeForPreviewAllowed() && zoom != 2 && zoom != 3) {
					double fitW = fxImgPhoto.getFitWidth();
					double fitH = fxImgPhoto.getFitHeight();
					Size fitSize = CvTools.fitIn(getOriginalMat().width(), getOriginalMat().height(), fitW, fitH);
					originalMatScaled = CvTools.resize(getOriginalMat(), fitSize);
				} else {
					originalMatScaled = CvTools.clone(getOriginalMat());
				}
			}
		} finally {
			if (acquired) {
				getScaledSema.release();
			}
		}
	}

	@Override
	protected void doUpdateFiltersQuick() {
		// The flag is cleared before the update, so a request that arrives meanwhile is handled on
		// the next poll; failures, such as no job yet, are ignored.
		if (!isUpdateFiltersQuickNeeded)
			return;
		isUpdateFiltersQuickNeeded = false;
		try {
			fxImgPhoto.setImage(job.getThumbnailFiltered().getImage());
		} catch (Exception e) {
		}
	}

	protected void doUpdateResize() {
		try {
			JobPartRotate jpr = job.getJobParts().getRotateCrop();

			// swap dimensions and aspect for quarter rotations
			double imgW = getOriginalMat().width();
			double imgH = getOriginalMat().height();

			// For 90, -90 and 270 degrees the width, height and aspect are swapped, so fill and
			// the image-size zooms use the rotated frame.
			double aspect = originalImageAspect;
			double rotAngle = jpr.getAngle();
			if (jpr.isEnabled() //
					&& (rotAngle == 90 || rotAngle == -90 || rotAngle == 270)) {
				aspect = 1 / originalImageAspect;
				imgW = getOriginalMat().height();
				imgH = getOriginalMat().width();
			}

			// apply zoom
			double paneW = fxScrollPane.widthProperty().get();
			double paneH = fxScrollPane.heightProperty().get();
			double w = imgW;
			double h = imgH;
			// Fit uses the scroll pane size less 5 units on each axis.
			if (zoom == 0) { // fit
				w = paneW - 5;
				h = paneH - 5;
			} else if (zoom == 1) { // fill
				// Fill covers the pane along one axis: an aspect of 1.5 in an 800x600 pane gives
				// height 600 and width 900, and the excess scrolls.
				if (aspect > 1) {
					/// fit height
					h = paneH;
					w = h * aspect;
				} else {
					// fit width
					w = paneW;
					h = w / aspect;
				}
			} else if (zoom == 2) {
				// Divided by the app's UI scale: a 2000-pixel-wide image at scale 2 gets a fit
				// width of 1000 here, and 2000 at zoom 3.
				w = imgW / FxApp.getApp().getUiScale();
				h = imgH / FxApp.getApp().getUiScale();
			} else if (zoom == 3) {
				w = 2 * imgW / FxApp.getApp().getUiScale();
				h = 2 * imgH / FxApp.getApp().getUiScale();
			}
			fxImgPhoto.setFitHeight(h);
			fxImgPhoto.setFitWidth(w);

		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@FXML
	public void fxHandleTbZoom() {
		// If no button is selected, zoom falls back to fit and that button is reselected.
		if (fxRbFit.isSelected()) {
			zoom = 0;
		} else if (fxRbFill.isSelected()) {
			zoom = 1;
		} else if (fxRb100.isSelected()) {
			zoom = 2;
		} else if (fxRb200.isSelected()) {
			zoom = 3;
		} else {
			fxRbFit.setSelected(true);
			zoom = 0;
		}
		updateResize();
		// The filter pass runs again because calcScaledMat reads the fit size and the zoom.
		updateFilters();
	}

	@Override
	public Image2Process getCurrentImage() {
		return new Image2Process(0, 0, getOriginalMat(), job);
	}

	private Image getImage() {
		try {
			// With filter preview off, the unfiltered full-size original is shown; with it on, the
			// last filteredMat.
			Mat img = getMatForPreviewNoFilters();
			if (isPreviewFilters)
				img = filteredMat;
			return FxCvTools.getImage(img);
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return null;
		}
	}

	@Override
	public ImageView getImageView() {
		return fxImgPhoto;
	}

	@Override
	protected ImageView getMainImageView() {
		return fxImgPhoto;
	}

	protected Mat getMatForPreviewNoFilters() {
		return originalMat;
	}

	protected Mat getOriginalMat() {
		return originalMat;
	}

	@FXML
	public void initialize() {
		// create toggle group manually
		ToggleGroup tg = new ToggleGroup();
		// When fxRbFit is not injected the group is skipped and zoom keeps its initial fit value.
		if (null != fxRbFit) {
			fxRbFit.setSelected(true);
			fxRbFit.setToggleGroup(tg);
			fxRbFill.setToggleGroup(tg);
			fxRb100.setToggleGroup(tg);
			fxRb200.setToggleGroup(tg);
		}
		// add listener to controll resize of the player
		ChangeListener<Number> listener = new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				updateResize();
				updateFilters();
			}
		};
		if (null != fxScrollPane) {
			fxScrollPane.widthProperty().addListener(listener);
			fxScrollPane.heightProperty().addListener(listener);
		}
		// Hooks mouse moves and clicks on fxImgPhoto to the base class's image-data observers.
		initImageDataProviding();
	}

	protected boolean isDownsizeForPreviewAllowed() {
		return true;
	}

	protected Mat loadOriginalMat() {
		String filename = job.getInputFile().getFileName();
		return CvTools.loadImage(filename);
	}

	@Override
	public void setJob(Job job) {
		this.job = job;
		this.originalMat = loadOriginalMat();
		// The division is done in float: a 4000x3000 image gives an aspect of about 1.333.
		this.originalImageAspect = (float) getOriginalMat().width() / (float) getOriginalMat().height();
		ImageReader ir = new ImageReader();
		Image2Process i2p = ir.createI2p(job, getOriginalMat());
		// Metadata is read once, from the unfiltered full-size image.
		originalMeta = i2p.getMeta();
		this.updateImage();
	}

	@Override
	public void setPreviewFilters(boolean isPreview) {
		super.setPreviewFilters(isPreview);
		// Only the displayed image changes; no new filter pass runs, and the last filteredMat is
		// reused.
		showImage();
	}

	public void setZoom(int zoomlevel) {
		// Only stores the level: the radio buttons are not updated and no resize or filter pass
		// starts.
		zoom = zoomlevel;
	}

	private void showImage() {
		// Conversion and setImage run on the FX thread after the worker pass that produced
		// filteredMat.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				if (null != fxImgLoad) {
					fxImgLoad.setVisible(false);
				}
				Image image = getImage();
				fxImgPhoto.setImage(image);
			}
		});
	}

	private void updateResize() {
		// Skipped until setJob has loaded an image, because doUpdateResize reads its size.
		if (null == getOriginalMat())
			return;
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				doUpdateResize();
			}
		});
	}

}
