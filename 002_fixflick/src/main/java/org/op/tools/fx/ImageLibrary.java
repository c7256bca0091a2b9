/*
 * Each logo field is filled once, when the class is first initialized, by one shared loader that
 * looks the file up on the class path.
 */
package org.op.tools.fx;

import java.net.URL;

import javafx.scene.image.Image;

import org.op.tools.app.JavaApplication;

/** Images shipped with the library (browser logos); null if one cannot be loaded. */
public class ImageLibrary {
	/**
	 * The leading slash makes getResource search from the class-path root rather than relative to
	 * this class's package.
	 */
	private static final String PATH = "/org/op/tools/fx/img/";

	public static Image IMG_LOGO_ANDROID = load("logo_android.png");
	public static Image IMG_LOGO_CHROME = load("logo_chrome.png");
	public static Image IMG_LOGO_EDGE = load("logo_edge.png");
	public static Image IMG_LOGO_FIREFOX = load("logo_firefox.png");
	public static Image IMG_LOGO_INTERNETEXPLORER = load("logo_internetexplorer.png");
	public static Image IMG_LOGO_OPERA = load("logo_opera.png");
	public static Image IMG_LOGO_SAFARI = load("logo_safari.png");

	private static Image load(String name) {
		try {
			URL u = ImageLibrary.class.getResource(PATH + name);
			if (u == null) {
				JavaApplication.log("image not found: " + PATH + name);
				return null;
			}
			return new Image(u.toExternalForm());
		} catch (Exception ex) {
			// Catching here keeps one bad image from failing the whole static initializer.
			JavaApplication.log(ex);
			return null;
		}
	}
}
