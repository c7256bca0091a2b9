package org.op.tools.fx.dialogs;

import javafx.fxml.FXML;
import javafx.scene.control.Label;

import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;

/** Controller of NewVersionDialog.fxml: tells that a newer version exists and opens the home page to get it. */
public class NewVersionDialog extends PseudoModalDialog2 {
	/** stringMap id of the page the new version is downloaded from. */
	public static final String URL_ID_DOWNLOAD = "urlhomepage";

	@FXML
	public Label fxLblVersion;

	public void setData(String newVersion) {
		fxLblVersion.setText(newVersion == null ? "" : newVersion);
	}

	@Override
	protected void doWhenDialogOpen() {
	}

	@FXML
	public void fxHandleBtnDownload() {
		JavaApplication app = JavaApplication.getApp();
		String url = app == null ? null : app.getString(URL_ID_DOWNLOAD);
		if (url != null) {
			FxBrowser.navigate(url);
		}
		close();
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}
}
