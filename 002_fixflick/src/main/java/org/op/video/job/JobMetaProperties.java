/*
 * Keeps a set of string and integer properties in step with a Job in both directions. Listeners
 * added in the constructor push user changes into the job's fisheye camera and output settings,
 * while refreshFromJob pulls the job's values back. The shared refreshing flag makes every
 * listener ignore the sets that refreshFromJob makes itself, so no write-back loop arises.
 * lplPresetName works as a one-shot command: setting a name applies that preset and clears the
 * name again.
 */
package org.op.video.job;

import java.util.List;

import org.op.opencv.profile.Camera;
import org.op.opencv.profile.CameraLibrary;
import org.op.tools.app.JavaApplication;
import org.op.tools.properties.NpProperty;
import org.op.tools.properties.NpPropertyInteger;
import org.op.tools.properties.NpPropertyListener;
import org.op.tools.properties.NpPropertyString;
import org.op.video.job.codec.OutputCodec;
import org.op.video.job.presets.Preset;

/**
 * Job-level values as properties for binding to controls. Setting one writes through to the job
 * (before other listeners run); every change of the job refreshes them.
 */
public class JobMetaProperties {

	/** Loads presets of the preset library by name (set by the application). */
	public static ILplPresetLoader JOBPRESETLOADER;

	/**
	 * Holds a camera display name, possibly with the localized recommended suffix, or
	 * Camera.UNKNOWN.
	 */
	public final NpPropertyString camera = new NpPropertyString("camera", Camera.UNKNOWN);
	public final NpPropertyString outFormat = new NpPropertyString("outFormat", "");
	public final NpPropertyString lplPresetName = new NpPropertyString("lplPresetName", "");
	public final NpPropertyInteger outQuality = new NpPropertyInteger("outQuality", OutputCodec.DEFAULT_QUALITY);
	/**
	 * 0 is never written to the job, because the size and quality listeners ignore values below 1.
	 */
	public final NpPropertyInteger outWidth = new NpPropertyInteger("outWidth", 0);
	public final NpPropertyInteger outHeight = new NpPropertyInteger("outHeight", 0);

	private final Job job;
	/**
	 * True only while refreshFromJob runs; listeners check it to skip write-back.
	 */
	private boolean refreshing;

	JobMetaProperties(Job job) {
		this.job = job;
		// Values are loaded before any listener exists, so this first fill writes nothing to the
		// job.
		refreshFromJob();
		camera.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				if (!refreshing && newVal != null) {
					// Camera.UNKNOWN and names without a match resolve to null, which is passed on
					// as the fisheye camera.
					job.getJobParts().getFisheye().setCamera(findCamera((String) newVal));
				}
			}
		});
		outFormat.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				String n = (String) newVal;
				// Names unknown to OutputCodec are ignored and leave the job's codec unchanged.
				if (!refreshing && n != null && OutputCodec.isKnown(n)) {
					job.getOutputSettings().setOutCodec(OutputCodec.getCodec(n));
				}
			}
		});
		outQuality.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				// Reads the property rather than newVal; zero or negative quality is ignored.
				if (!refreshing && outQuality.get() > 0) {
					job.getOutputSettings().setQuality(outQuality.get());
				}
			}
		});
		outWidth.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				if (!refreshing && outWidth.get() > 0) {
					job.getOutputSettings().setOutWidth(outWidth.get());
					// Re-reads every value from the job after the write, so the properties show
					// what the output settings actually keep.
					refreshFromJob();
				}
			}
		});
		outHeight.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				if (!refreshing && outHeight.get() > 0) {
					job.getOutputSettings().setOutHeight(outHeight.get());
					refreshFromJob();
				}
			}
		});
		lplPresetName.addListener(new NpPropertyListener() {
			@Override
			public void invoke(NpProperty source, Object newVal) {
				String n = (String) newVal;
				if (refreshing || n == null || n.length() == 0) {
					return;
				}
				// Cleared first: the nested set fires this listener again with "", which returns
				// at the empty check, and the same preset name can be chosen again later.
				lplPresetName.set("");
				ILplPresetLoader l = JOBPRESETLOADER;
				// With no loader set or no preset of that name, the request is silently dropped.
				Preset p = l == null ? null : l.getLplPreset(n);
				if (p != null) {
					p.apply(job);
				}
			}
		});
	}

	/** The camera for a list entry; the "recommended" suffix of the detected camera is ignored. */
	private static Camera findCamera(String name) {
		if (name == null) {
			return null;
		}
		String suffix = JavaApplication.getLabel("reccamera");
		// A name ending with the localized "reccamera" label loses that suffix and is trimmed
		// before lookup, so the marked entry and the plain one resolve to the same camera.
		if (suffix != null && suffix.length() > 0 && name.endsWith(suffix)) {
			name = name.substring(0, name.length() - suffix.length()).trim();
		}
		// UNKNOWN means no camera, the same as a null name.
		if (name.equals(Camera.UNKNOWN)) {
			return null;
		}
		return CameraLibrary.getInstance().getCameraByDisplayName(name);
	}

	/** Sets the values from the job without writing them back. */
	public synchronized void refreshFromJob() {
		// Guards against a nested call on the same thread, which synchronized alone would not
		// block.
		if (refreshing) {
			return;
		}
		refreshing = true;
		try {
			Camera c = job.getJobParts().getFisheye().getCamera();
			String cur = camera.get();
			// The name is replaced only when it resolves to a different camera instance, so a
			// suffixed entry naming the current camera stays selected.
			if (cur == null || findCamera(cur) != c) {
				camera.set(c == null ? Camera.UNKNOWN : c.getDisplayName());
			}
			OutputSettings os = job.getOutputSettings();
			OutputCodec oc = os.getOutCodec();
			outFormat.set(oc == null ? "" : oc.getDisplayName());
			outQuality.set(os.getQuality());
			outWidth.set(os.getOutWidth());
			outHeight.set(os.getOutHeight());
		} finally {
			// Reset in finally so a throwing listener cannot leave write-back disabled for good.
			refreshing = false;
		}
	}

	/** Sets the format only if it is offered for the job's kind (photo or video); notify goes through outFormat and its listeners. */
	public void setOutFormatIfSupported(String name, boolean notify) {
		if (name == null) {
			return;
		}
		// Only names offered for the job's kind, photo or video, are accepted; others are ignored.
		List<String> names = OutputCodec.getAppCodecNames(job.getInputFile().isImage());
		if (!names.contains(name)) {
			return;
		}
		if (notify) {
			outFormat.set(name);
		} else {
			// Without notify the job changes directly, and outFormat keeps its old text until the
			// next refreshFromJob.
			job.getOutputSettings().setOutCodec(OutputCodec.getCodec(name));
		}
	}
}
