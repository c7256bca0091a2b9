package np.app.easycinemagraph.face.ash.control;

import javafx.scene.Node;

import np.app.fixflick.control.IEditor;
import np.app.fixflick.control.ProjectsView;
import np.app.fixflick.control.filterpanels.FilterPanelBase;
import np.app.fixflick.control.filterpanels.FilterPanelMask;

import org.op.tools.app.AppFace;

/**
 * Projects list of this face: a selected video opens in the video editor, whose mask panel and
 * filters go to the root pane's filters column.
 */
public class ProjectsViewEcAsh extends ProjectsView {

	@Override
	protected String getVideoEditorFxmlId() {
		return "VideoEditor";
	}

	@Override
	protected Node[] initEditorFiltersPanel(IEditor editor) {
		FilterPanelMask mask = (FilterPanelMask) FilterPanelBase.create(AppFace.get().getFxml("FilterPanelMask", "filterpanels"));
		mask.setParent(editor.getFiltersPanel());
		mask.setModel(editor.getJob(), editor.getJob().getJobParts());
		mask.initStaticFrameChooser();
		return new Node[] { mask.fxTpRoot, editor.getFiltersPanel().fxApContainer };
	}
}
