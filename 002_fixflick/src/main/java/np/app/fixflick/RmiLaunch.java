/*
 * Holds an optional helper process in a package-visible static field so that shutDownRmi can kill
 * it when the application exits.
 */
package np.app.fixflick;

import java.io.File;

import org.op.tools.files.FileTools;
import org.op.tools.os.OsTools;

public class RmiLaunch {

	private static String getClassPath() {
		final String classPath = System.getProperty("java.class.path");
		return classPath + ";" + classPath.replace("fixflick.jar", "data.jar");
	}

	private static String getLibPath() {

		String libPath = System.getProperty("java.library.path");
		try {
			final File runningFile = new File(FxApp.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
			String path;
			if (runningFile.isDirectory()) {
				path = runningFile.getAbsolutePath();
			} else {
				path = FileTools.getPath(runningFile.getAbsolutePath());
				path = path.substring(0, path.length() - 1);
			}
			libPath = libPath + ";" + path;
		} catch (Exception e) {
			// no explicit lib
		}

		return libPath;
	}

	static void shutDownRmi() {
		try {
			// Does nothing when no process was stored; any failure while destroying it is ignored
			// so the shutdown sequence can continue.
			if (null != oclRmiProcess) {
				oclRmiProcess.destroyForcibly();
			}
		} catch (Exception e) {
		}
	}

	static void startRmi() {
		if (OsTools.isOsWindows()) {
		}
	}

	static Process oclRmiProcess = null;
}
