package org.op.tools.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

import org.op.tools.app.undo.UndoRedo;
import org.op.tools.logging.Logger;
import org.op.tools.os.OsTools;

/**
 * The program object (one per run). Its constructor sets up, in this order: properties (from
 * getPropertiesFile()), the description, the log file (getLoggerPath()), the string map
 * (initStringMap(), then overridden by properties of the same name), the database
 * (initDatabase()), the labels (the face's bundles for getAppLanguage(), later bundles
 * overriding earlier) and the face's customize(). The face must exist before. The hooks run
 * before the subclass's own fields are set.
 */
public abstract class JavaApplication {
	/** Property keys of the description in the properties file. */
	public static final String PROP_APPNAME = "appname", PROP_APPVERSION = "appversion", PROP_EDITION = "edition",
			PROP_FOLDER = "foldername";

	private static volatile JavaApplication theApp;
	private static volatile ResourceBundle bundle = new MapBundle(new HashMap<String, String>());

	protected Map<String, String> stringMap = new HashMap<String, String>();
	private final Properties properties = new Properties();
	private final UndoRedo undoRedo = new UndoRedo();
	private AppDesc appDesc;

	protected JavaApplication() {
		theApp = this;
		loadProperties();
		appDesc = createAppDesc();
		try {
			Logger.getLogger().setLogFolder(getLoggerPath());
		} catch (Exception ex) {
			log(ex);
		}
		log("start " + getFullVersionInfo());
		try {
			initStringMap();
		} catch (Exception ex) {
			log(ex);
		}
		for (String id : stringMap.keySet().toArray(new String[0])) {
			String p = properties.getProperty(id);
			if (p != null) {
				stringMap.put(id, p);
			}
		}
		try {
			initDatabase();
		} catch (Exception ex) {
			log(ex);
		}
		loadLabels();
		try {
			getFace().customize();
		} catch (Throwable t) {
			log(t);
		}
	}

	public static JavaApplication getApp() {
		return theApp;
	}

	/** The label of that key, or null if no bundle has it. */
	public static String getLabel(String key) {
		try {
			return bundle.getString(key);
		} catch (Exception ex) {
			return null;
		}
	}

	/** All labels merged (empty before the program object exists). */
	public static ResourceBundle getBundle() {
		return bundle;
	}

	public static void log(String msg) {
		Logger.getLogger().log(msg);
	}

	public static void log(Throwable t) {
		Logger.getLogger().log(t);
	}

	/** Class-path path (or file path) of the properties file. */
	protected abstract String getPropertiesFile();

	/** Fills stringMap. */
	protected abstract void initStringMap();

	/** Locale code of the labels, e.g. "de" or "en_US"; empty for the system's. */
	protected abstract String getAppLanguage();

	/** Sets the database file up (DbTools.setDbFilePath and creation/upgrade). */
	protected abstract void initDatabase();

	/** Web links for the about dialog, each "Label###url". */
	public abstract String[] getWebLinks();

	public Logger getLogger() {
		return Logger.getLogger();
	}

	public AppFace getFace() {
		return AppFace.get();
	}

	public AppDesc getAppDesc() {
		return appDesc;
	}

	public UndoRedo getUndoRedo() {
		return undoRedo;
	}

	/** The value in stringMap. */
	public String getString(String id) {
		return stringMap.get(id);
	}

	/** The property, or null if the properties file lacks it. */
	public String getPropertyString(String key) {
		return properties.getProperty(key);
	}

	public boolean getPropertyBool(String key) {
		String v = getPropertyString(key);
		return v != null && "true".equalsIgnoreCase(v.trim());
	}

	/** Names the licence keys are checked against. */
	public String[] getAppLicensingNames() {
		return new String[] { getAppDesc().appName };
	}

	/** Database file name without folder. */
	public String getDbFileName() {
		return getAppDesc().folderName + ".db";
	}

	/** Full path of the database file, in the user's data folder. */
	public String getDataBasePath() {
		return OsTools.getWritableDir(getAppDesc().folderName) + getDbFileName();
	}

	/** Folder of the log file. */
	public String getLoggerPath() {
		return OsTools.getWritableDir(getAppDesc().folderName);
	}

	/** E.g. "Name 1.2 (edition)". */
	public String getFullVersionInfo() {
		AppDesc d = getAppDesc();
		String e = d.edition == null || d.edition.isEmpty() ? "" : " (" + d.edition + ")";
		return d.appName + " " + d.appVersion + e;
	}

	public boolean isBetaVersion() {
		String v = getAppDesc().appVersion;
		return v != null && v.toLowerCase(Locale.ROOT).contains("beta");
	}

	/** Absolute path of the jar (or class folder) the program class was loaded from. */
	public String getCurrentJarPath() {
		try {
			return new File(getClass().getProtectionDomain().getCodeSource().getLocation().toURI()).getAbsolutePath();
		} catch (Exception ex) {
			return new File(System.getProperty("user.dir")).getAbsolutePath();
		}
	}

	/** Starts the face's app wrap with the face's key info. */
	public void initAppWrap() {
		getFace().getAppWrap().start(getFace().getCustomKeyInfo());
	}

	private void loadProperties() {
		String path = null;
		try {
			path = getPropertiesFile();
			InputStream is = path == null ? null : getClass().getResourceAsStream(path);
			if (is == null && path != null && new File(path).isFile()) {
				is = new FileInputStream(path);
			}
			if (is == null) {
				log("properties file not found: " + path);
				return;
			}
			try {
				properties.load(new InputStreamReader(is, StandardCharsets.UTF_8));
			} finally {
				is.close();
			}
		} catch (Exception ex) {
			log("properties file not read: " + path);
			log(ex);
		}
	}

	private AppDesc createAppDesc() {
		String name = properties.getProperty(PROP_APPNAME, getClass().getSimpleName());
		String version = properties.getProperty(PROP_APPVERSION);
		if (version == null) {
			Package p = getClass().getPackage();
			version = p != null && p.getImplementationVersion() != null ? p.getImplementationVersion() : "0";
		}
		String folder = properties.getProperty(PROP_FOLDER, name.replaceAll("[^A-Za-z0-9_.-]", ""));
		return new AppDesc(name, version, properties.getProperty(PROP_EDITION, ""), folder);
	}

	private void loadLabels() {
		Locale locale = Locale.getDefault();
		try {
			String lang = getAppLanguage();
			if (lang != null && !lang.trim().isEmpty() && !"null".equals(lang.trim())) {
				locale = Locale.forLanguageTag(lang.trim().replace('_', '-'));
			}
		} catch (Exception ex) {
			log(ex);
		}
		Map<String, String> labels = new HashMap<String, String>();
		AppFace face = getFace();
		String[] names = face == null ? new String[0] : face.getBundleNames();
		ClassLoader cl = face == null ? getClass().getClassLoader() : face.getClass().getClassLoader();
		for (String name : names) {
			try {
				ResourceBundle rb = ResourceBundle.getBundle(name, locale, cl,
						ResourceBundle.Control.getNoFallbackControl(ResourceBundle.Control.FORMAT_DEFAULT));
				for (String key : Collections.list(rb.getKeys())) {
					labels.put(key, rb.getString(key));
				}
			} catch (MissingResourceException ex) {
				log("label bundle not found: " + name);
			}
		}
		bundle = new MapBundle(labels);
		log("labels: " + labels.size() + " for " + locale);
	}

	/** A label bundle over a map. */
	private static class MapBundle extends ResourceBundle {
		private final Map<String, String> map;

		MapBundle(Map<String, String> map) {
			this.map = map;
		}

		@Override
		protected Object handleGetObject(String key) {
			return map.get(key);
		}

		@Override
		public Enumeration<String> getKeys() {
			return Collections.enumeration(map.keySet());
		}
	}
}
