package np.app.fixflick.control;

import java.util.List;

import np.app.fixflick.RootScene;

import org.op.video.job.Job;

/** The root pane of the projects screen as its root scene sees it. */
public interface IRootPaneProjects {

	void addJobs(List<Job> jobs, boolean loadIntoEditor);

	Toolbar getToolbar();

	void setRootScene(RootScene rootScene);

	void stopPlayer();

}
