package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;

import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.tools.properties.NpPropertyListener;
import org.op.video.job.Job;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;
import org.op.video.job.jobparts.JobPart;

public class FilterPanelMeta extends FilterPanelBase{
	@FXML
	public Label fxLblMetaArtist;
	@FXML
	public Label fxLblMetaTitle;
	@FXML
	public Label fxLblMetaComment;
	@FXML
	public Label fxLblMetaCopyright;
	
	@FXML
	public TextField fxTxtMetaArtist;
	@FXML
	public TextField fxTxtMetaTitle;
	@FXML
	public TextField fxTxtMetaComment;
	@FXML
	public TextField fxTxtMetaCopyright;
	
	/**
	 * Panel-local enabled flag that starts false and belongs to no job part; its listener pushes
	 * each change into the output metadata.
	 */
	NpPropertyBoolean metaEnabled = new NpPropertyBoolean(null, false);
	
	private void enableMetaRelatedControls() {
		// Without a model nothing is touched, so the controls keep their previous disabled state.
		if(jobModel != null) {
			OutputCodec oc = jobModel.getOutputSettings().getOutCodec();
			// A field and its label share one key, so a codec lacking the title key disables both
			// the title field and the title label.
			fxTxtMetaArtist.setDisable(!oc.supportsMeta("metaartist"));
			fxTxtMetaCopyright.setDisable(!oc.supportsMeta("metacopyright"));
			fxTxtMetaComment.setDisable(!oc.supportsMeta("metacomment"));
			fxTxtMetaTitle.setDisable(!oc.supportsMeta("metatitle"));
			fxLblMetaArtist.setDisable(!oc.supportsMeta("metaartist"));
			fxLblMetaCopyright.setDisable(!oc.supportsMeta("metacopyright"));
			fxLblMetaComment.setDisable(!oc.supportsMeta("metacomment"));
			fxLblMetaTitle.setDisable(!oc.supportsMeta("metatitle"));		
		}
	}
	
	@Override
	protected void enableSubControls() {
		// not needed
	}

	@Override
	public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
		return metaEnabled;
	}

	@Override
	protected Control[] getFilterControls() {
		return new Control[0];
	}

	@Override
	protected JobPart getJobPart() {
		// Metadata lives on the job's output settings rather than in a job part, so no part is
		// returned.
		return null;

	}

	@Override
	protected String getTpUiBindId() {
			return "FiltersPanel.fxTpMeta";
	}

	@Override
	protected void initControls() {
		metaEnabled.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				OutputMeta meta = jobModel.getOutputSettings().getMeta();
				meta.setEnabled((Boolean) newVal);
				updateUiFromJob();
			}
		});
		initMetadataFields();
	}
	
	private void initMetadataFields() {
		TextField[] metafields = new TextField[]{fxTxtMetaArtist, fxTxtMetaComment, fxTxtMetaCopyright, fxTxtMetaTitle};
		for(TextField tf:metafields) {
			tf.setOnKeyReleased(new EventHandler<KeyEvent>() {
				@Override
				public void handle(KeyEvent event) {
					// Every keystroke rewrites all four strings and the enabled flag, not just the
					// edited field.
					updateJobFromUi();
				}
			});
			tf.focusedProperty().addListener(new ChangeListener<Boolean>() {
				@Override
				public void changed(ObservableValue<? extends Boolean> observable, Boolean oldPropertyValue,
						Boolean newPropertyValue) {
					// Reloads only on focus loss, so the job's stored value replaces the field
					// once the user leaves it.
					if (!newPropertyValue) {
						updateUiFromJob();
					}
				}
			});
		}
	}

	@Override
	protected void updateJobFromUi() {
		OutputMeta meta = jobModel.getOutputSettings().getMeta();
		// Setting the flag can notify the listener from initControls, which calls updateUiFromJob;
		// focused fields are skipped there, so the text being typed survives.
		metaEnabled.set(fxChkFix.isSelected());
		meta.setEnabled(fxChkFix.isSelected());
		meta.setArtist(fxTxtMetaArtist.getText());
		meta.setComment(fxTxtMetaComment.getText());
		meta.setCopyright(fxTxtMetaCopyright.getText());
		meta.setTitle(fxTxtMetaTitle.getText());
		enableMetaRelatedControls();
	}

	@Override
	protected void updateUiFromJob() {
		OutputMeta meta = jobModel.getOutputSettings().getMeta();
		fxChkFix.setSelected(meta.isEnabled());
		// A focused field is skipped, so a refresh that fires while the user is typing does not
		// replace their text.
		if(!fxTxtMetaArtist.isFocused()) fxTxtMetaArtist.setText(meta.getArtist());
		if(!fxTxtMetaComment.isFocused()) fxTxtMetaComment.setText(meta.getComment()); 
		if(!fxTxtMetaCopyright.isFocused()) fxTxtMetaCopyright.setText(meta.getCopyright());
		if(!fxTxtMetaTitle.isFocused()) fxTxtMetaTitle.setText(meta.getTitle());
		enableMetaRelatedControls();
	}

}
