/*
 * Abstract JavaFX application base that prepares shared services when constructed and tears them
 * down at exit. Construction calls init, which plugs database-backed readers and writers into the
 * job, thumbnail, stored-image and preset layers, loads the native vision library, registers user
 * cameras, sets dialog style sheets and starts font loading. Once a stage is handed to
 * setMainStage, its scene must be a RootScene for the toolbar and overlay accessors to work, and
 * popovers close when that window is minimized or loses focus. onShutDown drains the stores and
 * writers, stops workers and ends the process with halt.
 */
package np.app.fixflick;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Application;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.image.Image;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.DataBaseInitializer;
import np.app.fixflick.db.JobCachedMetaReader;
import np.app.fixflick.db.JobCachedMetaWriter;
import np.app.fixflick.db.JobPersistor;
import np.app.fixflick.db.PresetReader;
import np.app.fixflick.db.StoredImageReader;
import np.app.fixflick.db.StoredImageWriter;
import np.app.fixflick.db.VideoThumbReader;
import np.app.fixflick.db.VideoThumbWriter;
import np.app.fixflick.license.FxLicenseCheck;
import np.app.fixflick.usercalib.UserCameras;

import org.op.opencv.CvLib;
import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.app.license.BasicLicenseManager;
import org.op.tools.db.DbTools;
import org.op.tools.db.options.AppOptionsStore;
import org.op.tools.db.options.MiscDataStore;
import org.op.tools.db.options.UiOptionsStore;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxFontTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.JavaFxApplication;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;
import org.op.tools.threading.NpThreadPool;
import org.op.tools.threading.ProcessTools;
import org.op.tools.threading.SemaphoreTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.JobFactory;
import org.op.video.job.JobMetaProperties;
import org.op.video.job.JobThumbnailUpdater;
import org.op.video.job.VideoThumbnails;
import org.op.video.processor.ffmpeg.execute.FfMpegExecutor;
import org.op.video.storedimages.StoredImageLibrary;

public abstract class FxApp extends JavaFxApplication {
	/**
	 * getApp returns this field unchanged, so it stays null until some code assigns the running
	 * instance.
	 */
	protected static FxApp theInstance = null;

	public static FxApp getApp() {
		return getApp(false);
	}

	public static FxApp getApp(boolean fxCustomize) {
		return theInstance;
	}

	private Application launcher = null;

	private Stage mainStage;

	/**
	 * init runs from the constructor, so a subclass override of init executes before that
	 * subclass's own field initializers.
	 */
	public FxApp() {
		init(false);
	}

	public FxApp(boolean fxCustomize) {
		init(fxCustomize);
	}

	/**
	 * Raises option 53; onShutDown lowers it again, so a value still raised at the next start
	 * shows the previous run never reached that step.
	 */
	public void checkAppNotExitedProperly() {
		AppOptionsStore.getInstance().setOption(53, true);
	}

	protected void checkOclStatus() {
	}

	public Image[] getAppIconsMultiSize() {
		final List<Image> images = new ArrayList<>();

		if (OsTools.isOsWindows()) {

			final int sizes[] = { 16, 32, 48, 256, 20, 24, 40, 60, 72, 96, 80 };
			final String defaultIcon = getAppIconUrl().toExternalForm();

			for (int s : sizes) {
				try {
					// Each size is tried as a sibling file named by inserting the size before
					// .png, so icon.png at 32 becomes icon32.png; a missing file or any error
					// falls back to the default icon scaled to s by s with ratio kept and smooth
					// filtering, so one image is added per size.
					String file = defaultIcon.replace(".png", s + ".png");
					// Removing the file:/ prefix turns a file URL into a path that exists() can
					// test.
					if (new File(file.replace("file:/", "")).exists()) {
						images.add(new Image(file));
					}
					else {
						images.add(new Image(defaultIcon, s, s, true, true));
					}
				} catch (Exception ex) {
					images.add(new Image(defaultIcon, s, s, true, true));
				}
			}
		} else {
			images.add(getAppIcon());
		}

		return images.toArray(new Image[images.size()]);
	}

	protected String getAppLanguage() {
		return String.valueOf(FxTools.getLocale());
	}

	public String[] getAppLicensingNames() {
		return new String[] { getAppDesc().appName };
	}

	/**
	 * The writable folder and the database file name are joined by plain concatenation;
	 * getLoggerPath removes the file name again to get back that folder.
	 */
	public String getDataBasePath() {
		String fldr = OsTools.getWritableDir(getAppDesc().folderName);
		return fldr + getDbFileName();
	}

	/**
	 * @return the launcher
	 */
	public Application getLauncher() {
		return launcher;
	}

	/**
	 * Option 0 holds the license key; any failure while reading or checking it is logged and
	 * reported as level 0.
	 */
	public int getLicenseLevel() {
		try {
			final String currentKey = AppOptionsStore.getInstance().getOption(0);

			final int res = FxLicenseCheck.getLicenseChecker().getLicenseLevel(currentKey);

			return res;
		} catch (Exception e) {
			log(e);
			return 0;
		}
	}

	public BasicLicenseManager getLicenseManager() {
		return null;
	}

	public String getLoggerPath() {
		return getDataBasePath().replace(getDbFileName(), "");
	}

	@Override
	public Stage getMainStage() {
		return mainStage;
	}

	/**
	 * Assumes setMainStage has run with a RootScene on the stage; otherwise this throws
	 * NullPointerException or ClassCastException, and getToolbar shares that precondition.
	 */
	public Pane getOverlayPane() {
		final RootScene rs = (RootScene) getMainStage().getScene();
		return rs.getOverlayPane();
	}

	protected String getPropertiesFile() {
		if (OsTools.isOsMac()) {
			return AppFace.get().getPropFileMac();
		}
		return AppFace.get().getPropFileWin();
	}

	public Toolbar getToolbar() {
		return ((RootScene) mainStage.getScene()).getToolbar();
	}

	protected List<Image> getTutorialImages() {
		final List<Image> images = new ArrayList<>();
		try {
			final String label = getTutorialImagesLabel();
			// The label's value lists class-path resource names separated by semicolons, resolved
			// relative to this class; empty entries are skipped and a name that resolves to
			// nothing throws inside the inner try and is dropped, so "a.png;;b.png" yields at most
			// two images.
			final String[] filenames = getLabel(label).split(";");
			for (String filename : filenames) {

				if ((filename != null) && filename.length() > 0) {
					try {
						final String resource = this.getClass().getResource(filename).toExternalForm();
						final Image i = new Image(resource);
						images.add(i);
					} catch (Exception e) {
					}
				}
			}
		} catch (Exception e) {
		}

		return images;
	}

	private String getTutorialImagesLabel() {
		String label = "tutimages";
		// String.valueOf turns a missing label into the text null, so the platform-specific label
		// is used only when it exists and is non-empty.
		if (OsTools.isOsMac()) {
			final String mactut = String.valueOf(getLabel("tutimagesmac"));
			if (!mactut.equals("null") && mactut.length() > 0) {
				label = "tutimagesmac";
			}
		}
		return label;
	}

	public String[] getWebLinks() {
		// Each entry is a display name and a target joined by ###.
		final String[] weblinks = { "WWW###https://vendor.example", "YouTube###https://www.youtube.com/channel/CHANNEL_ID/videos",
				"Instagram###https://www.instagram.com/vendor/", "facebook###https://www.facebook.com/vendor", };
		return weblinks;
	}

	protected void init(boolean fxCustomize) {

		log("JAR path: " + getCurrentJarPath());

		if (usesRmi()) {
			RmiLaunch.startRmi();
		}

		initDbReadersWriters();

		CvLib.loadLibrary();
		// The status hook runs only after the native library is loaded, so an override may rely on
		// it.
		checkOclStatus();
		// custom cams
		final List<Camera> userCams = new UserCameras().loadCameras();
		CameraLibrary.getInstance().setCamsUser(userCams);

		// css initialize
		initCss();

		FxFontTools.beginLoadFonts();
	}

	protected void initCss() {
		final List<String> cssFiles = getCssFiles();
		FxDialogs.cssSheets = cssFiles.toArray(new String[cssFiles.size()]);
	}

	protected void initDatabase() {
		DbTools.setDbFilePath(getDataBasePath());
		final DataBaseInitializer initializer = new DataBaseInitializer();
		initializer.initializeDatabase();
	}

	/**
	 * Injects database-backed cache implementations into singletons and static fields, so these
	 * layers read and write through this application's database; init calls it before the native
	 * library and fonts are loaded.
	 */
	protected void initDbReadersWriters() {
		JobFactory.getInstance().setFileMetaCachedReader(new JobCachedMetaReader());
		JobFactory.getInstance().setFileMetaCachedWriter(new JobCachedMetaWriter());
		VideoThumbnails.VT_CACHE_READER = new VideoThumbReader();
		VideoThumbnails.VT_CACHE_WRITER = new VideoThumbWriter();
		StoredImageLibrary.getInstance().setReader(new StoredImageReader());
		StoredImageLibrary.getInstance().setWriter(new StoredImageWriter());
		JobMetaProperties.JOBPRESETLOADER = new PresetReader();
	}

	protected void initStringMap() {
		stringMap.put("urlerror", "https://vendor.example/inapp/vi/errorreport.php");
		stringMap.put("urlhomepage", "https://vendor.example");
		stringMap.put("urldownloadffmpeg", "https://vendor.example/downloads/ffmpeg/bin/");
		stringMap.put("urlsubmitcam", "https://vendor.example/inapp/vi/submitcam.php");
		stringMap.put("urlcontactus", "https://vendor.example/inapp/vi/contactus.php");
		stringMap.put("urlfeedback", "https://vendor.example/inapp/vi/feedback.php");

		stringMap.put("urlsocial", "https://www.facebook.com/vendor");
		stringMap.put("urllpl", "https://vendor.example/downloads/27349/");
		stringMap.put("urllicensecheck", "https://vendor.example/inapp/vi/license.php");
		stringMap.put("urltrialcheck", "https://vendor.example/inapp/vi/trial.php");
	}

	public boolean isLightroomPlugin() {
		// Case-insensitive substring test on the edition text; a null edition throws
		// NullPointerException.
		return (getAppDesc().edition.toLowerCase().indexOf("adobe lightroom plugin") >= 0);
	}

	public void onShutDown() {
		try {
			// Steps run in order: the option flag is cleared, background writers and stores are
			// waited on, then the pool is shut down and external processes, temp files, threads
			// and semaphores are torn down. An exception at any step skips the rest and goes
			// straight to the finally block.
			Logger.getLogger().logStep("onShutDown()", 700);
			getFace().getAppWrap().shutDown();

			RmiLaunch.shutDownRmi();

			AppOptionsStore.getInstance().setOption(53, false);

			JobThumbnailUpdater.getInstance().stop();

			JobPersistor.getInstance().waitForFinish();

			// These waits come before shutdownNow, which interrupts running pool tasks.
			AppOptionsStore.getInstance().waitForFinish();
			UiOptionsStore.getInstance().waitForFinish();
			MiscDataStore.getInstance().waitForFinish();
			DefaultExportSettingsStore.getInstance().waitForFinish();

			NpThreadPool.getInstance().shutdownNow();
			JavaApplication.getApp().getLogger().finish();

			FfMpegExecutor.destroyAll();

			FileTools.deleteTempFiles();

			ThreadTools.terminate();
			ProcessTools.terminateForcibly();
			SemaphoreTools.terminate();
		} finally {
			// halt ends the JVM with status 0 without running shutdown hooks or finalizers, so
			// anything that must persist has to be flushed by the steps above; the caller never
			// gets control back.
			Runtime.getRuntime().halt(0);//do always!
		}
	}

	/**
	 * @param fxAppLaunch
	 *            the launcher to set
	 */
	public void setLauncher(FxAppLaunch fxAppLaunch) {
		launcher = fxAppLaunch;
	}

	public void setMainStage(Stage mainStage) {
		this.mainStage = mainStage;
		// Minimizing the main window closes every open popover, as losing focus does below.
		this.mainStage.iconifiedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if (newVal) {
					PopOverCreator.closeAllPops(true, false);
				}
			}
		});
		// when is used another window, the main is not focused and popovers are hanging
		this.mainStage.focusedProperty().addListener(new ChangeListener<Boolean>() {
			@Override
			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldVal, Boolean newVal) {
				if (!newVal) {
					PopOverCreator.closeAllPops(true, false);
				}
			}
		});
		installCloseEventHandler(this.mainStage);
	}

	protected final boolean usesRmi() {
		if (OsTools.isOsWindows()) {
			return false;
		}
		return false;
	}

}
