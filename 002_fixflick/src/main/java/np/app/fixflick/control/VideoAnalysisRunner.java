/*
 * Runs an analysis-only pass over one job through the export progress dialog, then reports which
 * analysis results are still missing. analyzeVideo runs first; checkAnalysisResult then reads
 * whatever analysis data that pass left on the job.
 */
package np.app.fixflick.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.observers.Delegs;
import org.op.video.job.CutSection;
import org.op.video.job.Job;

public class VideoAnalysisRunner {

	/**
	 * Fixed at construction; both methods read it, and checkAnalysisResult may change its shake
	 * settings.
	 */
	private final Job job;

	public VideoAnalysisRunner(Job j) {
		this.job = j;
	}


	public void analyzeVideo(final Delegs.BooleanObserver callback) {
		// If loading or showing the dialog throws, the exception is discarded and the callback is
		// never invoked.
		try {
			PopOverCreator.closeAllPops();

			FxRootControl fxrc;
			fxrc = FxTools.load(AppFace.get().getFxml("ExportProgressDialog"));
			ExportProgressDialog epd = (ExportProgressDialog) fxrc.controller;

			// The job is mapped to a list that contains only itself, so the dialog processes
			// exactly this job.
			HashMap<Job,List<Job>> jobsMap = new HashMap<Job,List<Job>>();
			List<Job> jl = new ArrayList<Job>();
			jl.add(job);
			jobsMap.put(job, jl);
			epd.setJobs(jobsMap, "");

			epd.setAnalysisOnly(true);

			String title = JavaApplication.getLabel("canalyze2");

			// The callback receives true unless the analysis was canceled
			epd.show(fxrc, title, false, new Runnable() {
				@Override
				public void run() {
					if (callback != null) {
						callback.invoke(!epd.isCanceled());
					}
				}
			});

		} catch (Exception ex) {
		}
	}


	//Disables stabilization when no analysis data exists; returns whether an expected result is missing.
	public boolean checkAnalysisResult(final boolean wantsFixShake, final boolean wantsHistogram) {
		boolean changed = false;

		// Example: when fix-shake is requested and there are no frame transforms, shake is
		// disabled on the job and on each cut section, and true is returned.
		if (wantsFixShake && (job.getAnalysisData().getFrameTransList()==null)) {
			job.getJobParts().getShake().setEnabled(false);

			// Also disable it for each cut section
			for (CutSection cs : job.getCutSections().getList()) {
				cs.getJobParts().getShake().setEnabled(false);
			}
			changed = true;
		}

		if (wantsHistogram) {
			// A missing histogram only sets the result; no setting is changed.
			if (job.getAnalysisData().getHistogramMinMax() == null) {
				changed = true;
			}
		}

		return changed;
	}
}
