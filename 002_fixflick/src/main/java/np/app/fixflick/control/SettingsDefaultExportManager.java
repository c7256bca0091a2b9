/*
 * Keeps the default export settings screen and the DefaultExportSettingsStore singleton in step in
 * both directions. init builds the quality slider, fills the choice lists, clears the text fields,
 * then loads the stored values. Only after loading does it attach the checkbox handlers. Every
 * later edit (checkbox click, list selection, slider move, key release) calls saveSettings, which
 * writes the full set of options back to the store. While loadSettings fills the controls, the
 * isLoading flag makes saveSettings a no-op, so listeners fired by that filling do not write a
 * half-loaded state back. When a metadata field loses focus, loadSettings runs again and the field
 * shows the text as it was stored.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.jobparts.JobDefaultOptions;

public class SettingsDefaultExportManager {

	// UI CONTROLS 
	
	public ChoiceBox<String> fxLstCamera; 
	public ChoiceBox<String> fxLstFormatPhoto, fxLstFormatVideo;
	public HBox fxHbQuality;
	public TextField fxTxtMetaArtist, fxTxtMetaCopyright, fxTxtMetaComment; 
	public CheckBox fxCbCamera, fxCbUndistort, fxCbMetaArtist, fxCbMetaCopyright, fxCbMetaComment;
	public CheckBox fxCbFormatVideo,fxCbFormatPhoto, fxCbRemAudio, fxCbDeinterlace, fxCbQuality ;
	
	// --- 
	
	private SliderWithTextField sldQuality;
	/**
	 * True only while loadSettings is pushing stored values into the controls. The selection and
	 * slider listeners fire during that time, and this flag makes their saveSettings calls return
	 * at once.
	 */
	private boolean isLoading = false;
	
	// --- 

	private void enableValueControls(){
	
		// Each value control is enabled only while its matching checkbox is ticked. Deinterlace,
		// remove-audio and undistort have no value control, so they do not appear here.
		fxLstCamera.setDisable(!fxCbCamera.isSelected());
		fxLstFormatPhoto.setDisable(!fxCbFormatPhoto.isSelected());
		fxLstFormatVideo.setDisable(!fxCbFormatVideo.isSelected());
		fxHbQuality.setDisable(!fxCbQuality.isSelected());
		fxTxtMetaArtist.setDisable(!fxCbMetaArtist.isSelected());
		fxTxtMetaComment.setDisable(!fxCbMetaComment.isSelected());
		fxTxtMetaCopyright.setDisable(!fxCbMetaCopyright.isSelected());
		
	}
	
	
	/**
	 * Order matters here: the slider must exist and the lists must be filled before loadSettings
	 * selects items and sets the slider value in them.
	 */
	public void init() {
		
		initSlider();
		initLists();
		initTextFields();
		loadSettings();
		
		// All ten option checkboxes share one behaviour: a click refreshes which value controls
		// are enabled, then saves the whole settings set.
		CheckBox[] cbs = new CheckBox[] {fxCbCamera, fxCbDeinterlace, fxCbFormatPhoto, fxCbFormatVideo, fxCbMetaArtist, fxCbMetaComment, fxCbMetaCopyright, fxCbQuality, fxCbRemAudio, fxCbUndistort}; 
		for( CheckBox cb : cbs){
			cb.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
					enableValueControls();
					saveSettings();
				}
			});
		}
		
	}

	private void initLists() {

		final List<String> cams = CameraLibrary.getInstance().getCameraDisplayNamesSorted(null, false, true);
		fxLstCamera.getItems().addAll(cams);

		for( String oc : AppFace.get().getFeatures().getPhotoCodecs()) 
			fxLstFormatPhoto.getItems().add(oc);
		
		for( String oc : AppFace.get().getFeatures().getVideoCodecs()) 
			fxLstFormatVideo.getItems().add(oc);
		
		// Any selection change in these three lists saves the settings, including a change to no
		// selection, which is stored as an empty string.
		final ChoiceBox<String>[] cbs = new ChoiceBox[] { fxLstCamera, fxLstFormatPhoto, fxLstFormatVideo }; 
		for (final ChoiceBox<String> cb : cbs ){
			cb.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Object>() {
				@Override
				public void changed(
						ObservableValue<? extends Object> observable,
						Object oldValue, Object newValue) {
					saveSettings();
				}
			});
		}
		
	}

	private void initSlider() {

		sldQuality = SliderWithTextField.create(1, 1, 1, 100, 85, 0, true, false, true, 0);
		fxHbQuality.getChildren().add(sldQuality.fxRoot);
		sldQuality.setTextOffsetValue(0);
		// Lets the slider grow to fill the remaining width of the quality box.
		HBox.setHgrow(sldQuality.fxRoot, Priority.ALWAYS);

		sldQuality.fxSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,Number oldValue, Number newValue) {
				// Saves only when the value really changed, not on notifications that leave it
				// equal.
				if( oldValue.doubleValue() != newValue.doubleValue() ) 
					saveSettings();
			}
		});

	}
	
	private void initTextFields(){
	
		final TextField[] metafields = new TextField[] {fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright};
		for(TextField tf : metafields){
			
			// The fields start empty; loadSettings fills them with the stored texts later in init.
			tf.setText("");
			// Saving on each key release keeps the store current while the user types, without
			// waiting for the field to lose focus.
			tf.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					saveSettings();
				}				
			});
			
			tf.focusedProperty().addListener(new ChangeListener<Boolean>()
	        {
	            @Override
	            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
	            {
	                // On focus loss the fields are reloaded from the store, so each one shows its
	                // text as saved, that is, after StringTools.normalize.
	                if (!newPropertyValue){
	                	loadSettings();
	                }
	            }
	        });
			
		}
		
	}
	
	private void loadSettings() {
		
		// Set before the first control is touched and cleared only after the last, covering every
		// listener that these updates trigger.
		isLoading = true;
		final DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		
		fxCbCamera.setSelected(s.getOptionBool(JobDefaultOptions.OPT_USE_CAMERA));
		fxCbDeinterlace.setSelected(s.getOptionBool(JobDefaultOptions.OPT_DEINTERLACE));
		fxCbFormatPhoto.setSelected(s.getOptionBool(JobDefaultOptions.OPT_PHOTO_FORMAT));
		fxCbFormatVideo.setSelected(s.getOptionBool(JobDefaultOptions.OPT_VIDEO_FORMAT));
		fxCbMetaArtist.setSelected(s.getOptionBool(JobDefaultOptions.OPT_META_ARTIST));
		fxCbMetaComment.setSelected(s.getOptionBool(JobDefaultOptions.OPT_META_COMMENT));
		fxCbMetaCopyright.setSelected(s.getOptionBool(JobDefaultOptions.OPT_META_COPYRIGHT));
		fxCbQuality.setSelected(s.getOptionBool(JobDefaultOptions.OPT_QUALITY));
		fxCbRemAudio.setSelected(s.getOptionBool(JobDefaultOptions.OPT_REMOVE_AUDIO));
		fxCbUndistort.setSelected(s.getOptionBool(JobDefaultOptions.OPT_UNDISTORT));
		
		fxLstCamera.getSelectionModel().select( s.getOption(JobDefaultOptions.VAL_CAMERA) );
		fxLstFormatPhoto.getSelectionModel().select( s.getOption(JobDefaultOptions.VAL_PHOTO_FORMAT) );
		fxLstFormatVideo.getSelectionModel().select( s.getOption(JobDefaultOptions.VAL_VIDEO_FORMAT) );
		
		fxTxtMetaArtist.setText( s.getOption(JobDefaultOptions.VAL_ARTIST) );
		fxTxtMetaComment.setText( s.getOption(JobDefaultOptions.VAL_COMMENT) );
		fxTxtMetaCopyright.setText( s.getOption(JobDefaultOptions.VAL_COPYRIGHT) );

		sldQuality.fxSlider.setValue(s.getOptionAsInt(JobDefaultOptions.VAL_QUALITY));
		// Runs after the checkboxes are restored so that the disabled state of the value controls
		// matches the loaded options.
		enableValueControls();
		isLoading = false;
		
	}	
	
	private void saveSettings() {

		// Skips writing while loadSettings is running, so partly restored controls never overwrite
		// stored values.
		if( isLoading ) return;
		
		final DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		
		s.setOption(JobDefaultOptions.OPT_USE_CAMERA, fxCbCamera.isSelected());
		s.setOption(JobDefaultOptions.OPT_DEINTERLACE, fxCbDeinterlace.isSelected());
		s.setOption(JobDefaultOptions.OPT_PHOTO_FORMAT, fxCbFormatPhoto.isSelected());
		s.setOption(JobDefaultOptions.OPT_VIDEO_FORMAT, fxCbFormatVideo.isSelected());
		s.setOption(JobDefaultOptions.OPT_META_ARTIST, fxCbMetaArtist.isSelected());
		s.setOption(JobDefaultOptions.OPT_META_COMMENT, fxCbMetaComment.isSelected());
		s.setOption(JobDefaultOptions.OPT_META_COPYRIGHT, fxCbMetaCopyright.isSelected());
		s.setOption(JobDefaultOptions.OPT_QUALITY, fxCbQuality.isSelected());
		s.setOption(JobDefaultOptions.OPT_REMOVE_AUDIO, fxCbRemAudio.isSelected());
		s.setOption(JobDefaultOptions.OPT_UNDISTORT, fxCbUndistort.isSelected());
		
		// A list with no selection is stored as an empty string rather than null; the same rule
		// applies to both format lists below.
		if( null != fxLstCamera.getSelectionModel().getSelectedItem() ) 
			s.setOption(JobDefaultOptions.VAL_CAMERA, fxLstCamera.getSelectionModel().getSelectedItem());
		else
			s.setOption(JobDefaultOptions.VAL_CAMERA, "");
			
		if( null != fxLstFormatPhoto.getSelectionModel().getSelectedItem() ) 
			s.setOption(JobDefaultOptions.VAL_PHOTO_FORMAT, fxLstFormatPhoto.getSelectionModel().getSelectedItem());
		else
			s.setOption(JobDefaultOptions.VAL_PHOTO_FORMAT, "");
		
		if( null != fxLstFormatVideo.getSelectionModel().getSelectedItem() ) 
			s.setOption(JobDefaultOptions.VAL_VIDEO_FORMAT, fxLstFormatVideo.getSelectionModel().getSelectedItem());
		else
			s.setOption(JobDefaultOptions.VAL_VIDEO_FORMAT, "");
		
		s.setOption(JobDefaultOptions.VAL_ARTIST, StringTools.normalize(fxTxtMetaArtist.getText()));
		s.setOption(JobDefaultOptions.VAL_COMMENT, StringTools.normalize(fxTxtMetaComment.getText()));
		s.setOption(JobDefaultOptions.VAL_COPYRIGHT, StringTools.normalize(fxTxtMetaCopyright.getText()));
		
		// The cast truncates a fractional slider value, for example 85.7 becomes 85.
		s.setOption(JobDefaultOptions.VAL_QUALITY, (int) sldQuality.fxSlider.getValue());
		
	}	
	
}
