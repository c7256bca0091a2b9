/*
 * Export options panel that loads its layout from FXML, binds to an IconEditor's job and keeps the
 * chosen output format and quality in step with the job's output settings. Subclasses fill
 * formatsMap with toggle buttons and codec display names. updateUiFromJob selects the button whose
 * name matches the current codec, and updateJobFromUi writes back the quality and any newly chosen
 * codec. Each sync ends by enabling the quality slider only when the codec allows choosing
 * quality.
 */
package np.app.fixflick.control.filterpanels;

import java.util.HashMap;

import javafx.fxml.FXML;
import javafx.scene.control.ToggleButton;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;

import np.app.fixflick.control.IconEditor;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;

/**
 * Base class for the export panels that choose the output format and quality.
 */
public abstract class ExportPanelBase extends OutPanelOutput {

    /**
     * Resolves the FXML name inside the filterpanels group and lets the loaded root grow
     * vertically. It binds the editor only after the FXML fields have been injected, because
     * setEditor reads them.
     */
    public static ExportPanelBase load(IconEditor editor, String fxml) {
        String file = AppFace.get().getFxml(fxml, "filterpanels");
        FxRootControl fxrc = FxTools.load(file);
        ExportPanelBase controller = (ExportPanelBase) fxrc.controller;
        VBox.setVgrow(controller.fxRoot, Priority.ALWAYS);
        controller.fxRoot.setMaxHeight(Double.MAX_VALUE);
        controller.setEditor(editor);
        return controller;
    }

    @FXML
    public Pane   fxRoot;

    IconEditor                editor      = null;
    protected HashMap<ToggleButton, String> formatsMap  = new HashMap<>();

    private void disableQualitySlider() {
        OutputCodec oc = editor.getJob().getOutputSettings().getOutCodec();
        sldtxtQuality.fxRoot.setDisable( ! oc.canChooseQuality() );
    }

    @Override
    protected void enableControls() {
        sldtxtQuality.setDisable( ! editor.getJob().getOutputSettings().getOutCodec().canChooseQuality() );
    }

    @FXML
    public void fxHandleFormatChange() {
        updateJobFromUi();
    }

    private String getCurrentCodec() {
        return getOutputSettings().getOutCodec().getDisplayName();
    }

    protected OutputSettings getOutputSettings() {
        return editor.getJob().getOutputSettings();
    }

    protected abstract void initFormatsMap();

    /**
     * Sets the editor.
     */
    public void setEditor( final IconEditor ie ) {
        editor = ie;
        setModel( editor.getJob(), editor.getJob().getJobParts() );
        // The subclass fills formatsMap here, before updateUiFromJob needs it to select the
        // current format button.
        initFormatsMap();
        updateUiFromJob();
    }

    @Override
    protected void updateJobFromUi() {
        super.updateJobFromUi();
        OutputSettings os = editor.getJob().getOutputSettings();
        // The slider value is truncated to an int before it is stored as the quality.
        int q = sldtxtQuality.fxSlider.valueProperty().intValue();
        os.setQuality( q );
        for( ToggleButton tb : formatsMap.keySet() ) {
            if( tb.isSelected() ) {
                String c = formatsMap.get( tb );
                // The codec is replaced only when the selected format differs from the current
                // one, and the new codec is looked up by its display name.
                if( ! c.equals( getCurrentCodec() ) ) {
                    OutputCodec codec = OutputCodec.getCodec( c );
                    getOutputSettings().setOutCodec( codec );
                }
            }
        }
        disableQualitySlider();
    }

    @Override
    protected void updateUiFromJob() {
        super.updateUiFromJob();
        String dn = getCurrentCodec();
        int q = editor.getJob().getOutputSettings().getQuality();
        sldtxtQuality.fxSlider.setValue( q );
        for( ToggleButton tb : formatsMap.keySet() ) {
            if( dn.equals( formatsMap.get( tb ) ) ) {
                tb.setSelected( true );
            }
        }
        disableQualitySlider();
    }
}
