/*
 * A list cell for the advanced jobs view. Each cell loads one widget from FXML and reuses it for
 * whichever job the list gives it. A static map that all instances of this class and its
 * subclasses share records which widget shows which job, and getWidget and getAllWidgets read from
 * it. Each update restores the row's loaded opacity and height, then schedules the parent view to
 * relink its navigator.
 */
package np.app.fixflick.view;

import java.util.Collection;
import java.util.HashMap;

import javafx.application.Platform;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetJobsView;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.Job;

public class ListCellJobsViewAdvanced extends ListCellJobsViewDraggable
{
	public static Collection<ListWidgetJobsView> getAllWidgets(){return viewsByModel.values();}
	public static ListWidgetJobsView getWidget(Job jm){return viewsByModel.get(jm);}
	/**
	 * A job is mapped only while some cell is showing it. Empty updates remove the old entry and
	 * add nothing.
	 */
	private static HashMap<Job, ListWidgetJobsView> viewsByModel = new HashMap<Job, ListWidgetJobsView>();
		
	Job lastItem;
	ListWidgetJobsView wid = null;
	HBox cellroot = new HBox();
	final JobsViewAdvanced advancedView;
	/**
	 * These are the opacity and preferred height as loaded from FXML. They are reapplied on every
	 * update so that changes made to a row for one job do not carry over when the cell is reused.
	 */
	final double opacity;
	final double prefHeight;
	
	public ListCellJobsViewAdvanced(JobsViewAdvanced parent)
	{
		advancedView = parent;
		
		FxRootControl fxrc = FxTools.load(getListWidgetFxml());
		cellroot = (HBox)fxrc.root;
		// The values are read right after loading and before anything changes the row, so they
		// hold the layout's defaults.
		opacity = cellroot.getOpacity();
		prefHeight = cellroot.getPrefHeight();
		wid = (ListWidgetJobsView)fxrc.controller;
		wid.setJobsView(advancedView);
		
		HBox.setHgrow(wid, Priority.ALWAYS);
		setGraphic(cellroot);
		advancedView.linkNavigator();
	}

	@Override
	protected Pane getCellRoot() {
		return cellroot;
	}
	
	protected String getListWidgetFxml(){
		return AppFace.get().getFxml("ListWidgetJobsViewAdvanced");
	}

	@Override
	protected void updateItem(Job item, boolean empty) {
		// Removes the entry of the job this cell showed before, if it still points at this cell's
		// widget; the incoming job is mapped to the widget below.
		viewsByModel.remove(lastItem, wid);
		super.updateItem(item, empty);
		setText(null);
		
		if (cellroot != null) {
			cellroot.setOpacity(opacity);
			cellroot.setPrefHeight(prefHeight);
		}

		if (empty) {
			// Unlike the basic cell, the widget is cleared on empty updates, so it keeps no
			// reference to the previous job.
			wid.showDetails(null);
			lastItem = null;
			setGraphic(null);
		}
		else {
			lastItem = item;
			setGraphic(cellroot);
			wid.showDetails(lastItem); 
			if (lastItem!=null) viewsByModel.put(lastItem,wid);
		}
		// Deferred with runLater so that the navigator is relinked after this update returns, on a
		// later run of the FX thread.
		Platform.runLater(new Runnable(){
			@Override
			public void run() {
				advancedView.linkNavigator();
			}});
	}
}
