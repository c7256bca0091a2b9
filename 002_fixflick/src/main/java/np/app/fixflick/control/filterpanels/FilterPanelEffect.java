/*
 * Binds an effect choice, a blend mode and an opacity slider to the effect job part. setModel
 * builds the effects grid for the given job and fills the blend-mode box before passing the job on
 * to super. initControls adds the opacity slider and makes every grid selection or blend-mode
 * change run runs.callbackUi. updateJobFromUi copies the grid selection, blend mode and opacity
 * into the job part, and updateUiFromJob copies them back. The update button redraws the grid
 * previews from the player's current frame.
 */
package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Control;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.EffectsGrid;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartEffect;
import org.op.video.job.jobparts.JobParts;

public class FilterPanelEffect extends FilterPanelBase
{
    @FXML public ScrollPane fxScrollEffects;
    @FXML public HBox fxHbEffectStrength;
    @FXML public AnchorPane fxApContainerEffects;
    @FXML public ChoiceBox<String> fxCbBlendMode;
    @FXML public Button fxBtnUpdateEffects;
    /**
     * Created by an overridable factory during field initialisation, so a subclass can supply its
     * own grid. An override runs before that subclass's own fields are initialised and sees only
     * their default values.
     */
    EffectsGrid effectsGrid = createEffectsGrid();
    private SliderWithTextField sldTxtEffectOpacity;

    protected EffectsGrid createEffectsGrid() {
        return new EffectsGrid(null,-1,3);
    }


    @Override
    protected void enableSubControls() {

    }

    @FXML public void fxHandleBtnUpdateEffects() {
        try {
            // A failure here is logged and not rethrown. This includes a NullPointerException when
            // the editor, the player or the current image is null.
            effectsGrid.updatePreview(jobModel,getEditor().getPlayer().getCurrentImage().getMat());
        }
        catch(Exception ex) {
            JavaApplication.log(ex);
        }
    }

    public EffectsGrid getEffectsGrid() {
        return effectsGrid;
    }

    @Override
    public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
        return jm.getJobParts().getEffect().enabledProperty();
    }

    @Override
    protected Control [] getFilterControls() {
        // Only the opacity slider is listed; the grid and the blend-mode box are not among these
        // controls.
        return new Control[]{sldTxtEffectOpacity.fxSlider};
    }

    @Override
    protected JobPartEffect getJobPart() {
        return jobParts.getEffect();
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpEffect";
    }

    @Override
    protected void initControls() {
        initSliders();
        ChangeListener<Object> lstEffects = new ChangeListener<Object>() {
            @Override
            public void changed(ObservableValue<?> observable, Object oldValue, Object newValue) {
                // Selection and blend-mode changes share this one callback. The old and new values
                // are ignored.
                runs.callbackUi.run();
            }
        };
        effectsGrid.selectedEffectProperty().addListener(lstEffects);
        effectsGrid.selectedBlendModeProperty().addListener(lstEffects);
    }

    private void initSliders() {
        sldTxtEffectOpacity = SliderWithTextField.create(0.01, 0.01,0.0,1.0,1.0,0,true,false,false,2);
        sldTxtEffectOpacity.setDoubleClickDefaultValue(1d);
        sldTxtEffectOpacity.setTextOffsetValue(0.0);
        // The slider is built in code and placed inside the FXML box; Hgrow lets it take the row's
        // spare width.
        fxHbEffectStrength.getChildren().add(sldTxtEffectOpacity.fxRoot);
        HBox.setHgrow(sldTxtEffectOpacity.fxRoot, Priority.ALWAYS);
    }

    @Override
    public void setModel(Job jobModel, JobParts jps) {
        // For image inputs the update button is removed from its parent. Nothing in this class
        // adds it back when a later job is a video.
        if(jobModel != null && jobModel.getInputFile().isImage()) {
            FxTools.removeControlFromParent(fxBtnUpdateEffects);
        }
        // The grid is rebuilt only when a job is present and doUpdateUi is set. super.setModel
        // runs after this, so the grid and blend box are already filled when it does.
        if(jobModel != null && super.doUpdateUi) {
            effectsGrid.createEffectsGrid(jobModel, fxApContainerEffects);
            effectsGrid.initBlendChoiceBox(fxCbBlendMode);
        }

        super.setModel(jobModel, jps);
    }



    @Override
    protected void updateJobFromUi() {
        String selectedEff = effectsGrid.selectedEffectProperty().get();
        // With no cut section, the job's own effect part also gets the effect name and opacity;
        // the blend mode is not written there. The part from getJobPart(), taken from the jobParts
        // field, is always written in full below.
        if(parent.getCutSection() == null) {
            JobPartEffect jpe = jobModel.getJobParts().getEffect();
            jpe.setEffectName(selectedEff);
            jpe.setOpacity(sldTxtEffectOpacity.fxSlider.getValue());
        }

        JobPartEffect jpe = getJobPart();
        jpe.setEffectName(selectedEff);
        jpe.setBlendMode(effectsGrid.selectedBlendModeProperty().get());
        jpe.setOpacity(sldTxtEffectOpacity.fxSlider.getValue());
    }

    @Override
    protected void updateUiFromJob() {
        JobPartEffect jpe = getJobPart();
        // Changing the grid selection or blend mode here can fire the listeners from initControls,
        // and with them runs.callbackUi.
        effectsGrid.select(jpe.getEffectName());
        effectsGrid.selectedBlendMode.set(jpe.getBlendMode());
        sldTxtEffectOpacity.fxSlider.setValue(jpe.getOpacity());
    }
}
