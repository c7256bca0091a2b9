package org.op.tools.fx.dialogs;

/** One field of an input dialog: its order, label (also the key of its answer), editability, start text and whether it is a single line. */
public class InputDescriptor {
	private final int index;
	private final String label;
	private final boolean editable;
	private final String initialValue;
	private final boolean singleLine;

	public InputDescriptor(int index, String label, boolean editable, String initialValue, boolean singleLine) {
		this.index = index;
		this.label = label;
		this.editable = editable;
		this.initialValue = initialValue;
		this.singleLine = singleLine;
	}

	public int getIndex() {
		return index;
	}

	public String getLabel() {
		return label;
	}

	public boolean isEditable() {
		return editable;
	}

	public String getInitialValue() {
		return initialValue;
	}

	public boolean isSingleLine() {
		return singleLine;
	}
}
