/*
 * Exports the selected video and photo jobs, either each to its own output or merged into one
 * file. processJobs is the entry point: it does nothing while a modal dialog is showing or when
 * nothing is enabled, analyzes the jobs that need it one at a time, then opens the export progress
 * dialog with a map from jobs to sub-jobs. The merge path builds a dummy job with the lowest fps
 * and smallest size, lets MergedOutput edit it, derives an output name from the inputs, and passes
 * the merge settings back into processJobs. RootScene's modal flag and paused players last as long
 * as the dialog.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.scene.control.Button;

import np.app.fixflick.RootScene;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.controls.popover.PopOverCreator;
import org.op.tools.misc.StringTools;
import org.op.tools.observers.Delegs;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobFactory;
import org.op.video.job.JobTools;
import org.op.video.job.OutputSettings;
import org.op.video.job.jobparts.JobDefaultOptions;
import org.opencv.core.Size;

public class ExportPaneJobProcessor {
	public ExportPaneJobProcessor() {
		super();
	}


	/**
	 * Analyzes the list one job at a time by recursing from each success callback, consuming the
	 * list as it goes. On the first failure the chain stops and callback is never invoked.
	 */
	private void analyzeAllVideos(List<Job> jobsNeedingAnalysis, final OutputSettings outputSettingsMerge, final Delegs.BooleanObserver callback) {
		if (jobsNeedingAnalysis.size() > 0) {
			// Removing the head is what moves the recursion forward and ends it once the list is
			// empty.
			Job jm=jobsNeedingAnalysis.remove(0);
			VideoAnalysisRunner analyzer=new VideoAnalysisRunner(jm);
			analyzer.analyzeVideo(new Delegs.BooleanObserver() {
				@Override
				public void invoke(boolean b) {
					if (b) {
						analyzeAllVideos(jobsNeedingAnalysis, outputSettingsMerge, callback);
					}
				}
			});
		} else {
			// Reached only with an empty list, so this always reports true.
			callback.invoke(jobsNeedingAnalysis.size() == 0);
		}
	}

	private void beginProcessMergeLater(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final Job mergeJob, final RootScene rootScene, final IFolderGetter ifg) {
		// Blocks the calling thread for 1.5 s before the merge work is queued onto the JavaFX
		// application thread.
		ThreadTools.sleep(1500);
		Platform.runLater(new Runnable() {
			public void run() {
				PopOverCreator.closeAllPops();
				processMergeJob(allJobs, selectedJobs, mergeJob, rootScene, ifg);
			}
		});
	}

	/**
	 * Builds the merged file name from the input names. Each name loses its extension, is cut to
	 * 15 characters and trimmed, and the names are joined with ", ". The whole string is then cut
	 * to 50 characters and given the output codec's extension. For inputs "a.mov" and "b.mp4" the
	 * joined part is "a, b". Returns null if the folder is not writable or if anything throws.
	 */
	private String getExplicitOutputFile(ObservableList<Job> selectedJobs, IFolderGetter ifg, OutputSettings os) {
		try {
			String filename, sep;
			sep=", ";
			filename="";
			final int singlenamelen=15, totalnamelen=50;
			for (Job jm : selectedJobs) {
				File infile=new File(jm.getInputFile().getFileName());
				String n=infile.getName();
				n=StringTools.replaceLast(n, "."+FileTools.getExtension(n), "");
				n=StringTools.truncate(n, singlenamelen).trim();
				filename+=(n+sep);
			}
			// Drops the trailing ", " after the last name; the length check skips an empty
			// selection.
			if (filename.length() > sep.length())
				filename=filename.substring(0, filename.length()-sep.length());

			filename=StringTools.truncate(filename, totalnamelen);
			filename=FileTools.replaceExtension(filename, os.getOutCodec().getFileExtension());

			String outFolder=ifg.getOutFolder();
			if (!FileTools.canWriteToFolder(outFolder))
				return null;
			String eof=new File(outFolder, filename).getAbsolutePath();
			// The path goes through FileTools.makeSureDoesNotExist before it is returned as the
			// merge target.
			eof=FileTools.makeSureDoesNotExist(eof);
			return eof;
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return null;
		}
	}

	/**
	 * Without merge settings, each selected job maps to its own sub-jobs. With merge settings, the
	 * result comes from a single dummy job that gathers every input's cut sections.
	 */
	protected HashMap<Job, List<Job>> getJobsMaps(ObservableList<Job> selectedJobs, OutputSettings outputSettingsMerge) {
		if (outputSettingsMerge == null)
			return JobTools.getJobsMap(selectedJobs);

		// We are here because we merge the jobs into a "dummy" job for further processing
		Job dummy=JobFactory.getInstance().getJobDummy();
		dummy.getInputFile().setIsImage(false);
		dummy.getCutSections().clear();
		dummy.getJobParts().getSpeed().setEnabled(true);
		dummy.getJobParts().getNoise().setMultiFrames(false);
		OutputSettings.copy(outputSettingsMerge, dummy.getOutputSettings());
		// Take the audio volume and audio removal over from the merge settings
		dummy.getOutputSettings().setAudioVolume(outputSettingsMerge.getAudioVolume());
		dummy.getOutputSettings().setRemoveAudio(outputSettingsMerge.isRemoveAudio());
		for (Job jm : selectedJobs) {
			Job j=(Job)jm.clone();
			// Each clone gets the merge output settings, so the CutSection built from a photo
			// clone carries them too.
			OutputSettings.copy(outputSettingsMerge, j.getOutputSettings());
			if (!(j.getInputFile().isImage())) {
				// VIDEO
				dummy.getCutSections().addAll(j.getCutSections());
			} else {
				// PHOTO
				double imageOutputAsVideoDurationS = outputSettingsMerge.getJob().getOutputSettings().getImageOutputAsVideoDurationS();
				j.getOutputSettings().setImageOutputAsVideoDurationS(imageOutputAsVideoDurationS);
				dummy.getCutSections().add(new CutSection(j));
			}
		}
		// Make all cutsections have a reference to the mergejob
		for (CutSection cs : dummy.getCutSections().getList()) {
			// Points every gathered section at the merge job, including video sections taken from
			// the clones.
			cs.setMergerJob(outputSettingsMerge.getJob());
		}
		dummy.setOriginalSize(outputSettingsMerge.getOutSize());
		return JobTools.getJobsMap(dummy);
	}

	private List<Job> getJobsWhichNeedAnalysis(ObservableList<Job> selectedJobs) {
		List<Job> naList=new ArrayList<Job>();
		for (Job jm : selectedJobs) {
			if (jm.getJobParts().needsAnalysis()) {
				naList.add(jm);
			}
		}
		return naList;
	}

	/**
	 * Picks the lowest fps and smallest size over the inputs for the merge defaults. Videos at 30
	 * and 25 fps give 25; with no video, or a minimum of 0, fps falls back to 25. The video cut
	 * sections are added as the same objects; each photo gets a new enabled section covering
	 * frames 0 to 1.
	 */
	public Job getMergerJob(ObservableList<Job> jms) {
		// Sentinel values that any real fps, width or height will be below.
		double minFps=9999999.0;
		int minWVideo=9999999, minHVideo=9999999;
		int minWPhoto=9999999, minHPhoto=9999999;
		Size minSVideo=null, minSPhoto=null;

		for (Job jm : jms) {
			if (!jm.getInputFile().isImage()) {
				double fps=jm.getOutputSettings().getOutFps();
				if (fps < minFps)
					minFps=fps;
				int w=jm.getOutputSettings().getOutWidth();
				if (w < minWVideo) {
					minWVideo=w;
					minSVideo=jm.getOutputSettings().getOutSize();
				}
				int h=jm.getOutputSettings().getOutHeight();
				if (h < minHVideo) {
					minHVideo=h;
					minSVideo=jm.getOutputSettings().getOutSize();
				}
			} else {
				int w=jm.getOutputSettings().getOutWidth();
				if (w < minWPhoto) {
					minWPhoto=w;
					minSPhoto=jm.getOutputSettings().getOutSize();
				}
				int h=jm.getOutputSettings().getOutHeight();
				if (h < minHPhoto) {
					minHPhoto=h;
					minSPhoto=jm.getOutputSettings().getOutSize();
				}
			}
		}
		if (minFps == 0 || minFps >= 9999999.0)
			minFps=25;
		// The size is that of the input that last set the smallest width or height, so it is a
		// size some input has. Photos count only when no video was selected.
		Size minS=minSVideo;
		if (minSVideo == null)
			minS=minSPhoto;
		Job jobDummy=JobFactory.getInstance().getJobDummy();
		jobDummy.getInputFile().setIsImage(false);
		new JobDefaultOptions().setDefaultOptions(jobDummy, false);
		jobDummy.getJobParts().getFisheye().setEnabled(false);
		jobDummy.getJobParts().getSpeed().setEnabled(true);
		jobDummy.getOutputSettings().setOutFps(minFps);
		jobDummy.getOutputSettings().setKeepAspectRatio(false);
		jobDummy.getOutputSettings().setOutSize(minS);
		jobDummy.setOriginalSize(minS);
		for (Job jm : jms) {
			if (!jm.getInputFile().isImage()) {
				for (CutSection cs : jm.getCutSections().getList()) {
					jobDummy.getCutSections().add(cs);
				}
			} else {
				CutSection imgcs=new CutSection(jm);
				imgcs.setEnabled(true);
				imgcs.setStartFrame(0);
				imgcs.setEndFrame(1);
				jobDummy.getCutSections().add(imgcs);
			}
		}
		return jobDummy;
	}

	/**
	 * True when any selected job is a photo or has at least one enabled cut section; an empty
	 * selection gives false.
	 */
	public boolean hasJobs(ObservableList<Job> selectedJobs) {
		for (Job jm : selectedJobs) {
			if (jm.getInputFile().isImage())
				return true;
			for (CutSection cs : jm.getCutSections().getList()) {
				if (cs.isEnabled())
					return true;
			}
		}
		return false;
	}

	public void processJobs(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final boolean removeFinished, final OutputSettings outputSettingsMerge,
			final RootScene rootScene, IFolderGetter ifg) {
		if (rootScene.isShowingModalDialog())
			return;
		if (!hasJobs(selectedJobs))
			return;
		// Closes popovers and stops playback before any analysis or export starts.
		System.gc();
		PopOverCreator.closeAllPops();
		rootScene.stopPlayers();

		// First, analyze videos if necessary
		final List<Job> jmsAnalysis=getJobsWhichNeedAnalysis(selectedJobs);
		if (jmsAnalysis.size() > 0) {
			// When analysis fails, export is not started and nothing else is reported here.
			analyzeAllVideos(jmsAnalysis, outputSettingsMerge, new Delegs.BooleanObserver() {
				public void invoke(boolean b) {
					if (b) {
						processJobsAfterAnalysis(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
					}
				}
			});
		} else {
			processJobsAfterAnalysis(allJobs, selectedJobs, removeFinished, outputSettingsMerge, rootScene, ifg);
		}
	}

	private void processJobsAfterAnalysis(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final boolean removeFinished, final OutputSettings outputSettingsMerge, final RootScene rootScene, IFolderGetter ifg) {
		// Players are stopped again because this is also reached from an analysis callback.
		rootScene.stopPlayers();


		String outFolder=ifg.getOutFolder();
		if (!FileTools.canWriteToFolder(outFolder))
			return;
		// Setting the flag before the dialog opens makes later processJobs calls return at once
		// until the close handler clears it.
		rootScene.setShowingModalDialog(true);
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ExportProgressDialog"));
		final ExportProgressDialog epd=(ExportProgressDialog)fxrc.controller;
		final HashMap<Job, List<Job>> jobsMap=getJobsMaps(selectedJobs, outputSettingsMerge); // NOTE! May return single entry in the map
		epd.setJobs(jobsMap, outFolder);
		epd.show(fxrc, JavaApplication.getLabel("export"),	false,		new Runnable() {
			public void run() {
				// Finished jobs are removed only after the dialog closes, using the same jobsMap
				// that was handed to the dialog.
				if (removeFinished) {
					ObservableList<Job> finishedJobs=FXCollections.observableArrayList(epd.getFinishedJobs());
					removeFinishedJobs(allJobs, finishedJobs, jobsMap);
				}
				rootScene.setShowingModalDialog(false);
				rootScene.resumePlayers();
			}
		});
	}

	/**
	 * Only prepares the merge job and opens the MergedOutput editor; export begins from its
	 * callback, after a delay, through processMergeJob.
	 */
	public void processJobsMerged(final ObservableList<Job> allJobs, final ObservableList<Job> selectedJobs, final boolean removeFinished, final RootScene rootScene, Button fxBtnMerge, final IFolderGetter ifg) {
		final Job mergeJob=getMergerJob(selectedJobs);
		boolean hasPhotos=false;
		boolean hasDeflickering=false;
		// Photos and enabled deflickering are reported to MergedOutput, which receives them as
		// flags.
		for (Job jm : selectedJobs) {
			if (jm.getInputFile().isImage())
				hasPhotos=true;
			if (jm.getJobParts().getFlicker().isEnabled())
				hasDeflickering=true;
		}
		MergedOutput.show(mergeJob, hasPhotos, hasDeflickering, new Runnable() {
			public void run() {
				beginProcessMergeLater(allJobs, selectedJobs, mergeJob, rootScene, ifg);
			}
		});
	}

	public void processMergeJob(ObservableList<Job> allJobs, ObservableList<Job> selectedJobs, Job mergeJob, RootScene rootScene, IFolderGetter ifg) {
		OutputSettings os=mergeJob.getOutputSettings();
		String eof=getExplicitOutputFile(selectedJobs, ifg, os);
		// With no usable output path, the merge stops here and no dialog opens.
		if (eof == null || eof.length() < 1)
			return;

		os.setExplicitOutputFile(eof); // Here we create the merged output settings naming
		// Always passes removeFinished as false, so a merged export never removes jobs from
		// allJobs.
		processJobs(allJobs, selectedJobs, false, os, rootScene, ifg);
	}

	/**
	 * Takes each finished sub-job out of every list, then removes from allJobs each key whose list
	 * is now empty. A job that still has unfinished sub-jobs stays.
	 */
	private void removeFinishedJobs(ObservableList<Job> allJobs, ObservableList<Job> finishedJobs, HashMap<Job, List<Job>> jobsMap) {
		for (Job fjm : finishedJobs) {
			for (List<Job> lst : jobsMap.values()) {
				lst.remove(fjm);
			}
		}
		// Remove the jobs whose subjobs have all finished
		ArrayList<Job> jobsWithNoSubjobs=new ArrayList<Job>();
		for (Job jm : jobsMap.keySet()) {
			if (jobsMap.get(jm).size() == 0) {
				jobsWithNoSubjobs.add(jm);
			}
		}
		allJobs.removeAll(jobsWithNoSubjobs);

	}


	/**
	 * Supplies the output folder; it is read both when naming the merged file and again before the
	 * export dialog opens.
	 */
	public static interface IFolderGetter {
		String getOutFolder();
	}
}
