/*
 * Abstract JavaFX entry point that keeps the launch arguments, counts starts, logs usage
 * statistics and coordinates shutdown. stop disposes the root scene's players, runs the JavaFX
 * stop, then hands over to the application object's onShutDown, which halts the process.
 */
package np.app.fixflick;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.stage.Stage;

import org.op.tools.app.JavaApplication;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.logging.Logger;

public abstract class FxAppLaunch extends Application {
	public static String[] launchArgs = {};

	public static void main(String[] args) {
		// Application.launch blocks until the application exits, so the arguments are stored first
		// to be visible during startup.
		launchArgs = args;
		launch(args);
	}

	protected Stage mainStage;

	protected RootScene rootScene;

	protected FxApp fxapp;

	private void appWrapRunCheck(final FxApp app) {

		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs later on the JavaFX thread; a check result of 1 or 2 stops the
					// application, and errors are only logged.
					final int res = app.getFace().getAppWrap().check();
					if ((res == 1) || (res == 2)) {
						stopApp();
					}
				} catch (Exception ex) {
					JavaApplication.log(ex);
				}
			}
		});
	}

	protected void incrementExecCount() {
		// exec count
		try {
			// Option 570 is the start counter that the review prompt compares against its
			// threshold.
			int ec = AppOptionsStore.getInstance().getOptionAsInt(570);
			++ec;
			AppOptionsStore.getInstance().setOption(570, ec);
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
		}
	}

	protected void initAppWrap(final FxApp app) {
		try {
			app.initAppWrap();
			appWrapRunCheck(app);

			app.getToolbar().checkLicense();

		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
	}

	protected void logAppStats() {
		try {
			int ec = AppOptionsStore.getInstance().getOptionAsInt(570);
			JavaApplication.log("startcount: " + ec);

			int photos = AppOptionsStore.getInstance().getOptionAsInt(59);
			JavaApplication.log("photos: " + photos);

			int videos = AppOptionsStore.getInstance().getOptionAsInt(58);
			JavaApplication.log("videos: " + videos);

			// the license key itself is not written to the log
			JavaApplication.log("key set: " + (AppOptionsStore.getInstance().getOption(0) != null));
			// Option 73 is stamped with the current date when it has no value yet, so it keeps the
			// first run's date afterwards.
			if ("null".equalsIgnoreCase(String.valueOf(AppOptionsStore.getInstance().getOption(73)))) {
				AppOptionsStore.getInstance().saveNowAsDefaultDateString(73);
			}
			JavaApplication.log("1st run: " + String.valueOf(AppOptionsStore.getInstance().getOption(73)));

			JavaApplication.log("\n\n\n");
		} catch (Exception e) {
		}
	}

	@Override
	public void stop() throws Exception {
		// When fxapp is set, onShutDown halts the JVM, so this method does not return in that
		// case.
		if (rootScene != null) {
			rootScene.disposePlayers();
		}

		super.stop();
		if (fxapp != null) {
			fxapp.onShutDown();
		}
	}

	private void stopApp() {
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				try {
					stop();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

}
