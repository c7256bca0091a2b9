/*
 * Asks the user for a save location whose file type follows the extractor's extension, remembers
 * the chosen folder, then runs the audio extraction into that file inside a progress dialog loaded
 * from FXML.
 */
package np.app.fixflick.tools;

import java.io.File;

import javafx.stage.FileChooser;

import np.app.fixflick.FileChooserManager;
import np.app.fixflick.FxApp;
import np.app.fixflick.control.SimpleProgress;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.converting.VideoAudioExtractor;

public class AudioExport {

	public void export(final VideoAudioExtractor vae) {
		// get output file name
		FileChooser fc = FileChooserManager.createFileChooser(vae.getExtension());
		final File f = fc.showSaveDialog(FxApp.getApp().getMainStage());

		// A cancelled dialog returns null, so nothing is extracted and no progress dialog opens.
		if (f != null) {
			FileChooserManager.saveOpenedDir(f, 76);

			FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("SimpleProgress"));
			final SimpleProgress sp = (SimpleProgress) fxrc.controller;
			sp.setRun(new Runnable() {
				@Override
				public void run() {
					vae.extractAudio(f);
				}
			});
			sp.show(fxrc, JavaApplication.getLabel("export"), false, null);
		}

	}
}
