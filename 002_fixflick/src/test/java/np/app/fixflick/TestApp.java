package np.app.fixflick;

import org.op.opencv.CvLib;
import org.op.tools.app.JavaApplication;

/**
 * The smallest program object for tests that need JavaApplication.getApp(); loads OpenCV as
 * FxApp does; the test sets the database file itself.
 */
public class TestApp extends JavaApplication {

	public static synchronized void ensure() {
		if (getApp() == null) {
			new TestApp();
			CvLib.loadLibrary();
		}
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
