package np.app.fixflick.control;

import java.util.List;

import org.op.video.job.Job;

/** Tells the toolbar which editor is active and which jobs copy, paste and reset act on. */
public interface IToolbarDataProvider {

	IEditor getActiveEditor();

	Job getSelectedJobForCopy();

	List<Job> getSelectedJobsForPasteReset();

}
