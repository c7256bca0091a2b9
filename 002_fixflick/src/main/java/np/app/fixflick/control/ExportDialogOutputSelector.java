/*
 * Asks the user where to export: a writable folder for multi-file export, or a single save file
 * from a chooser for the given extension. The chosen folder is remembered in option 76 as the next
 * starting directory. Returns the absolute path, or null when the dialog is cancelled or the
 * folder cannot be written to.
 */
package np.app.fixflick.control;

import java.io.File;
import java.io.IOException;

import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;

import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;

public class ExportDialogOutputSelector {

    /**
     * Falls back to the canonical working directory when the stored path is missing, does not
     * exist or fails to resolve; a null option makes new File throw, which also lands in the
     * catch.
     */
    private File getInitialDir() throws IOException {
        File current = new File(".").getCanonicalFile();
        try {
            String lastPath = AppOptionsStore.getInstance().getOption(76);
            File f = new File(lastPath);
            if (f == null || !f.exists()) {
                return current;
            } else
                return f.getCanonicalFile();

        } catch (Exception e) {
            return current;
        }

    }

    public String getOutFileOrFolder(boolean isExportMultipleFiles, String ext) {
        if (isExportMultipleFiles) {
            DirectoryChooser dc = new DirectoryChooser();
            try {
                dc.setInitialDirectory(getInitialDir());
            } catch (Exception ignore) {
            }
            File f = dc.showDialog(FxApp.getApp().getMainStage());
            if (f != null && f.exists() && FileTools.canWriteToFolder(f.getAbsolutePath())) {
                String absPath = f.getAbsolutePath();
                AppOptionsStore.getInstance().setOption(76, absPath);
                return absPath;
            }
            return null;
        } else {
            FileChooser fc = FileChooserManager.createFileChooser(ext);
            File f = fc.showSaveDialog(FxApp.getApp().getMainStage());
            if (f != null)
                return f.getAbsolutePath();
            else
                return null;
        }
    }
}
