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

/**
 * Mirrors the default export options store in this panel. Every control change is written back to
 * the store straight away.
 */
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
	 * This flag is true while loadSettings fills the controls. It stops the selection and slider
	 * listeners from saving a half-loaded state back to the store.
	 */
	private boolean isLoading = false;
	
	// --- 

	private void enableValueControls(){
	
		fxLstCamera.setDisable(!fxCbCamera.isSelected());
		fxLstFormatPhoto.setDisable(!fxCbFormatPhoto.isSelected());
		fxLstFormatVideo.setDisable(!fxCbFormatVideo.isSelected());
		fxHbQuality.setDisable(!fxCbQuality.isSelected());
		fxTxtMetaArtist.setDisable(!fxCbMetaArtist.isSelected());
		fxTxtMetaComment.setDisable(!fxCbMetaComment.isSelected());
		fxTxtMetaCopyright.setDisable(!fxCbMetaCopyright.isSelected());
		
	}
	
	
	public void init() {
		
		// The slider and the list items must exist before loadSettings, which selects values and
		// sets the slider position.
		initSlider();
		initLists();
		initTextFields();
		// The stored values are loaded before the checkbox handlers are attached, so loading them
		// triggers no save.
		loadSettings();
		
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

		// The camera names must be in the list before loadSettings selects the stored camera by
		// name.
		final List<String> cams = CameraLibrary.getInstance().getCameraDisplayNamesSorted(null, false, true);
		fxLstCamera.getItems().addAll(cams);

		for( String oc : AppFace.get().getFeatures().getPhotoCodecs()) 
			fxLstFormatPhoto.getItems().add(oc);
		
		for( String oc : AppFace.get().getFeatures().getVideoCodecs()) 
			fxLstFormatVideo.getItems().add(oc);
		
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
		HBox.setHgrow(sldQuality.fxRoot, Priority.ALWAYS);

		sldQuality.fxSlider.valueProperty().addListener(new ChangeListener<Number>() {
			@Override
			public void changed(ObservableValue<? extends Number> observable,Number oldValue, Number newValue) {
				// Only a real change of value is saved.
				if( oldValue.doubleValue() != newValue.doubleValue() ) 
					saveSettings();
			}
		});

	}
	
	private void initTextFields(){
	
		final TextField[] metafields = new TextField[] {fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright};
		for(TextField tf : metafields){
			
			tf.setText("");
			tf.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					// Each key release saves the text, so the store follows every edit.
					saveSettings();
				}				
			});
			
			tf.focusedProperty().addListener(new ChangeListener<Boolean>()
	        {
	            @Override
	            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue, Boolean newPropertyValue)
	            {
	                // On focus loss the fields are reloaded from the store, so the field shows the
	                // normalized text that was saved.
	                if (!newPropertyValue){
	                	loadSettings();
	                }
	            }
	        });
			
		}
		
	}
	
	/**
	 * The option keys used here must match the ones in saveSettings, or a value is saved under one
	 * key and read from another.
	 */
	private void loadSettings() {
		
		isLoading = true;
		final DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		
		fxCbCamera.setSelected(s.getOptionBool(2));
		fxCbDeinterlace.setSelected(s.getOptionBool(10));
		fxCbFormatPhoto.setSelected(s.getOptionBool(7));
		fxCbFormatVideo.setSelected(s.getOptionBool(6));
		fxCbMetaArtist.setSelected(s.getOptionBool(3));
		fxCbMetaComment.setSelected(s.getOptionBool(5));
		fxCbMetaCopyright.setSelected(s.getOptionBool(4));
		fxCbQuality.setSelected(s.getOptionBool(8));
		fxCbRemAudio.setSelected(s.getOptionBool(9));
		fxCbUndistort.setSelected(s.getOptionBool(1));
		
		fxLstCamera.getSelectionModel().select( s.getOption(102) );
		fxLstFormatPhoto.getSelectionModel().select( s.getOption(107) );
		fxLstFormatVideo.getSelectionModel().select( s.getOption(106) );
		
		fxTxtMetaArtist.setText( s.getOption(103) );
		fxTxtMetaComment.setText( s.getOption(105) );
		fxTxtMetaCopyright.setText( s.getOption(104) );

		sldQuality.fxSlider.setValue(s.getOptionAsInt(108));
		enableValueControls();
		isLoading = false;
		
	}	
	
	private void saveSettings() {

		// Listeners fired by loadSettings must not write while the controls are still partly
		// filled.
		if( isLoading ) return;
		
		final DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		
		s.setOption(2, fxCbCamera.isSelected());
		s.setOption(10, fxCbDeinterlace.isSelected());
		s.setOption(7, fxCbFormatPhoto.isSelected());
		s.setOption(6, fxCbFormatVideo.isSelected());
		s.setOption(3, fxCbMetaArtist.isSelected());
		s.setOption(5, fxCbMetaComment.isSelected());
		s.setOption(4, fxCbMetaCopyright.isSelected());
		s.setOption(8, fxCbQuality.isSelected());
		s.setOption(9, fxCbRemAudio.isSelected());
		s.setOption(1, fxCbUndistort.isSelected());
		
		// With no selection, an empty string is stored in place of null.
		if( null != fxLstCamera.getSelectionModel().getSelectedItem() ) 
			s.setOption(102, fxLstCamera.getSelectionModel().getSelectedItem());
		else
			s.setOption(102, "");
			
		if( null != fxLstFormatPhoto.getSelectionModel().getSelectedItem() ) 
			s.setOption(107, fxLstFormatPhoto.getSelectionModel().getSelectedItem());
		else
			s.setOption(107, "");
		
		if( null != fxLstFormatVideo.getSelectionModel().getSelectedItem() ) 
			s.setOption(106, fxLstFormatVideo.getSelectionModel().getSelectedItem());
		else
			s.setOption(106, "");
		
		s.setOption(103, StringTools.normalize(fxTxtMetaArtist.getText()));
		s.setOption(105, StringTools.normalize(fxTxtMetaComment.getText()));
		s.setOption(104, StringTools.normalize(fxTxtMetaCopyright.getText()));
		
		// The cast truncates the slider value, so 84.9 is stored as 84.
		s.setOption(108, (int) sldQuality.fxSlider.getValue());
		
	}	
	
}
