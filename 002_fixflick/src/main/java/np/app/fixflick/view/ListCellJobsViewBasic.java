/*
 * A list cell for the basic jobs view. It reuses one FXML-loaded widget per cell and keeps its own
 * static map from job to widget, separate from the advanced cell's map. Each update removes the
 * cell's old job from the map, resets the row's opacity and height, and maps the new job when the
 * row is not empty. Drag reordering comes from the parent class.
 */
package np.app.fixflick.view;

import java.util.Collection;
import java.util.HashMap;

import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewBasic;
import np.app.fixflick.control.ListWidgetJobsView;
import np.app.fixflick.control.ListWidgetJobsViewBasic;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class ListCellJobsViewBasic extends ListCellJobsViewDraggable
{
	/**
	 * This map is shared by all basic cells. A job has an entry only while a non-empty cell shows
	 * it.
	 */
	private static HashMap<Job, ListWidgetJobsView> viewsByModel = new HashMap<Job, ListWidgetJobsView>();
	public static Collection<ListWidgetJobsView> getAllWidgets(){return viewsByModel.values();}
	public static ListWidgetJobsView getWidget(Job jm){return viewsByModel.get(jm);}
		
	Job lastItem;
	
	ListWidgetJobsViewBasic wid = null;
	HBox cellroot = new HBox();
	final JobsViewBasic basicView;
	/**
	 * These hold the row's opacity and preferred height as loaded, reapplied on each update so
	 * styling for one job does not leak to the next.
	 */
	final double opacity;
	final double prefHeight;
	
	public ListCellJobsViewBasic(JobsViewBasic jobsPaneParent)
	{
		basicView = jobsPaneParent;
		
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ListWidgetJobsViewBasic"));
		cellroot = (HBox)fxrc.root;
		opacity = cellroot.getOpacity();
		prefHeight = cellroot.getPrefHeight();
		wid = (ListWidgetJobsViewBasic)fxrc.controller;
		wid.setJobsView(basicView);
		HBox.setHgrow(cellroot, Priority.ALWAYS);

		setGraphic(cellroot);
	}

	@Override
	protected Pane getCellRoot() {
		return cellroot;
	}

	@Override
	protected void updateItem(Job item, boolean empty) {
		// Removes the entry of the job this cell showed before, if it still points at this cell's
		// widget. The incoming job is mapped below only when the cell is non-empty.
		viewsByModel.remove(lastItem, wid);
		super.updateItem(item, empty);
		setText(null);

		if (cellroot != null) {
			cellroot.setOpacity(opacity);
			cellroot.setPrefHeight(prefHeight);
		}

		// On empty updates the widget still holds the last job it showed, because only the graphic
		// is removed here.
		if (empty) {
			lastItem = null;
			setGraphic(null);
		}
		else {
			lastItem = item;
			setGraphic(cellroot);
			
			wid.showDetails(lastItem); 
			if (lastItem!=null) viewsByModel.put(lastItem,wid);
		}
	}
}
