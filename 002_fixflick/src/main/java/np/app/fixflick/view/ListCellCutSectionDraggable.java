/*
 * Adds drag-and-drop reordering to cut-section list cells. When a drag starts, the identity hash
 * codes of all selected sections go onto the dragboard as newline-separated text. A cell dragged
 * over by another cell shows a top border on its root pane. On a drop, the list is rebuilt with
 * the dragged sections placed in front of the target cell. The job's cut-section list is then
 * refilled from the video editor.
 */
package np.app.fixflick.view;

import java.util.ArrayList;

import javafx.event.EventHandler;
import javafx.scene.control.ListCell;
import javafx.scene.image.Image;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.Pane;

import np.app.fixflick.control.VideoEditor;

import org.op.video.job.CutSection;
import org.op.video.job.Job;

/**
 * The cell is package-private and abstract, and subclasses supply the pane that gets the border
 * style while a drag is over it.
 */
abstract class ListCellCutSectionDraggable extends ListCell<CutSection> {
    private static final String DRAGSTYLE = "-fx-border-color: -contcolor2-light; -fx-border-width: 1 0 0 0; -fx-border-insets: -1 0 0 0;";
	protected final VideoEditor vidEditor;
	
	protected ListCellCutSectionDraggable(VideoEditor videditorParent) {
		vidEditor = videditorParent;

    	setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (getItem() == null) {
					return;
				}
	
				// An empty string means nothing is selected, and in that case no drag is started,
				// though the event is still consumed.
				String draggedSectionIds = getDraggedSections();
	
				if (draggedSectionIds.length() > 0) {
					Image draggedImage = getDraggedImage();
					Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
					ClipboardContent content = new ClipboardContent();
	
					content.putString(draggedSectionIds);
					dragboard.setDragView(draggedImage);
					dragboard.setContent(content);
				}
	
				event.consume();
			}
		});
	
		setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				// Drags that start on this same cell are not accepted, so dropping a cell onto
				// itself does nothing. Any drag from another source is accepted if it carries
				// text.
				if (event.getGestureSource() != ListCellCutSectionDraggable.this && event.getDragboard().hasString()) {
					event.acceptTransferModes(TransferMode.MOVE);
				}
			}
		});
	
		setOnDragEntered(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getGestureSource() != ListCellCutSectionDraggable.this && event.getDragboard().hasString()) {
					getCellRoot().setStyle(DRAGSTYLE);
				}
			}
		});
	
		setOnDragExited(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getGestureSource() != ListCellCutSectionDraggable.this && event.getDragboard().hasString()) {
					getCellRoot().setStyle("");
				}
			}
		});
	
		setOnDragDropped(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (getItem() == null) {
					return;
				}
	
				final Dragboard db = event.getDragboard();
	
				if (db.hasString()) {
					// This is the target's position in the current list. Items at a lower index
					// that are not being dragged stay in front of the dragged block.
					int thisIdx = getListView().getItems().indexOf(getItem());
					ArrayList<CutSection> draggedSections = getDraggedSections(db.getString(), thisIdx);
	
					// The items are replaced as one list rather than moved one by one, so the new
					// order is set in a single clear-and-add.
					getListView().getItems().clear();
					getListView().getItems().addAll(draggedSections);
					saveJobChange(draggedSections);
					
					event.setDropCompleted(true);
					event.consume();
				}
			}
		});
	
		setOnDragDone(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				event.consume();
			}
		});
	}

	protected abstract Pane getCellRoot();

	private Image getDraggedImage() {
        return null;
	}

	/**
	 * Each selected section is written as the decimal form of its identity hash code followed by a
	 * newline. For example, two selected sections give "123\n456\n".
	 */
	private String getDraggedSections() {
		String sections = "";
		for (CutSection csm : getListView().getSelectionModel().getSelectedItems()) {
			sections += System.identityHashCode(csm) + "\n";
		}
		return sections;
	}

	/**
	 * Splits the list into three parts: items not dragged that sit before the target, the dragged
	 * items in their current order, and items not dragged from the target onward. For example,
	 * take [A,B,C,D] with B and D dragged and the drop on C (index 2): before is [A] and after is
	 * [C], so the result is [A,B,D,C].
	 */
	private ArrayList<CutSection> getDraggedSections(String string, int dragToIdx) {
		ArrayList<CutSection> jms = new ArrayList<CutSection>();
		ArrayList<CutSection> before = new ArrayList<CutSection>();
		ArrayList<CutSection> dragged = new ArrayList<CutSection>();
		ArrayList<CutSection> after = new ArrayList<CutSection>();
		String[] sections = string.split("\n");
		int i = 0;
		for (CutSection csm : getListView().getItems()) {
			boolean isCsmDragged = false;
			for (String s : sections) {
				if (String.valueOf(System.identityHashCode(csm)).equals(s)) {
					dragged.add(csm);
					isCsmDragged = true;
					break;
				}
			}
			if (!isCsmDragged) {
				// The target item itself falls into after unless it is one of the dragged items,
				// so dragged items land just in front of it.
				if (i < dragToIdx)
					before.add(csm);
				else
					after.add(csm);
			}
			i++;
		}
		jms.addAll(before);
		jms.addAll(dragged);
		jms.addAll(after);
		return jms;
	}
	
	/**
	 * Only the first element of the reordered list is used, to find its job. The job's sections
	 * are copied from the video editor, not from this argument.
	 */
	private void saveJobChange(ArrayList<CutSection> draggedSections) {
		try {
			System.out.println("save");
			// If the list is empty, get(0) throws. That exception is caught below and printed, and
			// nothing is saved.
			Job job = draggedSections.get(0).getJob();
			job.getCutSections().clear();
			// The job's list is cleared first and then filled, so the job holds exactly the
			// editor's sections in the editor's order.
			for(CutSection csm:vidEditor.getCutSections()){
				job.getCutSections().add(csm);
			}
			job.changed(false);
		}
		catch(Exception ex){
			ex.printStackTrace();
		}
	}
}
