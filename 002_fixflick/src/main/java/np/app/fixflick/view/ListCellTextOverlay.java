/*
 * A list cell for text overlays. It loads one widget from FXML per cell, links that widget to the
 * text filter panel, and fills it again on each non-empty update. On empty updates it only drops
 * the graphic, so the widget keeps whatever overlay it showed last.
 */
package np.app.fixflick.view;

import javafx.scene.control.ListCell;
import javafx.scene.layout.HBox;

import np.app.fixflick.control.ListWidgetTextOverlay;
import np.app.fixflick.control.filterpanels.FilterPanelText;

import org.op.tools.app.AppFace;
import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;
import org.op.video.filter.TextOverlay;

public class ListCellTextOverlay extends ListCell<TextOverlay>
{
	HBox cellroot = new HBox();
	TextOverlay lastItem = null;
	ListWidgetTextOverlay wid;
	final FilterPanelText filtPanel;
	
	public ListCellTextOverlay(FilterPanelText parent)
	{
		filtPanel = parent;
		FxRootControl fxrc = FxTools.load(AppFace.get().getFxml("ListWidgetTextOverlay"));
		cellroot = (HBox)fxrc.root;
		wid = (ListWidgetTextOverlay)fxrc.controller;
		
		wid.setFiltersPanel(filtPanel);
		
		setGraphic(cellroot);
	}
	
	@Override
	protected void updateItem(TextOverlay item, boolean empty)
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
			// The widget is filled before the graphic is set, so the row appears with the new
			// overlay's details already in place.
			wid.showDetails(lastItem);
			setGraphic(cellroot);
		}
	}
}
