/*
 * Extends the basic color panel with shadow and highlight recovery, shadow and highlight tint
 * colors with their strengths, a three-thumb levels slider, black and white points, vignette and a
 * histogram image of the job. Each sync method first calls the inherited one for the four basic
 * sliders, then handles the extra controls. It ends by retrying the histogram and recoloring the
 * gradient tracks of the two color-strength sliders. The auto-levels checkbox either applies
 * levels from the analysis min/max or, when that is missing, asks the parent to analyze the video.
 * The histogram image is kept once it has been built.
 */
package np.app.fixflick.control.filterpanels;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Slider;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.paint.Color;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.TripleSliderWithTextField;
import org.op.tools.misc.StringTools;
import org.op.video.analyzer.MinMax;
import org.op.video.job.jobparts.JobPartColor;
import org.op.video.tools.FxCvTools;

public class FilterPanelColor extends FilterPanelBasicColor {

    @FXML
    public ImageView fxColorImgHistogram;

    @FXML
    public Hyperlink fxColorHypHistNotYet;

    @FXML
    public HBox fxHbCpShadow;

    @FXML
    public HBox fxHbCpHighlight;

    @FXML
    public HBox fxHbColShadowStr;

    @FXML
    public HBox fxHbColHlStr;

    @FXML
    public HBox fxHbWhitePoint;

    @FXML
    public HBox fxHbBlackPoint;

    @FXML
    public HBox fxColorLevelsHbox;

    @FXML
    public HBox fxHboxColorShadow;

    @FXML
    public HBox fxHboxColorHighlight;

    @FXML
    public HBox fxHbVignette;

    private SliderWithTextField sldtxtWhitePoint;

    private SliderWithTextField sldtxtBlackpoint;

    private SliderWithTextField sldTxtVignette;

    private SliderWithTextField sldtxtShadow;

    private SliderWithTextField sldtxtHighlight;

    private SliderWithTextField sldtxtShadowColStr;

    private SliderWithTextField sldtxtHighlightColStr;

    private ColorPicker cpShadow;

    private ColorPicker cpHighlight;

    private TripleSliderWithTextField fxColorSldLevels;

    /**
     * Cached histogram image. Null means not built yet, so createHistogram tries again on each
     * sync until the creator returns an image.
     */
    private Image jobHistogram = null;

    @Override
    public void createHistogram() {
        if (jobHistogram == null) {
            // Example: if the creator returns null, the image hides and the not-yet hyperlink
            // shows, and the next call tries again. Once an image comes back, later calls skip
            // this block.
            jobHistogram = (new HistogramCreator()).createHistogramImage(jobModel);
            fxColorImgHistogram.setImage(jobHistogram);
            fxColorImgHistogram.setVisible(jobHistogram != null);
            fxColorHypHistNotYet.setVisible(jobHistogram == null);
        }
    }

    @Override
    protected void enableSubControls() {
    }

    @FXML
    public void fxHandleColorHypHistNotYet() {
        // Starts the parent's video analysis. The auto-levels listener also calls this when no
        // histogram min/max is available yet.
        parent.analyzeVideo(false, true);
    }

    @Override
    protected Control[] getFilterControls() {
        // This array replaces the inherited one, so the four basic sliders are listed again next
        // to the checkbox, the pickers, the levels slider and the new sliders.
        return new Control[] { sldtxtExposure.fxSlider, fxColorChkAuto, fxColorSldLevels.fxSlider,
                sldtxtSaturation.fxSlider, sldtxtTemp.fxSlider, sldtxtShadow.fxSlider, sldtxtHighlight.fxSlider,
                sldtxtShadowColStr.fxSlider, sldtxtHighlightColStr.fxSlider, sldtxtTint.fxSlider, cpHighlight, cpShadow,
                sldtxtWhitePoint.fxSlider, sldtxtBlackpoint.fxSlider, sldTxtVignette.fxSlider };

    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpColor";
    }

    private void initColorPickers() {
        cpShadow = FxTools.createColorPicker(fxHbCpShadow, false);
        cpHighlight = FxTools.createColorPicker(fxHbCpHighlight, false);
    }

    @Override
    protected void initControls() {
        // All three create controls that both sync methods dereference, so they must run before
        // any sync.
        initColorPickers();
        initSliders();
        initMisc();
    }

    private void initMisc() {
        fxColorSldLevels = TripleSliderWithTextField.create(0.01, 0.01, 0, 1, 0, 0.5, 1.0, 0, true, false, 2);
        fxColorLevelsHbox.getChildren().add(fxColorSldLevels.fxRoot);
        HBox.setHgrow(fxColorSldLevels.fxRoot, Priority.ALWAYS);
        // Keeps the histogram 14 pixels narrower than the levels slider; for example, a 300-pixel
        // slider gives a 286-pixel image. The listener follows later resizes, and the line after
        // it sets the starting width.
        fxColorSldLevels.fxSlider.widthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                fxColorImgHistogram.fitWidthProperty().set(newValue.doubleValue() - 14);
            }
        });
        fxColorImgHistogram.fitWidthProperty().set(fxColorSldLevels.fxSlider.widthProperty().doubleValue() - 14);

        fxColorChkAuto.selectedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // The request flag is written on every change, before the guard, so even a change
                // fired during isAdjusting reaches the job part.
                getJobPart().setAutoLevelsRequested(newValue);
                // isAdjusting blocks re-entry: a checkbox change fired while the levels are being
                // applied only records the request flag.
                if (!isAdjusting) {
                    isAdjusting = true;
                    if (newValue) {

                        // With analysis min/max present, the levels come from it. Without it,
                        // analysis is started instead and the current levels are left as they are.
                        if (jobModel.getAnalysisData().getHistogramMinMax() != null) {
                            setColorLevelsValuesAuto();
                        } else {
                            fxHandleColorHypHistNotYet();
                        }

                    } else {
                        // Unticking puts the levels back to low 0, mid 0.5 and high 1.
                        setColorLevelsValueNull();
                    }
                    isAdjusting = false;
                    updateUiFromJob();
                }
            }
        });
    }

    @Override
    protected void initSliders() {
        super.initSliders();
        // These seven sliders are read back with intVal. On double-click the white point returns
        // to 255 and every other one returns to 0.
        sldtxtShadow = SliderWithTextField.create(1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtShadow.fxSlider.setId("sldshadow");
        sldtxtShadow.setDoubleClickDefaultValue(0);
        sldtxtShadow.setTextOffsetValue(0);
        fxHboxColorShadow.getChildren().add(sldtxtShadow.fxRoot);
        HBox.setHgrow(sldtxtShadow.fxRoot, Priority.ALWAYS);

        sldtxtHighlight = SliderWithTextField.create(1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtHighlight.fxSlider.setId("sldhighlight");
        sldtxtHighlight.setDoubleClickDefaultValue(0);
        sldtxtHighlight.setTextOffsetValue(0);
        fxHboxColorHighlight.getChildren().add(sldtxtHighlight.fxRoot);
        HBox.setHgrow(sldtxtHighlight.fxRoot, Priority.ALWAYS);

        sldtxtShadowColStr = SliderWithTextField.create(1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtShadowColStr.fxSlider.setId("sldshadowsat");
        sldtxtShadowColStr.setDoubleClickDefaultValue(0);
        sldtxtShadowColStr.setTextOffsetValue(0);
        fxHbColShadowStr.getChildren().add(sldtxtShadowColStr.fxRoot);
        HBox.setHgrow(sldtxtShadowColStr.fxRoot, Priority.ALWAYS);

        sldtxtHighlightColStr = SliderWithTextField.create(1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldtxtHighlightColStr.fxSlider.setId("sldhighlightsat");
        sldtxtHighlightColStr.setDoubleClickDefaultValue(0);
        sldtxtHighlightColStr.setTextOffsetValue(0);
        fxHbColHlStr.getChildren().add(sldtxtHighlightColStr.fxRoot);
        HBox.setHgrow(sldtxtHighlightColStr.fxRoot, Priority.ALWAYS);

        sldtxtBlackpoint = SliderWithTextField.create(1, 1, 0, 255, 0, 0, true, false, true, 0);
        sldtxtBlackpoint.fxSlider.setId("sldblackwhitepoint");
        sldtxtBlackpoint.setDoubleClickDefaultValue(0);
        sldtxtBlackpoint.setTextOffsetValue(0);
        fxHbBlackPoint.getChildren().add(sldtxtBlackpoint.fxRoot);
        HBox.setHgrow(sldtxtBlackpoint.fxRoot, Priority.ALWAYS);

        sldtxtWhitePoint = SliderWithTextField.create(1, 1, 0, 255, 255, 0, true, false, true, 0);
        sldtxtWhitePoint.fxSlider.setId("sldblackwhitepoint");
        sldtxtWhitePoint.setDoubleClickDefaultValue(255);
        sldtxtWhitePoint.setTextOffsetValue(0);
        fxHbWhitePoint.getChildren().add(sldtxtWhitePoint.fxRoot);
        HBox.setHgrow(sldtxtWhitePoint.fxRoot, Priority.ALWAYS);

        sldTxtVignette = SliderWithTextField.create(1, 1, 0, 100, 0, 0, true, false, true, 0);
        sldTxtVignette.fxSlider.setId("sldvignette");
        sldTxtVignette.setDoubleClickDefaultValue(0);
        sldTxtVignette.setTextOffsetValue(0);
        fxHbVignette.getChildren().add(sldTxtVignette.fxRoot);
        HBox.setHgrow(sldTxtVignette.fxRoot, Priority.ALWAYS);

    }

    private void setColorLevelsValueNull() {
        // Writes low 0, mid 0.5 and high 1, then updateUiFromJob moves the three thumbs to match.
        getJobPart().setLevels(0, 0.5, 1);
        updateUiFromJob();
    }

    @Override
    public void setColorLevelsValuesAuto() {
        final MinMax mm = jobModel.getAnalysisData().getHistogramMinMax();
        if (mm != null) {
            // The MinMax overload of setLevels takes the analysis result as it is.
            getJobPart().setLevels(mm);
            // updateUi guards the refresh, so moving the low thumb does not write the old mid and
            // high back into the job.
            updateUi();
        } else {
            // Without analysis data only the request flag is set, so the levels stay until a later
            // call finds min/max.
            getJobPart().setAutoLevelsRequested(true);
        }
    }

    @Override
    protected void updateJobFromUi() {
        super.updateJobFromUi();
        final JobPartColor jp = getJobPart();
        // Recovery and color strength values are stored as the integers from intVal.
        jp.setShadowRecovery(sldtxtShadow.intVal());
        jp.setHighlightRecovery(sldtxtHighlight.intVal());
        jp.setShadowColorStrength(sldtxtShadowColStr.intVal());
        jp.setHighlightColorStrength(sldtxtHighlightColStr.intVal());

        // Picker colors are converted to AWT colors for the job part, and updateUiFromJob converts
        // them back with FxCvTools.
        jp.setShadowColor(FxTools.getAwtColorFromFx(cpShadow.getValue()));
        jp.setHighlightColor(FxTools.getAwtColorFromFx(cpHighlight.getValue()));

        // All three levels are written together from the slider's current low, mid and high
        // thumbs.
        jp.setLevels(fxColorSldLevels.fxSlider.getLowValue(), fxColorSldLevels.fxSlider.getMidValue(),
                fxColorSldLevels.fxSlider.getHighValue());
        jp.setWhitePoint(sldtxtWhitePoint.intVal());
        jp.setBlackPoint(sldtxtBlackpoint.intVal());
        jp.setVignette(sldTxtVignette.intVal());

        // Each UI-to-job sync also retries the histogram and recolors the strength tracks, so the
        // gradients follow a newly picked color.
        createHistogram();

        updateSHSliderColors();
    }

    private void updateSHSliderColors() {
        // The shadow strength track fades from #111111 and the highlight strength track from
        // #eeeeee, each toward its picker's color.
        updateSliderColor(sldtxtShadowColStr.fxSlider, cpShadow, "#111111");
        updateSliderColor(sldtxtHighlightColStr.fxSlider, cpHighlight, "#eeeeee");
    }

    private void updateSliderColor(Slider s, ColorPicker cp, String neutral) {
        final Color fxc = cp.getValue();
        final java.awt.Color c = FxTools.getAwtColorFromFx(fxc);
        // Styles the slider's inner node with the style class track. Example: a red shadow color
        // gives a track running from #111111 on the left to red's hex code on the right.
        final StackPane track = (StackPane) FxTools.getSubNodeWithStyleClass(s, "track");
        final String css = "-fx-background-color: linear-gradient(from 0% 0% to 100% 0%, " + neutral + " 0%, "
                + StringTools.getColorHexCode(c) + " 100%);";
        track.setStyle(css);
    }

    @Override
    protected void updateUiFromJob() {
        super.updateUiFromJob();
        final JobPartColor jp = getJobPart();

        // When the value changes, this fires the checkbox listener from initMisc, which writes the
        // auto-levels request back into the job part.
        fxColorChkAuto.setSelected(jp.isAutoLevels());
        sldtxtShadow.set(jp.getShadowRecovery());
        sldtxtHighlight.set(jp.getHighlightRecovery());

        sldtxtShadowColStr.set(jp.getShadowColorStrength());
        sldtxtHighlightColStr.set(jp.getHighlightColorStrength());

        cpShadow.setValue(FxCvTools.getFxColorFromAwt(jp.getShadowColor()));
        cpHighlight.setValue(FxCvTools.getFxColorFromAwt(jp.getHighlightColor()));

        sldtxtWhitePoint.set(jp.getWhitePoint());
        sldtxtBlackpoint.set(jp.getBlackPoint());
        sldTxtVignette.set(jp.getVignette());

        fxColorSldLevels.fxSlider.setLowValue(jp.getLevelsLow());
        fxColorSldLevels.fxSlider.setMidValue(jp.getLevelsMid());
        fxColorSldLevels.fxSlider.setHighValue(jp.getLevelsHigh());

        // Same tail as updateJobFromUi: retry the histogram and recolor the strength tracks from
        // the pickers just set.
        createHistogram();
        updateSHSliderColors();
    }
}
