/*
 * Controller for the output settings: format and quality, output size, deinterlacing, audio mute
 * and volume, a background music file and audio export. updateUiFromJob copies the job and its
 * output settings into the controls. updateJobFromUi copies them back and then asks the parent to
 * re-analyze the video. setModel builds the format list helper and decides which audio controls
 * are enabled and whether the codec warning stays. Many @FXML fields are null-checked, since a
 * field stays null when the loaded FXML has no element with that id.
 */
package np.app.fixflick.control.filterpanels;

import java.io.File;

import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.ListOutputHelper;
import np.app.fixflick.tools.AudioExport;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.converting.VideoAudioExtractorMp3;
import org.op.video.converting.VideoAudioExtractorOriginal;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;
import org.op.video.processor.ffmpeg.meta.AudioStreamInfo;
import org.opencv.core.Size;

public class OutPanelOutput extends OutPanelBase {

	@FXML
	public VBox fxVbOutputVideoStuff;
	@FXML
	public VBox fxVbOutputContainer;

	@FXML
	public Label fxLabelQuality;
	@FXML
	public Label fxLbQualityHint;
	@FXML
	public Label fxLbExpectedSize;

	@FXML
	public Label fxLblAudioWarn;

	@FXML
	public Label fxLbSize;
	@FXML
	public Label fxLbSizeX;
	@FXML
	public Control fxLbSizeReset;
	@FXML
	public CheckBox fxChkDeinterlace;

	@FXML
	public CheckBox fxAudioChkMute;
	@FXML
	public GridPane fxGridMusic;
	@FXML
	public ChoiceBox<String> fxCbFormat;
	@FXML
	public HBox fxHbQuality;
	@FXML
	public HBox fxHbAudioVolumeSlider;
	@FXML
	public TextField fxTxtWidth, fxTxtHeight;
	@FXML
	public Hyperlink fxHyMusic;

	public SliderWithTextField sldtxtQuality;
	public SliderWithTextField sldtxtAudioVolume;

	@FXML
	public Button fxBtnExpAudioMp3;
	@FXML
	public Button fxBtnExpAudioOriginal;

	ListOutputHelper listOutHelper;

	/**
	 * MP3 export needs only an audio stream, while original export also needs a decoder and a
	 * decoder format. With no stream, the mp3 flag is set false before getDecoder throws, so both
	 * buttons end disabled. Any exception keeps whichever flags were already assigned.
	 */
	private void enabaleAudioExportButtons() {
		boolean mp3 = false;
		boolean orig = false;
		try {
			AudioStreamInfo audio = jobModel.getVideoInfo().getAudio();
			mp3 = audio != null;
			boolean hasDecoder = audio.getDecoder() != null;
			boolean hasFormat = audio.getDecoderFormat() != null;
			orig = mp3 && hasDecoder && hasFormat;
		} catch (Exception e) {
		}
		if (null != fxBtnExpAudioMp3) {
			fxBtnExpAudioMp3.setDisable(!mp3);
		}
		if (null != fxBtnExpAudioOriginal) {
			fxBtnExpAudioOriginal.setDisable(!orig);
		}
	}

	protected void enableAudioOptionControls() {
		// Image inputs leave the music grid untouched. Otherwise music can be set only when audio
		// is not muted, video info is known, and there is either no audio stream or a decodable
		// one; checking mute, for example, disables the grid.
		if (jobModel != null && !jobModel.getInputFile().isImage()) {
			Job j = jobModel;
			boolean canSetMusic = !fxAudioChkMute.isSelected() &&
					jobModel != null &&
					j.getVideoInfo() != null &&
					(j.getVideoInfo().getAudio() == null || j.getVideoInfo().getAudio().isDecodable());
			fxGridMusic.setDisable(!canSetMusic);
		}
	}

	@Override
	protected void enableControls() {
	}

	@Override
	public void enableRootFromChk() {
		super.enableRootFromChk();
		enableAudioOptionControls();
	}

	/**
	 * Cancelling the dialog returns null and changes nothing. A chosen file's absolute path
	 * becomes the music stream, its folder is remembered, and the UI is refreshed.
	 */
	@FXML
	public void fxHandleBtnBrowseMusic() {
		try {
			FileChooser fileChooser = FileChooserManager.createFileChooser(false, false, true);

			File f = fileChooser.showOpenDialog(FxApp.getApp().getMainStage());
			if (f != null && f.exists()) {
				jobModel.getOutputSettings().setMusicStream(f.getAbsolutePath());
				FileChooserManager.saveOpenedDir(f, 56);
				updateUi();
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@FXML
	public void fxHandleBtnExpAudioMp3() {
		VideoAudioExtractorMp3 vae = new VideoAudioExtractorMp3(jobModel);
		new AudioExport().export(vae);
	}

	@FXML
	public void fxHandleBtnExpAudioOriginal() {
		VideoAudioExtractorOriginal vae = new VideoAudioExtractorOriginal(jobModel);
		new AudioExport().export(vae);
	}

	@FXML
	public void fxHandleBtnRemoveMusic() {
		jobModel.getOutputSettings().setMusicStream(null);
		updateUi();
	}

	@FXML
	public void fxHandleBtnResetSize() {
		// Restores the job's original frame size as the output size, then refreshes the fields
		// from the job.
		Job jm = getJobModel();
		Size os = jm.getOriginalSize();
		jm.getOutputSettings().setOutSize(os);

		updateUi();
	}

	@FXML
	public void fxHandleChkMute() {
		enableAudioOptionControls();
	}

	@FXML
	public void fxHandleHyMusic() {
		// The link text is either the music path or the "none2" label; it opens only when a file
		// exists at that text, and errors are ignored.
		try {
			File f = new File(fxHyMusic.getText());
			if (f.exists()) {
				FxBrowser.navigate(f.toURI().toString());
			}
		} catch (Exception e) {
		}
	}

	@Override
	protected Control[] getFilterControls() {
		// Reads the sliders created in initControls, so it must not run before that.
		return new Control[] {
				fxAudioChkMute,
				fxChkDeinterlace,
				fxCbFormat,
				sldtxtQuality.fxSlider,
				fxTxtHeight,
				fxTxtWidth,
				sldtxtAudioVolume.fxSlider

		};
	}

	public ListOutputHelper getListOutHelper() {
		return listOutHelper;
	}

	@Override
	protected String getTpUiBindId() {
		return "FiltersPanel.fxTpOutput";
	}

	@Override
	protected void initControls() {
		sldtxtQuality = SliderWithTextField.create(1, 1, 1, 100, 85, 0, true, false, true, 0);
		fxHbQuality.getChildren().add(sldtxtQuality.fxRoot);
		sldtxtQuality.setTextOffsetValue(0);
		HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);
		// The volume slider goes back to 1 on double-click, and it is added only when the layout
		// has a box for it; the quality box is assumed present.
		sldtxtAudioVolume = SliderWithTextField.create(0.01, 0.01, 0, 1, 1, 0, true, false, false, 2);
		sldtxtAudioVolume.setDoubleClickDefaultValue(1d);
		sldtxtAudioVolume.setTextOffsetValue(0);
		if (null != fxHbAudioVolumeSlider) {
			fxHbAudioVolumeSlider.getChildren().add(sldtxtAudioVolume.fxRoot);
			HBox.setHgrow(sldtxtAudioVolume.fxRoot, Priority.ALWAYS);
		}
	}

	@Override
	public void setModel(Job jobModel, JobParts jps) {
		super.setModel(jobModel, jps);
		// This runs before the null check; with no job, the lookup throws inside and both export
		// buttons are disabled.
		enabaleAudioExportButtons();
		if (jobModel != null) {
			updateUi(); // to show current music file

			if (null != fxCbFormat) {
				// The format box stays disabled while a new helper is built and initialized, and
				// each call replaces the previous helper.
				fxCbFormat.setDisable(true);
				listOutHelper = new ListOutputHelper(
						fxCbFormat, sldtxtQuality, fxLabelQuality, fxLbExpectedSize, fxLbQualityHint, jobModel);
				listOutHelper.init();
				fxCbFormat.setDisable(false);
			}
			showHideLblAudioWarn();
		}
		enableAudioOptionControls();
	}

	/**
	 * When audio is not decodable, the "audiowarn" label text gets the upper-cased decoder format
	 * in place of #CODEC#. For decodable audio, a missing stream or any error, the label is passed
	 * to FxTools.removeControlFromParent. Nothing happens when there is no job or no label.
	 */
	private void showHideLblAudioWarn() {
		boolean show = true;
		if (jobModel != null && fxLblAudioWarn != null) {

			try {
				AudioStreamInfo audio = jobModel.getVideoInfo().getAudio();
				if (!audio.isDecodable()) {
					String str = JavaApplication.getLabel("audiowarn")
							.replace("#CODEC#", audio.getDecoderFormat().toUpperCase());
					fxLblAudioWarn.setText(str);
				} else {
					show = false;
				}
			} catch (Exception ex) {
				// ignore
				show = false;
			}

			if (!show) {
				FxTools.removeControlFromParent(fxLblAudioWarn);
			}

		}
	}

	@Override
	protected void updateJobFromUi() {
		// Fields are copied in order: deinterlace, size, format, quality and mute, then the parent
		// re-analysis, then the audio volume.
		if (null != fxChkDeinterlace) {
			jobModel.setInterlaced(fxChkDeinterlace.isSelected());
		}
		updateJobOutSizeFromUi();
		if (null != fxCbFormat) {
			jobModel.metaProps.outFormat.set(fxCbFormat.getSelectionModel().getSelectedItem());
		}
		jobModel.metaProps.outQuality.set((int) sldtxtQuality.fxSlider.getValue());
		if (null != fxAudioChkMute) {
			jobModel.getOutputSettings().removeAudioProperty().set(fxAudioChkMute.isSelected());
		}
		if (null != parent) {
			parent.analyzeVideo(false, false);
		}
		if (null != sldtxtAudioVolume) {
			jobModel.getOutputSettings().setAudioVolume(sldtxtAudioVolume.fxSlider.getValue());
		}
	}

	/**
	 * Both fields must be non-empty and parse to non-zero values. With fields at 640 x 480 and a
	 * job at 320 x 240, only the width branch runs: outWidth becomes 640, both fields are refilled
	 * from the job, and the recursive pass finds them equal and stops. So a typed height is
	 * applied only when the width already matches the job.
	 */
	private void updateJobOutSizeFromUi() {
		if (fxTxtWidth.getText().length() > 0 && fxTxtHeight.getText().length() > 0) {
			int w = StringTools.parseInt(fxTxtWidth.getText());
			int h = StringTools.parseInt(fxTxtHeight.getText());

			if (w != 0 && h != 0) {
				if (jobModel.metaProps.outWidth.get() != w) {
					jobModel.metaProps.outWidth.set(w);
					fxTxtHeight.setText("" + jobModel.metaProps.outHeight.get());
					fxTxtWidth.setText("" + jobModel.metaProps.outWidth.get());
					updateJobOutSizeFromUi();
				} else if (jobModel.metaProps.outHeight.get() != h) {
					jobModel.metaProps.outHeight.set(h);
					fxTxtHeight.setText("" + jobModel.metaProps.outHeight.get());
					fxTxtWidth.setText("" + jobModel.metaProps.outWidth.get());
					updateJobOutSizeFromUi();
				}
			}

		}
	}

	@Override
	protected void updateUiFromJob() {
		if (null != fxChkDeinterlace) {
			fxChkDeinterlace.setSelected(jobModel.isInterlaced());
		}
		if (null != fxCbFormat) {
			fxCbFormat.getSelectionModel().select(jobModel.metaProps.outFormat.get());
		}
		sldtxtQuality.fxSlider.setValue(jobModel.metaProps.outQuality.get());
		if (null != fxAudioChkMute) {
			fxAudioChkMute.setSelected(jobModel.getOutputSettings().removeAudioProperty().get());
		}

		FxTools.updateTextFieldKeepingCaret(fxTxtHeight, StringTools.toString(jobModel.metaProps.outHeight.get()));
		FxTools.updateTextFieldKeepingCaret(fxTxtWidth, StringTools.toString(jobModel.metaProps.outWidth.get()));
		// The music link shows the stream path only when that file is readable, and the "none2"
		// label otherwise.
		String music = JavaApplication.getLabel("none2");
		OutputSettings ops = jobModel.getOutputSettings();
		if (ops.isMusicStreamFileReadable()) {
			music = ops.getMusicStream();
		}
		if (null != fxHyMusic) {
			fxHyMusic.setText(music);
		}

		if (null != sldtxtAudioVolume) {
			sldtxtAudioVolume.fxSlider.setValue(ops.getAudioVolume());
		}

		try {
			// Mute is locked when the audio can neither be decoded nor copied; a failing check
			// leaves the box as it was.
			fxAudioChkMute.setDisable(ops.hasNonDecodableAudioAndCannotCopy());
		} catch (Exception e) {
		}
		enableControls();
	}

}
