/*
 * Prepares a new or reset job from its input file and, when asked, from the stored default export
 * settings. setDefaultOptions runs every change inside one beginUpdate/endUpdate pair, and the
 * finally block closes that pair even when a lookup throws. Each OPT_ constant is the key of an
 * on/off switch in DefaultExportSettingsStore. Each VAL_ constant is the key of the value that the
 * switch 100 below it enables, e.g. OPT_QUALITY 8 and VAL_QUALITY 108. A stored value is applied
 * only while its switch is on.
 */
package org.op.video.job.jobparts;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.video.job.DefaultExportSettingsStore;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.codec.OutputMeta;

/** Applies the default settings to a new or reset job, optionally those stored as default export settings. */
public class JobDefaultOptions {

	public static final int OPT_UNDISTORT = 1;
	public static final int OPT_USE_CAMERA = 2;
	public static final int OPT_META_ARTIST = 3;
	public static final int OPT_META_COPYRIGHT = 4;
	public static final int OPT_META_COMMENT = 5;
	public static final int OPT_VIDEO_FORMAT = 6;
	public static final int OPT_PHOTO_FORMAT = 7;
	public static final int OPT_QUALITY = 8;
	public static final int OPT_REMOVE_AUDIO = 9;
	public static final int OPT_DEINTERLACE = 10;
	public static final int VAL_CAMERA = 102;
	public static final int VAL_ARTIST = 103;
	public static final int VAL_COPYRIGHT = 104;
	public static final int VAL_COMMENT = 105;
	public static final int VAL_VIDEO_FORMAT = 106;
	public static final int VAL_PHOTO_FORMAT = 107;
	public static final int VAL_QUALITY = 108;

	/**
	 * The fisheye camera comes from the input file. With loadDataFromDb the stored defaults are
	 * applied: camera, undistort, format, quality, audio removal, deinterlace and meta fields.
	 */
	public void setDefaultOptions(Job j, boolean loadDataFromDb) {
		j.beginUpdate();
		try {
			JobParts jps = j.getJobParts();
			// The input file's camera is set first, so a stored camera applied later overrides it.
			Camera cam = j.getInputFile().getCamera();
			if (cam != null) {
				jps.getFisheye().setCamera(cam);
			}
			// Without loadDataFromDb, only the input file's camera is applied.
			if (loadDataFromDb) {
				applyStored(j);
			}
		} finally {
			j.endUpdate(true);
		}
	}

	private void applyStored(Job j) {
		DefaultExportSettingsStore s = DefaultExportSettingsStore.getInstance();
		JobParts jps = j.getJobParts();
		OutputSettings os = j.getOutputSettings();
		boolean image = j.getInputFile().isImage();

		if (s.getOptionBool(OPT_USE_CAMERA)) {
			String name = s.getOption(VAL_CAMERA);
			// A missing or empty name skips the lookup; with no camera found, the camera from the
			// input file stays.
			Camera c = name == null || name.length() == 0 ? null : CameraLibrary.getInstance().getCameraByDisplayName(name);
			if (c != null) {
				jps.getFisheye().setCamera(c);
			}
		}
		// Undistortion is switched on only when some camera is known, either from the file or from
		// the store. It is never switched off here.
		if (s.getOptionBool(OPT_UNDISTORT) && jps.getFisheye().getCamera() != null) {
			jps.getFisheye().setEnabled(true);
		}
		// Photos read the photo format key and videos the video format key. A format is used only
		// if it is non-empty and OutputCodec knows it; otherwise the current codec stays.
		String fmt = null;
		if (!image && s.getOptionBool(OPT_VIDEO_FORMAT)) {
			fmt = s.getOption(VAL_VIDEO_FORMAT);
		} else if (image && s.getOptionBool(OPT_PHOTO_FORMAT)) {
			fmt = s.getOption(VAL_PHOTO_FORMAT);
		}
		if (fmt != null && fmt.length() > 0 && OutputCodec.isKnown(fmt)) {
			os.setOutCodec(OutputCodec.getCodec(fmt));
		}
		if (s.getOptionBool(OPT_QUALITY)) {
			os.setQuality(s.getOptionAsInt(VAL_QUALITY));
		}
		// Audio removal and deinterlacing are only ever turned on. A switch that is off leaves the
		// job's current value.
		if (s.getOptionBool(OPT_REMOVE_AUDIO)) {
			os.setRemoveAudio(true);
		}
		if (s.getOptionBool(OPT_DEINTERLACE)) {
			j.setInterlaced(true);
		}
		// Each chosen meta field also enables the meta block, even when its stored text is missing
		// and nn turns it into "".
		OutputMeta meta = os.getMeta();
		if (s.getOptionBool(OPT_META_ARTIST)) {
			meta.setArtist(nn(s.getOption(VAL_ARTIST)));
			meta.setEnabled(true);
		}
		if (s.getOptionBool(OPT_META_COPYRIGHT)) {
			meta.setCopyright(nn(s.getOption(VAL_COPYRIGHT)));
			meta.setEnabled(true);
		}
		if (s.getOptionBool(OPT_META_COMMENT)) {
			meta.setComment(nn(s.getOption(VAL_COMMENT)));
			meta.setEnabled(true);
		}
	}

	private static String nn(String s) {
		return s == null ? "" : s;
	}
}
