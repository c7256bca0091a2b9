package np.app.fixflick;

import com.sun.javafx.application.LauncherImpl;

/**
 * Stub to allow to use the preloader.
 */
public class FxAppLaunchWithSplash {

	/**
	 * Starts FxAppLaunch with SplashScreenLoader as preloader, through the internal JavaFX
	 * launcher.
	 */
	public static void main(String[] args) {
		LauncherImpl.launchApplication(FxAppLaunch.class, SplashScreenLoader.class, args);
	}
}
