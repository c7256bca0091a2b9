package org.op.tools.fx.dialogs;

/** A PseudoModalDialog whose subclasses only say what to do once it is open; it never blocks closing the program. */
public abstract class PseudoModalDialog2 extends PseudoModalDialog {

	/** Called once the dialog is showing. */
	protected abstract void doWhenDialogOpen();

	@Override
	protected void init() {
		doWhenDialogOpen();
	}

	@Override
	protected boolean isPreventCloseApp() {
		return false;
	}
}
