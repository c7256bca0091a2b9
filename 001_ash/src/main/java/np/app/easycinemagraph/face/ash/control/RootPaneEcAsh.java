/*
 * Exports only the project open in the active editor, and lets the open dialogs offer videos but
 * not photos. The export stops playback, wraps the one job in a list and hands it to
 * ExportPaneJobProcessor, which calls back for that job's output folder.
 */
package np.app.easycinemagraph.face.ash.control;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;

import np.app.fixflick.control.ExportPaneJobProcessor;
import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.RootPaneProjects;

import org.op.video.job.Job;

/**
 * Root pane of this face ("RootPaneEcV2"): it opens videos and exports the open project.
 */
public class RootPaneEcAsh extends RootPaneProjects {

	@Override
	public void fxHandleBtnExport() {
		IEditor editor = getActiveEditor();
		// With no active editor or no job there is nothing to export, so the button does nothing.
		if (editor == null || editor.getJob() == null) {
			return;
		}
		final Job job = editor.getJob();
		stopPlayer();
		ObservableList<Job> jobs = FXCollections.observableArrayList(job);
		new ExportPaneJobProcessor().processJobs(jobs, jobs, false, null, rootScene, new ExportPaneJobProcessor.IFolderGetter() {
			@Override
			public String getOutFolder() {
				return RootPaneEcAsh.this.getOutFolder(job);
			}
		});
	}

	@Override
	protected String getSettingsFxmlId() {
		return "Settings";
	}

	@Override
	protected boolean isOpenPhotos() {
		return false;
	}

	@Override
	protected boolean isOpenVideos() {
		return true;
	}
}
