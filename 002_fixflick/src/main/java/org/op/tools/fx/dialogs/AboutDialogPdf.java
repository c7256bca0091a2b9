/*
 * Controller of the About dialog. The setters fill in the version label, the box of web links and
 * the two document paths, and a blank value hides its hyperlink. When the dialog opens,
 * doWhenDialogOpen writes the licence state into fxLblLicense through the licence check, if one
 * was set. The link handlers pass the stored paths to openDocument, which opens a URL, a file or a
 * class-path resource in the browser. Errors are logged and never reach the dialog.
 */
package org.op.tools.fx.dialogs;

import java.io.File;
import java.net.URL;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.VBox;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxBrowser;
import org.op.tools.misc.ResourceLoader;

/** Controller of the About dialog (AboutDialogPdfFxml.fxml): version, licence state, web links, third-party notices and the EULA/manual PDFs. */
public class AboutDialogPdf extends PseudoModalDialog2 {
	@FXML
	public Label fxLblVersion;
	@FXML
	public Label fxLblLicense;
	@FXML
	public Button fxBtnLicenseKey;
	@FXML
	public VBox fxVbLinks;
	@FXML
	public Hyperlink fxHyEula;
	@FXML
	public Hyperlink fxHyManual;
	@FXML
	public TextArea fxTxtThirdParty;

	private IAboutLicenseCheck licenseCheck = null;
	private String eulaPdfPath = null;
	private String manualPdfPath = null;

	/** Shows the face's third-party notices (hidden when it has none). */
	@FXML
	public void initialize() {
		AppFace face = AppFace.get();
		// With no face the text is empty, so showLink hides the notices area.
		String text = face == null ? "" : face.getThirdPartyText();
		fxTxtThirdParty.setText(text);
		showLink(fxTxtThirdParty, text);
	}

	public void setLicenseCheck(IAboutLicenseCheck lc) {
		this.licenseCheck = lc;
		// The key button is only visible when there is a licence check to ask for a key.
		fxBtnLicenseKey.setVisible(lc != null);
	}

	public void setVersion(String version) {
		fxLblVersion.setText(version);
	}

	/** Each entry is "Label###url"; an entry without "###" is used as both. */
	public void setWeblinks(String[] links) {
		fxVbLinks.getChildren().clear();
		if (links == null) {
			return;
		}
		for (String l : links) {
			// Null and blank entries add no link.
			if (l == null || l.trim().isEmpty()) {
				continue;
			}
			String[] parts = l.split("###", 2);
			final String url = (parts.length > 1 ? parts[1] : parts[0]).trim();
			Hyperlink h = new Hyperlink(parts[0].trim());
			h.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent e) {
					FxBrowser.navigate(url);
				}
			});
			fxVbLinks.getChildren().add(h);
		}
	}

	public void setEulaPdfPath(String path) {
		eulaPdfPath = path;
		showLink(fxHyEula, path);
	}

	public void setManualPdfPath(String path) {
		manualPdfPath = path;
		showLink(fxHyManual, path);
	}

	@Override
	protected void doWhenDialogOpen() {
		if (licenseCheck != null) {
			// The true argument asks for the state to be shown even when the licence is activated.
			licenseCheck.checkLicense(fxLblLicense, true);
		}
	}

	@FXML
	public void fxHandleBtnClose() {
		close();
	}

	@FXML
	public void fxHandleBtnLicenseKey() {
		if (licenseCheck != null) {
			licenseCheck.showLicenseKeyInput();
		}
	}

	@FXML
	public void fxHandleHyEula() {
		openDocument(eulaPdfPath);
	}

	@FXML
	public void fxHandleHyManual() {
		openDocument(manualPdfPath);
	}

	private static void showLink(Node h, String path) {
		// Setting managed to false also takes the hidden node out of layout, so it leaves no empty
		// gap.
		boolean has = path != null && !path.trim().isEmpty();
		h.setVisible(has);
		h.setManaged(has);
	}

	/** Opens a URL, a file, or a class-path resource (copied to a temp file first). */
	private static void openDocument(String path) {
		if (path == null || path.trim().isEmpty()) {
			return;
		}
		String p = path.trim();
		try {
			// An existing file or a string with a scheme opens as is. The pattern needs at least
			// two characters before the colon, so "C:\eula.pdf" opens directly only if the file
			// exists.
			if (new File(p).exists() || p.matches("^[a-zA-Z][a-zA-Z0-9+.-]+:.*")) {
				FxBrowser.navigate(p);
				return;
			}
			AppFace face = AppFace.get();
			// The face's class is tried first, then this class. A path starting with "/" is
			// absolute on the class path.
			URL u = face != null ? face.getClass().getResource(p) : null;
			if (u == null) {
				u = AboutDialogPdf.class.getResource(p);
			}
			if (u == null) {
				JavaApplication.log("document not found: " + p);
				return;
			}
			// A resource that already lies on disk opens directly. Any other resource, such as one
			// inside a jar, is copied to a temp file first.
			if ("file".equals(u.getProtocol())) {
				FxBrowser.navigate(u.toString());
				return;
			}
			// The extension is taken from after the last dot, so "docs/eula.pdf" gives "pdf". A
			// path with no dot also gets "pdf".
			String ext = p.contains(".") ? p.substring(p.lastIndexOf('.') + 1) : "pdf";
			File tmp = ResourceLoader.saveResourceToTempDir(u.openStream(), ext, JavaApplication.getApp().getAppDesc().folderName);
			if (tmp != null) {
				FxBrowser.navigate(tmp.toURI().toString());
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}
}
