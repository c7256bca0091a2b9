/*
 * Turns toolbar button presses into job and dialog actions: it opens media files as new jobs,
 * copies, pastes and resets job settings, and shows the about, settings, contact, rating and
 * new-version views. The FXML loader injects the control fields and then calls initialize, which
 * may start a background version check and drops the rating button when no review link is
 * configured. Selected jobs and the active editor come from the data provider, so setDataProvider
 * must run before copy, paste or reset is used. New files go to the root scene, which also
 * supplies the dialog owner, with the application's main stage as the fallback.
 * updateSelectedItems keeps the copy, paste and reset buttons in step with the current job
 * selection.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Control;
import javafx.scene.control.Hyperlink;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.stage.Window;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.web.LinkSocial;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.AboutDialogPdf;
import org.op.tools.fx.dialogs.NewVersionDialog;
import org.op.tools.fx.dialogs.PseudoModalDialog2;
import org.op.tools.fx.web.ContactUs;
import org.op.tools.misc.ListTools;
import org.op.tools.ui.SystemBrowser;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.Job;
import org.op.video.job.copypaste.SettingsClipboard;
import org.op.video.job.jobparts.JobDefaultOptions;

public class Toolbar extends AnchorPane {
	protected RootScene rootScene = null;
	@FXML
	public Control fxSep2;
	@FXML
	public Hyperlink fxHypNewerVersion;
	@FXML
	public Button fxBtnOpen;
	@FXML
	public Button fxBtnSettings;
	@FXML
	public Button fxBtnMail;
	@FXML
	public Button fxBtnRating;
	@FXML
	public Button fxBtnCopy;
	@FXML
	public Button fxBtnPaste;
	@FXML
	public Button fxBtnReset;
	@FXML
	public Button fxBtnAbout;
	@FXML
	public HBox fxHBoxButtons;
	@FXML
	public HBox fxHbLicense;

	/**
	 * Picks the multi-file or single-file open dialog in fxHandleBtnOpen.
	 */
	private boolean isOpenMultiple = true;
	/**
	 * Resolved when the toolbar is built; setFxmlSettings replaces it before the settings button
	 * is pressed.
	 */
	private String fxmlSettings = AppFace.get().getFxml("Settings");

	/**
	 * This flag and the photos flag below go to createFileChooser and decide which file types the
	 * open dialog offers.
	 */
	private boolean isOpenVideos = true;
	private boolean isOpenPhotos = true;
	/**
	 * Stays null until setDataProvider is called; the copy, paste and reset handlers and
	 * updateEditor read it.
	 */
	protected IToolbarDataProvider dataProv = null;


	/**
	 * Also passed as the callback to the about dialog, so the license area can be refreshed from
	 * there.
	 */
	public void checkLicense() {
		new LicenseCheckUi().checkLicense(fxHbLicense);
	}

	/**
	 * Written on the FX thread by checkNewerVersion and shown by fxHandleHypNewerVersion; it stays
	 * empty until a different version is reported.
	 */
	private String newAvailableVersion = "";

	/**
	 * The HTTP request runs on a worker thread so the UI does not block; only the hyperlink update
	 * is handed back to the FX thread with Platform.runLater.
	 */
	private void checkNewerVersion() {
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				// String.valueOf turns a missing property into the text "null", so the next check
				// stops on a missing value as well as on "false".
				String propNewVersionUrl = String.valueOf(FxApp.getApp().getPropertyString("checknewversion")).trim();
				if ("null".equals(propNewVersionUrl) ||"false".equals(propNewVersionUrl))

					return;

				HttpRequestHelper rh = new HttpRequestHelper();
				// If this yields null, the runLater block changes nothing and the hyperlink keeps
				// its FXML state.
				String version =  rh.executeGetRequest(propNewVersionUrl);


				Platform.runLater(new Runnable() {
					@Override
					public void run() {
						// Ignore HTML error pages and overly long responses
						if (version != null) {
							String versionT = version.trim();
							// Example: a response of "2.1.0" is short, does not start with "<" and
							// differs from an installed "2.0.0", so the link appears; a response
							// equal to the installed version hides it.
							if (!versionT.startsWith("<") && versionT.length() < 20	&& !versionT.equals(FxApp.getApp().getAppDesc().appVersion)) {

								newAvailableVersion = versionT;

								fxHypNewerVersion.setVisible(true);
								fxHypNewerVersion.setText(JavaApplication.getLabel("cnewversion"));
							} else {
								fxHypNewerVersion.setText("");
								fxHypNewerVersion.setVisible(false);
							}
						}

					}
				});
			}
		}, null);
	}

	@FXML
	public void fxHandleBtnAbout() {
		// A fresh dialog and controller are loaded on every click.
		FxRootControl fxrc = FxTools.load("/org/op/tools/fx/dialogs/AboutDialogPdfFxml.fxml");
		AboutDialogPdf ad = (AboutDialogPdf) fxrc.controller;

		ad.setLicenseCheck(new FxLicenseCheck());
		String appVersion = JavaApplication.getApp().getFullVersionInfo();
		ad.setVersion(appVersion);
		ad.setWeblinks(JavaApplication.getApp().getWebLinks());

		ad.setEulaPdfPath(JavaApplication.getLabel("eulapath"));
		ad.setManualPdfPath(JavaApplication.getLabel("manpath"));

		ad.show(fxrc, JavaApplication.getLabel("about"), true, new Runnable() {
			@Override
			public void run() {
				checkLicense();
			}
		});
	}


	//Create a copy of the selected job, which can be used
	//as a reference for the properties of all selected jobs.
	@FXML
    public void fxHandleBtnCopy() {
		// Note, currently only one job can be copied...
		try {
			// Only one job is used; updateSelectedItems enables this button only when exactly one
			// job is selected.
			Job selectedJ = dataProv.getSelectedJobForCopy();

			FxRootControl fxrc;
			fxrc = FxTools.load(AppFace.get().getFxml("FiltersCopy"));
			FiltersCopy s = (FiltersCopy) fxrc.controller;
			// The job's parts, output settings and image flag are passed separately along with the
			// job itself.
			s.setJob(selectedJ, selectedJ.getJobParts(), selectedJ.getOutputSettings(), selectedJ.getInputFile().isImage());

			s.show(fxrc, JavaApplication.getLabel("copy"), true);

		} catch (Exception ex) {
			JavaApplication.log(ex);
		}

	}


	@FXML
	public void fxHandleBtnMail() {
		// The contact view gets getStage as its owner.
		new ContactUs().contact(getStage());
	}

	@FXML
	public void fxHandleBtnOpen() {
		try {

			FileChooser fileChooser = FileChooserManager.createFileChooser(isOpenPhotos, isOpenVideos);

			List<File> list = new ArrayList<File>();
			// In single mode a cancelled dialog adds nothing, so the list stays empty.
			if (isOpenMultiple) {
				list = fileChooser.showOpenMultipleDialog(getWindow());
			} else {
				File f = fileChooser.showOpenDialog(getWindow());
				if (f != null) {
					list.add(f);
				}
			}

			// Only a non-empty selection is remembered and turned into jobs.
			if (!ListTools.isEmptyList(list)) {
				FileChooserManager.saveOpenedDir(list.get(0), 56);

				// The sort runs on a copy, which leaves the chooser's list untouched; jobs are
				// then created in file-name order.
				List<File> sortedFiles = new ArrayList<File>();
				sortedFiles.addAll(list);
				FileTools.sortByName(sortedFiles);

				rootScene.createJobs(sortedFiles);


			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@FXML
    public void fxHandleBtnPaste() {
		//Paste settings
		try {
			// Every selected job receives the UI clipboard's settings, and the editor is refreshed
			// once after the loop.
			List<Job> selectedJms = dataProv.getSelectedJobsForPasteReset();
			for (Job jm : selectedJms) {
				SettingsClipboard.getInstance(SettingsClipboard.ID_UI).pasteSettings(jm.getJobParts(), jm.getOutputSettings(), jm);
			}

			updateEditor();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}





	@FXML
	public void fxHandleBtnRate() {
		try {
			// When the property is missing this gets "null", but initialize removes the button in
			// that case.
			SystemBrowser.navigate(String.valueOf(FxApp.getApp().getPropertyString("reviewlink")));
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	@FXML
	public void fxHandleBtnRedo() {
		try {
			// Any exception from the undo-redo manager is discarded without logging, both here and
			// in fxHandleBtnUndo.
			JavaApplication.getApp().getUndoRedo().redo();
		} catch (Exception e) {
		}
	}


	@FXML
    public void fxHandleBtnReset() {
		//Reset settings to the defaults
		try {
			List<Job> selectedJms = dataProv.getSelectedJobsForPasteReset();
			for (Job jm : selectedJms) {
				// Parts and output settings are reset and interlacing is cleared first; the
				// defaults are applied last so that the resets do not undo them.
				jm.getJobParts().reset();
				jm.getOutputSettings().reset();

				jm.setInterlaced(false);

				getDefaultOptions().setDefaultOptions(jm, true);
			}

			updateEditor();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	@FXML
	public void fxHandleBtnSettings() {

		FxRootControl fxrc;
		// Loaded from the fxmlSettings field, so a path given through setFxmlSettings takes
		// effect; its controller must be a PseudoModalDialog2.
		fxrc = FxTools.load(fxmlSettings);
		PseudoModalDialog2 s = (PseudoModalDialog2) fxrc.controller;

		s.show(fxrc, JavaApplication.getLabel("cset"), true);
	}

	@FXML
	public void fxHandleBtnSocial() {
		LinkSocial.navigate();
	}

	@FXML
	public void fxHandleBtnUndo() {
		try {
			JavaApplication.getApp().getUndoRedo().undo();
		} catch (Exception e) {
		}
	}


	@FXML
	public void fxHandleHypNewerVersion() {
		FxRootControl fxrc = FxTools.load("/org/op/tools/fx/dialogs/NewVersionDialog.fxml");
		NewVersionDialog nvd = (NewVersionDialog) fxrc.controller;
		// The link is visible only after newAvailableVersion has been set, so a click normally
		// passes the fetched version.
		nvd.setData(newAvailableVersion);

		nvd.show(fxrc, JavaApplication.getLabel("cnewversion"), true);
	}


	/**
	 * Each call builds a new instance; subclasses can override it to change the defaults that
	 * reset applies.
	 */
	protected JobDefaultOptions getDefaultOptions() {
		return new JobDefaultOptions();
	}
	/**
	 * Prefers the root scene's stage and falls back to the application's main stage when no root
	 * scene has been set.
	 */
	private Stage getStage() {

		if (rootScene != null) {

			return rootScene.getStage();
		}


		return FxApp.getApp().getMainStage();
	}
	/**
	 * Owner for the file chooser; without a root scene it is the stage from getStage.
	 */
	private Window getWindow() {
		if (rootScene != null) {
			return rootScene.getWindow();
		}
		return getStage();
	}


	@FXML
	public void initialize() {

		String propNewVersionUrl = String.valueOf(FxApp.getApp().getPropertyString("checknewversion")).trim();
		// This test differs from the one in checkNewerVersion: a value of "false" passes here
		// (length 5, not "null"), so a worker starts, and it returns before making any request.
		if (propNewVersionUrl.length() > 0 && !propNewVersionUrl.equalsIgnoreCase("null")) {
			checkNewerVersion();
		}


		fxBtnOpen.setVisible(true);

		// The rating button is only shown when a review link is configured
		String reviewlink = String.valueOf(FxApp.getApp().getPropertyString("reviewlink"));
		if (reviewlink.length() != 0 && !reviewlink.equals("null")) {
			// The icon is named by the reviewicon property and scaled to 16 pixels.
			Image imgRating = new Image(AppFace.get().getImageResource(
					FxApp.getApp().getPropertyString("reviewicon")).toExternalForm());
			ImageView iv = FxTools.getImageView(imgRating, 16.0);
			fxBtnRating.setGraphic(iv);
		} else
			fxHBoxButtons.getChildren().remove(fxBtnRating);

	}


	public void setDataProvider(IToolbarDataProvider dataProv) {
		this.dataProv = dataProv;
	}

	public void setFxmlSettings(String fxmlSettings) {
		this.fxmlSettings = fxmlSettings;
	}

	public void setOpenMultipleFiles(boolean isOpenMultiple) {
		this.isOpenMultiple = isOpenMultiple;
	}

	public void setOpenPhotos(boolean isOpenPhotos) {
		this.isOpenPhotos = isOpenPhotos;
	}

	public void setOpenVideos(boolean isOpenVideos) {
		this.isOpenVideos = isOpenVideos;
	}


	public void setRootScene(RootScene root) {
		this.rootScene = root;
	}

	/**
	 * With no active editor nothing is refreshed; otherwise the filter panel is reloaded from the
	 * job before the filter cache and current frame are updated.
	 */
	private void updateEditor() {
		IEditor editor = dataProv.getActiveEditor();
		if (editor != null) {

			editor.getFiltersPanel().updateUiFromJob();

			editor.updateFilterCacheAndShowCurrentFrame();
		}
	}

	//Update the Toolbox-buttons  based on the items selected...
	public void updateSelectedItems(ObservableList<Job> allSels) {

		try {

			// A null list throws here, and the empty catch leaves every button as it was.
			int selnr = allSels.size();

			// Example: 0 selected disables all three; 1 selected enables copy and reset; 3
			// selected disables copy, enables reset and enables paste only if the clipboard holds
			// a copy.
			fxBtnCopy.setDisable(selnr != 1);
			fxBtnReset.setDisable(selnr == 0);
			fxBtnPaste.setDisable((selnr == 0) || (selnr >= 1 && !SettingsClipboard.getInstance(SettingsClipboard.ID_UI).hasCopy()));

		} catch (Exception e) {
		}

	}

}
