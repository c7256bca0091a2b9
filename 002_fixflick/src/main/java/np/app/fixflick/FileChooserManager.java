/*
 * Builds JavaFX file choosers with a localized title, extension filters and a starting folder
 * remembered in the application options store. getInitialDir reads a folder from a numbered option
 * and saveOpenedDir writes one, so a caller that saves the chosen file's folder under the same key
 * gets it back as the next starting point. Both builders swallow the IOException from resolving
 * that folder and leave the chooser's own default in place.
 */
package np.app.fixflick;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javafx.stage.FileChooser;
import javafx.stage.FileChooser.ExtensionFilter;

import org.op.opencv.CvTools;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxFileTools;
import org.op.video.meta.FileTypes;

public class FileChooserManager {

	public static FileChooser createFileChooser(boolean images, boolean videos) {
		return createFileChooser(images, videos, false);
	}

	/**
	 * Filters are added in the order video, image, audio, with the *.* filter always last; with
	 * all three flags false the chooser offers only that catch-all filter.
	 */
	public static FileChooser createFileChooser(boolean images, boolean videos, boolean music) {

		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(JavaApplication.getLabel("copenfiles"));

		if (videos) {
			String videoExt = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_VIDEO);
			List<String> videoExtList = FxFileTools.getExtensionFilterList(FileTypes.EXT_VIDEO);
			ExtensionFilter extFilterVideo = new ExtensionFilter(JavaApplication.getLabel("cvideos") + " (" + videoExt + ")", videoExtList);
			fileChooser.getExtensionFilters().add(extFilterVideo);
		}
		if (images) {
			String[] photoExtArr = CvTools.getSupportedImageExtensionsArr();
			String imageExt = FxFileTools.getExtensionFilterDisplay(photoExtArr);
			List<String> imageExtList = FxFileTools.getExtensionFilterList(photoExtArr);

			ExtensionFilter extFilterImg = new ExtensionFilter(JavaApplication.getLabel("cimages") + " (" + imageExt + ")", imageExtList);
			fileChooser.getExtensionFilters().add(extFilterImg);
		}
		if (music) {
			String audioExt = FxFileTools.getExtensionFilterDisplay(FileTypes.EXT_AUDIO);
			List<String> audioExtList = FxFileTools.getExtensionFilterList(FileTypes.EXT_AUDIO);
			ExtensionFilter extFilterAudio = new ExtensionFilter("Audio" + " (" + audioExt + ")", audioExtList);
			fileChooser.getExtensionFilters().add(extFilterAudio);
		}
		// Set extension filter
		ExtensionFilter extFilterAll = new ExtensionFilter(JavaApplication.getLabel("callfiles"), "*.*");
		fileChooser.getExtensionFilters().add(extFilterAll);
		try {
			// Option 56 is read here while the single-extension builder reads 76, so the two kinds
			// of chooser remember separate folders.
			File initialDir = getInitialDir(56);
			fileChooser.setInitialDirectory(initialDir);
		} catch (IOException e) {
			e.printStackTrace();
		}

		return fileChooser;
	}

	public static FileChooser createFileChooser(String extension) {
		FileChooser fileChooser = new FileChooser();
		fileChooser.setTitle(JavaApplication.getLabel("copenfiles"));

		// A null extension gives a chooser with no filter at all; "mp4" gives one filter labelled
		// mp4 that matches *.mp4.
		if (extension != null) {
			ExtensionFilter extFilter = new ExtensionFilter(extension, "*." + extension);
			fileChooser.getExtensionFilters().add(extFilter);
		}

		try {
			File initialDir = getInitialDir(76);
			fileChooser.setInitialDirectory(initialDir);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return fileChooser;
	}


	/**
	 * Falls back to the canonical working directory when the stored path no longer exists or
	 * reading it fails; a null option makes the File constructor throw NullPointerException, which
	 * the catch also turns into the working directory. Only resolving "." itself can throw the
	 * declared IOException.
	 */
	public static File getInitialDir(int appoption) throws IOException {
		File current = new File(".").getCanonicalFile();
		try {
			String lastPath = AppOptionsStore.getInstance().getOption(appoption);
			File f = new File(lastPath);
			if (f != null && f.exists()) {
				return f.getCanonicalFile();
			}
			return current;
		} catch (Exception e) {
			return current;
		}
	}

	/**
	 * Any failure, including a null file, is ignored and leaves the previously stored value
	 * unchanged.
	 */
	public static void saveOpenedDir(File f, int appoption) {
		try {
			String path = f.getAbsolutePath();
			path = FileTools.getPath(path);
			AppOptionsStore.getInstance().setOption(appoption, path);
		} catch (Exception e) {
		}
	}

}
