/*
 * Dialog shown after an export that links to the output. When the app runs as a Lightroom plugin,
 * it also offers a remembered checkbox that imports the exported files into Lightroom when OK is
 * pressed. setData fills the link, the file list and the checkbox visibility.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.fxml.FXML;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Hyperlink;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.controls.ValueRestore;
import org.op.tools.fx.dialogs.PseudoModalDialog;

public class ExportFinishedDialog extends PseudoModalDialog {

    @FXML
    public Hyperlink fxHyLink;
    @FXML
    public CheckBox fxChkLrImport;
    List<File> exportedFiles = new ArrayList<>();
    /**
     * Set once the files are sent, so pressing OK again never imports them twice.
     */
    private boolean filesSent = false;

    @FXML
    public void fxHandleBtnOk() {
        sendFilesToLightroom();
        close();
    }

    @FXML
    public void fxHandleHyperlink() {
        try {
            // The link text is treated as a file path and opened as a file URI.
            FxBrowser.navigate(new File(fxHyLink.getText()).toURI().toString());
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @Override
    protected void init() {
    }

    @FXML
    public void initialize() {
        ValueRestore.bind(fxChkLrImport, "fxChkLrImport");
    }

    @Override
    protected boolean isPreventCloseApp() {
        return false;
    }

    private void sendFilesToLightroom() {
        if (!filesSent) {
            if (fxChkLrImport.isVisible() && fxChkLrImport.isSelected()) {
                filesSent = true;
                new LightroomBridge().importFilesInLightroom(exportedFiles);
            }
        }
    }

    public void setData(String linkPath, List<File> exportedFiles) {
        this.exportedFiles = exportedFiles;
        // An explicit path wins; otherwise the first exported file is shown, and with neither the
        // link keeps its current text.
        if (linkPath != null)
            fxHyLink.setText(linkPath);
        else if (exportedFiles.size() > 0)
            fxHyLink.setText(exportedFiles.get(0).getAbsolutePath());

        fxChkLrImport.setVisible(FxApp.getApp().isLightroomPlugin());
    }
}
