/*
 * A JavaFX dialog that runs a list of video or image jobs one after another on a worker thread and
 * shows their progress, remaining time and per-frame computing times. setJobs fills the job list
 * and output folder, and init starts the run. beginExport checks for enabled video sections
 * shorter than two frames, asks whether existing output files may be overwritten, then hands each
 * job to a JobProcessor. Progress and performance observers from the worker post their UI updates
 * through Platform.runLater. When the loop ends, the dialog closes and, if every job succeeded, a
 * finished dialog can be shown.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.RowConstraints;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.paint.Paint;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;

import np.app.fixflick.FxApp;
import np.app.fixflick.model.JobModelTools;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxDialogs;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.animate.FxAnimations;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.tools.fx.dialogs.YesNoCancelDialogHandler;
import org.op.tools.logging.Logger;
import org.op.tools.misc.StringTools;
import org.op.tools.numbers.MathTools;
import org.op.tools.threading.ThreadTools;
import org.op.video.job.CutSection;
import org.op.video.job.Job;
import org.op.video.job.JobPerformance;
import org.op.video.job.JobProcessor;
import org.op.video.job.JobProgress;
import org.op.video.job.OutputSettings;
import org.op.video.player.VideoPlayerC;
import org.op.video.processor.ComputingTime;

public class ExportProgressDialog extends PseudoModalDialog {

	/**
	 * Prefix for the remaining-time text; setProgressBarLabel appends the time and the current
	 * file name to it.
	 */
	private static final String LBL_REMAINING = FxApp.getLabel("cremaining");

	@FXML
	public VBox fxVbox;
	
	@FXML
	public ScrollPane fxSpPerfData;

	@FXML
	public TextFlow fxTfPerfData;
	
	@FXML
	public ProgressBar fxProgressBarTotal;

	@FXML
	public ProgressBar fxProgressBarCurrent;

	@FXML
	public GridPane fxGridPane;

	@FXML
	public Label fxLabelCurrent;

	@FXML
	public Label fxLabelAction;

	@FXML
	public Label fxLblRemaining;

	@FXML
	public Label fxLbOverall;

	@FXML
	public Label fxLblPercent;


	@FXML
	public Label fxLbPerf;

	@FXML
	public Button fxBtnCancel;
	
	/**
	 * When true, the overwrite check is skipped, the overall bar is hidden at init and no finished
	 * dialog is shown.
	 */
	protected boolean isAnalysisOnly = false; // set this to true when you only want analysis (skip rendering)

	/**
	 * Assigned on the worker thread only after its 2.5 second pause, so a cancel before then just
	 * sets the flag that the job loop checks.
	 */
	JobProcessor jp = null;

	private boolean userCanceled = false;

	/**
	 * Holds only jobs that ran to the end without a cancel; the overall bar, the finished dialog
	 * and getFinishedJobs all read it.
	 */
	final List<Job> finishedJobs = new ArrayList<Job>();

	private final List<Job> jobs = new ArrayList<Job>();

	protected String outFolder = "";

	/**
	 * Start of the current timing window for the remaining-time estimate; reset per job and when
	 * progress restarts near zero.
	 */
	private long currentExportBeginTimestamp = System.currentTimeMillis();

	/**
	 * Starts at 1 so that the first report below 0.1 also resets the timing window.
	 */
	private double lastSetCurrentProgress = 1;

	/**
	 * Tracks whether the performance label and pane are in fxVbox, so
	 * showHideComputingTimesPerFrame does not add them twice.
	 */
	boolean computingTimesPerFrameVisible = true;	// this shows the indicator with the respective info when processing a video file

	private boolean processedOk = true;
	
	private boolean isShowFinishedMessage = true;
	
	protected Runnable beforeShowFinished = null;
	
	/**
	 * Registered Runnable used to show a dialog when export is finished.
	 * Set to another Runnable if you want to prevent to show the dialog.
	 * Registered Runnable should executed via <code>Platform.runLater()</code>
	 */
	protected Runnable runShowExportFinishedDialog = new Runnable() {
		
		@Override
		public void run() {
			
			try {
				String title = JavaApplication.getLabel("export");
	
				// Exceptions from loading the FXML or from the cast to ExportFinishedDialog are
				// logged, and no dialog appears.
				FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ExportFinishedDialog"));
				ExportFinishedDialog ed = (ExportFinishedDialog) fxrc.controller;
	
				// Passes the files actually written by the finished jobs, not the planned output
				// names.
				ed.setData(outFolder, getExportedFiles(finishedJobs));
				ed.show(fxrc, title, false, null);
			} catch (Exception ex) {
				JavaApplication.log(ex);
			}
		}
	};

	/**
	 * This is the core method for processing the job models list
	 */
	private void beginExport() {

		// Reset so a new export is not stopped by a cancel or a failed job of a previous run.
		userCanceled = false;
		setProcessedOk(true);

		fxProgressBarCurrent.setProgress(0);
		if( null != fxProgressBarTotal) { 
			fxProgressBarTotal.setProgress(0);
		}
		if( null != fxLblRemaining) {
			fxLblRemaining.setText("");
		}
		finishedJobs.clear();
		currentExportBeginTimestamp = System.currentTimeMillis();

		boolean hasTooShort = checkForTooShortSections();
		if (hasTooShort && breakIfTooShort()) {
			close();
			return;
		}

		checkOverwriteExistingFiles(new YesNoCancelDialogHandler() {

			@Override
			public void handle(int resp) {
				if (resp == 0) {
					close();
				} else {
					// Response 4 allows overwriting; the 5 sent by checkOverwriteExistingFiles
					// when nothing conflicts proceeds without it.
					final boolean overwrite = (resp == 4);

					// define callbacks
					final JobProgress.JobProgressObserver videoJobObserver = new JobProgress.JobProgressObserver() {

						@Override
						public void invoke(JobProgress jp) {
							setProgressCurrent(jp);
						}
					};
					final JobPerformance.JobPerformanceObserver videoPerformanceObserver = new JobPerformance.JobPerformanceObserver() {

						@Override
						public void invoke(JobPerformance jp) {
							setPerformanceInfo(jp);
						}
					};

					// process the model
					FxTools.runInWorker(new Runnable() {

						@Override
						public void run() {

							// Pauses the worker 2.5 seconds before the first job starts.
							ThreadTools.sleep(2500);
							jp = getJobProcessor();

							for (Job jm : jobs) {
								if (userCanceled) {
									break;
								}
								showNextJob(jm);
								// The same overwrite choice applies to every job in the list.
								final boolean ok = jp.process(jm, videoJobObserver, videoPerformanceObserver, isAnalysisOnly, overwrite);
								// The flag stays false once a job has failed.
								setProcessedOk(isProcessedOk() && ok);

								// A job cancelled during process is not added to finishedJobs, so
								// it is left out of the overall count and the finished dialog.
								if (userCanceled) {
									break;
								}
								finishedJobs.add(jm);
							}
						}
					}, new Runnable() {

						@Override
						public void run() {
							// The dialog closes in every case. The finished message shows only
							// when every job succeeded.
							if (isProcessedOk()) {
								// showExportFinished adds its own checks, so a cancelled or
								// analysis-only run still shows nothing.
								showExportFinished();
							}
							close();
						}
					});
				}
			}
		});
	}


	protected boolean breakIfTooShort() {
		// subclasses may return true to stop the export when sections are too short
		return false;
	}


	/**
	 * Returns true if any job has an enabled section of a non-image input shorter than 2 frames,
	 * showing the warning once. The break leaves only the inner loop, and the outer loop keeps
	 * checking other jobs. Any exception is logged and counted as no short sections.
	 */
	private boolean checkForTooShortSections() {
		try {
			boolean hastooshort = false;

			for (Job jm : jobs) {
				for (CutSection cs : jm.getCutSections().getList()) {
					if (!cs.getJob().getInputFile().isImage()) {
						if (cs.isEnabled()) {
							if (cs.getDurationFrames() < 2) {
								hastooshort = true;
								break;
							}
						}
					}
				}
			}
			if (hastooshort) {
				showTooShortWarning();
			}

			return hastooshort;
		} catch (Exception ex) {
			JavaApplication.log(ex);
			return false;
		}
	}


	/**
	 * Checks whether output files may be overwritten.
	 * 
	 * @param yncHandler
	 *         0 => do nothing and close dialog
	 *         4 => allow overwriting
	 *         any other value => do not allow overwriting
	 */
	private void checkOverwriteExistingFiles(YesNoCancelDialogHandler yncHandler) {
		if (isAnalysisOnly) {
			yncHandler.handle(5);
			return;
		}

		final List<String> existingOutFiles = new ArrayList<String>();
		for (Job jm : jobs) {
			OutputSettings os = jm.getOutputSettings();
			// Sets the output folder on every job before asking for its output file name, so the
			// later processing uses the same folder. In analysis-only mode this step does not run.
			os.setOutputFolder(outFolder);

			String outfile = os.getOutputFile(false);
			if (new File(outfile).exists()) {
				existingOutFiles.add(outfile);
			}
		}

		if (existingOutFiles.size() > 0) {
			String msg = JavaApplication.getLabel("ovr2"); // "The following output files already exist: "
			msg += StringTools.BR + StringTools.BR;
			for (String s : existingOutFiles) {
				msg += ("   " + s + StringTools.BR);
			}
			// The handler gets the user's choice from this dialog; with no existing files it is
			// called at once with 5.
			FxDialogs.yesNoCancel(JavaApplication.getLabel("ovr"), msg, yncHandler);
		} else {
			yncHandler.handle(5);
		}
	}


	@Override
	protected void close() {
		super.close();
		// Runs a garbage collection after closing.
		System.gc();
	}


	@FXML
	public void fxHandleBtnCancel() {
		// Only the first click acts; the button is then disabled and labelled as cancelling until
		// the dialog closes.
		if (!userCanceled) {
			userCanceled = true;
			fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
			fxBtnCancel.setDisable(true);
			if (jp != null) {
				JavaApplication.log("\nUser cancelled processing.");
				jp.cancel();
			}
		}
	}


	protected String getDisplayedFileName(Job job) {
		// The name comes from the input file plus optional naming info, so it is empty only when
		// both are empty. The fallback uses String.valueOf, so a null explicit output file gives
		// the text "null".
		String name = new File(job.getInputFile().getFileName()).getName();
		if (job.getAdditionalNamingInfo().length() > 0) {
			name += " - " + job.getAdditionalNamingInfo();
		}

		if ((name == null) || (name.length() == 0)) {
			name = String.valueOf(job.getOutputSettings().getExplicitOutputFile());
			name = FileTools.getFileName(name);
		}
		return name;
	}


	protected List<File> getExportedFiles(List<Job> jobs) {
		List<File> files = new ArrayList<File>();
		for (Job jm : jobs) {
			final String outfile = jm.getOutputSettings().getWrittenOutputFile();
			files.add(new File(outfile));
		}
		return files;
	}


	public List<Job> getFinishedJobs() {
		return finishedJobs;
	}


	/**
	 * Use this to return a customized job processor
	 */
	protected JobProcessor getJobProcessor() {
		return new JobProcessor(outFolder, isAnalysisOnly);
	}


	/**
	 * Builds one coloured Text per step with a positive duration, ordered as reported. Colour
	 * steps up at 150, 300, 450, 600 and 900 ms: a 320 ms step is yellow, a 950 ms step red. A
	 * separator is added unless the entry is last in the list.
	 */
	private Node[] getPerfDataText(JobPerformance jobPerf) {
		List<Node> texts = new ArrayList<Node>();
		List<ComputingTime> computingTimes = jobPerf.getComputingTimes();
		for (int i = 0; i < computingTimes.size(); i++) {
			ComputingTime ct = computingTimes.get(i);
			if (ct.durationMs > 0) {
				String text = ct.process + " " + ct.durationMs + "ms";
				if (i < (computingTimes.size()-1)) {
					text += "  |  ";
				}
				Text txt = new Text(text);
				Paint color = Color.GREEN;
				if (ct.durationMs > 150) {
					color = Color.GREENYELLOW;
				}
				if (ct.durationMs > 300) {
					color = Color.YELLOW;
				}
				if (ct.durationMs > 450) {
					color = Color.GOLD;
				}
				if (ct.durationMs > 600) {
					color = Color.DARKORANGE;
				}
				if (ct.durationMs > 900) {
					color = Color.RED;
				}
				txt.setFill(color);
				texts.add(txt);
			}
		}
		return texts.toArray(new Node[texts.size()]);
	}


	/**
	 * Stops the shared video player before the export starts.
	 */
	protected void init() {
		VideoPlayerC.getInstance().stop();
		showHideOverallProgressBar(!isAnalysisOnly);
		beginExport();
	}


	public boolean isCanceled() {
		return userCanceled;
	}


	protected boolean isPreventCloseApp() {
		return true;
	}


	private boolean isProcessedOk() {
		return processedOk;
	}


	public void setAnalysisOnly(boolean isAnalysisOnly) {
		this.isAnalysisOnly = isAnalysisOnly;
	}


	/**
	 * Keys are sorted by file name, and each key's job list is appended in that order. The keys
	 * are included only if they appear in their own lists.
	 */
	public void setJobs(HashMap<Job, List<Job>> jms, String outFldr) {
		jobs.clear();

		List<Job> jmlist = new ArrayList<Job>();
		jmlist.addAll(jms.keySet());
		JobModelTools.sortByFileNameJm(jmlist);

		for (Job jm : jmlist) {
			jobs.addAll(jms.get(jm));
		}

		outFolder = outFldr;
	}


	private void setPerformanceInfo(final JobPerformance jobPerf) {
		// Nothing is updated unless a frame was actually output. A null argument clears the data.
		if ((jobPerf != null) && !jobPerf.isFrameOutputted()) {
			return;
		}

		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (null != fxTfPerfData) {
					fxTfPerfData.getChildren().clear();
					if (jobPerf != null) {
						fxTfPerfData.getChildren().addAll(getPerfDataText(jobPerf));
					}
				}
			}
		});
	}


	public void setPostProcess(Runnable beforeShowFinished) {
		this.beforeShowFinished = beforeShowFinished;
	}


	private void setProcessedOk(boolean processedOk) {
		this.processedOk = processedOk;
	}


	private void setProgressBarLabel(JobProgress jp) {
		// Estimates total time as elapsed divided by progress. For example, 60 s elapsed at 0.25
		// gives 240 s total and 180 s to go, shown as "3min, 0sec". A progress of 0 makes the
		// quotient infinite, which the long cast turns into Long.MAX_VALUE before clamping.
		long elapsed = System.currentTimeMillis() - currentExportBeginTimestamp;
		long total = (long) (elapsed / jp.progress);
		long togo = (total - elapsed) / 1000;
		// Bounds the seconds to go between 1 and 99 hours before formatting. From one hour up,
		// hours and minutes are shown; below that, minutes and seconds.
		togo = MathTools.clamp(togo, 1L, (99*3600L));
		String text = LBL_REMAINING;
		if (togo >= 3600) {
			text += String.format("%dh, %dmin", (togo / 3600), ((togo % 3600) / 60));
		} else {
			text += String.format("%dmin, %dsec", ((togo % 3600) / 60), (togo % 60));
		}
		text += " (" + fxLabelCurrent.getText() + ")";
		fxLblRemaining.setText(text);
	}


	private void setProgressCurrent(final JobProgress jobProg) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				if (jobProg.localizedExceptionMessage == null) {
					// A drop below 0.1 after passing 0.5 is taken as a new pass, so the timing
					// window restarts instead of blending two passes.
					if ((jobProg.progress < 0.1) && (lastSetCurrentProgress > 0.5)) {
						currentExportBeginTimestamp = System.currentTimeMillis();
					}
					lastSetCurrentProgress = jobProg.progress;
					if (null != fxLabelAction) {
						fxLabelAction.setText(jobProg.description);
					}
					fxProgressBarCurrent.setProgress(jobProg.progress);
					setProgressBarLabel(jobProg);
					updateOverallProgressBar();
					showHideOverallProgressBar(!jobProg.isAnalyzing);
					// The performance pane is hidden while the description equals the analyze
					// label.
					boolean isAnalyze = String.valueOf(jobProg.description).equals(JavaApplication.getLabel("canalyze"));
					showHideComputingTimesPerFrame(!isAnalyze);
				} else {
					// A report carrying an exception message only opens the error dialog; bars and
					// labels keep their last values.
					showErrorDialog(jobProg);
				}
			}
		});
	}


	/**
	 * Registers another Runnable used to show a dialog when export is finished.<br>
	 * Set to another Runnable if you want to prevent to show
	 * the dialog.<br>
	 * Registered Runnable should executed via <code>Platform.runLater()</code>
	 * @param r
	 */
	public void setRunShowExportFinishedDialog(Runnable r) {
		runShowExportFinishedDialog = r;
	}


	public void setShowFinishedMessage(boolean isShowFinishedMessage) {
		this.isShowFinishedMessage = isShowFinishedMessage;
	}


	@Override
	public void show(FxRootControl fxrc, String title, boolean showCloseButton) {
		super.show(fxrc, title, showCloseButton);
	}


	@Override
	public void show(FxRootControl fxrc, String title, boolean showCloseButton, Runnable runOnClose) {
		super.show(fxrc, title, showCloseButton, runOnClose);
	}


	private void showErrorDialog(final JobProgress jobProg) {
		String msg = jobProg.localizedExceptionMessage;
		// Appends the full log text after a separator so the error dialog shows the context of the
		// failure.
		msg += StringTools.BR + StringTools.BR + "====" + StringTools.BR + StringTools.BR + Logger.getLogger().getFullMessage();
		FxDialogs.exception(msg);
	}


	private void showExportFinished() {
		// Requires no cancel, a rendering run, at least one finished job and the message flag set;
		// the post-process runnable runs before the dialog runnable.
		if (!isCanceled() && !isAnalysisOnly && (finishedJobs.size() > 0) && isShowFinishedMessage) {
			if (beforeShowFinished != null) {
				beforeShowFinished.run();
			}
			runShowExportFinishedDialog.run();
		}
	}


	private void showHideComputingTimesPerFrame(boolean show) {
		try {
			if (show) {
				if (!computingTimesPerFrameVisible) {
					// Inserts before the current last child, first the label and then the pane, so
					// both sit above the last child in that order.
					fxVbox.getChildren().add(fxVbox.getChildren().size() - 1, fxLbPerf);
					fxVbox.getChildren().add(fxVbox.getChildren().size() - 1, fxSpPerfData);
					computingTimesPerFrameVisible = true;
				}
			} else {
				// Removing is unconditional; removing a node that is not present leaves the list
				// unchanged.
				fxVbox.getChildren().remove(fxLbPerf);
				fxVbox.getChildren().remove(fxSpPerfData);
				computingTimesPerFrameVisible = false;
			}
		} catch (Exception e) {
			// ignore
		}
	}


	protected void showHideOverallProgressBar(boolean show) {
		try {
			// Collapses or restores the first grid row to a fixed 0 or 20 pixels so the hidden
			// overall bar takes no space. Any error, such as a missing row, is ignored.
			RowConstraints r = fxGridPane.getRowConstraints().get(0);
			if (!show) {
				r.setMinHeight(0);
				r.setPrefHeight(0);
				r.setMaxHeight(0);
			} else {
				r.setMinHeight(20);
				r.setPrefHeight(20);
				r.setMaxHeight(20);
			}

			fxLbOverall.setVisible(show);
			fxProgressBarTotal.setVisible(show);
			fxLblPercent.setVisible(show);
		} catch (Exception e) {
			// ignore
		}
	}


	private void showNextJob(final Job job) {
		Platform.runLater(new Runnable() {

			@Override
			public void run() {
				// Restarts the timing window for each job, since the estimate is per job.
				currentExportBeginTimestamp = System.currentTimeMillis();
				String name = getDisplayedFileName(job);
				fxLabelCurrent.setText(name);
				boolean isImage = job.getInputFile().isImage();
				if (isImage) {
					// A negative progress makes the JavaFX bar indeterminate, as images report no
					// progress; the remaining-time text is cleared.
					fxProgressBarCurrent.setProgress(-1);
					fxLblRemaining.setText("");
				} else {
					fxProgressBarCurrent.setProgress(0);
				}
				updateOverallProgressBar();
				showHideComputingTimesPerFrame(!isImage);
			}
		});
		// Clears the performance text for the new job; runs on the worker and posts its own UI
		// update.
		setPerformanceInfo(null);
	}


	protected void showTooShortWarning() {
		FxDialogs.info(JavaApplication.getLabel("error"), JavaApplication.getLabel("toofewframes"));
	}


	private void updateOverallProgressBar() {
		if ((null != fxProgressBarTotal) && (null != fxLblPercent)) {
			double curProg = MathTools.clamp(fxProgressBarCurrent.getProgress(), 0, 1);
			// Counts finished jobs plus the current fraction. With 3 jobs, 1 finished and the
			// current bar at 0.5, this gives 1.5 / 3 = 0.5, and the label reads "50% (2 / 3)". The
			// indeterminate -1 of an image is clamped to 0 first.
			double prog = (finishedJobs.size() + Math.max(0, curProg)) / jobs.size();
			prog = MathTools.clamp(prog, 0, 1);

			double delta = prog - fxProgressBarTotal.getProgress();
			// Small or backward changes are set directly; a jump of 0.05 or more is animated.
			if (delta < 0.05) {
				fxProgressBarTotal.setProgress(prog);
			} else {
				FxAnimations.animateProgress(fxProgressBarTotal, prog);
			}
			int progPct = (int) (100 * prog);
			progPct = MathTools.clamp(progPct, 0, 100);
			fxLblPercent.setText(progPct + "% (" + (1+finishedJobs.size()) + " / " + jobs.size() + ")");
		}
	}


}
