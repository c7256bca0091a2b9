package np.app.easycinemagraph.face.ash;

import np.app.fixflick.FxApp;

/**
 * The program object of this face; FxApp.getApp() returns it.
 */
public class FxAppEc extends FxApp {

	public FxAppEc() {
		super();
		theInstance = this;
	}
}
