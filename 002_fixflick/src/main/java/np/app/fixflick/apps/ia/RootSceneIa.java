/*
 * Same scene as its parent, except that it loads the root pane from the FXML id RootPaneIa.
 */
package np.app.fixflick.apps.ia;

import javafx.scene.Parent;

import np.app.fixflick.apps.ec.RootSceneEcg;

public class RootSceneIa extends RootSceneEcg {

    public RootSceneIa(Parent parent) {
	super(parent);
    }

    @Override
    protected String getRootPaneFxmlId() {
	return "RootPaneIa";
    }
}
