/*
 * A list cell for presets. It loads one widget from FXML per cell, links it to the advanced jobs
 * view, and reuses it for each preset. Non-empty updates refresh the widget's details and the
 * visibility of its export button.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.JobsViewAdvanced;
import np.app.fixflick.control.ListWidgetPreset;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.job.presets.Preset;

public class PresetListCell extends ListCell<Preset>
{
	HBox cellroot = new HBox();
	Preset lastItem = null;
	ListWidgetPreset wid;
	final JobsViewAdvanced advancedView;
	
	public PresetListCell(JobsViewAdvanced parent)
	{
		advancedView = parent;
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ListWidgetPreset"));
		cellroot = (HBox)fxrc.root;
		wid = (ListWidgetPreset)fxrc.controller;
		wid.setJobsView(advancedView);
		
		setGraphic(cellroot);
	}
	
	@Override
	protected void updateItem(Preset item, boolean empty)
	{
		super.updateItem(item,empty);
	
		if(empty)
		{
			lastItem = null;
			setGraphic(null);
		}
		else
		{
			lastItem = item;
			wid.showDetails(lastItem);
			// The export button is shown only for a non-null preset whose isFromLpl is false. It
			// is set on every update because a reused cell may have shown a different preset
			// before.
			wid.fxBtnExport.setVisible(item!=null && !item.isFromLpl());
			setGraphic(cellroot);
		}
	}
}
