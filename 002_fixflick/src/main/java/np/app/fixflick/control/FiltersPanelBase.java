/*
 * Base JavaFX controller that builds a vertical stack of filter sub-panels and keeps them in step
 * with a video Job. During FXML initialization it creates each sub-panel from its FXML in a fixed
 * order. Optional panels are skipped when an app feature or a subclass hook says no, and every
 * created panel root is appended to fxVboxFilters. setJob stores the job, detaches video-only
 * sections for image inputs, refreshes the panels, notifies the obsJobSet observers and hands the
 * job plus getJobParts() to every sub-panel. analyzeVideo and applyPreset change the job while
 * isAdjusting is raised and then push the results back into the controls. Subclasses decide which
 * JobParts and cut section the panels edit and which optional panels exist.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.FilterPanelBasicColor;
import np.app.fixflick.control.filterpanels.FilterPanelEffect;
import np.app.fixflick.control.filterpanels.FilterPanelFishEye;
import np.app.fixflick.control.filterpanels.FilterPanelFlicker;
import np.app.fixflick.control.filterpanels.FilterPanelMeta;
import np.app.fixflick.control.filterpanels.FilterPanelNoise;
import np.app.fixflick.control.filterpanels.FilterPanelRotateCrop;
import np.app.fixflick.control.filterpanels.FilterPanelRoundedCorner;
import np.app.fixflick.control.filterpanels.FilterPanelShake;
import np.app.fixflick.control.filterpanels.FilterPanelSharpness;
import np.app.fixflick.control.filterpanels.FilterPanelSpeed;
import np.app.fixflick.control.filterpanels.FilterPanelText;
import np.app.fixflick.control.filterpanels.FilterPanelTiltShift;
import np.app.fixflick.control.filterpanels.FilterPanelWatermark;
import np.app.fixflick.control.filterpanels.OutPanelBase;
import np.app.fixflick.control.filterpanels.OutPanelOutput;
import np.app.fixflick.control.filterpanels.OutPanelVideoPreview;
import np.app.fixflick.control.filterpanels.SubPanel;

import org.controlsfx.control.PopOver;
import org.op.tools.app.AppFace;
import org.op.tools.app.IAppFeatures;
import org.op.tools.fx.FxTools;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobParts;
import org.op.video.job.presets.Preset;

public abstract class FiltersPanelBase extends AnchorPane implements IFilterImagePreview {

    /**
     * Subfolder passed to AppFace.getFxml for every sub-panel FXML loaded in initSubPanels.
     */
    private static final String PANELSSUBFLDR = "filterpanels";

    // fxml name of the color filter panel
    public static String COLORPANEL_FXML = "FilterPanelColor";

    /**
     * All panel fields stay null until initSubPanels runs; the optional ones (noise, flicker,
     * rounded corner, text, watermark, meta and both out panels) stay null when not created, which
     * is why setJob null-checks them, while analyzeVideo dereferences fpColor and fpShake
     * directly.
     */
    public FilterPanelBasicColor fpColor = null;
    public FilterPanelSharpness fpSharpness = null;
    public FilterPanelEffect fpEffect = null;
    public FilterPanelFishEye fpFisheye = null;
    public FilterPanelTiltShift fpTiltShift = null;
    public FilterPanelRotateCrop fpRotate = null;
    public FilterPanelRoundedCorner fpRounded = null;
    public FilterPanelNoise fpNoise = null;
    public FilterPanelShake fpShake = null;
    public FilterPanelFlicker fpFlicker = null;
    public FilterPanelSpeed fpSpeed = null;
    public FilterPanelText fpText = null;
    public FilterPanelMeta fpMeta = null;
    public FilterPanelWatermark fpWatermark = null;
    public OutPanelVideoPreview opVideoPreview = null;
    public OutPanelOutput opOutput = null;
    /**
     * Creation order is also display order in fxVboxFilters and the order in which setParent,
     * setModel, updateUi and unbind reach the panels.
     */
    List<SubPanel> subPanels = new ArrayList<SubPanel>();

    @FXML
    public Label xShakeLbOrigSize1;
    @FXML
    public Label fxShakeLbOrigSize1;

    @FXML public AnchorPane fxApContainer;

    // vbox with all filter components
    @FXML public VBox fxVboxFilters;
    
    @FXML public VBox fxVbMain;
    

    IEditor editor = null;
    protected Job job = null;
    
    /**
     * Raised while this class or a subclass writes job values into controls programmatically, and
     * always cleared again in a finally block.
     */
    protected boolean isAdjusting = false;

    /**
     * Key presses are forwarded only while this is non-null; otherwise fxHandleKeyPressed ignores
     * them.
     */
    VideoPlayerKeyHandler vpk = null;
    /**
     * Presets looked up by name when the preset choice changes; this base class never fills it.
     */
    protected List<Preset> presets = new ArrayList<Preset>();

    /**
     * Invoked in list order on every setJob call, including a call with a null job; null entries
     * are skipped.
     */
    public List<Delegs.VoidObserver> obsJobSet = new ArrayList<Delegs.VoidObserver>();

    /**
     * Blocks a second analysis while the callback of the first has not run yet; it is cleared only
     * in that callback's finally block.
     */
    private boolean isRunningAnalysis = false;
	public void analyzeVideo(boolean settingsPasted, boolean forceAnalysis) {
		// run only if no analysis is running and analysis is needed or forced
		if (!isRunningAnalysis) {
			// Requires a job to be set; analysis starts only when forced or when the job parts
			// report that analysis data is needed.
			if (forceAnalysis || job.getJobParts().needsAnalysis()) {
				isRunningAnalysis = true;
		        // The editor runs the analysis and calls back with whether it finished; all UI
		        // synchronisation happens inside this callback.
		        editor.analyzeVideo(new org.op.tools.observers.Delegs.BooleanObserver() {
					
					@Override
					public void invoke(boolean analysisFinished) {
						VideoAnalysisRunner analysisRunner = new VideoAnalysisRunner(job);
						
						// The current shake-fix and colour-fix checkbox states are passed in, and
						// a true result means the analysis changed the job, so every panel is
						// refreshed.
						boolean updateHist = analysisRunner.checkAnalysisResult(fpShake.fxChkFix.isSelected(),
								fpColor.fxChkFix.isSelected());
			            
						if (updateHist) {
			            	// job was updated by the analysis, refresh the ui
			            	updateUiFromJob();
			            }
						
						try {
							isAdjusting = true;
							
							// The auto checkbox may be missing from the loaded colour FXML; when
							// present it is ticked only if histogram min/max data exists and the
							// colour part has auto levels on.
							if (null != fpColor.fxColorChkAuto) {
					            fpColor.fxColorChkAuto.setSelected(
					            		(job.getAnalysisData().getHistogramMinMax() != null)
					            		&& (getJobParts().getColor().isAutoLevels()));
							}
					        // The shake fix stays ticked only if it was ticked and a frame
					        // transform list now exists, so it is unticked when the analysis
					        // produced no transforms.
					        fpShake.fxChkFix.setSelected(
					        		fpShake.fxChkFix.isSelected() && 
					        		(job.getAnalysisData().getFrameTransList() != null));
							
							fpColor.createHistogram();

							// Auto levels are computed only after a finished analysis and only
							// when settings were not pasted, so values from a paste or preset
							// (applyPreset passes true) are not overwritten.
							if (analysisFinished
									&& (!settingsPasted)) {
								if (getJobParts().getColor().isAutoLevelsRequested()) {
									fpColor.setColorLevelsValuesAuto();
								}
							}						
						} finally {
							// Both flags are reset even if a UI update throws, so later analyses
							// are not blocked and controls are not left in adjusting mode.
							isAdjusting = false;
							isRunningAnalysis = false;
						}
					}
				});
			}
		}
	}

    /**
     * Apply preset to current job.
     * @param p the preset to apply
     */
    public void applyPreset(Preset p) {
        try {
            isAdjusting = true;

            // The preset is applied to the whole job returned by getJob(), not just to
            // getJobParts().
            p.apply(getJob());
            // settingsPasted is true so the preset's colour values survive; analysis runs only if
            // the job parts say it is needed.
            analyzeVideo(true, false);
            editor.updateFilterCacheAndShowCurrentFrame();
        } finally {
        	isAdjusting = false;
            // The refresh runs after isAdjusting is cleared, so the controls show the preset even
            // when apply or analysis throws.
            updateUiFromJob();
        }
    }

    /**
     * close open popup windows.
     */
    public abstract void closeOpenPops();
    
    @FXML
    public void fxHandleKeyPressed(KeyEvent ke) {
        if (vpk != null) {
            vpk.handle(ke);
        }
    }

    public abstract CutSection getCutSection();

    public IEditor getEditor() {
        return editor;
    }

    @Override
    public int getFilterPreviewImageFitHeight() {
        // Fixed 400 by 400 fit box for filter preview images; subclasses may override it.
        return 400;
    }

    @Override
    public int getFilterPreviewImageFitWidth() {
        return 400;
    }

    public Job getJob() {
        return job;
    }


    protected abstract JobParts getJobParts();

    public ListOutputHelper getListOutHelper() {
        // Valid only when hasOutPanels() let initSubPanels create opOutput.
        return opOutput.getListOutHelper();
    }

    protected abstract PopOver.ArrowLocation getRotatePopupArrowLocation();

    protected abstract void handleCbPresetSelected(String preset);

    protected abstract boolean hasFilterPanelFlicker();

    protected abstract boolean hasFilterPanelMeta();

    protected abstract boolean hasFilterPanelNoise();

    protected abstract boolean hasFilterPanelText();

    protected abstract boolean hasFilterPanelWatermark();

    protected abstract boolean hasOutPanels();

    @FXML
    public void initialize() {
        updateUiFromJob();
        initSubPanels();
    }

    protected void initSubPanels() {
        // Feature flags are read once and combined with the subclass hooks below: denoise,
        // deflicker, watermark and metadata need both, rounded corners need only the feature, and
        // text needs only the hook.
        IAppFeatures appfeat = FxApp.getApp().getFace().getFeatures();
        
        // create color panel
        String fxml = AppFace.get().getFxml(COLORPANEL_FXML, PANELSSUBFLDR);
        // Each cast must match the controller class declared in the loaded FXML, or a
        // ClassCastException aborts initialization.
        fpColor = (FilterPanelBasicColor) FilterPanelBase.create(fxml);
        subPanels.add(fpColor);

        fpFisheye = (FilterPanelFishEye) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelFishEye", PANELSSUBFLDR));
        subPanels.add(fpFisheye);
        
        fpEffect = (FilterPanelEffect) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelEffect", PANELSSUBFLDR));
        subPanels.add(fpEffect);
        
        fpTiltShift = (FilterPanelTiltShift) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelTiltShift", PANELSSUBFLDR));
        subPanels.add(fpTiltShift);
        
        fpSharpness = (FilterPanelSharpness) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelSharpness", PANELSSUBFLDR));
        subPanels.add(fpSharpness);
        
        if (appfeat.hasFeature("denoise") && hasFilterPanelNoise()) {
            fpNoise = (FilterPanelNoise) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelNoise", PANELSSUBFLDR));
            subPanels.add(fpNoise);
        }
        
        fpRotate = (FilterPanelRotateCrop) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelRotateCrop", PANELSSUBFLDR));
        // The rotate/crop control is told whether to take its size from the output settings,
        // through a hook that returns false unless a subclass overrides it.
        fpRotate.getRotCropControl().setSetSizeToOutputSettings(isSetRotCropSizeToOutputSettings());
        subPanels.add(fpRotate);
        
        fpShake = (FilterPanelShake) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelShake", PANELSSUBFLDR));
        subPanels.add(fpShake);
        
        if (appfeat.hasFeature("deflicker") && hasFilterPanelFlicker()) {
            fpFlicker = (FilterPanelFlicker) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelFlicker", PANELSSUBFLDR));
            subPanels.add(fpFlicker);
        }

        fpSpeed = (FilterPanelSpeed) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelSpeed", PANELSSUBFLDR));
        subPanels.add(fpSpeed);

        if (appfeat.hasFeature("rc")) {
            fpRounded = (FilterPanelRoundedCorner) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelRoundedCorner", PANELSSUBFLDR));
            subPanels.add(fpRounded);
        }

        if (hasFilterPanelText()) {
            fpText = (FilterPanelText) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelText", PANELSSUBFLDR));
            subPanels.add(fpText);
        }

        if (appfeat.hasFeature("watermark") && hasFilterPanelWatermark()) {
            fpWatermark = (FilterPanelWatermark) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelWatermark", PANELSSUBFLDR));
            subPanels.add(fpWatermark);
        }

        if (appfeat.hasFeature("metadata") && hasFilterPanelMeta()) {
            fpMeta = (FilterPanelMeta) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelMeta", PANELSSUBFLDR));
            subPanels.add(fpMeta);
        }

        if (hasOutPanels()) {
            opOutput = (OutPanelOutput) OutPanelBase.create(AppFace.get().getFxml("OutPanelOutput", PANELSSUBFLDR));
            subPanels.add(opOutput);

            opVideoPreview = (OutPanelVideoPreview) OutPanelBase.create(AppFace.get().getFxml("OutPanelVideoPreview", PANELSSUBFLDR));
            subPanels.add(opVideoPreview);
        }

        // Roots are added only after every panel exists, in subPanels order.
        for (SubPanel fpb : subPanels) {
            fxVboxFilters.getChildren().add(fpb.fxTpRoot);
        }
    }

    protected abstract boolean isMultiFrameDenoiseAvailable();

    protected boolean isSetRotCropSizeToOutputSettings() {
        return false;
    }

    public void setEditor(IEditor edt) {
        editor = edt;
    }

    /**
     * Accepts null; in that case panels get their parent and a UI refresh but no model.
     */
    public void setJob(Job jm) {
        this.job = jm;

        // video-only controls are removed for images
        if ((job != null) && job.getInputFile().isImage()) {
            // For image inputs the video-only sections (output video settings, shake, speed,
            // flicker and video preview) are detached from their parents, but the panels stay in
            // subPanels and still receive updates and the model below.
            if (opOutput != null) {
                FxTools.removeControlFromParent(opOutput.fxVbOutputVideoStuff);
            }
            if (fpShake != null) {
                FxTools.removeControlFromParent(fpShake.fxTpRoot);
            }
            if (fpSpeed != null) {
                FxTools.removeControlFromParent(fpSpeed.fxTpRoot);
            }
            if (fpFlicker != null) {
                FxTools.removeControlFromParent(fpFlicker.fxTpRoot);
            }
            if (opVideoPreview != null) {
                FxTools.removeControlFromParent(opVideoPreview.fxTpRoot);
            }
        }

        // Order matters: panels refresh and observers fire before setModel passes the new job and
        // parts to each panel.
        this.updateUiFromJob();
        triggerJobSet();

        for (SubPanel fpb : subPanels) {
            fpb.setParent(this);
            if (job != null) {
            	fpb.setModel(job, getJobParts());
            }
        }
    }

    private void triggerJobSet() {
        for (Delegs.VoidObserver obs : obsJobSet) {
            if (obs != null) {
                obs.invoke();
            }
        }
    }

    /**
     * Unbinding is delegated to each sub-panel in creation order.
     */
    protected void unbind() {
        for (SubPanel fpb : subPanels) {
            fpb.unbind();
        }
    }

    /**
     * Each sub-panel reads its values from its own model; panels not yet created are simply not in
     * the list.
     */
    public void updateUiFromJob() {
        for (SubPanel sp : subPanels) {
            sp.updateUi();
        }
    }

}
