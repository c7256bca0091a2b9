package org.op.opencv.profile;

import org.op.opencv.calibration.CalibData;
import org.op.tools.app.JavaApplication;
import org.opencv.core.Size;

/** A camera profile: id, lens/mode, display name, group and calibration. */
public class Camera {

	/** The list entry for "no known camera"; equals the label "cunkcam". */
	public static final String UNKNOWN = unknownLabel();

	private final String camera;
	private final String lens;
	private final String displayName;
	private final String group;
	private final CalibData calibData;
	private final boolean builtIn;

	/** calibSize and cropFactor are not kept (the calibration holds its size). */
	public Camera(String camera, String lens, Size calibSize, double cropFactor, String displayName, String group,
			CalibData calibData) {
		this(camera, lens, displayName, group, calibData, false);
	}

	Camera(String camera, String lens, String displayName, String group, CalibData calibData, boolean builtIn) {
		this.camera = camera;
		this.lens = lens == null ? "" : lens;
		this.displayName = displayName == null ? camera : displayName;
		this.group = group == null ? "" : group;
		this.calibData = calibData;
		this.builtIn = builtIn;
	}

	public String getCamera() {
		return camera;
	}

	public String getLens() {
		return lens;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getGroup() {
		return group;
	}

	public CalibData getCalibData() {
		return calibData;
	}

	public boolean isBuiltIn() {
		return builtIn;
	}

	private static String unknownLabel() {
		try {
			String s = JavaApplication.getLabel("cunkcam");
			if (s != null && !s.isEmpty() && !s.equals("cunkcam")) {
				return s;
			}
		} catch (Throwable t) {
			// labels not loaded yet
		}
		return "Unknown camera";
	}
}
