/*
 * Same scene as its parent, except that it loads the root pane from the FXML id RootPaneH5.
 */
package np.app.fixflick.apps.h5;

import javafx.scene.Parent;

import np.app.fixflick.apps.ec.RootSceneEcg;

public class RootSceneH5 extends RootSceneEcg {

    public RootSceneH5(Parent parent) {
        super(parent);
    }

    @Override
    protected String getRootPaneFxmlId() {
	return "RootPaneH5";
    }
}
