package org.op.video.job;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.collections.ObservableList;

/** Helpers around jobs: export lists and frame times as text. */
public class JobTools {

	private JobTools() {
	}

	/** Each job mapped to the jobs to export: its cut-section jobs when they are exported one by one, else itself. */
	public static HashMap<Job, List<Job>> getJobsMap(ObservableList<Job> jobs) {
		HashMap<Job, List<Job>> map = new HashMap<Job, List<Job>>();
		for (Job j : jobs) {
			map.put(j, getExportJobs(j));
		}
		return map;
	}

	public static HashMap<Job, List<Job>> getJobsMap(Job j) {
		HashMap<Job, List<Job>> map = new HashMap<Job, List<Job>>();
		map.put(j, getExportJobs(j));
		return map;
	}

	private static List<Job> getExportJobs(Job j) {
		if (!j.getInputFile().isImage() && j.getCutSections().size() > 1 && j.getOutputSettings().isExportSectionsIndividually()) {
			return j.getCutSections().getCutSectionJobs();
		}
		List<Job> l = new ArrayList<Job>();
		l.add(j);
		return l;
	}

	/**
	 * The source time of the frame ("m:ss.cc", with hours when needed). With withOutputTime and a
	 * speed other than 1 the time in the output follows after a space, e.g. "0:12.00 (0:06.00)".
	 */
	public static String getTimeString(int frame, Job job, boolean withOutputTime) {
		double fps = job.getFps();
		double s = frame / fps;
		String t = format(s);
		if (withOutputTime && job.getJobParts().getSpeed().isEnabled()) {
			double speed = job.getJobParts().getSpeed().getSpeed();
			if (speed > 0 && speed != 1) {
				t += " (" + format(s / speed) + ")";
			}
		}
		return t;
	}

	/** The time from the frame to the end of the clip, as in getTimeString. */
	public static String getTimeStringTMinusEnd(int frame, Job job, boolean withOutputTime) {
		return getTimeString(Math.max(0, job.getFramesCount() - frame), job, withOutputTime);
	}

	private static String format(double seconds) {
		long cs = Math.round(Math.max(0, seconds) * 100);
		long h = cs / 360000;
		long m = cs / 6000 % 60;
		long sec = cs / 100 % 60;
		long c = cs % 100;
		if (h > 0) {
			return String.format("%d:%02d:%02d.%02d", h, m, sec, c);
		}
		return String.format("%d:%02d.%02d", m, sec, c);
	}
}
