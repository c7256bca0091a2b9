/*
 * Fills a job row with the job's thumbnail, short file name, a tooltip holding the full name plus
 * metadata, and a style class marking photo or video. initialize calls showDetails(null), so every
 * field starts empty.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

import org.op.tools.files.FileTools;
import org.op.tools.misc.StringTools;

/** Advanced JobsView entry widget with thumbnail and meta info */
public class ListWidgetJobsViewAdvanced extends ListWidgetJobsView {


    @FXML
    public ImageView fxImgThumbnail;

    @FXML
    public Label     fxLbFileName;

    @FXML
    public Tooltip   fxTtMeta;

    @FXML
    public void initialize() {
        this.showDetails(null);
    }

    @Override
    protected void show() {

        // Both classes are removed first so a previous job's class does not linger when the row
        // switches between photo and video.
        this.fxRoot.getStyleClass().remove("jobwidgetvideo");
        this.fxRoot.getStyleClass().remove("jobwidgetphoto");
        
        if (this.job != null) {

            this.updateThumbnail();

            final String fileName = this.job.getInputFile().getFileName();
            this.fxLbFileName.setText(FileTools.getFileName(fileName));
            try {
                // The plain name is set first so that if reading the metadata throws, the tooltip
                // still shows the file name.
                this.fxTtMeta.setText(fileName);
                this.fxTtMeta.setText(fileName + StringTools.BR + StringTools.BR + job.getMeta().getMetaInfo());
            } catch (final Exception e) {
            }

            if (this.job.getInputFile().isImage())
                this.fxRoot.getStyleClass().add("jobwidgetphoto");
            else
                this.fxRoot.getStyleClass().add("jobwidgetvideo");
            
        } else {
            this.fxImgThumbnail.setImage(null);
            this.fxLbFileName.setText("");
            this.fxTtMeta.setText("");            
        }
        
    }

  

    @Override
    public void updateThumbnail() {
        // Skips loading the image while the view's isShowing flag is false; jobsView must already
        // be set.
        if (!jobsView.isShowing) return;
        final Image image = this.getImage();
        this.fxImgThumbnail.setImage(image);
    }
}
