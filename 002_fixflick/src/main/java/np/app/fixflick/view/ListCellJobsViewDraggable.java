/*
 * Adds drag-and-drop reordering to job list cells. The file names of the selected jobs' input
 * files are put on the dragboard as newline-separated text. On a drop, jobs whose file name
 * matches a line are moved as one block in front of the target cell. Only the list's items are
 * reordered; no job is saved here. Subclasses supply the pane that is highlighted during a drag.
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

import org.op.video.job.Job;

public abstract class ListCellJobsViewDraggable extends ListCell<Job> {
    private static final String DRAGSTYLE = "-fx-border-color: -contcolor2-light; -fx-border-width: 2 0 0 0; -fx-border-insets: -6 0 0 0;";

	protected ListCellJobsViewDraggable() {
    	setOnDragDetected(new EventHandler<MouseEvent>() {
			@Override
			public void handle(MouseEvent event) {
				if (getItem() == null) {
					return;
				}
	
				// An empty result means no selection, and then no drag starts.
				String draggedFileNames = getDraggedFileNames();
	
				if (draggedFileNames.length() > 0) {
					Image draggedImage = getDraggedImage();
					Dragboard dragboard = startDragAndDrop(TransferMode.MOVE);
					ClipboardContent content = new ClipboardContent();
	
					content.putString(draggedFileNames);
					dragboard.setDragView(draggedImage);
					dragboard.setContent(content);
				}
	
				event.consume();
			}
		});
	
		setOnDragOver(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getGestureSource() != ListCellJobsViewDraggable.this && event.getDragboard().hasString()) {
					event.acceptTransferModes(TransferMode.MOVE);
				}
			}
		});
	
		setOnDragEntered(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getGestureSource() != ListCellJobsViewDraggable.this && event.getDragboard().hasString()) {
					getCellRoot().setStyle(DRAGSTYLE);
				}
			}
		});
	
		setOnDragExited(new EventHandler<DragEvent>() {
			@Override
			public void handle(DragEvent event) {
				if (event.getGestureSource() != ListCellJobsViewDraggable.this && event.getDragboard().hasString()) {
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
					// This is the drop target's index. Jobs not being dragged that sit below it
					// stay ahead of the dragged block.
					int thisIdx = getListView().getItems().indexOf(getItem());
					ArrayList<Job> draggedJobs = getDraggedJobs(db.getString(), thisIdx);
	
					getListView().getItems().clear();
					getListView().getItems().addAll(draggedJobs);
	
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

	/**
	 * Each selected job contributes the file name of its input file followed by a newline.
	 */
	private String getDraggedFileNames() {
		String files = "";
		for (Job jm : getListView().getSelectionModel().getSelectedItems()) {
			files += jm.getInputFile().getFileName() + "\n";
		}
		return files;
	}

	/**
	 * The drag image is the thumbnail of the selection model's single selected item, even when
	 * several jobs are selected.
	 */
	private Image getDraggedImage() {
		Job jm = getListView().getSelectionModel().getSelectedItem();
		return jm.getThumbnail().getImage();
	}

	private ArrayList<Job> getDraggedJobs(String string, int dragToIdx) {
		ArrayList<Job> jms = new ArrayList<Job>();
		ArrayList<Job> before = new ArrayList<Job>();
		ArrayList<Job> dragged = new ArrayList<Job>();
		ArrayList<Job> after = new ArrayList<Job>();
		String[] filenames = string.split("\n");
		int i = 0;
		for (Job jm : getListView().getItems()) {
			boolean isJmDragged = false;
			for (String f : filenames) {
				// Jobs are matched by file name alone, so any jobs that share a file name with a
				// dragged job move with it.
				if (jm.getInputFile().getFileName().equals(f)) {
					dragged.add(jm);
					isJmDragged = true;
					break;
				}
			}
			if (!isJmDragged) {
				// For example, with [A,B,C] where C is dragged and the drop lands on A (index 0),
				// nothing is before, so the result is [C,A,B].
				if (i < dragToIdx)
					before.add(jm);
				else
					after.add(jm);
			}
			i++;
		}
		jms.addAll(before);
		jms.addAll(dragged);
		jms.addAll(after);
		return jms;
	}
}
