package org.op.tools.fx.dialogs;

/** Gets the answer of a question dialog (see the answer codes in FxDialogs). */
public interface YesNoCancelDialogHandler {
	void handle(int response);
}
