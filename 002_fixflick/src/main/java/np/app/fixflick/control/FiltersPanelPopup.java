/*
 * Pseudo-modal dialog that hosts a FiltersPanelCutSection for one cut section. show loads the
 * dialog FXML, stores the section and editor, and opens it. When the dialog opens, a fresh
 * cut-section panel is loaded, wired to the editor and section, placed in fxContainer and then
 * given the section's job. The overrides place it centre-right over a transparent overlay without
 * a close button.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.CutSection;

/**
 * Popup dialog showing the filters panel of a cut section.
 */
public class FiltersPanelPopup extends PseudoModalDialog2 {

    private static final String CSS_OVERLAY_SHOW = "-fx-background-color: transparent;";

    /**
     * Does nothing when either argument is null; any failure while loading or showing is logged,
     * not rethrown.
     */
    public static void show(CutSection csm, VideoEditor ve) {
        try {
            if ((csm == null) || (ve == null)) {
                return;
            }
            
            FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("FiltersPanelPopup"));
            FiltersPanelPopup ed = (FiltersPanelPopup) fxrc.controller;
            ed.setData(csm, ve);
            ed.show(fxrc, JavaApplication.getLabel("csect"), false);
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @FXML
    public HBox fxContainer;

    @FXML
    public Button fxBtnOk;

    private CutSection cutSectModel = null;
    VideoEditor editor = null;

    protected void doWhenDialogOpen() {
        loadFiltersPanel(editor);
    }

    @FXML
    public void fxHandleBtnOk() {
        close();
    }

    public Pos getAlignOverride() {
        return Pos.CENTER_RIGHT;
    }

    public String getOverlayCssOverride() {
        return CSS_OVERLAY_SHOW;
    }

    protected boolean isResizeWithStage() {
        return false;
    }

    protected boolean isShowCloseButton() {
        return false;
    }

    private void loadFiltersPanel(VideoEditor editor) {
        FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("FiltersPanelCutSection"));
        FiltersPanelCutSection fpcs = (FiltersPanelCutSection) fxrc.controller;
        fpcs.setEditor(editor);
        // Editor and section are set before setJob so getJobParts is non-null when the panels get
        // their model; the panel's initialize already ran during loading, so fpSpeed exists for
        // removeControls.
        fpcs.setCutSection(cutSectModel);
        fxContainer.getChildren().add(fxrc.root);
        fpcs.setJob(cutSectModel.getJob());
    }

    private void setData(CutSection c, VideoEditor pEdt) {
        cutSectModel = c;
        editor = pEdt;
    }
}
