/*
 * A list row for one saved preset. Clicking the name applies the preset to the open editor's
 * filter panel, the export button passes it to PresetExportImport, and remove asks for
 * confirmation before deleting it by name and reloading the preset list. Hovering over the name
 * opens a popover with a 200x200 preview of the preset on the editor's current frame, built just
 * before the popover shows. setJobsView creates that popover and its hover handlers, so hovering
 * has no effect before it is called.
 */
package np.app.fixflick.control;

import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.HBox;

import np.app.fixflick.db.PresetWriter;
import np.app.fixflick.tools.PresetExportImport;

import org.controlsfx.control.PopOver;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.controls.popover.PopOverTooltipTextAndImage;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.video.job.presets.Preset;
import org.op.video.job.presets.PresetPreview;
import org.op.video.processor.Image2Process;
import org.op.video.tools.FxCvTools;
import org.opencv.core.Mat;

public class ListWidgetPreset extends HBox {

    @FXML
    public HBox fxRoot;
    @FXML
    public Label fxLblName;
    @FXML
    public Button fxBtnExport;
    /**
     * Null until showDetails; the name and remove handlers do nothing while this or advancedView
     * is null.
     */
    Preset item = null;
    JobsViewAdvanced advancedView = null;
    private PopOverTooltipTextAndImage popPreview;

    @FXML
    public void fxHandleExport() {
        if (item != null)
            new PresetExportImport().exportPreset(item);
    }


    @FXML
    public void fxHandleName() {
        try {
            if ((item != null) && (advancedView != null)) {
                advancedView.getOpenEditor().getFiltersPanel().applyPreset(item);
            }
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @FXML
    public void fxHandleRemove() {
        if ((item != null) && (advancedView != null)) {
            FxDialogs.yesNo(JavaApplication.getLabel("cdelpreset1"),
                    JavaApplication.getLabel("cdelpreset2"), new YesNoCancelDialogHandler() {

                        @Override
                        public void handle(int response) {
                            if (response == FxDialogs.YES) {
                                // The row is not removed directly; reloading the list rebuilds the
                                // rows without the deleted preset.
                                new PresetWriter().deletePreset(item.getName());
                                advancedView.loadPresetList();
                            }
                        }

                    });

        }
    }

    private void initPopup() {
        popPreview = new PopOverTooltipTextAndImage(fxLblName, PopOver.ArrowLocation.LEFT_CENTER);
        // The preview is computed only when the popover is about to show, not when the row is
        // created.
        popPreview.setRunBeforeShow(new Runnable() {
            @Override
            public void run() {
                updatePreviewBeforeShowing();
            }
        });
        EventHandler<MouseEvent> mouseEnteredHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                try {
                    // Errors on hover are swallowed so that entering the label never fails.
                    popPreview.setNodeToPressWhenClosing(fxLblName);
                    popPreview.handleMouseEntered();
                } catch (Exception ex) {
                }
            }
        };
        fxLblName.setOnMouseEntered(mouseEnteredHandler);

        EventHandler<MouseEvent> mouseExitHandler = new EventHandler<MouseEvent>() {
            @Override
            public void handle(MouseEvent event) {
                popPreview.handleMouseExited();
            }
        };
        fxLblName.setOnMouseExited(mouseExitHandler);
    }

    public void setJobsView(JobsViewAdvanced jva) {
        advancedView = jva;
        initPopup();
    }

    public void showDetails(Preset p) {
        item = p;
        try {
            // Cleared first, so a null preset leaves the label empty once the exception is caught.
            fxLblName.setText("");
            fxLblName.setText(item.getName());
        } catch (Exception e) { /* ignore */
        }
    }

    private void updatePreviewBeforeShowing() {
        try {
            // If building the preview fails after this line, the popover shows the new name with
            // the previous image.
            popPreview.setText(item.getName());
            Image2Process i2p = advancedView.getOpenEditor().getPlayer()
                    .getCurrentImage();
            PresetPreview pp = new PresetPreview();
            Mat filtered = pp.getPresetPreview(item, i2p, 200, 200,
                    false);
            popPreview.setImage(FxCvTools.getImage(filtered));
        } catch (Exception ex) {
        }
    }

}
