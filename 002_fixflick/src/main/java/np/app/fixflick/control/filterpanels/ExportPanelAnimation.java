/*
 * Extends the base export panel with six format toggle buttons and a frames-per-second field. It
 * pairs each toggle with its format label, adds the fps field to the panel's controls, and copies
 * the fps between the field and the job's output settings in both directions, each time after the
 * base class has done its own update.
 */
package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;

import org.op.tools.fx.FxTools;
import org.op.tools.misc.StringTools;

public class ExportPanelAnimation extends ExportPanelBase {

  public static final String FXML = "ExportPanelAnimation";

  @FXML
  public ToggleButton fxTbPngs;
  
  @FXML
  public ToggleButton fxTbJpgs;
  
  @FXML
  public ToggleButton fxTbApng;
  
  @FXML
  public ToggleButton fxTbGif;
  
  @FXML
  public ToggleButton fxTbMp4;
  
  @FXML
  public ToggleButton fxTbWebm;
    
  @FXML
  public TextField fxTxtFps;
  
  @Override
  protected Control[] getFilterControls() {
    return new Control[] {
        sldtxtQuality.fxSlider,
        fxTxtHeight,
        fxTxtWidth,  
        fxTxtFps
    };
  }

  @Override
  protected void initFormatsMap() {
    // Each toggle button is a key whose value is the format label it stands for.
    formatsMap.put(fxTbPngs, "PNGs"); 
    formatsMap.put(fxTbJpgs, "JPGs");
    formatsMap.put(fxTbApng, "APNG");
    formatsMap.put(fxTbGif, "GIF");
    formatsMap.put(fxTbMp4, "MP4 (H.264 - animation)");
    formatsMap.put(fxTbWebm, "WebM (+alpha)");
  }
  
  /** Updates job data from UI controls */
  @Override
  protected void updateJobFromUi() {
    super.updateJobFromUi();    
    double fps = StringTools.parseDouble(fxTxtFps.getText());
    // Only a positive value is stored, so entering 0 or a negative number keeps the job's previous
    // fps.
    if (fps > 0) {
      this.editor.getJob().getOutputSettings().setOutFps(fps);
    }
  }
  
  /** Update UI controls from job's current data */
  @Override
  protected void updateUiFromJob() {
    super.updateUiFromJob();
    String fpsstr = StringTools.toString(editor.getJob().getOutputSettings().getOutFps(), 2);
    FxTools.updateTextFieldKeepingCaret(fxTxtFps, fpsstr);
  }
}
