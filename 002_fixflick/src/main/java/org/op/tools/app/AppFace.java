package org.op.tools.app;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;

import org.op.tools.logging.Logger;

/**
 * The face the program runs with: its resource folders, label bundles, features and look. Creating a
 * face makes it the current one (get()). The defaults use folders beside the face's class.
 */
public class AppFace {
	private static volatile AppFace current;

	private final AppWrap appWrap = new AppWrap();
	private AppLanguages knownLanguages;

	public AppFace() {
		current = this;
	}

	/** The face created last, or null before any. */
	public static AppFace get() {
		return current;
	}

	/** The face's class-path folder, e.g. "/a/b/face/" for the class a.b.face.MyFace. */
	private String base() {
		return "/" + getClass().getPackage().getName().replace('.', '/') + "/";
	}

	/** Changes to the UI the face makes once the program object exists; called by JavaApplication. */
	protected void customize() {
	}

	/** Label bundle base names; later bundles override earlier ones. */
	public String[] getBundleNames() {
		return new String[] { getClass().getPackage().getName() + ".bundles.bundle" };
	}

	public String getCssFileApp() {
		return base() + "css/app.css";
	}

	/** FXML folders, searched in order. */
	protected String[] getPathsFxml() {
		return new String[] { base() + "fxml/" };
	}

	/** Image folders, searched in order. */
	public String[] getPathsImg() {
		return new String[] { base() + "img/" };
	}

	/** Other resource folders, searched in order. */
	public String[] getPathsRes() {
		return new String[] { base() + "res/" };
	}

	public String getPropFileMac() {
		return base() + "appoptions_mac.properties";
	}

	public String getPropFileWin() {
		return base() + "appoptions_win.properties";
	}

	public Image getBoxImage() {
		return getImage(base() + "img/box.png");
	}

	protected String getThirdPartyTxtFile() {
		return base() + "res/thirdparty.txt";
	}

	/** The text of the third-party notices file (getThirdPartyTxtFile()), or "" if there is none. */
	public String getThirdPartyText() {
		try (InputStream is = getClass().getResourceAsStream(getThirdPartyTxtFile())) {
			return is == null ? "" : new String(is.readAllBytes(), StandardCharsets.UTF_8);
		} catch (Exception ex) {
			Logger.getLogger().log(ex);
			return "";
		}
	}

	public boolean isShowMenuOnlineHelp() {
		return false;
	}

	/** Key info for the app wrap; none by default. */
	protected IAppCustomKeyInfo getCustomKeyInfo() {
		return null;
	}

	/** Every feature on; no output formats listed. */
	public IAppFeatures getFeatures() {
		return new IAppFeatures() {
			@Override
			public boolean hasFeature(String featureId) {
				return true;
			}

			@Override
			public List<String> getPhotoCodecs() {
				return Collections.emptyList();
			}

			@Override
			public List<String> getVideoCodecs() {
				return Collections.emptyList();
			}
		};
	}

	/** Class-path path of the watermark image put on the output of a beta version. */
	public String getWatermarkBeta() {
		return base() + "img/watermark-beta.png";
	}

	/** Class-path path of the watermark image put on the output of the demo. */
	public String getWatermarkDemo() {
		return base() + "img/watermark-demo.png";
	}

	protected String getHeaderImageHd() {
		return base() + "imghd/header_hd.png";
	}

	protected String getHeaderImage4k() {
		return base() + "img/header.png";
	}

	/** The main window's scene for the stage and root node (passed as Object); by default a plain Scene. */
	public Object getRootScene(Object stage, Object root) {
		return new Scene((Parent) root);
	}

	/** The image at that class-path path; throws if it is missing. */
	public Image getImage(String classpathPath) {
		URL url = getClass().getResource(classpathPath);
		if (url == null) {
			throw new IllegalArgumentException("image not found: " + classpathPath);
		}
		return new Image(url.toExternalForm());
	}

	/** Never null. */
	public AppWrap getAppWrap() {
		return appWrap;
	}

	/** Class-path path of the FXML with that id in the first FXML folder holding it; null (logged) if none does. */
	public String getFxml(String id) {
		return find(getPathsFxml(), id + ".fxml", "fxml");
	}

	/** As getFxml(id), looking in the sub folder of each FXML folder first. */
	public String getFxml(String id, String subfolder) {
		List<String> paths = new ArrayList<String>();
		for (String p : getPathsFxml()) {
			paths.add(p + subfolder + "/");
		}
		paths.addAll(Arrays.asList(getPathsFxml()));
		return find(paths.toArray(new String[0]), id + ".fxml", "fxml");
	}

	/** The image of that name in the first image folder holding it, or null. An absolute path is looked up as it is. */
	public URL getImageResource(String name) {
		String p = name == null ? null : find(getPathsImg(), name, "image");
		return p == null ? null : getClass().getResource(p);
	}

	/** The resource of that name in the first resource folder holding it, or null. */
	public InputStream getResourceAsInputStream(String name) {
		String p = name == null ? null : find(getPathsRes(), name, "resource");
		return p == null ? null : getClass().getResourceAsStream(p);
	}

	/** The languages the first label bundle exists in: English (the base bundle) plus each translated one. */
	public synchronized AppLanguages getKnownLanguages() {
		if (knownLanguages == null) {
			List<AppLanguage> list = new ArrayList<AppLanguage>();
			String[] bundles = getBundleNames();
			if (bundles.length > 0) {
				String base = "/" + bundles[0].replace('.', '/');
				if (getClass().getResource(base + ".properties") != null) {
					list.add(new AppLanguage(Locale.ENGLISH.getDisplayLanguage(Locale.ENGLISH), "en"));
				}
				for (String lang : Locale.getISOLanguages()) {
					if (!"en".equals(lang) && getClass().getResource(base + "_" + lang + ".properties") != null) {
						Locale loc = new Locale(lang);
						String n = loc.getDisplayLanguage(loc);
						list.add(new AppLanguage(n.isEmpty() ? lang : n.substring(0, 1).toUpperCase(loc) + n.substring(1), lang));
					}
				}
			}
			knownLanguages = new AppLanguages(list);
		}
		return knownLanguages;
	}

	private String find(String[] folders, String name, String kind) {
		if (name.startsWith("/") && getClass().getResource(name) != null) {
			return name;
		}
		for (String f : folders) {
			String p = f.endsWith("/") ? f + name : f + "/" + name;
			if (getClass().getResource(p) != null) {
				return p;
			}
		}
		Logger.getLogger().log(kind + " not found: " + name);
		return null;
	}
}
