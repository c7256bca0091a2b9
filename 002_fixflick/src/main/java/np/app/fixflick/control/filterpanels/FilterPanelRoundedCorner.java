/*
 * A panel for the rounded-corners filter that binds a radius slider and a colour picker to a
 * JobPartRoundedCorners. Both controls are created in code and added to FXML-provided boxes in
 * initControls. They must exist before getFilterControls, updateJobFromUi or updateUiFromJob use
 * them.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.paint.Color;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartRoundedCorners;
import org.op.video.tools.FxCvTools;

public class FilterPanelRoundedCorner extends FilterPanelBase {
	@FXML
	public HBox fxHbRcRadius;

	@FXML
	public HBox fxHbCpRounded;
	private ColorPicker cpRoundedCorners;
	private SliderWithTextField sldtxtRoundedRadius;



	@Override
	protected void enableSubControls() {
	}



	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(final Job jm) {
		return jm.getJobParts().getRoundedCorners().enabledProperty();
	}



	@Override
	protected Control[] getFilterControls() {
		// These controls are created in initControls, so calling this earlier would dereference
		// null fields.
		return new Control[] { sldtxtRoundedRadius.fxSlider, cpRoundedCorners };
	}



	@Override
	protected JobPartRoundedCorners getJobPart() {
		return jobParts.getRoundedCorners();
	}



	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpRounded";
	}



	@Override
	protected void initControls() {
		cpRoundedCorners = FxTools.createColorPicker(fxHbCpRounded, false);
		sldtxtRoundedRadius = SliderWithTextField.create(0.01, 0.01, 0.0, 1.0, 0.0, 0, true, false, false, 2);
		// Double-clicking the slider resets the radius to 0.0.
		sldtxtRoundedRadius.setDoubleClickDefaultValue(0.0);
		sldtxtRoundedRadius.setTextOffsetValue(0);
		fxHbRcRadius.getChildren().add(sldtxtRoundedRadius.fxRoot);

		HBox.setHgrow(sldtxtRoundedRadius.fxRoot, Priority.ALWAYS);
	}



	@Override
	protected void updateJobFromUi() {
		final JobPartRoundedCorners jprc = getJobPart();
		// The slider value goes into the job unscaled, and updateUiFromJob reads it back the same
		// way.
		jprc.setRadius(sldtxtRoundedRadius.fxSlider.getValue());
		// The job stores an AWT colour, so the JavaFX picker value is converted.
		jprc.setColor(FxTools.getAwtColorFromFx(cpRoundedCorners.getValue()));
	}



	@Override
	protected void updateUiFromJob() {
		final JobPartRoundedCorners jprc = getJobPart();
		sldtxtRoundedRadius.fxSlider.setValue(jprc.getRadius());
		// This converts the AWT colour back to a JavaFX one, the reverse of what updateJobFromUi
		// does.
		final Color col = FxCvTools.getFxColorFromAwt(jprc.getColor());
		cpRoundedCorners.setValue(col);
	}

}
