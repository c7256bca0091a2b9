package org.op.tools.misc;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.op.tools.files.FileTools;
import org.op.tools.logging.Logger;

/** Copies resources out of the class path into files. */
public class ResourceLoader {

	/** Saves the stream into a temp file with the extension under the app's temp folder; null on failure. */
	public static File saveResourceToTempDir(InputStream is, String ext, String appFolder) {
		if (is == null) {
			return null;
		}
		try {
			File f = FileTools.createTempFile(appFolder, ext);
			try {
				Files.copy(is, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			} finally {
				is.close();
			}
			return f;
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
			return null;
		}
	}
}
