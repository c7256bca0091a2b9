package np.app.videoimprove.face.ash.control;

import javafx.fxml.FXML;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.Toolbar;

/** The toolbar of the ash faces; adds the box for the view tabs. */
public class ToolbarAsh extends Toolbar {

	@FXML
	public HBox fxHbTabs;

}
