/*
 * A panel for the shake-stabilisation filter. One slider drives two job values, sensitivity and
 * smoothing frames, through fixed divisors, and a checkbox sets adaptive cropping. Each change
 * writes the job part, asks the parent to analyse the video again and recomputes the recommended
 * output size. That size is computed in a worker and then shown in a hyperlink, which, when
 * clicked, applies the size to the output settings.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartShake;
import org.op.video.job.jobparts.JobParts;
import org.opencv.core.Size;

public class FilterPanelShake extends FilterPanelBase {
	/**
	 * Divisor from slider to sensitivity: a slider value of 10 gives a sensitivity of 10 / 50 =
	 * 0.2.
	 */
	public static final double MUL_SHAKESENSITIVITY = 50.0;
	/**
	 * Divisor from slider to smoothing frames: a slider value of 10 gives 10 / 16 = 0.625.
	 */
	public static final double MUL_SHAKESMOOTH = 16.0;

	@FXML
	public CheckBox fxShakeChkAdaptive;

	@FXML
	public HBox fxHbShake;

	@FXML
	public HBox fxHbRecSizeStab;

	@FXML
	public Hyperlink fxHypRecSizeStab;

	@FXML
	public Hyperlink fxHypOrigSizeStab;

	protected SliderWithTextField sldtxtShake;



	@Override
	protected void enableSubControls() {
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
	public void fxHandleHypRecSizeStab() {
		try {
			final Size ss = getJobPart().getRecommendedSize();
			jobModel.getOutputSettings().setOutSize(ss);
		} catch (final Exception ex) {
			// jobModel is null
		}
	}



	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(final Job jm) {
		return jm.getJobParts().getShake().enabledProperty();
	}



	@Override
	protected Control[] getFilterControls() {
		return new Control[] { fxShakeChkAdaptive, sldtxtShake.fxSlider };
	}



	@Override
	protected JobPartShake getJobPart() {
		return jobParts.getShake();
	}



	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpShake";
	}



	@Override
	protected void initControls() {
		sldtxtShake = SliderWithTextField.create(1.0, 1.0, 1.0, 20.0, 10.0, 0, true, false, true, 0);
		fxHbShake.getChildren().add(sldtxtShake.fxRoot);
		// Double-clicking the slider resets it to 10, the same value it starts at.
		sldtxtShake.setDoubleClickDefaultValue(10.0);
		sldtxtShake.setTextOffsetValue(0);

		HBox.setHgrow(sldtxtShake.fxRoot, Priority.ALWAYS);
	}



	@Override
	public void setModel(final Job jobModel, final JobParts jps) {
		super.setModel(jobModel, jps);
		if (null == jobModel) {
			return;
		}

		final Size s = jobModel.getOriginalSize();
		fxHypOrigSizeStab.setText(StringTools.toSizeString(s.width, s.height));
	}



	@Override
	protected void updateJobFromUi() {
		final JobPartShake jps = getJobPart();

		jps.setAdaptiveCrop(fxShakeChkAdaptive.isSelected());
		jps.setSensitivity(sldtxtShake.fxSlider.getValue() / MUL_SHAKESENSITIVITY);
		jps.setSmoothNrFrames(sldtxtShake.fxSlider.getValue() / MUL_SHAKESMOOTH);
		// Stabilisation depends on these values, so the video is analysed again before the
		// recommended size is recomputed.
		parent.analyzeVideo(false, false);
		updateRecSizeHyperlink();
	}



	protected void updateRecSizeHyperlink() {
		try {
			// The worker's result is passed through this shared Size. The second runnable reads
			// the width and height that the first one wrote, so it depends on running after it.
			final Size ss = new Size(0.0, 0.0);
			FxTools.runInWorker(new Runnable() {
				@Override
				public void run() {
					final Size s = getJobPart().getRecommendedSize();
					ss.width = s.width;
					ss.height = s.height;
				}

			}, new Runnable() {
				@Override
				public void run() {
					fxHypRecSizeStab.setText(StringTools.toSizeString(ss.width, ss.height));
				}
			});
		} catch (final Exception e) {
		}
	}



	@Override
	protected void updateUiFromJob() {
		final JobPartShake jps = getJobPart();
		fxShakeChkAdaptive.setSelected(jps.isAdaptiveCrop());
		// Only sensitivity is read back, and multiplying by 50 restores the slider exactly: 0.2
		// becomes 10. Smoothing is derived again from that same slider value on the next write.
		sldtxtShake.fxSlider.setValue(jps.getSensitivity() * MUL_SHAKESENSITIVITY);
		updateRecSizeHyperlink();
	}

}
