/*
 * Feature switches and export formats for this edition: hasFeature returns true for every id not
 * in DISABLED, including unknown ids, and the codec methods return fixed lists.
 */
package np.app.easycinemagraph.face.ash;

import java.util.Arrays;
import java.util.List;

import org.op.tools.app.IAppFeatures;
import org.op.tools.misc.ArrayTools;
import org.op.video.job.codec.OutputCodec;

final public class AppFeaturesEcAsh implements IAppFeatures {

	private static final String[] DISABLED = { "localizedjfxcolorpicker", "lpl" };
	
	@Override
	public boolean hasFeature(String featureId) {
		return !ArrayTools.contains(DISABLED, featureId);
	}
	

	@Override
	public List<String> getPhotoCodecs() {
		// Arrays.asList gives a fixed-size list, so add or remove throws
		// UnsupportedOperationException.
		return Arrays.asList("JPG","PNG");
	}
	

	@Override
	public List<String> getVideoCodecs() {
		return Arrays.asList("MP4 (H.264)","MOV (Motion JPEG)","WebM", 
				"GIF", "WMV", "OGG",OutputCodec.OUT_FORMAT_AVI);
	}
	
	
}
