/*
 * Main scene for the project-based app variants: it loads a root-pane controller from FXML into
 * the scene's layout and turns file lists into jobs for it. Dropped files and files restored at
 * startup both go through the private createJobs, which shows an import progress dialog. When that
 * dialog finishes, createJobs reorders the jobs by the saved job history and hands them to the
 * root pane. The root pane field is set in initControls, so createJobs and getToolbar rely on that
 * having run first; subclasses only change which root pane FXML is loaded.
 */
package np.app.fixflick.apps.ec;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.JobsListRestore;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.IRootPaneProjects;
import np.app.fixflick.control.ImportProgressSingleFileDialog;
import np.app.fixflick.control.JobsView;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.JobHistoryReader;
import np.app.fixflick.db.JobTrace;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.tools.logging.Logger;
import org.op.video.job.Job;

public class RootSceneEcg extends RootScene {

    IRootPaneProjects rp;

    public RootSceneEcg(Parent parent) {
	super(parent);
    }

    /**
     * Stamps each job that matches a loadable history entry with that entry's last save date and
     * moves those jobs to the front in history order; for jobs [A, B, C] and history [C, A] the
     * list becomes [C, A, B].
     */
    private void addHistoryDates(List<Job> jobs){
        List<Job> jobsWithDate = new ArrayList<>();
        JobHistoryReader jhr = new JobHistoryReader();
        List<JobTrace> readJobsHistory = jhr.readJobsHistory();
        for (JobTrace jt : readJobsHistory) {
            if (jt != null && jt.canLoad()) {
                Job j = getJobForTrace(jt, jobs);
                if (j != null) {
                    j.setLastHistoryUseDate(jt.getLastSaveDate());
                    jobsWithDate.add(j);
                }
            }
        }
        jobs.removeAll(jobsWithDate);
        jobs.addAll(0, jobsWithDate);
    }

    /**
     * Opens all files provided in param.
     *
     * @param draggedFiles
     */
    @Override
    public void createJobs(List<File> draggedFiles) {
	createJobs(draggedFiles, true);
    }
    
    /**
     * Does nothing for an empty list; loadIntoEditor is true for dropped files and false for the
     * startup restore.
     */
    private void createJobs(List<File> draggedFiles, boolean loadIntoEditor) {
	if (draggedFiles.size() > 0) {
	    rp.stopPlayer();

	    String fxml = AppFace.get().getFxml("ImportProgressSingleFileDialog");
	    FxRootControl fxrc = FxTools.load(fxml);
	    final ImportProgressSingleFileDialog ipd = (ImportProgressSingleFileDialog) fxrc.controller;
	    ipd.setFiles(draggedFiles);
	    ipd.show(fxrc, JavaApplication.getLabel("importing"), false, new Runnable() {

		@Override
		public void run() {
                    List<Job> jobs = ipd.getJobs();
		    if (null != jobs) {
			addHistoryDates(jobs);
			rp.addJobs(jobs, loadIntoEditor);
		    }
		}
	    });
	}
    }

    @Override
    public JobsView getActiveJobsview() {
	return null;
    }

    /**
     * Matches by file name only, returning the first job whose input file name equals the trace's
     * file name, or null.
     */
    private Job getJobForTrace(JobTrace jt, List<Job> jobs) {
	if (jt != null && jt.canLoad()) {
	    for (Job j : jobs) {
		if (jt.getFileName().equals(j.getInputFile().getFileName())) {
		    return j;
		}
	    }
	}
	return null;
    }

    public IRootPaneProjects getRp() {
	return rp;
    }

    @Override
    public Toolbar getToolbar() {
	return rp.getToolbar();
    }

    @Override
    protected void initControls() {
	// Expects the root's first child to be a StackPane holding the overlay pane at index 0 and the
	// VBox at index 1.
	StackPane sp = (StackPane) rootPane.getChildren().get(0);
	fxOverlayPane = (Pane) sp.getChildren().get(0);
	VBox vbox = (VBox) sp.getChildren().get(1);

	String rootPaneFxmlId = getRootPaneFxmlId();

	String fxmlRootPane = AppFace.get().getFxml(rootPaneFxmlId);
	FxRootControl fxrc = FxTools.load(fxmlRootPane);
	rp = (IRootPaneProjects) fxrc.controller;
	rp.setRootScene(this);
	vbox.getChildren().add(fxrc.root);
	VBox.setVgrow(fxrc.root, Priority.ALWAYS);
	fxOverlayPane.toBack();
    }

    protected String getRootPaneFxmlId() {
	return "RootPaneEcV2";
    }

    @Override
    public void loadFilesList(String[] commandLineArgs) {
	// Deferred to the FX thread; any failure while restoring is logged, not thrown.
	Platform.runLater(new Runnable() {
	    @Override
	    public void run() {
		try {
		    JobsListRestore jlr = new JobsListRestore();
		    List<File> files = jlr.getFilesList(commandLineArgs);
		    createJobs(files, false);
		} catch (Exception ex) {
		    Logger.getLogger().log(ex);
		}
	    }
	});
    }
}
