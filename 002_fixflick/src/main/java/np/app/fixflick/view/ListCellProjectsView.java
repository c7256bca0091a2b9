/*
 * Behaves exactly like the advanced jobs cell, but loads each row from the ListWidgetProjectsView
 * layout.
 */
package np.app.fixflick.view;

import np.app.fixflick.control.ProjectsView;

import org.op.tools.app.AppFace;

public class ListCellProjectsView extends ListCellJobsViewAdvanced {

	public ListCellProjectsView(ProjectsView parent) {
		super(parent);
	}
	
	@Override
	protected String getListWidgetFxml() {
		return AppFace.get().getFxml("ListWidgetProjectsView");
	}
}
