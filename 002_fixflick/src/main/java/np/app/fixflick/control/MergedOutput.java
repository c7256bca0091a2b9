/*
 * Dialog for the output settings of a merged video: format, quality, size, fps, image duration,
 * audio removal, music and volume. show loads the FXML, passes the job and options to setData,
 * then shows it. init builds the sliders, binds the controls to the job's properties, then
 * restores the settings last stored in the misc data store, so restored values reach the job
 * through those bindings. Closing unbinds and stores the current values again as XML; the start
 * button runs the caller's action.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.InputStream;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.util.StringConverter;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.PropertyBinding;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.misc.IntStringConverter;
import org.op.tools.misc.StringTools;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.copypaste.JobXml;
import org.opencv.core.Size;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * A class to handle common video output settings
 */
public class MergedOutput extends PseudoModalDialog {

	/**
	 * A null job shows nothing; setData runs before show so that init finds the job and flags in
	 * place.
	 */
	public static void show(Job j, boolean hasPhotos, boolean hasDeflickering, Runnable runOnOk) {
		if (j == null)
			return;
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("MergedOutput"));
		MergedOutput ed = (MergedOutput) fxrc.controller;
		ed.setData(j, hasPhotos, hasDeflickering, runOnOk);
		ed.show(fxrc, JavaApplication.getLabel("merge2"), true);
	}

	@FXML
	public CheckBox fxChkRemAudio;
	@FXML
	public ChoiceBox<String> fxCbFormat;
	@FXML
	public HBox fxHbSlider;
	@FXML
	public HBox fxHbImgDur;
	@FXML
	public HBox fxHbFps;

	Job job = null;
	private Runnable runOnOk = null;
	protected SliderWithTextField sldtxtQuality;
	protected SliderWithTextField sldTxtImgDur;

	protected SliderWithTextField sldTxtVolume;

	@FXML
	public HBox fxHbMusic;

	@FXML
	public HBox fxHbVolume;

	@FXML
	public TextField fxTxtWidth;
	@FXML
	public TextField fxTxtHeight;

	@FXML
	public Label fxLabelQuality;
	@FXML
	public Label fxLbImgDur;
	@FXML
	public Label fxLbWarnNoDeflicker;
	@FXML
	public Label fxLblExpectedFileSize;

	@FXML
	public Label fxLbQualityHint;
	@FXML
	public Hyperlink fxHyMusic;

	@FXML
	public Button fxBtnStart;

	/**
	 * Output size the job had when the dialog opened; the reset button writes it back.
	 */
	private Size recommendedSize = new Size(1, 1);
	private boolean hasPhotos = false;
	private boolean hasDeflickering = false;

	/*
	 * store the volume of the slider into the output settings of the job
	 */
	ChangeListener<Number> changeLstOutVol = new ChangeListener<Number>() {
		@Override
		public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
			double val = observable.getValue().doubleValue();
			job.getOutputSettings().setAudioVolume(val);
		}
	};

	private void bind() {
		if (job != null) {
			// Width and height text go through an int converter built with bounds 1 and 10000.
			StringConverter<Number> converterInt = new IntStringConverter(1, 10000);
			PropertyBinding.bindBidirectional(fxTxtWidth.textProperty(), job.metaProps.outWidth, converterInt);
			PropertyBinding.bindBidirectional(fxTxtHeight.textProperty(), job.metaProps.outHeight, converterInt);
			OutputSettings ops = job.getOutputSettings();
			PropertyBinding.bindBidirectional(fxChkRemAudio.selectedProperty(), ops.removeAudioProperty());
			PropertyBinding.bindBidirectional(sldTxtImgDur.fxSlider.valueProperty(), ops.imageOutputAsVideoDurationSProperty());
			PropertyBinding.bindBidirectional(sldtxtQuality.fxSlider.valueProperty(), job.metaProps.outQuality);
			PropertyBinding.bindBidirectional(fxCbFormat.valueProperty(), job.metaProps.outFormat);
			// Volume is not bound: this listener copies slider changes one way into the job's
			// output settings.
			sldTxtVolume.fxSlider.valueProperty().addListener(changeLstOutVol);
		}
	}

	@Override
	protected void close() {
		// Unbinding detaches the controls from the job first; saveUsedSettings still reads the
		// format and slider values directly from the controls.
		unbind();
		saveUsedSettings();
		super.close();
	}

	@FXML
	public void fxHandleBtnBrowseMusic() {
		try {
			FileChooser fileChooser = FileChooserManager.createFileChooser(false, false, true);
			File f = fileChooser.showOpenDialog(FxApp.getApp().getMainStage());
			// Only an existing file is taken; the chosen folder is remembered for the next
			// chooser.
			if (f != null && f.exists()) {
				job.getOutputSettings().setMusicStream(f.getAbsolutePath());
				FileChooserManager.saveOpenedDir(f, 56);
				updateMusicHyperlinkFromJob();
			}

			// Runs even when the chooser was cancelled, storing the current values again.
			saveUsedSettings();
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}

	}

	@FXML
	public void fxHandleBtnRemoveMusic() {
		// An empty string clears the music path; the hyperlink is then refreshed from the job.
		job.getOutputSettings().setMusicStream("");
		saveUsedSettings();
		updateMusicHyperlinkFromJob();
	}

	@FXML
	public void fxHandleBtnResetSize() {
		try {
			// recommendedSize is the copy taken in setData; errors are printed, not logged.
			job.getOutputSettings().setOutSize(recommendedSize);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/*
	 * Runs the action given when the dialog was shown
	 */
	@FXML
	public void fxHandleBtnStart() {
		// runOnOk comes from show; this handler does not close the dialog.
		runOnOk.run();
	}

	@FXML
	public void fxHandleHyMusic() {
		try {
			// The link text holds either the music path or the none label; the exists check skips
			// the label case, and exceptions are ignored.
			File f = new File(fxHyMusic.getText());
			if (f.exists()) {
				FxBrowser.navigate(f.toURI().toString());
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void init() {
		initControls();
	}

	private void initControls() {
		fxChkRemAudio.selectedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
				fxHbMusic.setDisable(fxChkRemAudio.isSelected());
				fxHbVolume.setDisable(fxChkRemAudio.isSelected());
			}
		});
		initSliders();
		// initSliders must run first because the helper receives the quality slider.
		ListOutputHelper loh = new ListOutputHelper(fxCbFormat, sldtxtQuality, fxLabelQuality, fxLblExpectedFileSize, fxLbQualityHint,
				job);
		loh.init();
		// Binding comes before restoring so restored slider, format, size and audio values flow
		// into the job.
		bind();
		restoreUsedSettings();

		// if we dont have photos, disable the handle for image duration
		fxHbImgDur.setDisable(!hasPhotos);
		fxLbImgDur.setDisable(!hasPhotos);

		// The helper is given the fps row and the job and is not kept; the loop below styles
		// whatever the row then holds.
		new ListSpeedFpsHelper(null, fxHbFps, job, null);
		// apply some styles to make the controls smaller
		for (Node c : fxHbFps.getChildren()) {
			c.getStyleClass().add("font12");
		}
		// The warning is visible only when the caller reports deflickering.
		fxLbWarnNoDeflicker.setVisible(hasDeflickering);

	}

	private void initSliders() {
		// Quality slider runs from 1 to 100 in steps of 1, starting at the job's current quality.
		sldtxtQuality = SliderWithTextField.create(1, 1, 1, 100, job.metaProps.outQuality.get(), 0, true, false, true, 0);
		fxHbSlider.getChildren().add(sldtxtQuality.fxRoot);
		sldtxtQuality.setTextOffsetValue(0);
		sldtxtQuality.fxTextField.getStyleClass().add("font9");
		HBox.setHgrow(sldtxtQuality.fxRoot, Priority.ALWAYS);

		// image duration of output slider
		sldTxtImgDur = SliderWithTextField.create(0.1, 0.1, 0.1, 10, job.getOutputSettings().getImageOutputAsVideoDurationS(), 0, true,
				false, false, 1);
		fxHbImgDur.getChildren().add(sldTxtImgDur.fxRoot);
		sldTxtImgDur.setDoubleClickDefaultValue(1.0);
		sldTxtImgDur.setTextOffsetValue(0);
		sldTxtImgDur.fxTextField.getStyleClass().add("font9");
		HBox.setHgrow(sldTxtImgDur.fxRoot, Priority.ALWAYS);

		// output volume slider
		sldTxtVolume = SliderWithTextField.create(0.01, 0.01, 0.0, 1.0, 1.0, 0, true, false, false, 2);
		// Volume runs from 0.0 to 1.0 and starts at 1.0; a double-click resets it to 1.0.
		sldTxtVolume.setDoubleClickDefaultValue(1.0);
		sldTxtVolume.setTextOffsetValue(0);
		sldTxtVolume.fxTextField.getStyleClass().add("font9");
		fxHbVolume.getChildren().add(sldTxtVolume.fxRoot);
		HBox.setHgrow(sldTxtVolume.fxRoot, Priority.ALWAYS);

	}

	@Override
	protected boolean isPreventCloseApp() {
		return false;
	}

	/*
	 * Restores the output settings the user last used, as stored by
	 * saveUsedSettings().
	 */
	private void restoreUsedSettings() {
		try {
			// Dummy helper object.
			OutputSettings os = new OutputSettings(null);
			// A settings object with a null job receives the parsed values without touching the
			// real job.
			os.setKeepAspectRatio(false);
			JobXml jx = new JobXml();

			// Option 68 is the slot saveUsedSettings writes.
			String optionXml = MiscDataStore.getInstance().getOption(68);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			// The parser rejects any DOCTYPE declaration, so stored text containing one fails to
			// parse and is logged.
			dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputStream is = StringTools.getInputStream(optionXml);
			Document dom = db.parse(is);
			NodeList children = dom.getDocumentElement().getChildNodes();
			// saveUsedSettings wraps its XML in an xml root, so the root's first child is the
			// settings element read here.
			jx.parseOutputSettings(children.item(0), os);
			// Values set on controls reach the job through bind or the volume listener; fps and
			// music are written to the job directly.
			sldtxtQuality.fxSlider.setValue(os.getOutCodec().getQuality());
			fxCbFormat.getSelectionModel().select(os.getOutCodec().getDisplayName());
			sldTxtImgDur.fxSlider.setValue(os.getImageOutputAsVideoDurationS());

			job.getOutputSettings().setOutFps(os.getOutFps());
			fxTxtHeight.setText(os.getOutHeight() + "");
			fxTxtWidth.setText(os.getOutWidth() + "");
			fxChkRemAudio.setSelected(os.isRemoveAudio());
			sldTxtVolume.fxSlider.setValue(os.getAudioVolume());
			job.getOutputSettings().setMusicStream(os.getMusicStream());
			updateMusicHyperlinkFromJob();
		} catch (Exception ex) {
			// On any failure, such as unparsable stored text, the controls keep the values taken
			// from the job.
			JavaApplication.log(ex);
		}

	}

	/*
	 * Save the current settings for preserving for later config
	 */
	private void saveUsedSettings() {
		try {
			// Codec, quality and image duration come from the controls; fps, size, volume, audio
			// removal and music come from the job's output settings.
			OutputSettings os = new OutputSettings(job);
			os.setOutCodec(OutputCodec.getCodec(fxCbFormat.getSelectionModel().getSelectedItem()));
			os.getOutCodec().setQuality((int) sldtxtQuality.fxSlider.getValue());
			os.setImageOutputAsVideoDurationS(sldTxtImgDur.fxSlider.getValue());
			os.setOutFps(job.getOutputSettings().getOutFps());

			OutputSettings ops = job.getOutputSettings();
			os.setOutSize(ops.getOutSize());
			os.setAudioVolume(ops.getAudioVolume());
			os.setRemoveAudio(ops.isRemoveAudio());
			os.setMusicStream(ops.getMusicStream());

			JobXml jx = new JobXml();
			// The fragment from getXml is wrapped as "<xml>" + fragment + "</xml>", the form
			// restoreUsedSettings expects.
			String optionXml = "<xml>" + jx.getXml(null, os) + "</xml>";
			MiscDataStore.getInstance().setOption(68, optionXml);

		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	private void setData(Job j, boolean hasPhotos, boolean hasDeflickering, Runnable runOnOk) {
		this.job = j;
		this.runOnOk = runOnOk;
		this.hasPhotos = hasPhotos;
		this.hasDeflickering = hasDeflickering;
		// Aspect ratio keeping is turned off on the job before its size is read.
		job.getOutputSettings().setKeepAspectRatio(false);
		Size recos = job.getOutputSettings().getOutSize();
		// Copied into a new Size so the stored value is not the object returned by getOutSize.
		recommendedSize = new Size(recos.width, recos.height);
	}

	private void unbind() {
		if (job != null) {
			// Each call mirrors one in bind; adding a binding there needs a matching removal here.
			PropertyBinding.unbindBidirectional(fxTxtWidth.textProperty(), job.metaProps.outWidth);
			PropertyBinding.unbindBidirectional(fxTxtHeight.textProperty(), job.metaProps.outHeight);
			OutputSettings ops = job.getOutputSettings();
			PropertyBinding.unbindBidirectional(fxChkRemAudio.selectedProperty(), ops.removeAudioProperty());
			PropertyBinding.unbindBidirectional(sldTxtImgDur.fxSlider.valueProperty(), ops.imageOutputAsVideoDurationSProperty());
			PropertyBinding.unbindBidirectional(sldtxtQuality.fxSlider.valueProperty(), job.metaProps.outQuality);
			PropertyBinding.unbindBidirectional(fxCbFormat.valueProperty(), job.metaProps.outFormat);
			sldTxtVolume.fxSlider.valueProperty().removeListener(changeLstOutVol);
		}
	}

	/*
	 * Shows the music file of the job if it is readable. Otherwise Music = None
	 * will be set
	 */
	private void updateMusicHyperlinkFromJob() {
		if (job != null) {
			// Defaults to the none label and shows the path only when the job reports the music
			// file readable.
			String music = JavaApplication.getLabel("none2");
			OutputSettings ops = job.getOutputSettings();
			if (ops.isMusicStreamFileReadable()) {
				music = ops.getMusicStream();
			}
			fxHyMusic.setText(music);
		}
	}
}
