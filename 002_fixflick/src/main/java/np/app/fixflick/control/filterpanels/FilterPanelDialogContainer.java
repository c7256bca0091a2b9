/*
 * Opens a filter panel in a pseudo-modal dialog that edits a clone of the job. show loads the
 * container and the requested panel, and sizes both from the main stage. It gives the panel the
 * cloned job and passes the original and temporary job parts to setData. OK copies the temporary
 * part onto the original with copyTo; Cancel closes without copying.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;

import np.app.fixflick.FxApp;
import np.app.fixflick.control.IFilterImagePreview;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.video.job.Job;
import org.op.video.job.jobparts.JobPart;

public class FilterPanelDialogContainer extends PseudoModalDialog2 {

    @FXML
    public HBox fxHbContainerRoot;

    public static void show(FilterPanelBase filterPanel, String fxml) {

        // Example: a 900-pixel stage gives 700, while a 500-pixel stage gives 300, which is raised
        // to 400.
        final double containerPrefHeight = Math.max(400, (int) (FxApp.getApp().getMainStage().getHeight() - 200));

        final String fxmlContainer = AppFace.get().getFxml("FilterPanelDialogContainer", "filterpanels");
        final FxRootControl fxrcContainer = FxTools.load(fxmlContainer);
        final FilterPanelDialogContainer fpb = (FilterPanelDialogContainer) fxrcContainer.controller;

        FxTools.setAllHeights((Region) fxrcContainer.root, containerPrefHeight);

        final String fxmlContent = AppFace.get().getFxml(fxml, "filterpanels");
        final FxRootControl fxrcContent = FxTools.load(fxmlContent);
        final FilterPanelBase contentController = (FilterPanelBase) fxrcContent.controller;

        contentController.setFiltPreviewGetter(new IFilterImagePreview() {
            @Override
            public int getFilterPreviewImageFitHeight() {
                // The preview fits 150 pixels below the container height, so a 700-pixel container
                // gives 550.
                return (int) (containerPrefHeight - 150);
            }

            @Override
            public int getFilterPreviewImageFitWidth() {
                // The preview width is the stage width times the dialog width fraction minus 100,
                // never below 400.
                return Math.max(400, (int) (FxApp.getApp().getMainStage().getWidth()
                        * PseudoModalDialog.DEFAULT_WIDTH_FRACTION - 100));
            }
        });

        contentController.setParent(filterPanel.getParent());
        // The panel gets the clone, and tempJobPart is read from the panel after setModel, so the
        // dialog's edits land in the clone's part until OK copies them.
        final Job jobclone = (Job) filterPanel.getJobModel().clone();
        contentController.setModel(jobclone, jobclone.getJobParts());
        final JobPart originalJobPart = filterPanel.getJobPart();
        final JobPart tempJobPart = contentController.getJobPart();
        // setData must run before the dialog opens, since commit and doWhenDialogOpen read the
        // fields it sets.
        fpb.setData(contentController, originalJobPart, tempJobPart);
        fpb.show(fxrcContainer, contentController.fxChkFix.getText(), true);
        contentController.updatePreviewWithCurrentFrame();
    }

    FilterPanelBase filterPanel = null;

    private JobPart originalJp;

    private JobPart tempJp;

    protected void commit() {

        tempJp.copyTo(originalJp);
    }

    protected void doWhenDialogOpen() {
        // Moves the content panel's root node into the container box and lets it grow in both
        // directions.
        final AnchorPane r = filterPanel.fxApRoot;
        this.fxHbContainerRoot.getChildren().add(r);
        HBox.setHgrow(r, Priority.ALWAYS);
        r.setMaxHeight(Double.MAX_VALUE);
        r.setMaxWidth(Double.MAX_VALUE);
    }

    @FXML
    public void fxHandleBtnCancel() {
        close();
    }

    @FXML
    public void fxHandleBtnOk() {
        commit();
        close();
    }

    public void setData(FilterPanelBase fpb, JobPart originalJobPart, JobPart tempJobPart) {
        filterPanel = fpb;
        originalJp = originalJobPart;
        tempJp = tempJobPart;
    }
}
