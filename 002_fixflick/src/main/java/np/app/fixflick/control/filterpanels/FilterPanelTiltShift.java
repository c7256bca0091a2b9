/*
 * Edits the tilt-shift job part through a strength slider and two checkboxes. It also hands its
 * preview image, direction buttons and button rows to a TiltShiftControl built with this panel,
 * which draws and steers the preview. initControls sets rotate icons on the left and right buttons
 * and adds the strength slider, whose double-click default is 30. setModel then runs the base
 * setup and initTiltShift, which sizes the preview to the job's original frame fitted into the
 * preview bounds, pins the surrounding panes to that size and renders the job thumbnail. The
 * update button renders the preview again from the player's current image.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;

import np.app.fixflick.control.TiltShiftControl;

import org.op.opencv.CvTools;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartTiltShift;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.Image2Process;
import org.opencv.core.Size;

public class FilterPanelTiltShift extends FilterPanelBase implements ITiltShiftControllable {

	private SliderWithTextField sldtxtTiltShiftStrength;

	@FXML
	public ScrollPane fxScrTiltShift;

	@FXML
	public StackPane fxSpTiltShift;

	@FXML
	public ImageView fxTiltShiftImg;

	@FXML
	public HBox fxHbTiltShiftStrength;

	@FXML
	public HBox fxHboxTiltShift1;

	@FXML
	public HBox fxHboxTiltShift2;

	@FXML
	public HBox fxHboxTiltShift3;

	@FXML
	public Button fxBtnTsCenter;

	@FXML
	public Button fxBtnTsTop;

	@FXML
	public Button fxBtnTsLeft;

	@FXML
	public Button fxBtnTsBottom;

	@FXML
	public Button fxBtnTsRight;

	@FXML
	public CheckBox fxChkTsHiQ;

	@FXML
	public CheckBox fxChkTsZoom;

	/**
	 * Built with this panel when the object is created, but initialize is called only in
	 * initTiltShift, once a job model exists.
	 */
	TiltShiftControl tiltShiftControl = new TiltShiftControl(this);
	private final Image imgRotUp = new Image(AppFace.get().getImageResource( //
			"icon-rotup.png").toExternalForm() //
	);
	private final Image imgRotDn = new Image(AppFace.get().getImageResource( //
			"icon-rotdn.png").toExternalForm() //
	);

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnUpdateTiltShift() {
		try {
			// A failed render is logged rather than thrown, so a bad frame does not break the
			// button handler.
			tiltShiftControl.updatePreview(getEditor().getPlayer().getCurrentImage());
		} catch (Exception e) {
			JavaApplication.log(e);
		}
	}

	@Override
	public Button getBtnTsBottom() {
		return fxBtnTsBottom;
	}

	@Override
	public Button getBtnTsCenter() {
		return fxBtnTsCenter;
	}

	@Override
	public Button getBtnTsLeft() {
		return fxBtnTsLeft;
	}

	@Override
	public Button getBtnTsRight() {
		return fxBtnTsRight;
	}

	@Override
	public Button getBtnTsTop() {
		return fxBtnTsTop;
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getTiltShift().enabledProperty();
	}

	/**
	 * Strength slider and both checkboxes are the controls whose changes count as filter edits.
	 */
	@Override
	protected Control[] getFilterControls() {
		return new Control[] { //
				sldtxtTiltShiftStrength.fxSlider //
				, fxChkTsHiQ //
				, fxChkTsZoom //
		};
	}

	@Override
	public HBox getHboxTiltShift1() {
		return fxHboxTiltShift1;
	}

	@Override
	public HBox getHboxTiltShift2() {
		return fxHboxTiltShift2;
	}

	@Override
	public HBox getHboxTiltShift3() {
		return fxHboxTiltShift3;
	}

	@Override
	protected JobPartTiltShift getJobPart() {
		return jobParts.getTiltShift();
	}

	@Override
	public ImageView getTiltShiftImg() {
		return fxTiltShiftImg;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpTiltShift";
	}

	@Override
	protected void initControls() {
		FxTools.setButtonImage(fxBtnTsLeft, imgRotUp);
		FxTools.setButtonImage(fxBtnTsRight, imgRotDn);

		sldtxtTiltShiftStrength = SliderWithTextField.create( //
				1, 1, 1 //
				, 100, 30 //
				, 0, true, false, true //
				, 0);
		sldtxtTiltShiftStrength.setDoubleClickDefaultValue(30);
		sldtxtTiltShiftStrength.setTextOffsetValue(0.0);
		fxHbTiltShiftStrength.getChildren().add(sldtxtTiltShiftStrength.fxRoot);
		HBox.setHgrow(sldtxtTiltShiftStrength.fxRoot, Priority.ALWAYS);
	}

	private void initTiltShift() {
		try {
			// The original frame size is fitted into the preview bounds reported by
			// filtPreviewGetter; w and h truncate the result to whole pixels.
			int tsFitH = filtPreviewGetter.getFilterPreviewImageFitHeight();
			int tsFitW = filtPreviewGetter.getFilterPreviewImageFitWidth();
			Size s = CvTools.fitIn(jobModel.getOriginalSize().width, jobModel.getOriginalSize().height, tsFitW, tsFitH);
			int w = (int) (s.width);
			int h = (int) (s.height);
			fxTiltShiftImg.setFitWidth(w);
			fxTiltShiftImg.setFitHeight(h);

			// Min, max and preferred width are all set to w, so layout can neither stretch nor
			// shrink these regions away from the image width.
			Region[] controls1 = new Region[] { fxSpTiltShift, fxHboxTiltShift2, fxHboxTiltShift3, fxScrTiltShift };
			for (Region c : controls1) {
				c.setMaxWidth(w);
				c.setMinWidth(w);
				c.setPrefWidth(w);
			}

			// Only the stack pane and scroll pane are locked to the image height; the button rows
			// keep their own heights.
			Region[] controls2 = new Region[] { fxSpTiltShift, fxScrTiltShift };
			for (Region c : controls2) {
				c.setMaxHeight(h);
				c.setMinHeight(h);
				c.setPrefHeight(h);
			}

			fxScrTiltShift.setPrefViewportWidth(w);
			fxScrTiltShift.setPrefViewportHeight(h);

			tiltShiftControl.initialize();
			// The thumbnail matrix is cloned, so preview processing works on a copy and leaves the
			// job's thumbnail unchanged.
			tiltShiftControl.updatePreview(new Image2Process(0, 0, jobModel.getThumbnail().mat.clone(), jobModel));

		} catch (Exception ex) {
			JavaApplication.log(ex);
		}

	}

	@Override
	public boolean isSetImage() {
		return true;
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		initTiltShift();
	}

	@Override
	protected void updateJobFromUi() {
		JobPartTiltShift jpts = getJobPart();

		// The slider value is a double and is truncated, for example 30.7 is stored as 30.
		jpts.setStrength((int) (sldtxtTiltShiftStrength.fxSlider.getValue()));
		jpts.setHiQuality(fxChkTsHiQ.isSelected());
		jpts.setZoom(fxChkTsZoom.isSelected());
	}

	@Override
	protected void updateUiFromJob() {
		JobPartTiltShift jpts = getJobPart();

		// Writes the three job values back into the same controls that updateJobFromUi reads, so
		// the two methods mirror each other.
		sldtxtTiltShiftStrength.fxSlider.setValue(jpts.getStrength());
		fxChkTsHiQ.setSelected(jpts.isHiQuality());
		fxChkTsZoom.setSelected(jpts.isZoom());
	}
}
