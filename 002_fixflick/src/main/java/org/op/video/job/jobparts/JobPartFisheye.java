/*
 * Holds the lens correction strength and a camera profile. The camera goes into the map by display
 * name and is resolved through CameraLibrary when read. setDefaults resets only the strength, so
 * reset() keeps the chosen camera.
 */
package org.op.video.job.jobparts;

import java.util.Map;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;

/** Lens correction: the camera profile and how strongly it is applied (1 = full). */
public class JobPartFisheye extends JobPart {

	private double strength;
	private Camera camera;

	public JobPartFisheye() {
		setDefaults();
	}

	@Override
	public String getXmlName() {
		return "fisheye";
	}

	@Override
	protected void setDefaults() {
		setStrength(1);
	}

	@Override
	protected void writeValues(Map<String, String> m) {
		m.put("strength", Double.toString(strength));
		m.put("camera", camera == null ? "" : camera.getDisplayName());
	}

	@Override
	protected void readValues(Map<String, String> m) {
		setStrength(d(m, "strength", strength));
		String name = m.get("camera");
		String cur = camera == null ? "" : camera.getDisplayName();
		// The lookup runs only when the name differs from the current one, so an unchanged name
		// keeps the same Camera instance. An empty name clears the camera.
		if (name != null && !name.equals(cur)) {
			setCamera(name.length() == 0 ? null : CameraLibrary.getInstance().getCameraByDisplayName(name));
		}
	}

	@Override
	public void copyTo(JobPart target) {
		// The camera is set before super.copyTo, so the target's readValues sees a matching
		// display name and skips the library lookup.
		if (target instanceof JobPartFisheye) {
			((JobPartFisheye) target).setCamera(camera);
		}
		super.copyTo(target);
	}

	public double getStrength() {
		return strength;
	}

	public void setStrength(double v) {
		if (v != strength) {
			strength = v;
			changed();
		}
	}

	public Camera getCamera() {
		return camera;
	}

	public void setCamera(Camera c) {
		if (c != camera) {
			camera = c;
			changed();
		}
	}
}
