package np.app.fixflick.apps.lite;

import java.util.List;

import np.app.fixflick.RootScene;
import np.app.fixflick.control.Toolbar;

import org.op.video.job.Job;

/** The root pane of the lite layout: what it handles and the jobs it shows. */
public interface IRootPaneLite {

	Toolbar getToolbar();

	boolean isHandleAudioFiles();

	boolean isHandleImage();

	boolean isHandleVideo();

	boolean isOpenMultiple();

	void setAudio(String audioFile);

	void setJobs(List<Job> jobs);

	void setRootScene(RootScene rootScene);

	void stopPlayer();

}
