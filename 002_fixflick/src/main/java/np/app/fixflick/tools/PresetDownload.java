/*
 * Downloads preset XML from a URL held in the app's string settings, parses it with the inherited
 * importer and caches the presets in a static list shared by all instances.
 */
package np.app.fixflick.tools;

import java.util.ArrayList;
import java.util.List;

import np.app.fixflick.FxApp;

import org.op.tools.app.JavaApplication;
import org.op.tools.web.HttpRequestHelper;
import org.op.video.job.presets.Preset;

public class PresetDownload extends PresetExportImport {

	private static List<Preset> loadedPresets = new ArrayList<Preset>();

	public List<Preset> downloadPresetsFromLpl() {
		// An empty cache, also after a failed or empty download, makes the next call send the
		// request again.
		if (loadedPresets.size() > 0) {
			return loadedPresets;
		}

		try {
			final String url = FxApp.getApp().getString("urllpl");
			HttpRequestHelper rh = new HttpRequestHelper();
			String xml = rh.executeGetRequest(url);
			List<Preset> importPresets = importPresets(xml);
			loadedPresets.addAll(importPresets);
			return loadedPresets;
		} catch (Exception ex) {
			JavaApplication.log(ex);
		}
		return new ArrayList<Preset>();
	}
}
