/*
 * Runs the import in two worker stages, each handed to FxTools.runInWorker with a follow-up task.
 * beginLoad expands the given files into a full file list, then runs the FFmpeg check when video
 * is allowed. loadFiles then builds one job per file and closes the dialog with the jobs and the
 * failure messages. The volatile canceled flag is the only state shared between the cancel button
 * and the worker loop.
 */
package np.app.fixflick.control;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.ProgressBar;

import np.app.fixflick.FxApp;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.JavaApplication;
import org.op.tools.files.FileTools;
import org.op.tools.fx.FxTools;
import org.op.tools.fx.dialogs.PseudoModalDialog;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.meta.FileMetaReader;

/** Import dialog of the single-project face: creates the jobs of the given files in the background, then closes and reports unreadable files. */
public class ImportProgressSingleFileDialog extends PseudoModalDialog {

	@FXML
	public ProgressBar fxProgressBar;
	@FXML
	public Button fxBtnCancel;

	/**
	 * Stays null until the private close(jobs, corruptFiles) stores the result, and after a cancel
	 * it holds an empty list.
	 */
	private List<Job> readJobs = null;
	/**
	 * It is volatile because the FX-thread cancel handler writes it while the worker loop reads it
	 * between files.
	 */
	private volatile boolean canceled = false;
	private List<File> files = new ArrayList<File>();

	public void beginLoad() {
		canceled = false;
		setProgress(ProgressBar.INDETERMINATE_PROGRESS);
		final List<File> allFiles = new ArrayList<File>();
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				// The expanded list fills a final local, so the follow-up task can read it.
				allFiles.addAll(FileTools.getAllFiles(files));
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (FileMetaReader.ALLOWVIDEO) {
					new ImportFfMpegCheck(FxApp.getApp().getMainStage()).checkFfMpeg(allFiles);
				}
				loadFiles(allFiles);
			}
		});
	}

	@Override
	protected void close() {
		super.close();
		System.gc();
	}

	private void close(List<Job> jobs, List<String> corruptFiles) {
		readJobs = jobs;
		close();
		JobImportErrorDialog.showIfNeeded(corruptFiles);
	}

	@FXML
	public void fxHandleBtnCancel() {
		// Only the first click changes anything: it relabels and disables the button, and later
		// clicks are ignored.
		if (!canceled) {
			canceled = true;
			if (null != fxBtnCancel) {
				fxBtnCancel.setText(JavaApplication.getLabel("ccancelling"));
				fxBtnCancel.setDisable(true);
			}
		}
	}

	public List<Job> getJobs() {
		return readJobs;
	}

	@Override
	protected void init() {
		beginLoad();
	}

	@Override
	protected boolean isPreventCloseApp() {
		return true;
	}

	private void loadFiles(final List<File> allFiles) {
		final List<Job> jobs = new ArrayList<Job>();
		final List<String> errorFiles = new ArrayList<String>();
		FxTools.runInWorker(new Runnable() {
			@Override
			public void run() {
				int counter = 0;
				for (File f : allFiles) {
					if (canceled) {
						break;
					}
					try {
						// A file that cannot become a job adds its message to errorFiles and the
						// loop goes on with the next file.
						jobs.add(JobFactory.getInstance().getJob(f.getAbsolutePath(), JobPersistor.getInstance()));
					} catch (JobCreateException je) {
						errorFiles.add(je.getMsg());
					}
					counter++;
					// A single file leaves the bar indeterminate; three files step it to 1/3, 2/3
					// and 1.0.
					if (allFiles.size() > 1) {
						setProgress((double) counter / (double) allFiles.size());
					}
				}
				// A cancel drops the jobs and the errors read so far, so the caller gets an empty
				// list and the error dialog gets no files.
				if (canceled) {
					jobs.clear();
					errorFiles.clear();
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				if (null != fxProgressBar) {
					fxProgressBar.setProgress(1);
				}
				close(jobs, errorFiles);
			}
		});
	}

	public void setFiles(List<File> files) {
		this.files = files;
	}

	private void setProgress(final double value) {
		if (null == fxProgressBar) {
			return;
		}
		// Progress is reported from the worker thread, so the bar update is posted to the FX
		// thread.
		Platform.runLater(new Runnable() {
			@Override
			public void run() {
				fxProgressBar.setProgress(value);
			}
		});
	}

}
