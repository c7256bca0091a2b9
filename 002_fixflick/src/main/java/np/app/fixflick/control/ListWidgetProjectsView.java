/*
 * Shows a project row's thumbnail, file name, last-use date and a tooltip with the path and
 * metadata, and clears every field when no job is set.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;

public class ListWidgetProjectsView extends ListWidgetJobsView {

    @FXML
    public ImageView fxImgThumbnail;
    @FXML
    public Label fxLbFileName, fxLbLastUse;
    @FXML
    public Tooltip fxTtMeta;

    @FXML
    public void initialize() {
        // Passes null so that the row starts with no job.
        showDetails(null);
    }

    @Override
    protected void show() {
        if (job != null) {
            updateThumbnail();
            fxLbFileName.setText(FileTools.getFileName(job.getInputFile()
                    .getFileName()));
            fxLbLastUse.setText(job.getLastHistoryUseDate());
            // The tooltip is the path, two line breaks, then the metadata text. Any failure, such
            // as missing metadata, leaves the tooltip empty.
            try {
                fxTtMeta.setText(job.getInputFile().getFileName() + StringTools.BR
                        + StringTools.BR + job.getMeta().getMetaInfo());
            } catch (Exception ex) {
                fxTtMeta.setText("");
            }
        } else {
            fxImgThumbnail.setImage(null);
            fxLbFileName.setText("");
            fxTtMeta.setText("");
            fxLbLastUse.setText("");
        }
    }

    @Override
    public void updateThumbnail() {
        Image image = getImage();
        fxImgThumbnail.setImage(image);
    }

}
