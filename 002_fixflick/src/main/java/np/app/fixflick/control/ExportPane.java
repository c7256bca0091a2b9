/*
 * Export pane with start, merge and output-folder buttons. The output folder lives in outFolder,
 * where an empty string means none, and in option 67, which initialize reads back only when the
 * restorefileslist property is set. Start and merge pass the root scene's full and selected job
 * lists to a new ExportPaneJobProcessor along with this pane. The pane acts as the folder source
 * and prompts through getOutFolder when no usable folder is set. setRootScene must run before
 * either button is used, and updateSelectedItems keeps both buttons' labels and enabled state in
 * step with the selection count.
 */
package np.app.fixflick.control;

import java.io.File;

import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.VBox;
import javafx.stage.DirectoryChooser;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxDialogs;
import org.op.video.job.Job;

public class ExportPane extends AnchorPane implements ExportPaneJobProcessor.IFolderGetter {

    static final String ID_VALRESTORE_OUTFOLDER = "jobspane.txtOutputFolder";
    @FXML
    public VBox fxVbox;
    private RootScene rootScene;
    @FXML
    public Button fxBtnStart;
    @FXML
    public Button fxBtnMerge;
    @FXML
    public Button fxBtnOutFolder;
    private String outFolder;

    /**
     * A cancelled dialog keeps the current folder. A chosen one is stored in option 67, and
     * updateOutFolderButtonText clears it again if it is not a writable directory.
     */
    private void browserForOutFolder() {
        DirectoryChooser dc = new DirectoryChooser();
        File f = dc.showDialog(FxApp.getApp().getMainStage());
        if (f != null) {
            outFolder = f.getAbsoluteFile().toString();
            AppOptionsStore.getInstance().setOption(67, outFolder);
            updateOutFolderButtonText();
        }

    }

    @FXML
    public void fxHandleBtnBrowse(MouseEvent me) {
        try {
            // A left click picks a folder and a right click opens the current folder in the
            // browser; other buttons do nothing.
            if (me.getButton() == MouseButton.PRIMARY) {
                browserForOutFolder();
            } else if (me.getButton() == MouseButton.SECONDARY) {
                if (outFolder != null && outFolder.length() > 0) {
                    FxBrowser.navigate(new File(outFolder).toURI().toString());

                }
            }

        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @FXML
    public void fxHandleBtnMerge() {
        ObservableList<Job> allJobs = rootScene.getAllJobs();
        ObservableList<Job> selectedJobs = rootScene.getSelectedJobs();
        new ExportPaneJobProcessor().processJobsMerged(allJobs, selectedJobs, false, rootScene, fxBtnMerge, this);
    }

    @FXML
    public void fxHandleBtnStart() {
        ObservableList<Job> allJobs = rootScene.getAllJobs();
        ObservableList<Job> selectedJobs = rootScene.getSelectedJobs();
        new ExportPaneJobProcessor().processJobs(allJobs, selectedJobs, false, null, rootScene, this);
    }

    @Override
    public String getOutFolder() {
        // An unwritable folder is dropped, then the user is told and asked to browse; if that is
        // cancelled, the empty string is returned.
        if (!FileTools.canWriteToFolder(outFolder)) {
            outFolder = "";
        }
        if (outFolder.length() == 0) {
            FxDialogs.info(JavaApplication.getLabel("cnooutfldrt"), JavaApplication.getLabel("cnooutfldrm"));
            browserForOutFolder();
        }
        return outFolder;
    }

    @FXML
    public void initialize() {
        // Without restorefileslist, the stored folder is ignored and the button shows the default
        // label.
        boolean restorelist = FxApp.getApp().getPropertyBool("restorefileslist");
        if (restorelist) {
            String stored = AppOptionsStore.getInstance().getOption(67);
            if (null != stored) {
                outFolder = stored;
            } else {
                outFolder = "";
            }
        }
        if (restorelist) {
            updateOutFolderButtonText();
        } else {
            fxBtnOutFolder.setText(JavaApplication.getLabel("saveto"));
            outFolder = "";
        }

    }

    public void setRootScene(RootScene mainScene) {
        rootScene = mainScene;
    }

    private void updateMergeButton(ObservableList<Job> selected) {
        int size = selected.size();
        // Merging needs two or more jobs: with one selected the button stays disabled, and with
        // three it shows merge (3).
        if (size < 2) {
            fxBtnMerge.setText(JavaApplication.getLabel("merge"));
            fxBtnMerge.setDisable(true);
        } else {
            fxBtnMerge.setText(JavaApplication.getLabel("merge") + " (" + size + ")");
            fxBtnMerge.setDisable(false);
        }
    }

    private void updateOutFolderButtonText() {
        File fldr = new File(outFolder);
        // Anything but a writable directory resets the label and clears outFolder.
        if (fldr.isDirectory() && fldr.canWrite())
            fxBtnOutFolder.setText(outFolder);
        else {
            fxBtnOutFolder.setText(JavaApplication.getLabel("saveto"));
            outFolder = "";
        }

    }

    public void updateSelectedItems(ObservableList<Job> selected) {
        // Exceptions from either update are ignored, so a failure in the start update leaves the
        // merge button unchanged.
        try {
            updateStartButton(selected);
            updateMergeButton(selected);
        } catch (Exception ignore) {
        }
    }

    private void updateStartButton(ObservableList<Job> selected) {
        int size = 0;
        // A null selection counts as zero and disables start.
        if (null != selected)
            size = selected.size();
        if (size == 0) {
            fxBtnStart.setText(JavaApplication.getLabel("start"));
            fxBtnStart.setDisable(true);
        } else {
            fxBtnStart.setText(JavaApplication.getLabel("start") + " (" + size + ")");
            fxBtnStart.setDisable(false);
        }
    }

}
