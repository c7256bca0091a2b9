/*
 * Fills an HBox with one logo icon and one label per browser, the label holding the browser
 * version that Html5VideoCodecCompatibility reports for the chosen codec set, or a red "n/a" when
 * it reports none. The logos sit in a static map filled on the first show.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.scene.control.Label;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import org.op.tools.fx.FxTools;
import org.op.tools.fx.ImageLibrary;
import org.op.video.html5.Html5VideoCodecCompatibility;
import org.op.video.job.codec.CodecH264Mp4;
import org.op.video.job.codec.CodecOgg;
import org.op.video.job.codec.CodecWebm;
import org.op.video.job.codec.OutputCodec;

public class Html5BrowserCompatibility {
	/**
	 * Pixel size handed to FxTools.getImageView for each logo.
	 */
	private static final int ICON_SIZE = 16;

	private static void initBrowsers() {
		// Filled only while empty, so repeated shows do not reinsert; the map is static and shared
		// by every instance. Keys must match the names passed to showVersion or the lookup yields
		// null.
		if (Html5BrowserCompatibility.BROWSERS.size() == 0) {
			Html5BrowserCompatibility.BROWSERS.put("Android",
					ImageLibrary.IMG_LOGO_ANDROID);
			Html5BrowserCompatibility.BROWSERS.put("Chrome",
					ImageLibrary.IMG_LOGO_CHROME);
			Html5BrowserCompatibility.BROWSERS.put("Edge",
					ImageLibrary.IMG_LOGO_EDGE);
			Html5BrowserCompatibility.BROWSERS.put("Firefox",
					ImageLibrary.IMG_LOGO_FIREFOX);
			Html5BrowserCompatibility.BROWSERS.put("Internet Explorer",
					ImageLibrary.IMG_LOGO_INTERNETEXPLORER);
			Html5BrowserCompatibility.BROWSERS.put("Opera",
					ImageLibrary.IMG_LOGO_OPERA);
			Html5BrowserCompatibility.BROWSERS.put("Safari",
					ImageLibrary.IMG_LOGO_SAFARI);
		}
	}

	private static final HashMap<String, Image> BROWSERS = new HashMap<String, Image>();

	/**
	 * Codecs are added in the order h264, webm, ogg; with all flags false the empty list is still
	 * passed to the compatibility lookup.
	 */
	private List<OutputCodec> getCodecList(boolean h264, boolean webm,
			boolean ogg) {
		List<OutputCodec> codecs = new ArrayList<OutputCodec>();
		if (h264)
			codecs.add(new CodecH264Mp4());
		if (webm)
			codecs.add(new CodecWebm());
		if (ogg)
			codecs.add(new CodecOgg());
		return codecs;
	}

	private ImageView getImageView(String browser, Image image) {
		ImageView iv = FxTools.getImageView(image,
				Html5BrowserCompatibility.ICON_SIZE);
		Tooltip.install(iv, new Tooltip(browser));
		return iv;
	}

	public void show(HBox parent, boolean h264, boolean webm, boolean ogg) {
		initBrowsers();
		// Clearing first makes each call replace the row instead of appending another 14 children.
		parent.getChildren().clear();
		List<OutputCodec> codecs = getCodecList(h264, webm, ogg);
		showVersion(parent, "Android", codecs);
		showVersion(parent, "Chrome", codecs);
		showVersion(parent, "Edge", codecs);
		showVersion(parent, "Firefox", codecs);
		showVersion(parent, "Internet Explorer", codecs);
		showVersion(parent, "Opera", codecs);
		showVersion(parent, "Safari", codecs);

	}

	/**
	 * Adds two children per browser, icon first, then the label.
	 */
	private void showVersion(HBox parent, String browser,
			List<OutputCodec> codecs) {
		String ver;
		ver = Html5VideoCodecCompatibility.getCompatibleVersion(browser, codecs);
		ImageView iv = getImageView(browser, Html5BrowserCompatibility.BROWSERS
				.get(browser));
		parent.getChildren().add(iv);
		Label lbl = new Label();
		// A null version means no compatible version was found for this codec set.
		if (ver != null)
			lbl.setText(ver);
		else {
			lbl.setText("n/a");
			lbl.setStyle("-fx-text-fill: red;");
		}
		parent.getChildren().add(lbl);

	}
}
