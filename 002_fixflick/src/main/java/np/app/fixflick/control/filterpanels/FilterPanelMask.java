/*
 * Controls mask painting on the editor canvas. Two toggles pick the paint target, video or static,
 * two toggles pick the brush shape, and three sliders set size, hardness and opacity. Each change
 * goes through setDrawMode(). That queues work on the FX thread, which registers this panel with
 * the CanvasController, rebuilds the brush image and sets the canvas mode. Job data is never read
 * or written here: both sync methods are empty and no filter controls are listed. The slider
 * values are bound to ValueRestore under fixed keys.
 */
package np.app.fixflick.control.filterpanels;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.FiltersPanelBase;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.controls.SliderWithTextField;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.numbers.MathTools;
import org.op.tools.properties.NpPropertyBoolean;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPartMaskedOverlay;

public class FilterPanelMask extends FilterPanelBase
{
    @FXML public ToggleButton fxTbPaintVideo;
    @FXML public ToggleButton fxTbPaintStatic;
    @FXML public ToggleButton fxTbRound;
    @FXML public ToggleButton fxTbSquare;
    @FXML public HBox fxHbSldHardness;
    @FXML public HBox fxHbSldSize;
    @FXML public HBox fxHbSldOpacity;
    private SliderWithTextField sldTxtHardness;
    private SliderWithTextField sldTxtSize;
    private SliderWithTextField sldTxtOpacity;
    @FXML public HBox fxHbShape;
    @FXML public HBox fxHbStaticFrame;



    /**
     * Each delta is added and the result clamped to that slider's own range. With a maximum of
     * 200, a size of 195 plus 10 becomes 200. Every value that changes fires the slider listener,
     * and with it setDrawMode().
     */
    public void adjustBrush(double deltaHard, double deltaSize){
        double s = sldTxtSize.fxSlider.getValue()+deltaSize;
        s = MathTools.clamp(s, sldTxtSize.fxSlider.getMin(), sldTxtSize.fxSlider.getMax());
        sldTxtSize.fxSlider.setValue(s);

        double h = sldTxtHardness.fxSlider.getValue()+deltaHard;
        h = MathTools.clamp(h, sldTxtHardness.fxSlider.getMin(), sldTxtHardness.fxSlider.getMax());
        sldTxtHardness.fxSlider.setValue(h);
    }

    protected void animatePaintBox()
    {


        // The shape row shows while either paint toggle is on.
        boolean selected = fxTbPaintStatic.isSelected() || fxTbPaintVideo.isSelected();
        // Height is animated only when the row has the fadeheight style class. Opacity is animated
        // in every case.
        if(fxHbShape.getStyleClass().contains("fadeheight")) {
            double height = 0.0;
            if (selected) height = 100.0;
            FxAnimations.animateAllHeights(fxHbShape, height);
        }
        double shapeOpacity = 0.0;
        if(selected)  shapeOpacity = 1.0;
        FxAnimations.animateOpacity(new Node[]{fxHbShape},new double[]{shapeOpacity},null);
    }

    @Override
    protected void enableSubControls() {

    }

    @FXML public void fxHandleBtnFillStatic()
    {
        try {
            getEditor().getCanvasController().fillStatic();
        }
        catch(Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @FXML public void fxHandleBtnFillVideo()
    {
        try {
            getEditor().getCanvasController().fillVideo();
        }
        catch(Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @FXML public void fxHandleBtnInvert()
    {
        try {
            getEditor().getCanvasController().invert();
        }
        catch(Exception ex) {
            JavaApplication.log(ex);
        }
    }


    @Override
    @FXML
    public void fxHandleChkFix() {
        // Both paint toggles are cleared after the base handling, so the following setDrawMode
        // sets MODE_NONE.
        super.fxHandleChkFix();
        fxTbPaintStatic.setSelected(false);
        fxTbPaintVideo.setSelected(false);
        setDrawMode();
    }

    @FXML
    public void fxHandleTbPaint()
    {
        setDrawMode();
    }

    @FXML
    public void fxHandleTbRound()
    {
        // At least one shape toggle stays selected. Turning off the only selected round toggle
        // selects it again; fxHandleTbSquare does the same for square.
        if(!fxTbRound.isSelected() && !fxTbSquare.isSelected()) fxTbRound.setSelected(true);
        setDrawMode();
    }

    @FXML
    public void fxHandleTbSquare()
    {
        if(!fxTbRound.isSelected() && !fxTbSquare.isSelected()) fxTbSquare.setSelected(true);
        setDrawMode();
    }

    @Override
    public NpPropertyBoolean getEnabledBooleanProperty(Job jm){
        return jm.getJobParts().getMaskedOverlay().enabledProperty();
    }

    @Override
    protected Control [] getFilterControls() {
        // Empty on purpose for the base class: this panel's sliders control the brush, not a job
        // setting.
        return new Control[]{};
    }

    @Override
    protected JobPartMaskedOverlay getJobPart() {
        return jobParts.getMaskedOverlay();
    }

    @Override
    protected String getTpUiBindId() {
        return "FiltersPanel.fxTpMask";
    }

    @Override
    protected void initControls()
    {
        initSliders();

        ChangeListener<Number> listener = new ChangeListener<Number>()
        {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                setDrawMode();
            }
        };

        sldTxtHardness.fxSlider.valueProperty().addListener(listener);
        sldTxtSize.fxSlider.valueProperty().addListener(listener);
        sldTxtOpacity.fxSlider.valueProperty().addListener(listener);

        // Each key pairs one slider with a stored value. Renaming a key detaches it from values
        // saved under the old name.
        ValueRestore.bind(sldTxtHardness.fxSlider, "maskpanesldhardness");
        ValueRestore.bind(sldTxtSize.fxSlider, "maskpanesldsize");
        ValueRestore.bind(sldTxtOpacity.fxSlider, "maskpanesldopacity");

    }

    private void initSliders() {
        sldTxtSize = SliderWithTextField.create(1.0, 1.0, 1.0, 200.0, 100.0, 0, true, false, true, 0);
        sldTxtSize.setDoubleClickDefaultValue(100.0d);
        sldTxtSize.setTextOffsetValue(0.0);
        fxHbSldSize.getChildren().add(sldTxtSize.fxRoot);
        HBox.setHgrow(sldTxtSize.fxRoot, Priority.ALWAYS);

        sldTxtHardness = SliderWithTextField.create(0.01, 0.01, 0.0, 1.0, 0.8, 0, true, false, false, 2);
        sldTxtHardness.setDoubleClickDefaultValue(0.8d);
        sldTxtHardness.setTextOffsetValue(0.0);
        fxHbSldHardness.getChildren().add(sldTxtHardness.fxRoot);
        HBox.setHgrow(sldTxtHardness.fxRoot, Priority.ALWAYS);

        sldTxtOpacity = SliderWithTextField.create(0.01, 0.01, 0.0, 1.0, 1.0, 0, true, false, false, 2);
        sldTxtOpacity.setDoubleClickDefaultValue(1.0d);
        sldTxtOpacity.setTextOffsetValue(0.0);
        fxHbSldOpacity.getChildren().add(sldTxtOpacity.fxRoot);
        HBox.setHgrow(sldTxtOpacity.fxRoot, Priority.ALWAYS);
    }

    @Override
    protected void updateJobFromUi() {

    }

    @Override
    protected void updateUiFromJob() {

    }

    public void initStaticFrameChooser() {
        // The static-frame chooser is loaded from the filterpanels FXML folder. The controller and
        // root casts throw if the types differ, and nothing here catches that.
        FxRootControl fxrcsf = FxTools.load(AppFace.get().getFxml("VideoEditorStaticFrame","filterpanels"));
        VideoEditorStaticFrame vesf = (VideoEditorStaticFrame) fxrcsf.controller;
        vesf.setEditor(getEditor());
        HBox vesfRoot=(HBox) fxrcsf.root;
        fxHbStaticFrame.getChildren().add(vesfRoot);
    }

    public void setDrawMode() {
        // Nothing happens without an editor and canvas controller. Because of runLater, the
        // toggles and sliders are read when the task runs, not when the call is made.
        if(getEditor() != null && getEditor().getCanvasController() != null) {
            Platform.runLater(new Runnable() {
                @Override
                public void run() {

                    CanvasController cc = getEditor().getCanvasController();
                    // The panel is registered on every call, so the canvas controller always holds
                    // this panel.
                    cc.setMaskPanel(FilterPanelMask.this);
                    setDrawMode(cc);
                }
            });
        }
    }

    private void setDrawMode(CanvasController cc) {
        animatePaintBox();

        BrushCreator bc = new BrushCreator();
        // 0 = round brush, 1 = square brush
        int shape = fxTbRound.isSelected()?BrushCreator.SHAPE_ROUND:BrushCreator.SHAPE_SQUARE;
        double opacity = sldTxtOpacity.fxSlider.getValue();
        double hardness = sldTxtHardness.fxSlider.getValue();
        double size = sldTxtSize.fxSlider.getValue();
        // A video-coloured brush is built first and replaced when the static toggle is on. With
        // neither toggle selected, the brush keeps the video colour.
        Image paint = bc.createBrush(shape, hardness, size, BrushCreator.COLOR_VIDEO);
        if(fxTbPaintStatic.isSelected()) {
            paint = bc.createBrush(shape, hardness, size, BrushCreator.COLOR_STATIC);
        }
        cc.setBrushes(paint,shape,opacity,hardness,size);

        // canvas mode: 1 = paint video, 2 = paint static, 0 = no painting
        if(fxTbPaintVideo.isSelected()) {
            cc.setMode(CanvasController.MODE_PAINT_VIDEO);
        }
        else if(fxTbPaintStatic.isSelected()) {
            cc.setMode(CanvasController.MODE_PAINT_STATIC);
        }
        else {
            cc.setMode(CanvasController.MODE_NONE);
        }
    }

    @Override
    public void setParent(FiltersPanelBase fpb) {
        super.setParent(fpb);
        // Once a parent is set, the canvas gets this panel and a current brush straight away.
        setDrawMode();
    }

    public void switchBrush() {
        // The paint target is flipped: if static is selected, video is selected, otherwise static.
        // The static toggle is not cleared here, and with both on setDrawMode picks video mode.
        // From neither selected, this selects static and gives MODE_PAINT_STATIC.
        if(fxTbPaintStatic.isSelected()) {
            fxTbPaintVideo.setSelected(true);
        }
        else {
            fxTbPaintStatic.setSelected(true);
        }
        setDrawMode();
    }
}
