package org.op.video.job.copypaste;

import java.lang.reflect.Field;
import java.util.HashMap;

import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobParts;

/** Holds copied settings (a snapshot plus the choice of groups) until they are pasted; one clipboard per id. */
public class SettingsClipboard {

	public static final int ID_UI = 0;

	private static final HashMap<Integer, SettingsClipboard> INSTANCES = new HashMap<Integer, SettingsClipboard>();

	private Job copy;
	private boolean copyHasOs;
	private SettingsCopyChoice choice;

	public static synchronized SettingsClipboard getInstance(int id) {
		SettingsClipboard c = INSTANCES.get(id);
		if (c == null) {
			c = new SettingsClipboard();
			INSTANCES.put(id, c);
		}
		return c;
	}

	/** Takes a snapshot of the parts and, when given, of the output settings and the job's interlace flag. */
	public synchronized void copySettings(JobParts parts, OutputSettings os, Job job, boolean isImage, SettingsCopyChoice c) {
		Job snap = JobFactory.getInstance().getJobDummy();
		snap.getInputFile().setIsImage(isImage);
		if (parts != null) {
			parts.copyTo(snap.getJobParts());
		}
		if (os != null) {
			OutputSettings.copy(os, snap.getOutputSettings());
		}
		SettingsCopyChoice cc = new SettingsCopyChoice();
		if (c != null) {
			try {
				for (Field f : SettingsCopyChoice.class.getFields()) {
					if (f.getType() == boolean.class) {
						f.setBoolean(cc, f.getBoolean(c));
					}
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
		if (job != null) {
			snap.setInterlaced(job.isInterlaced());
		} else {
			cc.outInterlace = false;
		}
		copy = snap;
		copyHasOs = os != null;
		choice = cc;
	}

	public synchronized boolean hasCopy() {
		return copy != null;
	}

	/** Pastes the chosen groups; os and job may be null (cut-section filters). */
	public synchronized void pasteSettings(JobParts parts, OutputSettings os, Job job) {
		if (copy == null) {
			return;
		}
		SettingsCopier.copy(copy.getJobParts(), copyHasOs ? copy.getOutputSettings() : null, copy, parts, os, job, choice);
		if (job != null) {
			job.changed(true);
		}
	}
}
