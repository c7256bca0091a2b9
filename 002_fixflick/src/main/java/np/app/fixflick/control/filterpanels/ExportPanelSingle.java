package np.app.fixflick.control.filterpanels;

import javafx.fxml.FXML;
import javafx.scene.control.Control;
import javafx.scene.control.ToggleButton;

/** Export panel for a single still image: PNG or JPG, with quality and size. */
public class ExportPanelSingle extends ExportPanelBase {

	public static final String FXML = "ExportPanelSingle";

	@FXML
	public ToggleButton fxTbPng;

	@FXML
	public ToggleButton fxTbJpg;

	@Override
	protected Control[] getFilterControls() {
		return new Control[] { sldtxtQuality.fxSlider, fxTxtHeight, fxTxtWidth };
	}

	@Override
	protected void initFormatsMap() {
		formatsMap.put(fxTbPng, "PNG");
		formatsMap.put(fxTbJpg, "JPG");
	}

}
