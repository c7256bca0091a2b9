/*
 * Declares what every job editor offers its callers: it loads a job through setJob, exposes its
 * player, filters panel, canvas controller and dialog stage, and can be stopped, resumed and
 * disposed, or asked to refresh the filtered current frame immediately or delayed.
 */
package np.app.fixflick.control;

import javafx.stage.Stage;

import np.app.fixflick.control.filterpanels.CanvasController;

import org.op.tools.observers.Delegs;
import org.op.video.job.Job;

/** An editor of one job (video, photo or icon) shown beside the projects list. */
public interface IEditor {

	void analyzeVideo(Delegs.BooleanObserver callback);

	void dispose();

	CanvasController getCanvasController();

	Stage getEditorDialogStage();

	FiltersPanel getFiltersPanel();

	Job getJob();

	PlayerAnchorPane getPlayer();

	void initFilterPanel();

	boolean isInitFinished();

	void resume();

	boolean setJob(Job job);

	void setJobsView(JobsViewAdvanced view);

	void stop();

	void updateFilterCacheAndShowCurrentFrame();

	void updateFilterCacheAndShowCurrentFrameDelayed();

}
