/*
 * Chooses the files to open at startup from the first source that yields any: command-line
 * arguments, then an arguments file in the non-Windows plugin edition, then the list saved in the
 * database. It also tells JobPersistor whether to keep saving the list: off when files came from
 * arguments, on for the database fallback.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.control.LightroomBridge;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.os.OsTools;

public class JobsListRestore {

	private final boolean checkCommandLine = true;
	/**
	 * Evaluated at construction through FxApp.getApp(), so the application instance must already
	 * be set.
	 */
	private final boolean checkArgsFile = !OsTools.isOsWindows() && FxApp.getApp().isLightroomPlugin();
	private final boolean checkDb = true;

	public List<File> getFilesList(String[] commandLineArgs) {
		// sources
		// saved db
		// from args
		List<File> files = new ArrayList<>();

		if (checkCommandLine) {// args
			files = getFilesListFromCommandLine(commandLineArgs);

			if (files.size() > 0) {
				JobPersistor.getInstance().setSaveFilesList(false);
				return files;
			}
		}
		if (checkArgsFile) {// MacOS compatibility for LRi
			files = getFilesListFromArgsFile();

			if (files.size() > 0) {
				JobPersistor.getInstance().setSaveFilesList(false);
				return files;
			}
		}

		JobPersistor.getInstance().setSaveFilesList(true);

		if (checkDb) {// from db
			files = getFilesListFromDb();
			return files;
		}

		return files;
	}

	private List<File> getFilesListFromArgsFile() {
		try {
			File f = new File(new LightroomBridge().getLviArgsFilePath());
			if (f.isFile() && f.canRead()) {
				final String txt = FileTools.readFileAsString(f.getAbsolutePath());
				// Each line is treated as one argument and filtered like the command line; a
				// missing or unreadable file yields an empty list.
				final String[] args = txt.split("\n");
				return getFilesListFromCommandLine(args);
			}
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}

		return new ArrayList<>();
	}

	private List<File> getFilesListFromCommandLine(String[] commandLineArgs) {
		final List<File> fromCmdLine = new ArrayList<>();

		for (String s : commandLineArgs) {
			if (s != null) {
				File f = new File(s);
				// Only existing, readable regular files are kept, in argument order; nulls and
				// directories are dropped and duplicates stay.
				if (f.exists() && f.isFile() && f.canRead()) {
					fromCmdLine.add(f);
				}
			}
		}

		return fromCmdLine;
	}

	private List<File> getFilesListFromDb() {
		// When this property is false the saved list is ignored and an empty list is returned.
		boolean restorelist = FxApp.getApp().getPropertyBool("restorefileslist");
		if (restorelist) {
			return JobPersistor.getInstance().loadFilesList();
		}
		return new ArrayList<>();
	}
}
