package np.app.fixflick.control;

import javafx.scene.Node;
import javafx.scene.layout.Pane;

/** The root pane as the projects view sees it: it shows and closes the opened project. */
public interface IProjectsViewRootPane {

	void closeProject();

	void openProject(Pane root, Node[] filterNodes);

}
