/*
 * Binds the speed job part to a panel whose speed and output-fps widgets are built by a helper
 * once a job model is set. setModel runs the base setup and then builds the helper from the speed
 * and fps boxes, the job and the cut section. Without a cut section, the helper is also linked to
 * the parent's output list. Moving values between slider and job goes through the helper and is
 * skipped while it is null. The UI is refreshed from the job only when a cut section exists.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.ListSpeedFpsHelper;

import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartSpeed;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelSpeed extends FilterPanelBase {

	ListSpeedFpsHelper listSpeedFpsHelper = null;

	@FXML
	public GridPane fxGridSpeed;

	@FXML
	public HBox fxHboxSpeed;

	@FXML
	public HBox fxHboxFps;

	@FXML
	public HBox fxHboxFpsContainer;
	@FXML
	public Label fxSpeedLbl1;

	@FXML
	public Label fxSpeedLbl2;

	@FXML
	public Label fxSpeedLbl3;

	@FXML
	public Control fxSpeedLblResetFps;

	@Override
	protected void enableSubControls() {
	}

	@FXML
	public void fxHandleBtnResetFps() {
		// The job's own fps becomes the output fps, so the output rate matches the input again
		// before the panel is refreshed.
		double fps = jobModel.getFps();
		jobModel.getOutputSettings().setOutFps(fps);
		updateUiFromJob();
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return jm.getJobParts().getSpeed().enabledProperty();
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[0];
	}

	@Override
	protected JobPartSpeed getJobPart() {
		return jobParts.getSpeed();
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpSpeed";
	}

	@Override
	protected void initControls() {
	}

	private void initSpeedHelper() {
		// setModel can arrive with no job, and the helper needs one, so the helper stays null and
		// both update methods then do nothing.
		if (jobModel == null)
			return;

		listSpeedFpsHelper = new ListSpeedFpsHelper( //
				fxHboxSpeed //
				, fxHboxFps //
				, jobModel //
				, getCutSection() //
		);

		// Only a panel without a cut section gets the parent's output list.
		if (getCutSection() == null) {
			listSpeedFpsHelper.setListOutput(parent.getListOutHelper());
		}
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		initSpeedHelper();
	}

	@Override
	protected void updateJobFromUi() {
		if (null != listSpeedFpsHelper) {
			getJobPart().setSpeed(listSpeedFpsHelper.getSpeedSliderValue());
		}
	}

	@Override
	protected void updateUiFromJob() {
		// Both checks are needed: without a cut section the slider is never set from the job here,
		// and before setModel the helper does not exist yet.
		if (getCutSection() != null && null != listSpeedFpsHelper) {
			listSpeedFpsHelper.setSpeedSlider(getJobPart().getSpeed());
		}
	}
}
