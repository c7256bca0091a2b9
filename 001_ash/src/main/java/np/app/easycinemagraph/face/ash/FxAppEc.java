package np.app.easycinemagraph.face.ash;

import np.app.easycinemagraph.face.ash.control.EcgJobOptions;
import np.app.fixflick.FxApp;

import org.op.video.job.JobFactory;

/**
 * The program object of this face; FxApp.getApp() returns it.
 */
public class FxAppEc extends FxApp {

	public FxAppEc() {
		super();
		theInstance = this;
		JobFactory.getInstance().setDefaultOptions(new EcgJobOptions());
	}
}
