/*
 * A list row for one text overlay. Clicking the name opens the overlay for editing in the text
 * filter panel, and remove asks for confirmation before deleting it through that panel.
 * showDetails labels the row with start and end times computed from the overlay's frames and the
 * video frame rate. setFiltersPanel must come first, or only the plain text is shown.
 */
package np.app.fixflick.control;

import javafx.fxml.FXML;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.filterpanels.FilterPanelText;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.misc.StringTools;
import org.op.video.filter.TextOverlay;

public class ListWidgetTextOverlay extends HBox {

    @FXML
    public HBox fxRoot;
    @FXML
    public Label fxLblName, fxLblRemove;
    /**
     * Both are null until set, and the click handlers do nothing until both are present.
     */
    TextOverlay item = null;
    FilterPanelText filtPanel = null;

    @FXML
    public void fxHandleName() {
        try {
            if ((item != null) && (filtPanel != null)) {
                filtPanel.editText(item, true);
            }
        } catch (Exception ex) {
            JavaApplication.log(ex);
        }
    }

    @FXML
    public void fxHandleRemove() {
        if ((item != null) && (filtPanel != null)) {
            FxDialogs.yesNo(JavaApplication.getLabel("remove"),
                    JavaApplication.getLabel("cdelpreset2"), new YesNoCancelDialogHandler() {

                        @Override
                        public void handle(int response) {
                            if (response == FxDialogs.YES) {
                                filtPanel.deleteText(item);
                            }
                        }

                    });

        }
    }

    public void setFiltersPanel(FilterPanelText fp) {
        filtPanel = fp;
    }

    public void showDetails(TextOverlay p) {
        item = p;
        try {
            // The plain text is shown first, so if the times cannot be computed, for example with
            // no panel or video info, the label keeps just the text.
            fxLblName.setText("");
            String text = item.getText().getText();
            fxLblName.setText(text);
            int start = item.getStartFrame();
            // ms = frame / frameRate * 1000. For example, frame 75 at 25 fps gives 3,000 ms.
            int startms = (int) (start / filtPanel.getJobModel().getVideoInfo().getVideo()
                    .getFrameRate() * 1000);
            String starttime = StringTools.getMsToTimeStringReadable(startms);
            int end = item.getEndFrame();
            int endms = (int) (end / filtPanel.getJobModel().getVideoInfo().getVideo()
                    .getFrameRate() * 1000);
            String endtime = StringTools.getMsToTimeStringReadable(endms);
            // The final label reads start - end - text.
            fxLblName.setText(starttime + " - " + endtime + " - " + text);

        } catch (Exception e) {
        }
    }
}
