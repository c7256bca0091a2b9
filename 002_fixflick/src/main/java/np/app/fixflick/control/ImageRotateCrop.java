/*
 * Drives a rotate-and-crop editor panel. It renders a rotated preview of a downsized copy of the
 * current frame into an ImageView, overlays a grid and a dark cover frame around the crop
 * rectangle, and turns drags on nine handle buttons into crop-rectangle edits computed by
 * ImageRotateCropCalculator. Crop rectangles are fractions from 0 to 1 of the shown image, which
 * updateUiCrop converts to pixels. The angle slider, aspect choice box, lock checkbox and aspect
 * text fields all write to the rotate job part and then redraw through updateUi. setImage must run
 * before the update methods, because they read i2p and originalMat.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Border;
import javafx.scene.layout.BorderStroke;
import javafx.scene.layout.BorderStrokeStyle;
import javafx.scene.layout.BorderWidths;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

import np.app.fixflick.control.filterpanels.ICropControllable;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.numbers.Rectangle4d;
import org.op.video.filter.FilterRotate;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.CropAspectRatio;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;
import org.opencv.core.Size;

public class ImageRotateCrop extends ImageThumbFilterController {
	/**
	 * Zero, so the border padding terms in updateUiCrop and updateCover add nothing.
	 */
	private static final int OUTERGRIDBORDER = 0;
	private static final Color PANECOVER = Color.web("#292929");

	/**
	 * The crop produced by the previous drag step, handed to adjustAspectRatio; it is only ever
	 * replaced after a drag step.
	 */
	private Rectangle4d lastDragCrop = null;

	/**
	 * Snapshot of the crop rectangle taken at mouse press. Every drag step starts again from it,
	 * plus the total offset since the press, so steps do not compound.
	 */
	private Rectangle4d mousePressCrop = null;

	ImageRotateCropCalculator ircc = new ImageRotateCropCalculator(this);
	ICropControllable icc;
	public SliderWithTextField sldtxtRotAngle;
	/**
	 * Number of rows and of columns in the grid overlay.
	 */
	private int overlayLinesCount = 5;
	/**
	 * Set while updateOutputSize writes the output size, so that updateAspectRatio skips its work.
	 */
	private boolean isUpdatingFiltersPanel = false;
	/**
	 * True only inside slider and drag handling; updateOutputSize writes nothing unless it is set.
	 */
	private boolean isHandlingUiInput = false;
	/**
	 * Lets non-image inputs also push the adjusted crop size into the output settings.
	 */
	private boolean isSetSizeToOutputSettings = false;

	/**
	 * When false, updateUi does not ask the editor to refresh its frame cache.
	 */
	private boolean isUpdateEditor = true;

	public ImageRotateCrop(ICropControllable icc) {
		this.icc = icc;
	}

	@FXML
	public void fxHandleBtnNoCrop() {
		if (null != getJpRot()) {
			getJpRot().setAspectRatioLocked(false);
			getJpRot().setCropRect(new Rectangle4d(0, 0, 1, 1));
			icc.getChkLockAspectRatio().setSelected(false);
		}
		updateUi();
	}

	/**
	 * The order matters: handleAspectChoice treats index 0 as the original size, index 1 as the
	 * "-" separator and index n as DEFAULT_CHOICES[n-2].
	 */
	private List<String> getAspectChoiceList() {
		List<String> lst = new ArrayList<String>();
		Size os = icc.getJobModel().getOriginalSize();

		lst.add(CropAspectRatio.getName((int) os.width, (int) os.height));
		lst.add("-");
		for (CropAspectRatio car : CropAspectRatio.DEFAULT_CHOICES) {
			lst.add(car.name);
		}
		return lst;
	}

	/**
	 * Casts before dividing, so 16 and 9 give about 1.778 rather than 1. Any exception, such as
	 * having no image yet, yields 1.0.
	 */
	public double getAspectRatio() {
		try {
			JobPartRotate jprot = this.i2p.getJobParts().getRotateCrop();
			return ((double) jprot.getAspectW() / (double) jprot.getAspectH());
		} catch (Exception ex) {
			return 1.0;
		}
	}

	public Button getBtnCropBL() {
		return icc.getBtnCropBL();
	}

	public Button getBtnCropBR() {
		return icc.getBtnCropBR();
	}

	public Button getBtnCropTL() {
		return icc.getBtnCropTL();
	}

	public Button getBtnCropTR() {
		return icc.getBtnCropTR();
	}

	/**
	 * Fits the preview mat into the ImageView fit box, with width and height swapped when the
	 * output is turned by 90 degrees. The later branches use the same conditions as
	 * isSwitchWidthAndHeight.
	 */
	Size getFitSize() {
		ImageView imgview = icc.getRotCropImg();
		int w = this.originalMat.width();
		int h = this.originalMat.height();
		if (isSwitchWidthAndHeight()) {
			w = this.originalMat.height();
			h = this.originalMat.width();
		}
		Size fitSize = CvTools.fitIn(w, h, imgview.fitWidthProperty().get(), icc.getRotCropImg()
				.fitHeightProperty().get());

		if (icc.getCutSection() == null) {
			OutputSettings os = icc.getJobModel().getOutputSettings();
			if (os.isPhotoSwitchWidthAndHeight() || os.isVideoSwitchWidthAndHeight()) {
				fitSize = CvTools.fitIn(this.originalMat.height(), this.originalMat.width(), icc.getRotCropImg()
						.fitWidthProperty().get(), icc.getRotCropImg().fitHeightProperty().get());
			}
		} else {
			JobPartRotate jprc = icc.getIccJobPart();
			Job j = icc.getJobModel();
			if ((jprc.isEnabled()) && (jprc.is90()) && (j.getInputFile().isImage() || j.isVertical())) {
				fitSize = CvTools.fitIn(this.originalMat.height(), this.originalMat.width(), icc.getRotCropImg()
						.fitWidthProperty().get(), icc.getRotCropImg().fitHeightProperty().get());
			}
		}
		return fitSize;

	}

	protected ImageView getImageView() {
		return icc.getRotCropImg();
	}

	/**
	 * Returns null when the host lookup throws, which is why several callers check for null.
	 */
	JobPartRotate getJpRot() {
		try {
			return icc.getIccJobPart();
		} catch (Exception ex) {
		}
		return null;
	}

	/**
	 * While the slider is being dragged to a non-zero angle, only the rotated preview is redrawn.
	 * Otherwise updateUi runs in full, including the editor refresh.
	 */
	private void handleAngleSlider() {
		isHandlingUiInput = true;
		try {
			double angle = sldtxtRotAngle.fxSlider.getValue();
			JobPartRotate jprot = this.getJpRot();
			if (null != jprot) {
				// A host job part that is not the image's own rotate part gets the angle directly;
				// otherwise the job model's rotate part is updated.
				if (jprot != i2p.getJobParts().getRotateCrop()) {
					jprot.setAngle(angle);
				} else {
					this.icc.getJobModel().getJobParts().getRotateCrop().setAngle(angle);
				}
			}
			if ((sldtxtRotAngle.fxSlider.isValueChanging()) && (angle != 0)) {
				updateUiAngle();
			} else {
				updateUi();
			}
		} finally {
			isHandlingUiInput = false;
		}
	}

	private void handleAspectChoice(int index) {
		// index 0 is the original size, index 1 the separator, the rest the default choices
		if (index == 0) {
			Size os = icc.getJobModel().getOriginalSize();
			getJpRot().setAspect((int) os.width, (int) os.height);
			icc.getTxtAspectW().setText(((int) os.width) + "");
			icc.getTxtAspectH().setText(((int) os.height) + "");
			updateUi();
			handleAspectRatioChanged();
		} else if (index > 1) {
			CropAspectRatio car = CropAspectRatio.DEFAULT_CHOICES.get(index - 2);
			getJpRot().setAspect(car.w, car.h);
			icc.getTxtAspectW().setText(car.w + "");
			icc.getTxtAspectH().setText(car.h + "");
			updateUi();
			handleAspectRatioChanged();
		}

	}

	/**
	 * When the lock is on and the UI is not being filled from the model, the crop is reset to full
	 * frame, and a bottom-right drag of (1,1) is simulated so the calculator shrinks it to the
	 * locked ratio. A (0,0) offset would have been ignored by handleCropDragged.
	 */
	private void handleAspectRatioChanged() {
		if (icc.getChkLockAspectRatio().isSelected()) {
			if (!icc.isAdjustingUiFromModel()) {
				getJpRot().setCropRect(new Rectangle4d(0, 0, 1, 1));
				mousePressCrop = getJpRot().getCropRect().clone();
				handleCropDragged(icc.getBtnCropBR(), 1, 1);

			}
		}
	}

	/**
	 * x and y are scene-pixel offsets since the mouse press. Offsets that truncate to zero on both
	 * axes do nothing.
	 */
	private void handleCropDragged(Button src, double x, double y) {
		if (((int) x == 0) && ((int) y == 0)) {
			return;
		}
		isHandlingUiInput = true;
		try {
			// Covers calls that arrive without a preceding press, such as the simulated drag from
			// handleAspectRatioChanged.
			if (mousePressCrop == null) {
				mousePressCrop = getJpRot().getCropRect().clone();
			}
			Rectangle4d cropClone = new Rectangle4d(0, 0, 0, 0);
			cropClone.x = mousePressCrop.x;
			cropClone.y = mousePressCrop.y;
			cropClone.w = mousePressCrop.w;
			cropClone.h = mousePressCrop.h;

			if (isAspectRatioLocked()) {
				// With the lock on, height follows width. For example, w=0.5 with ratio 16/9 and
				// an original aspect of 16/9 gives h=0.5. With y=0.6, h is clamped to 0.4 and w is
				// recomputed to 0.4.
				cropClone.h = ((cropClone.w) / (this.getAspectRatio()) * this.getJpRot().getJob().getOriginalAspectRatio());
				if (cropClone.h + cropClone.y > 1) {
					cropClone.h = (1 - cropClone.y);
					cropClone.w = (cropClone.h * this.getAspectRatio() / this.getJpRot().getJob().getOriginalAspectRatio());
				}
			}

			// Right and bottom edges before the handle adjustment, passed on to adjustAspectRatio.
			double r = cropClone.x + cropClone.w;
			double b = cropClone.y + cropClone.h;
			
			// Buttons are matched by identity. Each corner applies one vertical and one horizontal
			// edge adjustment with the flag true; single edges pass false.
			if (src == icc.getBtnRotCropDrag()) {
				ircc.adjustDrag(x, y, cropClone);
			} else if (src == icc.getBtnCropB()) {
				ircc.adjustCropB(y, cropClone);
			} else if (src == icc.getBtnCropL()) {
				ircc.adjustCropL(x, cropClone, false);
			} else if (src == icc.getBtnCropR()) {
				ircc.adjustCropR(x, cropClone, false);
			} else if (src == icc.getBtnCropT()) {
				ircc.adjustCropT(y, cropClone);
			} else if (src == icc.getBtnCropBL()) {
				ircc.adjustCropB(y, cropClone);
				ircc.adjustCropL(x, cropClone, true);
			} else if (src == icc.getBtnCropBR()) {
				ircc.adjustCropB(y, cropClone);
				ircc.adjustCropR(x, cropClone, true);
			} else if (src == icc.getBtnCropTL()) {
				ircc.adjustCropT(y, cropClone);
				ircc.adjustCropL(x, cropClone, true);
			} else if (src == icc.getBtnCropTR()) {
				ircc.adjustCropT(y, cropClone);
				ircc.adjustCropR(x, cropClone, true);
			}

			ircc.adjustAspectRatio(src, cropClone, r, b,lastDragCrop);
			lastDragCrop = cropClone.clone();
			updateUiCrop();
		} finally {
			isHandlingUiInput = false;
		}
	}

	/**
	 * The items are cleared first, so the list is rebuilt from the current job's original size.
	 */
	private void initAspectChoiceBox() {
		ChoiceBox<String> cb = icc.getCbAspect();

		cb.getItems().clear();
		List<String> aspectList = getAspectChoiceList();
		cb.getItems().addAll(aspectList);
		cb.getSelectionModel().selectedIndexProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				handleAspectChoice(newValue.intValue());
			}
		});
	}

	/**
	 * One listener is shared by the lock checkbox and both aspect text fields.
	 */
	private void initAspectLockedHandling() {
		ChangeListener<Object> listener = new ChangeListener<Object>() {
			@Override
			public void changed(ObservableValue<? extends Object> observable, Object oldValue, Object newValue) {
				handleAspectRatioChanged();
			}
		};
		icc.getChkLockAspectRatio().selectedProperty().addListener(listener);
		icc.getTxtAspectW().textProperty().addListener(listener);
		icc.getTxtAspectH().textProperty().addListener(listener);

	}

	private void initButtonHandling() {
		initDrag(icc.getBtnCropB());
		initDrag(icc.getBtnCropBL());
		initDrag(icc.getBtnCropBR());
		initDrag(icc.getBtnCropL());
		initDrag(icc.getBtnCropR());
		initDrag(icc.getBtnCropT());
		initDrag(icc.getBtnCropTL());
		initDrag(icc.getBtnCropTR());
		initDrag(icc.getBtnRotCropDrag());
	}

	/**
	 * Flipping only redraws the rotated preview; the crop overlay is left as it is.
	 */
	private void initChkBoxHandling() {
		ChangeListener<Boolean> listener = new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				updateUiAngle();
			}
		};

		icc.getRotChkFlipH().selectedProperty().addListener(listener);
		icc.getRotChkFlipV().selectedProperty().addListener(listener);
	}

	/**
	 * Each button gets its own Delta, which holds the scene position of its press. Drags pass the
	 * offset truncated to whole pixels, and release runs a full updateUi.
	 */
	private void initDrag(final Button btn) {
		final Delta dragDelta = new Delta();
		btn.addEventHandler(MouseEvent.MOUSE_PRESSED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				// Without a job part the press records nothing, so the delta keeps its previous
				// value.
				if (null != getJpRot()) {
					mousePressCrop = getJpRot().getCropRect().clone();
					dragDelta.x = mouseEvent.getSceneX();
					dragDelta.y = mouseEvent.getSceneY();
				}
			}
		});

		btn.addEventHandler(MouseEvent.MOUSE_DRAGGED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				double newx = (mouseEvent.getSceneX() - dragDelta.x);
				double newy = (mouseEvent.getSceneY() - dragDelta.y);
				handleCropDragged(btn, (int) newx, (int) newy);

			}
		});

		btn.addEventHandler(MouseEvent.MOUSE_RELEASED, new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent mouseEvent) {
				updateUi();
			}
		});
	}

	@FXML
	public void initialize() {
		initButtonHandling();
		initSlider();
		initChkBoxHandling();
		initAspectLockedHandling();
		initAspectChoiceBox();
	}

	/**
	 * Rebuilds the grid at whole-pixel sizes. With a fit width of 403 and a count of 5, gridwidth
	 * is 80 and deltaw is 3. Any exception leaves the grid as far as it got.
	 */
	public void initLinesOverlay() {
		try {
			GridPane gp = icc.getRotCropGpOuter();
			gp.getChildren().clear();
			gp.getRowConstraints().clear();
			gp.getColumnConstraints().clear();

			Size fitSize = this.getFitSize();
			double gridwidth = (int) (fitSize.width / overlayLinesCount);
			double gridheight = (int) (fitSize.height / overlayLinesCount);
			double deltaw = (int) (fitSize.width - overlayLinesCount * gridwidth);
			double deltah = (int) (fitSize.height - overlayLinesCount * gridheight);

			for (int i = 0; i < overlayLinesCount; i++) {
				gp.getColumnConstraints().add(
						new ColumnConstraints(gridwidth, gridwidth, gridwidth));
				gp.getRowConstraints().add(
						new RowConstraints(gridheight, gridheight, gridheight));
			}

			for (int r = 0; r < overlayLinesCount; r++) {
				for (int c = 0; c < overlayLinesCount; c++) {
					HBox hb = new HBox();
					hb.setPrefHeight(gridheight);
					hb.setPrefWidth(gridwidth);
					// Only the last column, above the bottom row, gets the leftover pixels.
					if (r < (overlayLinesCount - 1) && c == (overlayLinesCount - 1)) {
						hb.setPrefHeight(gridheight + deltah);
						hb.setPrefWidth(gridwidth + deltaw);
						
					}

					GridPane.setColumnIndex(hb, c);
					GridPane.setRowIndex(hb, r);

					// Interior cells draw right and bottom edges, the last column draws bottom
					// only, the last row draws right only, and the bottom-right cell draws none,
					// so only the inner lines are drawn.
					if (r < (overlayLinesCount - 1) && c < (overlayLinesCount - 1)) {
						hb.getStyleClass().add("borderRB");
					} else if (r < (overlayLinesCount - 1) && c == (overlayLinesCount - 1)) {
						hb.getStyleClass().add("borderB");
					} else if (r == (overlayLinesCount - 1) && c < (overlayLinesCount - 1)) {
						hb.getStyleClass().add("borderR");
					}
					gp.getChildren().add(hb);
				}
			}
		} catch (Exception ex) {
		}
	}

	private void initSlider() {
		// Angle range is -180 to 180 with a default of 0.
		sldtxtRotAngle = SliderWithTextField.create(0.01, 0.01, -180, 180, 0, 0, true, false, false,2);
		sldtxtRotAngle.setDoubleClickDefaultValue(0.0);
		sldtxtRotAngle.setTextOffsetValue(0.0);
		sldtxtRotAngle.fxSlider.valueProperty().addListener(new ChangeListener<Number>() {

			@Override
			public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
				handleAngleSlider();
			}
		});

		icc.getHboxSldRotAngle().getChildren().add(sldtxtRotAngle.fxRoot);
		HBox.setHgrow(sldtxtRotAngle.fxRoot, Priority.ALWAYS);

	}

	/**
	 * Reads the lock from the image's own rotate part, not from getJpRot.
	 */
	boolean isAspectRatioLocked() {
		if (i2p != null) {
			return i2p.getJobParts().getRotateCrop().isAspectRatioLocked();
		}
		return false;
	}

	/**
	 * The same condition getFitSize uses for its second fit.
	 */
	private boolean isSwitchWidthAndHeight() {
		if (icc.getCutSection() == null) {
			OutputSettings os = icc.getJobModel().getOutputSettings();
			return (os.isPhotoSwitchWidthAndHeight() || os.isVideoSwitchWidthAndHeight());
		} else {
			JobPartRotate jprc = icc.getIccJobPart();
			Job j = icc.getJobModel();
			return ((jprc.isEnabled()) && (jprc.is90()) && (j.getInputFile().isImage() || j.isVertical()));
		}
	}

	/**
	 * The preview works from the downsized mat held in originalMat; clearing isUpdatingFilters
	 * undoes the flag set by updateUi.
	 */
	public void setImage(Image2Process image) {
		if (this.isUpdatingFilters) {
			this.isUpdatingFilters = false;
		}
		this.i2p = image;
		originalMat = CvTools.clone(i2p.getMat());
		originalMat = downsizeMat(originalMat);
		updateUiAngle();
		updateUiCrop();
	}

	public void setOverlayLinesCount(int overlayLinesCount) {
		this.overlayLinesCount = overlayLinesCount;
	}

	public void setSetSizeToOutputSettings(boolean setSizeToOutputSettings) {
		this.isSetSizeToOutputSettings = setSizeToOutputSettings;
	}

	public void setUpdateEditor(boolean isUpdateEditor) {
		this.isUpdateEditor = isUpdateEditor;
	}

	/**
	 * Skipped while updateOutputSize is writing the output size; failures are ignored.
	 */
	public void updateAspectRatio() {
		if (this.isUpdatingFiltersPanel) {
			return;
		}
		try {
			ircc.adjustAspectRatio();
			updateUiCrop();
		} catch (Exception ex) {
		}
	}

	/**
	 * The cover spans the shown image. Each border width is the gap between the inner crop grid
	 * and that outer edge, clamped at 0, so only the area outside the crop is painted dark. For
	 * example, an outer translateY of 10 and an inner one of 30 give a top of 20.
	 */
	private void updateCover(double isw, double ish) {
		icc.getRotCropPaneCover().setTranslateX(Math.round(icc.getRotCropGpOuter().getTranslateX()));
		icc.getRotCropPaneCover().setTranslateY(Math.round(icc.getRotCropGpOuter().getTranslateY()));
		icc.getRotCropPaneCover().setPrefWidth(isw);
		icc.getRotCropPaneCover().setPrefHeight(ish);

		long top = Math.max(0, Math.round(icc.getRotCropGpInner().getTranslateY() - icc.getRotCropGpOuter().getTranslateY()));
		long right = Math.max(0, Math.round(icc.getRotCropGpOuter().getTranslateX()
				+ icc.getRotCropGpOuter().getPrefWidth() - icc.getRotCropGpInner().getTranslateX()
				- icc.getRotCropGpInner().getPrefWidth() - OUTERGRIDBORDER));
		// For portrait images the right gap is measured from the shown width, not from the outer
		// pref width.
		if (ish > isw) {
			right = Math.max(0, Math.round(isw - icc.getRotCropGpInner().getPrefWidth()
					- icc.getRotCropGpInner().getTranslateX() + icc.getRotCropGpOuter().getTranslateX()));
		}
		long bottom = Math.max(0,
				Math.round(icc.getRotCropGpOuter().getTranslateY() + ish - icc.getRotCropGpInner().getPrefHeight()
						- icc.getRotCropGpInner().getTranslateY()));
		long left = Math.max(0,Math.round(icc.getRotCropGpInner().getTranslateX() - icc.getRotCropGpOuter().getTranslateX()));
		BorderStrokeStyle sld = BorderStrokeStyle.SOLID;
		icc.getRotCropPaneCover().setBorder(
				new Border(new BorderStroke(PANECOVER, PANECOVER, PANECOVER, PANECOVER, sld,
						sld, sld, sld, new CornerRadii(0), new BorderWidths(top, right, bottom, left), new Insets(0.0))));
	}

	/**
	 * Shows the adjusted crop size as whole pixels, for example 1280x720.
	 */
	protected void updateLabel() {
		
		Size s = this.getJpRot().getAdjustedSize();
		String szstr = "" + (int) s.width + "x" + (int) s.height;
		icc.getLblRotCropActualSize().setText(szstr);
	}

	private void updateOutputSize() {
		// Writes only for image input or when the flag is set, only during slider or drag
		// handling, only with the job part enabled and only without a cut section.
		if ((icc.getJobModel().getInputFile().isImage() || isSetSizeToOutputSettings) && null != icc && isHandlingUiInput) {
			if (this.getJpRot().isEnabled()) {
				if (icc.getCutSection() == null) {
					isUpdatingFiltersPanel = true;
					Size adjustedSize = this.getJpRot().getAdjustedSize();
					this.icc.getJobModel().getOutputSettings().setOutSize(adjustedSize);
					isUpdatingFiltersPanel = false;
				}
			}
		}
	}

	

	/**
	 * The cut section is attached before setImage so the rotated preview uses it. The overlay is
	 * rebuilt afterwards from the new fit size, and errors are logged.
	 */
	public void updatePreview(Image2Process i2p) {
		try {
			i2p.setCutSection(this.icc.getCutSection());
			this.setImage(i2p);
			this.initLinesOverlay();
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	/**
	 * isUpdatingFilters stays true until the next setImage clears it.
	 */
	void updateUi() {
		updateUiAngle();
		updateUiCrop();
		this.icc.updateUi();
		this.isUpdatingFilters = true;
		if (isUpdateEditor) {
			this.icc.getEditor().updateFilterCacheAndShowCurrentFrameDelayed();
		}
	}

	/**
	 * Applies FilterRotate with cropping off to a fresh Image2Process built on a copy of
	 * originalMat, so the whole rotated frame is shown. Setting the slider value fires its
	 * listener only when the value actually changes.
	 */
	public void updateUiAngle() {
		try {
			Mat matClone = CvTools.clone(originalMat);
			Image2Process i2p2 = new Image2Process(i2p.getIndex(), i2p.getFrameIndex(), matClone, i2p.getJob());
			i2p2.setCutSection(i2p.getCutSection());
			FilterRotate rot = new FilterRotate(null);
			rot.setCrop(false);
			rot.process(i2p2);

			Mat rotated = i2p2.getMat();

			Image img = FxCvTools.getImage(rotated);
			this.getImageView().setImage(img);
			sldtxtRotAngle.fxSlider.setValue(i2p2.getJobParts().getRotateCrop().getAngle());
			updateLabel();
			updateOutputSize();
		} catch (Exception ex) {
		}
	}

	/**
	 * Turns the fractional crop into pixel offsets centred in the fit box. With a fitWidth of 400,
	 * isw of 300 and crop x of 0.2, translateX is 50+60=110. When the lock is on, the edge buttons
	 * are hidden, leaving only the corners and the drag button.
	 */
	public void updateUiCrop() {
		try {
			double isw = getImageShowingWidth();
			double ish = getImageShowingHeight();

			Rectangle4d cropRect = getJpRot().getCropRect();
			double xtrans = cropRect.x * isw;
			icc.getRotCropGpInner()
					.setTranslateX(Math.round((icc.getRotCropImg().getFitWidth() - isw) / 2.0 + xtrans));
			double ytrans = cropRect.y * ish;
			icc.getRotCropGpInner().setTranslateY(
					Math.round((icc.getRotCropImg().getFitHeight() - ish) / 2.0 + ytrans));
			icc.getRotCropGpInner().setPrefHeight(Math.round(ish * cropRect.h));
			icc.getRotCropGpInner().setPrefWidth(Math.round(isw * cropRect.w));

			icc.getRotCropGpOuter().setTranslateX((int) ((icc.getRotCropImg().getFitWidth() - isw) / 2.0));
			icc.getRotCropGpOuter().setTranslateY((int) ((icc.getRotCropImg().getFitHeight() - ish) / 2.0));
			icc.getRotCropGpOuter().setPrefHeight(Math.round(ish + 2 * OUTERGRIDBORDER));
			icc.getRotCropGpOuter().setPrefWidth(Math.round(isw + 2 * OUTERGRIDBORDER));
			updateCover(isw, ish);
			boolean arl = this.isAspectRatioLocked();
			this.icc.getBtnCropB().setVisible(!arl);
			this.icc.getBtnCropL().setVisible(!arl);
			this.icc.getBtnCropT().setVisible(!arl);
			this.icc.getBtnCropR().setVisible(!arl);
			updateLabel();
			updateOutputSize();
		} catch (Exception ex) {
		}
	}
}
