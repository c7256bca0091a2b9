/*
 * A list cell for video cut sections that loads its row layout and controller from FXML once, in
 * the constructor, and then reuses them for every section the list assigns to it. Reordering by
 * drag and drop comes from the parent class, which styles the pane that getCellRoot returns.
 */
package np.app.fixflick.view;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.VideoEditor;
import np.app.fixflick.control.VideoEditorCutSection;
import np.app.fixflick.control.VideoEditorCutSectionFixer;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.CutSection;

public class ListCellCutSection extends ListCellCutSectionDraggable {
	
	VideoEditorCutSection vecp = null;
	HBox cellroot = new HBox();
	CutSection lastItem = null;
	
	public ListCellCutSection(VideoEditor videditorParent) {
		super(videditorParent);

		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("VideoEditorCutSection"));
		cellroot = (HBox)fxrc.root;
		vecp = (VideoEditorCutSection)fxrc.controller;
		// Registers this cell's controller with the shared fixer instance as soon as it is
		// created, before any section has been shown.
		VideoEditorCutSectionFixer.getInstance().add(vecp);
		vecp.setVideoEditor(vidEditor);
		
		setGraphic(cellroot);
	}

	@Override
	protected Pane getCellRoot() {
		return cellroot;
	}

	@Override
	protected void updateItem(CutSection item, boolean empty) {
		super.updateItem(item, empty);
		setText(null);

		if (empty) {
			lastItem = null;
			setGraphic(null);
		} else {
			lastItem = item;
			setGraphic(cellroot);
			// The same controller is filled again on every non-empty update, because the list
			// recycles cells for different sections while scrolling.
			vecp.showDetails(lastItem);
		}
	}
}
