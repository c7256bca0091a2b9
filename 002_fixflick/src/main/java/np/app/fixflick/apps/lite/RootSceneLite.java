/*
 * Main scene for the lite variant: it loads the root pane named by the app's fxmlroot property and
 * turns dropped files directly into jobs without an import dialog. Which files are accepted
 * depends on the root pane's flags for video, images, audio and opening several files. Rejected
 * names are collected and shown together in one error dialog before the accepted jobs are handed
 * to the pane.
 */
package np.app.fixflick.apps.lite;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Parent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;

import np.app.fixflick.FxApp;
import np.app.fixflick.RootScene;
import np.app.fixflick.control.ImportFfMpegCheck;
import np.app.fixflick.control.JobImportErrorDialog;
import np.app.fixflick.control.Toolbar;
import np.app.fixflick.db.JobPersistor;

import org.op.tools.app.AppFace;
import org.op.tools.app.JavaApplication;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;
import org.op.video.job.JobCreateException;
import org.op.video.job.JobFactory;
import org.op.video.processor.ffmpeg.meta.MediaFileAnalysis;

public class RootSceneLite extends RootScene {

    IRootPaneLite rp;

    public RootSceneLite(Parent parent) {
        super(parent);
    }

    /**
     * Opens all files provided in param.
     *
     * @param draggedFiles
     */
    @Override
    public void createJobs(List<File> draggedFiles) {
	if (draggedFiles.size() > 0) {
	    rp.stopPlayer();

	    List<Job> jobs = new ArrayList<>();
	    List<String> errorJobs = new ArrayList<>();

	    for (File f : draggedFiles) {

		if (rp.isHandleVideo()) {
		    ImportFfMpegCheck ffcheck = new ImportFfMpegCheck(this.getStage());
		    ffcheck.checkFfMpeg(draggedFiles);
		}

		String fPath = f.getAbsolutePath();

		try {
		    Job job = JobFactory.getInstance().getJob(fPath, JobPersistor.getInstance());
		    // A video is kept only if the pane handles video, and an image only if it handles
		    // images; anything else is reported by its file name.
		    if ((!job.getInputFile().isImage() && rp.isHandleVideo()) || (job.getInputFile().isImage() && rp.isHandleImage())) {
			jobs.add(job);
		    } else {
			errorJobs.add(job.getInputFile().getFileName());
		    }
		} catch (JobCreateException e) {
		    // A file that no job can be made from is still taken as the pane's audio when audio is
		    // enabled and analysis finds a positive duration; otherwise its full path is reported.
		    if (rp.isHandleAudioFiles() && 0 < new MediaFileAnalysis().getDuration(fPath)) {
			// media file but not video file?
			rp.setAudio(fPath);
		    } else {
			errorJobs.add(fPath);
		    }
		    JavaApplication.log(e);
		}
		// With opening several files disabled, only the first dropped file is processed.
		if (!rp.isOpenMultiple()) {
		    break;
		}
	    }

	    JobImportErrorDialog.showIfNeeded(errorJobs);
	    rp.setJobs(jobs);
	}
    }

    public IRootPaneLite getRp() {
	return rp;
    }

    @Override
    public Toolbar getToolbar() {
	return rp.getToolbar();
    }

    @Override
    protected void initControls() {
	StackPane sp = (StackPane) rootPane.getChildren().get(0);
	fxOverlayPane = (Pane) sp.getChildren().get(0);
	VBox vbox = (VBox) sp.getChildren().get(1);

	String fxmlRoot = FxApp.getApp().getPropertyString("fxmlroot");
	fxmlRoot = AppFace.get().getFxml(fxmlRoot);

	FxRootControl fxrc = FxTools.load(fxmlRoot);
	rp = (IRootPaneLite) fxrc.controller;
	rp.setRootScene(this);
	vbox.getChildren().add(fxrc.root);
	VBox.setVgrow(fxrc.root, Priority.ALWAYS);
	fxOverlayPane.toBack();
    }
}
