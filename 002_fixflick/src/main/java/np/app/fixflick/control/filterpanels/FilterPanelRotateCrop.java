/*
 * A JavaFX panel for rotating, flipping and cropping a job's picture, with an aspect-ratio lock
 * and preview-sized crop handles. It hands its controls to an ImageRotateCrop helper through the
 * ICropControllable getters, and that helper does the interactive work. Settings flow both ways
 * between the controls and a JobPartRotate: updateJobFromUi writes the flip and aspect values, and
 * updateUiFromJob reads them back and redraws. setModel must come first, because it lays out the
 * preview and gives the helper its first thumbnail. While the controls are being refreshed from
 * the job, the updatingUiFromJob flag is set.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.Labeled;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.ImageRotateCrop;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobPartRotate;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class FilterPanelRotateCrop extends FilterPanelBase implements ICropControllable {
	@FXML
	public CheckBox fxChkLockAspectRatio;
	@FXML
	public CheckBox fxRotChkFlipV;

	@FXML
	public CheckBox fxRotChkFlipH;

	@FXML
	public TextField fxTxtAspectW;
	@FXML
	public TextField fxTxtAspectH;
	@FXML
	public ChoiceBox<String> fxCbAspect;

	// Rotate /Crop
	@FXML
	public StackPane fxSpRotCrop;

	@FXML
	public HBox fxHbRotCropImg;

	@FXML
	public HBox fxHboxSldRotAngle;

	@FXML
	public HBox fxHboxRotCropLinesOverlay;

	@FXML
	public HBox fxHbRecSizeRot;

	@FXML
	public HBox fxHboxRotCropGpInner;

	@FXML
	public HBox fxHboxRotCropPaneCover;

	@FXML
	public Hyperlink fxHypRecSizeRot;
	@FXML
	public Hyperlink fxHypOrigSizeRot;

	@FXML
	public Button fxBtnRotCropDrag;

	@FXML
	public Button fxBtnCropT;

	@FXML
	public Button fxBtnCropTR;

	@FXML
	public Button fxBtnCropR;

	@FXML
	public Button fxBtnCropBR;

	@FXML
	public Button fxBtnCropB;

	@FXML
	public Button fxBtnCropBL;

	@FXML
	public Button fxBtnCropL;

	@FXML
	public Button fxBtnCropTL;

	@FXML
	public Button fxBtnUpdateToCurrentFrame;

	@FXML
	public Button fxBtnCrop;


	@FXML
	public Label fxLblRotCropActualSize;

	@FXML
	public Pane fxRotCropPaneCover;

	@FXML
	public ImageView fxRotCropImg;

	@FXML
	public GridPane fxRotCropGpInner;

	@FXML
	public GridPane fxRotCropGpOuter;


	/**
	 * The helper is built with this panel, so through the ICropControllable getters it reaches the
	 * same buttons, grids and image view that FXML injects here.
	 */
	protected final ImageRotateCrop rotCropControl = new ImageRotateCrop(this);

	/**
	 * This flag is true only while updateUiFromJob runs, and isAdjustingUiFromModel reports it.
	 */
	private boolean updatingUiFromJob = false;



	@Override
	protected void enableSubControls() {
		// The aspect width, height and preset chooser can be edited only while the ratio is
		// locked, because they mean nothing when it is unlocked.
		final boolean isAspectLocked = fxChkLockAspectRatio.isSelected();
		fxTxtAspectH.setDisable(!isAspectLocked);
		fxTxtAspectW.setDisable(!isAspectLocked);
		fxCbAspect.setDisable(!isAspectLocked);
	}



	@FXML
	public void fxHandleBtnCropInDialog() {
		FilterPanelDialogContainer.show(this, "FilterPanelRotateCropInDialog");
	}



	@FXML
	public void fxHandleBtnNoCrop() {

		rotCropControl.fxHandleBtnNoCrop();
	}



	@FXML
	public void fxHandleBtnRot0() {
		rotCropControl.sldtxtRotAngle.fxSlider.setValue(0.0);
	}



	@FXML
	public void fxHandleBtnRot180() {
		rotCropControl.sldtxtRotAngle.fxSlider.setValue(180.0);
	}



	@FXML
	public void fxHandleBtnRot270() {
		// A 270° turn is given to the slider as -90, which is the same end position.
		rotCropControl.sldtxtRotAngle.fxSlider.setValue(-90.0);
	}



	@FXML
	public void fxHandleBtnRot90() {
		rotCropControl.sldtxtRotAngle.fxSlider.setValue(90.0);
	}



	@FXML
	public void fxHandleBtnUpdateRotCrop() {
		updatePreviewWithCurrentFrame();
	}



	@FXML
	public void fxHandleHypOrigSize() {
		try {
			final Job j = jobModel;
			j.getOutputSettings().setOutSize(j.getOriginalSize());
		} catch (final Exception ex) {
			// jobModel is null
		}
	}



	@FXML
	public void fxHandleHypRecSizeRot() {
		try {
			// The adjusted size is the one that rotate part computes after its rotation and crop,
			// so the output takes the cropped dimensions.
			final Size rs = getJobPart().getAdjustedSize();
			jobModel.getOutputSettings().setOutSize(rs);
		} catch (final Exception ex) {
			// jobModel is null
		}
	}



	@Override
	public Button getBtnCropB() {
		return fxBtnCropB;
	}



	@Override
	public Button getBtnCropBL() {
		return fxBtnCropBL;
	}



	@Override
	public Button getBtnCropBR() {
		return fxBtnCropBR;
	}



	@Override
	public Button getBtnCropL() {
		return fxBtnCropL;
	}



	@Override
	public Button getBtnCropR() {
		return fxBtnCropR;
	}



	@Override
	public Button getBtnCropT() {
		return fxBtnCropT;
	}



	@Override
	public Button getBtnCropTL() {
		return fxBtnCropTL;
	}



	@Override
	public Button getBtnCropTR() {
		return fxBtnCropTR;
	}



	@Override
	public Button getBtnRotCropDrag() {
		return fxBtnRotCropDrag;
	}



	@Override
	public ChoiceBox<String> getCbAspect() {
		return fxCbAspect;
	}



	@Override
	public CheckBox getChkLockAspectRatio() {
		return fxChkLockAspectRatio;
	}



	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(final Job jm) {
		return jm.getJobParts().getRotateCrop().enabledProperty();
	}



	@Override
	protected Control[] getFilterControls() {
		return new Control[] { fxRotChkFlipH, fxRotChkFlipV, fxChkLockAspectRatio, fxTxtAspectH, fxTxtAspectW };
	}



	@Override
	public Pane getHboxSldRotAngle() {
		return fxHboxSldRotAngle;
	}



	@Override
	public JobPartRotate getIccJobPart() {
		return getJobPart();
	}



	/**
	 * This is a hook for the preview source, overridden by the dialog variant; here it is the
	 * frame the editor's player is showing.
	 */
	protected Image2Process getImageForPreview() {
		return getEditor().getPlayer().getCurrentImage();
	}



	@Override
	public JobPartRotate getJobPart() {
		return jobParts.getRotateCrop();
	}



	@Override
	public Labeled getLblRotCropActualSize() {
		return fxLblRotCropActualSize;
	}



	@Override
	public CheckBox getRotChkFlipH() {
		return fxRotChkFlipH;
	}



	@Override
	public CheckBox getRotChkFlipV() {
		return fxRotChkFlipV;
	}



	public ImageRotateCrop getRotCropControl() {
		return rotCropControl;
	}



	@Override
	public GridPane getRotCropGpInner() {
		return fxRotCropGpInner;
	}



	@Override
	public GridPane getRotCropGpOuter() {
		return fxRotCropGpOuter;
	}



	@Override
	public ImageView getRotCropImg() {
		return fxRotCropImg;
	}



	@Override
	public Pane getRotCropPaneCover() {
		return fxRotCropPaneCover;
	}



	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpRotCrop";
	}



	@Override
	public TextField getTxtAspectH() {
		return fxTxtAspectH;
	}



	@Override
	public TextField getTxtAspectW() {
		return fxTxtAspectW;
	}



	@Override
	protected void initControls() {
	}



	private void initRotCrop() {
		try {
			// The order matters: the preview regions are sized before the helper initialises, and
			// only then is the first preview drawn from the job thumbnail.
			initRotCropUi();
			rotCropControl.initialize();
			// The thumbnail mat is cloned, so the preview works on its own copy of the pixels.
			rotCropControl.updatePreview(new Image2Process(0, 0, jobModel.getThumbnail().mat.clone(), jobModel));
			if (jobModel.getInputFile().isImage()) {
				// A still image has only one frame, so the update-to-current-frame button is taken
				// out of the layout.
				FxTools.removeControlFromParent(fxBtnUpdateToCurrentFrame);
			}

		} catch (final Exception e) {
		}
	}



	private void initRotCropUi() {
		Size s = null;

		final int rcFitH = filtPreviewGetter.getFilterPreviewImageFitHeight();
		final int rcFitW = filtPreviewGetter.getFilterPreviewImageFitWidth();
		final Size originalSize = jobModel.getOriginalSize();
		// The original size is fitted into the preview box. When the dimensions are switched,
		// width and height are swapped before fitting, so a 1920x1080 source rotated a quarter
		// turn is fitted as 1080x1920.
		s = CvTools.fitIn(originalSize.width, originalSize.height, rcFitW, rcFitH);
		if (isSwitchWidthAndHeight()) {
			s = CvTools.fitIn(originalSize.height, originalSize.width, rcFitW, rcFitH);
		}

		if (null == fxRotCropImg) {
			return;
		}
		final int w = (int) s.width;
		final int h = (int) s.height;

		fxRotCropImg.setFitWidth(w);
		fxRotCropImg.setFitHeight(h);

		// Every region that stacks over the image is pinned to the same min, pref and max size, so
		// the image, line overlay, crop grids and cover pane stay exactly on top of each other.
		final Region[] controls = new Region[] { fxHbRotCropImg, fxHboxRotCropLinesOverlay, fxRotCropGpOuter, fxRotCropPaneCover, fxHboxRotCropGpInner, fxSpRotCrop };
		for (final Region c : controls) {
			c.setMaxHeight(h);
			c.setMaxWidth(w);

			c.setMinHeight(h);
			c.setMinWidth(w);

			c.setPrefHeight(h);
			c.setPrefWidth(w);
		}
	}



	@Override
	public boolean isAdjustingUiFromModel() {
		return updatingUiFromJob;
	}



	private boolean isSwitchWidthAndHeight() {
		// With a cut section, the output settings decide, and either the photo or the video switch
		// flag is enough. Otherwise a switch happens only for an enabled quarter-turn rotation on
		// a still image or a vertical job.
		if (getCutSection() != null) {
			final OutputSettings os = jobModel.getOutputSettings();
			return os.isPhotoSwitchWidthAndHeight() || os.isVideoSwitchWidthAndHeight();

		} else {
			final JobPartRotate jprc = getJobPart();
			final Job j = jobModel;
			if (jprc.isEnabled()) {
				if (jprc.is90()) {
					return j.getInputFile().isImage() || j.isVertical();
				}
			}
		}

		return false;
	}



	@Override
	public void setModel(final Job jobModel, final JobParts jps) {
		super.setModel(jobModel, jps);
		if (null == jobModel) {
			return;
		}

		// initRotCrop needs a non-null jobModel, which the check above guarantees.
		initRotCrop();
		final Size s = jobModel.getOriginalSize();
		fxHypOrigSizeRot.setText(StringTools.toSizeString(s.width, s.height));
	}



	@Override
	protected void updateJobFromUi() {
		// Without a cut section, the flips go to the job's own rotate part. With one, they go to
		// the part from the panel's jobParts.
		if (getCutSection() == null) {
			final JobPartRotate jpr = jobModel.getJobParts().getRotateCrop();
			jpr.setFlipV(fxRotChkFlipV.isSelected());
			jpr.setFlipH(fxRotChkFlipH.isSelected());

		} else {
			final JobPartRotate jprc = getJobPart();
			jprc.setFlipV(fxRotChkFlipV.isSelected());
			jprc.setFlipH(fxRotChkFlipH.isSelected());
		}

		// The aspect values are written after the flips, and the recommended-size link is
		// refreshed last so that it shows the adjusted size that results.
		updateJobFromUiAspectRatio();
		updateRecSizeHyperlink();
	}



	private void updateJobFromUiAspectRatio() {
		final JobPartRotate jpr = getJobPart();
		jpr.setAspectRatioLocked(fxChkLockAspectRatio.isSelected());
		final int w = StringTools.parseInt(fxTxtAspectW.getText());
		final int h = StringTools.parseInt(fxTxtAspectH.getText());
		jpr.setAspect(w, h);

		// The crop rectangle is redrawn at once, so it follows the newly entered or locked ratio.
		rotCropControl.updateUiCrop();

	}



	@Override
	public void updatePreviewWithCurrentFrame() {
		try {
			rotCropControl.updatePreview(getImageForPreview());
		} catch (final Exception e) {
			JavaApplication.log(e);
		}

	}



	private void updateRecSizeHyperlink() {
		try {
			// The recommended-size link is shown only for videos and is hidden for still images.
			fxHbRecSizeRot.setVisible(!jobModel.getInputFile().isImage());
			if (jobModel.getInputFile().isImage()) {
				return;
			}

			final JobParts jps = jobModel.getJobParts();
			final Size rs = jps.getRotateCrop().getAdjustedSize();
			fxHypRecSizeRot.setText(StringTools.toSizeString(rs.width, rs.height));
		} catch (final Exception e) {
		}
	}



	@Override
	protected void updateUiFromJob() {
		try {
			// The flag is cleared in finally, so an exception while refreshing cannot leave the
			// panel stuck in model-driven mode.
			updatingUiFromJob = true;
			if (getCutSection() == null) {
				final JobPartRotate jpr = jobModel.getJobParts().getRotateCrop();
				fxRotChkFlipH.setSelected(jpr.isFlipH());
				fxRotChkFlipV.setSelected(jpr.isFlipV());
			} else {
				final JobPartRotate jprc = getJobPart();
				fxRotChkFlipH.setSelected(jprc.isFlipH());
				fxRotChkFlipV.setSelected(jprc.isFlipV());
			}

			updateUiFromJobAspectRatio();
			updateRecSizeHyperlink();
		} finally {
			updatingUiFromJob = false;
		}

	}



	private void updateUiFromJobAspectRatio() {
		if (jobModel == null) {
			return;
		}

		// The preview box is resized first, because rotation may have switched width and height.
		initRotCropUi();
		rotCropControl.initLinesOverlay();

		int posh = -1;
		int posw = -1;
		// The caret position is saved only for a focused field, where -1 means not focused. A user
		// typing in that field keeps the caret in place after its text is rewritten from the job.
		if (fxTxtAspectH.isFocused()) {
			posh = fxTxtAspectH.getCaretPosition();
		}

		fxTxtAspectH.setText(StringTools.toString(getJobPart().getAspectH()));
		if (posh >= 0) {
			fxTxtAspectH.positionCaret(posh);
		}

		if (fxTxtAspectW.isFocused()) {
			posw = fxTxtAspectW.getCaretPosition();
		}
		fxTxtAspectW.setText(StringTools.toString(getJobPart().getAspectW()));
		if (posw >= 0) {
			fxTxtAspectW.positionCaret(posw);
		}
		final boolean locked = getJobPart().isAspectRatioLocked();
		fxChkLockAspectRatio.setSelected(locked);

		try {
			// The helper is refreshed in a fixed order: first the ratio, then the crop rectangle
			// that depends on it, then the angle.
			rotCropControl.updateAspectRatio();
			rotCropControl.updateUiCrop();
			rotCropControl.updateUiAngle();
		} catch (final Exception e) {
		}
	}

}
