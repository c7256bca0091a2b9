/*
 * Backs a dialog where the user ticks which filter, output and metadata settings of a job should
 * be copied. The caller first passes the job, its parts and its output settings through setJob,
 * which also disables the boxes that do not apply. On OK, getCopyChoice turns the ticked boxes
 * into a SettingsCopyChoice. That choice is stored for getMadeChoice and, unless setDoCopy(false)
 * was called, handed with the job data to the UI settings clipboard. The tick state of each box is
 * bound to ValueRestore under its field name, and the All and None buttons tick or clear the boxes
 * present.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.copypaste.SettingsCopyChoice;
import org.op.video.job.jobparts.JobParts;

public class FiltersCopy extends PseudoModalDialog2 {

	/**
	 * Job data captured by setJob and passed unchanged to the clipboard on OK; these stay null
	 * until setJob runs.
	 */
	private Job job;
	private OutputSettings os;
	private JobParts jp;
	/**
	 * True when the job is a still image; decides which boxes setJob disables and is also passed
	 * to copySettings.
	 */
	private boolean isImage = false;
	
	/**
	 * Empty hook of the dialog base, since nothing needs preparing when the dialog opens.
	 */
	protected void doWhenDialogOpen() {
	}

	/**
	 * Injected from the FXML. The output and metadata boxes are null-checked wherever they are
	 * used, so a layout may leave them out; the colour boxes are labelled without a check and must
	 * exist.
	 */
	@FXML public CheckBox fxChkColorShadHlCol;
	@FXML public CheckBox fxChkMetaArtist;
	@FXML public CheckBox fxChkMetaComment;
	@FXML public CheckBox fxChkMetaCopyright;
	@FXML public CheckBox fxChkMetaTitle;
	@FXML public CheckBox fxChkEffect;
	@FXML public CheckBox fxChkFlicker;
	@FXML public CheckBox fxChkColorExposure;
	@FXML public CheckBox fxChkFisheye;
	@FXML public CheckBox fxChkSharp;
	@FXML public CheckBox fxChkShake;
	@FXML public CheckBox fxChkNoise;
	@FXML public CheckBox fxChkColorLevels;
	@FXML public CheckBox fxChkColorSat;
	@FXML public CheckBox fxChkColorWb;
	@FXML public CheckBox fxChkRotCrop;
	@FXML public CheckBox fxChkSpeed;
	@FXML public CheckBox fxChkOutSize;
	@FXML public CheckBox fxChkOutFormat;
	@FXML public CheckBox fxChkOutQuality;
	@FXML public CheckBox fxChkOutAudio;
	@FXML public CheckBox fxChkOutInterlace;
	@FXML public CheckBox fxChkColorVignette;
	@FXML public CheckBox fxChkText;
	@FXML public CheckBox fxChkOutVolume;
	@FXML public CheckBox fxChkOutMusic;
	@FXML public CheckBox fxChkTiltShift;
	@FXML public CheckBox fxChkRoundedCorners;
	@FXML public CheckBox fxChkWatermark;
	
	/**
	 * Stays null if the dialog is cancelled, so a null from getMadeChoice means no choice was
	 * confirmed.
	 */
	private SettingsCopyChoice madeChoice = null;
	/**
	 * When false, OK only records the choice for getMadeChoice and leaves the clipboard untouched.
	 */
	private boolean doCopy = true;

	@FXML public void fxHandleBtnAll() {
		selectAll(true);
	}

	@FXML public void fxHandleBtnCancel() {
		close();
	}
	
	@FXML public void fxHandleBtnNone() {
		selectAll(false);
	}

	@FXML public void fxHandleBtnOk() {
		// The choice is stored before the copy so that getMadeChoice reflects it even when copying
		// is turned off.
		madeChoice = getCopyChoice();
		if (doCopy) {
			// Copies into the clipboard instance with the UI identifier; setJob must have supplied
			// jp, os and job first, otherwise nulls are passed.
			SettingsClipboard.getInstance(SettingsClipboard.ID_UI).copySettings(jp, os, job, isImage, madeChoice);
		}
		close();
	}

	/**
	 * Reads each box through isSelected, so a box that is ticked but disabled, hidden or absent
	 * yields false. For example, a restored tick on the speed box of an image job is not copied,
	 * because setJob disabled that box.
	 */
	private SettingsCopyChoice getCopyChoice() {
		SettingsCopyChoice scc = new SettingsCopyChoice();
		scc.colorLevels = isSelected(fxChkColorLevels);
		scc.colorExp = isSelected(fxChkColorExposure);
		scc.colorSat = isSelected(fxChkColorSat);
		scc.colorWb = isSelected(fxChkColorWb);
		scc.colorShadHlCol = isSelected(fxChkColorShadHlCol);
		scc.colorVignette = isSelected(fxChkColorVignette);
		scc.fisheye = isSelected(fxChkFisheye);
		scc.noise = isSelected(fxChkNoise);
		scc.outAudio = isSelected(fxChkOutAudio);
		scc.outFormat = isSelected(fxChkOutFormat);
		scc.outInterlace = isSelected(fxChkOutInterlace);
		scc.outQuality = isSelected(fxChkOutQuality);
		scc.outSize = isSelected(fxChkOutSize);
		scc.rotCrop = isSelected(fxChkRotCrop);
		scc.shake = isSelected(fxChkShake);
		scc.sharp = isSelected(fxChkSharp);
		scc.speed = isSelected(fxChkSpeed);
		scc.flicker = isSelected(fxChkFlicker);
		scc.effect = isSelected(fxChkEffect);
		scc.watermark = isSelected(fxChkWatermark);
		scc.text = isSelected(fxChkText);
		scc.metaArtist = isSelected(fxChkMetaArtist);
		scc.metaComment = isSelected(fxChkMetaComment);
		scc.metaCopyright = isSelected(fxChkMetaCopyright);
		scc.metaTitle = isSelected(fxChkMetaTitle);
		scc.outVolume = isSelected(fxChkOutVolume);
		scc.outMusic = isSelected(fxChkOutMusic);
		scc.roundedCorners = isSelected(fxChkRoundedCorners);
		scc.tiltShift = isSelected(fxChkTiltShift);		
		return scc;
	}

	public Job getJob() {
		return job;
	}

	public SettingsCopyChoice getMadeChoice() {
		return madeChoice;
	}

	/**
	 * Called by the FXML loader once the fields are injected, which is before the caller can reach
	 * setJob.
	 */
	@FXML public void initialize() {
    	initializeValueRestore();
    	initializeLabels();
	}

	private void initializeLabels() {
	
		// Each label joins a group label and an item label with a dash, so boxes of the same group
		// read alike.
		fxChkColorExposure.setText(JavaApplication.getLabel("color")+" - "+JavaApplication.getLabel("colorexposure"));
		fxChkColorLevels.setText(JavaApplication.getLabel("color")+" - "+JavaApplication.getLabel("colorlevels"));
		fxChkColorSat.setText(JavaApplication.getLabel("color")+" - "+JavaApplication.getLabel("colorsat"));
		fxChkColorWb.setText(JavaApplication.getLabel("color")+" - "+JavaApplication.getLabel("whitebal"));
		fxChkColorShadHlCol.setText(JavaApplication.getLabel("color")+" - "+JavaApplication.getLabel("colorshadhl"));
		fxChkColorVignette.setText(JavaApplication.getLabel("color")+" - "+JavaApplication.getLabel("vignette"));
		
		if (null!=fxChkOutAudio) { fxChkOutAudio.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("remaudio")); } 
		if (null!=fxChkOutFormat) { fxChkOutFormat.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("format2")); }
		if (null!=fxChkOutInterlace) { fxChkOutInterlace.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("deinterlace2")); } 
		if (null!=fxChkOutQuality) { fxChkOutQuality.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("quality2")); } 
		if (null!=fxChkOutSize) { fxChkOutSize.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("size2")); } 
		// Any colon in the volume and music labels is removed so it does not appear in the middle
		// of the text after the dash.
		if (null!=fxChkOutVolume) { fxChkOutVolume.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("origvol").replace(":", "")); }
		if (null!=fxChkOutMusic) { fxChkOutMusic.setText(JavaApplication.getLabel("btnoutput")+" - "+JavaApplication.getLabel("music").replace(":", "")); }	
	
		if (null!=fxChkMetaArtist) {  fxChkMetaArtist.setText(JavaApplication.getLabel("meta")+" - "+JavaApplication.getLabel("metaartist")); }
		if (null!=fxChkMetaComment) {  fxChkMetaComment.setText(JavaApplication.getLabel("meta")+" - "+JavaApplication.getLabel("metacomment")); }
		if (null!=fxChkMetaCopyright) {  fxChkMetaCopyright.setText(JavaApplication.getLabel("meta")+" - "+JavaApplication.getLabel("metacopyright")); }
		if (null!=fxChkMetaTitle) {  fxChkMetaTitle.setText(JavaApplication.getLabel("meta")+" - "+JavaApplication.getLabel("metatitle")); }
		
	}

	private void initializeValueRestore() {
		// Binds each box's tick state under a key equal to its field name, so each key stays
		// distinct per box.
		ValueRestore.bind( fxChkColorExposure, "fxChkColorExposure" );
		ValueRestore.bind( fxChkColorLevels, "fxChkColorLevels" );
		ValueRestore.bind( fxChkColorSat, "fxChkColorSat" );
		ValueRestore.bind( fxChkColorWb, "fxChkColorWb" );
		ValueRestore.bind( fxChkColorShadHlCol, "fxChkColorShadHlCol" );
		ValueRestore.bind( fxChkFisheye, "fxChkFisheye" );
		ValueRestore.bind( fxChkNoise, "fxChkNoise" );
		ValueRestore.bind( fxChkOutAudio, "fxChkOutAudio" );
		ValueRestore.bind( fxChkOutFormat, "fxChkOutFormat" );
		ValueRestore.bind( fxChkOutInterlace, "fxChkOutInterlace" );
		ValueRestore.bind( fxChkOutQuality, "fxChkOutQuality" );
		ValueRestore.bind( fxChkOutSize, "fxChkOutSize" );
		ValueRestore.bind( fxChkRotCrop, "fxChkRotCrop" );
		ValueRestore.bind( fxChkSharp, "fxChkSharp" );
		ValueRestore.bind( fxChkSpeed, "fxChkSpeed" );
		ValueRestore.bind( fxChkShake, "fxChkShake" );
		ValueRestore.bind( fxChkFlicker, "fxChkFlicker" );
		ValueRestore.bind( fxChkEffect, "fxChkEffect" );
		ValueRestore.bind( fxChkMetaArtist, "fxChkMetaArtist" );
		ValueRestore.bind( fxChkMetaComment, "fxChkMetaComment" );
		ValueRestore.bind( fxChkMetaCopyright, "fxChkMetaCopyright" );
		ValueRestore.bind( fxChkMetaTitle, "fxChkMetaTitle" );
		ValueRestore.bind( fxChkColorVignette, "fxChkColorVignette" );
		ValueRestore.bind( fxChkText, "fxChkText" );
		ValueRestore.bind( fxChkOutVolume, "fxChkOutVolume" );
		ValueRestore.bind( fxChkOutMusic, "fxChkOutMusic" );
		ValueRestore.bind( fxChkWatermark, "fxChkWatermark" );
		ValueRestore.bind( fxChkTiltShift, "fxChkTiltShift" );
		ValueRestore.bind( fxChkRoundedCorners, "fxChkRoundedCorners" );
	}

	private boolean isSelected(CheckBox chk) {
		// Node.isDisabled is also true when a parent is disabled, so disabling a container
		// excludes its boxes as well.
		return chk!=null && !chk.isDisabled() && chk.isVisible() && chk.isSelected();
	}

	private void select(CheckBox chk, boolean value) {
		// Skips boxes that the FXML does not define.
		if (null!=chk) {
			chk.setSelected(value);
		}
	}

	/**
	 * Changes only the tick, not the disabled state, so boxes that setJob disabled are still
	 * ignored by getCopyChoice after All.
	 */
	private void selectAll(boolean value) {
		select(fxChkColorExposure, value);
		select(fxChkColorExposure, value);
		select(fxChkTiltShift, value);
		select(fxChkColorLevels, value);
		select(fxChkColorSat, value);
		select(fxChkColorWb, value);
		select(fxChkColorShadHlCol, value);
		select(fxChkColorVignette, value);
		select(fxChkFisheye, value);
		select(fxChkNoise, value);
		select(fxChkOutAudio, value);
		select(fxChkOutFormat, value);
		select(fxChkOutInterlace, value);
		select(fxChkOutQuality, value);
		select(fxChkOutSize, value);
		select(fxChkRotCrop, value);
		select(fxChkSharp, value);
		select(fxChkSpeed, value);
		select(fxChkShake, value);
		select(fxChkFlicker, value);
		select(fxChkEffect, value);
		select(fxChkText, value);
		select(fxChkMetaArtist, value);
		select(fxChkMetaComment, value);
		select(fxChkMetaCopyright, value);
		select(fxChkMetaTitle, value);
		select(fxChkOutVolume, value);
		select(fxChkOutMusic, value);
		select(fxChkWatermark, value);
		select(fxChkRoundedCorners, value);
	}

	public void setDoCopy(boolean doCopy) {
		this.doCopy = doCopy;
	}

	/**
	 * Call this before the dialog is confirmed. The boxes start enabled, so until this runs every
	 * ticked option is copied. A null os (a cut section, which has no noise or flicker panel)
	 * disables noise, flicker, output and meta boxes. isImage disables speed, shake and the audio,
	 * volume, music, interlace and flicker boxes.
	 */
	public void setJob(Job job, JobParts jp, OutputSettings os, boolean isImage) {
		this.job = job;
		this.jp = jp;
		this.os = os;
		this.isImage = isImage;
		// Each box gets an explicit true or false, so a later setJob call re-enables boxes an
		// earlier call disabled. For a video with output settings every box listed here is
		// enabled; for an image with output settings only noise, format, quality, size and the
		// metadata boxes stay enabled. Boxes not named here, such as the colour ones, are never
		// disabled.
		if ( null!=fxChkNoise ) { fxChkNoise.setDisable( os==null ); }
		if ( null!=fxChkSpeed ) { fxChkSpeed.setDisable( isImage ); }
		if ( null!=fxChkOutAudio ) { fxChkOutAudio.setDisable( isImage || os==null ); }
		if ( null!=fxChkOutVolume ) { fxChkOutVolume.setDisable( isImage || os==null ); }
		if ( null!=fxChkOutMusic ) { fxChkOutMusic.setDisable( isImage || os==null ); }
		if ( null!=fxChkOutInterlace ) { fxChkOutInterlace.setDisable( isImage || os==null ); }
		if ( null!=fxChkShake ) { fxChkShake.setDisable( isImage ); }
		if ( null!=fxChkFlicker ) { fxChkFlicker.setDisable( isImage || os==null ); }
		if ( null!=fxChkOutFormat ) { fxChkOutFormat.setDisable( os==null ); }
		if ( null!=fxChkOutQuality ) { fxChkOutQuality.setDisable( os==null ); }
		if ( null!=fxChkOutSize ) { fxChkOutSize.setDisable( os==null ); }
		if ( null!=fxChkMetaArtist ) { fxChkMetaArtist.setDisable( os==null ); }
		if ( null!=fxChkMetaComment ) { fxChkMetaComment.setDisable( os==null ); }
		if ( null!=fxChkMetaCopyright ) { fxChkMetaCopyright.setDisable( os==null ); }
		if ( null!=fxChkMetaTitle ) { fxChkMetaTitle.setDisable( os==null );  }

	}

}
