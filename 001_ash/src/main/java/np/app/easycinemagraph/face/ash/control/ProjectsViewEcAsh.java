package np.app.easycinemagraph.face.ash.control;

import javafx.scene.Node;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.ProjectsView;

/**
 * Projects list of this face: a selected video opens in the video editor, whose filters go to the
 * root pane's filters column.
 */
public class ProjectsViewEcAsh extends ProjectsView {

	@Override
	protected String getVideoEditorFxmlId() {
		return "VideoEditor";
	}

	@Override
	protected Node[] initEditorFiltersPanel(IEditor editor) {
		return new Node[] { editor.getFiltersPanel().fxApContainer };
	}
}
