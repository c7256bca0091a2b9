/*
 * Filters panel for a single cut section: the panels edit the section's JobParts, all optional
 * filter panels and output panels are switched off, and copy, paste, reset and a preset choice box
 * act on those parts. After the base initialization it fills the preset list. setCutSection must
 * run after initialize, because it hides frame-rate controls on the speed panel, and before
 * setJob, so that getJobParts returns the section's parts when the panels get their model.
 */
package np.app.fixflick.control;

import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ChoiceBox;
import javafx.scene.layout.HBox;

import np.app.fixflick.db.PresetReader;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

/**
 * Controller for the filters panel of a cut section.
 */
public class FiltersPanelCutSection extends FiltersPanelBase {

	
    @FXML public HBox fxHbCopyPaste;

    /** choice box showing the presets. */
    @FXML public ChoiceBox<String> fxCbPresets;
    
    
    CutSection cutSection = null;


    @Override
	public void closeOpenPops() {
		// do nothing
	}

    @FXML
    public void fxHandleBtnCopy() {
        FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("FiltersCopy"));
        FiltersCopy s = (FiltersCopy) fxrc.controller;

        // The copy dialog gets only this section's parts plus whether the input is an image; the
        // job arguments are null.
        s.setJob(null, getJobParts(), null, getJob().getInputFile().isImage());
        s.show(fxrc, JavaApplication.getLabel("copy"), true);
    }

    @FXML
    public void fxHandleBtnPaste() {
        try {
			isAdjusting = true;
		
			// Pastes from the UI clipboard into this section's parts only, then redraws the
			// current frame; the UI refresh in finally runs after isAdjusting is cleared.
			SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(getJobParts(), null, null);
		    editor.updateFilterCacheAndShowCurrentFrame();
        } finally {
        	isAdjusting = false;
            updateUiFromJob();
        }
    }

    @FXML
    public void fxHandleBtnReset() {
        try {
        	isAdjusting = true;
		
	        getJobParts().reset();
	        // Clears the preset selection because the reset discarded any preset values; this also
	        // fires the selection listener with a null name.
	        fxCbPresets.getSelectionModel().select(-1);
	        editor.updateFilterCacheAndShowCurrentFrame();
		} finally {
        	isAdjusting = false;
	        updateUiFromJob();
		}
    }

    @Override
    public CutSection getCutSection() {
        return cutSection;
    }

    @Override
    protected JobParts getJobParts() {
        // Null until setCutSection runs, and that null is what the base class would pass on to the
        // panels.
        if (cutSection != null) {
            return cutSection.getJobParts();
        }
        return null;
    }

    @Override
    protected PopOver.ArrowLocation getRotatePopupArrowLocation() {
        return PopOver.ArrowLocation.LEFT_CENTER;
    }

    @Override
    protected void handleCbPresetSelected(String preset) {
        Preset p = Preset.get(presets, preset);
        if (p != null) {
            // Unlike the base applyPreset, this changes only the section's parts and runs no
            // analysis.
            p.apply(cutSection.getJobParts());
            updateUiFromJob();
            editor.updateFilterCacheAndShowCurrentFrame();
        }
    }

    @Override
    protected boolean hasFilterPanelFlicker() {
        return false;
    }

    @Override
    protected boolean hasFilterPanelMeta() {
        return false;
    }

    @Override
    protected boolean hasFilterPanelNoise() {
        return false;
    }

    @Override
    protected boolean hasFilterPanelText() {
        return false;
    }

    @Override
    protected boolean hasFilterPanelWatermark() {
        return false;
    }

    @Override
    protected boolean hasOutPanels() {
        return false;
    }

    protected void initCopyPasteHb() {
        initPresetsList();
    }

    @Override
    @FXML
    public void initialize() {
        super.initialize();
        initCopyPasteHb();
    }

    /**
     * Reads presets into the choice box.
     * LPL presets come first.
     */
    private void initPresetsList() {
		// Presets from readLplPresets come first; user presets equal to any of them are dropped
		// via removeAll, then each list is sorted separately and appended, giving sorted LPL
		// presets followed by sorted user presets.
		List<Preset> lplPresets = new PresetReader().readLplPresets();
		List<Preset> userPresets = new PresetReader().readPresets();
		userPresets.removeAll(lplPresets);
		
		Preset.sort(lplPresets);
		Preset.sort(userPresets);
		presets.addAll(lplPresets);
		presets.addAll(userPresets);

		fxCbPresets.getItems().clear();
		// Names follow the same order as presets, so a selected name maps back to its preset.
		fxCbPresets.getItems().addAll(Preset.getNames(presets));
		
		// Fires on every selection change, including programmatic clears, and applies the named
		// preset immediately.
		fxCbPresets.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<String>() {
		
				@Override
				public void changed(ObservableValue<? extends String> observable,
						String oldValue, String newValue) {
					handleCbPresetSelected(newValue);
				}
			});
    }

    @Override
    protected boolean isMultiFrameDenoiseAvailable() {
        return false;
    }
    
    // hide frame rate controls
    private void removeControls() {
    	// setVisible(false) hides the frame-rate controls but keeps their layout space; fpSpeed
    	// must already exist, which initSubPanels guarantees.
    	fpSpeed.fxSpeedLbl2.setVisible(false);
    	fpSpeed.fxSpeedLbl3.setVisible(false);
    	fpSpeed.fxHboxFps.setVisible(false);
    	fpSpeed.fxSpeedLblResetFps.setVisible(false);
    }

    public void setCutSection(CutSection cutSection) {
        this.cutSection = cutSection;
        removeControls();
    }
    
}
