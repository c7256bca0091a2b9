package np.app.fixflick;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.op.opencv.CvLib;
import org.op.tools.app.JavaApplication;
import org.op.tools.db.DbTools;

import np.app.fixflick.db.DataBaseInitializer;

/**
 * The smallest program object for tests that need JavaApplication.getApp(); loads OpenCV as
 * FxApp does; useDb sets up the database file a test names.
 */
public class TestApp extends JavaApplication {

	public static synchronized void ensure() {
		if (getApp() == null) {
			new TestApp();
			CvLib.loadLibrary();
		}
	}

	/** ensure(), then the database in that file, set up as the program does at start; the file's path. */
	public static String useDb(Path file) {
		ensure();
		DbTools.setDbFilePath(file.toString());
		assertTrue(new DataBaseInitializer().initializeDatabase());
		return file.toString();
	}

	@Override
	protected String getPropertiesFile() {
		return null;
	}

	@Override
	protected void initStringMap() {
	}

	@Override
	protected String getAppLanguage() {
		return "en";
	}

	@Override
	protected void initDatabase() {
	}

	@Override
	public String[] getWebLinks() {
		return new String[0];
	}
}
