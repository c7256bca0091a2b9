/*
 * Renders a short section of a job into a temporary file and opens it as a preview.
 * renderPreviewVideo stops the players, marks a modal dialog as showing, builds a one-entry job
 * map with getJobsMapPrerender and hands it to the export progress dialog. The dialog's completion
 * callback clears the modal flag, resumes the players and opens the temp file through its file
 * URI.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxBrowser;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.OutputSettings;

public class PreviewRenderer {

	/**
	 * Creates a job map for use by the export progress dialog. It creates a copy of the job that renders into the temp file.
	 */
	private HashMap<Job, List<Job>> getJobsMapPrerender(Job jm, int startframe, int durationMs, File tempfile) {
		HashMap<Job, List<Job>> jobsMap = new HashMap<Job, List<Job>>();
		ArrayList<Job> lst = new ArrayList<Job>();
		Job quickj = (Job) jm.clone();
		OutputSettings os = quickj.getOutputSettings();
		os.setExplicitOutputFile(tempfile.getAbsolutePath());
		double fps = jm.getFps();
		// Duration is converted to frames and truncated: 3000 ms at 25 fps adds 75 frames, so a
		// start of 100 gives end 175.
		int endframe = startframe + (int) (durationMs * fps * .001);
		// The clone's cut sections are replaced by one section covering only that range, so only
		// that range is exported.
		quickj.getCutSections().clear();
		CutSection csPreRender = new CutSection(quickj);
		csPreRender.setStartFrame(startframe);
		csPreRender.setEndFrame(endframe);
		quickj.getCutSections().add(csPreRender);
		lst.add(quickj);
		// The map is keyed by the passed job, with the single clone as its only value.
		jobsMap.put(jm, lst);
		return jobsMap;
	}

	/**
	 * Renders the passed job as a video section with the specified index and time. Will open up the output.
	 */
	public void renderPreviewVideo(Job job, RootScene rootScene, int startIndex, int durationMs) {
		rootScene.stopPlayers();
		String outfldr = FxApp.getApp().getAppDesc().folderName;
		// The temp file takes the output codec's extension, so the file that is opened matches the
		// rendered format.
		File tempfile = FileTools.createTempFile(outfldr, job.getOutputSettings().getOutCodec().getFileExtension());
		rootScene.setShowingModalDialog(true);
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ExportProgressDialog"));
		ExportProgressDialog epd = (ExportProgressDialog) fxrc.controller;
		HashMap<Job, List<Job>> jobsMap = this.getJobsMapPrerender(job, startIndex, durationMs, tempfile);
		// No finish message is shown, because the completion callback opens the result instead.
		epd.setShowFinishedMessage(false);
		epd.setJobs(jobsMap, outfldr);
		epd.show(fxrc, JavaApplication.getLabel("export"), false, new Runnable() {
			@Override
			public void run() {
				rootScene.setShowingModalDialog(false);
				rootScene.resumePlayers();
				FxBrowser.navigate(tempfile.toURI().toString());
			}
		});
	}

}
