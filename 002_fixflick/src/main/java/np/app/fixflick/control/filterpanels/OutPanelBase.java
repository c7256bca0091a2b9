/*
 * Base for output panels built from FXML. It stubs SubPanel's enabling, root check box and editor
 * preview hooks, and reports itself never selected.
 */
package np.app.fixflick.control.filterpanels;

import org.op.tools.fx.FxRootControl;
import org.op.tools.fx.FxTools;

public abstract class OutPanelBase extends SubPanel {

	/**
	 * The loaded controller must be an OutPanelBase, or the cast throws.
	 */
	public static OutPanelBase create(String fxml) {
		FxRootControl fxrc = FxTools.load(fxml);
		return (OutPanelBase) fxrc.controller;
	}

	@Override
	protected void enableFilter() {
	}

	@Override
	public void enableRootFromChk() {
	}

	@Override
	protected boolean isPanelSelected() {
		return false;
	}

	@Override
	protected void setRootCheckBox() {
	}

	@Override
	protected void updateEditorPreview() {
	}

}
