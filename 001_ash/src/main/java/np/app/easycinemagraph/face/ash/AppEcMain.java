package np.app.easycinemagraph.face.ash;

import com.sun.javafx.application.LauncherImpl;

import np.app.fixflick.FxAppLaunch;
import np.app.fixflick.SplashScreenLoader;

/**
 * Starts the program: keeps the arguments and launches FxAppLaunchEc with the splash as preloader.
 * A plain class, since JavaFX refuses an Application main class on the class path.
 */
public class AppEcMain {

	public static void main(String[] args) {
		FxAppLaunch.launchArgs = args;
		LauncherImpl.launchApplication(FxAppLaunchEc.class, SplashScreenLoader.class, args);
	}
}
