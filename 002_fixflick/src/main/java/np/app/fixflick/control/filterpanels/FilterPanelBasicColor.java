/*
 * Binds the basic color settings of a job (saturation, exposure, white-balance temperature and
 * tint) to four slider-with-text-field controls that are placed into FXML boxes. initControls
 * builds the sliders. updateJobFromUi copies slider values into the color job part, and
 * updateUiFromJob copies them back, so the sliders must exist before either sync runs. Two buttons
 * reset or pick the white balance; both change the job part, then refresh the UI and redraw the
 * current frame through the editor. createHistogram and setColorLevelsValuesAuto are empty here
 * and are filled in by FilterPanelColor.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.Cursor;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Control;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.WhiteBalancePickPopup;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartColor;

public class FilterPanelBasicColor extends FilterPanelBase {

    @FXML
    public GridPane fxGridColor;

    @FXML
    public HBox fxHboxColorExposure;

    @FXML
    public HBox fxHbSaturation;

    @FXML
    public HBox fxHbTemp;

    @FXML
    public HBox fxHbTint;

    /**
     * These slider fields stay null until initSliders runs, and every sync method and
     * getFilterControls dereferences them.
     */
    protected SliderWithTextField sldtxtSaturation;

    protected SliderWithTextField sldtxtExposure;

    protected SliderWithTextField sldtxtTemp;

    protected SliderWithTextField sldtxtTint;

    @FXML
    public StackPane fxSpHist;

    @FXML
    public CheckBox fxColorChkAuto;

    /**
     * Empty hook; FilterPanelColor overrides it to build and show a histogram image.
     */
    public void createHistogram() {
    }

    @Override
    protected void enableSubControls() {
    }

    @FXML
    public void fxHandleBtnResetWb() {
        try {
            // Zero matches the double-click default of both sliders. The UI is refreshed before
            // the redraw so the sliders show the reset values; updateUi keeps the slider changes
            // from writing the other, not yet refreshed slider back into the job.
            getJobPart().setTemp(0);
            getJobPart().setTint(0);
            updateUi();
            parent.getEditor().updateFilterCacheAndShowCurrentFrame();
        } catch (final Exception e1) {
        }
    }

    @FXML
    public void fxHandleBtnWbPicker() {
        if (parent != null)
            parent.closeOpenPops();
        try {
            // Loads the picker popup and takes its controller. The picker gets the editor's player
            // as its image data source and this panel's color job part as its target.
            final FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("WhiteBalancePickPopup"));
            final WhiteBalancePickPopup wbp = (WhiteBalancePickPopup) fxrc.controller;
            wbp.setImageDataProvider(parent.getEditor().getPlayer());
            wbp.setJobPart(getJobPart());
            final PopOverCreator poc = new PopOverCreator();
            // The hand cursor set here stays until the close callback below puts back the default
            // cursor.
            FxApp.getApp().setCursor(Cursor.HAND);
            // The runnable undoes the picking state: it restores the cursor, releases the image
            // source and closes the popovers. It then reloads the sliders from the job part the
            // picker changed and redraws the frame.
            poc.createPopOverFollowingMouse((RootScene) FxApp.getApp().getMainStage().getScene(), fxrc.root,
                    wbp, new Runnable() {
                @Override
                public void run() {
                    FxApp.getApp().setCursor(Cursor.DEFAULT);
                    wbp.unsetImageDataProvider();
                    PopOverCreator.closeAllPops();
                    // The direction is job to UI, not UI to job: the picker wrote the new values
                    // into the job part, so the sliders must follow the job rather than overwrite
                    // it.
                    updateUiFromJob();
                    parent.getEditor().updateFilterCacheAndShowCurrentFrame();
                }
            });
        } catch (final Exception e2) {
            JavaApplication.log(e2);
        }
    }

    @Override
    public NpPropertyBoolean getEnabledBooleanProperty(Job jm) {
        // Reads the flag from the job passed in, not from this panel's jobParts, so it answers for
        // whatever job the caller gives.
        return jm.getJobParts().getColor().enabledProperty();
    }

    @Override
    protected Control[] getFilterControls() {
        // A slider left out of this array is not among the controls this panel reports to the base
        // class.
        return new Control[] { sldtxtExposure.fxSlider, sldtxtSaturation.fxSlider, sldtxtTemp.fxSlider,
                sldtxtTint.fxSlider };
    }

    @Override
    protected JobPartColor getJobPart() {
        // Every sync and both white-balance handlers in this class read and write this one part.
        return jobParts.getColor();
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpColorBasic";
    }

    @Override
    protected void initControls() {
        initSliders();
    }

    protected void initSliders() {
        // Saturation returns to 1 on double-click and exposure to 0. Both are read back as
        // doubles, while temperature and tint are read back with intVal.
        sldtxtSaturation = SliderWithTextField.create(0.01, 0.01, 0, 2, 1, 0, true, false, false, 2);
        sldtxtSaturation.fxSlider.setId("sldsaturation");
        sldtxtSaturation.setDoubleClickDefaultValue(1);
        sldtxtSaturation.setTextOffsetValue(0);
        fxHbSaturation.getChildren().add(sldtxtSaturation.fxRoot);
        HBox.setHgrow(sldtxtSaturation.fxRoot, Priority.ALWAYS);

        sldtxtExposure = SliderWithTextField.create(0.01, 0.01, -4, 4, 0, 0, true, false, false, 2);
        sldtxtExposure.fxSlider.setId("sldexposure");
        sldtxtExposure.setDoubleClickDefaultValue(0);
        sldtxtExposure.setTextOffsetValue(0);
        fxHboxColorExposure.getChildren().add(sldtxtExposure.fxRoot);
        HBox.setHgrow(sldtxtExposure.fxRoot, Priority.ALWAYS);

        sldtxtTemp = SliderWithTextField.create(1, 1, -50, 50, 0, 0, true, false, true, 0);
        sldtxtTemp.fxSlider.setId("sldtemp");
        sldtxtTemp.setDoubleClickDefaultValue(0);
        sldtxtTemp.setTextOffsetValue(0);
        fxHbTemp.getChildren().add(sldtxtTemp.fxRoot);
        HBox.setHgrow(sldtxtTemp.fxRoot, Priority.ALWAYS);

        sldtxtTint = SliderWithTextField.create(1, 1, -50, 50, 0, 0, true, false, true, 0);
        sldtxtTint.fxSlider.setId("sldtint");
        sldtxtTint.setDoubleClickDefaultValue(0);
        sldtxtTint.setTextOffsetValue(0);
        fxHbTint.getChildren().add(sldtxtTint.fxRoot);
        HBox.setHgrow(sldtxtTint.fxRoot, Priority.ALWAYS);

    }

    public void setColorLevelsValuesAuto() {
    }

    @Override
    protected void updateJobFromUi() {
        final JobPartColor jp = getJobPart();
        final double exp = sldtxtExposure.fxSlider.getValue();
        jp.setExposure(exp);

        jp.setSaturation(sldtxtSaturation.dblVal());
        // Temperature and tint are stored as the integers from intVal, not as raw slider doubles.
        jp.setTemp(sldtxtTemp.intVal());
        jp.setTint(sldtxtTint.intVal());
    }

    @Override
    protected void updateUiFromJob() {
        final JobPartColor jp = getJobPart();

        sldtxtSaturation.set(jp.getSaturation());
        sldtxtTemp.set(jp.getTemp());
        sldtxtTint.set(jp.getTint());
        sldtxtExposure.set(jp.getExposure());
    }

}
