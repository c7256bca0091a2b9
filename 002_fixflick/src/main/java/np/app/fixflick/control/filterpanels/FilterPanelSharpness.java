/*
 * A panel for the sharpen filter that maps one slider to a JobPartSharpen strength through a fixed
 * divisor. initControls creates the slider and adds it to an FXML box. updateJobFromUi divides the
 * slider value by the divisor, and updateUiFromJob multiplies it back.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartSharpen;

public class FilterPanelSharpness extends FilterPanelBase {
	/**
	 * Divisor from slider value to strength. Slider values from 5 to 14 give strengths from 1.25
	 * to 3.5.
	 */
	private static final double MUL_SHARPENSTRENGTH = 4.0;
	@FXML
	public Label fxSharpLbStrength;

	@FXML
	public HBox fxHbSharpness;

	protected SliderWithTextField sldtxtSharpness;



	@Override
	protected void enableSubControls() {
	}



	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(final Job jm) {
		return jm.getJobParts().getSharpen().enabledProperty();
	}



	@Override
	protected Control[] getFilterControls() {
		return new Control[] { sldtxtSharpness.fxSlider };
	}



	@Override
	protected JobPartSharpen getJobPart() {
		return jobParts.getSharpen();
	}



	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpSharpen";
	}



	@Override
	protected void initControls() {
		sldtxtSharpness = SliderWithTextField.create(1.0, 1.0, 5.0, 14.0, 5.0, 0, true, false, true, 0);
		sldtxtSharpness.setTextOffsetValue(MUL_SHARPENSTRENGTH);
		fxHbSharpness.getChildren().add(sldtxtSharpness.fxRoot);

		HBox.setHgrow(sldtxtSharpness.fxRoot, Priority.ALWAYS);
	}



	@Override
	protected void updateJobFromUi() {
		// A slider value of 8 is stored as 8 / 4 = 2.0.
		getJobPart().setStrength(sldtxtSharpness.dblVal() / MUL_SHARPENSTRENGTH);
	}



	@Override
	protected void updateUiFromJob() {
		// A strength of 2.0 sets the slider back to 2.0 × 4 = 8, so the mapping round-trips
		// exactly.
		sldtxtSharpness.set(getJobPart().getStrength() * MUL_SHARPENSTRENGTH);
	}

}
