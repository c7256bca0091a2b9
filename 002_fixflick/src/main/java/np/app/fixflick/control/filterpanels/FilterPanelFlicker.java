/*
 * Links two whole-number sliders, a threshold and a window, to the flicker job part. initControls
 * creates both sliders and adds them to their FXML boxes. updateJobFromUi truncates the slider
 * values to int when it stores them, and updateUiFromJob writes the stored values back onto the
 * sliders. There are no sub-controls to enable.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartFlicker;

public class FilterPanelFlicker extends FilterPanelBase
{
    @FXML public HBox fxHbFlickerThresh;
    @FXML public HBox fxHbFlickerWindow;
    protected SliderWithTextField sldTxtFlickerThresh;
    protected SliderWithTextField sldTxtFlickerWindow;

    @Override
    protected void enableSubControls() {

    }


    @Override
    public NpPropertyBoolean getEnabledBooleanProperty(Job jm){
        return jm.getJobParts().getFlicker().enabledProperty();
    }

    @Override
    protected Control [] getFilterControls() {
        // Both sliders are listed; getFilterControls reads them, so it needs initControls to have
        // run first.
        return new Control[]{sldTxtFlickerThresh.fxSlider,sldTxtFlickerWindow.fxSlider};
    }

    @Override
    protected JobPartFlicker getJobPart() {
        return jobParts.getFlicker();
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpFlicker";
    }

    @Override
    protected void initControls() {
        sldTxtFlickerThresh = SliderWithTextField.create(1.0,1.0,1.0,100.0,30.0,0,true,false,true,0);
        fxHbFlickerThresh.getChildren().add(sldTxtFlickerThresh.fxRoot);
        sldTxtFlickerThresh.setDoubleClickDefaultValue(35.0);
        sldTxtFlickerThresh.setTextOffsetValue(0.0);
        // Hgrow lets the slider fill the row width; the same setup is repeated for the window
        // slider below.
        HBox.setHgrow(sldTxtFlickerThresh.fxRoot, Priority.ALWAYS);

        sldTxtFlickerWindow = SliderWithTextField.create(1.0,1.0,1.0,10.0,2.0,0,true,false,true,0);
        fxHbFlickerWindow.getChildren().add(sldTxtFlickerWindow.fxRoot);
        sldTxtFlickerWindow.setDoubleClickDefaultValue(3.0);
        sldTxtFlickerWindow.setTextOffsetValue(0.0);
        HBox.setHgrow(sldTxtFlickerWindow.fxRoot, Priority.ALWAYS);
    }

    @Override
    protected void updateJobFromUi() {
        JobPartFlicker jpf = getJobPart();
        // The cast truncates and does not round. A slider value of 30.7 is stored as threshold 30.
        jpf.setThreshold((int)sldTxtFlickerThresh.fxSlider.getValue());
        jpf.setWindow((int) sldTxtFlickerWindow.fxSlider.getValue());
    }

    @Override
    protected void updateUiFromJob() {
        JobPartFlicker jpf = getJobPart();
        // The stored ints widen back to double for the sliders.
        sldTxtFlickerThresh.fxSlider.setValue(jpf.getThreshold());
        sldTxtFlickerWindow.fxSlider.setValue(jpf.getWindow());
    }
}
