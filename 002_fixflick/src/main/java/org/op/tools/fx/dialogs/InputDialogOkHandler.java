package org.op.tools.fx.dialogs;

import java.util.HashMap;

/** Gets the texts of an input dialog confirmed with OK, keyed by each field's label. */
public interface InputDialogOkHandler {
	void handleOkResponse(HashMap<String, String> responses);
}
